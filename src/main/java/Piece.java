/**
 * A waiting piece of the next set: its position in pixels and its colour.
 */
public class Piece {
    public int x;
    public int y;
    public int color;

    public Piece(int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
