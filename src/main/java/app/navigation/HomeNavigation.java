package app.navigation;

/**
 * The host of the home pages: opens the internal links their messages hold ("projectPage",
 * "storage_qcm_page", "#refresh", "#select", "settings:" routes).
 */
public interface HomeNavigation {
    void onInternalLink(String path);
}
