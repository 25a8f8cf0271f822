/*
 * Main screen of the player: it lists active channels, starts the music service for a chosen one,
 * and mirrors player state that comes back as local "INFO" broadcasts. Channels come from the
 * application object, either at once or after a ChannelLoadHandler finishes and calls back into
 * loadChannels, showInternetFailed or populateChannels. Commands go to the player as explicit
 * broadcasts to MusicPlayerBroadcastReceiver, each with a "MODE" extra. Auto-stop state is kept in
 * the application object and the favourite timer in shared preferences, and several views are kept
 * in step with both.
 */
package in.gartatix.keertan;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ShareCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.gartatix.a.ChannelStatus;
import in.gartatix.a.ShabadType;
import in.gartatix.c.Channel;
import in.gartatix.c.Prefs;
import in.gartatix.comm.CApp2;
import in.gartatix.comm.ChannelLoadHandler;
import in.gartatix.comm.MusicPlayerBroadcastReceiver;
import in.gartatix.ui.CChannelSorter;
import in.gartatix.ui.CLoudnessSeekBar;
import in.gartatix.ui.CUsageLinearLayout;
import in.gartatix.ui.ChannelListDialog;
import in.gartatix.ui.CustomizeChannelDialog;
import in.gartatix.ui.ContentPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles every click wired to this activity, plus the popup menu's items. The serviceStarted flag
 * decides whether leaving the screen shuts the app down.
 */
public class MainActivity extends Activity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Replaced on every loadChannels call, so only the newest loader is referenced here.
     */
    ChannelLoadHandler channelLoader;
    ListView channelList;
    TextView infoText, aggregateUsageText, metadataText;
    ImageButton pauseButton;
    PopupMenu menu;
    ContentPopup popupPanel;
    /**
     * Computed on the first showPopup and reused after that, so later layout changes do not move
     * the popup.
     */
    Rect popupBounds;
    Handler handler;
    CLoudnessSeekBar loudnessSeekBar;
    CustomizeChannelDialog channelPicker;
    ChannelListDialog channelMenu;
    /**
     * Set once a service is started here or any INFO broadcast arrives. onDestroy reads it.
     */
    boolean serviceStarted;

    /**
     * Seconds are dropped, not rounded. For example, 3725 seconds gives 3725/3600 = 1 hour and
     * (3725%3600)/60 = 125/60 = 2 minutes. Locale.ENGLISH keeps the digits ASCII, and both formats
     * end in a space.
     */
    static String formatDuration(int totalSeconds, boolean punjabi) {
        String punjabiStr = "%d ਘੰਟੇ ਤੇ %d ਮਿੰਟ ";
        String englishStr = "%d hours and %d minutes ";
        return String.format(Locale.ENGLISH, punjabi ? punjabiStr : englishStr,
                totalSeconds / 3600, (totalSeconds % 3600) / 60);
    }

    /**
     * Registered in onCreate only for the "INFO" action through LocalBroadcastManager, so it sees
     * in-process broadcasts only.
     */
    BroadcastReceiver playModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INFO".equals(intent.getAction())) {
                String info = intent.getStringExtra("PLAYMODE_INFO");
                // Any INFO message counts as proof that the player is running, even an empty one.
                markServiceStarted();
                if (info != null && !info.isEmpty()) {
                    // The leading character of the info tells which part of the screen to update
                    if (info.startsWith("@")) {
                        ((TextView) findViewById(R.id.tvAutoStop)).setText(info.substring(1));
                    } else if (info.startsWith("#")) {
                        // Only shows the loudness bar when an enhancer exists. It never hides it.
                        resetLoudness();
                    } else if (info.startsWith("$")) {
                        // Passing false notifies the adapter without rebuilding activeChannels,
                        // and also refreshes the usage total.
                        refreshChannelList(false);
                    } else if (info.startsWith("%")) {
                        metadataText.setText(info.substring(1));
                    } else {
                        // Only the leading "!" is removed, so "!Playing x" is shown as "Playing
                        // x". The tag set here is what the pause button's click later reads to
                        // choose PAUSE or PLAY.
                        if (info.startsWith("!Playing")) {
                            info = info.substring(1);
                            pauseButton.setVisibility(View.VISIBLE);
                            pauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
                            pauseButton.setTag("PAUSE");
                        } else if (info.startsWith("!Play is paused")) {
                            info = info.substring(1);
                            pauseButton.setVisibility(View.VISIBLE);

                            pauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                            pauseButton.setTag("PLAY");
                        } else {
                            // Any other status hides the button but keeps its old tag.
                            pauseButton.setVisibility(View.INVISIBLE);
                        }

                        infoText.setText(info);
                    }

                } else {
                    // A null or empty info closes the screen.
                    finish();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Notification channels exist only from API 26, so older devices skip this block. Creating
        // a channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);

            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The sound is a raw resource addressed by its numeric id inside this package.
            channel.setSound(
                    Uri.parse("android.resource://" + getPackageName() + "/2131623937"),
                    att);

            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }

        CApp2 app = (CApp2) getApplication();
        SharedPreferences prefs = Prefs.getPrefs(this);
        FloatingActionButton btn;
        int idChecked;

        btn = findViewById(R.id.btn_menu);
        btn.setOnClickListener(this);
        findViewById(R.id.btn_menu_fav_page).setOnClickListener(this);
        menu = new PopupMenu(this, btn);
        menu.inflate(R.menu.main_menu);
        menu.setOnMenuItemClickListener(this);

        popupPanel = new ContentPopup(this);

        channelList = findViewById(R.id.lvChannels);
        // Passing the list as parent with attach=false gives the footer the list's layout params
        // without adding it twice.
        View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer, channelList, false);
        channelList.addFooterView(footer, null, false); // not a channel row: the list hands no tap on it to onItemClick

        infoText = findViewById(R.id.tvInfo);
        pauseButton = findViewById(R.id.btn_pause);
        pauseButton.setOnClickListener(this);

        loudnessSeekBar = findViewById(R.id.clh_seekbar);
        // Created on the main thread, so posted runnables run on the UI thread after the current
        // layout pass.
        handler = new Handler();

        aggregateUsageText = findViewById(R.id.tv_aggregate_usage);
        channelPicker = new CustomizeChannelDialog(this);
        metadataText = findViewById(R.id.tv_metadata);
        // When an auto-stop is running, the button offers to cancel. Otherwise it offers to start
        // the saved favourite. If no favourite was saved (-1), it is hidden either way.
        updateTimerButton(-1 != app.getAutoStopMinutes(), prefs.getInt(getString(R.string.shared_pref_fav_timer), -1), null);

        idChecked = app.getAutoStopButtonId();
        // Without a stored choice, the "never" radio is checked so the group always has a
        // selection.
        if (-1 == idChecked) {
            idChecked = R.id.as_never;
        }
        ((RadioButton) findViewById(idChecked)).setChecked(true);

        updateAutoStopLabel();

        // When the application has no channels yet, they are fetched and populateChannels runs
        // later. Otherwise the list is built at once.
        if (app.getChannels() == null) {
            loadChannels(false);
        } else {
            populateChannels();
        }
        // The receiver is registered before the query below, so an INFO reply to it can be
        // delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(playModeReceiver,
                new IntentFilter("INFO"));

        // Asks the player receiver for its current state with mode QUERY_STATE.
        Intent intPlayer = new Intent(this, MusicPlayerBroadcastReceiver.class);
        intPlayer.setAction("ACTION_PLAYER_NOTIFICATION");
        intPlayer.putExtra("MODE", "QUERY_STATE");
        sendBroadcast(intPlayer);
        // The flag is reset here. Only a later INFO broadcast or startMusicService sets it again.
        serviceStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playModeReceiver);

        // If nothing was started or reported while this screen lived, the application is shut down
        // with it.
        if (!serviceStarted) {
            ((CApp2) getApplication()).shutdown();
        }
    }

    /**
     * The extra named CHANNEL_INDEX carries the channel's id, not its list position.
     */
    private void startMusicService(int idChannel) {
        Intent intMusic = new Intent(this, MusicService2.class);
        intMusic.putExtra("CHANNEL_INDEX", idChannel);
        // From API 26, a service started from the background must be a foreground service, so
        // startForegroundService is used there.
        if (Util.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intMusic);
        } else {
            startService(intMusic);
        }
        markServiceStarted();
    }

    private void markServiceStarted() {
        if (!serviceStarted) {
            serviceStarted = true;
        }
    }

    /**
     * Both list adapters wrap this same list object. It is refilled in place so
     * notifyDataSetChanged sees the new contents.
     */
    List<Channel> activeChannels = new ArrayList<>();

    /**
     * Keeps only channels whose status code matches ACTIVE, in the application's current sort
     * order.
     */
    private void loadActiveChannels() {
        activeChannels.clear();
        for (Channel c : ((CApp2) getApplication()).getChannels()) {
            if (Channel.statusCode(ChannelStatus.ACTIVE) == c.getStatus()) {
                activeChannels.add(c);
            }
        }
    }

    /**
     * Returns the application object so populateChannels can reuse it.
     */
    CApp2 updateAggregateUsage() {
        CApp2 app = ((CApp2) getApplication());
        boolean punjabi = app.isPunjabi();
        // The same punjabi flag picks this label and the language of formatDuration, so both halves
        // agree. All channels are summed, not only active ones.
        String fmt = punjabi ? "\u0a15\u0a41\u0a71\u0a32 \u0a35\u0a30\u0a24\u0a4b\u0a02: %s" : "aggregate usage: %s";
        // For example, channels with 1800 and 2400 watch seconds sum to 4200, shown as 1 hour and
        // 10 minutes.
        int totalSeconds = 0;

        for (Channel ch : app.getChannels()) {
            totalSeconds += ch.getWatchSeconds();
        }
        aggregateUsageText.setText(String.format(Locale.ENGLISH, fmt, formatDuration(totalSeconds, punjabi)));
        return app;
    }

    /**
     * minutes is stored through setAutoStopMinutes, and -1 means no timer. An idChecked of -1
     * keeps the last saved radio choice. The broadcast then tells the player to pick up the new
     * auto-stop.
     */
    void saveSelection(int minutes, int idChecked) {
        CApp2 app;
        Intent intPlayer;

        app = (CApp2) getApplication();
        app.setAutoStopMinutes(minutes);
        if (-1 != idChecked) {
            app.setAutoStopButtonId(idChecked);
        }
        // The label is refreshed before the broadcast, so it already reflects the new minutes.
        updateAutoStopLabel();

        intPlayer = new Intent(this, MusicPlayerBroadcastReceiver.class);
        intPlayer.setAction("ACTION_PLAYER_NOTIFICATION");
        intPlayer.putExtra("MODE", "PLAYMODE_USE_AUTOSTOP");
        sendBroadcast(intPlayer);
    }

    void showPopup(final ShabadType shabadType) {
        // The bounds take their top from the pause button's position on screen. That is only known
        // after layout, so they are computed on first use rather than in onCreate.
        if (popupBounds == null) {
            int[] position = {0, 0};
            pauseButton.getLocationOnScreen(position);
            // The top sits three quarters of the way down the pause button. For example, y=1200
            // and height 96 give a top of 1272.
            position[1] += (pauseButton.getHeight() * 3) / 4;
            // The width is 95% of the list width, so 1080 gives 1026. The bottom is the player
            // panel's height minus the small FAB margin.
            popupBounds = new Rect(0, position[1],
                    channelList.getWidth() * 95 / 100,
                    findViewById(R.id.ll_player).getHeight()
                            - (int) getResources().getDimension(R.dimen.fab_margin_small));

            popupPanel.setWidth(popupBounds.width());
            popupPanel.setHeight(popupBounds.height());
        }

        // Posting defers show() until the current UI work finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                popupPanel.show(infoText, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        0, popupBounds.top, shabadType);
            }
        });
    }

    /**
     * true rebuilds the active subset first. Use it when channel statuses may have changed.
     */
    public void refreshChannelList(boolean refreshChannels) {
        if (refreshChannels) {
            loadActiveChannels();
        }
        // Because a footer was added, the ListView wraps the adapter. The ArrayAdapter is
        // unwrapped before notifying it. Before any adapter is set, only the usage text is
        // refreshed.
        if (channelList.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter adapter = ((HeaderViewListAdapter) channelList.getAdapter()).getWrappedAdapter();
            if (adapter instanceof ArrayAdapter<?>) {
                ((ArrayAdapter<?>) adapter).notifyDataSetChanged();
            }
        }
        updateAggregateUsage();
    }

    /**
     * A null btn means the favourite-timer button. The tag carries the minutes to start on the
     * next click, and null means the next click cancels.
     */
    void updateTimerButton(boolean clear, int minutes, Button btn) {
        String text;

        if (null == btn) {
            btn = findViewById(R.id.fav_timer_btn);
        }
        if (clear) {
            btn.setTag(null);
            text = getString(R.string.cancel_timer_btn_text);
        } else {
            btn.setTag(minutes);
            text = String.format(Locale.ENGLISH, getString(R.string.start_timer_btn_text), minutes);
        }
        btn.setText(text);
        // Visibility depends only on minutes, so a -1 favourite hides the button even in cancel
        // mode.
        if (-1 == minutes) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }
    }

    void resetLoudness() {
        CApp2 app;

        app = (CApp2) getApplication();
        // The bar is shown only when the application holds a loudness enhancer.
        if (app.getLoudnessEnhancer() != null) {
            loudnessSeekBar.show();
        }

    }

    /**
     * Switches the flipper to the progress page (child 0). The new handler runs on the main looper
     * and reports back through this activity.
     */
    public void loadChannels(boolean instantRefresh) {
        findViewById(R.id.pbMain).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtStatus)).setText(R.string.getting_channels);
        ((ViewFlipper) findViewById(R.id.vf)).setDisplayedChild(0);
        channelLoader = new ChannelLoadHandler(Looper.getMainLooper(), this);
        channelLoader.loadChannels(instantRefresh);
    }

    /**
     * Stays on the status page with the spinner hidden, showing the failure text instead.
     */
    public void showInternetFailed() {
        findViewById(R.id.pbMain).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtStatus)).setText(R.string.internet_failed);
        ((ViewFlipper) findViewById(R.id.vf)).setDisplayedChild(0);
    }

    /**
     * The adapters capture punjabi at this moment, so a language change only shows after this runs
     * again.
     */
    public void populateChannels() {
        CApp2 app;
        boolean punjabi;
        List<Channel> presetChannels;

        app = updateAggregateUsage();
        punjabi = app.isPunjabi();
        // The app's channels are sorted in place before the active subset is rebuilt from them.
        app.sortChannels(CChannelSorter.loadSortOrder(this));
        loadActiveChannels();

        // The stats toggle picks between two adapters. Both read the same activeChannels list and
        // the same captured punjabi flag.
        if (((CUsageLinearLayout) findViewById(R.id.cus_sortbar)).getShowStats()) {
            aggregateUsageText.setVisibility(View.VISIBLE);
            // The row layout's text view id is passed so ArrayAdapter's default binding targets
            // the name view. getView then overwrites it with the name or translation.
            channelList.setAdapter(new ArrayAdapter<Channel>(this, R.layout.item_layout_channel,
                    R.id.tv_channel_name, activeChannels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    Channel channel = getItem(position);
                    if (channel != null) {
                        ((TextView) view.findViewById(R.id.tv_channel_name))
                                .setText(punjabi ? channel.getTranslation() : channel.getName());
                        ((TextView) view.findViewById(R.id.tv_channel_analytics))
                                .setText(String.format(Locale.ENGLISH,
                                        punjabi ? "\u0a35\u0a30\u0a24\u0a4b\u0a02: %d \u0a35\u0a3e\u0a30, %s" : "Played: %d times, %s",
                                        channel.getPlayCount(),
                                        formatDuration(channel.getWatchSeconds(), punjabi)));
                    }
                    return view;
                }
            });
        } else {
            aggregateUsageText.setVisibility(View.GONE);
            // Without the override, this simple row would show Channel.toString().
            channelList.setAdapter(new ArrayAdapter<Channel>(this,
                    android.R.layout.simple_list_item_1, activeChannels) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    Channel channel = getItem(position);
                    if (channel != null) {
                        ((TextView) view.findViewById(android.R.id.text1))
                                .setText(punjabi ? channel.getTranslation() : channel.getName());
                    }
                    return view;
                }
            });
        }

        // Ids 1 to 3 are the three preset slots shown as buttons.
        presetChannels = new ArrayList<>();
        presetChannels.add(app.getChannelById(1));
        presetChannels.add(app.getChannelById(2));
        presetChannels.add(app.getChannelById(3));
        String[] presetNames = {presetChannels.get(0).getName(), presetChannels.get(1).getName(),
                presetChannels.get(2).getName()};
        // A slot still holding the placeholder name keeps the button's existing label.
        if (!"Tap to customize...".equals(presetNames[0])) {
            ((Button) findViewById(R.id.channel1)).setText(presetNames[0]);
        }
        if (!"Tap to customize...".equals(presetNames[1])) {
            ((Button) findViewById(R.id.channel2)).setText(presetNames[1]);
        }
        if (!"Tap to customize...".equals(presetNames[2])) {
            ((Button) findViewById(R.id.channel3)).setText(presetNames[2]);
        }

        // The adapter passed in here is the footer-wrapping one. With no header views, i maps
        // directly to activeChannels, and the footer is not selectable.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Channel channel = (Channel) adapterView.getAdapter().getItem(i);

                // A placeholder channel opens the customize dialog instead of playing.
                if ("Tap to customize...".equals(channel.getName())) {
                    channelPicker.showChannel(channel);
                } else {
                    loudnessSeekBar.hide();
                    startMusicService(channel.getId());
                }
            }
        });
        ((ViewFlipper) findViewById(R.id.vf)).setDisplayedChild(1);

        // Runs after the list is shown, so the loudness bar appears when an enhancer already
        // exists.
        resetLoudness();
    }

    void updateAutoStopLabel() {
        CApp2 app = (CApp2) getApplication();
        int minutes = app.getAutoStopMinutes();
        // Picking "never" overrides any stored minutes. For example, 15 stored minutes with as_15
        // checked shows "(auto stops after 15 mins)", but with as_never it hides the label.
        if (R.id.as_never == app.getAutoStopButtonId()) {
            minutes = -1;
        }
        TextView tvAutoStop = findViewById(R.id.tvAutoStop);
        if (-1 == minutes) {
            tvAutoStop.setText("");
            tvAutoStop.setVisibility(View.GONE);
        } else {
            tvAutoStop.setVisibility(View.VISIBLE);
            tvAutoStop.setText(String.format(Locale.ENGLISH, "(auto stops after %d mins)", minutes));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the popup, then collapses the advanced settings, and only then falls
        // through to the default behaviour.
        if (popupPanel.isShowing()) {
            popupPanel.dismiss();
        } else if (View.GONE != findViewById(R.id.ll_advanced_settings).getVisibility()) {
            findViewById(R.id.expand_more).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_advanced_settings).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // A non-null tag means the button offers to start the favourite timer. Those minutes
            // are saved and the button switches to cancel. A null tag means cancel: the button
            // goes back to the saved favourite and -1 is saved, which stops auto-stop.
            case R.id.fav_timer_btn:
                int newTimedSession = -1;
                if (view.getTag() != null) {
                    try {
                        // Unboxes the Integer tag. A tag of any other type leaves -1.
                        newTimedSession = (int) view.getTag();
                    } catch (Exception ignored) {
                    }
                    updateTimerButton(true, newTimedSession, (Button) view);
                } else {
                    int oldTimedSession = Prefs.getPrefs(this).getInt(getString(R.string.shared_pref_fav_timer), -1);
                    updateTimerButton(false, oldTimedSession, (Button) view);
                }
                // -1 as the radio id leaves the stored radio choice untouched.
                saveSelection(newTimedSession, -1);
                break;
            case R.id.btn_pause:
                Intent intPlayer = new Intent(this, MusicPlayerBroadcastReceiver.class);
                intPlayer.setAction("ACTION_PLAYER_NOTIFICATION");
                // A missing or "PLAY" tag sends PLAY.
                boolean isPause = "PAUSE".equals(view.getTag());
                intPlayer.putExtra("MODE", isPause ? "PAUSE" : "PLAY");
                sendBroadcast(intPlayer);
                break;
            case R.id.btn_menu:
                menu.show();
                break;
            case R.id.btn_menu_fav_page:
                showPopup(ShabadType.NONE);
                break;
            case R.id.check_channels_now:
                loadChannels(true);
                break;
            case R.id.channel1:
                channelPicker.showChannelById(1);
                break;
            case R.id.channel2:
                channelPicker.showChannelById(2);
                break;
            case R.id.channel3:
                channelPicker.showChannelById(3);
                break;
            case R.id.btn_manage_channel_list:
            case R.id.menu_manage:
                if (channelMenu == null) {
                    channelMenu = new ChannelListDialog(this);
                }
                channelMenu.show();
                break;
            case R.id.menu_rate:
            case R.id.rate_now:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=in.gartatix.keertan")));
                break;
            case R.id.report_now:
                String supportAddress = "support@keertan.example";
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportAddress});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Regarding the Keertan App");

                // Starting the intent only when some app can handle it avoids
                // ActivityNotFoundException on devices without a mail client.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
                break;
            case R.id.menu_settings:
                findViewById(R.id.expand_more).setVisibility(View.GONE);
                findViewById(R.id.ll_advanced_settings).setVisibility(View.VISIBLE);
                // The count comes from the wrapping adapter, so the footer is included and the
                // last position is the footer row. The scroll is posted so it runs after the
                // settings become visible.
                channelList.setSelectionAfterHeaderView();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        channelList.smoothScrollToPosition(channelList.getAdapter().getCount() - 1);
                    }
                });
                break;
            case R.id.start_timer_now:
                RadioGroup timersG = findViewById(R.id.rbg_autostop);
                SharedPreferences.Editor autoStop;
                int minutes = -1;
                // getCheckedRadioButtonId returns -1 when nothing is checked. That hits the
                // default case and returns without a toast.
                int idChecked = timersG.getCheckedRadioButtonId();
                switch (idChecked) {
                    case R.id.as_5:
                        minutes = 5;
                        break;
                    case R.id.as_10:
                        minutes = 10;
                        break;
                    case R.id.as_15:
                        minutes = 15;
                        break;
                    case R.id.as_30:
                        minutes = 30;
                        break;
                    case R.id.as_45:
                        minutes = 45;
                        break;
                    case R.id.as_never:
                        minutes = -1;
                        break;
                    default:
                        return;
                }

                // With the checkbox set, the choice is only stored as the favourite and shown on
                // the button. No timer starts.
                if (((CheckBox) findViewById(R.id.chk_fav_timer)).isChecked()) {
                    autoStop = Prefs.getPrefs(this).edit();
                    autoStop.putInt(getString(R.string.shared_pref_fav_timer), minutes);
                    autoStop.apply();
                    updateTimerButton(false, minutes, null);
                } else if (-1 != minutes) {
                    Button favTimerBtn = findViewById(R.id.fav_timer_btn);
                    favTimerBtn.setTag(null);
                    favTimerBtn.setText(getString(R.string.cancel_timer_btn_text));
                    saveSelection(minutes, idChecked);
                }
                Toast.makeText(this, R.string.action_succeeded, Toast.LENGTH_SHORT).show();
                break;
            // Opens the system chooser with a plain-text message and subject.
            case R.id.share_now:
                ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setChooserTitle("Share Keertan App")
                        .setSubject("Wanted to share this ad-free app for live keertan from Golden Temple Amritsar...")
                        .setText("Try this very good app for live keertan from Golden Temple Amritsar: " + "http://market.android.com/details?id=in.gartatix.keertan")
                        .startChooser();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Both handled items return true to consume the click. Any other id returns false.
            case R.id.miCurrentShabd:
                Toast.makeText(this, "Seems un-available. Write to us when someone finds it " +
                        "on the SGPC website.", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.miHukmnama:
                showPopup(ShabadType.HUKMNAMA);
                return true;

            default:
                return false;
        }
    }
}
