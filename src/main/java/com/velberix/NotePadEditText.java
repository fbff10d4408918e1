package com.velberix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText that draws a 1 dp ruled line under every text line, like notepad paper.
 */
public class NotePadEditText extends EditText {

    private Rect mRect;

    public NotePadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int height = getHeight();
        int line_height = getLineHeight();

        // Enough lines fill the visible height even when there is little text; more lines are
        // drawn when the text runs longer. For example, a 300 px view with 30 px lines gives 10.
        int count = height / line_height;

        if (getLineCount() > count)
            count = getLineCount();

        Rect r = mRect;

        // The baseline of the first line is where the first rule starts; r receives that line's
        // bounds, whose right edge sets the rule width.
        int baseline = getLineBounds(0, r);

        Context context = this.getContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // One dp in pixels, used as the rule thickness; for example, 2 on a density of 2.0. Below
        // a density of 1.0 it is kept at one pixel, as a bitmap cannot be scaled to height 0.
        float px = Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));

        Bitmap bm_large = BitmapFactory.decodeResource(context.getResources(), R.drawable.text_line_only);
        // The bitmap is decoded and scaled again on every draw.
        Bitmap bm_small = Bitmap.createScaledBitmap(bm_large, r.right, (int)px, false);

        Drawable linedrawable = new BitmapDrawable(context.getResources(), bm_small);

        // Draw one ruled line under each text line
        int i;
        for (i = 0; i < count; i++) {

            linedrawable.setBounds(0, baseline, (r.right - r.left), baseline + (int)px);
            linedrawable.draw(canvas);

            baseline += getLineHeight();

        }
        // The text is drawn after the lines so the rules stay behind it.
        super.onDraw(canvas);
    }
}
