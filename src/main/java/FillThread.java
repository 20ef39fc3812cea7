import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FillThread extends Thread {

	private FulFill game;
	/**
	 * 0 marks an empty cell and any other value blocks the fill. Filled cells are set to 3.
	 * Neighbours at x±1 and y±1 are read without bounds checks, so empty cells must be enclosed by
	 * nonzero cells.
	 */
	private byte[][] grid;
	private Stack stack;
	private Graphics graphics;
	private byte[][] pattern;
	private int[] palette;

	/**
	 * idle is true while the queue was last found empty. finished is set only after run has
	 * released its references.
	 */
	public boolean idle;
	public boolean stopRequested;
	public boolean aborted;
	public boolean finished;

	private Vector pending;

	public FillThread(final FulFill game, final byte[][] grid, final Graphics graphics) {
		this.game = game;
		this.grid = grid;
		this.graphics = graphics;
		this.stack = new Stack();
		this.pending = new Vector(10);
		this.finished = false;
		this.stopRequested = false;
		this.idle = true;
		this.aborted = false;

		this.palette = new int[3];
		// setColor(int) takes 0xRRGGBB, so these are three levels of blue.
		this.palette[0] = 128;
		this.palette[1] = 192;
		this.palette[2] = 255;

		// Tiled every 8 pixels through x & 7 and y & 7. Entries index palette, so they must stay
		// in 0..2.
		this.pattern = new byte[][] {
				new byte[] { 0, 0, 0, 0, 0, 2, 1, 0 },
				new byte[] { 0, 0, 0, 0, 0, 2, 1, 0 },
				new byte[] { 2, 2, 2, 0, 0, 2, 2, 2 },
				new byte[] { 1, 1, 2, 1, 0, 0, 1, 1 },
				new byte[] { 0, 0, 2, 1, 0, 0, 0, 0 },
				new byte[] { 0, 0, 2, 2, 2, 2, 0, 0 },
				new byte[] { 0, 0, 0, 1, 1, 2, 1, 0 },
				new byte[] { 0, 0, 0, 0, 0, 2, 1, 0 }
		};
	}

	public void enqueue(final int x, final int y, final int dx, final int dy) {
		synchronized (this.pending) {
			this.pending.addElement(new Seed(x, y, dx, dy));
		}
	}

	public void cancel() {
		// Cancel clears the queue and stops the current fill at its next stack pop. aborted is
		// cleared when the next seed is taken.
		synchronized (this.pending) {
			// Vaciar la cola de entrada de trabajos pendientes.
			this.pending.removeAllElements();
		}
		// Abortar el trabajo actualmente en ejecución (si lo hay).
		this.aborted = true;
	}

	public final void run() {
		while (true) {
			// Comprueba si nos debemos de detener y salir.
			if (this.stopRequested) {
				break;
			}
			// Coge algún trabajo pendiente.
			if (!processNext()) {
				// No había ninguno. Será mejor detenerse durante un tiempo.
				try {
					// Polls the queue every 25 ms while there is no work.
					sleep(25);
				} catch (Exception e) {
				}
			}
		}

		// Liberar las referencias.
		this.grid = null;
		this.graphics = null;
		this.game = null;
		this.stack = null;
		this.pending = null;
		this.palette = null;
		this.pattern = null;
		this.finished = true;

	}

	private boolean processNext() {
		Seed seed;
		synchronized (this.pending) {

			// Coger la siguiente semilla
			if (this.pending.isEmpty()) {
				this.idle = true;
				return false;
			}
			// aborted is cleared under the queue lock before the seed is taken, so a cancel from
			// here on stops this seed.
			this.idle = false;
			this.aborted = false;
			seed = (Seed) (this.pending.elementAt(0));
			this.pending.removeElementAt(0);
		}
		this.game.fillableCells -= fillSpan(seed.x, seed.y, seed.dx, seed.dy);
		final int prevPercent = this.game.percentFilled;
		// Example: totalCells 1000 and fillableCells 400 give 60. totalCells must not be zero.
		final int percentFilled = 100 * (this.game.totalCells - this.game.fillableCells) / this.game.totalCells;
		this.game.percentFilled = percentFilled;

		// Actualice la puntuación teniendo en cuenta el porcentaje de relleno
		this.game.addPoints((percentFilled - prevPercent) * (percentFilled - prevPercent) >> 2);

		return true;
	}

	private final int fillSpan(int x, int y, int dx, int dy) {

		final Stack s = this.stack;
		int total = 0;

		s.push(new Seed(x, y, dx, dy));

		while (!this.aborted && !s.empty()) {
			final Seed seed = (Seed) (s.pop());
			x = seed.x;
			y = seed.y;
			dx = seed.dx;
			dy = seed.dy;
			// A seed may point at a cell another span has already filled. Such seeds are skipped.
			if (this.grid[y][x] != 0) {
				continue;
			}
			total += scanLine(x, y, dx, dy);
		}

		// Si lo han abortado vaciar la pila.
		while (!s.empty()) {
			s.pop();
		}

		return total;
	}

	/**
	 * Precondition: grid[y][x] is 0. Fills a zigzag path that runs along dy until blocked, then
	 * steps dx and turns back. It pushes seeds for the sides it passes and returns the number of
	 * cells painted.
	 */
	private final int scanLine(int x, int y, final int dx, int dy) {
		final byte[][] grid = this.grid;
		final Stack stack = this.stack;
		boolean atBorder;
		int span = 0;

		// Comprueba si la celda siguiente en la dirección dx es un borde.
		atBorder = grid[y][x + dx] != 0;

		// Rellena mientras sea posible y cuenta las celdas rellenadas.
		while (true) {

			// Marcar la celda como rellena en la rejilla y dibujar el píxel
			// con el patrón de 8x8.
			grid[y][x] = 3;
			// The Graphics object is shared, so each pixel is drawn under its lock.
			synchronized (this.graphics) {
				this.graphics.setColor(this.palette[this.pattern[y & 7][x & 7]]);
				this.graphics.drawLine(x, y, x, y);
			}
			span++;

			// Comprueba si la celda siguiente en la dirección dx es un borde.
			if (grid[y][x + dx] != 0) {
				// Si acabamos de llegar al borde, empuja una semilla
				// en sentido contrario.
				if (!atBorder) {
					stack.push(new Seed(x + dx, y - dy, dx, -dy));
					atBorder = true;
				}
			} else if (atBorder) {
				// Si acabamos de dejar el borde, empuja una semilla
				// junto a él.
				stack.push(new Seed(x + dx, y, dx, dy));
				atBorder = false;
			}

			// Empuja la celda vecina vertical del lado opuesto a dy.
			if (dy > 0) {
				if (grid[y - 1][x] == 0) {
					stack.push(new Seed(x, y - 1, dx, -1));
				}
			} else {
				if (grid[y + 1][x] == 0) {
					stack.push(new Seed(x, y + 1, dx, 1));
				}
			}

			// Empuja la celda vecina horizontal del lado opuesto a dx.
			if (dx > 0) {
				if (grid[y][x - 1] == 0) {
					stack.push(new Seed(x - 1, y, -1, dy));
				}
			} else {
				if (grid[y][x + 1] == 0) {
					stack.push(new Seed(x + 1, y, 1, dy));
				}
			}

			// Ir al siguiente lugar.
			y += dy;
			if (grid[y][x] != 0) {
				y -= dy;
				x += dx;
				dy = -dy;

				// Si no podemos mover, nos detenemos y salimos.
				if (grid[y][x] != 0) {
					break;
				}

				// Comprueba de nuevo si la celda siguiente es un borde.
				atBorder = grid[y][x + dx] != 0;
			}
		}

		// Devuelve el número de celdas rellenadas.
		return span;
	}
}
