/**
 * Mutable fill seed: cell position (x, y) plus horizontal and vertical step directions.
 */
public class Seed {
    public int x;
    public int y;
    public int dx;
    public int dy;

    public Seed(final int x, final int y, final int dx, final int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }
}
