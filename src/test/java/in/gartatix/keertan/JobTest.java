package in.gartatix.keertan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.gartatix.c.ChannelDbHelper;
import in.gartatix.stubs.StandIns;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the stand-ins and the app the way a user does, and waits on it in small clock steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected StandIns standIns;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        // The helper is a process-wide singleton; each test has a new application and database.
        Field instance = ChannelDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The old helper is closed before its static field is cleared, so the next getInstance
        // opens a new one on this test's application.
        if (instance.get(null) != null) ((ChannelDbHelper) instance.get(null)).close();
        instance.set(null, null);
        // Clearing LocalBroadcastManager's mInstance makes its next use create a new manager for
        // this test.
        Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        standIns = StandIns.start();
    }

    @After
    public void stopStandIns() {
        standIns.close();
    }

    /** Creates MainActivity as the launcher does and waits until the list or the failure shows. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Loading is done when the progress bar is no longer visible or the flipper shows child 1.
        // The result of the 20 s wait is ignored, so a test that needs the list checks for it
        // itself.
        waitFor(() -> activity.findViewById(R.id.pbMain).getVisibility() != android.view.View.VISIBLE
                || ((android.widget.ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild() == 1, 20000);
        return activity;
    }

    protected static void idle(long millis) {
        // Steps 50 ms of looper time per round with 5 ms of real sleep, rounding up to whole
        // steps: idle(120) runs three rounds, or 150 ms, and idle(0) runs none.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        // The condition is tested before each idle, so one that is already true returns at once.
        // The deadline is wall-clock time, not looper time, and false means it ran out.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(50);
        }
        return true;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first column of the first row that the query finds in channels.db, -1 for none. */
    protected int storedInt(String sql) {
        try (android.database.Cursor c = ChannelDbHelper.getInstance(activity).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** The text that a list row shows: its statistics line, or its name where it has none. */
    protected String rowView(int position) {
        ListView list = activity.findViewById(R.id.lvChannels);
        android.view.View row = list.getAdapter().getView(position, null, list);
        TextView analytics = row.findViewById(R.id.tv_channel_analytics);
        return (analytics != null ? analytics : (TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    /** The names of the list's rows, footer left out. */
    protected List<String> rows() {
        ListView list = activity.findViewById(R.id.lvChannels);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Counting stops before the footer views, a list with no adapter yet gives an empty list,
        // and each name is String.valueOf of the adapter item.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }
}
