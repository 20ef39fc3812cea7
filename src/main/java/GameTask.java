import java.util.TimerTask;

//
//
//  Tarea del temporizador que avanza el juego y lo repinta de forma síncrona.
//
public class GameTask extends TimerTask {

	private GameCanvas game;

	public GameTask(GameCanvas g) {
		this.game = g;
	}

	/**
	 * Runs on the Timer thread. serviceRepaints waits for the paint, so the next tick never
	 * overlaps it.
	 */
	public final void run() {

		// Avanzar el estado del juego un paso
		this.game.tick();

		// Decirle al canvas de juego que se repinte
		this.game.repaint();

		// Esperar a que termine el repintado
		this.game.serviceRepaints();
	}
}
