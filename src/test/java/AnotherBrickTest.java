import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 9 and the rules it rests on: bricks, capsules, the ball's hits, lives and the save. */
public class AnotherBrickTest extends Phone {

	private AnotherBrick game;

	private void startPlaying() throws Exception {
		game = (AnotherBrick) openGame(0);
		play(game);
	}

	private int held;

	/** Holds the key that moves the paddle toward target x, or none once it is there. */
	private void steerTo(int target) throws Exception {
		int x = number(game, "paddleX");
		int key = x < target - 2 ? RIGHT : x > target + 2 ? LEFT : 0;
		if (key != held) {
			if (held != 0)
				keyUp(held);
			if (key != 0)
				keyDown(key);
			held = key;
		}
	}

	/** Where the falling ball meets the paddle's top, after bouncing off the side walls. */
	private int landing() throws Exception {
		int x = ints(game, "ballX")[0], dx = ints(game, "ballDx")[0], dy = ints(game, "ballDy")[0];
		for (int y = ints(game, "ballY")[0]; dy > 0 && y < 164; y += dy) {
			x += dx;
			if (x < 5 || x > 164) {
				x = x < 5 ? 7 : 162;
				dx = -dx;
			}
		}
		return x;
	}

	/** Plays with the paddle under the falling ball, meeting it at changing points, until done. */
	private void playUntil(java.util.function.BooleanSupplier done, int maxTicks) throws Exception {
		Random aim = new Random(1);
		int offset = 15;
		for (int t = 0; t < maxTicks && !done.getAsBoolean(); t++) {
			if (number(game, "ballCount") > 0) {
				if (ints(game, "ballDy")[0] < 0)
					offset = 3 + aim.nextInt(25);
				steerTo(landing() - offset);
			}
			if (((boolean[]) get(game, "ballStuck"))[0])
				press(SELECT);
			game.tick();
		}
		steerTo(number(game, "paddleX"));  // lets go of the keys
		assertTrue("not reached in " + maxTicks + " ticks", done.getAsBoolean());
	}

	@Test
	public void playsLevelOneIntoLevelTwo() throws Exception {
		startPlaying();
		int x = number(game, "paddleX");
		keyDown(RIGHT);
		ticks(game, 5);
		keyUp(RIGHT);
		assertTrue(number(game, "paddleX") > x);

		press(SELECT);
		game.tick();
		assertTrue(ints(game, "ballDy")[0] < 0);

		playUntil(() -> game.score > 0, 3000);
		for (int i = 0; i < 3000 && game.lives == 5; i++) {  // the paddle keeps away from the ball
			steerTo(ints(game, "ballX")[0] < 88 ? 131 : 11);
			game.tick();
		}
		assertEquals(4, game.lives);

		playUntil(() -> game.level == 2 && game.state == 10, 20000);
	}

	/** Puts the only ball at (x, y), stepping dx and dy each tick, or resting on the paddle. */
	private void ball(int x, int y, int dx, int dy) throws Exception {
		set(game, "ballCount", 1);
		ints(game, "ballX")[0] = x;
		ints(game, "ballY")[0] = y;
		ints(game, "ballDx")[0] = dx;
		ints(game, "ballDy")[0] = dy;
		for (String delay : new String[] {"ballCooldownX", "ballCooldownY", "ballDelay", "ballSpeedReset"})
			ints(game, delay)[0] = 0;
		((boolean[]) get(game, "ballStuck"))[0] = dx == 0 && dy == 0;
	}

	private byte[] cell(int col, int row) throws Exception {
		return ((byte[][][]) get(game, "grid"))[col][row];
	}

	/** Sends the ball up into the brick at (col, row) from just below it. */
	private void hit(int col, int row) throws Exception {
		ball(12 + col * 22 + 7, 16 + row * 16 + 14, 0, -1);
		game.tick();
	}

	/** Drops a capsule of this type onto the paddle; it is caught in the next tick. */
	private void catchCapsule(int type) throws Exception {
		set(game, "capsuleCount", 1);
		ints(game, "capsuleX")[0] = number(game, "paddleX") + 5;
		ints(game, "capsuleY")[0] = 163;
		ints(game, "capsuleType")[0] = type;
		game.tick();
		assertEquals(0, number(game, "capsuleCount"));
	}

	private void restOnPaddle(int balls) throws Exception {
		ball(number(game, "paddleX") + 10, 164, 0, 0);
		set(game, "ballCount", balls);
	}

	@Test
	public void aBallAboveTheFirstRowBreaksNoBrickUntilItTouchesIt() throws Exception {
		startPlaying();
		ball(17, 9, 0, -1);
		game.tick();  // 8 pixels above the brick at (0, 0)
		assertEquals(1, cell(0, 0)[0]);
		assertEquals(0, game.score);
		ticks(game, 9);  // up to the top wall and back down onto the brick
		assertEquals(0, cell(0, 0)[0]);
		assertEquals(9, game.score);
	}

	@Test
	public void bricksBreakByTheirCode() throws Exception {
		startPlaying();
		cell(3, 3)[0] = 5;
		hit(3, 3);
		assertEquals(0, cell(3, 3)[0]);
		assertEquals(9, game.score);

		cell(3, 3)[0] = 12;  // a bonus brick loses one step a hit, then breaks as code 10
		hit(3, 3);
		hit(3, 3);
		assertEquals(10, cell(3, 3)[0]);
		assertEquals(9, game.score);
		hit(3, 3);
		assertEquals(0, cell(3, 3)[0]);
		assertEquals(26, game.score);

		cell(3, 3)[0] = 16;
		hit(3, 3);
		assertEquals(16, cell(3, 3)[0]);
		assertEquals(26, game.score);

		cell(3, 4)[0] = 2;  // its capsule code 7 drops capsule type 6 from the brick
		cell(3, 4)[1] = 7;
		hit(3, 4);
		assertEquals(1, number(game, "capsuleCount"));
		assertEquals(6, ints(game, "capsuleType")[0]);
		assertEquals(12 + 3 * 22 + 4, ints(game, "capsuleX")[0]);
	}

	@Test
	public void theSplitMoreCapsuleAddsBallsOnlyBelowFive() throws Exception {
		startPlaying();
		restOnPaddle(4);
		catchCapsule(4);
		assertEquals(125, game.score);
		ticks(game, 3);
		assertEquals(5, number(game, "ballCount"));

		catchCapsule(4);
		assertEquals(125, game.score);
		assertEquals(0, number(game, "extraBallTimer"));
	}

	@Test
	public void capsulesTakeEffectWhenCaught() throws Exception {
		startPlaying();
		restOnPaddle(1);
		catchCapsule(0);
		assertTrue((Boolean) get(game, "sticky"));
		catchCapsule(1);
		assertEquals(1, AnotherBrick.paddleIndex);
		catchCapsule(5);
		assertEquals(2, AnotherBrick.paddleIndex);
		catchCapsule(2);
		assertEquals(4, number(game, "ballSpeed"));
		catchCapsule(3);  // one ball splits into three
		assertEquals(2, number(game, "extraBallTimer"));
		catchCapsule(6);
		assertEquals(6, game.lives);
		catchCapsule(7);
		assertEquals(0, AnotherBrick.paddleIndex);
		assertEquals(2, number(game, "ballSpeed"));
		assertTrue(!(Boolean) get(game, "sticky"));
		assertEquals(50 + 50 + 50 + 50 + 90 + 160 + 270, game.score);

		restOnPaddle(3);
		catchCapsule(3);  // three balls are the split's limit
		assertEquals(720, game.score);
		catchCapsule(8);  // ouch: the balls go and a life is lost
		assertEquals(0, number(game, "ballCount"));
		ticks(game, 6);
		assertEquals(5, game.lives);
	}

	@Test
	public void livesComeAtTheMilestonesThenEveryTenThousand() throws Exception {
		startPlaying();
		game.addScore(999);
		assertEquals(5, game.lives);
		game.addScore(1);
		game.addScore(2000);
		game.addScore(4000);
		game.addScore(8000);
		assertEquals(9, game.lives);
		game.addScore(9000);
		assertEquals(9, game.lives);
		game.addScore(1005);  // past 25000
		assertEquals(10, game.lives);

		saveAndLeave(game);
		play(game);  // a new game: the score shows one digit again
		int[] pixel = new int[1];
		((Image) get(game, "statusBar")).getRGB(pixel, 0, 1, game.getWidth() - 19 - 6 + 2, 7, 1, 1);
		assertEquals(0xFFFFFFFF, pixel[0]);  // the tens cell is blank
	}

	@Test
	public void theFixedBonusLifeComesAtExactlyItsScore() throws Exception {
		startPlaying();
		game.addScore(15000);
		game.addScore(0);
		game.addScore(0);
		game.addScore(0);  // every milestone used: the next life comes at 25000
		assertEquals(9, game.lives);
		game.addScore(10000);
		assertEquals(10, game.lives);
		game.addScore(9999);
		game.addScore(1);
		assertEquals(11, game.lives);
	}

	@Test
	public void mainMenuSavesAndContinueRestoresTheGame() throws Exception {
		startPlaying();
		hit(1, 1);  // breaks the brick of code 8
		restOnPaddle(2);
		catchCapsule(5);
		catchCapsule(0);
		saveAndLeave(game);
		assertTrue(hasStore("AnotherBrick_SaveGame"));

		game.setScore(0);
		game.setLives(1);
		AnotherBrick.paddleIndex = 0;
		set(game, "sticky", false);
		menu(game, "continue");
		waitFor(() -> game.state != 9 && app.timer != null);
		assertEquals(1, game.level);
		assertEquals(109, game.score);
		assertEquals(5, game.lives);
		assertEquals(0, cell(1, 1)[0]);
		assertEquals(9, cell(2, 1)[0]);
		assertEquals(2, AnotherBrick.paddleIndex);
		assertTrue((Boolean) get(game, "sticky"));
		assertEquals(2, number(game, "ballCount"));
	}
}
