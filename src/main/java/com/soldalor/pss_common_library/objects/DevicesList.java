/*
 * Holds the full collection of device cards, each a FrameList of FrameDetails, plus a timestamp
 * string. Frame entries are found across all cards by comparing getHash values case-insensitively.
 * updateFrameDetails merges new data into the first match and saves that card through
 * MainActivity.saveFrameList. The reset methods clear the per-card updating flag and the per-layer
 * failed-download flags on every card.
 */
package com.soldalor.pss_common_library.objects;

import com.soldalor.perfectscreenshotadfree.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class DevicesList {
    public List<FrameList> FrameList = new ArrayList<FrameList>();
    public String TimeStamp;

    public DevicesList() { }

    /**
     * Stops after the first matching entry: the inner break leaves that card, and the merged check
     * ends the outer loop on its next pass. If nothing matches, nothing is saved.
     */
    public void updateFrameDetails(FrameDetails frameDetails) {
        boolean merged = false;
        for (FrameList cardObj : FrameList) {
            if (merged) { break; }
            for (FrameDetails frameDetail : cardObj.FrameDetailsList) {
                if (frameDetail.getHash().equalsIgnoreCase(frameDetails.getHash())) {
                    frameDetail.Merge(frameDetails);
                    MainActivity.saveFrameList(cardObj);
                    merged = true;
                    break;
                }
            }
        }
    }

    public FrameList getFrameList(FrameDetails frameDetails) {
        for (FrameList cardObj : FrameList) {
            for (FrameDetails frameDetail : cardObj.FrameDetailsList) {
                if (frameDetail.getHash().equalsIgnoreCase(frameDetails.getHash())) {
                    return cardObj;
                }
            }
        }
        return null;
    }

    public void resetUpdateFlags() {
        for (FrameList cardObj : FrameList) {
            cardObj.isUpdating = false;
        }
    }

    /**
     * Clearing these lets getNextFrameDetailToDownload pick the failed layers again.
     */
    public void resetBadDownloadFlags() {
        for (FrameList cardObj : FrameList) {
            for (FrameDetails frameDetail : cardObj.FrameDetailsList) {
                frameDetail.BadFrameDownload = false;
                frameDetail.BadGlareDownload = false;
                frameDetail.BadShadowDownload = false;
                frameDetail.BadDropShadowDownload = false;
            }
        }
    }

    public void RemoveDeadFiles() {
    }
}
