/*
 * Exercises MusicService2 end to end under Robolectric by acting on MainActivity's views, the
 * foreground notification, the media session and broadcasts, then checking the status line, the
 * notification, the service's counters and the stored database values. play() builds one service
 * per test from the first intent the activity starts, and feeds every later tap's intent to that
 * same instance. destroyService tears the service down after each test. The service's own timer is
 * cancelled at creation, so service time moves only through ticks(). ticks() runs tickTask once
 * per step and drains the main looper, so posted view updates land before the next check.
 */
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

import com.google.android.exoplayer2.Player;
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
        // Only a test that reached play() has a controller to destroy.
        if (controller != null) controller.destroy();
    }

    /** Taps a row, then creates the service from the intent that the app started, as Android does. */
    void play(int row, String status) {
        if (activity == null) launch();
        shadowOf((ListView) activity.findViewById(R.id.lvChannels)).performItemClick(row);
        Intent started = shadowOf(activity).getNextStartedService();
        // Only the first tap creates the service; later taps hand their intent to the running
        // instance, as repeated startService calls do.
        if (service == null) {
            controller = Robolectric.buildService(MusicService2.class, started).create();
            service = controller.get();
            service.timer.cancel(); // the test runs the service's ticks itself
        }
        // Called by hand even on the first tap, because the controller's create() runs only
        // onCreate and delivers no start intent; startId 1 is passed every time.
        service.onStartCommand(started, 0, 1);
        // Waits up to 30 s for the status line to begin with the expected text; on failure the
        // message shows the text that was read instead.
        assertTrue(text(R.id.tvInfo), waitFor(() -> text(R.id.tvInfo).startsWith(status), 30000));
    }

    void awaitInfo(String info, long maxMillis) {
        // The result of waitFor is not used: the assertEquals after it reports the text actually
        // shown once the wait has run out.
        waitFor(() -> text(R.id.tvInfo).equals(info), maxMillis);
        assertEquals(info, text(R.id.tvInfo));
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // One call stands for one tick of the service's timer; the auto-stop tests below show
            // that one tick counts the countdown down by one second.
            service.tickTask.run();
            // Drains the main looper after each tick so any UI work the tick posted is done before
            // the next tick or assertion.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads a private field by name, looking in the object's own class first and then up through
     * its superclasses; when no class declares it, the NoSuchFieldException from the topmost class
     * is rethrown.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException inSuperclass) {
                if (c.getSuperclass() == null) throw inSuperclass;
            }
        }
    }

    Notification notification() {
        // Robolectric keeps the notification of the service's latest startForeground call, so this
        // reflects the service's current state.
        return shadowOf(service).getLastForegroundNotification();
    }

    void send(int action) throws Exception {
        // Action indexes follow the first test: 0 is PREV, 1 PAUSE, 2 NEXT; the idle lets the
        // service handle the sent intent before the caller checks the result.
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
        // The notification channel must carry its sound as an android.resource URI of this
        // package.
        assertEquals("android.resource://in.gartatix.keertan/2131623937",
                activity.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound().toString());
        assertEquals("Darbar Sahib Live", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PREV", n.actions[0].title);
        assertEquals("PAUSE", n.actions[1].title);
        assertEquals("NEXT", n.actions[2].title);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // MediaSessionCompat keeps its metadata in private fields, so it is reached through
        // field(): mediaSession, then its mImpl, then mMetadata.
        android.support.v4.media.MediaMetadataCompat metadata = (android.support.v4.media.MediaMetadataCompat)
                field(field(field(service, "mediaSession"), "mImpl"), "mMetadata");
        assertEquals("Darbar Sahib Live", metadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE));
        assertTrue(metadata.getBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                .sameAs(ShareCardRenderer.getShareImage(activity, false)));
        assertFalse(shadowOf(service).isForegroundStopped());
        // One tap gives the channel one play and adds one play in total over its links.
        assertEquals(1, storedInt("SELECT playcount FROM channels WHERE _id = 101"));
        assertEquals(1, storedInt("SELECT SUM(plays) FROM links WHERE fkchannel = 101"));

        // Tapping the same row again replays it. The channel count goes to 2, and MIN(plays) of 1
        // shows that no link of channel 101 is left unplayed, so the second play used a link the
        // first did not.
        play(0, "Playing Darbar Sahib Live");
        assertEquals(1, storedInt("SELECT MIN(plays) FROM links WHERE fkchannel = 101"));
        assertEquals(2, storedInt("SELECT playcount FROM channels WHERE _id = 101"));
        // The wake lock is held while playing; the controls test shows it released on pause.
        assertTrue(((PowerManager.WakeLock) ShadowPowerManager.getLatestWakeLock()).isHeld());
    }

    @Test
    public void failingStreamIsRetriedThenTheNextChannelPlays() throws Exception {
        Path list = Files.createTempFile("channels", ".json");
        // Copies channels.json with every darbar.wav and darbar2.wav link changed to gone.wav; the
        // 2? in the pattern matches both names.
        Files.writeString(list, Files.readString(StandIns.data("channels.json")).replaceAll("darbar2?\\.wav", "gone.wav"));
        standIns.web.channelList = list;
        launch();
        // The tap shows attempt 1. The service must reach attempt 3 on its own and then move to
        // the next row's channel, which plays with errorCount back at 0.
        play(0, "Attempt 1 for Darbar Sahib Live...");
        assertTrue(waitFor(() -> text(R.id.tvInfo).startsWith("Attempt 3 for Darbar Sahib Live..."), 60000));
        assertTrue(waitFor(() -> text(R.id.tvInfo).startsWith("Playing Gurdwara Bangla Sahib"), 60000));
        assertEquals(0, service.errorCount);
    }

    @Test
    public void controlsPauseSkipAndStop() throws Exception {
        play(0, "Playing Darbar Sahib Live");
        CApp2 app = (CApp2) activity.getApplication();
        // Pausing flips the button tag to PLAY and releases the wake lock; a second click resumes
        // the same channel.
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
        // PREV from the first channel wraps to the last one in the app's list, and NEXT from the
        // last wraps back to 101. These asserts run right after send's 100 ms idle, without
        // waiting for playback.
        send(0);
        assertEquals(app.getChannels().get(app.getChannels().size() - 1).getId(), service.channelId);
        send(2);
        assertEquals(101, service.channelId);

        // The system hands a media button to the active session as MediaSession.dispatchMediaButton does.
        Object session = ((android.support.v4.media.session.MediaSessionCompat) field(service, "mediaSession")).getMediaSession();
        // dispatchMediaButton is not public, so it is called by reflection on the framework
        // session that the compat session wraps.
        java.lang.reflect.Method dispatch = android.media.session.MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                android.media.session.MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new android.media.session.MediaSessionManager.RemoteUserInfo("system", 1, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle(100);
        // KEYCODE_MEDIA_NEXT from 101 lands on 102, the same move as the NEXT action.
        assertEquals(102, service.channelId);

        awaitInfo("Playing Gurdwara Bangla Sahib", 20000);
        // The platform broadcast that audio is about to become noisy must pause play.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitInfo("Play is paused", 10000);

        // A second activity created while the service runs must show the service's state at once:
        // the paused status and the stream info of the channel last played.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        assertEquals("Play is paused", ((android.widget.TextView) second.findViewById(R.id.tvInfo)).getText().toString());
        assertTrue(((android.widget.TextView) second.findViewById(R.id.tv_metadata)).getText().toString().contains("64 kbps"));

        // Dismissing the notification fires its delete intent, which must stop the service and
        // finish the first activity.
        notification().deleteIntent.send();
        idle(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoStopTimerCountsDownBeepsAndStops() {
        play(0, "Playing Darbar Sahib Live");
        activity.findViewById(R.id.start_timer_now).performClick(); // nothing checked
        // Selects 5 minutes, so the next start click succeeds with a toast and shows the preset.
        activity.findViewById(R.id.as_5).performClick();
        activity.findViewById(R.id.start_timer_now).performClick();
        assertEquals(activity.getString(R.string.action_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("(auto stops after 5 mins)", text(R.id.tvAutoStop));
        idle(100);
        // Two ticks show 4:59, so the count lags one tick: after n ticks, 300 − (n − 1) seconds
        // remain, and 2 + 289 = 291 ticks give 0:10.
        ticks(2);
        assertEquals("(stops in 4:59 mins)", text(R.id.tvAutoStop));
        ticks(289);
        assertEquals("(stops in 0:10 mins)", text(R.id.tvAutoStop));
        // No tone generator exists yet with 10 s left; one is created within the final 9 ticks.
        assertNull(service.toneGenerator);
        ticks(9);
        // After tick 300 the countdown has ended. Four tones were played, the player is no longer
        // both ready and set to play, the service stopped itself and the activity is finishing.
        assertEquals(4, ((ShadowToneGenerator) org.robolectric.shadow.api.Shadow.extract(service.toneGenerator)).getPlayedTones().size());
        assertFalse(service.player.getPlayWhenReady() && service.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteTimerButtonStartsAndCancelsItsPreset() {
        play(0, "Playing Darbar Sahib Live");
        // With chk_fav_timer checked, starting stores 10 minutes as the favourite instead of
        // starting a countdown: the button appears with that preset and tvAutoStop stays empty.
        activity.findViewById(R.id.chk_fav_timer).performClick();
        activity.findViewById(R.id.as_10).performClick();
        activity.findViewById(R.id.start_timer_now).performClick();
        View button = activity.findViewById(R.id.fav_timer_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Stop after 10 mins", text(R.id.fav_timer_btn));
        assertEquals("", text(R.id.tvAutoStop));

        // The first click starts the preset and relabels the button as cancel; one tick then shows
        // the full 10:00.
        button.performClick();
        assertEquals(activity.getString(R.string.cancel_timer_btn_text), text(R.id.fav_timer_btn));
        idle(100);
        ticks(1);
        assertEquals("(stops in 10:00 mins)", text(R.id.tvAutoStop));
        // The second click cancels: the label returns, the countdown text clears, and a further
        // tick does not bring it back.
        button.performClick();
        idle(100);
        assertEquals("Stop after 10 mins", text(R.id.fav_timer_btn));
        assertEquals("", text(R.id.tvAutoStop));
        ticks(1);
        assertEquals("", text(R.id.tvAutoStop));
    }

    @Test
    public void streamInfoShowsTheIcyHeadersAndTitle() {
        play(0, "Playing Darbar Sahib Live");
        // The title arrives in-band, after the response headers, so it must be waited for; the
        // name, genre and bitrate come from the icy headers.
        assertTrue(waitFor(() -> text(R.id.tv_metadata).contains("Asa Di Vaar"), 10000));
        String info = text(R.id.tv_metadata);
        assertTrue(info, info.startsWith("Darbar Sahib Live") && info.contains("Gurbani Kirtan") && info.contains("128 kbps"));
    }

    @Test
    public void infoLinesAndBitrateRules() {
        play(1, "Playing Gurdwara Bangla Sahib");
        // Empties the buffer so that only the two calls below contribute to it.
        service.infoBuffer.setLength(0);
        // IcyHeaders takes bitrate, genre, name, url, isPublic and metadata interval. Here the
        // buffer ends up as "Genre one " with no bitrate text for 12 and no trace of the name Abc.
        service.handleMetadata(new Metadata(new IcyHeaders(12, " Genre one ", "Abc", null, false, -1)));
        assertEquals("Genre one ", service.infoBuffer.toString());
        // Two header entries in one Metadata: 320 shows as 320 kbps and 128000 as 128 kbps. Genre
        // one appears only once, and the 257-character name does not appear.
        service.handleMetadata(new Metadata(new IcyHeaders(320, "Genre one", "x".repeat(257), null, false, -1),
                new IcyHeaders(128000, null, null, null, false, -1)));
        assertEquals("Genre one 320 kbps 128 kbps ", service.infoBuffer.toString());
        // Once the main looper runs, the view shows the same text as the buffer.
        idle(100);
        assertEquals("Genre one 320 kbps 128 kbps ", text(R.id.tv_metadata));
    }

    @Test
    public void listenTimeIsCountedWhilePlaying() {
        play(0, "Playing Darbar Sahib Live");
        // After 31 ticks nothing is credited to the channel yet. After 64 ticks in all, the stored
        // total is 60 seconds and both the row and the aggregate line read 1 minute.
        ticks(31);
        assertEquals(0, ((CApp2) activity.getApplication()).getChannelById(101).getWatchSeconds());
        ticks(33);
        assertEquals(60, storedInt("SELECT watchseconds FROM channels WHERE _id = 101"));
        assertEquals("Played: 1 times, 0 hours and 1 minutes ", rowView(0));
        assertEquals("aggregate usage: 0 hours and 1 minutes ", text(R.id.tv_aggregate_usage));
    }

    @Test
    public void loudnessBarSetsTheGainOfThePlayingChannel() throws Exception {
        play(0, "Playing Darbar Sahib Live");
        // Playing a second row moves the enhancement bar to that channel, which is named in
        // capitals.
        play(2, "Playing Gurdwara Sis Ganj");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clh_seekbar).getVisibility());
        assertEquals("for channel: GURDWARA SIS GANJ", text(R.id.audio_enhancement_channel_name));
        View gain = activity.findViewById(R.id.seekbar_gain);
        // Two DPAD_RIGHT steps give a target gain of 400 and "+4 db". LoudnessEnhancer gains are
        // millibels, so one step is 200 mB, or 2 dB.
        gain.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        gain.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(400, (int) ((CApp2) activity.getApplication()).getLoudnessEnhancer().getTargetGain());
        assertEquals("+4 db", text(R.id.seekbar_dbmeter));
        // The gain reaches the database only through ticks; 32 are run before channel 103's value
        // is read back.
        ticks(32);
        assertEquals(400, storedInt("SELECT loudness FROM channels WHERE _id = 103"));

        play(2, "Playing Gurdwara Sis Ganj"); // the same row again: a new enhancer
        idle(200);
        awaitInfo("Playing Gurdwara Sis Ganj", 20000);
        // The new enhancer starts from the stored 400 rather than 0.
        assertEquals(400, (int) ((CApp2) activity.getApplication()).getLoudnessEnhancer().getTargetGain());
        assertEquals("+4 db", text(R.id.seekbar_dbmeter));
        send(2);
        awaitInfo("Playing Hazur Sahib", 20000);
        assertEquals("for channel: HAZUR SAHIB", text(R.id.audio_enhancement_channel_name));
        // Hazur Sahib (104) starts at 0. One step then stores 200 for 104 and leaves 103 at 400,
        // so gains are kept per channel.
        assertEquals(0, (int) ((CApp2) activity.getApplication()).getLoudnessEnhancer().getTargetGain());
        assertEquals("+0 db", text(R.id.seekbar_dbmeter));
        gain.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ticks(32);
        assertEquals(200, storedInt("SELECT loudness FROM channels WHERE _id = 104"));
        assertEquals(400, storedInt("SELECT loudness FROM channels WHERE _id = 103"));
    }

    @Test
    public void stalledBufferingIsRetriedAfter31Ticks() {
        play(0, "Playing Darbar Sahib Live");
        Channel darbar = ((CApp2) activity.getApplication()).getChannelById(101);
        // Twenty ticks of buffering followed by READY reset the stall count. A new buffering spell
        // then replays only on its 32nd tick, seen as the play count going from 1 to 2.
        service.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        ticks(20);
        service.onPlayerStateChanged(true, Player.STATE_READY);
        ticks(1);
        service.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        ticks(31);
        assertEquals(1, darbar.getPlayCount());
        ticks(1);
        assertEquals(2, darbar.getPlayCount());
    }

    @Test
    public void errorsRetryFourTimesSkipAndStopAfter25Rounds() {
        play(0, "Playing Darbar Sahib Live");
        CApp2 app = (CApp2) activity.getApplication();
        // Two source errors: one wrapping BehindLiveWindowException and one wrapping a plain
        // IOException.
        com.google.android.exoplayer2.ExoPlaybackException behind = com.google.android.exoplayer2.ExoPlaybackException.createForSource(
                new com.google.android.exoplayer2.source.BehindLiveWindowException(), 1002);
        com.google.android.exoplayer2.ExoPlaybackException failed = com.google.android.exoplayer2.ExoPlaybackException.createForSource(
                new java.io.IOException(), 2000);
        // A failure and then a behind-live-window error on channel 101 leave the channel at 101
        // and errorCount at 0.
        service.onPlayerError(failed);
        service.onPlayerError(behind);
        assertEquals(101, service.channelId);
        assertEquals(0, service.errorCount);

        // From the last channel, three failures raise errorCount from 1 to 3 without moving. The
        // fourth wraps to 101 and counts one retry round, but adds nothing to 101's play count.
        int last = app.getChannels().get(app.getChannels().size() - 1).getId();
        service.channelId = last;
        for (int i = 1; i <= 3; i++) {
            service.onPlayerError(failed);
            assertEquals(i, service.errorCount);
            assertEquals(last, service.channelId);
        }
        int plays = app.getChannelById(101).getPlayCount();
        service.onPlayerError(failed);
        assertEquals(101, service.channelId);
        assertEquals(1, service.retryCount);
        assertEquals(plays, app.getChannelById(101).getPlayCount());

        // From 23 rounds, four failures on the last channel wrap to 101 with status "Retry attempt
        // 24", and four more bring the count to 25. Four after that, from 101 itself, keep channel
        // 101 and give "Transmission unavailable", also used as the notification text.
        service.retryCount = 23;
        service.channelId = last;
        for (int i = 0; i < 4; i++) service.onPlayerError(failed);
        assertEquals("Retry attempt 24 Darbar Sahib Live...", service.statusMessage);
        service.channelId = last;
        for (int i = 0; i < 4; i++) service.onPlayerError(failed);
        assertEquals(101, service.channelId);
        assertEquals(25, service.retryCount);
        for (int i = 0; i < 4; i++) service.onPlayerError(failed);
        assertEquals(101, service.channelId);
        assertEquals("Transmission unavailable. Try later.", service.statusMessage);
        assertEquals("Transmission unavailable. Try later.", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The test only idles here; the service must play 101 again by itself, with retryCount
        // back at 0.
        idle(200);
        awaitInfo("Playing Darbar Sahib Live", 20000);
        assertEquals(0, service.retryCount);
    }
}
