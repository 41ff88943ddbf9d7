package resources;

/**
 * Style attribute ids. defaultStyle is the platform's editTextStyle attribute, which the theme maps to
 * the default style of text fields.
 */
public abstract class Styles {
    public static int defaultStyle = android.R.attr.editTextStyle;
}
