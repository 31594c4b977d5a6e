/*
 * Locates the game's external files folder, reads a build number from a GameBuildInfo.json in the
 * APK assets or in an installed folder, lists resource files in the assets or in a zip archive,
 * and copies single files from either source to a path. The reading, listing and copying methods
 * catch IOException, log it and return a fallback: a BuildInfo with 0, a partial list, or false.
 * Both list methods give names of the form "resources/...", so one list can drive either copy
 * method; reading and copying share the pump loop.
 */
package com.game.client;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-file helpers for GameActivity: where the game's files live, which build installed them,
 * and copying them out of the APK assets or an APK-like archive.
 */
public class Utilities
{
    private static final String TAG = "Utilities";
    private static final String BUILD_INFO_FILE = "GameBuildInfo.json";

    /** The build number read from a GameBuildInfo.json; 0 when there is none. */
    public static class BuildInfo {
        /**
         * Stays 0 when the key is absent or not a number, when the JSON is malformed, or when the
         * file cannot be read, because every failure path returns a BuildInfo whose field was
         * never set.
         */
        public int BUILD_NUMBER;
    }

    public static String getExternalDirPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static BuildInfo initBuildInfoFromAssets(Context context) {
        try (InputStream input = context.getAssets().open(BUILD_INFO_FILE)) {
            return readBuildInfo(input);
        } catch (IOException ex) {
            Log.e(TAG, "Cannot read the packaged " + BUILD_INFO_FILE + ": " + ex.getMessage());
            return new BuildInfo();
        }
    }

    /** Never null: a missing or unreadable file gives BUILD_NUMBER 0, so everything is copied. */
    public static BuildInfo initBuildInfoFromExternalStorage(Context context, String dir) {
        try (InputStream input = new FileInputStream(new File(dir, BUILD_INFO_FILE))) {
            return readBuildInfo(input);
        } catch (IOException ex) {
            Log.d(TAG, "No installed " + BUILD_INFO_FILE + " in " + dir);
            return new BuildInfo();
        }
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and parses one JSON object, so
     * {"BUILD_NUMBER": 1} gives 1. JSON errors are logged here, but an IOException from the read
     * goes to the caller, which logs it and returns its own empty BuildInfo.
     */
    private static BuildInfo readBuildInfo(InputStream input) throws IOException {
        BuildInfo info = new BuildInfo();
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            pump(input, json);
            info.BUILD_NUMBER = new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8))
                    .optInt("BUILD_NUMBER");
        } catch (JSONException ex) {
            Log.e(TAG, "Bad " + BUILD_INFO_FILE + ": " + ex.getMessage());
        }
        return info;
    }

    /** Every file below the asset folder, as asset paths such as "resources/a/b". */
    public static List<String> getResListFromAssets(Context context, String folder) {
        // Depth first: for resources/data/readme.txt, list("resources") gives data, its listing
        // gives readme.txt, and readme.txt lists nothing, so "resources/data/readme.txt" is added.
        // A listing that fails logs and returns what was gathered, so a subfolder that yields
        // nothing is added as if it were a file.
        List<String> files = new ArrayList<>();
        try {
            // A file lists nothing below it; the APK holds no empty folders.
            for (String name : context.getAssets().list(folder)) {
                String path = folder + "/" + name;
                List<String> below = getResListFromAssets(context, path);
                if (below.isEmpty()) {
                    files.add(path);
                } else {
                    files.addAll(below);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "Cannot list assets in " + folder + ": " + ex.getMessage());
        }
        return files;
    }

    /** The archive's files under assets/resources/, named without the leading "assets/". */
    public static List<String> getResListFromZip(ZipFile archive) {
        List<String> files = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = archive.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Directory entries are skipped; cutting "assets/" turns "assets/resources/a/b.txt"
            // into "resources/a/b.txt", the form getResListFromAssets gives.
            if (!entry.isDirectory() && entry.getName().startsWith("assets/resources/")) {
                files.add(entry.getName().substring("assets/".length()));
            }
        }
        return files;
    }

    public static boolean copyFileFromAsset(Context context, String asset, String path) {
        try (InputStream input = context.getAssets().open(asset)) {
            return copy(input, path);
        } catch (IOException ex) {
            Log.e(TAG, "Cannot open asset " + asset + ": " + ex.getMessage());
            return false;
        }
    }

    public static boolean copyFileFromZip(ZipFile archive, String entryName, String path) {
        ZipEntry entry = archive.getEntry(entryName);
        if (entry == null) {
            Log.e(TAG, "No " + entryName + " in " + archive.getName());
            return false;
        }
        try (InputStream input = archive.getInputStream(entry)) {
            return copy(input, path);
        } catch (IOException ex) {
            Log.e(TAG, "Cannot read " + entryName + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Replaces any file at path and returns true only when the parent folder exists or was made
     * and the whole stream was written; a path naming an existing folder makes FileOutputStream
     * throw, giving false.
     */
    private static boolean copy(InputStream input, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // isDirectory comes first because mkdirs returns false for a folder that already exists,
        // which would count as a failure.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "Cannot create " + parent);
            return false;
        }
        try (OutputStream output = new FileOutputStream(file)) {
            pump(input, output);
        } catch (IOException ex) {
            Log.e(TAG, "Cannot write " + path + ": " + ex.getMessage());
            return false;
        }
        Log.i(TAG, "Installed " + path);
        return true;
    }

    private static void pump(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at end of stream; closing is left to
        // the callers.
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
    }
}
