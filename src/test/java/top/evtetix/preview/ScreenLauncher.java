/*
 * The screen is fixed at 411×891dp, xxhdpi, with native graphics, so draw produces real pixels.
 * find and print both walk the view tree depth-first from the decor view. Drawing waits in three
 * stages: the map settles, the progress bars are gone, then 1.5 s more.
 */
package top.evtetix.preview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device's part of starting the app, with Robolectric as Android's host: starts MainActivity,
 * follows it to OfflineMapActivity, lets the loads finish, draws the screen to target/screen.png
 * and prints the texts shown. Left out of the test run; run with -Dtest=ScreenLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent that MainActivity started is used to build the map screen.
        OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        // The wait ends whether the map loaded or failed, so a failed load is still captured.
        TestServer.await(() -> find(root, CityMapView.class).isReady() || find(root, CityMapView.class).hasLoadError());
        TestServer.await(() -> find(root, ProgressBar.class) == null);
        // A fixed 1.5 s on the wall clock, during which await keeps running the main looper.
        long settle = System.currentTimeMillis() + 1500;
        TestServer.await(() -> System.currentTimeMillis() > settle);
        // Sized from the laid-out root; a width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File file = new File("target/screen.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + file.getAbsolutePath());
        print(root);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children. Non-empty texts print in
     * tree order, one per line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
