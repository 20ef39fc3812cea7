/**
 * A plain holder of a position, a count and a flag. All fields are public and mutable.
 */
public final class Cursor {

	public int x;
	public int y;

	public int count;
	public boolean flag;

	public Cursor(int x, int y, int count, boolean flag) {
		this.x = x;
		this.y = y;
		this.count = count;
		this.flag = flag;
	}
}
