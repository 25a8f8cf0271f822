/*
 * Keeps a running total of milliseconds spent in PLAYSTATE_PLAYING, added up whenever the head
 * position is read. It never reports more frames than that time holds, so written audio drains at
 * clock speed.
 */
package in.gartatix.keertan;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An AudioTrack that plays what it is given in step with Robolectric's clock, as a device's
 * plays in step with time, rather than all at once (robolectric.properties names it).
 */
@Implements(AudioTrack.class)
public class ShadowClockedAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    private long playedMs;
    private long lastCheck;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastCheck;
        lastCheck = now;
        // At 22050 Hz, 500 ms of play allows at most 11025 frames, however much more has been
        // written.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
    }

    @Override
    @Implementation
    protected void play() {
        lastCheck = SystemClock.uptimeMillis();
        super.play();
    }

    @Implementation
    protected void pause() {
        // Reading the position first credits the time played up to the pause while the state is
        // still playing.
        getPlaybackHeadPosition();
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
    }
}
