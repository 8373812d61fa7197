package com.mivorio.dev821064.app954568;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StreamServer;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=StartApp [-Dscreen=AudioNNNNNN]`.
 * It starts the stand-in stream server, opens the launcher screen (Audio515972 unless -Dscreen
 * names another) through its real lifecycle, prints the screen as text and saves it as
 * target/screens/AudioNNNNNN-start.png, then taps the first row and does the same
 * (AudioNNNNNN-playing.png). Surefire's default run skips this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer();
        server.start();
        try {
            AppHost host = new AppHost();
            String screen = System.getProperty("screen", "Audio515972");
            Class<? extends Activity> screenClass = Class.forName(
                    StartApp.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screenClass).setup().get();
            host.run();
            show(activity, screen + "-start");

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            show(activity, screen + "-playing");
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // One line a visible view: its class, id and text.
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // An id without a name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
