package resolver;

/**
 * Maps a URL to another form (a local path or cache file name); null when it has none.
 */
public interface UrlResolver {
    String resolve(String url);
}
