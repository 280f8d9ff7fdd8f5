/*
 * Boots the launcher activity at a fixed 360x640dp xxhdpi size with native graphics, so drawing
 * yields real pixels. It then prints the text of each visible list row and saves the whole window
 * as a PNG. The host is created before the activity, and its started services are delivered after
 * setup, as in the other tests.
 */
package com.brameto.laguarmadamp3offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app: Audio613067, the launcher activity, under Robolectric as the device. Writes a
 * screenshot to target/screen.png and prints the tracks that the list shows. Run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    @Test
    public void start() throws IOException {
        DeviceHost host = new DeviceHost(3000);
        Audio613067 activity = Robolectric.buildActivity(Audio613067.class).setup().get();
        // Delivery comes after setup so that the services started during setup are handed over.
        host.deliverStartedServices();

        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Tracks on the screen:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row may be a TextView itself or a container, in which case its first nested
            // TextView is used.
            TextView text = row instanceof TextView ? (TextView) row : findText(row);
            // Rows with no TextView still get a numbered, empty line, so the numbering matches the
            // child index plus one.
            System.out.println("  " + (i + 1) + ". " + (text != null ? text.getText() : ""));
        }
        File file = screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first, children in order; it returns the first TextView met, or null if the tree has
     * none.
     */
    static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static File screenshot(View view, File file) throws IOException {
        // The decor view already has a size after setup; createBitmap would throw on a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ if needed; the path always has a parent directory, so getParentFile is
        // not null here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
