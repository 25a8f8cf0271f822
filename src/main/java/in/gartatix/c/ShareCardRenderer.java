/*
 * Renders and caches one square share image: a black card with the logo drawable centred near the
 * top and two blocks of centred text stacked upward from the bottom edge, English lines lowest and
 * Gurmukhi lines above them. The single cached bitmap lives on a lazily created instance.
 * getShareImage reuses it unless asked to recreate, and recycle frees it. Each text block is sized
 * by growing the paint from 12 in steps of 4 until its longest line reaches 1.5 times the logo
 * width, capped just above 100.
 */
package in.gartatix.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import in.gartatix.keertan.R;

public class ShareCardRenderer {
    private static volatile ShareCardRenderer instance;
    private Bitmap bitmap;

    /**
     * With recreate true, the old bitmap is recycled before redrawing, so any holder of the
     * previous Bitmap must stop using it.
     */
    public static Bitmap getShareImage(Context context, boolean recreate) {
        ShareCardRenderer instance = getInstance();
        if (instance.bitmap != null) {
            if (!recreate) {
                return instance.bitmap;
            }
            instance.bitmap.recycle();
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The side is two inches in pixels: at 320 dpi it is 640, Padding is 24, and the logo box
        // spans 240 to 400 across and 24 to 184 down.
        int sideLen = 2 * dm.densityDpi;
        instance.bitmap = Bitmap.createBitmap(sideLen, sideLen, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(instance.bitmap);
        canvas.drawColor(Color.BLACK);
        Drawable logo = context.getResources().getDrawable(R.drawable.gt, null);
        final int Padding = 3 * dm.densityDpi / 40;
        int wid = Math.min(160, sideLen);
        Rect r = new Rect((sideLen - wid) / 2, Padding, (sideLen + wid) / 2, wid + Padding);
        logo.setBounds(r);
        logo.draw(canvas);

        // Drawn bottom up, so the first entry lands lowest on the card and the last highest.
        String [] lines = new String [] {
                "be realized with the Grace of the Guru.",
                "beyond birth, death; self-Existant; can",
                "is without fear, enmity; is Immortal,",
                "with True Name; He is The Doer;",
                "There is only One God, the Creator",
        };
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        float size = 12;
        paint.setTextSize(size);
        // The reference line is the longest by character count, not by measured width.
        String line0 = lines[0];
        for (String l : lines) {
            if (l.length() > line0.length()) {
                line0 = l;
            }
        }
        paint.getTextBounds(line0, 0, line0.length(),r );
        //noinspection NumericOverflow
        while (r.width() < 3 * wid / 2) {
            size += 4;
            paint.setTextSize(size);
            paint.getTextBounds(line0, 0, line0.length(),r );
            if (paint.getTextSize() > 100) {
                break;
            }
        }
        paint.setTextSize(size);
        // render lines from the bottom up
        int vert = sideLen;
        for (String s : lines) {
            paint.getTextBounds(s, 0, s.length(),r );
            // drawText takes a baseline, so each line moves up by its own height plus a quarter of
            // Padding before drawing.
            vert -= Math.abs(r.height()) + Padding / 4;
            canvas.drawText(s, sideLen / 2, vert,  paint);
        }
        // vert carries on from the English block, so these lines sit above it with half-Padding
        // gaps.
        lines = new String [] {
                "ਅਜੂਨੀ ਸੈਭੰ ਗੁਰ ਪ੍ਰਸਾਦਿ ॥",
                "ਨਿਰਭਉ ਨਿਰਵੈਰੁ ਅਕਾਲ ਮੂਰਤਿ",
                "ੴ ਸਤਿ ਨਾਮੁ ਕਰਤਾ ਪੁਰਖੁ",
        };
        // Resets the paint from the English block's size so both blocks are measured from 12.
        paint.setTextSize(12);
        line0 = lines[0];
        for (String l : lines) {
            if (l.length() > line0.length()) {
                line0 = l;
            }
        }
        paint.getTextBounds(line0, 0, line0.length(),r );
        size = 12;
        while (r.width() < 3 * wid / 2){
            paint.setTextSize(paint.getTextSize() + 4);
            paint.getTextBounds(line0, 0, line0.length(),r );
            size = paint.getTextSize();
            if (size > 100) {
                break;
            }
        }
        paint.setTextSize(size);
        for (String s : lines) {
            paint.getTextBounds(s, 0, s.length(),r );
            vert -= Math.abs(r.height()) + Padding / 2;
            canvas.drawText(s, sideLen / 2, vert,  paint);
        }
        return instance.bitmap;
    }

    /**
     * Drops the instance only when it held a bitmap; the next getShareImage then builds a fresh
     * one.
     */
    public static void recycle() {
        if (instance != null) {
            if (instance.bitmap != null) {
                instance.bitmap.recycle();
                instance.bitmap = null;
                instance = null;
            }
        }
    }

    /**
     * Double-checked locking on the volatile field, creating the instance on first use.
     */
    private static ShareCardRenderer getInstance() {
        if (instance == null) {
            synchronized (ShareCardRenderer.class) {
                if (instance == null) {
                    instance = new ShareCardRenderer();
                }
            }
        }
        return instance;
    }

}
