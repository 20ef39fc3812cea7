import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4 and 16: the sound setting, exit, and the games' sound effects. */
public class SoundTest extends Phone {

	@Test
	public void theSoundItemFlipsInEveryListAndTheNextStartReadsIt() throws Exception {
		MenuCanvas menuScreen = (MenuCanvas) current();
		press(BACK);
		choose("sound off");
		waitFor(() -> current() == menuScreen);
		assertEquals("sound on", menuScreen.soundItem.toString());
		assertTrue(app.getSoundOn());

		GameCanvas game = openGame(1);
		menu(game, "sound on");
		waitFor(() -> current() == game);
		assertEquals("sound off", game.soundItem.toString());
		menu(game, "sound off");
		waitFor(() -> current() == game);
		assertEquals("sound on", game.soundItem.toString());

		ClassicGames1 first = app;
		menu(game, "exit");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);
		assertTrue(hasStore("music"));
		start();
		assertTrue(app.getSoundOn());
		assertEquals("sound on", ((MenuCanvas) current()).soundItem.toString());
	}

	@Test
	public void exitWritesTheSettingAndEndsTheMidlet() throws Exception {
		RecordStore.openRecordStore("music", true).closeRecordStore();
		ClassicGames1 first = app;
		press(BACK);
		choose("exit");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != first);
		assertFalse(hasStore("music"));  // the setting was off
	}

	private static void bounceOffTheLeftWall(AnotherBrick game) throws Exception {
		ints(game, "ballX")[0] = 6;
		ints(game, "ballDx")[0] = -2;
		game.tick();
	}

	@Test
	public void gameEventsPlayTheirWavOnlyWithSoundOn() throws Exception {
		AnotherBrick game = (AnotherBrick) openGame(0);
		play(game);
		((boolean[]) get(game, "ballStuck"))[0] = false;
		bounceOffTheLeftWall(game);
		assertNull(get(game, "currentSound"));  // sound is off at the first start

		menu(game, "sound off");  // turns it on
		waitFor(() -> current() == game && app.timer != null);
		stopTicking();
		bounceOffTheLeftWall(game);
		Object wallSound = get(game, "wallSound");
		assertSame(wallSound, get(game, "currentSound"));
		// the stand-in's player holds the 40 samples of the game's WAV resource
		Clip first = (Clip) get(get(wallSound, "player"), "clip");
		assertEquals(40, first.getFrameLength());
		waitFor(() -> !first.isOpen());  // the sound played out, and the emulator closed its clip

		bounceOffTheLeftWall(game);  // the wall sound plays anew, out to its end
		Clip second = (Clip) get(get(wallSound, "player"), "clip");
		assertNotSame(first, second);
		waitFor(() -> !second.isOpen());
	}

	@Test
	public void fulFillAndBullySoundTheirEventsWithSoundOn() throws Exception {
		press(BACK);
		choose("sound off");  // turns it on
		waitFor(() -> app.getSoundOn() && current() instanceof MenuCanvas);

		FulFill fulFill = (FulFill) openGame(2);
		play(fulFill);
		ints(fulFill, "birdX")[0] = number(fulFill, "playerX") << 1;  // a bird onto the player
		ints(fulFill, "birdY")[0] = number(fulFill, "playerY") << 1;
		ints(fulFill, "birdDx")[0] = 0;
		ints(fulFill, "birdDy")[0] = 0;
		fulFill.tick();
		assertSame(get(fulFill, "birdHitSound"), get(fulFill, "currentSound"));

		saveAndLeave(fulFill);
		menu(fulFill, "select game");
		waitFor(() -> current() instanceof MenuCanvas);
		Bully bully = (Bully) openGame(1);
		play(bully);
		keyDown(LEFT);
		for (int i = 0; i < 200 && bully.score == 0; i++)
			bully.tick();  // to the diamond of row 10 column 7
		assertSame(get(bully, "emeraldSound"), get(bully, "currentSound"));
	}
}
