/*
 * Dialog for editing the name and stream link of one channel. showChannel fills the fields for the
 * given channel, shows the dialog and only then installs the Save and Clear handlers, which read
 * the channel field when clicked. Save requires both fields to be non-empty and the link to parse
 * as a URL. It then applies any change to the channel, relabels a matching main-screen button and
 * calls Channel.updateDirtyFields. Clear resets the channel to a placeholder marked OBSOLETE. Both
 * refresh the activity's channels before closing.
 */
package in.gartatix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.gartatix.a.ChannelStatus;
import in.gartatix.c.Channel;
import in.gartatix.comm.CApp2;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

import java.net.URL;
import java.util.List;

/**
 * The type Customize channel dialog.
 */
public class CustomizeChannelDialog {
    private MainActivity activity;
    private CApp2 app;
    private AlertDialog dialog;
    /**
     * The channel last passed to showChannel; the button handlers read it when clicked, not when
     * they were installed.
     */
    private Channel channel;
    private LinearLayout dialogView;

    /**
     * Instantiates a new Customize channel dialog.
     *
     * @param context the context
     */
    @SuppressLint("InflateParams")
    public CustomizeChannelDialog(Context context) {
        // The context must be a MainActivity, and its application must be a CApp2.
        activity = ((MainActivity) context);
        app = ((CApp2)activity.getApplication());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogView = ((LinearLayout) (LayoutInflater.from(context).inflate(R.layout.alert_layout_customizechannels, null)));

        // With only the builder's listeners, a click would close the dialog at once. showChannel
        // replaces them with listeners on the buttons themselves, so invalid input can keep the
        // dialog open.
        builder.setView(dialogView)
                .setPositiveButton("Save!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // empty, the button's click listener is replaced once the dialog is shown
                    }
                })
                .setNeutralButton("Clear", null);

        builder.setNegativeButton("Close", null);

        dialog = builder.create();
    }

    /**
     * Show channel by id.
     *
     * @param id the channel id
     */
    public void showChannelById(int id) {
        showChannel(app.getChannelById(id));
    }

    /**
     * Show channel.
     *
     * @param channel the channel
     */
    public void showChannel(Channel channel) {
        this.channel = channel;

        // A channel that still carries the placeholder name assigned by Clear shows an empty name
        // field.
        dialog.setTitle("Customize " + channel.getSite());

        ((EditText)dialogView.findViewById(R.id.txtChannelName)).setText(
                ("Tap to customize...".equals(channel.getName())) ? "" : channel.getName());

        ((EditText)dialogView.findViewById(R.id.txtChannelLink)).setText(channel.getUrl());

        TextView tv = dialogView.findViewById(R.id.tvchannelblog);
        String linkText = "For examples and discussion please <a href='https://radio-help.example/Home/Blog/online-audio-streams.html'>click here</a>";
        // The movement method makes the link in the help text clickable, and Html.fromHtml turns
        // the anchor markup into a span.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Android N and later take a flags argument; older versions have only the single-argument
        // form, which is now deprecated.
        tv.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(linkText, Html.FROM_HTML_MODE_LEGACY) :
                //noinspection deprecation
                Html.fromHtml(linkText));

        // The dialog must be shown first, because AlertDialog creates its buttons only then and
        // getButton would otherwise return null.
        dialog.show();

        // Each showChannel call installs new handlers that replace those of the previous call.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel channel = CustomizeChannelDialog.this.channel;

                // showChannel treats this placeholder name as an empty name.
                channel.setName("Tap to customize...");
                channel.setUrl("");
                channel.setStatus(ChannelStatus.OBSOLETE);

                // The channel is changed before updateDirtyFields and populateChannels run, and
                // the dialog closes only after both.
                Channel.updateDirtyFields(app);

                activity.populateChannels();

                dialog.dismiss();
            }
        });

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel channel = CustomizeChannelDialog.this.channel;
                String name = ((EditText)dialogView.findViewById(R.id.txtChannelName)).getText().toString().trim();
                String link = ((EditText)dialogView.findViewById(R.id.txtChannelLink)).getText().toString().trim();

                // Both fields are trimmed, so input made only of whitespace counts as empty.
                boolean ok = (!name.isEmpty()) && (!link.isEmpty());

                if (ok) {
                    try {
                        // Only parsing is checked. A link with no scheme, such as host/stream,
                        // throws MalformedURLException, while any string with a known protocol
                        // passes whether or not it can be reached.
                        new URL(link);
                    }
                    catch (Exception ex) {
                        ok = false;
                    }
                }

                // Invalid input shows the badchannel toast and leaves the dialog open with the
                // typed text.
                if (ok) {
                    // An unchanged name and link close the dialog without writing anything.
                    if ((channel.getUrl().equals(link)) && (channel.getName().equals(name))) {
                        ; // no change in data, have nothing to do
                    }
                    else {
                        channel.setName(name);
                        channel.setUrl(link);
                        channel.setStatus(ChannelStatus.ACTIVE);

                        String site = channel.getSite();

                        // Only the sites channel.1 to channel.3 have a main-screen button
                        // relabelled directly.
                        if ("channel.1".equals(site))
                            ((Button)activity.findViewById(R.id.channel1)).setText(name);
                        else if ("channel.2".equals(site))
                            ((Button)activity.findViewById(R.id.channel2)).setText(name);
                        else if ("channel.3".equals(site))
                            ((Button)activity.findViewById(R.id.channel3)).setText(name);

                        // The name #rand# replaces the first three default channels with fixed
                        // names and links and activates them, so the list must hold at least three
                        // entries.
                        List<Channel> channels = app.getDefaultChannels();

                        if ("#rand#".equals(name)) {
                            channels.get(0).setName("Internet Radio Hindi");
                            channels.get(0).setUrl("http://50.7.77.115:8174");
                            channels.get(0).setStatus(ChannelStatus.ACTIVE);

                            channels.get(1).setName("Vividh Bharti Radio");
                            channels.get(1).setUrl("https://radioindia.net/radio/vividhbharti/icecast.audio");
                            channels.get(1).setStatus(ChannelStatus.ACTIVE);

                            channels.get(2).setName("NDTV News Live");
                            channels.get(2).setUrl("https://ndtv24x7elemarchana.akamaized.net/hls/live/2003678/ndtv24x7/ndtv24x7master.m3u8");
                            channels.get(2).setStatus(ChannelStatus.ACTIVE);
                        }

                        Channel.updateDirtyFields(app);

                        activity.populateChannels();
                    }

                    // Any valid input closes the dialog, whether or not anything changed.
                    dialog.dismiss();
                }
                else Toast.makeText(activity, R.string.badchannel, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
