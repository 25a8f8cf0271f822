/*
 * Language toggle inflated from bar_language. Under MainActivity, the constructor reads the stored
 * Punjabi flag, hands it to the application object and sets the switch. Each later toggle writes
 * the new value back to preferences and to the application object.
 */
package in.gartatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import in.gartatix.c.Prefs;
import in.gartatix.comm.CApp2;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

/**
 * Switch for the Punjabi-language setting. The value is kept both in preferences and in CApp2 via
 * setPunjabi.
 */
public class CLangLinearLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public CLangLinearLayout(Context context) {
        this(context, null);
    }

    public CLangLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CLangLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CLangLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflate(context, R.layout.bar_language, this);
        setOrientation(VERTICAL);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity)context;

            Switch sw = findViewById(R.id.sw_lang);

            // Punjabi is off when no value has been stored.
            boolean punjabi = Prefs.getPrefs(activity).getBoolean(activity.getString(R.string.shared_pref_lang_punjabi), false);

            ((CApp2)activity.getApplication()).setPunjabi(punjabi);

            // The switch is checked before its listener is attached, so loading the stored state
            // does not write it back.
            sw.setChecked(punjabi);
            sw.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Context ctx = getContext();

        // Outside MainActivity a toggle changes only the switch itself, and nothing is stored.
        if (ctx instanceof MainActivity) {
            MainActivity activity = (MainActivity)ctx;
            SharedPreferences.Editor prefsE = Prefs.getPrefs(activity).edit();

            prefsE.putBoolean(activity.getString(R.string.shared_pref_lang_punjabi), b);

            prefsE.apply();

            ((CApp2)activity.getApplication()).setPunjabi(b);
        }
    }
}
