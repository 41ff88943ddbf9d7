/*
 * Accepts a float text size through a single setter.
 */
package app.promise;

public interface TextSizeTarget
{
    void setTextSize(float size);
}
