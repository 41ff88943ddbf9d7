/*
 * Declares symbol and fill characters, a grid comparison and a priority.
 */
package app.grid;

public interface GlyphSource
{
    char getSymbol();
    char getFill();
    int compare(Grid g1, Grid g2);
    int getPriority();
}
