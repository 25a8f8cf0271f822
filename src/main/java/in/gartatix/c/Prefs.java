package in.gartatix.c;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static SharedPreferences getPrefs(Context ctx) {
        // The file is "gartatix.xml" and is private to this app.
        return ctx.getSharedPreferences("gartatix.xml", Context.MODE_PRIVATE);
    }
}
