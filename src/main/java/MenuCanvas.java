import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {

	// The MIDlet instance
	public ClassicGames1 app;

	// The variable Canvas-Item list that "displays" the
	// game titles as the MIDlet'a top-level menu
	public ItemListCanvas list;

	// Background image and it's name reference.
	// 'background' is released after each paint and
	// reloaded when needed
	public Image background = null;
	/**
	 * Kept so paint can reload the background after dropping it.
	 */
	private String imageName = null;

	// 'exitItem' is the "exit the MIDlet completely' MI
	// 'soundItem' is the 'Toggle sound on' or 'Toggle sound off'
	// 'gameItems' is a refereence to the text titles of the games
	public MenuItem exitItem;
	public MenuItem soundItem;
	public MenuItem[] gameItems;

	// 'arrowX' and 'arrowY' are used to hold the x and y positions
	// of the 'down arrow' indicator on the Menu Canvas.
	private int arrowX;
	private int arrowY;

	// References the 'down arrow' sprite image
	public Image arrowImage = null;

	// Contructor - Sets all the class data and builds the
	// Menu Item list
	public MenuCanvas(ClassicGames1 app, String imageName, String[] titles) {
		super();

		// Store the MIDlet instance
		this.app = app;

		// Create the Varible Canvas Item list we're going to
		// need to hold the games, sound and exit titles
		this.list = new ItemListCanvas(this.app);

		// Now build the games' titles
		this.gameItems = new MenuItem[titles.length];
		for (int i = 0; i < titles.length; i++) {
			// Game items carry detail text, so the list shows "loading game ..." before the game
			// starts.
			this.gameItems[i] = new MenuItem(titles[i], "loading game ...");
			this.list.addItem(this.gameItems[i]);
		}

		// Give the choice of enabling or disabling the sound.
		if (app.getSoundOn())
			this.soundItem = new MenuItem("sound on");
		else
			this.soundItem = new MenuItem("sound off");
		// The text shows the current state: "sound on" when sound is on.
		this.list.addItem(this.soundItem);

		// Install the exit item
        this.exitItem = new MenuItem("exit");
		this.list.addItem(this.exitItem);

		// Load the arrow image and the background image
		try {
			// If the arrow fails to load, the background is skipped too. paint reloads the
			// background, but arrowImage stays null.
			this.arrowImage = Image.createImage("/arrowdown.png");
			this.background = Image.createImage("/" + imageName);
		} catch (IOException ex) {
		}

		// Store the background image name
		this.imageName = imageName;

		// Calculate the arrowimg position once
		this.arrowX = this.getWidth() - 9;
		// The arrow's top-left corner sits 9 px from the right edge and 8 px from the bottom.
		this.arrowY = this.getHeight() - 8;
	}

	public void showNotify() {
		this.repaint();
	}

	// Paint - Sets the menu background and overlays the
	// the down arrow sprite.
	public void paint(Graphics g) {

		// Clear the background
		g.setColor(0);
		// The background is centred and may be smaller than the screen, so the screen is cleared
		// first.
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// 'background' is released after every paint, so reload it
		// when it is missing.
		if (this.background == null)
			this.loadBackground();

		// Dibujar el background centrado sobre el display
		g.drawImage(this.background, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

		// Liberar la imagen para ahorrar memoria
		this.background = null;

		// Draw the 'arrow down' icon (sub-menu) onscreen
		g.drawImage(this.arrowImage, this.arrowX, this.arrowY, Graphics.TOP | Graphics.LEFT);
	}

	// Loads the background image when it is needed
	private void loadBackground() {
		try {
			this.background = Image.createImage("/" + this.imageName);
		} catch (IOException ex) {
		}
	}

	// Key presses on the Menu Canvas: the right soft key (-7)
	// opens the item list.
	public void keyPressed(int keyCode) {
		if (keyCode == -7)
			this.app.switchCanvas(this);
	}

	// This is where its ultimately decided what game the user has requested
	// to start, what the user wants to do about sound and also if they want
	// to completely exit the MIDlet
	public void onItemSelected(final MenuItem e) {
		// Items are compared by identity, not equals, so renamed items still match.
		if (e == this.exitItem) {
			this.app.quit();
			
		} else if (e == this.soundItem) {
			this.app.toggleSound(this);
			
		} else {
			for (int i = 0; i < this.gameItems.length; i++) {
				if (e == this.gameItems[i])
					this.app.startGame(i);
			}
		}
	}

	// Updates the sound item's text. Called before the sound flag is
	// toggled, so the text is set from the current state.
	public void updateSoundItem() {
		if (this.app.getSoundOn())
			this.soundItem.setText("sound off");
		else
			this.soundItem.setText("sound on");
	}
}
