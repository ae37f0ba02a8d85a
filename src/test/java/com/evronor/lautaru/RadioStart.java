/*
 * The Config qualifiers fix a phone-sized window and density, and native graphics mode makes the
 * drawn bitmap hold real pixels. What the screen shows is printed to standard output for a person
 * to read, and nothing is asserted.
 */
package com.evronor.lautaru;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the launcher activity is created, started and resumed, the
 * services it starts or binds run, and the MediaPlayer knows the stations. It prints what the
 * screen shows and writes target/radio-start.png. Not a test: run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioStart {

    @Test
    public void start() throws Exception {
        // connect comes before the activity is built, so the screen's bindService calls find the
        // binders.
        Phone phone = new Phone().connect();
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] files = resources.getStringArray(R.array.Radio74881_track_files);
        String[] types = resources.getStringArray(R.array.Radio74881_track_types);
        for (int i = 0; i < files.length; i++) {
            // Live streams get a longer duration than files. The types array runs parallel to
            // files, so both are read at the same index.
            Phone.playable(files[i], "LIVE_STREAM".equals(types[i]) ? 3600000 : 180000);
        }

        Radio74881 activity = Robolectric.buildActivity(Radio74881.class).setup().get();
        // Runs the start intents the screen queued, so playback and the playlist are in place
        // before anything is printed.
        phone.deliver();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at its own size makes the list's rows current
        // before they are read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // Only rows attached as children, the ones on screen, are printed, not every station in
        // the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView state = row.findViewById(R.id.row_state);
            System.out.println("Station: " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (state.getVisibility() == View.VISIBLE ? " [" + state.getText() + "]" : ""));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) activity.findViewById(R.id.time_current)).getText());

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/radio-start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/radio-start.png");
    }
}
