package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Menus {
    public static int menu_reader = R.menu.menu_reader;
    public static int playModes = R.menu.play_modes;
    public static int playModesWithTimer = R.menu.play_modes_with_timer;
    public static int previewer = R.menu.previewer;
    public static int settings = R.menu.settings;
    public static int tos = R.menu.tos;
}
