/*
 * Launches Audio475516 with a launcher-style MAIN intent, then lays the decor view out at its own
 * size so the list has bound its rows. It then prints the toolbar title, each row's text, which of
 * the seven playback controls are visible, and the title with current and total time. Last, it
 * draws the window into a PNG. Nothing is asserted: the console text and the image are the output.
 * Native graphics mode lets the canvas draw real pixels.
 */
package com.NorreVio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, with Host doing Android's part for its services, and
 * prints what the screen shows. It also draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio475516.class.getName());
        ActivityController<Audio475516> controller = Robolectric.buildActivity(Audio475516.class, launch).setup();
        host.settle();
        Audio475516 screen = controller.get();

        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        View window = screen.getWindow().getDecorView();
        // EXACTLY specs at the current size, followed by layout, make the RecyclerView attach its
        // visible rows; getChildCount counts only those.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
        }
        // Printed in this order, by resource entry name, and only while VISIBLE.
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat, R.id.seekbar};
        StringBuilder shown = new StringBuilder("Controls shown:");
        for (int id : controls) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "   " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());

        // target/ must already exist, or FileOutputStream throws; PNG is lossless, so the quality
        // 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first: a TextView gives its own text, and a group joins the non-empty texts of its
     * children with " | ". Any other view gives "". The TextView check comes first, so a TextView
     * subclass never has its children walked.
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
