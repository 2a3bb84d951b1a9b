/*
 * Reads and writes whole text files by path, with JSON wrappers on top; KSPreferencesManager uses
 * it to keep one value per file. A write replaces the previous content, a read returns the full
 * text or null, and deletion never throws.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStorageHelper {

    private static final String LOG_TAG = FileStorageHelper.class.getSimpleName();

    /**
     * Any IOException from creating or writing is logged and rethrown. A FileWriter opened on a
     * path truncates the file, so earlier content is replaced, not appended.
     */
    public static void saveStringToFile(String value, String filePath) throws IOException {
        File file = new File(filePath);

        // Creating the file throws IOException when its parent directory does not exist.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while creating file! " + filePath + ", \n" + e.getMessage());
                throw e;
            }
        }

        try (FileWriter fileWriter = new FileWriter(filePath)) {
            fileWriter.write(value);
            fileWriter.flush();
        } catch (IOException e) {
            Log.v(LOG_TAG, "Can not save file! " + filePath + ", \n" + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns null when the file is absent or any read error occurs; otherwise the content as it
     * was saved.
     */
    public static String getStringFromFile(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            Log.v(LOG_TAG, "file " + filePath + " does not exists!");
            return null;
        }

        String string = null;

        try (FileInputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            StringBuilder stringBuilder = new StringBuilder();

            char[] tmp = new char[1024];
            int read;

            // Reads up to 1024 chars per call. An empty file yields an empty string, not null.
            while ((read = bufferedReader.read(tmp)) != -1) {
                stringBuilder.append(tmp, 0, read);
            }

            string = stringBuilder.toString();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Error while reading file! " + filePath + ", \n" + e.getMessage());
            e.printStackTrace();
        }

        return string;
    }

    public static void saveJsonToFile(JSONObject jsonObject, String filePath) throws IOException {
        String value = jsonObject.toString();
        FileStorageHelper.saveStringToFile(value, filePath);
    }

    /**
     * Throws JSONException when the file is absent or unreadable, and also when its text is empty
     * or not a JSON object. The file is read twice, so both reads must see the same content.
     */
    public static JSONObject getJsonFromFile(String filePath) throws JSONException {
        if (getStringFromFile(filePath) == null) {
            throw new JSONException("File content is null!");
        }

        return new JSONObject(getStringFromFile(filePath));
    }

    /**
     * A missing file or a failed delete is silent, because File.delete reports it by returning
     * false, not by throwing.
     */
    public static void removeFile(String filePath) {
        File file = new File(filePath);

        if (file.delete()) {
            file = file.getAbsoluteFile();
            file.delete();
        }
    }

    public static boolean isFileExist(String filePath) {
        File file = new File(filePath);

        return file.exists();
    }
}
