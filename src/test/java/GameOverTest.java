import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15: game over deletes the save, and a top-ten score is entered in the table. */
public class GameOverTest extends Phone {

	private static String record(RecordStore store, int id) throws Exception {
		return new String(store.getRecord(id));
	}

	@Test
	public void theLastLifeEndsTheGameAndATopTenScoreIsEntered() throws Exception {
		AnotherBrick game = (AnotherBrick) openGame(0);
		play(game);
		saveAndLeave(game);  // a saved game
		play(game);

		game.setScore(500);
		game.setLives(1);
		ints(game, "ballY")[0] = 205;  // the ball falls out
		ints(game, "ballDy")[0] = 2;
		((boolean[]) get(game, "ballStuck"))[0] = false;
		ticks(game, 8);
		assertEquals(0, game.lives);
		app.startTimer();  // "game over" shows for 30 frames
		waitFor(() -> game.state == 5);
		assertFalse(hasStore("AnotherBrick_SaveGame"));
		assertEquals("rank #9: ", game.rankText);

		press(UP);
		press(UP);  // B
		press(RIGHT);
		press(DOWN);  // the alphabet wraps round to its last sign
		press(LEFT);
		press(UP);  // B becomes C
		press(RIGHT);
		assertEquals("C?     ", new String(game.nameChars));
		press(OK);
		waitFor(() -> game.state == 7);
		RecordStore table = RecordStore.openRecordStore("AnotherBrick_HighScore", false);
		assertEquals("    777DELTA      ", record(table, 8));
		assertEquals("    500C?         ", record(table, 9));
		assertEquals("    348CHARLIE    ", record(table, 10));
		table.closeRecordStore();
		assertTrue(((String) get(game, "highScoreData")).contains("500C?"));
	}
}
