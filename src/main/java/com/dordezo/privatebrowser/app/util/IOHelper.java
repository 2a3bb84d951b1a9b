/*
 * Singleton for small file and bundle storage in the app's private storage. init must run first,
 * since every file method uses the application context it stores. Files are written whole from a
 * string and read back as one string. Bundles become text by marshalling a Parcel, gzipping the
 * bytes and Base64-encoding them; deserializeBundle reverses those steps in the opposite order.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.dordezo.privatebrowser.PrivateBrowserApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IOHelper {
    private static IOHelper instance = new IOHelper();
    private Context context;

    public static IOHelper getInstance() {
        return instance;
    }

    private IOHelper() {
    }

    public void init() {
        this.context = PrivateBrowserApplication.getInstance().getApplicationContext();
    }

    public void writeToFile(String fileName, final String data) {
        try {
            // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes
            // the stream even when the write fails.
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(data.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteFile(String fileName) {
        File file = new File(getFileAbsolutePath(fileName));
        // Returns false when the file does not exist or cannot be removed.
        return file.delete();
    }

    public String getFileData(String fileName) {
        // Returned unchanged when the file is missing or reading fails, so callers see this text
        // instead of an exception.
        String data = "no input";
        try {
            FileInputStream fileInputStream = context.openFileInput(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so "a\nb" comes back as "ab".
                stringBuilder.append(receiveString);
            }
            fileInputStream.close();
            data = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public String getFileAbsolutePath(String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    public String serializeBundle(Bundle bundle) {
        String ret = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(bos));
            gzipOutputStream.write(parcel.marshall());
            // Closing writes the gzip trailer and flushes the buffer into bos; reading bos before
            // this would give incomplete data.
            gzipOutputStream.close();

            ret = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The Parcel goes back to the pool whether or not compression succeeded.
            parcel.recycle();
        }
        return ret;
    }

    public Bundle deserializeBundle(String base64) {
        Bundle bundle = null;
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int bytesRead;
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
            while ((bytesRead = gzipInputStream.read(data)) != -1) {
                bos.write(data, 0, bytesRead);
            }
            gzipInputStream.close();

            parcel.unmarshall(bos.toByteArray(), 0, bos.size());
            // unmarshall leaves the read position at the end, so it is reset before readBundle.
            parcel.setDataPosition(0);
            bundle = parcel.readBundle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        // null comes back when decompression fails with an IOException.
        return bundle;
    }
}
