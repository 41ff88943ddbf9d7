/*
 * Wraps one non-null Drawable as a Glide Resource. initialize warms the bitmap of a BitmapDrawable
 * or the first frame of a GifDrawable and leaves other drawable types alone. get hands out a fresh
 * drawable from the constant state when one exists. Subclasses supply size, recycling and resource
 * class.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableWrapper implements Resource<Drawable>, Initializable
{
    protected final Drawable drawable;

    public DrawableWrapper(Drawable drawable)
    {
        this.drawable = (Drawable) Preconditions.checkNotNull(drawable);
    }

    // Prepares the underlying bitmap for drawing ahead of time.
    @Override
    public void initialize()
    {
        if(drawable instanceof BitmapDrawable)
        {
            ((BitmapDrawable)drawable).getBitmap().prepareToDraw();
        }
        else if(drawable instanceof GifDrawable)
            ((GifDrawable)drawable).getFirstFrame().prepareToDraw();
    }

    @Override
    public final Drawable get()
    {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a ConstantState the one shared instance is returned, so bounds or alpha set by
        // one user reach every other user.
        return constantState == null ? drawable : constantState.newDrawable();
    }
}
