// Stand-in for it.beppi.tristatetogglebutton_library.TriStateToggleButton (not served by any registry
// here): a switch with three positions (off, mid, on); a tap moves it to the next one and tells the
// OnToggleChanged listener. With app:tbMidSelectable="false" a tap from off goes straight to on.
package it.beppi.tristatetogglebutton_library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TriStateToggleButton extends View {
    public enum ToggleStatus { off, mid, on }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private ToggleStatus status = ToggleStatus.off;
    private OnToggleChanged listener;
    private final boolean midSelectable;

    public TriStateToggleButton(Context context) { this(context, null); }

    public TriStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        midSelectable = attrs == null || attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "tbMidSelectable", true);
        setClickable(true);
        setOnClickListener(v -> {
            setToggleStatus(status == ToggleStatus.off && !midSelectable ? ToggleStatus.on : ToggleStatus.values()[(status.ordinal() + 1) % 3]);
            if (listener != null) listener.onToggle(status, status == ToggleStatus.on, status.ordinal());
        });
    }

    public ToggleStatus getToggleStatus() { return status; }

    public void setToggleStatus(ToggleStatus status) { this.status = status; invalidate(); }

    public void setOnToggleChanged(OnToggleChanged listener) { this.listener = listener; }

    /**
     * The animate flag is ignored, so the status changes at once, whereas the library can animate
     * the thumb's move.
     */
    public void setToggleOff(boolean animate) { setToggleStatus(ToggleStatus.off); }

    public void setToggleMid(boolean animate) { setToggleStatus(ToggleStatus.mid); }

    public void toggleOn() { setToggleStatus(ToggleStatus.on); }

    public void toggleOff() { setToggleOff(true); }

    public void toggleMid() { setToggleMid(true); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (56 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), r = h / 2;
        track.set(0, 0, getWidth(), h);
        paint.setColor(status == ToggleStatus.on ? 0xFF4CAF50 : status == ToggleStatus.mid ? 0xFFBDBDBD : 0xFFE0E0E0);
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        float cx = r + (getWidth() - h) * status.ordinal() / 2f;
        canvas.drawCircle(cx, r, r * .8f, paint);
    }

    public interface OnToggleChanged {
        void onToggle(ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue);
    }
}
