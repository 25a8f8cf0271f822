/*
 * Loads the channel list on a background thread and hands the result to the looper thread through
 * this Handler. The worker reads the stored web channels and decides whether to download a remote
 * list. A download is merged with local statistics and saved; otherwise the stored channels are
 * used. Custom channels are then appended and the list is posted as a Message. handleMessage then
 * either stores the list on CApp2 and fills the activity, or reports an internet failure.
 */
package in.gartatix.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import in.gartatix.a.ChannelStatus;
import in.gartatix.a.ChannelType;
import in.gartatix.c.Channel;
import in.gartatix.keertan.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChannelLoadHandler extends Handler {
    /**
     * Used on the worker thread for database access and on the looper thread for UI calls.
     */
    private MainActivity activity;

    public ChannelLoadHandler(Looper looper, MainActivity activity) {
        // The looper decides which thread runs handleMessage.
        super(looper);
        this.activity = activity;
    }

    public void loadChannels(final boolean forceDownload) {
        new Thread(new Runnable() {
            public void run() {
                // Load the locally stored web channels
                final List<Channel> localChannels = new ArrayList<>();
                localChannels.addAll(Channel.loadChannels(activity, ChannelType.WEB, ChannelStatus.ANY));

                // Determine if we need to download the channels list remotely
                boolean contactRemote = false;

                if (forceDownload) {
                    contactRemote = true;

                } else {
                    // Counts ACTIVE channels and downloads only when three or fewer exist; with 2
                    // active the loop ends and contactRemote becomes true, with 4 it breaks at the
                    // fourth and stays false.
                    int activeCount = 0;
                    for (Channel c : localChannels) {
                        if (ChannelStatus.ACTIVE == Channel.statusFromCode(c.getStatus())) {
                            activeCount += 1;
                            if (activeCount > 3) {
                                contactRemote = false;
                                break;
                            }
                        }
                    }
                    // After a break, activeCount is 4, so this check leaves contactRemote false.
                    if (activeCount <= 3) contactRemote = true;
                }

                List<Channel> downloadedChannels = null;
                if (contactRemote) {
                    URL url = null;
                    try {
                        // The base URL can be overridden through a system property; a random
                        // number from 0 to 9999 is appended, so each request has a different query
                        // string.
                        url = new URL(System.getProperty("keertan.channels.url", "https://keertan.example/channelz.txt?t=") + (new Random()).nextInt(10000));
                    } catch (MalformedURLException e) {
                    }
                    if (url != null) {
                        HttpURLConnection urlConnection = null;
                        try {
                            urlConnection = (HttpURLConnection) url.openConnection();
                        } catch (IOException e) {
                        }
                        if (urlConnection != null) {
                            urlConnection.setInstanceFollowRedirects(false);
                            // Both the read timeout and the connect timeout are 15 seconds.
                            urlConnection.setReadTimeout(15000);
                            urlConnection.setConnectTimeout(15000);
                            urlConnection.setRequestProperty("User-Agent", "EXAMPLE KEERTAN PLAYER / 1.0 Keertan Player");
                            urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                            try {
                                urlConnection.connect();
                            } catch (IOException e) {
                                // Setting the connection to null marks a failed connect, which
                                // skips the read below.
                                urlConnection = null;
                            }
                            if (urlConnection != null) {
                                List<Channel> parsedChannels = null;
                                // Any exception while reading or parsing leaves parsedChannels
                                // null; the finally block disconnects on every path.
                                try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                                    parsedChannels = Channel.parseChannels(in);
                                } catch (Exception e) {
                                    parsedChannels = null;
                                } finally {
                                    urlConnection.disconnect();
                                }

                                // A download of three or fewer entries counts as a failure, and
                                // the stored channels are used instead.
                                if (parsedChannels != null && parsedChannels.size() > 3) {
                                    for (int i = 0; i < parsedChannels.size(); i++) {
                                        Channel dc = parsedChannels.get(i);
                                        int id = dc.getId();
                                        // Entries with id 0 are not matched against stored rows.
                                        if (id != 0) {
                                            for (Channel lc : localChannels) {
                                                if (id == lc.getId()) {
                                                    // Copies loudness, watch time, play count and the
                                                    // visibility flag from the stored row with the same
                                                    // id, so these survive the replacement below.
                                                    dc.setLoudness(lc.getLoudness(), false);
                                                    dc.setWatchSeconds(lc.getWatchSeconds());
                                                    dc.setPlayCount(lc.getPlayCount());
                                                    dc.setShowInUi(lc.isShowInUi());
                                                }
                                            }
                                        }
                                    }
                                    // Saved before filtering, so hidden entries are stored too; on
                                    // this path only isShowInUi filters, not status.
                                    Channel.replaceChannels(parsedChannels, activity);
                                    List<Channel> channels = new ArrayList<>();
                                    for (Channel c : parsedChannels) {
                                        if (c.isShowInUi()) channels.add(c);
                                    }
                                    downloadedChannels = channels;
                                }
                            }
                        }
                    }
                }
                // On the fallback path, only stored channels that are both ACTIVE and shown are
                // kept.
                final List<Channel> channels;
                if (downloadedChannels != null) {
                    channels = downloadedChannels;
                } else {
                    channels = new ArrayList<>();
                    for (Channel c : localChannels) {
                        if (ChannelStatus.ACTIVE == Channel.statusFromCode(c.getStatus()) && c.isShowInUi()) {
                            channels.add(c);
                        }
                    }
                }
                // Custom channels are appended on both paths, after the web channels.
                channels.addAll(Channel.loadChannels(activity, ChannelType.CUSTOM, ChannelStatus.ANY));
                Message message = new Message();
                message.obj = channels;
                // Delivers the list to handleMessage on the handler's looper thread.
                ChannelLoadHandler.this.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        List<Channel> channels = (List<Channel>)message.obj;
        // Fewer than six channels, custom ones included, counts as a failure; three custom plus
        // two web channels make five, which shows the failure message.
        if (channels.size() < 6) {
            activity.showInternetFailed();
        } else {
            ((CApp2) activity.getApplication()).setChannels(channels);
            activity.populateChannels();
        }
    }
}
