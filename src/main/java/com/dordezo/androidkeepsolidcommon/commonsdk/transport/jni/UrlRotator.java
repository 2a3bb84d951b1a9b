/*
 * Finds working backend URLs through a native library and keeps them in preferences for later
 * calls. installCABundle copies a CA bundle from the app assets into a private directory once.
 * findAvailibleURLs passes that path to the native getUrls on a worker thread, and
 * ChangeApiRunnable saves whatever comes back through saveUrls. getCurrentUrls later reads the
 * saved JSON and falls back to the built-in defaults when any stored URL is missing.
 * KSPreferencesManager must already be initialised before anything is saved or read.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlRotatorResults;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRotator {

    static {
        // Runs when the class is first initialised, so the native getUrls and getLiteUrl are bound
        // before any call, including calls made through UrlRotatorLite.
        System.loadLibrary("rotator-plus");
    }

    private static final String LOG_TAG = UrlRotator.class.getSimpleName();

    private static final String URL_ROTATOR_VALUE = "URL_ROTATOR_RESULTS";

    /**
     * Defaults that getCurrentUrls returns when no complete set of URLs has been stored.
     */
    private static final String SIMPLEX_URL = "https://api.rotator-backend.example/api/v1";
    private static final String AUTH_API_URL = "https://auth.rotator-backend.example/api/v1";
    private static final String API_URL = "https://api.client-backend.example/api/v1";

    private static final String CA_CERT = "ca-bundle.crt";
    private static final String MY_CERT = "Vendor_chain.pem";

    private static final boolean DEBUG_API = false;

    /**
     * Returns the absolute path of the CA bundle inside the app-private "Files" directory, or null
     * when creating or copying it throws IOException. A file that already exists is reused as it
     * is and never refreshed from the assets.
     */
    public static String installCABundle(Context context) {

        try {
            File certFilesDir = context.getDir("Files", Context.MODE_PRIVATE);

            // A failed mkdir is only logged. The file creation below then throws IOException for
            // the missing parent, which lands in the catch and returns null.
            if(!certFilesDir.exists() && !certFilesDir.mkdir()){
                Log.e(LOG_TAG, "Unable to create dir for CA bundle.");
            }

            String crtPath = certFilesDir.getAbsolutePath() + File.separator + CA_CERT;
            //Copy certificates to files folder
            {
                File file = new File(crtPath);
                if (!file.exists()) {
                    if(!file.createNewFile()) {
                        Log.e(LOG_TAG, "Unable to create  CA bundle file.");
                    }
                    try {
                        copyCertToFile(context, CA_CERT, file);
                    } catch (IOException e) {
                        // A partial bundle would pass for a copied one on the next call.
                        file.delete();
                        throw e;
                    }
                    Log.v(LOG_TAG, "cert files created");
                }
            }

            return crtPath;
        } catch (IOException e) {
            Log.v(LOG_TAG, "UrlRotator IOException " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the native lookup on a worker thread and waits until it finishes.
     * Returns true only when all three URLs came back non-empty. The result is also persisted by
     * saveUrls.
     */
    public static boolean findAvailibleURLs(Context context) throws InterruptedException {
        String crtPath = installCABundle(context);

        if (crtPath == null) {
            return false;
        }

        // One permit. The worker takes it and gives it back in finally, and join waits for the
        // worker to end, so the acquire after join gets the permit without blocking.
        final Semaphore semaphore = new Semaphore(1);

        ChangeApiRunnable changeApiRunnable = new ChangeApiRunnable(crtPath) {

            @Override
            public void run() {
                try {
                    semaphore.acquire();
                    super.run();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    semaphore.release();
                }
            }
        };

        Thread urlsLoadingProcess = new Thread(changeApiRunnable);
        urlsLoadingProcess.start();

        // join also makes the worker's write to detectedAvailableUrl visible to this thread. An
        // interrupt while waiting propagates as InterruptedException, and no result is read.
        urlsLoadingProcess.join();

        semaphore.acquire();

        return changeApiRunnable.isDetectedAvailableUrl();
    }

    public static UrlRotatorResults getCurrentUrls() {

        // Null when nothing is stored or the stored text is not a JSON object. The constructor
        // then leaves every field null, and the check below picks the defaults.
        JSONObject storedUrls = KSPreferencesManager.getInstance().getJSONPreference(URL_ROTATOR_VALUE);
        UrlRotatorResults urlRotatorResults = new UrlRotatorResults(storedUrls);

        if (urlRotatorResults.isEmptyResults()) {
            urlRotatorResults = new UrlRotatorResults(AUTH_API_URL, API_URL, SIMPLEX_URL);
        }

        return urlRotatorResults;
    }

    /**
     * A null argument throws NullPointerException inside toJson, which is caught and logged here,
     * so nothing is written.
     */
    static void saveUrls(UrlRotatorResults rotatorResults) {
        try {
            KSPreferencesManager.getInstance().saveJSONPreference(URL_ROTATOR_VALUE, rotatorResults.toJson());
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Unable to save results to preferences!");
            e.printStackTrace();
        }
    }

    private static void copyCertToFile(Context context, String certFilename, File file) throws IOException {
        copyFile(context.getAssets().open(certFilename), new FileOutputStream(file));
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, then closes both streams.
     */
    private static void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        in.close();
        out.close();
    }

    public static native UrlRotatorResults getUrls(String crtPath);

    public static native UrlRotatorResults getLiteUrl(String crtPath);

    /**
     * Calls the native getUrls with the CA path given at construction, records whether all three
     * URLs came back, and hands the result to saveUrls.
     */
    public static class ChangeApiRunnable implements Runnable {

        private boolean detectedAvailableUrl = false;
        private String certFile;

        public ChangeApiRunnable(String certFile) {
            this.certFile = certFile;
        }

        @Override
        public void run() {
            UrlRotatorResults urlRotatorResults = UrlRotator.getUrls(certFile);

            // A null or partial result is still passed to saveUrls. A partial one is stored but
            // ignored by getCurrentUrls, and a null one is never written.
            detectedAvailableUrl = !(urlRotatorResults == null || urlRotatorResults.isEmptyResults());

            UrlRotator.saveUrls(urlRotatorResults);
        }

        public boolean isDetectedAvailableUrl() {
            return detectedAvailableUrl;
        }
    }
}
