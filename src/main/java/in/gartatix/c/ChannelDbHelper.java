/*
 * Creates and rebuilds the SQLite schema that stores channels and their links, through one helper
 * object shared by the whole process. onCreate builds the channels table, seeds three placeholder
 * custom channels, then creates the links table. Any schema version change, up or down, drops both
 * tables and reruns onCreate, so all stored rows are lost.
 */
package in.gartatix.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.gartatix.a.ChannelStatus;
import in.gartatix.a.ChannelType;

import java.util.Locale;

public class ChannelDbHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built helper.
     */
    private static volatile ChannelDbHelper instance = null;

    private ChannelDbHelper(Context context) {
        // A database file written under a different version number than 4 goes through onUpgrade
        // or onDowngrade when it is opened.
        super(context, "channels.db", null, 4);
    }

    public static ChannelDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ChannelDbHelper.class) {
                if (instance == null) {
                    // Holds the application context, so the shared helper never keeps an activity
                    // alive.
                    instance = new ChannelDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters, because the INSERT statements below fill rows by position and not
        // by column name.
        String dsl = String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER)",
                "channels", "_id",
                "site", "name", "url", "loudness",
                "channel_type", "status", "playcount", "watchseconds", "sortdeforder",
                "trans", "flags", "show_in_ui");
        db.execSQL(dsl);
        // The three seed rows use ids 1 to 3, and their sortdeforder values are the three largest
        // int values, so they fall after every row with a smaller value when ordered by that
        // column.
        dsl = String.format(Locale.ENGLISH, "INSERT INTO %s VALUES (%d, '%s', '%s', '', 0, %d, %d, 0, 0, %d, '%s', %d, %d)",
                "channels", 1, "channel.1", "Tap to customize...", Channel.channelTypeCode(ChannelType.CUSTOM), Channel.statusCode(ChannelStatus.OBSOLETE), 0x7FFFFFFD, "", 0, 1);
        db.execSQL(dsl);
        dsl = String.format(Locale.ENGLISH, "INSERT INTO %s VALUES (%d, '%s', '%s', '', 0, %d, %d, 0, 0, %d, '%s', %d, %d)",
                "channels", 2, "channel.2", "Tap to customize...", Channel.channelTypeCode(ChannelType.CUSTOM), Channel.statusCode(ChannelStatus.OBSOLETE), 0x7FFFFFFE, "", 0, 1);
        db.execSQL(dsl);
        dsl = String.format(Locale.ENGLISH, "INSERT INTO %s VALUES (%d, '%s', '%s', '', 0, %d, %d, 0, 0, %d, '%s', %d, %d)",
                "channels", 3, "channel.3", "Tap to customize...", Channel.channelTypeCode(ChannelType.CUSTOM), Channel.statusCode(ChannelStatus.OBSOLETE), 0x7FFFFFFF, "", 0, 1);
        db.execSQL(dsl);
        // fkchannel holds a channel _id, but no foreign key constraint is declared.
        dsl = String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0)",
                "links", "_id", "fkchannel", "site", "name", "plays");
        db.execSQL(dsl);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the upgrade path, so a downgrade also wipes and reseeds both tables.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS links");
        onCreate(db);
    }
}
