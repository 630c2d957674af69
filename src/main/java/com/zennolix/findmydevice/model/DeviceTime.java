/*
 * Pairs a device UUID with one time value and converts it to and from JSON under the keys
 * "device_uuid" and "time"; copy, clone and copyFrom make value copies the same way DeviceInfo
 * does.
 */
package com.zennolix.findmydevice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTime implements Cloneable {

    /**
     * Unlike DeviceInfo, the UUID starts empty, not generated.
     */
    private String deviceUuid = "";
    private long time = 0;

    @Override
    public Object clone() {
        return copy();
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "[device_uuid:" + getDeviceUuid() +
                " time:" + getTime() +
                "]";
    }

    /**
     * Missing keys reset the fields to "" and 0.
     */
    public void fromJson(JSONObject collection) {
        setDeviceUuid(collection.optString("device_uuid", ""));
        setTime(collection.optLong("time", 0));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("device_uuid", getDeviceUuid());
        device.put("time", getTime());
        return device;
    }

    /**
     * Returns null, after printing the trace, if Object.clone throws.
     */
    public DeviceTime copy() {
        DeviceTime clone = null;
        try {
            clone = (DeviceTime) super.clone();
            clone.copyFrom(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clone;
    }

    public void copyFrom(DeviceTime right) {
        deviceUuid = right.deviceUuid;
        time = right.time;
    }
}
