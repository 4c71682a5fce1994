package com.solronix.smartfinevu.Data;

/**
 * One setting with a value per recording mode or camera (sensitivity, resolution, frame rate).
 */
public class ConfigValue {
    /**
     * Unset fields stay 0, like every int field.
     */
    public int normal;
    public int parking;
    public int motion;
    public int frontNomal;
    public int frontPark;
    public int rearNormal;
    public int rearPark;
}
