/*
 * A text badge that shows a non-negative count, hiding itself at zero; its Factory creates
 * instances with the stored shape and colors.
 */
package app.badge;

public class CountBadge extends TextBadge {
    private int count = 0;

    public CountBadge(BadgeShape shape, int backgroundColor, int textColor) {
        super(shape, backgroundColor, textColor);

    }


    public final void setCount(int count) {

        if (count < 0)
            throw new IllegalArgumentException("must be 0 <= count");

        if (this.count != count) {
            this.count = count;
            // Zero clears the text, and TextBadge.draw skips empty text, so a count of 0 draws
            // nothing.
            setText(count == 0 ? null : String.valueOf(count));
        }
    }


    public static final class Factory extends Builder {

        public Factory(BadgeShape shape, int backgroundColor, int textColor) {
            super(shape, backgroundColor, textColor);
        }

        @Override
        public CountBadge provide() {
            return new CountBadge(shape, backgroundColor, textColor);
        }
    }
}
