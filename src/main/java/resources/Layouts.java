package resources;

/**
 * Layout ids that callers read by name. The layouts come with the screens that inflate them.
 */
public abstract class Layouts {
}
