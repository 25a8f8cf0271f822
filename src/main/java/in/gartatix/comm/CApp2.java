/*
 * Holds app-wide player state: the in-memory channel list, the current channel id, auto-stop
 * settings, a Punjabi flag and a loudness enhancer tied to an audio session. setChannels must run
 * before any channel lookup. Lookups fall back to the first list entry, so they fail on a null or
 * empty list. shutdown flushes channel counters and then closes the shared database helper.
 */
package in.gartatix.comm;

import android.app.Application;
import android.media.audiofx.LoudnessEnhancer;

import in.gartatix.a.SortMode;
import in.gartatix.c.Channel;
import in.gartatix.c.ChannelDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CApp2 extends Application {
    List<Channel> channels;
    boolean punjabi;
    /**
     * Stays -1 until setAutoStopMinutes stores a value; autoStopButtonId below works the same way.
     */
    int autoStopMinutes = -1;
    int currentChannelId;
    int autoStopButtonId = -1;
    LoudnessEnhancer loudnessEnhancer;

    /**
     * An id with no match returns the first channel rather than null.
     */
    public Channel getCurrentChannel() {
        for (Channel c : channels) {
            if (c.getId() == currentChannelId) return c;
        }
        return channels.get(0);
    }

    public void setCurrentChannelId(int id) {
        currentChannelId = id;
    }

    public void sortChannels(final SortMode mode) {
        // Sorts the shared list in place, so every holder of the list returned by getChannels sees
        // the new order.
        Collections.sort(channels, new Comparator<Channel>() {
            public int compare(Channel c1, Channel c2) {
                switch (mode) {
                    case HITS:
                        int cvh1 = c1.getPlayCount();
                        int cvh2 = c2.getPlayCount();
                        // Higher play counts come first; for counts 5 and 2, cvh2 < cvh1 returns
                        // -1 and c1 goes first, and equal counts fall back to ascending sort
                        // order.
                        return cvh2 > cvh1 ? 1 :
                                       cvh2 < cvh1 ? -1 :
                                       Integer.compare(c1.getSortOrder(), c2.getSortOrder());
                    case LISTENTIME:
                        int cvs1 = c1.getWatchSeconds();
                        int cvs2 = c2.getWatchSeconds();
                        // Same rule as HITS, but ordered by watch seconds.
                        return cvs2 > cvs1 ? 1 :
                                       cvs2 < cvs1 ? -1 :
                                       Integer.compare(c1.getSortOrder(), c2.getSortOrder());
                    default:
                        return Integer.compare(c1.getSortOrder(), c2.getSortOrder());
                }
            }
        });
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public void setPunjabi(boolean punjabi) {
        this.punjabi = punjabi;
    }

    public LoudnessEnhancer getLoudnessEnhancer() {
        return loudnessEnhancer;
    }

    public void initLoudnessEnhancer(int audioSessionId) {
        // Each call creates a new enhancer bound to the given audio session and enables it at
        // once.
        loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
        loudnessEnhancer.setEnabled(true);
    }

    public void releaseLoudnessEnhancer() {
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
            loudnessEnhancer.release();
            // Clearing the field makes getLoudnessEnhancer return null and makes a second release
            // call do nothing.
            loudnessEnhancer = null;
        }
    }

    public void setAutoStopMinutes(int autoStopMinutes) {
        this.autoStopMinutes = autoStopMinutes;
    }

    public void shutdown() {
        // Guarded because channels stays null until setChannels runs; the counters are flushed
        // while the helper is still open.
        if (channels != null) Channel.updateDirtyCounters(this);
        ChannelDbHelper.getInstance(this).close();
    }

    public void setAutoStopButtonId(int autoStopButtonId) {
        this.autoStopButtonId = autoStopButtonId;
    }

    public Channel getChannelById(int id) {
        for (Channel c : channels) {
            if (c.getId() == id) return c;
        }
        return channels.get(0);
    }

    public boolean isPunjabi() {
        return punjabi;
    }

    public int getAutoStopMinutes() {
        return autoStopMinutes;
    }

    public int getAutoStopButtonId() {
        return autoStopButtonId;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Ids 1 to 3 match the rows seeded by ChannelDbHelper; a missing id returns the first channel
     * instead, so the list can hold duplicates.
     */
    public List<Channel> getDefaultChannels() {
        List<Channel> defaultChannels = new ArrayList<>();
        defaultChannels.add(getChannelById(1));
        defaultChannels.add(getChannelById(2));
        defaultChannels.add(getChannelById(3));
        return defaultChannels;
    }
}
