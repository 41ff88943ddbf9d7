package app.node;

/**
 * A cell of a Grid (its start or end point).
 */
public interface Node {
}
