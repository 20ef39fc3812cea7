/**
 * A segment from (x, y) to (end, y) when horizontal, or to (x, end) otherwise. All fields are
 * public and mutable.
 */
public final class Cursor {

	public int x;
	public int y;

	public int end;
	public boolean horizontal;

	public Cursor(int x, int y, int end, boolean horizontal) {
		this.x = x;
		this.y = y;
		this.end = end;
		this.horizontal = horizontal;
	}
}
