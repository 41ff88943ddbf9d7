package pages;

/**
 * A page that can reload what it shows.
 */
public interface RefreshablePage {
    void refresh();
}
