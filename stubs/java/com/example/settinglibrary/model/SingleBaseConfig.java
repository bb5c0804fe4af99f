// Stand-in for the Baidu face SDK companion library's SingleBaseConfig (not served anywhere): the
// camera settings; ConfigUtils keeps them in a file.
package com.example.settinglibrary.model;

public class SingleBaseConfig {
    private static volatile SingleBaseConfig baseConfig = new SingleBaseConfig();

    private boolean rgbRevert;
    private int rgbDetectDirection;
    private int mirrorDetectRGB;
    private int nirDetectDirection;
    private int mirrorDetectNIR;
    private int rgbVideoDirection;
    private int mirrorVideoRGB;
    private int nirVideoDirection;
    private int mirrorVideoNIR;
    /**
     * -1 until a camera is chosen.
     */
    private int rbgCameraId = -1;

    public static SingleBaseConfig getBaseConfig() {
        return baseConfig;
    }

    public static void setBaseConfig(SingleBaseConfig config) {
        baseConfig = config;
    }

    public boolean getRgbRevert() {
        return rgbRevert;
    }

    public int getRgbDetectDirection() {
        return rgbDetectDirection;
    }

    public void setRgbDetectDirection(int rgbDetectDirection) {
        this.rgbDetectDirection = rgbDetectDirection;
    }

    public int getMirrorDetectRGB() {
        return mirrorDetectRGB;
    }

    public int getNirDetectDirection() {
        return nirDetectDirection;
    }

    public int getMirrorDetectNIR() {
        return mirrorDetectNIR;
    }

    public int getRgbVideoDirection() {
        return rgbVideoDirection;
    }

    public void setRgbVideoDirection(int rgbVideoDirection) {
        this.rgbVideoDirection = rgbVideoDirection;
    }

    public int getMirrorVideoRGB() {
        return mirrorVideoRGB;
    }

    public int getNirVideoDirection() {
        return nirVideoDirection;
    }

    public int getMirrorVideoNIR() {
        return mirrorVideoNIR;
    }

    public int getRBGCameraId() {
        return rbgCameraId;
    }

    public void setRBGCameraId(int rbgCameraId) {
        this.rbgCameraId = rbgCameraId;
    }
}
