// Stand-in for TapTargetView's com.getkeepsafe.taptargetview.TapTargetView (not served by any
// registry here): the overlay that shows one TapTarget over a window: the screen dimmed, a coloured
// circle around the target, the target circle, and the title and description. A tap on the target,
// on the outer circle or outside it is reported to the sequence that shows it.
package com.getkeepsafe.taptargetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TapTargetView extends View {
    interface Listener {
        void onTargetClick(TapTargetView view);

        void onOuterCircleClick(TapTargetView view);

        void onTargetCancel(TapTargetView view);
    }

    final TapTarget target;
    private final Listener listener;
    private final Rect bounds;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float targetRadius;

    TapTargetView(Context context, TapTarget target, Rect bounds, Listener listener) {
        super(context);
        this.target = target;
        this.bounds = bounds;
        this.listener = listener;
        this.targetRadius = dp(target.targetRadius);
        int textColor = target.color(context, target.textColorRes, Color.WHITE);
        titlePaint.setColor(textColor);
        titlePaint.setTextSize(sp(20));
        titlePaint.setFakeBoldText(true);
        descriptionPaint.setColor(textColor);
        descriptionPaint.setAlpha(0xDD);
        descriptionPaint.setTextSize(target.descriptionTextDimenRes != -1
                ? context.getResources().getDimension(target.descriptionTextDimenRes) : sp(18));
        setClickable(true);
    }

    private float centerX() {
        return bounds.exactCenterX();
    }

    private float centerY() {
        return bounds.exactCenterY();
    }

    private float outerRadius() {
        // Sized from this view alone, as 45% of its longer side plus the target radius.
        // TapTargetView sizes its outer circle so that it reaches around both the target and the
        // text.
        return Math.max(getWidth(), getHeight()) * 0.45f + targetRadius;
    }

    /**
     * Drawn as one still frame, without TapTargetView's expand and pulse animations.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        if (target.dimColorRes != -1) {
            paint.setColor(target.color(context, target.dimColorRes, Color.BLACK));
            paint.setAlpha(0x4D);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        paint.setColor(target.color(context, target.outerCircleColorRes, Color.rgb(0x3F, 0x51, 0xB5)));
        paint.setAlpha(0xF5);
        canvas.drawCircle(centerX(), centerY(), outerRadius(), paint);
        if (!target.transparentTarget) {
            paint.setColor(target.color(context, target.targetCircleColorRes, Color.WHITE));
            paint.setAlpha(0xFF);
            canvas.drawCircle(centerX(), centerY(), targetRadius, paint);
        }
        if (target.icon != null) {
            int half = (int) (targetRadius / 2);
            target.icon.setBounds((int) centerX() - half, (int) centerY() - half, (int) centerX() + half, (int) centerY() + half);
            target.icon.draw(canvas);
        }
        int margin = (int) dp(40);
        int width = Math.max(1, getWidth() - 2 * margin);
        StaticLayout title = layout(target.title, titlePaint, width);
        StaticLayout description = layout(target.description, descriptionPaint, width);
        int textHeight = title.getHeight() + (int) dp(8) + description.getHeight();
        // The texts go below the target when it sits in the upper half, above it otherwise.
        float top = centerY() < getHeight() / 2f ? centerY() + targetRadius + dp(20) : centerY() - targetRadius - dp(20) - textHeight;
        canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + dp(8));
        description.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            double distance = Math.hypot(event.getX() - centerX(), event.getY() - centerY());
            if (distance <= targetRadius) listener.onTargetClick(this);
            else if (distance <= outerRadius()) listener.onOuterCircleClick(this);
            else if (target.cancelable) listener.onTargetCancel(this);
        }
        return true;
    }

    private static StaticLayout layout(CharSequence text, TextPaint paint, int width) {
        CharSequence value = text != null ? text : "";
        return StaticLayout.Builder.obtain(value, 0, value.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
