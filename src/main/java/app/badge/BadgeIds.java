package app.badge;

/**
 * The id is not final. Attaching and lookup both read its value at call time, so they must see the
 * same value.
 */
public abstract class BadgeIds {
    /**
     * Layer id under which the badge is stored in a badged LayerDrawable.
     */
    public static int badgeId = 2131296501;
}
