/*
 * Wraps blocking HTTP calls with OkHttp: plain GET requests returning text, a device-list fetch
 * built on them, and hash-checked image downloads. Get returns a GetResponse and GetDevices parses
 * its text into a DeviceListResult. DownloadImage uses the shared tagged client, verifies the
 * bytes against an expected SHA-256, decodes a bitmap and passes the result to
 * AsyncDownloadCommunicator before returning it. Every method blocks the calling thread until the
 * request ends.
 */
package com.soldalor.pss_common_library;

import android.graphics.BitmapFactory;

import com.soldalor.pss_common_library.objects.DeviceListResult;
import com.soldalor.pss_common_library.objects.FrameDetails;
import com.soldalor.pss_common_library.objects.ImageDownloadResult;
import com.soldalor.pss_common_library.utils.CryptoUtil;
import com.soldalor.pss_common_library.utils.DateUtil;
import com.soldalor.pss_common_library.utils.GsonUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class WebService {
    private static final String TAG = "WebService";
    /**
     * Shared by DownloadImage and Cancel; Get builds its own untagged client, so Cancel does not
     * reach Get requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final String requestTag = "request_tag";

    /**
     * Aborts every in-flight or queued call on the shared client tagged with requestTag, which
     * here means pending DownloadImage requests; any exception from cancelling is ignored.
     */
    public static void Cancel() {
        LogUtil.i(TAG, "CANCEL");
        try {
            client.cancel(requestTag);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Returns a fresh, empty DeviceListResult when the GET fails or parsing throws, so callers get
     * a result object rather than null; parse errors are only logged.
     */
    public static DeviceListResult GetDevices(GetDevicesRequest req) {
        DeviceListResult dlr = new DeviceListResult();
        GetResponse response = Get(req.getUrl());
        if(response.Success){
            try {
                dlr = GsonUtil.toDeviceListResult(response.Response);
            } catch (Exception e) {
                LogUtil.wtf(TAG,e.getMessage());
            }
        }
        return dlr;
    }

    /**
     * Succeeds only on a successful HTTP response whose SHA-256 matches expectedHash and whose
     * bytes decode to an image. The bitmap is decoded only when the hash matches, so a mismatch
     * leaves it null while resultHash still holds the computed hash.
     */
    public static ImageDownloadResult DownloadImage(String deviceName, FrameDetails frameDetails, String imageName, String url, String expectedHash) {
        LogUtil.d(TAG, "DownloadImage    : " + imageName);
        LogUtil.d(TAG, "deviceName       : " + deviceName);
        LogUtil.d(TAG, "url              : " + url);
        LogUtil.d(TAG, "expectedHash     : " + expectedHash);

        ImageDownloadResult r = new ImageDownloadResult();
        r.deviceName = deviceName;
        r.imageDownloaded = imageName;
        r.frameDetails = frameDetails;

        Request request = new Request.Builder()
                .url(url)
                .tag(requestTag)
                .build();
        try {
            Call call = client.newCall(request);
            Response response = call.execute();
            if (!response.isSuccessful()) {
                LogUtil.w(TAG, "!response.isSuccessful()");
                r.resultHash = "";
                r.bitmap = null;
                r.success = false;
            } else {
                // The body is read fully into memory once and the same array is used for both the
                // hash and the decode.
                byte[] b = response.body().bytes();
                String calculatedHash = CryptoUtil.getHash(b, CryptoUtil.algo.SHA256);
                if (!calculatedHash.equalsIgnoreCase(expectedHash)) {
                    LogUtil.w(TAG, "DOWNLOAD VERF [HASH]: FAIL!!!");
                    LogUtil.w(TAG, "DOWNLOAD VERF [HASH]: \n\t" + imageName + "\n\t" + url + "\n\tExpected Hash:  \t" + expectedHash + "\n\tCalculated Hash:\t" + calculatedHash);
                }
                r.resultHash = calculatedHash;
                // BitmapFactory returns null for bytes it cannot decode, so a matching hash on
                // non-image data still ends with success false.
                if (calculatedHash.equalsIgnoreCase(expectedHash)) {
                    r.bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    r.success = r.bitmap != null;
                } else {
                    r.success = false;
                }
            }
            LogUtil.d(TAG, "r.success        : " + r.success);
            LogUtil.d(TAG, "r.deviceName     : " + r.deviceName);
            LogUtil.d(TAG, "r.imageDownloaded: " + r.imageDownloaded);
            LogUtil.d(TAG, "r.resultHash     : " + r.resultHash);
            // The bitmap is non-null only when success is true, so the size is logged only then.
            if(r.success){
                LogUtil.d(TAG, "height x width   : " + r.bitmap.getHeight()+"x"+r.bitmap.getWidth());
            }
        } catch (IOException e) {
            r.success = false;
            LogUtil.w(TAG, "DOWNLOAD FAILED\n\t" + deviceName + "\n\t" + imageName + "\n\t" + url);
            LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
        }
        // Reached on success, HTTP failure, hash mismatch and IOException alike, so listeners hear
        // about every attempt before the caller gets the result.
        AsyncDownloadCommunicator.getInstance().changeState(r);
        return r;
    }

    /**
     * When the app is expired no request is sent and Response carries a fixed message with Success
     * false. On a non-2xx reply Response holds the HTTP status message, not the body.
     */
    public static GetResponse Get(String url) {
        LogUtil.d(TAG, "Get: " + url);
        GetResponse r = new GetResponse();
        if (DateUtil.isAppExpired()) {
            r.Success = false;
            r.Response = "This app is expired.";
        } else {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    r.Success = false;
                    r.Response = response.message();
                } else {
                    r.Response = response.body().string();
                    r.Success = true;
                }
                LogUtil.d(TAG, "Get: " + r.Response);
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage(), e.getStackTrace());
            }
        }
        return r;
    }
}
