package com.pa.common_base.cameraPTPcontrols;

/**
 * An AF point of the camera, placed in a 1000 x 667 frame (the picture's 3:2 area).
 */
public class FocusPoint {
    public int id;
    /**
     * posx runs 0..1000, posy 0..667; radius is in the same units.
     */
    public float posx, posy, radius;

    public FocusPoint(int id, float posx, float posy, float radius) {
        this.id = id;
        this.posx = posx;
        this.posy = posy;
        this.radius = radius;
    }
}
