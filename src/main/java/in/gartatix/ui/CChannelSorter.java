/*
 * Sort-order picker for the channel list, inflated from bar_channel_sort. When MainActivity hosts
 * it, the constructor passes clicks on the manage button to the activity's onClick and checks the
 * radio button that matches the SortMode stored in preferences. Each later radio change sorts the
 * channels through the application object, stores the mode's name under the key that loadSortOrder
 * reads, and asks the activity to refresh its list.
 */
package in.gartatix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.gartatix.a.SortMode;
import in.gartatix.c.Prefs;
import in.gartatix.comm.CApp2;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

public class CChannelSorter extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    /**
     * Null unless MainActivity created the view; onCheckedChanged then does nothing.
     */
    MainActivity activity;

    public CChannelSorter(Context context) {
        this(context, null);
    }

    public CChannelSorter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CChannelSorter(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CChannelSorter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflate(context, R.layout.bar_channel_sort, this);
        setOrientation(VERTICAL);

        if (context instanceof MainActivity) {
            activity = (MainActivity) context;

            findViewById(R.id.btn_manage_channel_list).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onClick(view);
                }
            });

            // The button is checked here, before the group's listener is attached below, so
            // restoring the saved choice neither re-sorts nor rewrites preferences.
            int radioButtonId;

            // LISTENTIME and HITS have their own buttons; NONE and any other mode select the
            // default button.
            switch (loadSortOrder(activity)) {
                case LISTENTIME:
                    radioButtonId = R.id.as_watchtime;
                    break;
                case HITS:
                    radioButtonId = R.id.as_hits;
                    break;
                default:
                    radioButtonId = R.id.as_default;
                    break;
            }

            ((RadioButton) findViewById(radioButtonId)).setChecked(true);
        }

        ((RadioGroup)findViewById(R.id.rbg_sort)).setOnCheckedChangeListener(this);
    }

    public static SortMode loadSortOrder(MainActivity activity) {
        // The stored value is a SortMode name written by onCheckedChanged. With no entry NONE is
        // used, and a string that is not a constant's name makes valueOf throw
        // IllegalArgumentException.
        return SortMode.valueOf(Prefs.getPrefs(activity)
                .getString(activity.getString(R.string.shared_pref_fav_timer_sort_order_radiobutton), SortMode.NONE.name())
        );
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // RadioGroup reports -1 when its check is cleared, and then there is nothing to sort or
        // save.
        if (-1 == i) return;

        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();

        if (activity != null) {
            CApp2 app = (CApp2)activity.getApplication();
            SharedPreferences.Editor prefs = Prefs.getPrefs(activity).edit();

            // Each button sorts by one mode and stores that same mode's name; any id other than
            // the three throws.
            switch (checkedRadioButtonId) {
                case R.id.as_default:
                    app.sortChannels(SortMode.NONE);
                    prefs.putString(
                            activity.getString(R.string.shared_pref_fav_timer_sort_order_radiobutton),
                            SortMode.NONE.name()
                    );
                    break;
                case R.id.as_watchtime:
                    app.sortChannels(SortMode.LISTENTIME);
                    prefs.putString(
                            activity.getString(R.string.shared_pref_fav_timer_sort_order_radiobutton),
                            SortMode.LISTENTIME.name()
                    );
                    break;
                case R.id.as_hits:
                    app.sortChannels(SortMode.HITS);
                    prefs.putString(
                            activity.getString(R.string.shared_pref_fav_timer_sort_order_radiobutton),
                            SortMode.HITS.name()
                    );
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            // apply writes to disk asynchronously, and the refresh follows the in-memory sort
            // rather than that write.
            prefs.apply();
            activity.refreshChannelList(true);
        }
    }
}
