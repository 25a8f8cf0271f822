package in.gartatix.keertan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.gartatix.stubs.StandIns;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app against the stand-ins in stubs/, with Robolectric as its host: prints the status
 * and the channel rows once the list shows, and saves the window as target/app.png. Not part of
 * the test run; started by name: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ListView list = activity.findViewById(R.id.lvChannels);
            View progress = activity.findViewById(R.id.pbMain);
            // Runs up to 300 rounds of 100 ms looper time plus 20 ms of real sleep, so background
            // loading threads get real time as well. It stops as soon as the progress bar hides or
            // the list gets an adapter.
            for (int i = 0; i < 300 && progress.getVisibility() == View.VISIBLE && list.getAdapter() == null; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.txtStatus)).getText());
            // The adapter counts footer views, so they are subtracted, and rows stays 0 when
            // loading never produced an adapter.
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
            for (int i = 0; i < rows; i++) {
                System.out.println("row " + (i + 1) + ": " + text(list.getAdapter().getView(i, null, list)));
            }
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/app.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("window saved as target/app.png");
            controller.pause().stop().destroy();
        }
    }

    /**
     * Flattens a row depth-first: a TextView gives its text, a ViewGroup joins its children's
     * texts with " | ", and any other view gives an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(sb.length() > 0 ? " | " : "").append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
