package in.gartatix.keertan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import in.gartatix.c.Channel;
import in.gartatix.c.ChannelDbHelper;
import in.gartatix.c.Prefs;
import in.gartatix.comm.CApp2;
import in.gartatix.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChannelListJobsTest extends JobTest {
    /**
     * The visible channels in their served order. The served list holds one more web channel,
     * which is stored hidden, so eight are stored but only these seven become rows.
     */
    static final List<String> SERVED = Arrays.asList("Darbar Sahib Live", "Gurdwara Bangla Sahib",
            "Gurdwara Sis Ganj", "Hazur Sahib", "Keertan Classics", "Nitnem Paath", "Katha Vichar");

    CApp2 app() {
        return (CApp2) activity.getApplication();
    }

    /**
     * The column name is pasted into the SQL text, while the id is bound as a parameter; ids are
     * the channels' guids. It returns null when no row has that _id, which is how a channel that
     * was never stored shows up.
     */
    String stored(String column, int id) {
        try (Cursor c = ChannelDbHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM channels WHERE _id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A new screen on the same application, as when the user comes back to the app. */
    MainActivity reopen() {
        // The field is replaced so that rows(), text() and rowView() read the new screen, and 200
        // ms of looper time lets its start-up posts run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        return activity;
    }

    Path servedWithout(String name) throws Exception {
        org.json.JSONArray served = new org.json.JSONArray(Files.readString(StandIns.data("channels.json")));
        for (int i = 0; i < served.length(); i++) {
            if (name.equals(served.getJSONObject(i).getString("name"))) served.remove(i);
        }
        Path file = Files.createTempFile("channels", ".json");
        Files.writeString(file, served.toString());
        return file;
    }

    @Test
    public void firstStartDownloadsStoresAndListsTheVisibleChannels() {
        launch();
        assertEquals(SERVED, rows());
        // With stats on, each row shows its counters, and a fresh download starts every channel at
        // zero plays and zero watch time.
        assertEquals("Played: 0 times, 0 hours and 0 minutes ", rowView(0));
        // Eight web channels (channel_type 0) are stored active, one more than the rows, because
        // channel 108 is stored with show_in_ui 0. Channel 101 gets both of its served links in
        // the links table.
        assertEquals(8, storedInt("SELECT COUNT(*) FROM channels WHERE channel_type = 0 AND status = 1"));
        assertEquals("0", stored("show_in_ui", 108));
        assertEquals(2, storedInt("SELECT COUNT(*) FROM links WHERE fkchannel = 101"));
        // The first preset button shows its default label before any customizing.
        assertEquals("Preset 1", text(R.id.channel1));

        // A later start with more than three active channels stored needs no download.
        standIns.web.close();
        app().setChannels(null);
        reopen();
        waitFor(() -> rows().size() == 7, 10000);
        assertEquals(SERVED, rows());
    }

    /** Stores active web channels A1..An as a download would. */
    static void storeActive(int n) throws Exception {
        // Builds a JSON array with guids 301 to 300+n, names A1 to An and one link each. It runs
        // this through parseChannels and replaceChannels on the Robolectric application, the same
        // path a download takes; for n = 2 the names are A1 and A2.
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            json.append(i > 1 ? "," : "").append("{\"guid\": ").append(300 + i).append(", \"name\": \"A").append(i)
                    .append("\", \"links\": [{\"url\": \"http://x/\", \"site\": \"x\"}]}");
        }
        Channel.replaceChannels(Channel.parseChannels(new java.io.ByteArrayInputStream(
                json.append("]").toString().getBytes("UTF-8"))), org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void onlyMoreThanThreeStoredActiveChannelsSkipTheDownload() throws Exception {
        // Three stored active channels are not enough, so the launch still downloads and the
        // served list shows.
        storeActive(3);
        launch();
        assertEquals(SERVED, rows());

        ((CApp2) activity.getApplication()).setChannels(null);
        // Replacing the stored list with four A channels leaves exactly four active ones, so the
        // reopened screen lists only A1 to A4; a download would have brought the served names
        // back.
        storeActive(4);
        reopen();
        waitFor(() -> rows().size() == 4, 10000);
        assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), rows());
    }

    @Test
    public void unreachableListWithEmptyDatabaseShowsTheFailure() {
        // Nothing listens on port 1 of the loopback address, so the list download fails with
        // nothing stored to fall back on.
        System.setProperty("keertan.channels.url", "http://127.0.0.1:1/channelz.txt?t=");
        launch();
        assertEquals(activity.getString(R.string.internet_failed), text(R.id.txtStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.pbMain).getVisibility());
        // After the failure the status shows the message, the progress bar is gone and the flipper
        // stays on its first child.
        assertEquals(0, ((android.widget.ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild());
    }

    @Test
    public void refreshDropsRemovedChannelsAndKeepsCounters() throws Exception {
        launch();
        Channel darbar = app().getChannelById(101);
        // Gives channel 101 one play and 3660 seconds, which updateDirtyCounters writes to the
        // database before the refresh. 3660 s is 61 minutes, which the row later shows as 1 hours
        // and 1 minutes, proving the counters survive the replacement.
        darbar.incrementPlayCount();
        darbar.addWatchSeconds(3660);
        Channel.updateDirtyCounters(app());
        standIns.web.channelList = servedWithout("Katha Vichar");

        activity.findViewById(R.id.check_channels_now).performClick();
        // Waits on both conditions because the rows can be empty while the refresh runs, and the
        // old list still holds the removed name.
        assertTrue(waitFor(() -> !rows().isEmpty() && !rows().contains("Katha Vichar"), 10000));
        assertEquals(SERVED.subList(0, 6), rows());
        assertEquals("Played: 1 times, 1 hours and 1 minutes ", rowView(0));
        // The removed channel 107 stays in the table with status 0 instead of being deleted.
        assertEquals("0", stored("status", 107));
    }

    @Test
    public void refreshWithTooShortAListKeepsTheStoredChannels() throws Exception {
        launch();
        // A served list of only three channels, guids 201 to 203. The refresh rejects it, so the
        // seven rows stay and guid 201 never reaches the table.
        Path three = Files.createTempFile("channels", ".json");
        Files.writeString(three, "[" + String.join(",", Arrays.asList(
                "{\"guid\": 201, \"name\": \"A\", \"links\": [{\"url\": \"http://x/a\", \"site\": \"a\"}]}",
                "{\"guid\": 202, \"name\": \"B\", \"links\": [{\"url\": \"http://x/b\", \"site\": \"b\"}]}",
                "{\"guid\": 203, \"name\": \"C\", \"links\": [{\"url\": \"http://x/c\", \"site\": \"c\"}]}")) + "]");
        standIns.web.channelList = three;
        activity.findViewById(R.id.check_channels_now).performClick();
        waitFor(() -> !rows().isEmpty(), 10000);
        assertEquals(SERVED, rows());
        assertNull(stored("name", 201));
    }

    @Test
    public void sortButtonsOrderTheListAndAreRestored() {
        launch();
        // Plays: 104 has 5 and 102 has 2. Watch time: 106 has 600 s and 103 has 60 s. Every other
        // channel stays at zero, so ties keep the served order.
        app().getChannelById(104).setPlayCount(5);
        app().getChannelById(102).setPlayCount(2);
        app().getChannelById(106).addWatchSeconds(600);
        app().getChannelById(103).addWatchSeconds(60);

        activity.findViewById(R.id.as_hits).performClick();
        // By plays the order is 104, then 102, then the zeros 101, 103, 105, 106 and 107 in served
        // order.
        assertEquals(Arrays.asList("Hazur Sahib", "Gurdwara Bangla Sahib", "Darbar Sahib Live", "Gurdwara Sis Ganj",
                "Keertan Classics", "Nitnem Paath", "Katha Vichar"), rows());
        activity.findViewById(R.id.as_watchtime).performClick();
        // By watch time the order is 106, then 103, then the zeros 101, 102, 104, 105 and 107 in
        // served order.
        assertEquals(Arrays.asList("Nitnem Paath", "Gurdwara Sis Ganj", "Darbar Sahib Live", "Gurdwara Bangla Sahib",
                "Hazur Sahib", "Keertan Classics", "Katha Vichar"), rows());
        activity.findViewById(R.id.as_default).performClick();
        assertEquals(SERVED, rows());

        activity.findViewById(R.id.as_hits).performClick();
        // The chosen sort is saved, so a new screen starts with the same button checked and the
        // same order.
        reopen();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.as_hits)).isChecked());
        assertEquals("Hazur Sahib", rows().get(0));
    }

    @Test
    public void punjabiSwitchShowsTranslationsAfterTheNextPopulate() {
        launch();
        // The click stores the language preference at once, but the rows only change when the list
        // is populated again, hence the reopen before the checks.
        activity.findViewById(R.id.sw_lang).performClick();
        assertTrue(Prefs.getPrefs(activity).getBoolean(activity.getString(R.string.shared_pref_lang_punjabi), false));
        reopen();
        // The stats line and the aggregate usage line switch to their Punjabi labels, which are
        // checked here as escaped prefixes.
        assertTrue(rowView(0).startsWith("\u0a35\u0a30\u0a24\u0a4b\u0a02: 0"));
        ListView list = activity.findViewById(R.id.lvChannels);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ਦਰਬਾਰ ਸਾਹਿਬ ਲਾਈਵ", ((android.widget.TextView) row.findViewById(R.id.tv_channel_name)).getText().toString());
        assertTrue(text(R.id.tv_aggregate_usage).startsWith("\u0a15\u0a41\u0a71\u0a32 \u0a35\u0a30\u0a24\u0a4b\u0a02: 0 ਘੰਟੇ"));
    }

    @Test
    public void statsSwitchOffShowsPlainRows() {
        launch();
        // With stats off, rows use the plain layout, so rowView falls back to android.R.id.text1
        // and shows only the name, and the aggregate line is gone.
        activity.findViewById(R.id.sw_show_stats).performClick();
        assertFalse(Prefs.getPrefs(activity).getBoolean(activity.getString(R.string.shared_pref_show_stats_sw), true));
        reopen();
        assertEquals("Darbar Sahib Live", rowView(0));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_aggregate_usage).getVisibility());
    }

    @Test
    public void channelListDialogHidesUntickedChannelsOnSave() throws Exception {
        launch();
        // The dialog lists all eight stored web channels, the hidden one included. The first row
        // is ticked and cannot be changed, and the hidden channel at position 7 starts unticked.
        activity.findViewById(R.id.btn_manage_channel_list).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.ad_lvChannels);
        ListAdapter adapter = list.getAdapter();
        assertEquals(8, adapter.getCount());
        CheckBox first = adapter.getView(0, null, list).findViewById(R.id.chk1);
        CheckBox hazur = adapter.getView(3, null, list).findViewById(R.id.chk1);
        CheckBox archive = adapter.getView(7, null, list).findViewById(R.id.chk1);
        assertFalse(first.isEnabled());
        assertTrue(first.isChecked());
        assertFalse(archive.isChecked());
        assertEquals("Hazur Sahib", hazur.getText().toString());

        hazur.performClick();
        // The negative button drops the changed tick, so channel 104 stays shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("1", stored("show_in_ui", 104));

        // The menu entry brings back the same dialog and adapter, and its rows again follow the
        // stored state, so 104 is ticked. Saving with it unticked stores show_in_ui 0 and the list
        // drops to six rows.
        activity.findViewById(R.id.menu_manage).performClick();
        hazur = adapter.getView(3, null, list).findViewById(R.id.chk1);
        assertTrue(hazur.isChecked());
        hazur.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("0", stored("show_in_ui", 104));
        assertTrue(waitFor(() -> rows().size() == 6, 10000));
        assertFalse(rows().contains("Hazur Sahib"));

        // A refresh that removes a channel and adds two, then the dialog on the same screen.
        org.json.JSONArray served = new org.json.JSONArray(Files.readString(servedWithout("Katha Vichar")));
        // Adds guids 109 and 110, each with a name and one link, to the list without the removed
        // channel.
        for (int guid : new int[]{109, 110}) {
            served.put(new org.json.JSONObject().put("guid", guid).put("name", "New " + guid).put("links",
                    new org.json.JSONArray().put(new org.json.JSONObject().put("url", "http://x/" + guid).put("site", "new"))));
        }
        standIns.web.channelList = Files.createTempFile("channels", ".json");
        Files.writeString(standIns.web.channelList, served.toString());
        activity.findViewById(R.id.check_channels_now).performClick();
        assertTrue(waitFor(() -> rows().contains("New 110"), 10000));
        activity.findViewById(R.id.menu_manage).performClick();
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckBox row = adapter.getView(i, null, list).findViewById(R.id.chk1);
            // On the refreshed dialog the first three rows are fixed and the rest can be changed.
            assertEquals(i >= 3, row.isEnabled());
            names.add(row.getText().toString());
        }
        // The removed channel is gone, the hidden ones stay listed, and the new channels follow at
        // the end in served order.
        assertEquals(Arrays.asList("Darbar Sahib Live", "Gurdwara Bangla Sahib", "Gurdwara Sis Ganj", "Hazur Sahib",
                "Keertan Classics", "Nitnem Paath", "Archive Radio", "New 109", "New 110"), names);
        // Unticking position 8, which is guid 110, and saving hides only that channel, while guid
        // 109 stays shown.
        adapter.getView(8, null, list).findViewById(R.id.chk1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("0", stored("show_in_ui", 110));
        assertEquals("1", stored("show_in_ui", 109));
    }

    @Test
    public void presetButtonCustomizesAChannel() {
        launch();
        // The dialog for preset 1 opens with an empty name.
        activity.findViewById(R.id.channel1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Customize channel.1", shadowOf(dialog).getTitle().toString());
        EditText name = dialog.findViewById(R.id.txtChannelName);
        EditText link = dialog.findViewById(R.id.txtChannelLink);
        assertEquals("", name.getText().toString());

        link.setText("http://" + standIns.radio.address() + "/katha.wav");
        // A link with no name is rejected with the badchannel toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.badchannel), ShadowToast.getTextOfLatestToast());
        name.setText("My Radio");
        link.setText("no link");
        // A name with a link that is not a URL keeps the dialog open, and the preset's stored row,
        // _id 1, stays at status 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("0", stored("status", 1));

        link.setText("http://" + standIns.radio.address() + "/katha.wav");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("My Radio", text(R.id.channel1));
        assertTrue(rows().contains("My Radio"));
        assertEquals("1", stored("status", 1));
        assertEquals("My Radio", stored("name", 1));

        activity.findViewById(R.id.channel1).performClick();
        assertEquals("My Radio", name.getText().toString());
        // The neutral button resets the preset: it leaves the list, and its stored row gets the
        // default name back with an empty url.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(rows().contains("My Radio"));
        assertEquals("Tap to customize...", stored("name", 1));
        assertEquals("", stored("url", 1));

        activity.findViewById(R.id.channel2).performClick();
        // The name #rand# fills presets from a built-in set instead of the typed values. Here _id
        // 1 and _id 3 get new names, _id 3 becomes active and the second button gets a new label.
        name.setText("#rand#");
        link.setText("http://example.org/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Internet Radio Hindi", stored("name", 1));
        assertEquals("Vividh Bharti Radio", text(R.id.channel2));
        assertEquals("NDTV News Live", stored("name", 3));
        assertEquals("1", stored("status", 3));
    }

    @Test
    public void shareRateReportSettingsAndBack() {
        launch();
        // The share button starts a chooser wrapping a share intent whose text ends with this
        // app's store listing.
        activity.findViewById(R.id.share_now).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=in.gartatix.keertan"));

        // The rate menu item and the rate button open the same store page.
        for (int id : new int[]{R.id.menu_rate, R.id.rate_now}) {
            activity.findViewById(id).performClick();
            Intent rate = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals("http://market.android.com/details?id=in.gartatix.keertan", rate.getDataString());
        }

        // With no app that handles mailto:, nothing is started. Once one is registered with the
        // package manager, the report button starts an ACTION_SENDTO intent.
        activity.findViewById(R.id.report_now).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail);
        activity.findViewById(R.id.report_now).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // Settings expands the advanced panel and hides the expand arrow.
        activity.findViewById(R.id.menu_settings).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_advanced_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.expand_more).getVisibility());

        activity.findViewById(R.id.btn_menu_fav_page).performClick();
        idle(200);
        assertTrue(activity.popupPanel.isShowing());
        // Back closes one layer per press: first the popup, then the settings panel, and only the
        // third press finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.popupPanel.isShowing());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_advanced_settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expand_more).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
