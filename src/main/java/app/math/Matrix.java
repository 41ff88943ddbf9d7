package app.math;

/**
 * A table of whole numbers, read and written by row and column.
 */
public class Matrix {

    private final int[][] cells;

    public Matrix(int rows, int columns) {
        this.cells = new int[rows][columns];
    }

    public int get(int row, int column) {
        return cells[row][column];
    }

    public void set(int row, int column, int value) {
        cells[row][column] = value;
    }
}
