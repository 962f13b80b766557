package com.soldalor.pss_common_library.objects;

/**
 * The device list as the frames server sends it; GsonUtil stamps TimeStamp with the time it was
 * read.
 */
public class DeviceListResult extends DevicesList {
}
