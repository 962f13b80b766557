package com.soldalor.perfectscreenshotadfree.exceptions;

/**
 * A render could not get its screenshot, frame or bitmap; the app reloads when it sees one.
 */
public class ReloadException extends Exception {
    public ReloadException(String message) {
        super(message);
    }

    public ReloadException(String message, StackTraceElement[] stackTrace) {
        super(message);
        setStackTrace(stackTrace);
    }
}
