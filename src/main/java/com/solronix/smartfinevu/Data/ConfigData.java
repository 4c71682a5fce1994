/*
 * Holds one settings reply as plain mutable fields behind getters and setters. Nothing is checked
 * or converted on set, so each field holds exactly what the caller passed. An unset String or
 * ConfigValue is null, and an unset int is 0. The type mixes three kinds of values: text for
 * volumes, cutoff and clock, ConfigValue objects for the three per-mode or per-camera settings,
 * and ints for the rest.
 */
package com.solronix.smartfinevu.Data;

/**
 * The dashcam's settings reply (4300). Numeric fields that fv_setSettings sends back are kept as
 * integer strings.
 */
public class ConfigData {
    /**
     * The volume and cutoff fields are not checked to be numeric, so a caller that does arithmetic
     * with them has to parse them and handle bad text itself.
     */
    private String spk_vol;
    private String mic_vol;
    private String cutoff_voltage;
    private String cutoff_time;
    /**
     * Timezone, date and time are stored as given, with no format check.
     */
    private String timezone;
    private String date;
    private String time;
    /**
     * Each ConfigValue is stored by reference, not copied. A later change to the object passed in
     * therefore shows through this holder as well.
     */
    private ConfigValue resolution;
    private ConfigValue framerate;
    private ConfigValue sensitivity;
    /**
     * These int fields start at 0, so this class cannot tell a value that was never set apart from
     * a real 0.
     */
    private int memory_alloction;
    private int atlan_route;
    private int atlan_safe;
    private int atlan_speed;
    private int atlan_distance;
    private int alarm_location;
    private int alarm_event;
    private int alarm_time;
    private int alarm_voltage;

    public String getSpk_vol() { return spk_vol; }
    public void setSpk_vol(String spk_vol) { this.spk_vol = spk_vol; }

    public String getMic_vol() { return mic_vol; }
    public void setMic_vol(String mic_vol) { this.mic_vol = mic_vol; }

    public String getCutoff_voltage() { return cutoff_voltage; }
    public void setCutoff_voltage(String cutoff_voltage) { this.cutoff_voltage = cutoff_voltage; }

    public String getCutoff_time() { return cutoff_time; }
    public void setCutoff_time(String cutoff_time) { this.cutoff_time = cutoff_time; }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public void setResolution(ConfigValue resolution) { this.resolution = resolution; }
    public void setFramerate(ConfigValue framerate) { this.framerate = framerate; }

    /**
     * Returns the stored reference itself, so changing the returned object changes this holder's
     * sensitivity too.
     */
    public ConfigValue getSensitivity() { return sensitivity; }
    public void setSensitivity(ConfigValue sensitivity) { this.sensitivity = sensitivity; }

    public int getMemory_alloction() { return memory_alloction; }
    public void setMemory_alloction(int memory_alloction) { this.memory_alloction = memory_alloction; }

    public void setAtlan_route(int atlan_route) { this.atlan_route = atlan_route; }
    public void setAtlan_safe(int atlan_safe) { this.atlan_safe = atlan_safe; }
    public void setAtlan_speed(int atlan_speed) { this.atlan_speed = atlan_speed; }
    public void setAtlan_distance(int atlan_distance) { this.atlan_distance = atlan_distance; }
    public void setAlarm_location(int alarm_location) { this.alarm_location = alarm_location; }
    public void setAlarm_event(int alarm_event) { this.alarm_event = alarm_event; }
    public void setAlarm_time(int alarm_time) { this.alarm_time = alarm_time; }
    public void setAlarm_voltage(int alarm_voltage) { this.alarm_voltage = alarm_voltage; }
}
