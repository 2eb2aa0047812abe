/**
 * One board cell, by column and row, as countConnected records it in the CellStack.
 */
public class Cell {
    public int col;
    public int row;

    public Cell(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
