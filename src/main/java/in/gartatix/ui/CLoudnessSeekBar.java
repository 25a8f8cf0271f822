/*
 * Loudness panel: a seek bar whose progress becomes the target gain of the application's
 * LoudnessEnhancer and is saved on the current channel. show binds the enhancer and the channel,
 * labels the panel with the channel's name (its translation when Punjabi is on), loads the stored
 * loudness and makes the panel visible. hide only takes the panel out of the layout.
 */
package in.gartatix.ui;

import android.content.Context;
import android.media.audiofx.LoudnessEnhancer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import in.gartatix.c.Channel;
import in.gartatix.comm.CApp2;
import in.gartatix.keertan.MainActivity;
import in.gartatix.keertan.R;

import java.util.Locale;

public class CLoudnessSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    SeekBar gainBar;
    /**
     * enhancer and channel stay null until show runs under MainActivity, and onProgressChanged
     * ignores progress until then.
     */
    LoudnessEnhancer enhancer;
    Channel channel;

    TextView dbMeter;

    public CLoudnessSeekBar(Context context) {
        this(context, null);
    }

    public CLoudnessSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CLoudnessSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CLoudnessSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflate(context, R.layout.bar_loudness_seek, this);

        gainBar = findViewById(R.id.seekbar_gain);
        // LoudnessEnhancer gain is in millibels, so 0 to 4000 covers 0 to +40 dB; the bar has no
        // negative range.
        gainBar.setMax(4000);
        gainBar.setOnSeekBarChangeListener(this);

        setOrientation(VERTICAL);

        dbMeter = findViewById(R.id.seekbar_dbmeter);
    }

    public void show() {
        Context ctx = getContext();

        if (ctx instanceof MainActivity) {
            CApp2 app = (CApp2)((MainActivity)ctx).getApplication();

            enhancer = app.getLoudnessEnhancer();
            channel = app.getCurrentChannel();

            ((TextView)findViewById(R.id.audio_enhancement_channel_name)).setText(
                    String.format(
                            Locale.ENGLISH,
                            "for channel: %s",
                            app.isPunjabi() ? channel.getTranslation() : channel.getName().toUpperCase()
                    )
            );

            // setProgress calls onProgressChanged (with fromUser false) only when the value
            // actually changes, so a new enhancer is given the stored gain here as well. Both
            // happen before the panel becomes visible.
            gainBar.setProgress(channel.getLoudness());
            onProgressChanged(gainBar, gainBar.getProgress(), false);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The enhancer and channel stay bound after hiding, so the last gain remains in effect.
     */
    public void hide() { setVisibility(View.GONE); }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (enhancer != null) {
            enhancer.setTargetGain(i);
            // Integer division truncates to whole decibels: progress 1250 shows "+12 db".
            dbMeter.setText(String.format(Locale.ENGLISH, "%+d db", i/100));
            // The channel receives the value together with whether the user moved the bar.
            channel.setLoudness(i, b);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
