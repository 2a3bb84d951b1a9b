package com.dordezo.privatebrowser.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app from its launcher with the stand-in servers running and the settings pointed at
 * them, and saves the first screen as a PNG in the build directory: once as a first launch, once
 * as a returning signed-in user whose account never paid. -Durl=... is handed to the launcher as a
 * link to open.
 * <pre>mvn -q test -Dtest=StartApp [-Durl=https://example.org/]</pre>
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp extends ShellTest {

    private Intent launcherIntent() {
        String url = System.getProperty("url");
        return url == null || url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void firstLaunch() throws Exception {
        startProxy();
        PrivateBrowserActivity activity = start(launcherIntent()).get();
        waitFor("the server list", () -> server.count("vpnserverslist") > 0);
        waitFor("the flag", () -> {
            ImageView flag = activity.findViewById(R.id.iconIV);
            return flag != null && flag.getDrawable() != null;
        });
        screenshot(activity, "start-first-launch.png");
    }

    @Test
    public void signedIn() throws Exception {
        startProxy();
        // An earlier run showed the first-run tips.
        ApplicationSettingsManager.getInstance().setTipsShown(true);
        // The account as the account stand-in creates it: it never paid, so no tunnel connects.
        PrivateBrowserActivity activity = signIn(launcherIntent()).get();
        screenshot(activity, "start-signed-in.png");
    }

    private void screenshot(PrivateBrowserActivity activity, String name) throws Exception {
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("build.dir") + "/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + System.getProperty("build.dir") + "/" + name);
    }
}
