package com.meldavo.eventsmanager;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

import java.io.File;

/**
 * The settings of one of an event's packages, read from the package folder:
 * {@code <content>/<eventId>/<packageName>/config.json} = {"version": int, "config": {...}} plus
 * the package's fixed files (images, video, html). A package that is not on the device has
 * version 0 and no settings, so that the server can deliver it.
 */
public abstract class EventConfiguration {

    public static final String CONFIG_FILE = "config.json";

    protected final String eventIdentifier;
    protected String packageName;
    protected int version;
    protected JSONObject config = new JSONObject();

    protected EventConfiguration(String eventIdentifier, String packageName) {
        this.eventIdentifier = eventIdentifier;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    protected File getPackageDirectory() {
        return PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName);
    }

    protected File getPackageFile(String fileName) {
        return new File(getPackageDirectory(), fileName);
    }

    /** Re-reads the package version and settings. */
    public void update() {
        JSONObject configFile = FileUtils.getJSONObjectFromJSONFile(getPackageFile(CONFIG_FILE));
        if (configFile == null) {
            // A missing or unreadable config.json means version 0 and no settings.
            version = 0;
            config = new JSONObject();
        } else {
            version = configFile.optInt("version", 0);
            JSONObject section = configFile.optJSONObject("config");
            // A missing "config" object gives empty settings, not null.
            config = section != null ? section : new JSONObject();
        }
    }

    /** Sets the package version to 0 on the device too, so the next update check fetches it again. */
    public void resetVersion() {
        // The version in memory is reset even when the file is missing or the write fails.
        version = 0;
        File file = getPackageFile(CONFIG_FILE);
        JSONObject configFile = FileUtils.getJSONObjectFromJSONFile(file);
        if (configFile != null) {
            try {
                configFile.put("version", 0);
                // Rewrites the whole file with version 0 and keeps the other keys as read.
                org.apache.commons.io.FileUtils.writeStringToFile(file, configFile.toString(), "UTF-8");
            } catch (Exception e) {
                LoggingUtils.logMessage("Could not reset the version of " + packageName, e);
            }
        }
    }

    protected String getString(String key) {
        // Both a missing key and JSON null give null. Other values, e.g. numbers, come back as
        // their string form.
        return config.isNull(key) ? null : config.optString(key, null);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return config.optBoolean(key, defaultValue);
    }

    protected int getInt(String key, int defaultValue) {
        return config.optInt(key, defaultValue);
    }

    protected String getColorString(String key, String defaultValue) {
        String value = getString(key);
        // An empty string counts as unset and yields the default.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    protected int getColor(String key, String defaultValue) {
        try {
            return Color.parseColor(getColorString(key, defaultValue));
        } catch (IllegalArgumentException e) {
            // defaultValue must be a valid color, or this second parse throws.
            return Color.parseColor(defaultValue);
        }
    }

    protected String[] getSegments(String key) {
        return Utils.toSegmentsArray(getString(key));
    }

    /** A fixed image of the package, or null when the package has none. */
    protected Bitmap getBitmap(String fileName) {
        File file = getPackageFile(fileName);
        // A missing file gives null without trying to decode.
        return file.exists() ? Utils.getDecodedBitmapFromFile(file.getAbsolutePath()) : null;
    }
}
