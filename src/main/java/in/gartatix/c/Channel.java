/*
 * Channel models one row of the channels SQLite table and moves it between a JSON array read by
 * parseChannels, rows read by loadChannels, and writes made by replaceChannels, flushDirty and
 * saveShowInUi. Web channels keep their stream links in a separate links table keyed by fkchannel,
 * and playNextLink picks the least-played one and bumps its counter. setName, setUrl,
 * addWatchSeconds and incrementPlayCount set a dirty flag, as does setLoudness when asked.
 * updateDirtyFields and updateDirtyCounters then write only dirty channels from the app's list.
 * Status and type are stored as integer codes through statusCode and channelTypeCode, and
 * statusFromCode reverses the status mapping.
 */
package in.gartatix.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;

import in.gartatix.a.ChannelStatus;
import in.gartatix.a.ChannelType;
import in.gartatix.comm.CApp2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Channel {
    /**
     * Stream links for a web channel; parseChannels fills it, loadChannels leaves it null, and
     * replaceChannels iterates it.
     */
    private List<Link> links;
    /**
     * status holds the integer from statusCode (1 for ACTIVE, 0 for OBSOLETE), not the enum, so it
     * can be written straight to the status column.
     */
    private int status, id, playCount, watchSeconds, loudness, flags, sortOrder;
    /**
     * Type code from channelTypeCode: 0 for WEB, 1 for CUSTOM; playNextLink compares against it.
     */
    private int channelType;
    private String name, trans, url, site;
    /**
     * dirty marks unsaved changes for flushDirty, which clears it after writing; showInUi maps to
     * the show_in_ui column as 1 or 0.
     */
    private boolean dirty, showInUi;

    /**
     * Converts the status and type enums to their codes, so passing ChannelStatus.ANY throws
     * UnsupportedOperationException.
     */
    private Channel(String channelSite, String channelDisplay, String theUrl, int channelId, int loudness, ChannelStatus status, ChannelType chanType, int playcount, int watchsecs, int sortOrder, String trans, int flags, boolean showInUi, List<Link> links) {
        this.site = channelSite;
        this.name = channelDisplay;
        this.trans = trans;
        this.url = theUrl;
        this.loudness = loudness;
        this.id = channelId;
        this.status = statusCode(status);
        this.channelType = channelTypeCode(chanType);
        this.playCount = playcount;
        this.watchSeconds = watchsecs;
        this.sortOrder = sortOrder;
        this.flags = flags;
        this.showInUi = showInUi;
        this.links = links;
    }

    /**
     * Maps WEB to 0 and CUSTOM to 1, the values in the channel_type column; the trailing throw is
     * reached only by a constant with no case here.
     */
    static int channelTypeCode(ChannelType chanType) {
        switch (chanType) {
            case WEB:
                return 0;
            case CUSTOM:
                return 1;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Reads every row of the given type from the channels table, optionally restricted by status,
     * and builds one Channel per row with a null links list. Each result gets the requested type,
     * which matches the filter. Stored status codes are turned back into enums, so a row holding
     * anything but 0 or 1 makes statusFromCode throw.
     */
    public static List<Channel> loadChannels(Context context, ChannelType chanType, ChannelStatus showStatus) {
        ArrayList<Channel> channels = new ArrayList<>();
        ChannelDbHelper dbh = ChannelDbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = dbh.getReadableDatabase();
        String[] projection = {"_id", "site", "name", "trans", "url", "loudness", "status", "playcount", "watchseconds", "sortdeforder", "flags", "show_in_ui"
        };
        String selectionTxt;
        // ACTIVE or OBSOLETE add a status clause; ANY falls to default and adds none. For example
        // ACTIVE with WEB yields the selection status = 1 AND channel_type = ? with argument 0.
        switch (showStatus) {
            case ACTIVE:
            case OBSOLETE:
                selectionTxt = String.format(Locale.ENGLISH, "%s = %d AND ", "status", statusCode(showStatus));
                break;
            //noinspection UnnecessaryDefault
            default:
                selectionTxt = "";
        }
        selectionTxt += "channel_type" + " = ?";
        String selectionArgs[] = {
                String.format(Locale.ENGLISH, "%d", channelTypeCode(chanType))};
        // No orderBy is given, so rows arrive in SQLite's own order; sortdeforder is loaded but
        // not applied here.
        Cursor cursor = db.query("channels",
                projection, selectionTxt, selectionArgs,
                null, null, null);
        while (cursor.moveToNext()) {
            int channelId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String channelSite = cursor.getString(cursor.getColumnIndexOrThrow("site"));
            String channeldisplay = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String translation = cursor.getString(cursor.getColumnIndexOrThrow("trans"));
            String theUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            int loudness = cursor.getInt(cursor.getColumnIndexOrThrow("loudness"));
            int flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int playcount = cursor.getInt(cursor.getColumnIndexOrThrow("playcount"));
            int watchsecs = cursor.getInt(cursor.getColumnIndexOrThrow("watchseconds"));
            int sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sortdeforder"));
            // Any nonzero show_in_ui value counts as shown.
            int showInSelectionUi = cursor.getInt(cursor.getColumnIndexOrThrow("show_in_ui"));

            channels.add(new Channel(channelSite, channeldisplay, theUrl, channelId, loudness, statusFromCode(status), chanType, playcount, watchsecs, sortOrder, translation, flags, showInSelectionUi != 0, null));
        }
        cursor.close();
        return channels;
    }

    /**
     * Reads a top-level JSON array of channel objects and keeps only entries that have a guid
     * other than -1, a name, and at least one link with both url and site. Kept channels are WEB
     * and ACTIVE with zero counters and loudness, and their sortOrder is their index in the array.
     * Closing the JsonReader in the try-with-resources also closes the InputStreamReader and
     * upstream, so the caller's stream is closed on return.
     */
    public static List<Channel> parseChannels(InputStream upstream) throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        try (InputStreamReader stream = new InputStreamReader(upstream, "UTF-8");
             JsonReader reader = new JsonReader(stream)) {
            reader.beginArray();
            // Counts every array element, rejected ones included, so sort orders can have gaps: if
            // the second of three entries lacks a name, the kept ones get 0 and 2.
            int iterChannel = 0;
            while (reader.hasNext()) {
                // read through json schema
                List<Link> streamLinks = new ArrayList<>();

                reader.beginObject(); // start channel object
                // -1 marks a missing guid, so an entry whose guid really is -1 is dropped as well.
                int guid = -1;
                // An absent trans stays empty, which makes getTranslation fall back to the name.
                String trans = "", channelName = null;
                boolean showChannelInUi = true; // default
                while (reader.hasNext()) {
                    String keyName = reader.nextName();
                    switch (keyName) {
                        case "guid":
                            guid = reader.nextInt();
                            break;
                        case "trans":
                            trans = reader.nextString().trim();
                            break;
                        case "name":
                            channelName = reader.nextString().trim();
                            break;
                        case "ui":
                            // 0 hides the channel from the selection UI; any other number shows
                            // it, as does leaving the key out.
                            showChannelInUi = reader.nextInt() != 0;
                            break;
                        case "links":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // read into dedicated object
                                reader.beginObject();
                                Link newLink = new Link();
                                while (reader.hasNext()) {
                                    String wanted = reader.nextName();
                                    switch (wanted) {
                                        case "url":
                                            newLink.url = reader.nextString();
                                            break;
                                        case "site":
                                            newLink.site = reader.nextString();
                                            break;
                                        // Unknown link keys are skipped so extra fields don't
                                        // upset the reader position.
                                        default:
                                            reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // Links missing url or site are dropped; trimming happens only
                                // after the null check.
                                if (null != newLink.url && null != newLink.site) {
                                    newLink.url = newLink.url.trim();
                                    newLink.site = newLink.site.trim();
                                    streamLinks.add(newLink);
                                }
                            }
                            reader.endArray();
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();
                if (0 != streamLinks.size() && null != channelName && -1 != guid) {
                    // add only complete entries
                    Link first = streamLinks.get(0);
                    Collections.shuffle(streamLinks);
                    channels.add(new Channel(first.site, channelName, first.url, guid, 0, ChannelStatus.ACTIVE, ChannelType.WEB, 0, 0, iterChannel, trans, 0, showChannelInUi, streamLinks));
                }
                iterChannel++;
            }

            reader.endArray();
            return channels;
        }
    }

    /**
     * Writes only loudness, playcount and watchseconds of the dirty channels in the app's list;
     * capp also serves as the Context for the database.
     */
    public static void updateDirtyCounters(CApp2 capp) {
        flushDirty(capp.getChannels(), capp, true);
    }

    /**
     * Every channel must carry a non-null links list, as produced by parseChannels. Web rows
     * missing from freshChannels stay OBSOLETE.
     */
    public static void replaceChannels(List<Channel> freshChannels, Context context) {
        ChannelDbHelper dbh = ChannelDbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = dbh.getWritableDatabase();
        // mark all web channels obsolete
        db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET %s = %d WHERE %s = %d", "channels", "status", statusCode(ChannelStatus.OBSOLETE), "channel_type", channelTypeCode(ChannelType.WEB)));
        // Clears the whole links table, whatever channel each row belonged to; only the fresh
        // channels' links are added back.
        db.delete("links", null, null);

        for (Channel chan : freshChannels) {
            // try to update first
            ContentValues values = new ContentValues();
            values.put("site", chan.getSite());
            values.put("name", chan.getName());
            values.put("trans", chan.getTranslation());
            values.put("url", chan.getUrl());
            values.put("loudness", chan.getLoudness());
            values.put("status", chan.getStatus());
            values.put("channel_type", chan.getChannelType());
            // The id, taken from the JSON guid for parsed channels, is the primary key the update
            // matches on.
            values.put("_id", chan.getId());
            // Parsed channels carry 0 here, so updating an existing row resets its stored play
            // count, watch seconds and loudness.
            values.put("playcount", chan.getPlayCount());
            values.put("watchseconds", chan.getWatchSeconds());
            values.put("sortdeforder", chan.getSortOrder());
            values.put("flags", chan.getFlags());
            values.put("show_in_ui", chan.isShowInUi() ? 1 : 0);
            String where = "_id" + " = " + chan.getId();
            // insert when no row was updated
            if (db.update("channels", values, where, null) <= 0) {
                db.insert("channels", null, values);
            }
            for (Link l : chan.links) {
                values = new ContentValues();
                values.put("fkchannel", chan.getId());
                values.put("site", l.site);
                // The link url goes into the name column; playNextLink reads it back from there.
                values.put("name", l.url);

                db.insert("links", null, values);
            }
        }
    }

    /**
     * Walks the list, updates each dirty channel's row by id, then clears its dirty flag whatever
     * update returned. The database is opened only when the first dirty channel is met, so a list
     * with none touches nothing. countersOnly limits the write to loudness, playcount and
     * watchseconds; otherwise site, name, trans, url and status are written too.
     */
    private static void flushDirty(List<Channel> channels, Context context, boolean countersOnly) {
        SQLiteDatabase db = null;
        ContentValues values;
        for (int iter = 0; iter < channels.size(); iter++) {
            Channel chan = channels.get(iter);
            if (chan.dirty) {
                values = new ContentValues();
                if (!countersOnly) {
                    values.put("site", chan.getSite());
                    values.put("name", chan.getName());
                    // getTranslation returns the name when trans is empty, so a channel named X
                    // with no trans stores X in the trans column.
                    values.put("trans", chan.getTranslation());
                    values.put("url", chan.getUrl());
                    values.put("status", chan.getStatus());
                }
                values.put("loudness", chan.getLoudness());
                values.put("playcount", chan.getPlayCount());
                values.put("watchseconds", chan.getWatchSeconds());
                if (null == db) {
                    ChannelDbHelper dbh = ChannelDbHelper.getInstance(context.getApplicationContext());
                    db = dbh.getWritableDatabase();
                }
                String where = "_id" + " = " + chan.getId();
                db.update("channels", values, where, null);
                chan.dirty = false;
            }
        }
    }

    /**
     * ANY has no stored code and throws, so callers must exclude it first, as loadChannels does.
     */
    public static int statusCode(ChannelStatus status) {
        switch (status) {
            case ACTIVE:
                return 1;
            case OBSOLETE:
                return 0;
            //noinspection UnnecessaryDefault
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Full flush: besides counters, dirty channels also rewrite site, name, trans, url and status.
     */
    public static void updateDirtyFields(CApp2 capp) {
        List<Channel> channels = capp.getChannels();
        flushDirty(channels, capp, false);
    }

    /**
     * Writes show_in_ui for every channel passed, dirty or not, without touching the dirty flag.
     */
    public static void saveShowInUi(List<Channel> channels, Context context) {
        ChannelDbHelper dbh = ChannelDbHelper.getInstance(context.getApplicationContext());
        SQLiteDatabase db = dbh.getWritableDatabase();
        for (Channel chan : channels) {
            ContentValues values = new ContentValues();
            values.put("show_in_ui", chan.isShowInUi() ? 1 : 0);
            String where = "_id" + " = " + chan.getId();
            db.update("channels", values, where, null);
        }
    }

    /**
     * Inverse of statusCode: 0 gives OBSOLETE, 1 gives ACTIVE, and any other code throws.
     */
    @SuppressWarnings("WeakerAccess")
    public static ChannelStatus statusFromCode(int code) {
        switch (code) {
            case 0:
                return ChannelStatus.OBSOLETE;
            case 1:
                return ChannelStatus.ACTIVE;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private int getFlags() {
        return this.flags;
    }

    private int getChannelType() {
        return this.channelType;
    }

    /**
     * For a web channel, picks this channel's link with the fewest plays from the links table,
     * makes it the current url and site, and adds one to its plays; custom channels just return
     * their url. With plays 3, 1 and 2, the second link is chosen and its count becomes 2. The
     * change is not marked dirty.
     */
    public String playNextLink(Context context) {
        if (channelTypeCode(ChannelType.WEB) == this.channelType) {
            // increment sorting counter
            int _id = -1;
            ChannelDbHelper dbh = ChannelDbHelper.getInstance(context.getApplicationContext());
            SQLiteDatabase db = dbh.getWritableDatabase();
            String where = "fkchannel = ?";
            Cursor cursor = db.query("links",
                    new String[]{"name", "site", "_id"}, where, new String[]{String.valueOf(this.id)},
                    /*groupby*/null, /*groupfilter*/null, /*order by*/"plays LIMIT 1");
            if (cursor.moveToNext()) {
                this.url = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                this.site = cursor.getString(cursor.getColumnIndexOrThrow("site"));
                _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
            // If the channel has no link rows, _id stays -1, url and site are unchanged, and the
            // update targets _id -1.
            db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET %s = %s + 1 WHERE %s = %d", "links", "plays", "plays", "_id", _id));
        }
        return this.url;
    }

    /**
     * Unlike addWatchSeconds, this does not mark the channel dirty, so a flush won't save it on
     * its own.
     */
    public void setWatchSeconds(int w) {
        watchSeconds = w;
    }

    /**
     * Marks the channel dirty only when changeDirty is true; a false value never clears an
     * existing dirty flag.
     */
    public void setLoudness(int vol, boolean changeDirty) {
        if (!dirty && changeDirty) {
            this.dirty = changeDirty;
        }
        this.loudness = vol;
    }

    /**
     * Not marked dirty; ANY throws via statusCode.
     */
    public void setStatus(ChannelStatus status) {
        this.status = statusCode(status);
    }

    public void setName(String name) {
        if (!this.dirty) {
            this.dirty = true;
        }
        this.name = name;
    }

    /**
     * Not marked dirty; saveShowInUi is what persists it.
     */
    public void setShowInUi(boolean showInUi) {
        this.showInUi = showInUi;
    }

    public boolean isShowInUi() {
        return showInUi;
    }

    @SuppressWarnings("unused")
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the count without marking the channel dirty.
     */
    @SuppressWarnings("WeakerAccess")
    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setUrl(String url) {
        if (!this.dirty) {
            this.dirty = true;
        }
        this.url = url;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    /**
     * Adds to the running total and marks the channel dirty for the next flush.
     */
    @SuppressWarnings("unused")
    public void addWatchSeconds(int w) {
        this.watchSeconds += w;
        if (!dirty) {
            dirty = true;
        }
    }

    public int getWatchSeconds() {
        return watchSeconds;
    }

    /**
     * Marks the channel dirty, so the new count reaches the database on the next flush.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void incrementPlayCount() {
        playCount++;
        if (!dirty) {
            dirty = true;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getTranslation() {
        // A null or empty trans falls back to the name.
        return (null == this.trans || "".equals(this.trans)) ? this.name : this.trans;
    }

    public String getUrl() {
        return url;
    }

    public String getSite() {
        return site;
    }

    public int getId() {
        return id;
    }

    public int getLoudness() {
        return loudness;
    }

    /**
     * String conversions of a Channel show its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
