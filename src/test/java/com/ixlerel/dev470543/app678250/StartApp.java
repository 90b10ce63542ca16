/*
 * Starts LocalServer and stops it in finally, builds the chosen activity with setup(), then calls
 * AppHost.run() after each step before drawing. Each drawing renders the window's decor view into
 * a PNG.
 */
package com.ixlerel.dev470543.app678250;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the README's start command runs it. It starts the app's launcher screen, or the
 * screen -Dstart names, through its real lifecycle with the app's manifest, resources and
 * services (AppHost, LocalServer), and draws what the screen shows into target/screens: once
 * opened, then playing its first track.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = LocalServer.start();
        try {
            AppHost host = new AppHost();
            // An empty property means the launcher intent; otherwise it must be the fully
            // qualified class name of an activity.
            String screen = System.getProperty("start", "");
            Intent launch = screen.isEmpty() ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                    : new Intent().setClassName(host.app, screen);
            // The class comes from the intent's component, and asSubclass throws
            // ClassCastException if it is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            host.run();
            draw(activity, "opened");
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // Clicking the first row as a user would is what starts the first track for the
            // "playing" picture.
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run();
            draw(activity, "playing");
        } finally {
            server.stop(0);
        }
    }

    private static void draw(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap is the decor view's laid-out size; at xhdpi each dp is two pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Saved as the activity's simple name, a dash and the step name, for example "-opened.png"
        // after the name.
        File file = new File("target/screens", activity.getClass().getSimpleName() + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Printed so the run shows where each picture went.
        System.out.println("start: " + file.getAbsolutePath());
    }
}
