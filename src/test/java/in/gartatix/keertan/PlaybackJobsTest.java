package in.gartatix.keertan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;

import in.gartatix.a.PlaybackState;
import in.gartatix.c.Channel;
import in.gartatix.c.ChannelDbHelper;
import in.gartatix.c.ShareCardRenderer;
import in.gartatix.comm.CApp2;
import in.gartatix.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class PlaybackJobsTest extends JobTest {
    ServiceController<MusicService2> controller;
    MusicService2 service;

    @org.junit.After
    public void destroyService() {
        if (controller != null) controller.destroy();
    }

    /** Taps a row, then creates the service from the intent that the app started, as Android does. */
    void play(int row, String status) {
        if (activity == null) launch();
        shadowOf((ListView) activity.findViewById(R.id.lvChannels)).performItemClick(row);
        Intent started = shadowOf(activity).getNextStartedService();
        if (service == null) {
            controller = Robolectric.buildService(MusicService2.class, started).create();
            service = controller.get();
            service.timer.cancel(); // the test runs the service's ticks itself
        }
        service.onStartCommand(started, 0, 1);
        assertTrue(text(R.id.tvInfo), waitFor(() -> text(R.id.tvInfo).startsWith(status), 30000));
    }

    void awaitInfo(String info, long maxMillis) {
        waitFor(() -> text(R.id.tvInfo).equals(info), maxMillis);
        assertEquals(info, text(R.id.tvInfo));
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            service.tickTask.run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    int stored(String sql) {
        try (Cursor c = ChannelDbHelper.getInstance(activity).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    void send(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        idle(100);
    }

    @Test
    public void tapOnARowPlaysTheChannelWithItsNotification() throws Exception {
        play(0, "Playing Darbar Sahib Live");
        assertEquals("PAUSE", activity.findViewById(R.id.btn_pause).getTag());
        assertEquals(R.drawable.ic_pause_white_24dp,
                shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.btn_pause)).getDrawable()).getCreatedFromResId());
        Notification n = notification();
        assertEquals(activity.getString(R.string.channel_id), n.getChannelId());
        assertEquals("android.resource://in.gartatix.keertan/2131623937",
                activity.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound().toString());
        assertEquals("Darbar Sahib Live", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PREV", n.actions[0].title);
        assertEquals("PAUSE", n.actions[1].title);
        assertEquals("NEXT", n.actions[2].title);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertTrue(shadowOf(service).isForegroundStopped() == false);
        assertEquals(1, stored("SELECT playcount FROM channels WHERE _id = 101"));
        assertEquals(1, stored("SELECT SUM(plays) FROM links WHERE fkchannel = 101"));

        play(0, "Playing Darbar Sahib Live");
        assertEquals(1, stored("SELECT MIN(plays) FROM links WHERE fkchannel = 101"));
        assertEquals(2, stored("SELECT playcount FROM channels WHERE _id = 101"));
        assertTrue(((PowerManager.WakeLock) ShadowPowerManager.getLatestWakeLock()).isHeld());
    }

    @Test
    public void failingStreamIsRetriedThenTheNextChannelPlays() throws Exception {
        Path list = Files.createTempFile("channels", ".json");
        Files.writeString(list, Files.readString(StandIns.data("channels.json")).replaceAll("darbar2?\\.wav", "gone.wav"));
        standIns.web.channelList = list;
        launch();
        play(0, "Attempt 1 for Darbar Sahib Live...");
        assertTrue(waitFor(() -> text(R.id.tvInfo).startsWith("Attempt 3 for Darbar Sahib Live..."), 60000));
        assertTrue(waitFor(() -> text(R.id.tvInfo).startsWith("Playing Gurdwara Bangla Sahib"), 60000));
        assertEquals(0, service.errorCount);
    }

    @Test
    public void controlsPauseSkipAndStop() throws Exception {
        play(0, "Playing Darbar Sahib Live");
        CApp2 app = (CApp2) activity.getApplication();
        activity.findViewById(R.id.btn_pause).performClick();
        awaitInfo("Play is paused", 10000);
        assertEquals("PLAY", activity.findViewById(R.id.btn_pause).getTag());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.findViewById(R.id.btn_pause).performClick();
        awaitInfo("Playing Darbar Sahib Live", 10000);

        send(2);
        awaitInfo("Playing Gurdwara Bangla Sahib", 20000);
        send(0);
        awaitInfo("Playing Darbar Sahib Live", 20000);
        send(0);
        assertEquals(app.getChannels().get(app.getChannels().size() - 1).getId(), service.channelIndex);
        send(2);
        assertEquals(101, service.channelIndex);

        // The system hands a media button to the active session as MediaSession.dispatchMediaButton does.
        java.lang.reflect.Field field = MusicService2.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        Object session = ((android.support.v4.media.session.MediaSessionCompat) field.get(service)).getMediaSession();
        java.lang.reflect.Method dispatch = android.media.session.MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                android.media.session.MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new android.media.session.MediaSessionManager.RemoteUserInfo("system", 1, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle(100);
        assertEquals(102, service.channelIndex);

        awaitInfo("Playing Gurdwara Bangla Sahib", 20000);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitInfo("Play is paused", 10000);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        assertEquals("Play is paused", ((android.widget.TextView) second.findViewById(R.id.tvInfo)).getText().toString());
        assertTrue(((android.widget.TextView) second.findViewById(R.id.tv_metadata)).getText().toString().contains("64 kbps"));

        notification().deleteIntent.send();
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
