package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import d4.j_2;

import j3.r_2;
import j3.v_2;

import app.gif.decode.c_2;

/**
 * Holds one drawable and hands out copies of it.
 */
public abstract class DrawableWrapper implements v_2, r_2
{
    protected final Drawable drawable;

    public DrawableWrapper(Drawable drawable)
    {
        this.drawable = (Drawable) j_2.d(drawable);
    }

    // Prepares the underlying bitmap for drawing ahead of time.
    @Override
    public void a()
    {
        // Drawables of any other type are left alone.
        if(drawable instanceof BitmapDrawable)
        {
            ((BitmapDrawable)drawable).getBitmap().prepareToDraw();
        }
        else if(drawable instanceof c_2)
            ((c_2)drawable).e().prepareToDraw();
    }

    /**
     * Returns a new drawable from the constant state, so each caller can change bounds or alpha
     * without affecting others. Without a constant state, the same shared instance is returned.
     */
    @Override
    public final Drawable get()
    {
        Drawable.ConstantState constantState = drawable.getConstantState();
        return constantState == null ? drawable : constantState.newDrawable();
    }
}
