import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ClassicGames1 in MicroEmulator's headless phone, a fresh MIDlet and empty record stores
 * for each test, and drives it with the phone's key codes.
 */
public abstract class Phone {
	static final int OK = -6, BACK = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static ClassicGames1 app;

	static {
		// the record stores are files under user.home, so they outlast a restart of the MIDlet
		try {
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		} catch (java.io.IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void boot() throws Exception {
		start();
	}

	@After
	public void shutDown() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == app) {
			app.stopTimer();
			app.quit();
		}
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			RecordStore.deleteRecordStore(names[i]);
	}

	static void start() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ClassicGames1"});
		app = (ClassicGames1) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() instanceof MenuCanvas);
	}

	static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	static void press(int key) throws Exception {
		keyDown(key);
		keyUp(key);
	}

	static void keyDown(int key) throws Exception {
		access().keyPressed(key);
		drain();
	}

	static void keyUp(int key) throws Exception {
		access().keyReleased(key);
		drain();
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the phone's event thread has handled every event queued so far. */
	static void drain() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(app).callSerially(done::countDown);
		assertTrue("event thread stuck", done.await(20, TimeUnit.SECONDS));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not reached in 20 s");
			Thread.sleep(5);
		}
	}

	/** The texts of the list on screen, top to bottom. */
	static String[] listTexts(ItemListCanvas list) throws Exception {
		int count = number(list, "count");
		MenuItem[] items = (MenuItem[]) get(list, "items");
		String[] texts = new String[count];
		for (int i = 0; i < count; i++)
			texts[i] = items[i].toString();
		return texts;
	}

	/** Picks the entry with this text in the list on screen, as the user does with down and ok. */
	static void choose(String text) throws Exception {
		ItemListCanvas list = (ItemListCanvas) current();
		int index = java.util.Arrays.asList(listTexts(list)).indexOf(text);
		assertTrue(text + " not in the list", index >= 0);
		for (int i = 0; i < index; i++)
			press(DOWN);
		// not waited for: exit ends the MIDlet, and its event thread with it
		DisplayAccess display = access();
		display.keyPressed(OK);
		display.keyReleased(OK);
	}

	/** Opens the main list and starts game number i; returns it on its title screen. */
	static GameCanvas openGame(int i) throws Exception {
		press(BACK);
		choose(new String[] {"Another Brick", "Bully", "FulFill"}[i]);
		waitFor(() -> current() instanceof GameCanvas && ((GameCanvas) current()).state == 9);
		return (GameCanvas) current();
	}

	/**
	 * Chooses an entry of the game's menu, opened from the title screen or during play, where the
	 * test ticks the game: the key takes effect at the next tick.
	 */
	static void menu(GameCanvas game, String text) throws Exception {
		press(BACK);
		if (game.state > 9)
			game.tick();
		waitFor(() -> current() == game.menu);
		choose(text);
	}

	/** Leaves play by "main menu", which saves the game, and waits for the title screen. */
	static void saveAndLeave(GameCanvas game) throws Exception {
		menu(game, "main menu");
		waitFor(() -> game.state == 9 && app.timer != null);
	}

	/**
	 * Starts play and stops the MIDlet's timer, so that the test ticks the game itself, through
	 * the level's opening message into play (state 10 in each game).
	 */
	static void play(GameCanvas game) throws Exception {
		menu(game, "start");
		waitFor(() -> current() == game && game.state >= 10 && app.timer != null);
		stopTicking();
		for (int i = 0; i < 100 && game.state != 10; i++)
			game.tick();
		assertTrue(game.state == 10);
	}

	/** Stops the MIDlet's timer from its own thread, so that no tick is left running. */
	static void stopTicking() throws Exception {
		CountDownLatch stopped = new CountDownLatch(1);
		app.timer.schedule(new java.util.TimerTask() {
			public void run() {
				app.stopTimer();
				stopped.countDown();
			}
		}, 0);
		assertTrue("timer not stopped", stopped.await(20, TimeUnit.SECONDS));
	}

	static void ticks(GameCanvas game, int n) {
		for (int i = 0; i < n; i++)
			game.tick();
	}

	static boolean hasStore(String name) {
		String[] names = RecordStore.listRecordStores();
		return names != null && java.util.Arrays.asList(names).contains(name);
	}

	static int number(Object o, String name) throws Exception {
		return (Integer) get(o, name);
	}

	static int[] ints(Object o, String name) throws Exception {
		return (int[]) get(o, name);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
				c = c.getSuperclass();
			}
		}
	}
}
