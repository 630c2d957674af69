/*
 * Holds one tracked device's record: ids, title, model, battery level, coordinates, address,
 * last-seen time and a hardware code. fromJson and toJson map it to a flat JSON object with the
 * keys "id", "uuid", "title", "model", "battery", "latitude", "longitude", "address", "time" and
 * "hardware", so a record written by toJson and read back by fromJson keeps every field. copy,
 * clone and copyFrom produce or fill value copies; every field is a primitive or a String, so a
 * copy shares no mutable state with its source.
 */
package com.zennolix.findmydevice.model;

import com.zennolix.findmydevice.service.UuidFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Cloneable {

    private String deviceId = "";
    /**
     * Each new instance gets a fresh id from UuidFactory, random unless its test mode is on;
     * fromJson replaces it, with "" when the JSON has no "uuid" key.
     */
    private String deviceUuid = UuidFactory.newUuid().toString();
    private String title = "";
    private String model = "";
    private int battery = 0;
    private double latitude = 0;
    private double longitude = 0;
    private String address = "";
    private long lastSeenTime = 0;
    /**
     * Defaults to 1, the same fallback fromJson uses when "hardware" is absent.
     */
    private int hardwareType = 1;

    @Override
    public Object clone() {
        return copy();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public int getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(int hardwareType) {
        this.hardwareType = hardwareType;
    }

    @Override
    public String toString() {
        return "[id:" + getDeviceId() +
                " uuid:" + getDeviceUuid() +
                " title:" + getTitle() +
                " model:" + getModel() +
                " battery:" + getBattery() +
                " latitude:" + getLatitude() +
                " longitude:" + getLongitude() +
                " address:" + getAddress() +
                " time:" + getLastSeenTime() +
                " hardware:" + getHardwareType() +
                "]";
    }

    /**
     * Overwrites every field, so nothing set before the call survives; a missing key gives "", 0
     * or, for hardware, 1.
     */
    public void fromJson(JSONObject collection) {
        setDeviceId(collection.optString("id", ""));
        setDeviceUuid(collection.optString("uuid", ""));
        setTitle(collection.optString("title", ""));
        setModel(collection.optString("model", ""));
        setBattery(collection.optInt("battery", 0));
        setLatitude(collection.optDouble("latitude", 0));
        setLongitude(collection.optDouble("longitude", 0));
        setAddress(collection.optString("address", ""));
        setLastSeenTime(collection.optLong("time", 0));
        setHardwareType(collection.optInt("hardware", 1));
    }

    /**
     * JSONObject.put rejects NaN or infinite doubles with a JSONException, so non-finite
     * coordinates make this throw.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("id", getDeviceId());
        device.put("uuid", getDeviceUuid());
        device.put("title", getTitle());
        device.put("model", getModel());
        device.put("battery", getBattery());
        device.put("latitude", getLatitude());
        device.put("longitude", getLongitude());
        device.put("address", getAddress());
        device.put("time", getLastSeenTime());
        device.put("hardware", getHardwareType());
        return device;
    }

    /**
     * Object.clone gives a shallow field copy, then copyFrom sets every field again from this; if
     * cloning throws, the trace is printed and null is returned.
     */
    public DeviceInfo copy() {
        DeviceInfo clone = null;
        try {
            clone = (DeviceInfo) super.clone();
            clone.copyFrom(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return clone;
    }

    public void copyFrom(DeviceInfo right) {
        deviceId = right.deviceId;
        deviceUuid = right.deviceUuid;
        title = right.title;
        model = right.model;
        battery = right.battery;
        latitude = right.latitude;
        longitude = right.longitude;
        address = right.address;
        lastSeenTime = right.lastSeenTime;
        hardwareType = right.hardwareType;
    }
}
