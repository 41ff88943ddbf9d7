package base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quasatro.quizzer.core.R;

/**
 * The base of the editor and player screens. Once the content is set it runs the screen's setup
 * in order: configure (its drawer: id, title, listener, enabled), bind its views, init them (the
 * toolbar), attach the listeners, load the content. The hooks have two names each (the editor's
 * and the player's): a screen overrides the ones it uses. The toolbar of the layout (id toolbar)
 * becomes the action bar when the window has none.
 */
public class BaseActivity extends AppCompatActivity {

    /** The screen's drawer (a DrawerLayout of the content): how it is set up, and its state. */
    public static class DrawerConfig {
        int drawerId;
        int mode;
        int titleRes;
        CharSequence title;
        boolean homeVisible = true;
        boolean drawerEnabled = true;
        DrawerLayout.DrawerListener listener;
        DrawerLayout drawerLayout;
        android.app.Activity owner;

        /** Once the content is set, the drawer is found (and attached) at once. */
        public void setDrawerId(int drawerId) {
            this.drawerId = drawerId;
            View drawer = owner != null && drawerId != 0 ? owner.findViewById(drawerId) : null;
            if (drawer instanceof DrawerLayout)
                attach((DrawerLayout) drawer);
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        public void setHomeVisible(boolean homeVisible) {
            this.homeVisible = homeVisible;
        }

        /** A disabled drawer cannot be opened by a swipe (the screen may still open it). */
        public void setDrawerEnabled(boolean enabled) {
            this.drawerEnabled = enabled;
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        public void setListener(DrawerLayout.DrawerListener listener) {
            this.listener = listener;
        }

        /** The title shown while the drawer is open. */
        public String getTitlePrefix() {
            if (title != null)
                return title.toString();
            if (titleRes != 0 && drawerLayout != null)
                return drawerLayout.getContext().getString(titleRes);
            return "";
        }

        public DrawerLayout getDrawerLayout() {
            return drawerLayout;
        }

        public boolean isOpen() {
            return drawerLayout != null && drawerLayout.isOpen();
        }

        public boolean isDrawerOpen() {
            return isOpen();
        }

        public void openDrawer(int gravity) {
            if (drawerLayout != null)
                drawerLayout.openDrawer(gravity);
        }

        public void closeDrawer() {
            if (drawerLayout != null)
                drawerLayout.closeDrawers();
        }

        public void closeDrawers() {
            closeDrawer();
        }

        /** Closes the drawer when open, else opens it (at the end side). */
        public void toggleDrawer() {
            if (isOpen())
                closeDrawer();
            else
                openDrawer(Gravity.END);
        }

        public void addDrawerListener(DrawerLayout.DrawerListener listener) {
            if (drawerLayout != null)
                drawerLayout.addDrawerListener(listener);
        }

        void attach(DrawerLayout layout) {
            if (drawerLayout != null && listener != null)
                drawerLayout.removeDrawerListener(listener);
            this.drawerLayout = layout;
            if (layout == null)
                return;
            if (listener != null)
                layout.addDrawerListener(listener);
            setDrawerEnabled(drawerEnabled);
        }
    }

    /** The editor's name of the drawer configuration. */
    public static class Config extends DrawerConfig {
    }

    private Config config;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentSet();
    }

    private void onContentSet() {
        config = new Config();
        config.owner = this;
        onConfigure(config);
        configureDashBoard(config);
        View drawer = config.drawerId != 0 ? findViewById(config.drawerId) : null;
        config.attach(drawer instanceof DrawerLayout ? (DrawerLayout) drawer : null);
        if (getSupportActionBar() == null) {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar instanceof Toolbar)
                setSupportActionBar((Toolbar) toolbar);
        }
        onBindViews();
        findViews();
        onInitViews();
        setupToolbar();
        onAttachListeners();
        setupListeners();
        onLoadContent();
        initTest();
    }

    /** The drawer of the screen (null before the content is set). */
    public DrawerConfig getDrawerConfig() {
        return config;
    }

    public DrawerConfig getDrawer() {
        return config;
    }

    /** The root view of the screen's content. */
    public View getRootView() {
        ViewGroup content = findViewById(android.R.id.content);
        return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : content;
    }

    // ---- the setup steps, in order (editor name, player name) ----

    protected void onConfigure(Config config) {
    }

    protected void configureDashBoard(DrawerConfig drawerConfig) {
    }

    protected void onBindViews() {
    }

    protected void findViews() {
    }

    protected void onInitViews() {
    }

    protected void setupToolbar() {
    }

    protected void onAttachListeners() {
    }

    protected void setupListeners() {
    }

    protected void onLoadContent() {
    }

    protected void initTest() {
    }
}
