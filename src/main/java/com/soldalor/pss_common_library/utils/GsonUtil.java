/*
 * Converts between JSON text and the device-list and frame-list objects, using a new Gson instance
 * on each call. toDeviceListResult also stamps the parsed result with the local time at which it
 * was parsed.
 */
package com.soldalor.pss_common_library.utils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.soldalor.pss_common_library.objects.DeviceListResult;
import com.soldalor.pss_common_library.objects.DevicesList;
import com.soldalor.pss_common_library.objects.FrameList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GsonUtil {

    public static DeviceListResult toDeviceListResult(String value) throws JsonSyntaxException {
        Gson gson = new Gson();

        DeviceListResult dl = gson.fromJson(value, DeviceListResult.class);

        // Day first, then month, four-digit year and 24-hour time, so 14:05:09 on day 3 of month 7
        // gives "0307", the year, then "140509".
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
        String ts = formatter.format(new Date());
        dl.TimeStamp = ts;

        return dl;
    }

    public static DevicesList toDevicesList(String value) throws JsonSyntaxException {
        Gson gson = new Gson();
		// Logs the raw JSON at debug level before parsing. Unlike toDeviceListResult, no timestamp
		// is added.
		LogUtil.d("GsonUtil", "toDevicesList(): \n\t"+ value);

        return gson.fromJson(value, DevicesList.class);
    }

    public static String fromDeviceList(DevicesList value) throws JsonIOException {
        Gson gson = new Gson();
        return gson.toJson(value, DevicesList.class);
    }

    public static FrameList toFrameList(String value) throws JsonSyntaxException {
        Gson gson = new Gson();
        return gson.fromJson(value, FrameList.class);
    }

    public static String fromFrameList(FrameList value) throws JsonIOException {
        Gson gson = new Gson();
        return gson.toJson(value, FrameList.class);
    }
}
