package formatting;

import java.text.NumberFormat;

/**
 * Numbers as shown to the user, grouped in the device's locale ("1,000").
 */
public final class NumberFormats {
    private NumberFormats() {
    }

    public static String format(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }
}
