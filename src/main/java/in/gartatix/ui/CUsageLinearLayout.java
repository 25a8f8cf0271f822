/*
 * Switch that controls whether usage statistics are shown, inflated from bar_usage_display. Under
 * MainActivity, the constructor loads the stored flag into showStats and the switch. Each toggle
 * stores the new value and updates showStats, which getShowStats returns to callers.
 */
package in.gartatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import in.gartatix.c.Prefs;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

public class CUsageLinearLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Stays false when MainActivity does not host the view, because the preference is read only in
     * that case.
     */
    boolean showStats;

    public CUsageLinearLayout(Context context) {
        this(context, null);
    }

    public CUsageLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CUsageLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CUsageLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflate(context, R.layout.bar_usage_display, this);
        setOrientation(VERTICAL);

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity)context;

            Switch sw = findViewById(R.id.sw_show_stats);

            // Statistics are shown when nothing has been stored yet.
            showStats = Prefs.getPrefs(activity).getBoolean(activity.getString(R.string.shared_pref_show_stats_sw), true);

            // The listener is attached after the initial check, so loading does not write
            // preferences.
            sw.setChecked(showStats);
            sw.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Returns the cached value and does not re-read preferences.
     */
    public boolean getShowStats() {
        return showStats;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Context ctx = getContext();

        if (ctx instanceof MainActivity) {
            MainActivity activity = (MainActivity)ctx;
            SharedPreferences.Editor prefsE = Prefs.getPrefs(activity).edit();

            prefsE.putBoolean(activity.getString(R.string.shared_pref_show_stats_sw), b);

            prefsE.apply();

            showStats = b;
        }
    }
}
