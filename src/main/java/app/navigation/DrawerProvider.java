package app.navigation;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * An activity that holds a navigation drawer.
 */
public interface DrawerProvider {
    DrawerLayout getDrawerLayout();
}
