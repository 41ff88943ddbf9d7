package core;

/**
 * What a page of a pager hears from its host: shown, hidden, and the back key (true when the page
 * handled it).
 */
public interface PageListener {
    void onPageShown();

    void onPageHidden();

    boolean onBackPressed();
}
