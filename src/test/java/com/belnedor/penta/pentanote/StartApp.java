/*
 * Resolves the screen name, makes sure a download base URL is set and registers the startup
 * provider. It then builds and fully sets up the activity and lets the main looper run for three
 * seconds. Finally the window's decor view is drawn into a bitmap of its laid-out size, written
 * out as PNG, and walked for visible texts.
 */
package com.belnedor.penta.pentanote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app's {@code App} under Robolectric, opens {@code MainActivity} or the
 * screen named by {@code -Dscreen=} (a class name, relative to the app's package when it starts with a dot),
 * serves the font and wallpaper downloads from the local server, lets it settle, saves a PNG of the window to {@code -Dpng=} (target/screen.png) and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", ".main.MainActivity");
        // E.g. the default ".main.MainActivity" becomes the full class name under the app's
        // package.
        if (screen.startsWith(".")) screen = "com.belnedor.penta.pentanote" + screen;
        // A base URL set on the command line wins; otherwise a local server is started on a free
        // port (0) and its URL is used.
        if (System.getProperty("pentanote.download.base") == null) {
            System.setProperty("pentanote.download.base", downloadserver.LocalDownloadServer.start(0).baseUrl());
        }
        // Robolectric creates no provider of the manifest; a device creates this one before App.onCreate.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.belnedor.penta.pentanote.androidx-startup");
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class)).setup().get();
        // Runs tasks posted within three seconds of looper time, such as delayed loads, before the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + " saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree; empty TextViews are left out, and children are
        // visited depth-first in order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
