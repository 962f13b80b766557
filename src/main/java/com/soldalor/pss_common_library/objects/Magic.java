package com.soldalor.pss_common_library.objects;

/**
 * The layout of one frame: where the screenshot sits inside the frame image, in ten-thousandths
 * of the frame's size, and the names of the frame's images. A layer is present when it has a name.
 */
public class Magic {
    public int height;
    public int width;
    public int left;
    public int down;
    public boolean doubleFrame;
    public String frameImage;
    public String glareImage;
    public String shadowImage;
    public String dropShadowImage;
    public boolean hasGlare;
    public boolean hasShadow;
    public boolean hasDropShadow;

    public Magic(int height, int width, int left, int down, boolean doubleFrame, String frameImage,
                 String glareImage, String shadowImage, String dropShadowImage) {
        this.height = height;
        this.width = width;
        this.left = left;
        this.down = down;
        this.doubleFrame = doubleFrame;
        this.frameImage = frameImage;
        this.glareImage = glareImage;
        this.shadowImage = shadowImage;
        this.dropShadowImage = dropShadowImage;
        hasGlare = !glareImage.isEmpty();
        hasShadow = !shadowImage.isEmpty();
        hasDropShadow = !dropShadowImage.isEmpty();
    }

    /**
     * The top of the screen area in percent of the frame's height: a down of 1250 is 12.5.
     */
    public double getDownPercent() {
        return down / 100.0;
    }

    /**
     * The left edge of the screen area in percent of the frame's width.
     */
    public double getLeftPercent() {
        return left / 100.0;
    }
}
