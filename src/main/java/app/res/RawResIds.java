/*
 * Holds integer IDs as public, non-final static fields. The numbered ones are literals, and the
 * named ones copy R.menu entries during class initialization, so this class serves menu resources
 * as well as the raw literals.
 */
package app.res;

import com.quasatro.quizzer.core.R;

public abstract class RawResIds {

    public static int raw1 = 2131623938;
    public static int raw2 = 2131623951;
    public static int raw3 = 2131623952;
    public static int raw4 = 2131623953;
    public static int raw5 = 2131623954;
    public static int raw6 = 2131623955;
    public static int raw7 = 2131623956;
    public static int raw8 = 2131623957;
    public static int raw9 = 2131623958;
    public static int raw10 = 2131623965;

    // Named resources read by callers: values from aapt's R.
    public static int audioMenu = R.menu.audio_menu;
    public static int item_menu = R.menu.item_menu;
    public static int menu_editor = R.menu.menu_editor;
    public static int menu_image = R.menu.menu_image;
    public static int menu_image_empty = R.menu.menu_image_empty;
    public static int menu_sound = R.menu.menu_sound;
    public static int policyPopupMenu = R.menu.policy_popup_menu;
    // End of named resources.
}
