/**
 * A piece in flight. x and y are pixels; fixedX and fixedY hold the same position in 1/256
 * pixel, and speed is taken off fixedY every frame.
 */
public class FallingPiece {
    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int speed;
    public int color;
    public boolean landed;

    public FallingPiece(int x, int y, int speed, int color) {
        this.x = x;
        this.y = y;
        this.fixedX = x * 256;
        this.fixedY = y * 256;
        this.speed = speed;
        this.color = color;
    }

    /**
     * Adds the fixed-point deltas and updates x and y at once, since rotation tests the cells
     * right after moving.
     */
    public void move(int dx, int dy) {
        fixedX += dx;
        fixedY += dy;
        x = fixedX / 256;
        y = fixedY / 256;
    }
}
