package com.meldavo.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * File helpers of the app (on top of commons-io).
 */
public class FileUtils {

    /** Copies an asset into destDir under its own file name and returns the copy. */
    public static File copyAsset(Context context, String assetPath, File destDir) throws IOException {
        // Keeps only the asset's file name. Commons-io creates missing parent folders and replaces
        // an existing file.
        File destFile = new File(destDir, new File(assetPath).getName());
        InputStream in = context.getAssets().open(assetPath);
        try {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, destFile);
        } finally {
            in.close();
        }
        return destFile;
    }

    /** Copies the contents of src into dst (merging). A missing src copies nothing. */
    public static boolean copyFolder(File src, File dst) {
        try {
            if (!src.exists()) {
                // A missing source still leaves dst existing and counts as success.
                dst.mkdirs();
                return true;
            }
            // copyDirectory merges into dst, overwriting files of the same name and keeping the
            // others.
            org.apache.commons.io.FileUtils.copyDirectory(src, dst);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes a file or a directory with everything in it. */
    public static boolean deleteRecursive(File file) {
        // deleteQuietly never throws. False means null input or something left undeleted.
        return file != null && org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static void deleteFile(File file) {
        deleteRecursive(file);
    }

    /** The JSON object in the file, or null when it is missing or can't be read. */
    public static JSONObject getJSONObjectFromJSONFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            // Read as UTF-8. An I/O error and malformed JSON both end in null.
            return new JSONObject(org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Names of the files (not directories) in the directory. */
    public static ArrayList<String> getListOfFilesInDirectory(String path) {
        ArrayList<String> names = new ArrayList<String>();
        // listFiles returns null when the path is not a readable directory; the result is then an
        // empty list.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }
}
