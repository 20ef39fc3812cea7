import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Values 1 to 9 of state are menu and screen states. Any value above TITLEIDLE means a game is
 * running.
 */
public class GameCanvas extends FullCanvas
{
	// screen states
	private static final int TITLESCREEN = 1;
	private static final int HIGHSCORE = 2;
	private static final int GAMEOVER = 3;
	private static final int TEXT = 4;
	private static final int NAMEENTRY = 5;
	private static final int GAMERESET = 6;
	private static final int HIGHSCOREIDLE = 7;
	private static final int TEXTIDLE = 8;
	private static final int TITLEIDLE = 9;

	public ClassicGames1 midlet;

	//-----------------------------------------------------------------------
	//
	// Menu items and images
	//
	//-----------------------------------------------------------------------

	// special menu items
	public MenuItem selectGameItem;
	public MenuItem soundItem;
	
	// world images
	public Image titleImage = null;
	public Image arrowDownImage = null;
	public Image arrowUpImage = null;
	public Image backImage = null;
	public Image numbersImage = null;
	private Image statusBar = null;
	private Graphics barGraphics;

	// object names, used to generate filenames
	public int[] barColor = new int[3];
	public String titleImageName = null;
	public String highScoreStore = null;
	public String saveGameStore = null;

	
	// screen update mode
	public int state = -1;


	//-----------------------------------------------------------------------
	//
	// Menu, fonts and game state
	//
	//-----------------------------------------------------------------------

	// main menu with contents: title, menu items
	public ItemListCanvas menu;
	public MenuItem exitItem, startItem, continueItem, mainMenuItem;
	public MenuItem pauseItem, resumeItem, highscoreItem, instructionsItem, creditsItem;

	// graphic objects
	private Font font;
	private Font smallFont;

	// for text mode
	private char[] textChars;
	private Vector lineBreaks = null;

	// for storing strings that must be drawn later
	private String[] infoTexts = new String[2];

	// for record store
	private StringBuffer recordBuffer = new StringBuffer();

	// highscore
	public String rankText = null;
	public char[] nameChars = new char[7];
	public int nameIndex = 0;   
	public int charIndex = 0;
	public String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00df0123456789.,-_!?";
	public boolean inputEnabled = true;
	public RecordStore recordStore = null;

	// game info
	public boolean paused = false;
	public boolean pauseRequested = false;
	public int gameOverTimer;           // used in state GAMEOVER, gameOverPending
	public int score;
	public int lives = 0;				// how many lives the player has left
	public Image lifeImage = null;		// image of a life in status bar
	public Image[] powerUpImages = new Image[5]; // image of an active power up in status bar
	public int powerUpCount = 0;
	public int level;
	private String highScoreData;
	public int[] milestones = new int[10]; // when the player gets a new life when his score is higher
	public int milestoneIndex = 0;
	public int lifeIncrement = 0;		// how much score is needed to get a new life
	public int nextLifeScore = 0;   	// a new life is gained at this score
	public boolean inMenu = true;
	public boolean gameOverPending = false; // something happened and will be displayed later

	private int arrowX;
	private int arrowY;
	private boolean exitRequested = false;

	// for text & highscore mode
	public boolean moreText;
	public int pageIndex;
	public int pageCount;

    private Sound currentSound = null;    


	//-----------------------------------------------------------------------
	//
	// Constructor
	//
	//-----------------------------------------------------------------------

    // create the objects that don't need special know-how to create and configure
	public GameCanvas()
	{
		arrowX = getWidth() - 9;
		arrowY = getHeight() - 8;

		highScoreStore = this.getClass().getName() + "_HighScore";
		saveGameStore = this.getClass().getName() + "_SaveGame";
		// Runs in the constructor so the high score store exists before findRank or
		// loadHighScoreData reads it.
		initHighScores();
	}

	// initialize the remaining objects with data and parameters
	public void initialize(ClassicGames1 midlet)
	{
		this.midlet = midlet;

		// substitute images
		titleImageName = this.getClass().getName() + "_title.png";

		// create font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// create menu
		menu = new ItemListCanvas(midlet);

		exitItem = new MenuItem("exit");
		startItem = new MenuItem("start", "starting game ...");
		continueItem = new MenuItem("continue", "starting game ...");
		mainMenuItem = new MenuItem("main menu", "loading menu ...");
		selectGameItem = new MenuItem("select game", "loading menu ...");
		pauseItem = new MenuItem("pause");
		resumeItem = new MenuItem("resume");
		highscoreItem = new MenuItem("highscore", "loading highscore ...");
		instructionsItem = new MenuItem("instructions");
		creditsItem = new MenuItem("credits");
		
		if (midlet.getSoundOn())
			soundItem = new MenuItem("sound on");
		else
			soundItem = new MenuItem("sound off");


		// Add the menu items marked with "*"
		menu.addItem(startItem);                // *
		if (hasSaveGame())
			menu.addItem(continueItem);         // *
		menu.addItem(selectGameItem);           // *
		menu.addItem(highscoreItem);            // *
		menu.addItem(instructionsItem);         // *
		menu.addItem(creditsItem);              // *
		menu.addItem(soundItem);				// *
		menu.addItem(exitItem);                 // *

		// create arrows
		try
		{
			arrowDownImage = Image.createImage("/arrowdown.png");
			arrowUpImage = Image.createImage("/arrowup.png");
			numbersImage = Image.createImage("/numbers.png");
		}
		catch (IOException e)
		{
		}

		statusBar = createBarImage(14, 170, 170, 170);

		setCreditsText("Programming: Alex Sample & Jordan Example\nGraphics: Casey Placeholder\nDistributed by Sample Games");

		// reset milestones
		for (int i=0; i<10; i++)
			milestones[i] = -1;
	}

	public void startGame()
	{
		// 10 is the first value above TITLEIDLE, so the in-game checks and the default paint
		// branch apply.
		state = 10;
		milestoneIndex = 0;
		powerUpCount = 0;
		resetScore();
	}


	//-----------------------------------------------------------------------
	//
	// Canvas methods (or methods called by Canvas methods)
	//
	//-----------------------------------------------------------------------

	// show the title screen
	public void showTitleScreen()
	{
		loadTitleImage();
		state = TITLESCREEN;
	}

	public void showNotify()
	{
		// paint drops titleImage after drawing it once, so on return the title screen state is
		// restored to make paint load and draw it again.
		if (state == TITLEIDLE)
			state = TITLESCREEN;

		repaint();
	}

	public void hideNotify()
	{
		if (midlet.timer == null)
			return;

		// The pause is only requested while a game runs and is not already paused. tick applies
		// it.
		if (state < 10)
			return;

		if (paused)
			return;

		pauseRequested = true;
	}

	public void paint(Graphics g)
	{
		switch (state)
		{
			case TITLESCREEN:
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());

				if (titleImage == null)
					loadTitleImage();

				g.drawImage(titleImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
				// The image is released after one draw. The idle states paint nothing, so the last
				// frame stays until state is set back.
				titleImage = null;
				g.drawImage(arrowDownImage, arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
				System.gc();
				state = TITLEIDLE;
				break;

			case HIGHSCORE:
				moreText = drawHighScores(pageIndex, g);
				state = HIGHSCOREIDLE;
				break;

			case GAMEOVER: // show the game over text a while before jumping back to the title screen
				// Counts paints. GAMERESET sets 30, so "game over" stays for 30 paints, then
				// endGame runs once if pending.
				gameOverTimer--;
				if (gameOverTimer <= 0)
				{
					if (gameOverPending) // save score, name, ... and show the high score
					{
						endGame();
						gameOverPending = false;
					}
					else
				    	state = TITLESCREEN;
				}
				break;
	 
			case TEXT:
				moreText = drawTextPage(pageIndex, g);
				state = TEXTIDLE;
				break;
	 
			case NAMEENTRY:
				drawNameEntry(g);
				break;

			case GAMERESET:
				drawMessage(g, "  game over  ");
				state = GAMEOVER;
				gameOverTimer = 30;
				gameOverPending = true;
				break;

			case HIGHSCOREIDLE:
			case TEXTIDLE:
			case TITLEIDLE:
				break;

			default:
				drawBackground(g);

				// draw status bar
				g.drawImage(statusBar, 0, getHeight() - statusBar.getHeight(), Graphics.LEFT | Graphics.TOP);

				// draw arrow
				g.drawImage(arrowDownImage, arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
				break;
		}

		if (paused)
			drawMessage(g, "game paused");
	}

	// draws a message string with an empty box around it
	public void drawMessage(Graphics g, String str)
	{
		// change font if necessary
		g.setFont(font);

		// calculate text box size
		int boxWidth = font.stringWidth(str) + 4;
		int boxHeight = font.getHeight() + 6;

		int x = getWidth();

		// draw box
		g.setColor(255, 255, 255);
		// getAreaHeight excludes the status bar, so the box is centred in the play area. Example:
		// width 128 and a 64-pixel box give x = 32.
		g.fillRect((x-boxWidth)>>1, (getAreaHeight()-boxHeight)>>1, boxWidth, boxHeight);
		g.setColor(0, 0, 0);
		g.drawRect((x-boxWidth)>>1, (getAreaHeight()-boxHeight)>>1, boxWidth, boxHeight);
		
		// draw text
		g.drawString(str, x>>1, ((getAreaHeight()-boxHeight)>>1)+2, Graphics.TOP | Graphics.HCENTER);
	}
	
	public void tick()
	{
		// With no lives left the game ends before pause or exit requests are handled. GAMERESET is
		// below TITLEIDLE, so this fires only once.
		if (state > TITLEIDLE && lives <= 0)
		{
			state = GAMERESET;
			return;
		}

		if (pauseRequested)
		{
			pauseRequested = false;

			if (paused)
			{
				paused = false;
				pauseItem.setText("pause");
			}
			else
			{
				paused = true;
				pauseItem.setText("continue");
			}
		}

		processExit();
	}

	public void drawBackground(Graphics g)
	{
		//TODO: draw scenery, characters...
	}

	// show all high score records
	public void showHighScores(boolean preloadData)
	{
		highScoreData = loadHighScoreData();

		pageIndex = 0;		  // beginning with the first page
		moreText = false;
		state = HIGHSCORE;

		repaint();
	}

	// format text to fit on the screen
	// lineBreaks stores the index of the last displayed char on each line
	public void showText(String str)
	{
		int pi = 0;
		int buffer = 0;
		boolean dash;
		boolean done = true;
		int firstSpace;
		int firstCr;
		int bestBreak;
		int newBreak;
		int scanPi;

		// create buffer for the line breaks if it doesn't already exist
		if (lineBreaks == null)
			lineBreaks = new Vector(100, 50); // 100 line break positions, increment of 50
		else
			lineBreaks.removeAllElements();

		// The counters are reset before the null check, so null text leaves zero lines and does
		// not change state.
		pageCount = pageIndex = 0;

		if (str == null)
			return;

		textChars = str.toCharArray();

		int screenWidth = getWidth();

		// determine line break positions
		if (str.length() > 0)
		{
			while (done) // done on line breaks
			{
				// reinitialize loop variables
				dash = false;

				// skip whitespace
				while (pi < str.length() && str.charAt(pi) == ' ')
					pi++;

				// return if end reached
				if (pi >= str.length())
					return;

				firstSpace = str.indexOf(" ", pi);	 // position of the next space
				firstCr = str.indexOf("\n", pi);	// position of the next carriage return

				// set argument position to the first occurence in the String, of a space or cr
				// apply the same operation for spaces only in inner loop
				bestBreak = Math.min(firstSpace, firstCr);

				// If there isn't any, we process the only segment
				if (bestBreak < 0)
					bestBreak = Math.max(firstSpace, firstCr);

				if (bestBreak < 0)
					bestBreak = str.length();

				// if available width does not suffice to hold the substring, break the word
				if (font.substringWidth(str, pi, bestBreak-pi) > screenWidth)
				{
					// A single word is wider than the screen, so the line is cut inside the word
					// at the longest prefix that fits. The character at the cut is kept for the
					// next line.
					dash = true;
					bestBreak--;
					while (font.substringWidth(str, pi, bestBreak-pi)
							> screenWidth)
						bestBreak--;
				}
				else
				{
					// If the nearest delimiter is a newline, the line ends there and no further
					// words are tried.
					if (bestBreak < str.length() &&
							str.charAt(bestBreak) != '\n')
					{
						// add words to the line as long as they fit in
						while (font.substringWidth(str, pi, bestBreak-pi) < screenWidth
							&& bestBreak < str.length() && str.charAt(bestBreak) != '\n')
						{
							// buffer holds the last break that is known to fit. If the final word
							// added makes the line overflow, the line falls back to it.
							buffer = bestBreak;
							newBreak = str.indexOf(" ", bestBreak+1); // next space
							bestBreak = Math.min(newBreak, str.indexOf("\n", bestBreak+1));
							
							if (bestBreak < 0)
								bestBreak = Math.max(newBreak, str.indexOf("\n", buffer+1));
							
							if (bestBreak < 0)
								bestBreak = str.length();
						}
						if (font.substringWidth(str, pi, bestBreak-pi) > screenWidth)
							bestBreak = buffer;
					}
				}

				// insert the last possible line break
				lineBreaks.addElement(new Integer(bestBreak));

				// increment output position
				if (!dash)
					bestBreak++;

				pi = bestBreak;

				if (bestBreak >= str.length())
					done = false;
			}
		}
		else
		{
			// An empty string gives zero lines and the text screen is not entered.
			pageCount = lineBreaks.size();
			return;
		}

		pageCount = lineBreaks.size();
		state = TEXT;
		repaint();
	}

	// draw one view of pre-formatted text
	// parameter firstRow: the first line shown (pageIndex); above zero, an up arrow is shown
	public boolean drawTextPage(int firstRow, Graphics g)
	{
		// Key handlers ignore input while this flag is false, so a page key cannot change
		// pageIndex during drawing.
		inputEnabled = false;
		int li = pageIndex;	 // index for accessing the line break positions

		// adjustable graphic constants
		int lbx = 0;		// left border
		int tby = 7;		// top border
		int vgap = 2;	   // vertical gap between lines
		int pi = 0;		 // display position in the textchar array
		int boxHeight = font.getHeight();
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// clear background
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// return if none available
		if (li >= pageCount)
			return false;
		
		if (li > 0)
			pi = ((Integer)lineBreaks.elementAt(li-1)).intValue(); // get the stored page break index

		// display the lines, stop if the buttom border of the screen is reached
		g.setColor(0, 0, 0);
		g.setFont(font);

		// Lines are drawn until the next one would reach the bottom. Example: a top border of 7,
		// font height 12 and gap 2 put lines at y 7, 21, 35 and so on.
		while (li < pageCount && tby+boxHeight < screenHeight)
		{
			// get next line break
			int nb = ((Integer)lineBreaks.elementAt(li)).intValue();

			// suppress white spaces before the current line
			char c = textChars[pi];
			if (c == '\n' || c == ' ')
				pi++;

			// print substring if there are any chars to display
			if (nb > pi)
				g.drawChars(textChars, pi, nb-pi, lbx, tby, Graphics.TOP | Graphics.LEFT);

			// increment print position on the screen
			tby += boxHeight+vgap;

			// get next page break
			pi = nb;
			li++;
		}

		// show arrows if there is more text above or below
		if (firstRow > 0)
			g.drawImage(arrowUpImage, getWidth()>>1, 0, Graphics.TOP | Graphics.HCENTER);

		if (li < pageCount)
			g.drawImage(arrowDownImage, getWidth()>>1, getHeight()-7, Graphics.TOP | Graphics.HCENTER);

		// draw back key
		g.drawLine(screenWidth-10, screenHeight-3, screenWidth-5, screenHeight-8);
		g.drawLine(screenWidth-5, screenHeight-3, screenWidth-10, screenHeight-8);

		inputEnabled = true;

		// True when lines remain below. This is stored in moreText and gates the DOWN key.
		return li < pageCount;
	}

	// Create the objects containing the use information specified through key presses.
	// Negative keyCodes are vendor specific, the reference client generates negative values 
	// for left and right softkeys.
	public void keyPressed(int keyCode)
	{
		if (state > TITLEIDLE)
		{
			onGameKey(keyCode);

			// Game keys go to onGameKey first. The exit from a game is deferred to processExit,
			// which tick calls.
			if (keyCode == -7) // right softkey
				exitRequested = true;
		}
		else if (state == TEXT || state == TEXTIDLE)
			handlePageKey(keyCode);
		else if (state == HIGHSCORE || state == HIGHSCOREIDLE)
			handleHighScoreKey(keyCode);
		else if (state == NAMEENTRY)
			handleNameKey(keyCode);
		else if (keyCode == -7) // right softkey
		{
			midlet.switchCanvas(this);

			// Leaving from the idle title marks it for a redraw when the canvas is shown again.
			if (state == TITLEIDLE)
				state = TITLESCREEN;
		}
	}

    // handle input for NAMEENTRY ticker effects
	public void keyRepeated(int keyCode)
	{
		if (state != NAMEENTRY)
			return;

		switch (getGameAction(keyCode))
		{
			case UP:
				nextNameChar();
				repaint();
				break;

			case DOWN:
				previousNameChar();
				repaint();
				break;
		}
	}

	public void processExit()
	{
		if (!exitRequested)
			return;

		exitRequested = false;

		midlet.switchCanvas(this);
	}

	// handle input for TEXT
	private void handlePageKey(int keyCode)
	{
		if (!inputEnabled)
			return;

		switch (getGameAction(keyCode))
		{
			case UP:
				if (pageIndex > 0)
				{
					pageIndex--;
					// Setting state back to TEXT makes the next paint redraw the page once.
					state = TEXT;
					inputEnabled = false;
					repaint();
				}
				break;

			case DOWN:
				if (moreText)
				{
					pageIndex++;
					state = TEXT;
					inputEnabled = false;
					repaint();
				}
				break;
		}

		if (keyCode == -7) // right softkey
		{
			showTitleScreen();
			repaint();
		}
	}
	 
	// handle input for HIGHSCORE
	private void handleHighScoreKey(int keyCode)
	{
		if (!inputEnabled)
			return;

		switch (getGameAction(keyCode))
		{
			case UP:
				if (pageIndex > 0)
				{
					pageIndex--;
					state = HIGHSCORE;
					inputEnabled = false;
					repaint();
				}
				break;

			case DOWN:
				if (moreText)
				{
					pageIndex++;
					state = HIGHSCORE;
					inputEnabled = false;
					repaint();
				}
				break;
		}

		if (keyCode == -7) // right softkey
		{
			showTitleScreen();
			repaint();
		}
	}

	// handle input for NAMEENTRY
	private void handleNameKey(int keyCode)
	{
		// handle keys that control the cursor
		switch (getGameAction(keyCode))
		{
			case UP:
				nextNameChar();
				repaint();
				break;

			case LEFT:
				if (nameIndex > 0)
				{
					nameIndex--;
					// charIndex is set to the selected character's position so UP and DOWN
					// continue from it.
					findNameChar();
					repaint();
				}
				break;

			case RIGHT:
				// nameIndex stays within 0 to 6, the 7 slots of nameChars.
				if (nameIndex < 6)
				{
					nameIndex++;
					findNameChar();
					repaint();
				}
				break;

			case DOWN:
				previousNameChar();
				repaint();
				break;
		}
		 
		// left softkey
		if (keyCode == -6)
		{
			saveHighScore();
			showHighScores(false);              
			repaint();
		}
	}

	public void onGameKey(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
		if (state > TITLEIDLE)
			onGameKeyReleased(keyCode);
	}

	public void onGameKeyReleased(int keyCode) {}

	public void handleMenuItem(MenuItem item)
	{
		if (item == exitItem)
		{
			midlet.quit();
		}
		else if (item == selectGameItem)
		{
			midlet.showMenu();
		}
		else if (item == startItem)
		{
			showInGameMenu();
			inMenu = false;
			midlet.startNewGame();
		}
		else if (item == continueItem)
		{
			showInGameMenu();
			powerUpCount = 0;
			inMenu = false;
			midlet.continueGame();
		}
		else if (item == mainMenuItem)
		{
			if (paused)
			{
				paused = false;
				pauseItem.setText("pause");
			}

			// saveGame returns early when inMenu is true, so it has to run before inMenu is set.
			// The game is unpaused first so the pause item label is back to "pause".
			saveGame();
			showMainMenu();
			inMenu = true;
			onGameReset();
			showTitleScreen();
		}
		else if (item == pauseItem)
		{
			pauseRequested = true;
		}
		// dive into instructions mode
		else if (item == highscoreItem)
		{
			showHighScores(true);
		}
		else if (item == instructionsItem)
		{
			showText(infoTexts[0]);
		}
		else if (item == creditsItem)
		{
			showText(infoTexts[1]);
		}
		else if (item == soundItem)
		{
			midlet.toggleSound(this);                    
		}
	}

	public boolean isInMenu()
	{
		return inMenu;
	}

	public void deleteSaveGame()
	{
		try
		{
			RecordStore.deleteRecordStore(saveGameStore);
		}
		catch (Exception e)
		{
			System.out.println("error deleting RecordStore: " + saveGameStore);
		}
	}

	/**
	 * The store is deleted and recreated, so the save is always record 1. The format is
	 * "level;score;milestoneIndex;nextLifeScore;lives;" and every field ends with ';'.
	 */
	public synchronized void saveGame()
	{
		if (isInMenu())
			return;

		// overwrite existing savegame
		deleteSaveGame();

		try
		{
			recordStore = RecordStore.openRecordStore(saveGameStore, true);
		}
		catch (Exception e)
		{
			System.out.println("error operating RecordStore");
			return;
		}

		clearBuffer();
		appendText(Integer.toString(level));
		appendChar(';');
		appendText(Integer.toString(score));
		appendChar(';');
		appendText(Integer.toString(milestoneIndex));
		appendChar(';');
		appendText(Integer.toString(nextLifeScore));
		appendChar(';');
		appendText(Integer.toString(lives));
		appendChar(';');

		// add to the record store
		byte[] bytes = getBufferText().getBytes();
		try
		{
			recordStore.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			System.out.println("Error adding data to RecordStore");
		}
	}

	// return true if there is a save game
	public boolean hasSaveGame()
	{
		try
		{
			// Opening without create fails when the store does not exist, so a successful open is
			// enough to report a save.
			recordStore = RecordStore.openRecordStore(saveGameStore, false);
		}
		catch (Exception e)
		{
				return false;
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e) {}

		return true;
	}

	// reads the numeric field that follows the given number of ';' separators
	public int parseField(byte[] data, int field)
	{
		int value = 0;

		int i = 0;
		int j = 0;

		while (j < field)
		{
			if (data[i] == ';')
				j++;

			i++;
		}

		while(data[i] != ';')
			value = (value*10) + (data[i++]-48);

		return value;
	}

	public synchronized void loadGame()
	{
		// Lives are set to 1 before opening, so a missing save game leaves one life.
		lives = 1;

		try
		{
			recordStore = RecordStore.openRecordStore(saveGameStore, false);
		}
		catch (Exception e)
		{
			System.out.println("Error opening SaveGame");
			return;
		}

		// 60 bytes hold the five fields.
		byte[] data = new byte[60];

		try
		{
			recordStore.getRecord(1, data, 0);
		}
		catch (Exception e)
		{
			System.out.println("Error reading SaveGame");
		}

		level = parseField(data, 0);
		score = parseField(data, 1);
		milestoneIndex = parseField(data, 2);
		nextLifeScore = parseField(data, 3);
		lives = parseField(data, 4);

		drawStatusBar();
		drawScore();
	}

	// load the title image sequence. This is done in a separate method to avoid 
	// placing it in paint(), where it would be called repeatedly.
	private void loadTitleImage()
	{
		try
		{
			titleImage = Image.createImage("/" + titleImageName);
		}
		catch (IOException e)
		{
		}
	}

	private void showInGameMenu()
	{
		// Remove the menu items marked with "-"
		menu.removeItem(startItem);               // -
		menu.removeItem(continueItem);            // -
		menu.removeItem(exitItem);                // -
		menu.removeItem(highscoreItem);           // -
		menu.removeItem(selectGameItem);          // -
		menu.removeItem(instructionsItem);        // -
		menu.removeItem(creditsItem);             // -
		menu.removeItem(soundItem);				  // -

		// Add the menu items marked with "+"
		menu.addItem(pauseItem);                  // +
		menu.addItem(soundItem);				  // +
		menu.addItem(mainMenuItem);               // +
	}

	private void showMainMenu()
	{
		// Remove the menu items marked with "-"
		menu.removeItem(pauseItem);               // -
		menu.removeItem(mainMenuItem);            // -
		menu.removeItem(soundItem);				  // -

		// Add the menu items marked with "+"
		menu.addItem(startItem);                // *
		if (hasSaveGame())
			menu.addItem(continueItem);         // *
		menu.addItem(selectGameItem);           // *
		menu.addItem(highscoreItem);            // *
		menu.addItem(instructionsItem);         // *
		menu.addItem(creditsItem);              // *
		menu.addItem(soundItem);				// *
		menu.addItem(exitItem);                 // *
	}

	// creates the status bar and other images without using resource files
	private Image createBarImage(int barHeight, int red, int green, int blue)
	{
		int maxW = getWidth();
		Image barImage = Image.createImage(maxW, barHeight);
		// barGraphics is kept so the status bar image can be redrawn later without rebuilding it.
		barGraphics = barImage.getGraphics();

		// fill whole stage
		barGraphics.setColor(red, green, blue);
		barGraphics.fillRect(0, 0, maxW, barHeight);

		// draw score background
		barGraphics.setColor(255, 255, 255);
		// Same rectangle that drawScore clears before drawing digits.
		barGraphics.fillRect(maxW-50, 3, 37, 10);

		// draw separator line
		barGraphics.setColor(0, 0, 0);
		barGraphics.drawLine(0, 0, getWidth(), 0);

		// store color
		barColor[0] = red;
		barColor[1] = green;
		barColor[2] = blue;

		return barImage;
	}

	public void resetScore()
	{
		// reset the score to zero and repaint it
		score = 0;
		drawScore();        
	}

	public void setScore(int s)
	{
		// set the new score and repaint it
		score = s;
		drawScore();        
	}

	public void addMilestone(int milestone)
	{
		int i = 0;

		// Fills the first empty slot. Once all 10 are used, further milestones are ignored.
		while (i < 10 && milestones[i] != -1)
			i++;

		if (i < 10)
			milestones[i] = milestone;
	}

	public void setLifeBonus(int bonus) // add this exact bonus each time with no milestones
	{
		lifeIncrement = bonus;
		nextLifeScore = bonus; // when to add the first bonus life
	}

	public void addScore(int points)
	{
		// add a certain number of points to the current score and repaint it
		score += points;

		// Milestones are used while the current slot is not -1. Each time the score reaches the
		// current milestone, one life is gained and the index moves on. Example: milestones {1000,
		// 3000} with lifeIncrement 5000 give lives at 1000 and 3000, then nextLifeScore becomes
		// 8000.
		int mark = milestones[milestoneIndex];

		if (mark != -1) // milestones are being used
		{
			// when a milestone is reached, gain a life
			if (score >= mark)
			{
				gainLife();

				// apply the queued milestone
				if (milestoneIndex < 9)
				{
					milestoneIndex++;

					// when there are no more milestones, calculate the score when the next life comes
					if (milestones[milestoneIndex] == -1)
						nextLifeScore = milestones[milestoneIndex-1] + lifeIncrement;
				}
				else
				{
					nextLifeScore = milestones[milestoneIndex] + lifeIncrement;
					// At the last slot, clearing it makes every later call use the fixed-increment
					// branch with the nextLifeScore set just above.
					milestones[milestoneIndex] = -1; // prevents further use of this slot
				}
			}
		}
		else if (lifeIncrement != 0) // number of points needed to gain a life is fixed
		{
			// Only one life is granted per call, even if the points cross several thresholds.
			// Example: with a bonus of 5000, a score of 5000 gains a life and moves nextLifeScore
			// to 10000.
			if (score >= nextLifeScore)
			{
				gainLife();
				nextLifeScore += lifeIncrement;
			}
		}
		drawScore();        
	}

	public void gainLife()
	{
		lives++;
		drawStatusBar();
	}

	public int getScore()
	{
		// return current score
		return score;
	}

	public void loseLife()
	{
		if (lives <= 0)
			return;

		lives--;
		drawStatusBar();
	}

	public void setLives(int lives)
	{
		this.lives = lives;
		drawStatusBar();
	}

	public int getLives()
	{
		return lives;
	}

	public void setLifeImage(Image image)
	{
		lifeImage = image;
	}

	/**
	 * At most 5 icons. The returned index becomes stale after an earlier icon is removed, because
	 * removal shifts later icons down by one.
	 */
	public int addPowerUp(Image image)
	{
		if (powerUpCount > 4)
			return -1; // no space left for another power up icon

		powerUpImages[powerUpCount] = image;
		powerUpCount++;

		drawStatusBar();
		return powerUpCount-1; // this is the index of the power up for subsequent removal
	}

	public void removePowerUp(int index)
	{
		// only remove an existing index, else do nothing
		if (index >= powerUpCount)
			return;

		// move the array
		for (int i=index; i<4; i++)
			powerUpImages[i] = powerUpImages[i+1];

		powerUpCount--;
		drawStatusBar();
	}
	 
	public void removePowerUpImage(Image image)
	{
		int i = 0;

		// If the image is not found, i equals powerUpCount and removePowerUp does nothing.
		while (i < powerUpCount && !powerUpImages[i].equals(image))
			i++;

		removePowerUp(i);
	}

	public void drawStatusBar()
	{
		// set internal variables
		int l = lives-1;
		int h = statusBar.getHeight();
		int x = 3;

		// clip bar region
		barGraphics.setClip(0, 0, getWidth(), h);

		// clear space
		barGraphics.setColor(barColor[0], barColor[1], barColor[2]);
		// The right 50 pixels are left alone because they hold the score box.
		barGraphics.fillRect(0, 1, statusBar.getWidth()-50, h);

		// draw lives
		int lw = lifeImage.getWidth();

		if (l > 3)
		{
			// setup
			barGraphics.setColor(0,0,0);
			barGraphics.setFont(smallFont);

			// print number of lives, ...
			String str = String.valueOf(l);
			barGraphics.drawString(str, x, (h-smallFont.getHeight()+2)>>1, Graphics.TOP | Graphics.LEFT);

			// ...followed by a single life image
			x += smallFont.stringWidth(str) + 3;
			barGraphics.drawImage(lifeImage, x, h>>1, Graphics.LEFT | Graphics.VCENTER);
			x += lw + 3;
		}
		else
		{
			for (int i=0; i<l; i++)
			{
				barGraphics.drawImage(lifeImage, x, h>>1, Graphics.LEFT | Graphics.VCENTER);
				x += lw + 3;
			}
		}

		// draw power ups
		for (int i=0; i<powerUpCount; i++)
		{
			barGraphics.drawImage(powerUpImages[i], x, h>>1, Graphics.LEFT | Graphics.VCENTER);
			x += powerUpImages[i].getWidth()+3;
		}

	}

	// prints the score digit by digit, cut out of the numbers image
	private void drawScore()
	{
		int rx = getWidth()-19;
		int value = score;
		int dg = 0;
		barGraphics.setClip(0, 0, getWidth(), statusBar.getHeight());
		barGraphics.setColor(255, 255, 255);
		barGraphics.fillRect(getWidth()-50, 3, 37, 10);

		do
		{
			int digit = value % 10;
			barGraphics.setClip(rx-(dg*6), 4, 5, 8);
			barGraphics.drawImage(numbersImage, rx-(dg*6)-(digit*5), 4, Graphics.LEFT | Graphics.TOP);
			dg++;
			value /= 10;
		}
		while (value > 0);

	}

	public void setInstructionsText(String text)
	{
		infoTexts[0] = text;
	}

	public void setCreditsText(String text)
	{
		infoTexts[1] = text;
	}

	public void clearBuffer()
	{
		recordBuffer.delete(0, recordBuffer.length());
	}

	public void appendText(String text)
	{
		recordBuffer.append(text);
	}

	public void appendChar(char c)
	{
		recordBuffer.append(c);
	}

	public String getBufferText()
	{
		return recordBuffer.toString();
	}

	public boolean isBufferEmpty()
	{
		return recordBuffer.length() == 0;
	}

	public int getAreaHeight()
	{
		if (statusBar == null)
			return getHeight();
		else
			return getHeight()-statusBar.getHeight();
	}

	public int getTickPeriod()
	{
		return 60;
	}

	public void onGameReset()
	{
	}

	public void endGame()
	{
		// showMainMenu may re-add continueItem because the save game still exists at that point.
		// The save is deleted afterwards and the item removed again.
		inMenu = true;
		showMainMenu();
		deleteSaveGame();
		menu.removeItem(continueItem);
		onGameReset();

		int rank = findRank(score);

		// Only a positive score that reaches ranks 1 to 10 leads to name entry.
		if (score > 0 && rank < 11)
			showNameEntry(rank);
		else
			showTitleScreen();
	}

	public void showNameEntry(int rank)
	{
		// set the mode first, so the exit event is generated
		state = NAMEENTRY;
		// Every slot is reset to a space, which is alphabet index 0, so charIndex 0 matches.
		nameIndex = 0;
		charIndex = 0;
		clearBuffer();
		appendText("rank #");
		appendText(Integer.toString(rank));
		appendText(": ");
		rankText = getBufferText();

		for (int i=0; i<7; i++)
			nameChars[i] = ' ';

		repaint();
	}

	private void nextNameChar()
	{
		charIndex++;
		if (charIndex > alphabet.length()-1)
			charIndex = 0;

		nameChars[nameIndex] = alphabet.charAt(charIndex);
	}

	private void previousNameChar()
	{
		charIndex--;
		if (charIndex < 0)
			charIndex = alphabet.length()-1;

		nameChars[nameIndex] = alphabet.charAt(charIndex);
	}

	private void findNameChar()
	{
		int i = 0;
		char c = nameChars[nameIndex];

		while (alphabet.charAt(i) != c)
			i++;

		charIndex = i;
	}

	public void drawNameEntry(Graphics g)
	{
		// Calculate positions
		int cx = getWidth() >> 1;
		int cy = getHeight() >> 1;
		// The name field starts 3 character widths left of centre. The selection box is offset by
		// the width of the characters before it.
		int charW = font.substringWidth(alphabet, 1, 1);
		int charH = font.getHeight();
		int selectedW = font.charWidth(nameChars[nameIndex]);

		// Calculate the offset of the selected character
		// by measuring the width from the first to the selected char
		int sox = 0;
		if (nameIndex > 0)
			sox = font.charsWidth(nameChars, 0, nameIndex);

		// clear background
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, cx<<1, cy<<1);

		// draw whole name string
		g.setColor(0x00000000);
		g.drawString(rankText, cx, cy, Graphics.BASELINE | Graphics.HCENTER);

		// draw rectangle
		g.setColor(0x00FF0000);

		// draw perimeter of the selection rectangle
		g.drawRect(cx-(charW*3)-2+sox, cy+charH-1, selectedW+2, charH+2);

		// overpaint inside of the selection rectangle
		g.setColor(0x00FFFFFF);
		g.fillRect(cx-(charW*3)-2+sox, cy+charH+2, selectedW+3, charH-3);

		// draw chars next to rectangle
		g.setColor(0x00000000);
		g.drawChars(nameChars, 0, 7, cx-(charW*3), cy+charH+2, Graphics.LEFT | Graphics.TOP);

		// draw "ok"
		g.setColor(0, 0, 0);
		g.setFont(font);
		g.drawString("ok", 4, getHeight()-3, Graphics.BASELINE | Graphics.LEFT);
		return;
	}

	/**
	 * A high score record is 18 bytes: the score right-aligned in 7 characters, then the name
	 * padded to 11. Record ids 1 to 10 are ranks 1 to 10.
	 */
	public void saveHighScore()
	{
		byte[] data = new byte[22];
		String blanks = "           ";
		int newRank = findRank(score);
		int strLength;
		String tempStr = "";
		String name = new String(nameChars);

		// open the record store
		try
		{
			recordStore = RecordStore.openRecordStore(highScoreStore, true);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (newRank < 11)
			{
				// shift lower rank records down by one record
				for (int i=9; i>=newRank; i--)
				{
					strLength = recordStore.getRecord(i, data, 0);
					recordStore.setRecord(i+1, data, 0, strLength);
				}

				tempStr = Integer.toString(score);

				// Example: score 1250 becomes "   1250"; the 7-character name is then padded with
				// 4 blanks to 11.
				if (tempStr.length() < 7)
					tempStr = blanks.substring(0, 7-tempStr.length()) + tempStr;

				if (name.length() < 11)
					name += blanks.substring(0, 11-name.length());

				tempStr += name;
				data = tempStr.getBytes();
				recordStore.setRecord(newRank, data, 0, data.length);
			}

		}
		catch (Exception e)
		{
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		recordStore = null;
	}

	// find a rank matching the specified score
	public int findRank(int score)
	{
		byte[] data = new byte[18];
		int i = 11;
		int strLength = 0;
		int oldScore;
		String tempStr = "";

		// open the record store
		try
		{
			recordStore = RecordStore.openRecordStore(highScoreStore, true);
		}
		catch (Exception e)
		{
		}

		try
		{
			for (int j = 10; j > 0; j--)
			{
				strLength = recordStore.getRecord(j, data, 0);
				tempStr = new String(data, 0 , strLength).substring(0, 7);
				tempStr = tempStr.trim();
				oldScore = Integer.parseInt(tempStr);

				if (score > oldScore)
					i = j;
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		recordStore = null;
		return i;
	}

	// set up an array of arbitrary high score data
	private void initHighScores()
	{
		byte[] data = new byte[18];
		String strArray[] = new String[10];
		boolean firstrun = false;

		// initialize array with highscore data:
		strArray[0] = "  " + "20000" + "ALPHA      ";
		strArray[1] = "  " + "18000" + "BRAVO      ";
		strArray[2] = "  " + "15000" + "CHARLIE    ";
		strArray[3] = "  " + "10000" + "DELTA      ";
		strArray[4] = "  " + " 7000" + "ECHO       ";
		strArray[5] = "  " + " 5000" + "BRAVO      ";
		strArray[6] = "  " + " 1000" + "CHARLIE    ";
		strArray[7] = "  " + "  777" + "DELTA      ";
		strArray[8] = "  " + "  348" + "CHARLIE    ";
		strArray[9] = "  " + "  150" + "BRAVO      ";

		// open the record store
		try
		{
			recordStore = RecordStore.openRecordStore(highScoreStore, false);
		}
		catch (Exception e)
		{
			firstrun = true;
		}

		// if record store is empty create it
		if (firstrun)
		{
			try
			{
				recordStore = RecordStore.openRecordStore(highScoreStore, true);
			}
			catch (Exception e)
			{
			}

			for (int i=1; i<11; i++)
			{
				data = strArray[i-1].getBytes();

				try
				{
					recordStore.addRecord(data, 0, data.length);
				}
				catch (Exception e) {}
			}
		}

		// close the record store
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
		recordStore = null;
	}

	private boolean drawHighScores(int firstRow, Graphics g)
	{
		inputEnabled = false;

		// adjustable graphic constants
		int bt = 20;	// border to top
		int bb = 10;	// border to bottom
		int lbx = 7;	// left border
		int vgap = 0;	// vertical gap between lines "0"
		int hgap = 0;	// horizontal gap before texts 
		int boxHeight = font.getHeight();
		String titleString = "Hall of Fame";
		int titleStringWidth = font.stringWidth(titleString) + 4;
		int sw = font.stringWidth("10.");   
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int r = 0;
		int hpos = bt+5;

		// clear background, draw frame and title
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 0, 255);
		g.drawRect(5, 5, screenWidth-(5 << 1), screenHeight-(5 << 1));
		g.setColor(200, 200, 0);
		g.fillRect(screenWidth-titleStringWidth >> 1, 0, titleStringWidth, boxHeight);
		g.setColor(0, 0, 0);
		g.drawRect(screenWidth-titleStringWidth >> 1, 0, titleStringWidth, boxHeight);
		g.setFont(font);
		g.drawString(titleString, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);

		// display the lines, stop if the low border of the screen is reached
		r = firstRow;

		do
		{
			// print rank
			g.drawString(Integer.toString(r+1) + ". ", lbx+hgap, hpos, Graphics.TOP | Graphics.LEFT);

			// print name
			int namestart = r*18+7;
			int nameend = (r*18)+7+11;
			String name = highScoreData.substring(namestart, nameend); 

			g.drawString(name, lbx+sw+hgap, hpos, Graphics.TOP | Graphics.LEFT);

			// print score
			String seq = highScoreData.substring(r*18, r*18+7);
			seq = seq.trim();
			g.drawString(seq, getWidth()-lbx, hpos, Graphics.TOP | Graphics.RIGHT);

			// increment print position on the screen
			hpos += boxHeight+vgap;
		}
		while (++r < 10 && hpos+boxHeight < getHeight() - bb-5);

		// show arrows if there are more entries above or below
		if (firstRow > 0)
			g.drawImage(arrowUpImage, getWidth()>>1, bt, Graphics.TOP | Graphics.HCENTER);

		if (r < 10)
			g.drawImage(arrowDownImage, getWidth()>>1, getHeight()-bb-5, Graphics.TOP | Graphics.HCENTER);

		// draw back key
		g.drawLine(screenWidth-10, screenHeight-5, screenWidth-5, screenHeight-10);
		g.drawLine(screenWidth-5, screenHeight-5, screenWidth-10, screenHeight-10);

		inputEnabled = true;
		return r < 10;
	}

	// create a String containing the high scores for display
	private String loadHighScoreData()
	{
		byte[] data = new byte[18];
		int strLength = 0;

		try
		{
			recordStore = RecordStore.openRecordStore(highScoreStore, true);
		}
		catch (Exception e)
		{
		}

		clearBuffer();

		try
		{
			for (int i=1; i<11; i++)
			{
				strLength = recordStore.getRecord(i, data, 0);
				appendText(new String(data, 0, strLength));
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e) {}
		recordStore = null;

		return getBufferText();
	}	  

	public void updateSoundItem()
	{
		if (midlet.getSoundOn())
		{        	
			soundItem.setText("sound off");
		}
		else
		{
			soundItem.setText("sound on");
		}        
	}
	
    public Sound loadSound(String nameWithPath)
    {
    	Sound sound = null;
		InputStream is = null;
		
        // The resource is read twice. The first pass only counts bytes so the second can fill an
        // array of exactly that size. Any failure returns null, which playSound ignores.
        try
        {
          	is = getClass().getResourceAsStream(nameWithPath);
          	int bytesRead = -1;
          	int soundSize = 0;
          	byte[] data = new byte[1024];
          	do
			{
          		bytesRead = is.read(data);
          		if (bytesRead > -1)
          			soundSize += bytesRead;
			}
			while (bytesRead != -1);
          	is.close();
          	
          	is = getClass().getResourceAsStream(nameWithPath);
          	DataInputStream dis = new DataInputStream(is);
        	byte[] soundData = new byte[soundSize];
        	dis.readFully(soundData);
        	is.close();
        	
        	sound = new Sound(soundData, 5);
        }
        catch (Exception e)
        {
        	sound = null;
        }
        
        return sound;
    }		

    public void playSound(Sound sound)
    {
    	if (sound == null)
    		return;
    	
    	try
    	{
    		// The previous sound is stopped so that only one plays at a time. play(1) plays the
    		// sound once.
    		if (currentSound != null)
    			currentSound.stop();
    		
    		sound.play(1);
    		this.currentSound = sound;    		
    	}
       	catch (Exception e)
    	{
    	}
    }		
	
}
