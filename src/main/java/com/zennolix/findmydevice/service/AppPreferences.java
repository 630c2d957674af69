/*
 * Reads and writes app settings in the context's default SharedPreferences: the Google account and
 * its display name, the Drive ids of the app folder, request file and device-info file, this
 * device's saved uuid, title and hardware code, and the language, sync interval, wakeup and web
 * view options. Each writer edits and calls apply, which updates memory at once and writes to disk
 * in the background. Drive ids are stored as their encoded strings and decoded on read; an empty
 * or missing entry reads back as null.
 */
package com.zennolix.findmydevice.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.drive.DriveId;

import java.util.Locale;

public class AppPreferences {

    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private Context getContext() {
        return context;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, defaultValue);
    }

    private DriveId getDriveId(String key) {
        DriveId driveId;
        String value = getString(key, "");
        if (TextUtils.isEmpty(value)) {
            driveId = null;
        } else {
            driveId = DriveId.decodeFromString(value);
        }
        return driveId;
    }

    /**
     * driveId must not be null, since it is encoded before being stored.
     */
    private void putDriveId(String key, DriveId driveId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, driveId.encodeToString());
        editor.apply();
    }

    public boolean isUseGoogleDrive() {
        return getBoolean("use_google_drive", false);
    }

    public void disableGoogleDrive() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("use_google_drive", false);
        editor.apply();
    }

    public String getGoogleAccount() {
        return getString("google_account", "");
    }

    public String getDisplayName() {
        return getString("display_name", "");
    }

    public void saveGoogleAccount(String account, String displayName) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("google_account", account);
        editor.putString("display_name", displayName);
        editor.apply();
    }

    /**
     * Stores empty strings rather than removing the keys; the getters treat "" the same as a
     * missing entry.
     */
    public void clearGoogleAccount() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("google_account", "");
        editor.putString("display_name", "");
        editor.apply();
    }

    public DriveId getAppFolderDriveId() {
        return getDriveId("app_folder_drive_id");
    }

    public void setAppFolderDriveId(DriveId driveId) {
        putDriveId("app_folder_drive_id", driveId);
    }

    public DriveId getRequestFileDriveId() {
        return getDriveId("request_file_drive_id");
    }

    public void setRequestFileDriveId(DriveId driveId) {
        putDriveId("request_file_drive_id", driveId);
    }

    public DriveId getDeviceInfoFileDriveId() {
        return getDriveId("device_info_file_drive_id");
    }

    public void setDeviceInfoFileDriveId(DriveId driveId) {
        putDriveId("device_info_file_drive_id", driveId);
    }

    public String getDeviceInfoUuid() {
        return getString("device_info_uuid", "");
    }

    public String getDeviceInfoTitle() {
        return getString("device_info_title", "");
    }

    /**
     * No value or "" gives 1; any other string must be a decimal integer, or parseInt throws
     * NumberFormatException. saveDeviceInfo does not write this key.
     */
    public int getDeviceInfoHardware() {
        String value = getString("device_info_hardware", "");
        if (TextUtils.isEmpty(value)) {
            return 1;
        } else {
            return Integer.parseInt(value);
        }
    }

    public void saveDeviceInfo(String uuid, String title) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("device_info_uuid", uuid);
        editor.putString("device_info_title", title);
        editor.apply();
    }

    /**
     * A missing key or "default" falls back to the JVM default locale; any other value, such as
     * "ja", is used as a language code.
     */
    public Locale getLocale() {
        String locale = getPrefs().getString("language", "default");
        return locale.equals("default")
                ? Locale.getDefault() : new Locale(locale);
    }

    /**
     * Rounds the stored minutes up to the next supported step of 15, 30 or 60 minutes, 12 hours or
     * one day: "45" gives one hour, "100" gives 12 hours, "1000" gives a day, and 0 or a negative
     * value gives 15 minutes. A missing key counts as 60; a non-numeric value makes
     * Integer.valueOf throw.
     */
    public long getSyncIntervalMillis() {
        int value = Integer.valueOf(getString("sync_frequency", "60"));
        long interval;
        if (value <= 15) {
            interval = 15 * DateUtils.MINUTE_IN_MILLIS;
        } else if (value <= 30) {
            interval = 30 * DateUtils.MINUTE_IN_MILLIS;
        } else if (value <= 60) {
            interval = DateUtils.HOUR_IN_MILLIS;
        } else if (value <= 720) {
            interval = 12 * DateUtils.HOUR_IN_MILLIS;
        } else {
            interval = DateUtils.DAY_IN_MILLIS;
        }
        return interval;
    }

    /**
     * The alarm type: wakeup on gives RTC_WAKEUP, off or missing gives RTC.
     */
    public int getWakeupMode() {
        boolean wakeup = getBoolean("wakeup", false);
        if (!wakeup) {
            return AlarmManager.RTC;
        } else {
            return AlarmManager.RTC_WAKEUP;
        }
    }

    public boolean isUseWebView() {
        return getBoolean("use_web_view", false);
    }
}
