import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10 and the rules it rests on: digging, diamonds, bags, enemies, bonus items and the save. */
public class BullyTest extends Phone {

	private Bully game;

	private void startPlaying() throws Exception {
		game = (Bully) openGame(1);
		play(game);
	}

	private byte[] tiles() throws Exception {
		return (byte[]) get(game, "tiles");
	}

	/** Holds left until the player stands at x. */
	private void walkLeftTo(int x) throws Exception {
		keyDown(LEFT);
		for (int i = 0; i < 200 && number(game, "playerX") > x; i++)
			game.tick();
		keyUp(LEFT);
		assertEquals(x, number(game, "playerX"));
	}

	@Test
	public void digsCollectsDiamondsDropsABagAndClearsTheLevel() throws Exception {
		startPlaying();
		keyDown(SELECT);
		game.tick();
		keyUp(SELECT);
		assertTrue(number(game, "shotState") != 0);
		assertEquals(1, number(game, "enemyCount"));  // an enemy entered in the top row
		assertEquals(16, ints(game, "enemyY")[0]);

		walkLeftTo(125);  // three pixels into the diamond's cell, row 10 column 7
		assertEquals(25, game.score);

		walkLeftTo(64);  // under the bag of row 9 column 5, and two more diamonds
		assertEquals(15, tiles()[10 * 17 + 7]);  // a whole horizontal tunnel
		assertEquals(75, game.score);
		for (int i = 0; i < 40 && ints(game, "goldBagY")[2] < 160; i++)
			game.tick();
		assertEquals(160, ints(game, "goldBagY")[2]);  // it fell one cell and rests there
		ticks(game, 1);
		assertEquals(0, ints(game, "goldBagFlags")[2]);

		walkLeftTo(61);  // the last diamond
		game.tick();
		assertEquals(12, game.state);  // "level cleared!"
		ticks(game, 35);
		assertEquals(2, game.level);
	}

	/** Puts a walking enemy in slot 0 at (x, y), heading that way, as the only one. */
	private void enemy(int x, int y, int heading) throws Exception {
		ints(game, "enemyX")[0] = x;
		ints(game, "enemyY")[0] = y;
		ints(game, "enemyDirection")[0] = heading;
		ints(game, "enemyFlags")[0] = 0x4001;
		ints(game, "enemyStuck")[0] = 0;
		ints(game, "enemyCooldown")[0] = 0;
		set(game, "enemyCount", 1);
	}

	@Test
	public void aFrozenEnemyFleesInsteadOfTurningBackToThePlayer() throws Exception {
		startPlaying();
		set(game, "frozen", true);
		set(game, "itemTimer", 400);
		set(game, "playerX", 48);
		set(game, "playerY", 80);
		enemy(128, 80, 1);  // heading right in row 5, column 8
		byte[] tiles = tiles();
		tiles[5 * 17 + 9] = 0;  // right closed
		tiles[4 * 17 + 8] = 0;  // up closed
		tiles[5 * 17 + 7] = 15;  // left open, toward the player
		tiles[6 * 17 + 8] = (byte) 0xf0;  // down open
		game.tick();
		assertEquals(3, ints(game, "enemyDirection")[0]);
	}

	@Test
	public void bagsWobbleFallBreakIntoGoldAndCrushEnemies() throws Exception {
		startPlaying();
		set(game, "playerX", 16);  // out of the way, in row 10 column 1
		byte[] tiles = tiles();
		for (int row = 4; row <= 6; row++)
			tiles[row * 17 + 4] = (byte) 0xf0;  // a shaft three cells deep under the bag in column 4
		tiles[4 * 17 + 8] = (byte) 0xf0;  // one cell under the bag in column 8
		enemy(64, 80, 3);
		ints(game, "enemyCooldown")[0] = 1000;  // it waits in the shaft
		int[] flags = ints(game, "goldBagFlags");
		game.tick();
		assertEquals(0x20, flags[0] & 0xf0);  // wobbling
		ticks(game, 39);
		assertEquals(0x30, flags[0] & 0xf0);  // falling
		for (int i = 0; i < 30 && (flags[0] & 0xf0) == 0x30; i++)
			game.tick();
		assertEquals(96, ints(game, "goldBagY")[0]);
		assertEquals(0x40, flags[0] & 0xf0);  // a fall of three cells breaks it
		assertEquals(500, game.score);  // for the enemy it carried down
		assertEquals(0, ints(game, "enemyFlags")[0]);
		assertEquals(64, ints(game, "goldBagY")[1]);
		assertEquals(0, flags[1]);  // a fall of one cell leaves the bag whole

		ticks(game, 15);
		assertEquals(0x50, flags[0] & 0xf0);  // gold
		set(game, "playerX", 64);
		set(game, "playerY", 96);
		game.tick();
		assertEquals(1000, game.score);
		assertEquals(-1, flags[0]);
	}

	@Test
	public void bonusItemsAndEveryEightThousandPointsGiveTheirEffects() throws Exception {
		startPlaying();
		game.setScore(7990);
		walkLeftTo(125);  // a diamond: 8015
		assertEquals(4, game.lives);

		set(game, "itemX", 128);  // the freeze item, beside the player
		set(game, "itemY", 160);
		set(game, "itemTimer", 800);
		game.tick();
		assertTrue((Boolean) get(game, "frozen"));
		set(game, "gemX", 128);  // the shield
		set(game, "gemY", 160);
		set(game, "gemTimer", 800);
		game.tick();
		assertTrue((Boolean) get(game, "shielded"));
		assertEquals(2, game.powerUpCount);
		set(game, "bagX", 128);  // the extra life
		set(game, "bagY", 160);
		set(game, "bagTimer", 800);
		game.tick();
		assertEquals(5, game.lives);
		assertEquals(8015 + 3 * 250, game.score);

		ticks(game, 400);  // both run out
		assertEquals(0, game.powerUpCount);
	}

	@Test
	public void mainMenuSavesAndContinueRestoresTheGame() throws Exception {
		startPlaying();
		walkLeftTo(100);
		set(game, "frozen", true);
		set(game, "itemTimer", 300);
		java.util.Arrays.fill(ints(game, "enemyCooldown"), 1000);  // the enemies wait
		byte[] tiles = tiles().clone(), diamonds = ((byte[]) get(game, "diamondMap")).clone();
		int[] bagFlags = ints(game, "goldBagFlags").clone(), enemyX = ints(game, "enemyX").clone();
		saveAndLeave(game);  // its tick counts the freeze down to 299
		assertTrue(hasStore("Bully_SaveGame"));

		game.setScore(0);
		game.setLives(1);
		game.level = 5;
		menu(game, "continue");
		waitFor(() -> game.state == 12 && app.timer != null);
		assertArrayEquals(tiles, tiles());
		assertArrayEquals(diamonds, (byte[]) get(game, "diamondMap"));
		assertArrayEquals(bagFlags, ints(game, "goldBagFlags"));
		assertArrayEquals(enemyX, ints(game, "enemyX"));
		assertEquals(100, number(game, "playerX"));
		assertEquals(1, game.level);
		assertEquals(50, game.score);
		assertEquals(3, game.lives);
		assertTrue((Boolean) get(game, "frozen"));
		assertEquals(299, number(game, "itemTimer"));
	}
}
