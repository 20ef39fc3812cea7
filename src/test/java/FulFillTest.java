import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11 and the rules it rests on: trails, the flood fill, birds, lives and the save. */
public class FulFillTest extends Phone {

	private FulFill game;

	private void startPlaying() throws Exception {
		game = (FulFill) openGame(2);
		play(game);
		for (int b = 0; b < 3; b++)
			bird(b, 80, 100, 0, 0);
	}

	private byte[][] grid() throws Exception {
		return (byte[][]) get(game, "grid");
	}

	/** Puts bird b on cell (x, y), moving dx and dy half cells a tick (0 keeps it still). */
	private void bird(int b, int x, int y, int dx, int dy) throws Exception {
		ints(game, "birdX")[b] = x << 1;
		ints(game, "birdY")[b] = y << 1;
		ints(game, "birdDx")[b] = dx;
		ints(game, "birdDy")[b] = dy;
	}

	/** Holds the key until the player has taken that many steps of two cells, or closed a trail. */
	private void walk(int key, int steps) throws Exception {
		keyDown(key);
		for (int i = 0; i < steps; i++)
			game.tick();
		keyUp(key);
	}

	/** Waits until the fill thread has filled this much and scored it. */
	private void filled(int percent) throws Exception {
		FillThread fill = (FillThread) get(game, "fillThread");
		waitFor(() -> game.percentFilled >= percent);
		waitFor(() -> fill.idle);
	}

	/** Walks a trail from the top edge at x = 5 down to y = 13 and left to the left edge. */
	private void closeTheTopLeftCorner() throws Exception {
		walk(RIGHT, 2);
		walk(DOWN, 3 + 6);  // three pushes before the trail starts
		walk(LEFT, 2);
		filled(1);
	}

	@Test
	public void trailsCloseAreasBirdsCostLivesAndTheTargetEndsTheLevel() throws Exception {
		startPlaying();
		walk(RIGHT, 10);
		walk(DOWN, 3 + 6);  // a trail from (21, 1) down to (21, 13)
		bird(0, 22, 7, -2, 0);  // flying into it
		game.tick();
		assertEquals(2, game.lives);
		assertEquals(0, grid()[7][21]);  // the trail is gone
		bird(0, 80, 100, 0, 0);
		ticks(game, 45);  // the player waits out the lost life

		walk(RIGHT, 71);
		walk(DOWN, 3 + 96);
		walk(LEFT, 81);  // back to the left edge: the top left part is closed
		filled(70);
		assertTrue(game.score > 1000);
		game.tick();
		assertEquals(12, game.state);  // "level cleared!"
		ticks(game, 45);
		assertEquals(2, game.level);
	}

	@Test
	public void theFillCoversJustTheClosedArea() throws Exception {
		startPlaying();
		closeTheTopLeftCorner();
		byte[][] grid = grid();
		// the part cut off, with the edges that bounded it, is filled: 4 x 12 cells
		for (int y = 1; y <= 12; y++)
			for (int x = 1; x <= 4; x++)
				assertEquals(3, grid[y][x]);
		assertEquals(1, grid[13][3]);  // the trail became an edge
		assertEquals(1, grid[7][5]);
		assertEquals(0, grid[2][6]);
		assertEquals(0, grid[14][2]);
		assertEquals(169 * 199 - 732 - 48, game.fillableCells);
		assertEquals(100 * (732 + 48) / (169 * 199), game.percentFilled);
	}

	@Test
	public void aBirdInAFilledAreaScoresAndEveryTwoThousandPointsGiveALife() throws Exception {
		startPlaying();
		closeTheTopLeftCorner();
		game.setScore(1900);
		bird(1, 3, 6, 0, 0);
		game.tick();
		assertEquals(2150, game.score);
		assertEquals(4, game.lives);
		assertEquals(-1, ints(game, "birdX")[1]);
	}

	@Test
	public void mainMenuSavesAndContinueRestoresLevelScoreAndLives() throws Exception {
		startPlaying();
		game.setScore(345);
		game.setLives(2);
		saveAndLeave(game);
		assertTrue(hasStore("FulFill_SaveGame"));

		game.setScore(0);
		game.setLives(3);
		menu(game, "continue");
		waitFor(() -> game.state == 12 && app.timer != null);
		assertEquals(1, game.level);
		assertEquals(345, game.score);
		assertEquals(2, game.lives);
	}
}
