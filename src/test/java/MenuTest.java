/*
 * Drives the headless phone from its first screen. BACK switches between the menu screen and its
 * list, the list's selection stops at both ends, and OK on an entry opens that game through the
 * list's detail state. Each game's own menu is checked against a fixed list, and "select game"
 * drops the running game. Every test starts from a fresh MIDlet with empty record stores, set up
 * by Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1, 2, 5 and 6: the menu screen, its list, choosing a game and dropping it. */
public class MenuTest extends Phone {

	/**
	 * The title-screen menu of every game when no save store exists; with one, the second entry
	 * reads "continue" instead.
	 */
	private static final String[] GAME_MENU = {"start", "select game", "highscore", "instructions",
			"credits", "sound off", "exit"};

	@Test
	public void startsOnTheMenuScreenWhoseListHoldsTheGamesSoundAndExit() throws Exception {
		MenuCanvas menuScreen = (MenuCanvas) current();
		press(BACK);
		waitFor(() -> current() == menuScreen.list);
		assertArrayEquals(new String[] {"Another Brick", "Bully", "FulFill", "sound off", "exit"},
				listTexts(menuScreen.list));
		press(BACK);
		waitFor(() -> current() == menuScreen);
	}

	@Test
	public void selectionStopsAtTheEndsAndOkShowsTheDetailBeforeTheGame() throws Exception {
		MenuCanvas menuScreen = (MenuCanvas) current();
		ItemListCanvas list = menuScreen.list;
		press(BACK);
		press(UP);
		assertEquals(0, get(list, "selected"));
		// Six presses from index 0 would pass the last of the five entries, so the 4 asserted
		// below shows the selection stops at the end rather than wrapping.
		for (int i = 0; i < 6; i++)
			press(DOWN);
		assertEquals(4, get(list, "selected"));
		press(UP);
		press(UP);
		press(UP);
		assertEquals(1, get(list, "selected"));

		press(OK);
		waitFor(() -> current() instanceof Bully);
		// the list went into its detail state, drew "loading game ..." and handled the item from there
		assertEquals(2, get(list, "state"));
		assertEquals("loading game ...", menuScreen.gameItems[1].getDetail());
	}

	@Test
	public void eachGameIsCreatedByNameAndOffersItsMenu() throws Exception {
		String[] classes = {"AnotherBrick", "Bully", "FulFill"};
		for (int i = 0; i < 3; i++) {
			GameCanvas game = openGame(i);
			assertEquals(classes[i], game.getClass().getName());
			press(BACK);
			waitFor(() -> current() == game.menu);
			assertArrayEquals(GAME_MENU, listTexts(game.menu));
			choose("select game");
			waitFor(() -> current() instanceof MenuCanvas);
		}
		// with a saved game the menu offers to continue it
		RecordStore.openRecordStore("Bully_SaveGame", true).closeRecordStore();
		GameCanvas bully = openGame(1);
		press(BACK);
		waitFor(() -> current() == bully.menu);
		assertEquals("continue", listTexts(bully.menu)[1]);
	}

	@Test
	public void selectGameDropsTheGameAndShowsTheMenuScreen() throws Exception {
		GameCanvas game = openGame(2);
		menu(game, "select game");
		waitFor(() -> current() instanceof MenuCanvas);
		// Dropping the game clears the MIDlet's game field, read by reflection.
		assertNull(get(app, "game"));
		MenuCanvas menuScreen = (MenuCanvas) current();
		press(BACK);
		waitFor(() -> current() == menuScreen.list);
	}
}
