package app.results;

import com.quasatro.core.utils.PayLoad;

/**
 * The texts of a result dialog ({@link ResultDialogFactory}), by id: 20 heading, 21 test label,
 * 22 subheading, 23 replay, 24 footer, 25/26 correction labels; a null text is left out.
 */
public interface ResultDialog {

    interface TextProvider {
        String getText(int id, PayLoad payLoad);
    }
}
