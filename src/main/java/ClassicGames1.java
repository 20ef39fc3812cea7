import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//
//
//  Skeleton Nokia MIDlet.
//
public class ClassicGames1 extends MIDlet {
	// Game thread related
	public Timer timer;
	/**
	 * Replaced by a new task on every startTimer call, and bound to the game current at that
	 * moment.
	 */
	private GameTask gameTask;

	// Current game and menu instances
	private GameCanvas game = null;
	private MenuCanvas menu = null;

	// The Nokia display object
	private Display display;

	// 'resumePending' is true when the game's timer was stopped while the game
	// was running, so the timer must be restarted when the game is shown again.
	// 'gameRunning' es cierto después de que se haya construido un juego y
	// falso en caso contrario
	// 'soundOn' es cierto si el almacén de registros «music» existía al
	// iniciar la MIDlet
	private boolean resumePending = false;
	private boolean gameRunning = false;

	// Los títulos de los juegos en el menú y los nombres de sus clases.
	private static String[] titles = { "Another Brick", "Bully", "FulFill" };
	/**
	 * Parallel to titles: index i of both arrays is the same game. Each name goes to
	 * Class.forName, so it must be a GameCanvas subclass with a public no-argument constructor.
	 */
	private static String[] classNames = { "AnotherBrick", "Bully", "FulFill" };

	// Sound toggle stuff (on/off)
	private boolean soundOn;

	public ClassicGames1() {
		super();

		// Obtener el objeto de visualización Nokia
		this.display = Display.getDisplay(this);

		// Obtener el estado del sonido (activado / desactivado)
		this.soundOn = this.hasSoundStore();

		// Crear el menú ahora, y empezar a jugar más tarde
		this.menu = new MenuCanvas(this, "classics.png", ClassicGames1.titles);
		// The menu is shown from the constructor, so startApp has nothing left to do.
		this.display.setCurrent(this.menu);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	// Termina el MIDlet después de guardar el estado del sonido.
	public void quit() {
		// The sound setting is written before notifyDestroyed, which is the last step.
		this.saveSoundSetting();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	// Trata el ítem de menú elegido. Si es nulo, el usuario canceló la lista.
	// Si no es nulo, lo trata el juego actual o, sin juego, el menú.
	public void handleItem(MenuItem e) {
		if (e != null) {
			if (this.gameRunning) {
				this.game.handleMenuItem(e);
			} else {
				this.menu.onItemSelected(e);
			}
		}

		// Ahora, mostrar el nuevo lienzo actual
		// Si hay un juego en curso, mostrarlo
		// De lo contrario, muestra el menú
		if (this.gameRunning) {
			// Si el reloj se detuvo mientras el juego estaba en curso,
			// se reinicia al volver al juego.
			this.display.setCurrent(this.game);
			// resumePending is set only by stopTimer while a game runs, so a timer left running is
			// not doubled here.
			if (this.resumePending)
				this.startTimer();
		} else {
			this.display.setCurrent(this.menu);
		}
	}

	// Muestra la lista de ítems del juego o del menú.
	public void switchCanvas(javax.microedition.lcdui.Canvas lienzo) {
		// Detenga el hilo del cronógrafo
		this.stopTimer();

		// Basura recoger para recuperar memoria para canvas instanciaciones
		System.gc();

		// The cast follows gameRunning. With a game running, lienzo must be a GameCanvas,
		// otherwise a MenuCanvas, or a ClassCastException is thrown.
		if (this.gameRunning) {
			// Lista de ítems del juego actual
			((GameCanvas) lienzo).menu.reset();
			this.display.setCurrent(((GameCanvas) lienzo).menu);
		} else {
			// Lista de ítems del menú principal
			this.display.setCurrent(((MenuCanvas) lienzo).list);
			((MenuCanvas) lienzo).list.reset();
		}
	}

	// Se llama desde el canvas de menú cuando el usuario elige un juego.
	// Crea el juego por el nombre de su clase, libera el menú e inicia
	// el hilo del juego.
	public void startGame(int idx) {
		this.gameRunning = true;
		try {
			// idx is the index of the chosen game item, which follows the order of titles and
			// classNames.
			this.game = ((GameCanvas) Class.forName(ClassicGames1.classNames[idx]).newInstance());
		} catch (Exception e) {
		}
		// The menu is dropped before the game is initialized, so its images can be collected
		// first.
		this.menu = null;
		System.gc();
		game.initialize(this);
		this.game.showTitleScreen();
		this.startTimer();
	}

	// Se inicia el hilo de reloj, mediante la creación de una nueva instancia
	// del cronómetro utilizado para sincronizar el GameTask. La primera
	// ejecución se hace sin demora.
	public void startTimer() {
		// A cancelled java.util.Timer cannot be scheduled again, so each start needs a new Timer
		// and task. The period in milliseconds comes from getTickPeriod().
		this.timer = new Timer();
		this.gameTask = new GameTask(this.game);
		this.timer.schedule(this.gameTask, 0, this.game.getTickPeriod());
		this.resumePending = false;
	}

	// Mata el hilo de reloj si hubiese uno. Si hay un juego en curso,
	// se marca para reiniciar el reloj al volver a él.
	public void stopTimer() {
		// A second call does nothing, so callers may stop the timer without checking first.
		if (this.timer == null)
			return;

		this.timer.cancel();
		this.timer = null;
		if (this.gameRunning)
			this.resumePending = true;
	}

	// Vuelve al menú principal y descarta el juego actual.
	public void showMenu() {
		// gameRunning is cleared before stopTimer, so stopping here does not mark the game for
		// resuming.
		this.menu = new MenuCanvas(this, "classics.png", ClassicGames1.titles);
		this.game = null;
		this.gameRunning = false;

		// Cancelar cualquier reloj que aún exista en ejecución.
		stopTimer();

		// Recoge la basura.
		System.gc();
	}

	public void startNewGame() {
		this.game.startGame();
	}

	public void continueGame() {
		this.game.loadGame();
	}

	// Vuelve cierto si existe el almacén de registros llamado «music».
	private boolean hasSoundStore() {
		// The sound setting is whether the store exists. No records are read or written.
		boolean hasStore = true;
		RecordStore r = null;

		// Abrir el almacén de registros de la música sin crearlo.
		// Se capturan todas las excepciones.
		try {
			// Opening with false does not create the store, so a missing store means sound off.
			r = RecordStore.openRecordStore("music", false);
		} catch (Exception e) {
			hasStore = false;
		}
		if (hasStore) {
			try {
				r.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return hasStore;
	}

	// Si el sonido está activado, el almacén de registros de la música se
	// crea si no existe. Si el sonido está desactivado, el método elimina el
	// almacén. Los errores se ignoran.
	private void saveSoundSetting() {
		RecordStore r = null;

		if (this.soundOn) {
			try {
				// Passing true creates the store, which is what records sound on.
				r = RecordStore.openRecordStore("music", true);
			} catch (Exception e) {
			}
			;
			if (r != null)
				try {
					r.closeRecordStore();
				} catch (Exception e) {
				}
		} else {
			try {
				RecordStore.deleteRecordStore("music");
			} catch (Exception e) {
			}
		}

		// Disponga
		r = null;
	}

	// Regresa true si el sonido está activado
	public boolean getSoundOn() {
		return this.soundOn;
	}

	// Alterna el sonido. Antes se actualiza el texto del ítem de sonido
	// del menú o del juego, si existen.
	public void toggleSound(javax.microedition.lcdui.Canvas lienzo) {
		// The items read getSoundOn before the flag flips. When sound is on, the text becomes
		// "sound off", which matches the new state.
		if (this.menu != null)
			this.menu.updateSoundItem();
		if (this.game != null)
			this.game.updateSoundItem();
		if (this.soundOn) {
			this.soundOn = false;
		} else {
			System.out.println("music was on");
			this.soundOn = true;
		}
	}
}
