/*
 * Describes a grid with start and end nodes, row and column access, and fill checks.
 */
package app.grid;

import app.node.Node;

public interface Grid
{
    Node getStart();
    Node getEnd();
    int length();
    Iterable getRow(int y);
    Iterable getColumn(int x);
	public boolean isFull();
	public boolean isEmpty();
	public int getHeight();
}
