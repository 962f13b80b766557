/*
 * Describes one frame variant of a device: up to four image layers (frame, glare, shadow, drop
 * shadow), each with a local file name, a download URL, a hash and a pending-download flag, plus
 * layout values. A layer counts as present when its URL is non-empty. The local files are checked
 * with ImageUtil, either to decide whether the entry is ready or to delete corrupt copies. getHash
 * identifies an entry by an HMAC of its four file names; DevicesList uses it to find the entry
 * that Merge then refreshes from newer data.
 */
package com.soldalor.pss_common_library.objects;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.SessionData;
import com.soldalor.pss_common_library.utils.CryptoUtil;
import com.soldalor.pss_common_library.utils.FileUtil;
import com.soldalor.pss_common_library.utils.ImageUtil;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.MyStringBuilder;

import java.io.File;

public class FrameDetails {
    public String FrameName = "";

    /**
     * Local asset file name; FileUtil.getAssetsFile and ImageUtil resolve it to the file on the
     * device.
     */
    public String FrameImage = "";
    public String FrameUrl = "";

    public String GlareImage = "";
    public String GlareUrl = "";

    public String ShadowImage = "";
    public String ShadowUrl = "";

    public String DropShadowImage = "";
    public String DropShadowUrl = "";

    public String Orientation = "";
    public int Height;
    public int Width;
    public int Down;
    public int Left;
    public boolean Double;
    public long SizeInKb;
    /**
     * Hash strings hold "XXX" until replaced, for example by Merge.
     */
    public String FrameHash = "XXX";
    public String GlareHash = "XXX";
    public String ShadowHash = "XXX";
    public String DropShadowHash = "XXX";

    /**
     * True means the layer still needs downloading: getNextFrameDetailToDownload selects entries
     * with it set, and FrameList counts the layer as not up to date.
     */
    public boolean FrameIsUpdated = false;
    public boolean GlareIsUpdated = false;
    public boolean ShadowIsUpdated = false;
    public boolean DropShadowIsUpdated = false;

    public boolean layoutTweak = false;
    /**
     * Set when a layer download failed, so that getNextFrameDetailToDownload skips that layer
     * until resetBadDownloadFlags clears it.
     */
    public boolean BadFrameDownload = false;
    public boolean BadGlareDownload = false;
    public boolean BadShadowDownload = false;
    public boolean BadDropShadowDownload = false;

    public FrameDetails() { }

    /**
     * A layer exists only when its URL is non-empty; the local file name is not consulted.
     */
    public boolean hasFrameImage()        { return !FrameUrl.isEmpty(); }
    public boolean hasGlareImage()        { return !GlareUrl.isEmpty(); }
    public boolean hasShadowImage()       { return !ShadowUrl.isEmpty(); }
    public boolean hasDropShadowImage()   { return !DropShadowUrl.isEmpty(); }

    /**
     * Naked devices use the glare layer for the thumbnail and other types use the frame layer. If
     * FileUtil throws, the full frame asset path is returned instead of a thumbnail.
     */
    public String getThumbUrl(MainActivity.DeviceType deviceType) {
        String fileThumb;
        try {
            if (deviceType == MainActivity.DeviceType.Naked) {
                fileThumb = FileUtil.getDeviceThumb(GlareImage);
            } else {
                fileThumb = FileUtil.getDeviceThumb(FrameImage);
            }
        }
        catch (Exception e) {
            LogUtil.e("frameDetails.getThumbUrl", e.getMessage(), e.getStackTrace());
            fileThumb = FileUtil.getAssetsFile(FrameImage).getAbsolutePath();
        }
        return fileThumb;
    }


    /**
     * Matches case-insensitively anywhere in the name, so "Phone_3D_Black" counts.
     */
    public boolean is3dFrame() {
        return FrameName.toLowerCase().contains("_3d");
    }
    public boolean isChameleonFrame() {
        return FrameName.toLowerCase().contains("chameleon");
    }

    /**
     * Counts attempts per file name in the session-wide SessionData map; the first call stores 1
     * and the next stores 2.
     */
    public void incrementDownloadAttempts(String filename) {
        int downloads = 0;
        if (SessionData.getInstance().downloads.containsKey(filename)) {
            downloads = SessionData.getInstance().downloads.get(filename);
        }
        downloads++;
        SessionData.getInstance().downloads.put(filename, downloads);
    }


    /**
     * Each present layer whose local file fails ImageUtil.isBitmapValid is deleted and logged;
     * layers without a URL are not checked.
     */
    public void RemoveDeadFiles() {
        // DELETE ANY CORRUPTED FRAMES ON THE LOCAL DEVICE
        if (hasFrameImage()) {
            File frameFile = FileUtil.getAssetsFile(FrameImage);
            if (!ImageUtil.isBitmapValid(frameFile)) {
                FileUtil.deleteFile(frameFile);
                LogUtil.i("FrameDetails", "DELETED CORRUPTED FILE: " + FrameImage);
            }
        }
        if (hasGlareImage()) {
            File frameFile = FileUtil.getAssetsFile(GlareImage);
            if (!ImageUtil.isBitmapValid(frameFile)) {
                FileUtil.deleteFile(frameFile);
                LogUtil.i("FrameDetails", "DELETED CORRUPTED FILE: " + GlareImage);
            }
        }
        if (hasShadowImage()) {
            File frameFile = FileUtil.getAssetsFile(ShadowImage);
            if (!ImageUtil.isBitmapValid(frameFile)) {
                FileUtil.deleteFile(frameFile);
                LogUtil.i("FrameDetails", "DELETED CORRUPTED FILE: " + ShadowImage);
            }
        }
        if (hasDropShadowImage()) {
            File frameFile = FileUtil.getAssetsFile(DropShadowImage);
            if (!ImageUtil.isBitmapValid(frameFile)) {
                FileUtil.deleteFile(frameFile);
                LogUtil.i("FrameDetails", "DELETED CORRUPTED FILE: " + DropShadowImage);
            }
        }
    }

    /**
     * The frame layer must always be a valid bitmap. Other layers are required only when their URL
     * is set, so an entry with only a frame URL needs only a valid FrameImage.
     */
    public boolean isReadyToUse() {
        // IF NO FRAME ON THE LOCAL DEVICE, QUIT
        return ImageUtil.isBitmapValid(FrameImage)
                && (!hasShadowImage()      || ImageUtil.isBitmapValid(ShadowImage))
                && (!hasDropShadowImage()  || ImageUtil.isBitmapValid(DropShadowImage))
                && (!hasGlareImage()       || ImageUtil.isBitmapValid(GlareImage));
    }

    /**
     * The "::" separator keeps the names apart, so "a","bc" and "ab","c" give different inputs. An
     * entry with only a frame image hashes "name::::::".
     */
    public String getHash() {
        return CryptoUtil.getHMAC(FrameImage + "::" + GlareImage + "::" + ShadowImage + "::" + DropShadowImage);
    }

    /**
     * Copies the name and the image, URL, hash and pending flag of all four layers. Orientation,
     * size, layout values, layoutTweak and the failed-download flags keep their current values.
     */
    public void Merge(FrameDetails newFrameDetails) {
        FrameName               = newFrameDetails.FrameName;

        FrameImage              = newFrameDetails.FrameImage;
        FrameUrl                = newFrameDetails.FrameUrl;
        FrameHash               = newFrameDetails.FrameHash;
        FrameIsUpdated          = newFrameDetails.FrameIsUpdated;

        GlareImage              = newFrameDetails.GlareImage;
        GlareUrl                = newFrameDetails.GlareUrl;
        GlareHash               = newFrameDetails.GlareHash;
        GlareIsUpdated          = newFrameDetails.GlareIsUpdated;

        ShadowImage             = newFrameDetails.ShadowImage;
        ShadowUrl               = newFrameDetails.ShadowUrl;
        ShadowHash              = newFrameDetails.ShadowHash;
        ShadowIsUpdated         = newFrameDetails.ShadowIsUpdated;

        DropShadowImage         = newFrameDetails.DropShadowImage;
        DropShadowUrl           = newFrameDetails.DropShadowUrl;
        DropShadowHash          = newFrameDetails.DropShadowHash;
        DropShadowIsUpdated     = newFrameDetails.DropShadowIsUpdated;
    }

    /**
     * Logs the fields that Merge copies, one per line, in layer order.
     */
    public void dumpData() {
        MyStringBuilder sb = new MyStringBuilder();
        sb.appendLine(FrameName);

        sb.appendLine(FrameImage);
        sb.appendLine(FrameUrl);
        sb.appendLine(FrameHash);
        sb.appendLine(FrameIsUpdated);

        sb.appendLine(GlareImage);
        sb.appendLine(GlareUrl);
        sb.appendLine(GlareHash);
        sb.appendLine(GlareIsUpdated);

        sb.appendLine(ShadowImage);
        sb.appendLine(ShadowUrl);
        sb.appendLine(ShadowHash);
        sb.appendLine(ShadowIsUpdated);

        sb.appendLine(DropShadowImage);
        sb.appendLine(DropShadowUrl);
        sb.appendLine(DropShadowHash);
        sb.appendLine(DropShadowIsUpdated);
        LogUtil.d("dumpData", sb.toString());
    }
}
