/*
 * Dialog for choosing which active web channels appear in the UI. Each row is a checkbox bound to
 * a Channel through its tag, and toggling it sets that channel's showInUi in memory. Save persists
 * the flags of the listed channels and makes the activity reload its channels, while Cancel or
 * back only closes the dialog. show refills the list from storage before each display.
 */
package in.gartatix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import in.gartatix.a.ChannelStatus;
import in.gartatix.a.ChannelType;
import in.gartatix.c.Channel;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

import java.util.List;

public class ChannelListDialog {
    /**
     * The same list object backs the adapter, so the Save handler persists exactly the rows the
     * adapter currently holds.
     */
    List<Channel> channels;
    private AlertDialog dialog;
    private ArrayAdapter<Channel> adapter;

    public ChannelListDialog(MainActivity activity) {
        channels = Channel.loadChannels(activity.getApplication(), ChannelType.WEB, ChannelStatus.ACTIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity,
                android.R.style.Theme_DeviceDefault_DialogWhenLarge
        );

        final LayoutInflater layoutInflater = activity.getLayoutInflater();

        View view = layoutInflater.inflate(R.layout.alert_layout_channel_list, null);

        ListView channelListView = view.findViewById(R.id.ad_lvChannels);

        // One listener serves every row and finds the channel through the checkbox's tag, which is
        // set when the row is built.
        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton instanceof CheckBox) {
                    ((Channel)(compoundButton.getTag())).setShowInUi(b);
                }

            }
        };

        channelListView.setAdapter(
                adapter = new ArrayAdapter<Channel>(
                        activity, android.R.layout.simple_list_item_1, channels
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A fresh row is inflated on every call; convertView is never reused.
                        View cRowView = layoutInflater.inflate(R.layout.item_checked_channel, null);
                        Channel channel = null;

                        // A position outside the list leaves channel null, and the row stays
                        // empty.
                        try { channel = channels.get(position); } catch (Exception ignored) { }

                        if (channel != null) {
                            CheckBox checkBox = cRowView.findViewById(R.id.chk1);

                            checkBox.setText(channel.getName());
                            // The box is checked before the listener is attached, so building the
                            // row does not change the channel.
                            checkBox.setChecked(channel.isShowInUi());

                            // The first three rows are shown but cannot be toggled, so those
                            // channels keep their stored flag.
                            if (position < 3) checkBox.setEnabled(false);

                            checkBox.setTag(channel);
                            checkBox.setOnCheckedChangeListener(listener);
                        }

                        return cRowView;
                    }
                }
        );

        builder.setView(view);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Channel.saveShowInUi(channels, activity);
                activity.loadChannels(false);
            }
        });

        // A null listener only dismisses; flags already toggled in memory are not reverted here.
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(true);

        dialog = builder.create();
    }

    public void show() {
        // The adapter counts its rows in the constructor's list, so that list is refilled in place.
        adapter.clear();
        // The channels are reloaded from storage on every show.
        adapter.addAll(Channel.loadChannels(dialog.getContext(), ChannelType.WEB, ChannelStatus.ACTIVE));
        dialog.show();
    }
}
