package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Layouts of the location picker dialog: the dialog (e0) and a location of its spinner (f0).
 */
public abstract class ContentView {

    public static int e0 = R.layout.dialog_location_picker;
    public static int f0 = R.layout.location_picker_item;
}
