/*
 * Holds one info reply as plain String fields. Each setter stores its argument as given, with no
 * parsing or checks, and an unset field stays null.
 */
package com.solronix.smartfinevu.Data;

/**
 * The dashcam's info reply (4500), filled by FineVuConnectionMgr.
 */
public class DeviceInfo {
    private String version;
    private String modelName;
    private String serial;
    private String safeDrive;
    private String date;
    private String time;
    /**
     * Voltage, G-sensor, speed and position are all text. Any units or number format are whatever
     * the filler passed, and a caller needing numbers must parse them.
     */
    private String voltage;
    private String gSensor;
    private String speed;
    private String latitude;
    private String longitude;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }

    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }

    public String getSafeDrive() { return safeDrive; }
    public void setSafeDrive(String safeDrive) { this.safeDrive = safeDrive; }

    public void setDate(String date) { this.date = date; }
    public void setTime(String time) { this.time = time; }
    public void setVoltage(String voltage) { this.voltage = voltage; }
    public void setgSensor(String gSensor) { this.gSensor = gSensor; }
    public void setSpeed(String speed) { this.speed = speed; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
