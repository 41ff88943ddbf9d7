package contracts;

/**
 * Opens a link outside the player (with the launcher the player was started with).
 */
public interface ExternalLauncher {
    /**
     * @return false when there is no launcher or it failed
     */
    boolean startExternal(String uri);
}
