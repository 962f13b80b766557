package com.soldalor.pss_common_library;

import com.soldalor.pss_common_library.objects.ImageDownloadResult;

/**
 * Hands the result of each image download to the one screen that listens for it.
 */
public class AsyncDownloadCommunicator {
    private static AsyncDownloadCommunicator instance;
    private OnCustomStateListener listener;
    private ImageDownloadResult downloadResult;

    public interface OnCustomStateListener {
        void onDownloadComplete();
    }

    public static synchronized AsyncDownloadCommunicator getInstance() {
        if (instance == null) {
            instance = new AsyncDownloadCommunicator();
        }
        return instance;
    }

    public void setListener(OnCustomStateListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the result, then tells the listener, if there is one, that it can read it.
     */
    public void changeState(ImageDownloadResult result) {
        downloadResult = result;
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    public ImageDownloadResult getDownloadResult() {
        return downloadResult;
    }
}
