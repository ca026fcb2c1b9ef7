package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the PSDK: paths are plain strings, text is UTF-8, failures are logged and reported by the result.
 */
public class PublishingSDKFileUtils {
    private static final String TAG = PublishingSDKFileUtils.class.getSimpleName();

    // reads the whole stream and closes it
    public String convertStreamToString(InputStream is) throws IOException {
        try {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    // the file's content, or null if it cannot be read
    public String getStringFromFile(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile " + path + ", IOException: " + e.getMessage());
            return null;
        }
    }

    // replaces the file's content
    public boolean saveStringToFile(String path, String data) {
        return write(path, data, false);
    }

    // appends the line and a new line, creating the file and its folders if needed
    public boolean appendLine(String path, String line) {
        return write(path, line + "\n", true);
    }

    private boolean write(String path, String data, boolean append) {
        try {
            FileUtils.writeStringToFile(new File(path), data, StandardCharsets.UTF_8, append);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path + ", IOException: " + e.getMessage());
            return false;
        }
    }

    // size in bytes, 0 if the file does not exist
    public long getFileSize(String path) {
        return new File(path).length();
    }

    public boolean makeDir(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    // removes a file, or a folder with all it holds
    public boolean removeFile(String path) {
        return FileUtils.deleteQuietly(new File(path));
    }

    public boolean removeDir(String path) {
        return removeFile(path);
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
