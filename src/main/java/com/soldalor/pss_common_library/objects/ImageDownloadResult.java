package com.soldalor.pss_common_library.objects;

import android.graphics.Bitmap;

/**
 * What WebService.DownloadImage fetched: the image's name and device, the hash of the bytes it
 * got, and the decoded bitmap when that hash matched.
 */
public class ImageDownloadResult {
    public String deviceName = "";
    public String imageDownloaded = "";
    public FrameDetails frameDetails;
    public String resultHash = "";
    public Bitmap bitmap;
    public boolean success = false;
}
