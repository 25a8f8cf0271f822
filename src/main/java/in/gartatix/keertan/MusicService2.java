package in.gartatix.keertan;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsTrackMetadataEntry;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.gartatix.a.PlaybackState;
import in.gartatix.a.SkipDirection;
import in.gartatix.c.Channel;
import in.gartatix.c.ShareCardRenderer;
import in.gartatix.comm.CApp2;
import in.gartatix.comm.MusicPlayerBroadcastReceiver;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The service is itself a player listener for errors, track changes and state changes; initPlayer
 * adds two more anonymous listeners for the audio session and metadata.
 */
public class MusicService2 extends Service implements Player.Listener {

    /**
     * Shared by every media source that buildMediaSource creates, so the user agent below goes
     * with every HTTP request the player makes.
     */
    private DataSource.Factory dataSourceFactory =
            new DefaultHttpDataSource.Factory().setUserAgent("GARTATIX KEERTAN PLAYER / 1.0 Keertan Player");

    private MediaSessionCompat mediaSession;

    /**
     * Holds a channel id, not a list position: changeChannel matches it against Channel.getId, and
     * the rest of the code looks it up with app.getChannelById.
     */
    int channelId = 0;
    /**
     * Last status text that broadcastStatus sends; it is null until the first updateNotification,
     * and empty after a stop.
     */
    String statusMessage ;
    /**
     * Space-separated distinct metadata lines for the stream now playing; changeChannel empties
     * it, and addInfoLine grows it.
     */
    StringBuilder infoBuffer;
    CApp2 app;
    ExoPlayer player;

    // timer
    Handler mainHandler;
    /**
     * The Timer runs on its own thread, so tickTask only posts work to mainHandler and all shared
     * fields are touched on the main thread.
     */
    Timer timer;
    TimerTask tickTask;

    // wake lock
    private PowerManager.WakeLock wakeLock=null;



    /**
     * Only plain fields are reset here; anything that needs the application or a context waits for
     * onCreate.
     */
    public MusicService2() {

        channelId = 0;
        retryCount = 0;
        idleTicks = watchtimeTicks = 0;
        buffering = false;
        infoBuffer = new StringBuilder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This has to run before onStartCommand, which uses app and player.
        initPlayer(); // fill out all references (incl Timer / MainThreadHandler)
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the two registrations made at the end of initPlayer, each on the same manager it
        // was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
        unregisterReceiver(noisyReceiver);

        setWakeLock(false); // just-in-case
        // The timer is stopped before the player is released, so no new tick is posted against a
        // released player.
        timer.cancel();
        timer.purge();
        tickTask.cancel(); // defensive

        // An auto-stop of -1 minutes makes the next onCreate compute stopCountdown as -60, so
        // auto-stop starts disabled.
        app.setAutoStopMinutes(-1); // clear state
        app.setAutoStopButtonId(-1);
        // The loudness enhancer sits on the player's audio session, so it is dropped before the
        // player is released below.
        app.releaseLoudnessEnhancer();
        app.shutdown();

        if(null != mediaSession) {
            mediaSession.release();
            mediaSession = null;
        }

        if(null != player) {
            player.release();
            player = null;
        }

        ShareCardRenderer.recycle(); // flush

        if(null != toneGenerator) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without CHANNEL_INDEX, gives -1, and then the only effect is a
        // status broadcast to the UI.
        int i = (null == intent)?-1:intent.getIntExtra("CHANNEL_INDEX", -1);
        if(-1 != i) {
            channelId = i;
            app.setCurrentChannelId(channelId);
            // NONE with isError false clears errorCount and reloads the chosen channel's stream
            // from scratch.
            changeChannel(SkipDirection.NONE, false);
            // Restarts the 30-second watch-time window so the new channel's first credit starts
            // now.
            watchtimeTicks = 0;
            Channel.updateDirtyCounters(app);
        } else {
            broadcastStatus(); // ask for status update
        }

        return Service.START_NOT_STICKY; // kill and done unless re-triggered
    }

    /**
     * The content type comes from Util.inferContentType on the URI, and each source is built on
     * the shared dataSourceFactory.
     */
    private MediaSource
        buildMediaSource(Uri uri) {
        // Only DASH, SS, HLS and other (progressive) build a source. Any other value throws
        // IllegalStateException.
        int type = Util.inferContentType(uri);
        // A fresh default load-error policy is attached to whichever factory is chosen below.
        DefaultLoadErrorHandlingPolicy errorPolicy = new DefaultLoadErrorHandlingPolicy();

        switch (type) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Checks only source errors, walking the cause chain for a BehindLiveWindowException. A match is
     * retried on the same stream without counting toward errorCount.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Order matters: app is set first because the listeners, channel setup and countdown all use
     * it, and the timer starts only after the player and session exist.
     */
    void initPlayer() {
        app = (CApp2)getApplication();

        // setup player
        player = new ExoPlayer.Builder(this).build();
        player.addListener(this);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // Passing true lets the player request and give up audio focus itself.
        player.setAudioAttributes(audioAttributes, true);

        // Each time the player reports a new audio session, the loudness enhancer is rebuilt on it
        // and the UI is told with "#SessionID".
        player.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                app.releaseLoudnessEnhancer();
                app.initLoudnessEnhancer(audioSessionId);
                broadcastInfo("#SessionID");
            }
        });

        player.addListener(new Player.Listener() { // listen to stream-text metadata
            @Override
            public void onMetadata(Metadata metadata) { // for metadata passing
                handleMetadata(metadata);
            }
        });

        // init controller
        mediaSession = new MediaSessionCompat(this, getPackageName());
        MediaSessionConnector connector = new MediaSessionConnector(mediaSession);
        // Only key-down NEXT and PREVIOUS are taken here and mapped to channel skips; returning
        // false leaves every other key, such as play and pause, to the connector's default
        // handling.
        connector.setMediaButtonEventHandler(
            new MediaSessionConnector.MediaButtonEventHandler() {
            @Override
            public boolean onMediaButtonEvent(Player player, Intent intent) {
                if (intent != null) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                                changeChannel(SkipDirection.NEXT, false);
                                return true;
                            }
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                                changeChannel(SkipDirection.PREV, false);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Once the connector has the player, transport controls from the session act directly on
        // it.
        connector.setPlayer(player);
        mediaSession.setActive(true);

        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; setWakeLock guards with
        // isHeld, so only one acquire is outstanding at a time.
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gartatix:wake_lock");
        wakeLock.setReferenceCounted(true);

        // Each new service instance starts from channel id 0, whatever was playing before.
        channelId = 0; // restart always
        app.setCurrentChannelId(channelId);

        // auto-stop countdown in seconds (stored in minutes)
        stopCountdown = app.getAutoStopMinutes() * 60;

        // Created in onCreate on the main thread, so this Handler posts to the main looper.
        mainHandler = new Handler();
        // A non-daemon timer thread; onDestroy cancels it.
        timer = new Timer(false);
        tickTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A runnable already queued can still run after onDestroy has nulled the
                        // player.
                        if (null == player) return; // ignore

                        // for watchtime point
                        if (watchtimeTicks++ > 30) {
                            if (Player.STATE_READY == player.getPlaybackState() && player.getPlayWhenReady()) {
                                app.getChannelById(channelId).addWatchSeconds(30);
                                broadcastInfo("$Watchtime");
                            }
                            Channel.updateDirtyCounters(app);
                            watchtimeTicks = 0;
                        }

                        // Example: 125 seconds left sends "(stops in 2:05 mins)" and leaves 124.
                        // Reaching 0 stops playback and returns, skipping the buffering check;
                        // below 10 a beep sounds on the even values 8, 6, 4 and 2.
                        if (stopCountdown > 0) {
                            sendAnnouncement(String.format(Locale.ENGLISH,
                                    "(stops in %d:%02d mins)", stopCountdown / 60, stopCountdown % 60));
                            if (0 >= --stopCountdown) {
                                stopPlayback();
                                return;
                            } else if (stopCountdown < 10) {
                                if (stopCountdown % 2 == 0) playAlertTone();
                            }
                        }
                        // buffering is set by onPlayerStateChanged; after 32 straight buffering
                        // ticks the same stream is reloaded, and any tick that is not buffering
                        // clears the count.
                        if (buffering) {
                            if (idleTicks++ > 30) {
                                changeChannel(SkipDirection.NONE, false); // retry same stream
                                idleTicks = 0;
                            }
                        } else if (idleTicks > 0) {
                            idleTicks = 0; // no retry unless re-buff
                        }
                    }
                });
            }
        };
        // First tick after one second, then one every second at a fixed rate.
        timer.scheduleAtFixedRate(tickTask, 1000, 1000);

        // Local broadcasts reach only this app; the MODE extra picks the action in
        // controlReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, new IntentFilter("ACTION_RESENT_NOT"));

        // Becoming-noisy is a system broadcast, so it is registered on the context, not on
        // LocalBroadcastManager.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * Seconds since the last watch-time credit; the tick resets it, as does onStartCommand.
     */
    int watchtimeTicks;
    /**
     * Consecutive seconds spent buffering; the tick reloads the stream when it passes 30.
     */
    int idleTicks;
    /**
     * Seconds left before auto-stop; zero or below means auto-stop is off.
     */
    int stopCountdown;
    /**
     * True only while the player reports STATE_BUFFERING.
     */
    boolean buffering;

    /** alert tone */
    ToneGenerator toneGenerator;

    @Override
    public void onPlayerError(PlaybackException error) { // on error
        // Besides retrying without counting, the isError false call also zeroes errorCount and
        // counts a play.
        if (isBehindLiveWindow((ExoPlaybackException) error)) {
            changeChannel(SkipDirection.NONE, false);
        } else {
            errorCount++;
            // Errors 1 to 3 retry the same stream. The 4th goes through ERROR, which skips to the
            // next channel (resetting errorCount, so each channel gets four tries) until 25 full
            // rounds have failed.
            if (errorCount > 3) updateNotification(PlaybackState.ERROR);
            else changeChannel(SkipDirection.NONE, true);
        }
    }

    @Override // stream text infos
    public void onTracksChanged(Tracks tracks) {
        // Every format of every group hands over its metadata; addInfoLine's duplicate check keeps
        // formats that repeat the same text from adding it twice.
        for (int i = 0; i < tracks.getGroups().size(); i++) {
            TrackGroup trackGroup = tracks.getGroups().get(i).getMediaTrackGroup();

            // Group level information.
            for (int j = 0; j < trackGroup.length; j++) {
                handleMetadata(trackGroup.getFormat(j).metadata);
            }
        }
    }

    /**
     * Each entry may add several lines directly, plus one extra value kept in info and added after
     * the type checks; entry types not listed leave info null, which addInfoLine ignores.
     */
    void handleMetadata(Metadata metadata) {
        if(null != metadata) {
            int length = metadata.length();
            if (0 < length) {
                String info;
                for (int j = 0; j < length; j++) {
                    Metadata.Entry entry = metadata.get(j);
                    info = null;
                    if (entry instanceof IcyInfo) {
                        IcyInfo icyInfo = (IcyInfo) entry;
                        addInfoLine(icyInfo.title);
                        info = icyInfo.url;
                    } else if (entry instanceof IcyHeaders) {
                        IcyHeaders headers = (IcyHeaders) entry;
                        addInfoLine(headers.name);
                        addInfoLine(headers.genre);
                        addInfoLine(headers.url);
                        // Values over 1000 are taken as bits per second: 96000 shows "96 kbps",
                        // while 128 shows "128 kbps"; 12 or less, including unknown, is skipped.
                        if (12 < headers.bitrate) // bitrate
                            info = String.valueOf((headers.bitrate > 1000)?headers.bitrate / 1000:headers.bitrate)+" kbps";
                    } else if(entry instanceof TextInformationFrame) {
                        TextInformationFrame text = (TextInformationFrame) entry;
                        addInfoLine(text.value);
                        info = text.description;
                    } else if (entry instanceof HlsTrackMetadataEntry) {
                        info = ((HlsTrackMetadataEntry) entry).name;
                    } else if (entry instanceof PrivFrame) {
                        info = ((PrivFrame) entry).owner;
                    } else if (entry instanceof CommentFrame) {
                        CommentFrame comment = (CommentFrame) entry;
                        addInfoLine(comment.text);
                        info = comment.description;
                    }
                    addInfoLine(info);
                }
            }
        }
    }


    /**
     * Pausing rather than stopping keeps the stream prepared, so a later PLAY resumes it.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback(); // halt
            }
        }
    };
    /**
     * Dispatches on the MODE extra; any mode not listed does nothing.
     */
    BroadcastReceiver controlReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String mode = intent.getStringExtra("MODE");
            switch(mode) {
                case "PLAY":
                    resumePlayback();
                    return;
                case "PAUSE":
                    pausePlayback();
                    return; // done async
                case "STOP":
                    stopPlayback();
                    return; // done async
                case "SKIP_PREV":
                    changeChannel(SkipDirection.PREV, false);
                    return;
                case "SKIP_NEXT":
                    changeChannel(SkipDirection.NEXT, false);
                    return;
                case "QUERY_STATE": // broadcast all status info
                    broadcastStatus();
                    // Sends the whole metadata buffer so a UI that has just attached gets the
                    // current lines as well as the status.
                    broadcastInfo("%"+infoBuffer.toString());
                    break;
                case "PLAYMODE_USE_AUTOSTOP":
                    // Reloads the saved minutes, so a new auto-stop setting takes effect on the
                    // next tick; if it is off, an empty "@" announcement is sent in place of
                    // countdown text.
                    stopCountdown = app.getAutoStopMinutes()*60; // get saved value
                    if(stopCountdown < 0) {
                        sendAnnouncement("");
                    }
                    break;
            }
        }
    };
    /**
     * Failures on the current stream in a row; any skip or any call with isError false resets it.
     */
    int errorCount =0;
    /**
     * Full rounds of error skips through the channel list; reaching PLAY resets it, and ERROR
     * stops skipping at 25.
     */
    int retryCount=0;

    /**
     * Besides rebuilding the notification, this is where states take effect: PLAY resets retries,
     * STOP ends the service, and ERROR skips to the next channel.
     */
    void updateNotification(PlaybackState state) {

        // Each button sends a broadcast to MusicPlayerBroadcastReceiver with a MODE extra matching
        // the controlReceiver modes.
        Intent miniNextIntent = new Intent(this, MusicPlayerBroadcastReceiver.class);
        miniNextIntent.setAction("ACTION_PLAYER_NOTIFICATION");
        miniNextIntent.putExtra("MODE", "SKIP_NEXT");

        Intent miniPrevIntent = new Intent(this, MusicPlayerBroadcastReceiver.class);
        miniPrevIntent.setAction("ACTION_PLAYER_NOTIFICATION");
        miniPrevIntent.putExtra("MODE", "SKIP_PREV");

        Intent miniStopIntent = new Intent(this, MusicPlayerBroadcastReceiver.class);
        miniStopIntent.setAction("ACTION_PLAYER_NOTIFICATION");
        miniStopIntent.putExtra("MODE", "STOP");

        // Its MODE is set per state below: PAUSE while playing, PLAY while paused, STOP otherwise.
        Intent miniPauseIntent = new Intent(this, MusicPlayerBroadcastReceiver.class);
        miniPauseIntent.setAction("ACTION_PLAYER_NOTIFICATION");

        String actionLabel, statusText;
        Channel ch = app.getChannelById(channelId);

        boolean useCustomLabel = app.isPunjabi();
        // The stop icon stays for BUFFERING and ERROR; PLAY and PAUSE swap it.
        int icon= R.drawable.ic_stop_black_48dp;
        boolean ongoing = false;

        switch (state) {
            case PLAY:
                miniPauseIntent.putExtra("MODE", "PAUSE");
                icon = R.drawable.ic_pause_black_48dp;
                actionLabel = "PAUSE";
                // A stream that plays ends any run of full-round retries, so later failures count
                // from zero.
                retryCount = 0;
                statusText = useCustomLabel? ch.getTranslation(): ch.getName();
                statusMessage = "!Playing "+statusText;
                ongoing = true;
                break;
            case PAUSE:
                miniPauseIntent.putExtra("MODE", "PLAY");
                actionLabel = "play";
                statusText = "Paused. Swipe to close.";
                statusMessage = "!Play is paused";
                icon = R.drawable.ic_play_black_48dp;
                break;
            case BUFFERING:
                miniPauseIntent.putExtra("MODE", "STOP");
                actionLabel = "stop";
                statusText = getStatusDescription();
                statusMessage = statusText+" will automatically try next channel if remote transmission is un-available. " +
                        "Do check your internet connectivity if it is taking longer than usual.";
                ongoing = true;
                break;
            // No notification is built; stopSelf leads to onDestroy, which does the cleanup.
            case STOP:
                statusMessage="";
                broadcastStatus();
                stopSelf(); // clear myself
                return;
            case ERROR:
                miniPauseIntent.putExtra("MODE", "STOP");
                actionLabel = "stop";
                // The skip uses NEXT, which also zeroes errorCount, and the status text is taken
                // after it so it names the new channel.
                if(retryCount < 25) {
                    changeChannel(SkipDirection.NEXT, true);
                    statusText = getStatusDescription();
                } else {
                    statusText = "Transmission unavailable. Try later.";
                }
                statusMessage = statusText;
                break;
            default:
                return;
        }

        // Random request codes keep the four intents apart, since PendingIntent matching ignores
        // extras and these differ only in MODE.
        PendingIntent miniPauseButtonPendingIntent = PendingIntent
                .getBroadcast(this, UUID.randomUUID().hashCode(), miniPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent miniStopPendingIntent = PendingIntent.getBroadcast(this,
                UUID.randomUUID().hashCode(), miniStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent miniNextButtonPendingIntent = PendingIntent.getBroadcast(this,
                UUID.randomUUID().hashCode(), miniNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent miniPrevButtonPendingIntent = PendingIntent.getBroadcast(this,
                UUID.randomUUID().hashCode(), miniPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent backIntent = new Intent(this, MainActivity.class);

        // exit to parent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(backIntent);
        // Tapping the notification opens MainActivity with its parent stack, so Back leads up
        // through the app.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // With the Punjabi setting on, the translated channel name is shown everywhere the name is
        // used below.
        String channelName = useCustomLabel? ch.getTranslation(): ch.getName();

        // Session metadata is what lock screens and media controllers show, so it is refreshed
        // with the notification.
        mediaSession.setMetadata(
            new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, channelName)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, channelName)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channelName)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, statusText)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, channelName) // = same as artist
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, channelName)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, channelName)
            .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, channelName)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ShareCardRenderer.getShareImage(this, false))
                .build());

        // The notification channel id comes from a string resource; setOnlyAlertOnce stops
        // repeated updates from sounding again.
        androidx.core.app.NotificationCompat.Builder notBuilder = new androidx.core.app.NotificationCompat.Builder(this, getString(R.string.channel_id))
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setTicker(statusText) // ticker
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131623937"), AudioManager.STREAM_NOTIFICATION)
            .setContentText(statusText)
            .setContentIntent(resultPendingIntent) // return to main
            .setSubText(ch.getSite()) // panel info
            .setContentTitle(channelName)
            .setSmallIcon(R.drawable.ic_play_arrow_black_24dp) // tiny icon
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.gt))
                .setDeleteIntent(miniStopPendingIntent) // tap to end execution
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
            .setCategory("status")
            .addAction(R.drawable.ic_skip_previous_black_24dp, "PREV", miniPrevButtonPendingIntent)
            .addAction(icon, actionLabel, miniPauseButtonPendingIntent)
            .addAction(R.drawable.ic_skip_next_black_24dp, "NEXT", miniNextButtonPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
            );

        // The delete intent sends STOP when the notification is swiped away, and the compact view
        // shows all three actions: previous, play or pause, next.
        Notification not = notBuilder.build();

        int mid = 102;
        // Reusing id 102 makes each update replace the same notification rather than add one.
        startForeground(mid, not);

        // manage background
        if(ongoing) {
            setWakeLock(true);
        } else {
            setWakeLock(false);
            stopForeground(false);
        }

        // Sends the statusMessage chosen above to the UI.
        broadcastStatus();
    }

    /**
     * Does nothing without a player; NONE leaves channelId unchanged and only reloads its stream.
     */
    void changeChannel(SkipDirection direction, boolean isError) {

        if(null != player) {
            // errorCount survives only a same-stream error retry (NONE with isError); every other
            // call resets it.
            if (SkipDirection.NONE != direction || !isError) { // non errors
                if (errorCount != 0) errorCount = 0; // normal rules for error
            }

            boolean countRetry = false;

            List<Channel> clist;
            Channel ch;
            int i;

            switch(direction) {
                case NEXT: // move to matching or first
                    clist = app.getChannels();
                    // If channelId is not in the list, or the list is empty, the channel stays
                    // the same and that stream is reloaded.
                    for(i=0; i<clist.size(); i++) {
                        if(clist.get(i).getId() == channelId ) {
                            if(i == (clist.size()-1)) {
                                app.setCurrentChannelId(channelId = clist.get(0).getId());
                                // Example: ids [5, 8, 9] with channelId 9 and an error skip moves
                                // to 5 and adds one to retryCount.
                                countRetry = isError; // a full round of retries is done
                            } else {
                                app.setCurrentChannelId(channelId = clist.get(i + 1).getId());
                            }
                            break;
                        }
                    }
                    break;
                case PREV:
                    clist = app.getChannels();
                    for(i=0; i<clist.size(); i++) {
                        if(clist.get(i).getId() == channelId ) {
                            if(i == 0) {
                                app.setCurrentChannelId(channelId = clist.get(clist.size()-1).getId());
                                countRetry = isError; // a full round of retries is done
                            } else {
                                app.setCurrentChannelId(channelId = clist.get(i - 1).getId());
                            }
                            break;
                        }
                    }
                    break;
            }
            if(countRetry) {
                retryCount++;
            }

            // Stopping first drops the old stream before the new source is prepared.
            player.stop(); // reset on each new stream
            // ExoPlayer 2.19 reports an audio session only when one is set, so each prepared
            // stream asks for a new one, and the loudness bar follows the channel that plays.
            player.setAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
            ch= app.getChannelById(channelId); // new ch
            // Both flags reset position and state, so the new link starts clean.
            player.prepare(buildMediaSource(Uri.parse(ch.playNextLink(app))), true, true);
            player.setPlayWhenReady(true); // play
            // Error retries are not counted as plays.
            if(!isError) {
                ch.incrementPlayCount(); // count stable plays
            }

            // clear and pass-on information
            infoBuffer.setLength(0); // clear buffer
            broadcastInfo("%"+infoBuffer.toString());
        }
    }

    /**
     * The "@" prefix marks an announcement for the UI.
     */
    void sendAnnouncement(String text) {
        broadcastInfo("@"+text);
    }

    /**
     * The player calls this for playWhenReady changes too, so a pause arrives as READY with false;
     * -1 is not a player state but the value stopPlayback passes in.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        PlaybackState ps;

        // Set before the switch so every state but buffering stops the tick's stuck-buffering
        // count.
        buffering = (Player.STATE_BUFFERING == state);

        switch (state) {
            case Player.STATE_READY: {
                updateNotification(playWhenReady? PlaybackState.PLAY: PlaybackState.PAUSE);
                return;
            }
            case Player.STATE_BUFFERING: {
                ps = PlaybackState.BUFFERING;
                break;
            }
            // A live stream that ends is reloaded on the same channel.
            case Player.STATE_ENDED: { // restart the stream
                changeChannel(SkipDirection.NONE, false);
                return;
            }
            case -1: { // stopped manually
                ps = PlaybackState.STOP;
                break;
            }
            default: {
                return; // don't care
            }
        }

        updateNotification(ps); // fix notification-state
    }

    /**
     * Uses the alarm stream at full volume so the countdown beeps can be heard apart from the
     * media; the generator is made once.
     */
    void playAlertTone() {
        if(null == toneGenerator) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    /** publish info to UI */
    void broadcastInfo(String message) {

        // All UI messages share the "INFO" action and the PLAYMODE_INFO extra; the first character
        // tells their kind.
        Intent intent = new Intent("INFO");
        intent.putExtra("PLAYMODE_INFO", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastStatus() {
        // statusMessage may be null before the first notification update.
        broadcastInfo(statusMessage); // same message
    }

    /**
     * Lines over 256 characters are dropped before trimming, and trimmed lines under 5 are
     * dropped, so "Live" is ignored. The duplicate check is a substring search: "Radio" is skipped
     * once "Radio One" is in the buffer. Each added line resends the whole buffer.
     */
    void addInfoLine(String line) {
        String text;
        if(null == line || line.length() > 256) return; // too big

        text = line.trim();
        if(text.length() < 5) return; // empty or uninteresting

        // duplicates
        if(-1 == infoBuffer.indexOf(text)) {
            infoBuffer.append(text).append(" ");
            broadcastInfo("%" + infoBuffer.toString());
        }
    }

    /**
     * The isHeld guards keep at most one acquire outstanding on the counted lock; the two-hour
     * timeout, 7,200,000 ms, ends it if no release comes.
     */
    void setWakeLock(boolean aquire) {
        if(null != wakeLock) {
            if(aquire) {
                if(!wakeLock.isHeld()) {
                    wakeLock.acquire(2* 60* 60* 1000); // 2 hours!
                }
            } else {
                if(wakeLock.isHeld()) wakeLock.release();
            }
        }
    }

    /**
     * Examples: errorCount 2 gives "Attempt 2 for Name..."; errorCount 0 with retryCount 3 gives
     * "Retry attempt 3 Name..."; both zero give "Connecting Name...".
     */
    String getStatusDescription() {
        String status = "Connecting";
        if(errorCount != 0) {
            status = String.format(Locale.ENGLISH,"Attempt %d for", errorCount);
        } else {
            if(retryCount != 0) { // full retries
                status = "Retry attempt "+retryCount;
            }
        }
        Channel ch= app.getChannelById(channelId);
        return String.format("%s %s...", status , (app.isPunjabi())?ch.getTranslation():ch.getName());
    }

    /**
     * player.stop alone does not end the service, so the STOP state is sent by hand to reach
     * stopSelf; the auto-stop countdown and the STOP mode both come here.
     */
    void stopPlayback() {
        player.stop(); // stop
        onPlayerStateChanged(false, -1); // change this manually
    }

    /**
     * Only clears playWhenReady; the stream stays prepared, and the resulting state change shows
     * the paused notification.
     */
    void pausePlayback() {
        if(null != player) player.setPlayWhenReady(false);
    }

    /**
     * Skips the call when the player is already set to play.
     */
    void resumePlayback() {
        if(null != player && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
    }
}
