package text;

import com.quasatro.quizzer.core.R;

import app.cache.MemoryCache;
import utils.StringUtils;

/**
 * Entities held in memory (a FlagStore of the entities a repository edits, kept until the app
 * stops), the text of a message made ready for HTML (its characters as entity references, its
 * line breaks as line breaks), and the home screen's menu.
 */
public class EntityRef extends MemoryCache {

    public static int menu_home = R.menu.menu_home;

    public EntityRef() {
        super();
    }

    /** The text as HTML: &, <, >, quotes escaped and each line break a <br/>; null for null. */
    public static String resolve(String text) {
        if (text == null)
            return null;
        return StringUtils.escapeHtml(text).replace("\r\n", "<br/>").replace("\n", "<br/>");
    }
}
