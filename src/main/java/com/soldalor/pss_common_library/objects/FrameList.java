/*
 * Groups the FrameDetails of one device into a card and tracks the card's download state and its
 * role in a card list. Progress is measured per layer: getTotalFrames counts layers that have a
 * URL, and getUpToDateFrames counts those among them with no pending flag; both feed
 * getUpToDatePercent and getHasUpdates. markAsDeleted sets every present layer pending again.
 * getNextFrameDetailToDownload walks the list for the first entry with a pending layer that has
 * not failed, and updates isUpdating as it goes. The CardType decides whether the card is a device
 * row or a section header, whose text getHeaderText supplies.
 */
package com.soldalor.pss_common_library.objects;

import com.soldalor.perfectscreenshotadfree.MainActivity;
import com.soldalor.pss_common_library.utils.LogUtil;
import com.soldalor.pss_common_library.utils.MyStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class FrameList {
    private static final String TAG = "FrameList";

    public String DeviceName = "";
    public List<FrameDetails> FrameDetailsList = new ArrayList<FrameDetails>();

    public int DownloadedBytes = 0;
    public int downloadedFrames = 0;
    public boolean isSelected = false;
    public boolean isNew = false;
    public boolean isKnown = false;
    public boolean isUpdating = false;
    public boolean failedDownload = false;

    private int m_totalFrames = 0;
    private String m_statusText = "";
    private CardType m_cardType = CardType.Device;

    public FrameList() { }
    /**
     * True if any entry carries layoutTweak; while this holds, getHasUpdates reports updates even
     * at 100 percent.
     */
    public boolean hasLayoutTweak() {
        for(FrameDetails details : FrameDetailsList) { if (details.layoutTweak) { return true; } }
        return false;
    }
    /**
     * Clearing every entry's flag makes hasLayoutTweak return false again.
     */
    public void unTweak() {
        for(FrameDetails details : FrameDetailsList) { details.layoutTweak = false; }
    }

    /**
     * Keeps, in list order, the entries whose Orientation text equals the enum name ignoring case
     * and whose images pass isReadyToUse. Returns an empty list when none qualify.
     */
    public List<FrameDetails> getValidFrames(MainActivity.Orientation orientation) {
        List<FrameDetails> listOfValidFrames = new ArrayList<FrameDetails>();
        for (FrameDetails frameDetails : FrameDetailsList) {
            if (frameDetails.Orientation.equalsIgnoreCase(orientation.toString()) && frameDetails.isReadyToUse()) {
                listOfValidFrames.add(frameDetails);
            }
        }
        return listOfValidFrames;
    }

    /**
     * Returns the first entry whose name matches ignoring case, or null when none matches or the
     * list is empty.
     */
    public FrameDetails getFrameDetail(String frameName) {
        FrameDetails frameDetailFound = null;
        if (FrameDetailsList.size() != 0) {
            for (FrameDetails frameDetails : FrameDetailsList) {
                if (frameDetails.FrameName.equalsIgnoreCase(frameName)) {
                    frameDetailFound = frameDetails;
                    break;
                }
            }
        }
        return frameDetailFound;
    }

    /**
     * Resets the card and marks every present layer pending, so getUpToDatePercent drops to 0 and
     * every layer becomes a candidate for getNextFrameDetailToDownload.
     */
    public void markAsDeleted() {
        downloadedFrames    = 0;
        isSelected          = false;

        for (FrameDetails details : FrameDetailsList) {
            if (details.hasFrameImage())        { details.FrameIsUpdated        = true; }
            if (details.hasGlareImage())        { details.GlareIsUpdated        = true; }
            if (details.hasShadowImage())       { details.ShadowIsUpdated       = true; }
            if (details.hasDropShadowImage())   { details.DropShadowIsUpdated   = true; }
        }
    }

    /**
     * Counts present layers that have no pending download.
     */
    private int getUpToDateFrames() {
        int uptodateFrames = 0;
        for (FrameDetails details : FrameDetailsList) {
            if (details.hasFrameImage() && !details.FrameIsUpdated)         { uptodateFrames++; }
            if (details.hasGlareImage() && !details.GlareIsUpdated)         { uptodateFrames++; }
            if (details.hasShadowImage() && !details.ShadowIsUpdated)       { uptodateFrames++; }
            if (details.hasDropShadowImage() && !details.DropShadowIsUpdated){ uptodateFrames++; }
        }
        return uptodateFrames;
    }

    /**
     * Recomputes and stores the layer count on every call; an entry with frame and glare URLs adds
     * 2.
     */
    public int getTotalFrames() {
        m_totalFrames = 0;
        for (FrameDetails frameDetails : FrameDetailsList) {
            if (frameDetails.hasFrameImage())       { m_totalFrames++; }
            if (frameDetails.hasGlareImage())       { m_totalFrames++; }
            if (frameDetails.hasShadowImage())      { m_totalFrames++; }
            if (frameDetails.hasDropShadowImage())  { m_totalFrames++; }
        }
        return m_totalFrames;
    }

    /**
     * Example: 4 layers with 3 up to date gives 3/4*100 = 75, and 2 of 3 gives 66 after
     * truncation. With no layers, the double division 0/0 is NaN, which the int cast turns into 0.
     */
    public int getUpToDatePercent() {
        return (int) ((double) (getUpToDateFrames())/(getTotalFrames()) * 100);
    }

    /**
     * An empty card, at 0 percent, therefore also reports updates.
     */
    public boolean getHasUpdates() {
        return (getUpToDatePercent() != 100 || hasLayoutTweak());
    }

    public String getStatusText() {
        return m_statusText;
    }

    public void setStatusText(String theStatusText) {
        m_statusText = theStatusText;
    }

    public CardType getCardType() {
        return m_cardType;
    }

    public void setCardType(CardType theCardType) {
        m_cardType = theCardType;
    }

    /**
     * Device cards fall through to the placeholder text.
     */
    public String getHeaderText() {
        return (m_cardType == CardType.UpdateHeader) ? "Updates available" :
               (m_cardType == CardType.NewDevicesHeader) ? "New devices" :
               (m_cardType == CardType.SubscribedHeader) ? "Up to date" :
               (m_cardType == CardType.OthersHeader) ? "Not subscribed" : "[should not see]";
    }


    /**
     * A layer qualifies when it is pending and not marked as a failed download; the first such
     * entry in list order wins. isUpdating is set to true when an entry is found and to false
     * otherwise, so each call also refreshes the card's state.
     */
    public FrameDetails getNextFrameDetailToDownload() {
        FrameDetails frameDetailToDownload = null;
        for (FrameDetails frameDetails : FrameDetailsList) {
            if ( (frameDetails.FrameIsUpdated          && !frameDetails.BadFrameDownload)
              || (frameDetails.GlareIsUpdated          && !frameDetails.BadGlareDownload)
              || (frameDetails.ShadowIsUpdated         && !frameDetails.BadShadowDownload)
              || (frameDetails.DropShadowIsUpdated     && !frameDetails.BadDropShadowDownload) ) {
                frameDetailToDownload = frameDetails;
                break;
            }
        }
        isUpdating = (frameDetailToDownload == null) ? false : true;
        return frameDetailToDownload;
    }

    /**
     * Logs one block per entry, printing each layer as image, hash, URL and pending flag, which
     * differs from dumpData's order of image, URL, hash.
     */
    public void printDeviceImages() {
        for (FrameDetails frameDetails : FrameDetailsList) {
            MyStringBuilder sb = new MyStringBuilder();
            sb.appendLine("");
            sb.appendLine("**********************************************");

            sb.appendLine(DeviceName);
            sb.appendLine("");

            sb.appendLine(frameDetails.FrameName);
            sb.appendLine("");

            sb.appendLine(frameDetails.FrameImage);
            sb.appendLine(frameDetails.FrameHash);
            sb.appendLine(frameDetails.FrameUrl);
            sb.appendLine(frameDetails.FrameIsUpdated);
            sb.appendLine("");

            sb.appendLine(frameDetails.GlareImage);
            sb.appendLine(frameDetails.GlareHash);
            sb.appendLine(frameDetails.GlareUrl);
            sb.appendLine(frameDetails.GlareIsUpdated);
            sb.appendLine("");

            sb.appendLine(frameDetails.ShadowImage);
            sb.appendLine(frameDetails.ShadowHash);
            sb.appendLine(frameDetails.ShadowUrl);
            sb.appendLine(frameDetails.ShadowIsUpdated);
            sb.appendLine("");

            sb.appendLine(frameDetails.DropShadowImage);
            sb.appendLine(frameDetails.DropShadowHash);
            sb.appendLine(frameDetails.DropShadowUrl);
            sb.appendLine(frameDetails.DropShadowIsUpdated);

            sb.appendLine("**********************************************");
            LogUtil.d(TAG, sb.toString());
        }

    }

    /**
     * Device marks a device card; the other values mark section headers.
     */
    public enum CardType { UpdateHeader, NewDevicesHeader, SubscribedHeader, OthersHeader, Device }
}
