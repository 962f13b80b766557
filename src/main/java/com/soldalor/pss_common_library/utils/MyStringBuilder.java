package com.soldalor.pss_common_library.utils;

/**
 * A StringBuilder for log blocks: each value goes on a line of its own.
 */
public class MyStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public MyStringBuilder appendLine(String line) {
        sb.append(line).append("\n");
        return this;
    }

    public MyStringBuilder appendLine(boolean value) {
        return appendLine(String.valueOf(value));
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
