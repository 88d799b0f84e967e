package com.selrato.common.ui;

/**
 * Supplies the current display rotation and an image compensation value.
 */
public interface OrientationSource {
    public int getDisplayRotation();
    // Returns the compensation which should be applied to the image
    public int getCompensation();
}
