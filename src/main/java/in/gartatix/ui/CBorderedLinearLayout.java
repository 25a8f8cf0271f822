/*
 * LinearLayout that paints a border: an opaque, light-coloured rectangle stroked 4 pixels wide,
 * drawn in onDraw with a Paint that the constructor sets up once.
 */
package in.gartatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CBorderedLinearLayout extends LinearLayout {

    Paint paint;

    public CBorderedLinearLayout(Context context) {
        this(context, null);
    }

    public CBorderedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBorderedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CBorderedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // ViewGroups skip onDraw by default, so without this the border would never be drawn.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setARGB(0xff, 0xef, 0xef, 0xee);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = canvas.getClipBounds();

        // The stroke is centred on the rectangle's edge, so at width 4 it covers 2 to 6 pixels in
        // from each side. For clip bounds 0,0,200,100 the rectangle is 4,4,196,96.
        canvas.drawRect(new Rect(4, 4, r.right-4, r.bottom-4), paint);
    }
}
