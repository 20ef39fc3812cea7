/*
 * Runs a brick-breaking game on a game canvas. initialize builds every image in code and allocates
 * fixed-size ball and capsule arrays. startGame and loadGame fill the brick grid from a text
 * resource, and tick advances a state machine held in state. During play, each tick moves the
 * paddle, steps every ball per axis with its own cooldown, resolves wall, paddle and brick
 * contacts, and drops capsules whose effects apply when caught. Bricks live only in grid and in
 * the background image; breaking one paints over its cell there, so drawBackground copies that
 * image and draws balls, capsules and paddle on top. initialize must run before startGame or
 * loadGame, because those use the images and arrays it creates.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Durations count ticks of getTickPeriod milliseconds. gameOverTimer, which is not declared here,
 * serves as the countdown both for messages and for spacing extra balls.
 */
public class AnotherBrick extends GameCanvas {

	/**
	 * Lies below STATE_GAMING, so tick does no game work in it; it is reached only as nextState
	 * after the final message.
	 */
	private final static int STATE_WELCOME = 6;
	/**
	 * Only in this state does removeBall turn the loss of the last ball into STATE_GAME_OVER.
	 */
	private final static int STATE_GAMING = 10;
	/**
	 * The level is still running after its last breakable brick went: balls keep moving until
	 * every capsule has landed or been caught.
	 */
	private final static int STATE_LEVEL_OVER = 11;
	private final static int STATE_GAME_OVER = 12;
	private final static int STATE_MESSAGE = 13;
	private final static int STATE_NEXT_LEVEL = 14;
	private final static int STATE_LEVEL_CLEARED = 15;
	private final static int STATE_START = 16;
	private final static int STATE_FINISHED = 17;

	/**
	 * Number of nested rectangles drawFrame draws; it is also subtracted from FIELD_RIGHT for the
	 * paddle's right limit.
	 */
	private final static int FRAME_THICKNESS = 6;
	private final static int OFFSET_LEFT = 0;
	private final static int OFFSET_TOP = 0;
	private final static int GRID_WIDTH = 7;
	private final static int GRID_HEIGHT = 7;
	private final static int BRICK_WIDTH = 20;
	/**
	 * Column pitch is a 20-pixel brick plus a 2-pixel gap, so column c starts at pixel FIELD_LEFT
	 * + 22c.
	 */
	private final static int BRICK_DISTANCE_X = BRICK_WIDTH + 2;
	private final static int BRICK_HEIGHT = 13;
	/**
	 * Row pitch is a 13-pixel brick plus a 3-pixel gap; countHitCells divides by these pitches to
	 * turn pixels into cells.
	 */
	private final static int BRICK_DISTANCE_Y = BRICK_HEIGHT + 3;
	/**
	 * Pixel origin of cell (0,0); moveBall subtracts FIELD_LEFT and FIELD_TOP before mapping a
	 * ball onto cells.
	 */
	private final static int FIELD_LEFT = 12;
	private final static int FIELD_TOP = 16;
	private final static int FIELD_RIGHT = 170;
	/**
	 * Balls resting on the paddle are placed at PADDLE_TOP - BALL_HEIGHT, that is y = 164.
	 */
	private final static int PADDLE_TOP = 170;
	private final static int PADDLE_HEIGHT = 11;
	private final static int BALL_WIDTH = 6;
	private final static int BALL_HEIGHT = 6;
	/**
	 * One RGB triple per normal brick type 1 to 9; loadImages turns row t-1 into brickImages[t-1],
	 * which drawGrid uses for type t.
	 */
	public static int[][] brickColors = {{240, 0, 0},
			{240, 194, 0}, {132, 155, 0}, {240, 115, 0}, {60, 190, 255},
			{30, 0, 225}, {240, 0, 240}, {180, 0, 180}, {220, 100, 0}};
	/**
	 * Capsule types; a grid cell stores type + 1, so 0 means the cell drops nothing.
	 */
	private final static int CAPSULE_STICKY = 0;
	private final static int CAPSULE_SMALLER = 1;
	private final static int CAPSULE_FASTER = 2;
	private final static int CAPSULE_SPLIT = 3;
	private final static int CAPSULE_SPLIT_MORE = 4;
	private final static int CAPSULE_LARGER = 5;
	private final static int CAPSULE_LIFE = 6;
	private final static int CAPSULE_SLOWER = 7;
	private final static int CAPSULE_OUCH = 8;
	// Indices match the capsule types above
	public static int[][] capsuleColors = {
			{0, 255, 60}, {0, 0, 255}, {255, 255, 0},
			{255, 128, 0}, {183, 0, 247}, {60, 255, 255}, {255, 0, 0},
			{255, 120, 255}, {0, 0, 0}};
	/**
	 * breakBrick sets this to 0 (normal brick), 1 (bonus hit) or 2 (permanent brick), and
	 * onBrickHit reads it, so the last brick broken in a hit picks the sound.
	 */
	private int hitSoundIndex;
	/**
	 * For bouncing against the walls.
	 */
	private Sound wallSound = null;
	/**
	 * Played when a normal brick is broken.
	 */
	private Sound breakSound = null;
	/**
	 * Played when a permanent brick is hit.
	 */
	private Sound brickSound = null;
	/**
	 * Played when a bonus brick is hit.
	 */
	private Sound bonusSound = null;
	/**
	 * Played when the ball hits the paddle.
	 */
	private Sound paddleSound = null;
	/**
	 * Counts down from 5 to 0 while the spark shows after a life is lost.
	 */
	private int sparkTimer = 0;
	/**
	 * Number of extra balls still to be cloned; tick clones one each time gameOverTimer runs out.
	 */
	private int extraBallTimer = 0;
	/**
	 * Signed pixels per tick. onGameKey sets it from ballSpeed, release or a wall clears it, and
	 * it grows by one every 13 ticks of movement.
	 */
	private int paddleSpeed;
	private int paddleMoveTimer = 0;
	private int paddleX;
	private int ballCount;
	/**
	 * FIRE sets this, and the next gaming tick consumes it by freeing every stuck ball.
	 */
	private boolean launchRequested;
	/**
	 * Magnitude given to paddleSpeed when a direction key goes down. spawnBalls sets it to 3,
	 * CAPSULE_FASTER raises it only up to 4, and CAPSULE_SLOWER sets it to 2.
	 */
	private int ballSpeed;
	private Image background = null, ballImage = null;
	/**
	 * One prebuilt image per paddleWidths entry, selected with paddleIndex.
	 */
	private Image[] paddleImages = new Image[3];
	/**
	 * Per ball: position, step delays (to implement different speeds),
	 * remaining cooldowns and speed.
	 */
	private int[] ballX, ballY, ballSpeedReset, ballDelay,
			ballCooldownX, ballCooldownY, ballDx, ballDy;
	/**
	 * A stuck ball has zero velocity, follows the paddle's horizontal moves and waits for a
	 * launch.
	 */
	private boolean[] ballStuck;
	/**
	 * Falling capsules; only the first capsuleCount entries are live, up to the 8 allocated.
	 */
	private int[] capsuleX, capsuleY, capsuleType;
	// gradient definitions for bonus bricks
	public static int[][] brickGradients = {{235, 176, 0, 225, 68, 0},
			{0, 120, 225, 120, 174, 255}, {0, 225, 0, 235, 255, 60},
			{120, 221, 255, 131, 0, 225}, {150, 0, 150, 255, 0, 255},
			{255, 204, 0, 100, 100, 255}, {210, 210, 210, 100, 100, 100}};
	/**
	 * When true, loadLevel reopens the level resource. Otherwise it keeps reading from where the
	 * stream stopped, which is how loadLevel(0) yields the following level.
	 */
	private boolean reloadLevel;
	/**
	 * Breakable bricks left. drawGrid counts types below 16 and breakBrick decrements on each
	 * break; reaching 0 ends the level.
	 */
	private int brickCount;
	public InputStream levelStream = null;
	private Image[] brickImages = new Image[9], bonusImages = new Image[7],
			capsuleImages = new Image[10];
	/**
	 * Graphics of background; anything drawn through it stays in every later frame until
	 * overdrawn.
	 */
	private Graphics backBuffer = null;
	/**
	 * Holds up to two [col,row] cells touched by a ball. Only countHitCells with setCoords true
	 * writes it; moveBall and onBrickHit read it.
	 */
	private int[][] hitCells = new int[2][2];
	/**
	 * Sticky paddle.
	 */
	private boolean sticky = false;
	/**
	 * State that STATE_MESSAGE switches to once gameOverTimer runs out.
	 */
	private int nextState = 0;
	private String message = null;
	/**
	 * Ticks since the last paddle bounce or brick change; once it passes 350, moveBall varies a
	 * ball's x step.
	 */
	private int frameCounter = 0;
	/**
	 * Level data: brick type and capsule type per cell.
	 */
	private byte[][][] grid = new byte[GRID_WIDTH][GRID_HEIGHT][2];
	/**
	 * Ranges 0 to 2 and indexes paddleWidths, paddleImages and ballOffsetScale together.
	 */
	public static int paddleIndex = 0;
	/**
	 * paddle widths for the paddle sizes [0-2]
	 */
	public static int[] paddleWidths = {33, 44, 55};
	/**
	 * Divisor that maps the ball's position on the paddle to a bounce
	 * direction.
	 */
	public static int[] ballOffsetScale = {3, 4, 5};
	/**
	 * Live capsule slots; once this reaches 8, addCapsule drops new capsules.
	 */
	private int capsuleCount;

	private Random random;

	/**
	 * Tick length in milliseconds; message durations divide by it, so 1000 ms gives 25 ticks and
	 * 1500 ms gives 37.
	 */
	public int getTickPeriod() {
		return 40;
	}

	/**
	 * Images are built before any game starts because spawnBalls, drawGrid and drawBackground use
	 * paddleImages, backBuffer and the ball arrays.
	 */
	public void initialize(ClassicGames1 midlet) {
		super.initialize(midlet);
		// the randomizer for bounce directions
		random = new Random(new Date().getTime());
		// graphical rendering
		loadImages();
		allocateArrays();
		// load help text
		clearBuffer();
		appendText("Hit all bricks and collect the extras! "
				+ "But pay attention: not every exta gives you an advantage."
				+ "\nFor movement use the joystick.");
		setInstructionsText(getBufferText());
		// Milestones and the life bonus are score values handed to the superclass.
		addMilestone(1000);
		addMilestone(3000);
		addMilestone(7000);
		addMilestone(15000);
		setLifeBonus(10000);
	}

	/**
	 * Resets to level 1. reloadLevel makes loadLevel reopen the resource, and ballCount is zeroed
	 * before spawnBalls because addBall writes at slot ballCount.
	 */
	public void startGame() {
		super.startGame();
		loadSounds();
		state = STATE_START;
		// set counters
		reloadLevel = true;
		ballCount = 0;
		paddleIndex = 0;
		sticky = false;
		spawnBalls(1);
		level = 1;
		// loadLevel must come before drawGrid, which paints the grid and recounts brickCount.
		loadLevel(level - 1);
		drawGrid();
		capsuleCount = 0;
		setLives(5);
	}

	/**
	 * Recreates the sounds that onGameReset drops.
	 */
	private void loadSounds() {
		wallSound = loadSound("/hit4.wav");
		breakSound = loadSound("/hit3.wav");
		brickSound = loadSound("/hit1.wav");
		bonusSound = loadSound("/hit5.wav");
		paddleSound = loadSound("/hit2.wav");
	}

	/**
	 * Centres the paddle and puts n stuck balls on it at random even offsets within its width. It
	 * appends to the existing balls, so callers zero ballCount first.
	 */
	private void spawnBalls(int n) {
		paddleX = (getWidth() - paddleImages[paddleIndex].getWidth()) >> 1;
		for (int i = 0; i < n; i++) {
			int offset = Math.abs(random.nextInt()) % paddleWidths[paddleIndex];
			// Rounds an odd offset up: 7 becomes 8, and 8 stays 8.
			offset = offset + offset % 2;
			addBall(paddleX + offset, PADDLE_TOP - BALL_HEIGHT, 0, 0, 0, 0,
					true);
		}
		launchRequested = false;
		paddleSpeed = 0;
		ballSpeed = 3;
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Playfield states draw the background, then balls, then capsules, with the paddle last.
	 * STATE_GAME_OVER draws only the spark lines, and other states draw nothing here.
	 */
	public void drawBackground(Graphics g) {
		// draw the game onto the given graphics
		switch (state) {
			case STATE_LEVEL_OVER :
			case STATE_GAMING : {
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < ballCount; i++) {
					g.drawImage(ballImage, ballX[i], ballY[i], Graphics.TOP
							| Graphics.LEFT);
				}
				for (int i = 0; i < capsuleCount; i++) {
					g.drawImage(capsuleImages[capsuleType[i]], capsuleX[i],
							capsuleY[i], Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(paddleImages[paddleIndex], paddleX, PADDLE_TOP,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			case STATE_GAME_OVER :
				drawSpark(g, sparkTimer);
				break;
			case STATE_MESSAGE :
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMessage(g, message);
				break;
		}
	}

	/**
	 * Game logic runs only when unpaused and in a state from STATE_GAMING upward.
	 */
	public void tick() {
		super.tick();
		if (paused) {
			return;
		}
		if (state < STATE_GAMING) {
			return;
		}
		// ----------------------------------------------------
		// Modify the game state
		// ==========================================
		final int ps = paddleWidths[paddleIndex];
		// ps is read once per tick, so a capsule that resizes the paddle affects the paddle clamp
		// and capsule catching only from the next tick.
		switch (state) {
			case STATE_LEVEL_OVER :
			case STATE_GAMING : {
				// the last step taken; carried over to the following balls
				int dx, dy;
				dx = dy = 0;
				frameCounter++;

				// Paddle movement
				// ==========================================
				if (paddleSpeed != 0) {
					int oldX = paddleX;
					paddleX += paddleSpeed;
					// The paddle is clamped to [11, 164 - ps]; with the 33-pixel paddle the right
					// limit is x = 131. Hitting either limit stops it.
					if (paddleX < 11) {
						paddleX = 11;
						paddleSpeed = 0;
					} else if (paddleX + ps > FIELD_RIGHT - FRAME_THICKNESS) {
						paddleX = FIELD_RIGHT - ps - FRAME_THICKNESS;
						paddleSpeed = 0;
					}
					// Stuck balls move by the actual, clamped displacement, so they keep their
					// place on the paddle.
					if (oldX != paddleX) {
						for (int i = 0; i < ballCount; i++) {
							if (ballStuck[i]) {
								ballX[i] += paddleX - oldX;
							}
						}
					}
					// Speed magnitude grows by one after each 13 ticks held: with ballSpeed 3 the
					// paddle moves 3 pixels per tick for 13 ticks, then 4.
					paddleMoveTimer++;
					if (paddleMoveTimer > 12) {
						if (paddleSpeed != 0) {
							if (paddleSpeed > 0) {
								paddleSpeed++;
							} else {
								paddleSpeed--;
							}
						}
						paddleMoveTimer = 0;
					}
				}

				// Ball movement and collisions
				// ==========================================
				for (int i = 0; i < ballCount;) {
					// i advances only when the ball stays. A removal moves the last ball into slot
					// i, which is then handled in the same pass.
					boolean removed = false;

					// Ball movement: x axis
					// ---------------------------------
					if (ballDx[i] != 0) {
						// The cooldown counts ticks between steps. A step happens once it drops
						// below 0, and it then reloads from ballSpeedReset, so a reload of 0 steps
						// every tick and 1 steps every second tick.
						int tmpDelay = ballCooldownX[i] - 1;
						if (tmpDelay < 0) {
							dx = ballDx[i];
							if (ballX[i] + dx < 5) { // obstacle => move back
								ballX[i] = 7;
								ballDx[i] = -1 * ballDx[i];
								dx = 0; // y axis will still be done
								if (midlet.getSoundOn()) {
									playSound(wallSound);
								}
							} else if (ballX[i] + dx > 164) {
								// At the right wall, a step past x = 164 parks the ball at 162 and
								// reverses it, mirroring the left wall's 5 and 7.
								ballX[i] = 162;
								ballDx[i] = -1 * ballDx[i];
								dx = 0;
								if (midlet.getSoundOn()) {
									playSound(wallSound);
								}
							} else {
								ballX[i] += dx;
							}
							tmpDelay = ballSpeedReset[i];
						}
						ballCooldownX[i] = tmpDelay;
					}

					// Ball movement: y axis
					// ---------------------------------
					if (ballDy[i] != 0) {
						// The y axis uses its own cooldown, which reloads from ballDelay instead
						// of ballSpeedReset.
						int tmpDelay = ballCooldownY[i] - 1;
						if (tmpDelay < 0) {
							dy = ballDy[i];
							if (ballY[i] + dy < 5) { // obstacle=>back
								ballY[i] = 6;
								ballDy[i] = -1 * ballDy[i];
								dy = 0;
								if (midlet.getSoundOn()) {
									playSound(wallSound);
								}
							} else {
								// A ball stepping below the play area is removed instead of moved.
								if (ballY[i] + dy > getAreaHeight()) {
									removeBall(i);
									removed = true;
								} else {
									// paddleHitMask looks at the position before this step; values
									// above 3 mean the ball's bottom edge lies within the paddle's
									// band.
									int ballPaddleHit = paddleHitMask(i);
									if (ballPaddleHit > 3) {
										if (midlet.getSoundOn()) {
											playSound(paddleSound);
										}
										// A sticky paddle catches the ball: its velocity and
										// reloads are zeroed, it is put on the paddle top, and
										// only a launch frees it.
										if (sticky) {
											if (!ballStuck[i]) {
												ballStuck[i] = true;
												ballDelay[i] = 0;
												ballSpeedReset[i] = 0;
												ballDx[i] = 0;
												ballDy[i] = 0;
												ballY[i] = PADDLE_TOP
														- BALL_HEIGHT;
											}
										} else {
											// The bounce applies the new ballDy at once, lifting
											// the ball without waiting for the cooldown.
											setBallVelocity(i, ballPaddleHit);
											ballY[i] += ballDy[i];
										}
									} else {
										ballY[i] = ballY[i] + dy;
									}
								}
							}
							tmpDelay = ballDelay[i];
						}
						// After a removal, slot i holds another ball whose cooldown must not be
						// overwritten.
						if (!removed) {
							ballCooldownY[i] = tmpDelay;
						}
					}
					// Brick contact is resolved after both axes have stepped, using this tick's dx
					// and dy.
					moveBall(i, dx, dy);
					// a removed ball was replaced by the last one at this index
					if (!removed) {
						i++;
					}
				}

				// Ball launch
				// ------------------------------------
				if (launchRequested) {
					// Launch uses mask 12, the centred-on-paddle rule, so the angle depends on
					// where each ball sits; the immediate y step lifts it off the paddle.
					launchRequested = false;
					for (int i = 0; i < ballCount; i++) {
						if (ballStuck[i]) {
							ballStuck[i] = false;
							setBallVelocity(i, 12);
							ballY[i] += ballDy[i];
						}
					}
				}

				// Capsules' collisions with paddle
				// ================================================
				for (int i = 0; i < capsuleCount;) {
					// Capsules fall 2 pixels per tick. One below the play area is dropped, and
					// continue skips i++ because removeCapsule moved the last capsule into slot i.
					capsuleY[i] = capsuleY[i] + 2;
					if (capsuleY[i] > getAreaHeight()) {
						removeCapsule(i);
						continue;
					}
					// A capsule is caught when its 7-pixel height overlaps the paddle band and
					// either its left edge or its point at x + 16 lies strictly inside the paddle.
					// With paddleX 60 and ps 33, a capsule at x 50 is caught through 66; one at 40
					// (reaching 56) is not.
					if (capsuleY[i] + 7 > PADDLE_TOP
							&& capsuleY[i] < PADDLE_TOP + PADDLE_HEIGHT) {
						if ((capsuleX[i] > paddleX && capsuleX[i] < paddleX
								+ ps)
								|| (capsuleX[i] + BRICK_WIDTH - 4 < paddleX
										+ ps && capsuleX[i]
										+ BRICK_WIDTH - 4 > paddleX)) {
							applyCapsule(capsuleType[i]);
							removeCapsule(i);
							continue;
						}
					}
					i++;
				}

				// Spawning extra balls from capsules
				// ----------------------------------
				if (extraBallTimer > 0) {
					// gameOverTimer spaces the clones: the first comes after the 3 ticks
					// applyCapsule set, the rest every 10 ticks, each copying a random live ball.
					gameOverTimer--;
					if (gameOverTimer <= 0) {
						gameOverTimer = 10;
						extraBallTimer--;
						respawnBall(Math.abs(random.nextInt()) % ballCount);
					}
				}

				// Switch to a new level
				// =====================================
				if (state == STATE_GAMING) {
				} else if (state == STATE_LEVEL_OVER) {
					if (capsuleCount > 0) { // they still need to fall down
					} else {
						message = "level cleared!";
						state = STATE_MESSAGE;
						nextState = STATE_NEXT_LEVEL;
						// sticky is dropped between levels, but paddleIndex and ballSpeed carry
						// over.
						level++;
						sticky = false;
						// Shows the message for 25 ticks, then STATE_NEXT_LEVEL loads the next
						// level.
						gameOverTimer = 1000 / getTickPeriod();
					}
				}
				break;
			}
			case STATE_GAME_OVER : {
				// sparkTimer counts down from 5 to 0 and doubles as the spark's x offset in
				// drawSpark.
				if (sparkTimer <= 0) { // spark animation finished
					// ballCount is already 0 here, since both the last-ball removal and
					// CAPSULE_OUCH emptied the list, so spawnBalls(1) leaves exactly one ball.
					paddleIndex = 0;
					spawnBalls(1);
					loseLife();
					state = STATE_MESSAGE;
					// With lives left, a level whose last brick fell in the same tick goes
					// straight to STATE_LEVEL_CLEARED with no message; otherwise the message
					// returns to STATE_GAMING. With no lives left, this code keeps STATE_MESSAGE
					// and leaves nextState and message unchanged.
					if (getLives() > 0) {
						if (brickCount <= 0) {
							state = STATE_LEVEL_CLEARED;
						} else {
							nextState = STATE_GAMING;
						}
					}
					gameOverTimer = 1000 / getTickPeriod();
				} else {
					sparkTimer--;
				}
				break;
			}
			case STATE_MESSAGE : {
				gameOverTimer--;
				if (gameOverTimer <= 0) {
					state = nextState;
				}
				break;
			}
			case STATE_NEXT_LEVEL : {
				// Argument 0 reads the level that follows in the still-open stream; it returns
				// false when the stream ends or reaches '#'.
				boolean more = loadLevel(0);
				if (!more) {
					state = STATE_FINISHED;
				} else {
					drawGrid();
					clearBalls();
					// Unlike spawnBalls, this path keeps ballSpeed and paddleIndex and leaves
					// paddleSpeed as it was.
					paddleX = (getWidth() - paddleImages[paddleIndex]
							.getWidth()) >> 1;
					int offset = Math.abs(random.nextInt()) % ps;
					offset = offset + offset % 2;
					addBall(paddleX + offset, PADDLE_TOP - BALL_HEIGHT, 0, 0,
							0, 0, true);
					sticky = false;
					state = STATE_START;
				}
				break;
			}
			case STATE_LEVEL_CLEARED : {
				// breakBrick sets STATE_LEVEL_CLEARED when the last breakable brick goes; one tick
				// later the level enters STATE_LEVEL_OVER.
				state = STATE_LEVEL_OVER;
				break;
			}
			case STATE_START : {
				// Shows the level number for 37 ticks before play starts.
				state = STATE_MESSAGE;
				nextState = STATE_GAMING;
				gameOverTimer = 1500 / getTickPeriod();
				message = "level " + level;
				break;
			}
			case STATE_FINISHED : {
				// The last level is done; the message shows for 37 ticks, then the state returns
				// to STATE_WELCOME.
				state = STATE_MESSAGE;
				nextState = STATE_WELCOME;
				gameOverTimer = 1500 / getTickPeriod();
				message = "you made it!";
				break;
			}
		}
	}

	/**
	 * Draws white dots over the paddle area in columns 5 pixels apart. Each row shifts by y % 5
	 * and by offset, so a falling sparkTimer slides the pattern left, and dots past xRight are
	 * skipped. For x = paddleX, y = 3 and offset 5 the dot lands at paddleX + 8.
	 */
	private void drawSpark(Graphics g, int offset) {
		final int xRight = paddleWidths[paddleIndex] + paddleX;
		g.setColor(0xFFFFFF);
		for (int x = paddleX; x < xRight; x += 5) {
			for (int y = 0; y < PADDLE_HEIGHT; y++) {
				if (x + offset + y % 5 <= xRight) {
					g.drawLine(x + offset + y % 5, y + PADDLE_TOP, x + offset + y % 5,
							y + PADDLE_TOP);
				}
			}
		}
	}

	/**
	 * Applies one capsule effect and its score. The split types only queue balls in extraBallTimer
	 * and gameOverTimer; tick adds them later.
	 */
	private void applyCapsule(int capsuleType) {
		switch (capsuleType) {
			case CAPSULE_STICKY :
				sticky = true;
				addScore(50);
				break;
			case CAPSULE_SMALLER : {
				// Index 1 is the 44-pixel paddle.
				setPaddleSize(1);
				addScore(50);
				break;
			}
			case CAPSULE_FASTER :
				if (ballSpeed < 4) {
					ballSpeed++;
				}
				addScore(50);
				break;
			case CAPSULE_SPLIT :
				if (ballCount < 3) {
					// Tops up to 3 balls in total: with one ball in play, 2 clones are queued.
					extraBallTimer = 3 - ballCount;
					gameOverTimer = 3;
					addScore(90);
				}
				break;
			case CAPSULE_SPLIT_MORE :
				if (ballCount < 5) {
					// Brings the total to 5 balls.
					extraBallTimer = 5 - ballCount;
					gameOverTimer = 3;
					addScore(125);
				}
				break;
			case CAPSULE_LARGER : {
				// Index 2 is the widest paddle, 55 pixels.
				setPaddleSize(2);
				addScore(50);
				break;
			}
			case CAPSULE_LIFE :
				gainLife();
				addScore(160);
				break;
			case CAPSULE_SLOWER :
				// Resets the paddle to 33 pixels, lowers the paddle's starting speed and drops
				// stickiness.
				setPaddleSize(0);
				ballSpeed = 2;
				sticky = false;
				addScore(270);
				break;
			case CAPSULE_OUCH :
				// Ends the life the same way as losing the last ball, without waiting for a ball
				// to fall.
				state = STATE_GAME_OVER;
				sparkTimer = 5;
				clearBalls();
				capsuleCount = 0;
				extraBallTimer = 0;
				break;
			default :
				break;
		}
	}

	/**
	 * Keeps the paddle centred by shifting half the width change, then clamps to [7, FIELD_RIGHT -
	 * width]. Going from 33 to 55 pixels shifts it by (33 - 55) >> 1 = -11.
	 */
	private void setPaddleSize(int s) {
		final int oldWidth = paddleWidths[paddleIndex];
		final int newWidth = paddleWidths[s];
		paddleX += (oldWidth - newWidth) >> 1;
		paddleIndex = s;
		if (paddleX < 7) {
			paddleX = 7;
		} else if (paddleX + paddleWidths[paddleIndex] > FIELD_RIGHT) {
			paddleX = FIELD_RIGHT - paddleWidths[paddleIndex];
		}
	}

	/**
	 * Resolves brick contact for ball i after it moved by (dx, dy). Only the first countHitCells
	 * call fills hitCells. Each axis whose undoing would reduce the overlap is reversed, both are
	 * reversed if neither helps, and then the hit bricks break. When both axes were reversed,
	 * neighbouring bricks can flip a direction once more so the ball does not head straight into
	 * another brick.
	 */
	private void moveBall(int i, int dx, int dy) {
		final int x = ballX[i] - FIELD_LEFT;
		final int y = ballY[i] - FIELD_TOP;
		final int hitCount = countHitCells(x, y, true);
		boolean blocked_y = false;
		boolean blocked_x = false;
		boolean has_moved = false;
		if (hitCount == 0) {
			return;
		}
		if (dx != 0) {
			if (dy != 0) {
				// diagonal movement
				if (countHitCells(x, y - dy, false) < hitCount) {
					ballDy[i] *= -1;
					has_moved = true;
					blocked_y = true;
				}
				// Same test for the x step, which points at a side face. Both tests use the
				// original x and y locals, and x is stepped back at once.
				if (countHitCells(x - dx, y, false) < hitCount) {
					ballDx[i] *= -1;
					ballX[i] += ballDx[i];
					blocked_x = true;
				}
				if (has_moved) { // perform the y move
					ballY[i] += ballDy[i];
				}
			} else {
				// horizontal movement only
				ballDx[i] *= -1;
				ballX[i] += ballDx[i];
				blocked_x = true;
			}
		} else {
			if (dy != 0) {
				// vertical movement only
				ballDy[i] *= -1;
				ballY[i] += ballDy[i];
				blocked_y = true;
			} else {
				return;
			}
		}
		// neither single axis cleared the hit: reverse both
		if (!blocked_x && !blocked_y) {
			ballDx[i] *= -1;
			ballX[i] += ballDx[i];
			ballDy[i] *= -1;
			ballY[i] += ballDy[i];
			blocked_x = true;
			blocked_y = true;
		}
		// Bricks break only after the reversal, from the cells stored by the first countHitCells
		// call.
		onBrickHit(hitCount);
		// after a long time without a paddle or brick change, vary the x speed
		if (frameCounter > 350) {
			// Resetting to 175 means the next variation needs another 175 quiet ticks. The random
			// 0 to 2 is added when dx is not positive and subtracted otherwise: -4 with 2 becomes
			// -2, and 1 with 2 becomes -1.
			frameCounter = 175;
			int value = ballDx[i];
			int difference = Math.abs(random.nextInt()) % 3;
			if (value <= 0) {
				value += difference;
			} else {
				value -= difference;
			}
			ballDx[i] = value;
		}
		if (blocked_x && blocked_y) {
		} else {
			return;
		}
		// bounce off neighbouring bricks
		int col1 = hitCells[0][0];
		int row1 = hitCells[0][1];
		// For a single cell, the neighbour in the vertical direction of travel is checked first
		// and flips dy if occupied; otherwise the horizontal neighbour flips dx. These flips do
		// not step the ball.
		if (hitCount == 1) {
			if (ballDx[i] < 0) // left
			{
				if (ballDy[i] < 0) { // top
					if (row1 > 0 && grid[col1][row1 - 1][0] != 0) {
						ballDy[i] *= -1;
					} else {
						if (col1 > 0 && grid[col1 - 1][row1][0] != 0) {
							ballDx[i] *= -1;
						}
					}
				} else { // bottom
					if (row1 < GRID_HEIGHT - 1 && grid[col1][row1 + 1][0] != 0) {
						ballDy[i] *= -1;
					} else {
						if (col1 > 0 && grid[col1 - 1][row1][0] != 0) {
							ballDx[i] *= -1;
						}
					}
				}
			} else { // right
				if (ballDy[i] < 0) { // top
					if (row1 > 0 && grid[col1][row1 - 1][0] != 0) {
						ballDy[i] *= -1;
					} else {
						if (col1 < GRID_WIDTH - 1 && grid[col1 + 1][row1][0] != 0) {
							ballDx[i] *= -1;
						}
					}
				} else { // bottom
					if (row1 < GRID_HEIGHT - 1 && grid[col1][row1 + 1][0] != 0) {
						ballDy[i] *= -1;
					} else {
						if (col1 < GRID_WIDTH - 1 && grid[col1 + 1][row1][0] != 0) {
							ballDx[i] *= -1;
						}
					}
				}
			}
		} else { // hitCount > 1
			final int col2 = hitCells[1][0];
			final int row2 = hitCells[1][1];
			// For two cells in one row or one column, the ball turns away along that line and
			// steps once; diagonal pairs are left as they are.
			if (col1 == col2 || row1 == row2) {
				if (col1 != col2) { // two side by side
					ballDx[i] *= -1;
					ballX[i] += ballDx[i];
				} else { // two on top of each other
					ballDy[i] *= -1;
					ballY[i] += ballDy[i];
				}
			}
		}
	}

	/**
	 * Counts occupied cells, at most 2, touched by the corners of the 6 x 6 ball at field
	 * coordinates (x, y). A corner is tested only when its offset within the cell pitch falls on
	 * the brick rather than the gap. The method returns as soon as a second distinct cell is found
	 * and records cells only when setCoords is true. Example: x = 25, y = 20 gives xOff 3 and yOff
	 * 4, so only the top-left corner is tested, against cell (1,1).
	 */
	private int countHitCells(int x, int y, boolean setCoords) {
		int col1 = 0, col2 = 0, row1 = 0, row2 = 0;
		int hitCount = 0;
		int xOff = x % BRICK_DISTANCE_X;
		int yOff = y % BRICK_DISTANCE_Y;
		// A ball whose bottom edge is above the first row touches no brick.
		if (y <= -BALL_HEIGHT) {
			return 0;
		}

		// top left corner
		if (!(xOff > BRICK_WIDTH) && !(yOff > BRICK_HEIGHT)) {
			col1 = x / BRICK_DISTANCE_X;
			row1 = y / BRICK_DISTANCE_Y;
			// Columns or rows beyond the grid count as free.
			if (col1 >= GRID_WIDTH || row1 >= GRID_HEIGHT
					|| grid[col1][row1][0] == 0) { // outside or free
			} else {
				if (setCoords) {
					hitCells[hitCount][0] = col1;
					hitCells[hitCount][1] = row1;
				}
				hitCount++;
			}
		}
		// bottom left corner
		if (!(xOff > BRICK_WIDTH) && !(yOff + BALL_HEIGHT < BRICK_DISTANCE_Y)) {
			col2 = x / BRICK_DISTANCE_X;
			row2 = (y + BALL_HEIGHT) / BRICK_DISTANCE_Y;
			if (col2 >= GRID_WIDTH || row2 >= GRID_HEIGHT
					|| grid[col2][row2][0] == 0) { // outside or free
			} else {
				if (hitCount == 0) { // this is the first hit
					// col1 and row1 remember the first hit, so later corners in that same cell are
					// not counted twice.
					col1 = col2;
					row1 = row2;
					if (setCoords) {
						hitCells[0][0] = col1;
						hitCells[0][1] = row1;
					}
					hitCount++;
				} else {
					if (col1 == col2 && row1 == row2) { // same cell as before
					} else { // new hit; return
						hitCount++;
						if (setCoords) {
							hitCells[1][0] = col2;
							hitCells[1][1] = row2;
						}
						return hitCount;
					}
				}
			}
		}
		// top right corner
		if (!(xOff + BALL_WIDTH < BRICK_DISTANCE_X) && yOff < BRICK_HEIGHT) {
			col2 = (x + BALL_WIDTH) / BRICK_DISTANCE_X;
			row2 = y / BRICK_DISTANCE_Y;
			if (col2 >= GRID_WIDTH || row2 >= GRID_HEIGHT
					|| grid[col2][row2][0] == 0) { // outside or free
			} else {
				if (hitCount == 0) { // this is the first hit
					col1 = col2;
					row1 = row2;
					if (setCoords) {
						hitCells[0][0] = col1;
						hitCells[0][1] = row1;
					}
					hitCount++;
				} else {
					if (col1 == col2 && row1 == row2) { // same cell as before
					} else { // new hit; return
						hitCount++;
						if (setCoords) {
							hitCells[1][0] = col2;
							hitCells[1][1] = row2;
						}
						return hitCount;
					}
				}
			}
		}
		// bottom right
		if (!(xOff + BALL_WIDTH < BRICK_DISTANCE_X)
				&& yOff + BALL_HEIGHT > BRICK_DISTANCE_Y) {
			col2 = (x + BALL_WIDTH) / BRICK_DISTANCE_X;
			row2 = (y + BALL_HEIGHT) / BRICK_DISTANCE_Y;
			if (col2 >= GRID_WIDTH || row2 >= GRID_HEIGHT
					|| grid[col2][row2][0] == 0) { // outside or free
			} else {
				if (hitCount == 0) { // this is the first hit
					if (setCoords) {
						hitCells[0][0] = col2;
						hitCells[0][1] = row2;
					}
					hitCount++;
				} else {
					if (col1 == col2 && row1 == row2) { // same cell as before
					} else { // new hit; return
						hitCount++;
						if (setCoords) {
							hitCells[1][0] = col2;
							hitCells[1][1] = row2;
						}
						return hitCount;
					}
				}
			}
		}
		return hitCount;
	}

	// Returns a bitset that determines how the ball is supposed to hit the
	// paddle
	private int paddleHitMask(int i) {
		// Bits 1 and 2 need the ball's top at or below the paddle top; bits 4 and 8 need its
		// bottom at or above the paddle bottom. Bits 1 and 4 also need the left edge on the
		// paddle, and bits 2 and 8 the right edge. So a ball in the band between the ends gives
		// 12, one past the right end 4, one past the left end 8, and one fully inside 15. Example:
		// paddleX 60, width 33, ball at (90, 166) gives 4.
		final int xLeft = ballX[i];
		final int yTop = ballY[i];
		final int xRight = ballX[i] + BALL_WIDTH;
		final int yBottom = ballY[i] + BALL_HEIGHT;
		int hitMask = 0;
		if (yBottom < PADDLE_TOP || yTop > PADDLE_TOP + PADDLE_HEIGHT) {
			return 0;
		}
		if (xRight < paddleX
				|| xLeft > paddleX + paddleWidths[paddleIndex]) {
			return 0;
		}
		if (yTop >= PADDLE_TOP) {
			if (xLeft >= paddleX) {
				hitMask |= 1;
			}
			if (xRight <= paddleX + paddleWidths[paddleIndex]) {
				hitMask |= 2;
			}
		}
		if (yBottom <= PADDLE_TOP + PADDLE_HEIGHT) {
			if (xLeft >= paddleX) {
				hitMask |= 4;
			}
			if (xRight <= paddleX + paddleWidths[paddleIndex]) {
				hitMask |= 8;
			}
		}
		return hitMask;
	}

	/**
	 * Set the ball's velocity according to how it hit the paddle.
	 */
	private void setBallVelocity(int i, int hitMask) {
		// A paddle bounce counts as activity for the frameCounter variation in moveBall.
		frameCounter = 0;
		switch (hitMask) {
			case 12 : { // fully over the paddle
				// Takes the ball's position on the paddle, scaled so each paddle width spans about
				// 0 to 8, adds a random -1, 0 or +1, and clamps the result. Values 0 to 3 go left,
				// 4 goes straight up, and 5 to 8 mirror 3 to 0 to the right. On the 33-pixel
				// paddle, a ball 15 pixels in gives (15 - 3) / 3 = 4, so the result is 3, 4 or 5.
				int value = (ballX[i] - paddleX - 3)
						/ ballOffsetScale[paddleIndex];
				int difference = Math.abs(random.nextInt()) % 3;
				value = value + difference - 1;
				if (value > 8) {
					value = 8;
				} else if (value < 0) {
					value = 0;
				}
				switch (value) {
					case 0 :
					case 8 : {
						ballDx[i] = -4;
						ballDy[i] = -2;
						ballDelay[i] = 0;
						ballSpeedReset[i] = 0;
						break;
					}
					case 1 :
					case 7 : {
						ballDx[i] = -4;
						ballDy[i] = -4;
						ballDelay[i] = 0;
						ballSpeedReset[i] = 0;
						break;
					}
					case 2 :
					case 6 : {
						ballDx[i] = -2;
						ballDy[i] = -4;
						ballDelay[i] = 0;
						ballSpeedReset[i] = 0;
						break;
					}
					case 3 :
					case 5 : {
						ballDx[i] = -1;
						ballDy[i] = -4;
						ballDelay[i] = 0;
						ballSpeedReset[i] = 0;
						break;
					}
					case 4 : {
						ballDx[i] = 0;
						ballDy[i] = -4;
						ballDelay[i] = 0;
						ballSpeedReset[i] = 0;
						break;
					}
				}
				if (value > 4) {
					ballDx[i] = -1 * ballDx[i];
				}
				break;
			}
			case 4 : { // overlapping the paddle's right end
				ballDx[i] = 4;
				ballDy[i] = -1;
				ballDelay[i] = 0;
				ballSpeedReset[i] = 0;
				break;
			}
			case 15 : // inside the paddle: follow the paddle direction
			{
				// Case 15 keeps ballDy and ballDelay and changes only the horizontal direction,
				// following the paddle.
				if (paddleSpeed < 0) {
					ballDx[i] = -4;
				} else {
					ballDx[i] = 4;
				}
				ballSpeedReset[i] = 0;
				break;
			}
			case 8 : // overlapping the paddle's left end
			{
				ballDx[i] = -4;
				ballDy[i] = -1;
				ballDelay[i] = 0;
				ballSpeedReset[i] = 0;
				break;
			}
		}
	}

	/**
	 * Direction keys start the paddle at ballSpeed pixels per tick; tick makes it faster while the
	 * key is held.
	 */
	public void onGameKey(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.LEFT :
				paddleSpeed = -1 * ballSpeed;
				break;
			case Canvas.RIGHT :
				paddleSpeed = ballSpeed;
				break;
			case Canvas.FIRE : // launch balls
				launchRequested = true;
				break;
		}
	}

	/**
	 * Releasing either direction stops the paddle and restarts its acceleration count.
	 */
	public void onGameKeyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.LEFT :
				paddleSpeed = 0;
				paddleMoveTimer = 0;
				break;
			case Canvas.RIGHT :
				paddleSpeed = 0;
				paddleMoveTimer = 0;
				break;
		}
	}

	/**
	 * Fills the inside of a black-bordered image with a diagonal blend: each channel moves from
	 * its first to its second value by delta * (x + y) / width and stops at the second value. For
	 * a 20-wide brick with red going from 235 to 225, pixel (1,1) gets 235 - 10 * 2 / 20 = 234,
	 * and red reaches 225 where x + y = 20.
	 */
	private Image makeGradientImage(int width, int height, int r1, int g1,
			int b1, int r2, int g2, int b2) {
		int maxR = max(r1, r2);
		int minR = min(r1, r2);
		int deltaR = maxR - minR;
		int maxG = max(g1, g2);
		int minG = min(g1, g2);
		int deltaG = maxG - minG;
		int maxB = max(b1, b2);
		int minB = min(b1, b2);
		int deltaB = maxB - minB;
		Image gradientImage = Image.createImage(width, height);
		Graphics g = gradientImage.getGraphics();
		g.setColor(0x000000);
		g.drawRect(0, 0, width - 1, height - 1);
		int rd = 0;
		int gn = 0;
		int bl = 0;
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				if (r1 > r2) {
					rd = r1 - deltaR * (x + y) / width;
					if (rd < r2) {
						rd += (r2 - rd);
					}
				} else {
					rd = r1 + deltaR * (x + y) / width;
					if (rd > r2) {
						rd -= (rd - r2);
					}
				}
				if (g1 > g2) {
					gn = g1 - deltaG * (x + y) / width;
					if (gn < g2) {
						gn += (g2 - gn);
					}
				} else {
					gn = g1 + deltaG * (x + y) / width;
					if (gn > g2) {
						gn -= (gn - g2);
					}
				}
				if (b1 > b2) {
					bl = b1 - deltaB * (x + y) / width;
					if (bl < b2) {
						bl += (b2 - bl);
					}
				} else {
					bl = b1 + deltaB * (x + y) / width;
					if (bl > b2) {
						bl -= (bl - b2);
					}
				}
				g.setColor(rd, gn, bl);
				g.drawLine(x, y, x, y);
			}
		}
		return gradientImage;
	}

	/**
	 * Draws a bevelled brick: the inside is filled with (r, g, b) and the four edges use
	 * fillPalette's shades, with the left and right edges drawn last so they own the corners.
	 * Bricks over 140 pixels in area, such as 20 x 13 = 260, get a two-pixel bevel. The local
	 * brickColors is this palette, not the static table.
	 */
	private Image makeBevelImage(int brickWidth, int brickHeight, int r,
			int g, int b) {
		int[][] brickColors = new int[4][3];
		Image brick = Image.createImage(brickWidth, brickHeight);
		Graphics gfx = brick.getGraphics();
		boolean many = brickWidth * brickHeight > 140;
		gfx.setColor(r, g, b);
		gfx.fillRect(1, 1, brickWidth - 2, brickHeight - 2);
		// compute brick color
		fillPalette(brickColors, r, g, b);
		// Draw light frame at top
		gfx.setColor(brickColors[1][0], brickColors[1][1], brickColors[1][2]);
		gfx.drawLine(0, 0, brickWidth, 0);
		if (many) { // draw it twice
			gfx.drawLine(1, 1, brickWidth - 1, 1);
		}
		// Draw dark frame at bottom
		gfx.setColor(brickColors[3][0], brickColors[3][1], brickColors[3][2]);
		gfx.drawLine(0, brickHeight - 1, brickWidth, brickHeight - 1);
		if (many) { // draw it twice
			gfx.drawLine(1, brickHeight - 2, brickWidth - 1, brickHeight - 2);
		}
		// Draw soft light frame at left
		gfx.setColor(brickColors[0][0], brickColors[0][1], brickColors[0][2]);
		gfx.drawLine(0, 0, 0, brickHeight - 1);
		if (many) { // draw it twice
			gfx.drawLine(1, 1, 1, brickHeight - 2);
		}
		// Draw soft dark frame at right
		gfx.setColor(brickColors[2][0], brickColors[2][1], brickColors[2][2]);
		gfx.drawLine(brickWidth - 1, 0, brickWidth - 1, brickHeight - 1);
		if (many) { // draw it twice
			gfx.drawLine(brickWidth - 2, 1, brickWidth - 2, brickHeight - 2);
		}
		return brick;
	}

	/**
	 * Draws radius concentric discs, each one pixel smaller and 18 lighter per channel (capped at
	 * 255), so the centre is brightest; radius serves as both width and height. Starting from (60,
	 * 60, 60), the six discs run 60, 78, 96, 114, 132, 150.
	 */
	private Image makeBallImage(int radius, int r, int g, int b) {
		Image image = Image.createImage(radius, radius);
		Graphics gfx = image.getGraphics();
		int offset;
		for (int i = 0; i < radius; i++) {
			gfx.setColor(r, g, b);
			gfx.fillArc(i / 2, i / 2, radius - i, radius - i, 0, 360);
			offset = 18;
			r += offset;
			if (r > 255) {
				r = 255;
			}
			g += offset;
			if (g > 255) {
				g = 255;
			}
			b += offset;
			if (b > 255) {
				b = 255;
			}
		}
		return image;
	}

	/**
	 * Draw a nice background frame.
	 */
	private void drawFrame(int thickness) {
		// Paints the whole background white, then draws thickness nested rectangles, each inset
		// one pixel and 30 darker: 255, 225 and so on down to 105 for six. The height is stretched
		// by thickness + 1, so every bottom edge falls below the image and the frame stays open at
		// the bottom; a white line then marks the area's last row.
		int r, g, b;
		r = g = b = 255;
		int xPos, yPos, width, height, offset;
		xPos = yPos = OFFSET_LEFT;
		width = background.getWidth();
		height = background.getHeight() + thickness + 1;
		backBuffer.setColor(255, 255, 255);
		backBuffer.fillRect(0, 0, background.getWidth(), background.getHeight());
		offset = 30;
		for (int i = 0; i < thickness; i++) {
			backBuffer.setColor(r, g, b);
			backBuffer.drawRect(xPos, yPos, width, height);
			xPos += 1;
			yPos += 1;
			width -= 2;
			height -= 2;
			r -= offset;
			b -= offset;
			g -= offset;
		}
		backBuffer.setColor(255, 255, 255);
		backBuffer.drawLine(0, getAreaHeight() - 1, getWidth(), getAreaHeight()
				- 1);
	}

	/**
	 * Clears the field to white and repaints every occupied cell from grid, using bonusImages[type
	 * - 10] for types from 10 up and brickImages[type - 1] below that. brickCount is rebuilt
	 * without type 16. Cell (6, 6) lands at pixel (144, 112).
	 */
	private void drawGrid() {
		brickCount = 0;
		backBuffer.setColor(255, 255, 255);
		backBuffer.fillRect(FRAME_THICKNESS, FRAME_THICKNESS, 165, 150);
		for (int col = 0; col < GRID_WIDTH; col++) {
			for (int row = 0; row < GRID_HEIGHT; row++) {
				byte brick = grid[col][row][0];
				if (brick != 0) {
					if (brick >= 10) {
						backBuffer.drawImage(bonusImages[brick - 10],
								OFFSET_LEFT + FIELD_LEFT + col
										* BRICK_DISTANCE_X, OFFSET_TOP
										+ FIELD_TOP + row * BRICK_DISTANCE_Y,
								Graphics.TOP | Graphics.LEFT);
					} else {
						backBuffer.drawImage(brickImages[brick - 1],
								OFFSET_LEFT + FIELD_LEFT + col
										* BRICK_DISTANCE_X, OFFSET_TOP
										+ FIELD_TOP + row * BRICK_DISTANCE_Y,
								Graphics.TOP | Graphics.LEFT);
					}
					if (brick < 16) {
						brickCount++;
					}
				}
			}
		}
	}

	// Break brick and spawn capsule if necessary
	private void onBrickHit(int count) {
		// Breaks each cell recorded in hitCells, then plays a single sound chosen by the last
		// break.
		for (int i = 0; i < count; i++) {
			breakBrick(hitCells[i][0], hitCells[i][1]);
		}
		if (midlet.getSoundOn()) {
			switch (hitSoundIndex) {
				case 0 :
					playSound(breakSound);
					break;
				case 1 :
					playSound(bonusSound);
					break;
				case 2 :
					playSound(brickSound);
					break;
			}
		}
	}

	/**
	 * Types 11 to 15 drop by one and are redrawn with the image drawGrid uses for the lower type;
	 * types 16 and above only set the sound. Types up to 10 are painted white, score 9 (or 17 for
	 * type 10), release the cell's capsule and lower brickCount. Every call, permanent hits
	 * included, checks brickCount for the end of the level.
	 */
	private void breakBrick(int col1, int row1) {
		byte brickType = grid[col1][row1][0];
		if (brickType > 10) { // bonus brick
			if (brickType < 16) { // "translucent"
				backBuffer.drawImage(bonusImages[brickType - 11],
						OFFSET_LEFT + FIELD_LEFT + col1 * BRICK_DISTANCE_X,
						OFFSET_TOP + FIELD_TOP + row1 * BRICK_DISTANCE_Y,
						Graphics.TOP | Graphics.LEFT);
				brickType--;
				frameCounter = 0;
				hitSoundIndex = 1;
			} else { // permanent
				hitSoundIndex = 2;
			}
		} else { // normal brick
			backBuffer.setColor(255, 255, 255);
			backBuffer.fillRect(OFFSET_LEFT + FIELD_LEFT + col1
					* BRICK_DISTANCE_X, OFFSET_TOP + FIELD_TOP + row1
					* BRICK_DISTANCE_Y, BRICK_WIDTH, BRICK_HEIGHT);
			if (brickType < 10) {
				addScore(9);
				hitSoundIndex = 0;
			} else {
				addScore(17);
				hitSoundIndex = 1;
			}
			brickType = 0;
			// drop the cell's capsule
			byte capsuleId = grid[col1][row1][1];
			if (capsuleId != 0) {
				// The capsule starts 4 pixels right of and 3 below the brick's corner, and its
				// type is the stored id minus one.
				addCapsule(OFFSET_LEFT + FIELD_LEFT + col1 * BRICK_DISTANCE_X
						+ 4, OFFSET_TOP + FIELD_TOP + row1
						* BRICK_DISTANCE_Y + 3, capsuleId - 1);
			}
			brickCount--;
			frameCounter = 0;
		}
		grid[col1][row1][0] = brickType;
		if (brickCount <= 0) { // level clear
			state = STATE_LEVEL_CLEARED;
		}
	}

	/**
	 * Draws a 16 x 7 capsule stripe, brightest on the two middle rows and 20 darker per row
	 * outward, clamped at 0: rows 3 and 4 get the base colour and rows 0 and 1 end 60 and 40
	 * darker.
	 */
	private Image makeStripeImage(int r, int g, int b) {
		final int width = 16;
		final int height = 7;
		int offset;
		Image img = Image.createImage(width, height);
		Graphics graphic = img.getGraphics();
		int middleY = height / 2;
		for (int i = 0; i < middleY + 1; i++) {
			graphic.setColor(r, g, b);
			graphic.drawLine(0, middleY - i, width, middleY - i);
			graphic.drawLine(0, middleY + 1 + i, width, middleY + 1 + i);
			offset = 20;
			r -= offset;
			g -= offset;
			b -= offset;
			if (r < 0) {
				r = 0;
			}
			if (g < 0) {
				g = 0;
			}
			if (b < 0) {
				b = 0;
			}
		}
		return img;
	}

	/**
	 * Draws a grey block with a red fifth on the left and a blue fifth on the right; at 16 x 5
	 * each end is 3 pixels wide.
	 */
	private Image makeLifeImage(int width, int height) {
		Image life = Image.createImage(width, height);
		Graphics gfx = life.getGraphics();
		final int shade = 210;
		gfx.setColor(shade, shade, shade);
		gfx.fillRect(0, 0, width, height);
		// left
		gfx.setColor(255, 0, 0);
		gfx.fillRect(0, 0, width / 5, height);
		// right
		gfx.setColor(0, 0, 255);
		gfx.fillRect(width - width / 5, 0, width / 5, height);
		return life;
	}

	/**
	 * Draws pairs of rows outward from the middle: white and 20 darker per pair in the centre, red
	 * at the left margin and blue at the right, with margins of width / 6 (5 pixels at width 33).
	 * For height 11, y0 is 5 and the pairs cover rows 5 down to 1 and 6 up to 10, leaving row 0
	 * undrawn.
	 */
	private Image makePaddleImage(int width, int height) {
		Image img = Image.createImage(width, height);
		Graphics graphic = img.getGraphics();
		int colorValue = 255;
		int circleWidth = 0;
		int offset;
		int circleMargin = width / 6;
		int y0 = 0;
		int addon = 0;
		if (height % 2 == 1) {
			addon = 1;
		}
		y0 = height / 2 + 1 - addon;
		for (int i = 0; i < y0; i++) {
			graphic.setColor(colorValue, colorValue, colorValue);
			graphic.drawLine(circleMargin + circleWidth, y0 - i, width
					- circleMargin + circleWidth - 1, y0 - i);
			graphic.drawLine(circleMargin + circleWidth, y0 + i + addon, width
					- circleMargin + circleWidth - 1, y0 + i + addon);
			graphic.setColor(colorValue, 0, 0);
			graphic
					.drawLine(0, y0 - i, circleMargin + circleWidth, y0 - i);
			graphic.drawLine(0, y0 + i + addon, circleMargin + circleWidth, y0
					+ i + addon);
			graphic.setColor(0, 0, colorValue);
			graphic.drawLine(width, y0 - i, width - circleMargin + circleWidth
					- 1, y0 - i);
			graphic.drawLine(width, y0 + i + addon, width - circleMargin
					+ circleWidth - 1, y0 + i + addon);
			offset = 20;
			colorValue -= offset;
		}
		return img;
	}

	// Palette for block shades [left, top, right, bottom]
	private void fillPalette(int[][] palette, final int r, final int g,
			final int b) {
		// Red
		// left and right color
		palette[0][0] = r + 30;
		// Sides get ±30 and top and bottom ±50 per channel before clamping; for red 240 that gives
		// left 255, right 210, top 255 and bottom 190.
		palette[2][0] = r - 30;
		// top and bottom color
		palette[1][0] = r + 50;
		palette[3][0] = r - 50;
		// Green
		// left and right color
		palette[0][1] = g + 30;
		palette[2][1] = g - 30;
		// top and bottom color
		palette[1][1] = g + 50;
		palette[3][1] = g - 50;
		// Blue
		// left and right color
		palette[0][2] = b + 30;
		palette[2][2] = b - 30;
		// top and bottom color
		palette[1][2] = b + 50;
		palette[3][2] = b - 50;
		// clamp to [0,255]
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				if (palette[i][j] < 0) {
					palette[i][j] = 0;
				}
				if (palette[i][j] > 255) {
					palette[i][j] = 255;
				}
			}
		}
	}

	/**
	 * Fixed capacities of 10 balls and 8 capsules; addCapsule enforces the capsule limit.
	 */
	private void allocateArrays() {
		final int maxBalls = 10;
		ballX = new int[maxBalls];
		ballY = new int[maxBalls];
		int maxCapsules = 8;
		ballStuck = new boolean[maxBalls];
		ballSpeedReset = new int[maxBalls];
		ballDelay = new int[maxBalls];
		ballCooldownX = new int[maxBalls];
		ballCooldownY = new int[maxBalls];
		ballDx = new int[maxBalls];
		ballDy = new int[maxBalls];
		capsuleX = new int[maxCapsules];
		capsuleY = new int[maxCapsules];
		capsuleType = new int[maxCapsules];
	}

	/**
	 * Each colour table row becomes one image. background is sized to the canvas width and
	 * play-area height, and its frame is drawn only here, so drawGrid only ever repaints the
	 * inside.
	 */
	private void loadImages() {
		for (int i = 0; i < brickImages.length; i++) {
			brickImages[i] = makeBevelImage(BRICK_WIDTH, BRICK_HEIGHT,
					brickColors[i][0], brickColors[i][1], brickColors[i][2]);
		}
		for (int i = 0; i < bonusImages.length; i++) {
			bonusImages[i] = makeGradientImage(BRICK_WIDTH, BRICK_HEIGHT,
					brickGradients[i][0], brickGradients[i][1],
					brickGradients[i][2], brickGradients[i][3],
					brickGradients[i][4], brickGradients[i][5]);
		}
		for (int i = 0; i < capsuleColors.length; i++) {
			capsuleImages[i] = makeStripeImage(capsuleColors[i][0],
					capsuleColors[i][1], capsuleColors[i][2]);
		}
		ballImage = makeBallImage(BALL_WIDTH, 60, 60, 60);
		// paddle images
		for (int i = 0; i < 3; i++) {
			paddleImages[i] = makePaddleImage(paddleWidths[i],
					PADDLE_HEIGHT);
		}
		background = Image.createImage(getWidth(), getAreaHeight());
		backBuffer = background.getGraphics();
		drawFrame(FRAME_THICKNESS);
		setLifeImage(makeLifeImage(paddleWidths[0] >> 1, 5));
	}

	private int max(int r1, int r2) {
		if (r1 > r2) {
			return r1;
		} else {
			return r2;
		}
	}

	private int min(int r1, int r2) {
		if (r1 < r2) {
			return r1;
		} else {
			return r2;
		}
	}

	/**
	 * Removing slot 0 repeatedly empties the list; during STATE_GAMING the last removal also
	 * switches to STATE_GAME_OVER through removeBall.
	 */
	private void clearBalls() {
		while (ballCount > 0) {
			removeBall(0);
		}
	}

	/**
	 * Removes the ball.
	 *
	 * @param i
	 *            - number of the ball to be removed.
	 */
	private void removeBall(int i) {
		// Losing the last ball costs a life only in STATE_GAMING; in STATE_LEVEL_OVER this code
		// does not end the life.
		if (ballCount == 1 && state == STATE_GAMING) {
			state = STATE_GAME_OVER;
			sparkTimer = 5;
			capsuleCount = 0;
			extraBallTimer = 0;
		}
		// fast removal: move the last ball into the gap
		if (i != ballCount - 1 && ballCount > 0) {
			ballCount--;
			int last = ballCount;
			ballX[i] = ballX[last];
			ballY[i] = ballY[last];
			ballStuck[i] = ballStuck[last];
			ballSpeedReset[i] = ballSpeedReset[last];
			ballDelay[i] = ballDelay[last];
			ballCooldownX[i] = ballCooldownX[last];
			ballCooldownY[i] = ballCooldownY[last];
			ballDx[i] = ballDx[last];
			ballDy[i] = ballDy[last];
		} else if (ballCount > 0) {
			ballCount--;
		}
	}

	/**
	 * Adds a ball with the given position, speed, step delays and stuck flag.
	 */
	private void addBall(int ballX, int ballY, int dx, int dy,
			int ballSpeedReset, int ballDelay, boolean ballStuck) {
		this.ballX[ballCount] = ballX;
		this.ballY[ballCount] = ballY;
		this.ballSpeedReset[ballCount] = ballSpeedReset;
		this.ballDelay[ballCount] = ballDelay;
		ballDx[ballCount] = dx;
		ballDy[ballCount] = dy;
		this.ballStuck[ballCount] = ballStuck;
		ballCount++;
	}

	private void addCapsule(int capsuleX, int capsuleY, int capsuleType) {
		// While 8 capsules are falling, new ones are not added.
		if (capsuleCount >= 8) {
			return;
		}
		this.capsuleX[capsuleCount] = capsuleX;
		this.capsuleY[capsuleCount] = capsuleY;
		this.capsuleType[capsuleCount] = capsuleType;
		capsuleCount++;
	}

	private void removeCapsule(int i) {
		// fast removal
		if (i != capsuleCount - 1 && capsuleCount > 0) {
			capsuleCount--;
			int last = capsuleCount;
			capsuleX[i] = capsuleX[last];
			capsuleY[i] = capsuleY[last];
			capsuleType[i] = capsuleType[last];
		} else if (capsuleCount > 0) {
			capsuleCount--;
		}
	}

	// Clone a ball by reversing its direction
	private void respawnBall(int i) {
		// The clone reverses x, or y when x is 0: (4, -2) gives (-4, -2) and (0, -4) gives (0, 4).
		// It starts at the original's position and takes both cooldown reloads from the original's
		// ballSpeedReset.
		int tmpDx = ballDx[i];
		int tmpDy = ballDy[i];
		if (tmpDx == 0) { // change only the y axis
			tmpDy = -1 * tmpDy;
		} else { // change only the x axis
			tmpDx = -1 * tmpDx;
		}
		addBall(ballX[i], ballY[i], tmpDx, tmpDy, ballSpeedReset[i],
				ballSpeedReset[i], ballStuck[i]);
	}

	/**
	 * Loads the level
	 *
	 * @return true if level was successfully loaded
	 */
	private boolean loadLevel(int level) {
		// Skips level '*' separators from the stream's current position, then reads cells as pairs
		// of decimal tokens, brick type then capsule id, separated by '_', ' ' or newline, seven
		// cells per row. '\r' is ignored, the next '*' ends the level, and '#' means no more
		// levels. Rows from the first incomplete one onward are zeroed, so a short level leaves
		// the lower rows empty. Example: the tokens 3_2_ fill one cell with brick type 3 and
		// capsule type 1.
		int starsFound = 0;
		int col = 0;
		int row = 0;
		int brickPart = 0;
		int ch = 0;
		boolean success = true;
		if (reloadLevel) {
			levelStream = getClass().getResourceAsStream("/levels.txt");
			reloadLevel = false;
		}
		if (levelStream == null) {
			return false;
		}
		// skip to the requested level
		while (starsFound < level && ch != -1) {
			try {
				ch = levelStream.read();
			} catch (IOException ioe) {
				success = false;
			}
			if (ch == '*') {
				starsFound++;
			}
			if (ch == '#') { // ran out of levels
				return false;
			}
		}
		if (ch == -1) {
			return false;
		}
		// read out the level
		clearBuffer();
		while (ch != -1) {
			try {
				ch = levelStream.read();
			} catch (IOException ioe) {
				success = false;
			}
			if (ch == -1) {
				break;
			}
			final char c = (char) ch;
			if (c == '*') {
				ch = -1;
			}
			if (ch == '#') { // ran out of levels
				return false;
			}
			if (c == '_' || c == '\n' || c == '\r' || c == ' ') { // parse
				if (c == '_' || c == ' ' || c == '\n') {
					if (!isBufferEmpty()) {
						byte value = parseCell(getBufferText());
						grid[col][row][brickPart] = value;
						clearBuffer();
						brickPart++;
					}
					// Two parts make a cell; after 7 columns the next cell goes to the next row.
					if (brickPart > 1) {
						// prepare for next cell
						brickPart = 0;
						col++;
						if (col > GRID_WIDTH - 1) {
							col = 0;
							row++;
						}
					}
				}
			} else {
				appendChar(c);
			}
		}
		// zero out the remaining rows
		while (row < GRID_HEIGHT) {
			int i = 0;
			while (i < GRID_WIDTH) {
				grid[i][row][0] = 0;
				grid[i][row][1] = 0;
				i++;
			}
			row++;
		}
		return success;
	}

	/**
	 * Serialize the game
	 */
	public final synchronized void saveGame() {
		// Adds two records after whatever the superclass writes. The first is the grid, 98 bytes
		// column by column with type then capsule per cell; the second is 4 bytes reusing the same
		// buffer for sticky, paddleIndex, ballSpeed and ballCount. loadGame reads record ids 2 and
		// 3 in that order, so the order of the two additions matters. Write and close exceptions
		// are ignored, and recordStore is cleared afterwards.
		super.saveGame();
		if (isInMenu()) {
			return;
		}
		byte[] gridData = new byte[GRID_WIDTH * GRID_HEIGHT * 2];
		// Serialize the level
		int i = 0;
		for (int x = 0; x < GRID_WIDTH; x++) {
			for (int y = 0; y < GRID_HEIGHT; y++) {
				gridData[i] = grid[x][y][0];
				i++;
				gridData[i] = grid[x][y][1];
				i++;
			}
		}
		// Write the data into persistent memory
		try {
			recordStore.addRecord(gridData, 0, gridData.length);
		} catch (Exception e) {
		}
		// Store the state
		if (sticky) {
			gridData[0] = 1;
		} else {
			gridData[0] = 0;
		}
		gridData[1] = (byte) paddleIndex;
		gridData[2] = (byte) ballSpeed;
		gridData[3] = (byte) ballCount;
		try {
			recordStore.addRecord(gridData, 0, 4);
		} catch (Exception e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		recordStore = null;
	}

	/**
	 * Reopens the level resource and reads the saved level, so later levels follow on from the
	 * stream. It then overwrites grid with record 2 and restores sticky, paddle size, speed and
	 * ball count from record 3. Ball positions are not stored: the saved number of balls is
	 * spawned stuck on a centred paddle, capsules are cleared, and play restarts at the level
	 * message. A failed getRecord leaves the buffer with its earlier contents.
	 */
	public synchronized void loadGame() {
		super.loadGame();
		loadSounds();
		state = STATE_START;
		// Read out the level
		byte[] gridData = new byte[GRID_WIDTH * GRID_HEIGHT * 2];
		reloadLevel = true;
		loadLevel(level - 1);
		try {
			recordStore.getRecord(2, gridData, 0);
		} catch (Exception e) {
		}
		// Parse the level
		int i = 0;
		for (int x = 0; x < GRID_WIDTH; x++) {
			for (int y = 0; y < GRID_HEIGHT; y++) {
				grid[x][y][0] = gridData[i];
				i++;
				grid[x][y][1] = gridData[i];
				i++;
			}
		}
		// Load the game state
		try {
			recordStore.getRecord(3, gridData, 0);
		} catch (Exception e) {
		}
		sticky = gridData[0] == 1;
		paddleIndex = gridData[1];
		ballSpeed = gridData[2];
		byte numberOfBalls = gridData[3];
		ballCount = 0;
		spawnBalls(numberOfBalls);
		drawGrid();
		capsuleCount = 0;
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the level stream and drops the sounds; startGame and loadGame set reloadLevel and
	 * call loadSounds, so both come back.
	 */
	public void onGameReset() {
		if (levelStream != null) {
			try {
				levelStream.close();
			} catch (Exception e) {
			}
		}
		wallSound = null;
		breakSound = null;
		brickSound = null;
		bonusSound = null;
		paddleSound = null;
	}

	/**
	 * Reads decimal digits into a byte: "12" gives 1 * 10 + 2 = 12. Each compound assignment
	 * narrows to byte, so values past 127 wrap around.
	 */
	private byte parseCell(String input) {
		byte retval = 0;
		int len = input.length();
		for (int i = 0; i < len; i++) {
			retval *= 10;
			retval += input.charAt(i) - '0';
		}
		return retval;
	}
}
