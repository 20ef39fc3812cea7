/*
 * Checks that pausing from the in-game menu freezes the game until continue is chosen, and that
 * covering the running game with another screen sets its paused flag on its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: the in-game menu, pause and continue, and the pause when the game is hidden. */
public class PauseTest extends Phone {

	@Test
	public void pauseStopsTheGameAndChoosingItAgainResumes() throws Exception {
		GameCanvas game = openGame(0);
		play(game);
		menu(game, "pause");
		waitFor(() -> game.paused);
		assertArrayEquals(new String[] {"continue", "sound off", "main menu"}, listTexts(game.menu));
		// The timer stops only after the pause, so the ticks below come from the test, and the
		// unchanged frame counter shows the paused game ignores them.
		stopTicking();
		Object frames = get(game, "frameCounter");
		ticks(game, 5);
		assertEquals(frames, get(game, "frameCounter"));  // nothing moves

		menu(game, "continue");
		waitFor(() -> !game.paused);
		assertEquals("pause", game.pauseItem.toString());
	}

	@Test
	public void hidingTheRunningGameRequestsAPause() throws Exception {
		GameCanvas game = openGame(2);
		menu(game, "start");
		waitFor(() -> game.state >= 10 && app.timer != null);
		// Making any other displayable current hides the canvas; the form plays the part of an
		// interruption such as a call.
		Display.getDisplay(app).setCurrent(new Form("incoming call"));
		waitFor(() -> game.paused);
	}
}
