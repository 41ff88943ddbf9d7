package app.cache;

/**
 * Three values carried together: a picked uri with its grant flags and persist result, a
 * progress host with its message and delay, a period's year, month and day. As a dialog's custom
 * button it also carries the button's id (which), text and position (index).
 */
public class ButtonSpec<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    /** As a custom dialog button: the id passed to the button listeners. */
    public int which;
    /** As a custom dialog button: its text. */
    public String text;
    /** As a custom dialog button: its position among the buttons, null for after them. */
    public Integer index;

    public ButtonSpec(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> ButtonSpec<A, B, C> of(A first, B second, C third) {
        return new ButtonSpec<>(first, second, third);
    }

    public static <A, B, C> ButtonSpec<A, B, C> create(A first, B second, C third) {
        return new ButtonSpec<>(first, second, third);
    }
}
