/*
 * Runs a tunnel-digging arcade game on a 17 by 12 grid of 16-pixel cells, driven by the GameCanvas
 * base class through tick, drawBackground and the key callbacks. Each tick in play runs the
 * player, shot, bonus items, enemies and gold bags in that order. These steps dig tunnels in the
 * shared tiles array, take diamonds and queue each changed cell in changedCols/changedRows, which
 * drawChanges then repaints onto an offscreen map image before the camera moves. Levels are read
 * from a resource file, and the whole game state can be written to and rebuilt from record store
 * records. startGame or loadGame has to run before any tick, because both allocate the arrays
 * through loadAssets.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 10 is play, 12 shows a message for messageTimer ticks, and 11 is set on game over and
 * after the last level. World coordinates are pixels whose cell is coordinate >> 4 and whose cell
 * index is row * 17 + column.
 */
public final class Bully extends GameCanvas {
	private Sound emeraldSound;
	private Sound bonusAppearSound;
	private Sound bonusSound;
	private Sound deadSound;
	private Sound shotSound;
	private Sound enemySound;

	/**
	 * Source of the one-in-N rolls for bonus spawns and enemy turns.
	 */
	private BoundedRandom rng;

	/**
	 * Counts diamonds still on the map. Both the player and wall-breaking enemies lower it, and
	 * the level ends once it reaches zero or below.
	 */
	private int diamondsLeft;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Held-key flags, set on press and cleared only on release, so a direction keeps acting for as
	 * long as its key is down.
	 */
	private boolean moveUp;
	private boolean moveDown;
	private boolean moveLeft;
	private boolean moveRight;
	private boolean fire;

	/**
	 * One byte per cell. Bits 1, 2, 4 and 8 mark the dug quarters of a horizontal tunnel from left
	 * to right, and bits 16, 32, 64 and 128 the vertical quarters from top to bottom. So 15 is a
	 * full horizontal run and 0xf0 a full vertical one.
	 */
	private byte[] tiles; //dug tunnel bits per cell
	/**
	 * 0 is empty and 1 holds a diamond. 2 marks one just taken, which drawChanges still has to
	 * erase before it sets the entry to 0.
	 */
	private byte[] diamondMap; //diamond map
	/**
	 * One 161-byte level block read from the levels resource.
	 */
	private byte[] levelData; //level from file
	/**
	 * Scratch arrays for findNeighborCell: the column and the row offset (row * 17) of up to five
	 * candidate cells.
	 */
	private int[] neighborCols;
	private int[] neighborOffsets;

	// camera
	private int cameraX;
	/**
	 * Top-left corner of the visible part of the offscreen map. updateCamera sets it, and it is
	 * subtracted from every world coordinate when drawing.
	 */
	private int cameraY;

	//bonus items
	private int bagX;
	/**
	 * For each bonus pickup, an x of -1 means it is not on the map. itemTimer and gemTimer first
	 * count the pickup's 800-tick lifetime and, once it is taken, the 400-tick effect.
	 */
	private int bagY;
	private int bagTimer;
	private boolean shielded;
	private int gemX;
	private int gemY;
	private int gemTimer;
	private boolean frozen;
	private int itemX;
	private int itemY;
	private int itemTimer;

	/**
	 * Ticks left for the message shown in state 12.
	 */
	private int messageTimer;
	private String message = "";

	// graphics
	private Image bullyImage;
	private Image enemyImage;
	private Image miscImage;
	private Image emeraldIcon;
	private Image shieldIcon;
	private Image frozenIcon;
	/**
	 * Holds the whole dug map. After the first full drawMap, only cells listed in the change
	 * buffer are redrawn into it.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;

	//map size
	private final int mapPixelWidth = 272;
	private final int mapPixelHeight = 192;
	//size of the offscreen map image
	private final int viewWidth = 246;
	/**
	 * The offscreen image is the 272 by 192 map with 13 pixels cut from each side (272 - 26 = 246,
	 * 192 - 26 = 166). That is why every sprite and cell is drawn 13 pixels up and left of its
	 * world position.
	 */
	private final int viewHeight = 166;

	/**
	 * Set by loadAssets so the first background draw paints the whole screen black once.
	 */
	private boolean needsClear;

	// changes since last draw (buffer)
	private int[] changedCols;
	/**
	 * Cells changed in the current tick, up to 16 entries. changedCount is reset before the
	 * updates, and drawChanges repaints each entry.
	 */
	private int[] changedRows;
	private int changedCount;

	//player animation
	private int animFrame;
	/**
	 * Step added to animFrame every 4 ticks, either +1 or -1, so the frames bounce back and forth.
	 */
	private int animDirection;

	//player and shot
	private int playerX;
	private int playerY;
	private int playerDx;
	private int playerDy;
	private int playerDirection;
	private int playerState; //1 alive, 2 carried by a falling bag, 3 dying, 4 dead
	/**
	 * Ticks until the next animation step. It is reloaded to 4 while the player is alive or dying
	 * and set to 60 when the player is dead.
	 */
	private int stateTimer;
	/**
	 * Ticks before another shot may be fired. It is set to 200 per shot, and the firing pose shows
	 * while it is above zero.
	 */
	private int fireCooldown;
	/**
	 * Counts ticks while a power-up is in its last 100 ticks. The player is drawn only when bit 1
	 * is clear, so it shows for two ticks and hides for two.
	 */
	private int flickerCounter;

	private int shotX;
	private int shotY;
	/**
	 * -1 when no shot is flying. A shot that hit something keeps shotState non-zero while its
	 * splash plays.
	 */
	private int shotDirection;
	/**
	 * Holds the frame in the low byte and a frame timer from bit 8 up. A value of 0 means there is
	 * nothing to draw.
	 */
	private int shotState;

	//enemies
	private int[] enemyX;
	/**
	 * Five enemy slots. A slot is free when its enemyFlags entry is 0; the low nibble is 1 for a
	 * moving enemy and 2 for one caught under a falling bag.
	 */
	private int[] enemyY;
	private int[] enemyDirection; //direction
	private int[] enemyFlags; //animation timer, frame, wall break mode, type
	private int[] enemyStuck; //turn counter; wall break countdown if negative
	private int[] enemyCooldown; //pause after a turn

	private int enemyCount;
	/**
	 * Per-level limit on enemyCount. spawnTimer counts down between spawns.
	 */
	private int maxEnemies;
	private int spawnTimer;

	// bags
	private int[] goldBagX;
	private int[] goldBagY;
	private int[] goldBagPush; //remaining push distance
	private int[] goldBagFlags; //timer, state, frame
	/**
	 * Number of bag slots filled by the level. A destroyed or collected bag keeps its slot with
	 * flags set to -1.
	 */
	private int goldBagCount;

	/**
	 * While true, the player, shot, enemies and pushed or falling bags do not move, but their
	 * animations and timers still run.
	 */
	private boolean halted;

	public Bully() {
		halted = false;
	}

	public int getTickPeriod() {
		return 35;
	}

	/**
	 * Builds the instruction text through the base class's text buffer: clear it, append the text,
	 * then hand the buffer's contents to setInstructionsText.
	 */
	public final void initialize(ClassicGames1 midlet) {
		super.initialize(midlet);
		this.clearBuffer();
		this.appendText(
			  "Collect all diamonds, throw down gold bags and evade the enemys!\nFor movement use the joystick."
		);
		this.setInstructionsText(getBufferText());
	}

	
	public void loadAssets() {
		// Allocates every per-game array and loads images and sounds. startGame and loadGame both
		// call it first, and onGameReset drops the same references again.
		needsClear = true;

		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
		fire = false;

		screenWidth = getWidth();
		screenHeight = getAreaHeight();
		rng = new BoundedRandom();
		// Sizes follow the layout: 161 bytes per level block, 204 = 17 * 12 cells, 16 changed-cell
		// slots, 5 enemies and 7 bags.
		levelData = new byte[161];
		tiles = new byte[204];
		diamondMap = new byte[204];
		changedCols = new int[16];
		changedRows = new int[16];
		neighborCols = new int[5];
		neighborOffsets = new int[5];
		goldBagX = new int[7];
		goldBagY = new int[7];
		goldBagPush = new int[7];
		goldBagFlags = new int[7];
		enemyX = new int[5];
		enemyY = new int[5];
		enemyDirection = new int[5];
		enemyFlags = new int[5];
		enemyStuck = new int[5];
		enemyCooldown = new int[5];
		// A failure is only printed, so the field that failed and every one assigned after it keep
		// their previous value.
		try {
			offscreenImage = Image.createImage(viewWidth, viewHeight);
			offscreenGraphics = offscreenImage.getGraphics();
			bullyImage = Image.createImage("/Bully.png");
			miscImage = Image.createImage("/Misc.png");
			enemyImage = Image.createImage("/Enemy.png");
			emeraldIcon = Image.createImage(13, 9);
			// Each status-bar icon is filled with the bar colour first, so the sprite's
			// transparent pixels show that colour, and then the sprite region is copied in.
			Graphics g = emeraldIcon.getGraphics(); 
			g.setColor(barColor[0], barColor[1], barColor[2]);
			g.fillRect(0,0,13,9);
			drawSprite(miscImage, 0, 0, 24, 120, 13, 9, g);
			this.setLifeImage(emeraldIcon);
			
			frozenIcon = Image.createImage(13, 13);
			g = frozenIcon.getGraphics();
			g.setColor(barColor[0], barColor[1], barColor[2]);
			g.fillRect(0,0,13,13);
			drawSprite(miscImage, 0, 0, 0, 112, 13, 13, g);
			shieldIcon = Image.createImage(8, 12);
			g = shieldIcon.getGraphics();
			g.setColor(barColor[0], barColor[1], barColor[2]);
			g.fillRect(0,0,8,12);
			drawSprite(miscImage, 0, 0, 13, 112, 8, 12, g);
			
			emeraldSound = loadSound("/emerald.wav");
			bonusAppearSound = loadSound("/bonus_appear.wav");
			bonusSound = loadSound("/bonus.wav");
			deadSound = loadSound("/dead.wav");
			shotSound = loadSound("/shot.wav");
			enemySound = loadSound("/enemy.wav");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	public void startGame() {
		// Order matters: the arrays must exist before loadLevel fills them, and startFirstLevel
		// sets level 1, which loadLevel then reads.
		super.startGame();
		this.loadAssets();
		this.startFirstLevel();
		this.loadLevel(this.level);
	}

	
	public void onGameReset() {
		// Drops references so the garbage collector can reclaim the arrays, images and sounds. No
		// update or draw may run again until loadAssets reallocates them.
		super.onGameReset();
		emeraldSound = null;
		bonusAppearSound = null;
		bonusSound = null;
		deadSound = null;
		shotSound = null;
		enemySound = null;
		rng = null;
		levelData = null;
		tiles = null;
		diamondMap = null;
		changedCols = null;
		changedRows = null;
		neighborCols = null;
		neighborOffsets = null;
		goldBagX = null;
		goldBagY = null;
		goldBagPush = null;
		goldBagFlags = null;
		enemyX = null;
		enemyY = null;
		enemyDirection = null;
		enemyFlags = null;
		enemyStuck = null;
		enemyCooldown = null;
		offscreenGraphics = null;
		offscreenImage = null;
		bullyImage = null;
		enemyImage = null;
		miscImage = null;
		shieldIcon = null;
		frozenIcon = null;
	}

	
	public boolean isInMenu() {
		// State 11 is reached on game over and after the last level, and saveGame treats it as
		// nothing to save.
		return this.state == 11;
	}

	
	private void addPoints(int pointsToAdd) {
		// An extra life is granted for each 8000-point boundary crossed. For example, going from
		// 7990 to 8015 moves the quotient from 0 to 1, giving one life and the bonus sound.
		int prevScore = this.getScore() / 8000;
		this.addScore(pointsToAdd);
		int newExtraLives = this.getScore() / 8000;

		if (newExtraLives > prevScore) {
			int livesGained = newExtraLives - prevScore;
			if (this.midlet.getSoundOn()) {
				this.playSound(bonusSound);
			}

			int newLives = this.getLives() + livesGained;
			this.setLives(newLives);
		}
	}

	
	/**
	 * Keeps the shield icon in step with the flag. The icon is added only on a change from false
	 * to true and removed only on a change from true to false, so repeated calls never stack
	 * icons.
	 */
	private void setShielded(boolean shielded) {
		if (shielded) {
			if (!this.shielded) {
				this.addPowerUp(shieldIcon);
			}
		} else if (this.shielded) {
			this.removePowerUpImage(shieldIcon);
		}

		this.shielded = shielded;
	}

	
	/**
	 * Follows the same rule as setShielded, for the frozen icon.
	 */
	private void setFrozen(boolean frozen) {
		if (frozen) {
			if (!this.frozen) {
				this.addPowerUp(frozenIcon);
			}
		} else if (this.frozen) {
			this.removePowerUpImage(frozenIcon);
		}

		this.frozen = frozen;
	}

	
	public final void onGameKey(int key) {
		// Key code 0 is ignored. Otherwise the game action sets one held flag, and only the
		// matching release clears it.
		if (key == 0) return;
		int gameKey = this.getGameAction(key);

		if (gameKey == UP) {
			this.moveUp = true;
		} else if (gameKey == DOWN) {
			this.moveDown = true;
		} else if (gameKey == LEFT) {
			this.moveLeft = true;
		} else if (gameKey == RIGHT) {
			this.moveRight = true;
		} else if (gameKey == FIRE) {
			this.fire = true;
		}
	}

	
	public final void onGameKeyReleased(int key) {
		if (key == 0) return;
		int gameKey = this.getGameAction(key);

		if (gameKey == UP) {
			this.moveUp = false;
		} else if (gameKey == DOWN) {
			this.moveDown = false;
		} else if (gameKey == LEFT) {
			this.moveLeft = false;
		} else if (gameKey == RIGHT) {
			this.moveRight = false;
		} else if (gameKey == FIRE) {
			this.fire = false;
		}
	}

	
	public final void paint(Graphics g) {
		super.paint(g);
	}

	
	/**
	 * Draws only in play or message state. The offscreen map is drawn shifted by the camera, then
	 * bonuses, bags, player, shot and enemies on top, each at world position minus camera minus 13
	 * to match the cropped map.
	 */
	public void drawBackground(Graphics g) {
		if (this.state == 10 || this.state == 12) {
			int startX = cameraX;
			int startY = cameraY;

			if (needsClear) {
				g.setColor(0);
				g.fillRect(0,0,this.getWidth(),this.getHeight());
				needsClear = false;
			}

			g.drawImage(offscreenImage, -startX, -startY, Graphics.TOP | Graphics.LEFT);

			//bonus items
			if (gemX != -1) {
				drawSprite(miscImage, gemX-startX-13, gemY-startY-13, 16, 16, 16, 16, g);
			}
			if (bagX != -1) {
				drawSprite(miscImage, bagX-startX-13, bagY-startY-13, 16, 32, 16, 16, g);
			}
			if (itemX != -1) {
				drawSprite(miscImage, itemX-startX-13, itemY-startY-13, 16, 48, 16, 16, g);
			}
			//bags
			for (int i = 0; i < goldBagCount; i++) {
				if (goldBagFlags[i] != -1) {
					// The bag sprite row is the frame in the low nibble of its flags times 16,
					// which covers the resting, wobble, falling, breaking and gold frames.
					drawSprite(miscImage, goldBagX[i]-startX-13, goldBagY[i]-startY-13, 0, (goldBagFlags[i]&0xf)<<4, 16, 16, g);
				}
			}
			//player, flickering while a bonus runs out
			if ((flickerCounter&3) >> 1 == 0) {
				// An alive player uses the sprite column of its facing direction. The carried,
				// dying and dead states all use column 64, with animFrame as the row.
				if (playerState == 1) {
					drawSprite(bullyImage, playerX-startX-13, playerY-startY-13, playerDirection << 4, animFrame << 4, 16, 16, g);
				} else {
					drawSprite(bullyImage, playerX-startX-13, playerY-startY-13, 64, animFrame << 4, 16, 16, g);
				}
			}
			
			//shot
			if (shotState != 0) {
				// The low byte of shotState is the frame, on 8-pixel rows: frames 0 to 2 while
				// flying and 3 to 5 for the splash.
				drawSprite(miscImage, shotX-startX-13, shotY-startY-13, 32, (shotState&0xff) << 3, 8, 8, g);
			}
			//enemies
			for (int i = 0; i < 5; i++) {
				if (enemyFlags[i] != 0) {
					// Bit 0x10 is wall break mode. Normal enemies use sprite column 32; wall
					// breakers use column 0 when heading left and 16 otherwise. The row is the
					// frame from bits 8 to 11 times 16.
					if ((enemyFlags[i]&0x10) == 0) {
						drawSprite(enemyImage, enemyX[i]-startX-13, enemyY[i]-startY-13, 32, (enemyFlags[i]&0xf00) >> 4, 16, 16, g);
					} else {
						int x;

						if (enemyDirection[i] < 2) {
							x = enemyDirection[i] << 4;
						} else {
							x = 16;
						}

						drawSprite(enemyImage, enemyX[i]-startX-13, enemyY[i]-startY-13, x, (enemyFlags[i]&0xf00) >> 4, 16, 16, g);
					}
				}
			}

			if (this.state == 12) { //message
				// drawSprite leaves a small clip behind, so the full clip is restored before the
				// message and again before returning.
				g.setClip(0,0,getWidth(),getHeight());
				this.drawMessage(g, message);
			}

			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	
	private final void updatePlayer() {
		// Only states 1, 3 and 4 are handled here. While the player is carried (state 2), the
		// falling bag in updateGoldBags moves the player instead.
		switch (playerState) {
			case 1 :
				stateTimer--;

				// Every 4 ticks animFrame steps by animDirection and bounces inside 0..2, or 3..5
				// while firing. Overshooting either end resets to the middle frame and reverses,
				// so the walk runs 0, 1, 2, 1, 0, 1, 2.
				if (stateTimer == 0) {
					int lastFrame = 2;
					int startFrame = 0;
					int resetFrame = 1;
					stateTimer = 4;
					animFrame += animDirection;
					
					if (fireCooldown > 0 || shotDirection != -1) {
						lastFrame = 5; //fire pose
						startFrame = 3;
						resetFrame = 4;
					}

					if (animFrame > lastFrame) {
						animFrame = resetFrame;
						animDirection = -1;
					} else if (animFrame < startFrame) {
						animFrame = resetFrame;
						animDirection = 1;
					}
				}

				if (fireCooldown > 0) {
					fireCooldown--;
				}

				if (!halted) {
					// At most one input acts per tick, checked in the order left, up, right, down,
					// fire. Fire is read only when no direction is held.
					playerDx = 0;
					playerDy = 0;

					// Turning onto the other axis needs alignment to the 16-pixel grid on the
					// current one. Until then the player keeps moving in the current direction;
					// for example, facing up at y = 37, a left press keeps moving up until y = 32.
					if (moveLeft) {
						switch (playerDirection) {
							case 0 :
								// A non-zero result from pushGoldBag means a bag is in the way. A
								// result of 1 starts pushing it, and the player follows on later
								// ticks once the bag is no longer exactly 16 pixels away; a result
								// of 2 means the bag is blocked.
								if (playerX > 16 && pushGoldBag(playerX, playerY, -16, true) == 0) {
									playerDx = -1;
								}
								break;

							case 1 :
								if (pushGoldBag(playerX, playerY, -16, true) == 0) {
									playerDx = -1;
									playerDirection = 0;
								}
								break;

							case 2 :
								if ((playerY&0xf) == 0) {
									if (playerX > 16 && pushGoldBag(playerX, playerY, -16, true) == 0) {
										playerDx = -1;
										playerDirection = 0;
									}
								} else {
									playerDy = -1;
								}
							break;

							case 3 :
								if ((playerY&0xf) == 0) {
									if (playerX > 16 && pushGoldBag(playerX, playerY, -16, true) == 0) {
										playerDx = -1;
										playerDirection = 0;
									}
								} else {
									playerDy = 1;
								}
							break;
						}
					} else if (moveUp) {
						switch (playerDirection) {
							case 0 :
								if ((playerX&0xf) == 0) {
									// Bags above or below are never pushed; they only block.
									// goldBagAhead looks for a resting or wobbling bag exactly one
									// row away that overlaps this column.
									if (playerY > 16 && !goldBagAhead(playerX, playerY, -16)) {
										playerDy = -1;
										playerDirection = 2;
									}
								} else {
									playerDx = -1;
								}
								break;

							case 1 :
								if ((playerX&0xf) == 0) {
									if (playerY > 16  && !goldBagAhead(playerX, playerY, -16)) {
										playerDy = -1;
										playerDirection = 2;
									}
								} else {
									playerDx = 1;
								}
								break;

							case 2:
								if (playerY > 16 && !goldBagAhead(playerX, playerY, -16)) { //top wall
									playerDy = -1;
								}
								break;

							case 3 :
								playerDy = -1;
								playerDirection = 2;
								break;
						}
					} else if (moveRight) {
						switch (playerDirection) {
							case 0 :
								if (pushGoldBag(playerX, playerY, 16, true) == 0) {
									playerDx = 1;
									playerDirection = 1;
								}
								break;

							case 1 :
								if (playerX < 240 && pushGoldBag(playerX, playerY, 16, true) == 0) {
									playerDx = 1;
								}
								break;

							case 2 :
								if ((playerY&0xf) == 0) {
									if (playerX < 240 && pushGoldBag(playerX, playerY, 16, true) == 0) {
										playerDx = 1;
										playerDirection = 1;
									}
								} else {
									playerDy = -1;
								}
								break;

							case 3 :
								if ((playerY&0xf) == 0) {
									if (playerX < 240 && pushGoldBag(playerX, playerY, 16, true) == 0) {
										playerDx = 1;
										playerDirection = 1;
									}
								} else {
									playerDy = 1;
								}
								break;
						}
					} else if (moveDown) {
						switch (playerDirection) {
							case 0 :
								if ((playerX&0xf) == 0) {
									if (playerY < 160  && !goldBagAhead(playerX, playerY, 16)) {
										playerDy = 1;
										playerDirection = 3;
									}
								} else {
									playerDx = -1;
								}
								break;

							case 1 :
								if ((playerX&0xf) == 0) {
									if (playerY < 160  && !goldBagAhead(playerX, playerY, 16)) {
										playerDy = 1;
										playerDirection = 3;
									}
								} else {
									playerDx = 1;
								}
								break;

							case 2:
								playerDy = 1;
								playerDirection = 3;
								break;

							case 3:
								if (playerY < 160  && !goldBagAhead(playerX, playerY, 16)) { //bottom wall
									playerDy = 1;
								}
								break;
						}
					} else if (fire) {
						// A new shot needs the cooldown expired and the previous shot finished. It
						// starts just outside the sprite on the facing side; for example, facing
						// right at x = 128 the shot starts at x = 144, y + 4.
						if (fireCooldown <= 0 && shotDirection == -1) {
							if (this.midlet.getSoundOn()) this.playSound(shotSound);
							fireCooldown = 200;
							shotDirection = playerDirection;

							switch (shotDirection) {
								case 0 : //left
									shotX = (playerX-8);
									shotY = (playerY+4);
									break;

								case 1 : //right
									shotX = (playerX+16);
									shotY = (playerY+4);
									break;

								case 2 : //up
									shotX = (playerX+4);
									shotY = (playerY-8);
									break;

								case 3 : //down
									shotX = (playerX+4);
									shotY = (playerY+16);
									break;
							}

							// 1024 is frame 0 with a 4-tick frame timer in bits 8 and up.
							shotState = 1024;
						}
					}

					if (playerDx != 0 || playerDy != 0) {
						//dig the tunnel
						updateWalls(playerX, playerY, playerDirection);

						playerX += playerDx;
						playerY += playerDy;
						//handle diamond

						int x = playerX >> 4;
						int y = playerY >> 4;
						int index = y * 17 + x;

						if (playerDirection == 0 && ((playerX&0xf) == 13) && diamondMap[index] == 1) {
							this.addPoints(25);
							diamondMap[index] = 2;
							diamondsLeft--;
							// Value 2 and the change entry make drawChanges erase the diamond and
							// play the pickup sound in this same tick.
							changedCols[changedCount] = x;
							changedRows[changedCount++] = y;
						}

						if (playerDirection == 1 && ((playerX&0xf) == 2) && diamondMap[index+1] == 1) {
							this.addPoints(25);
							diamondMap[index+1] = 2;
							diamondsLeft--;
							changedCols[changedCount] = x+1;
							changedRows[changedCount++] = y;
						}

						if (playerDirection == 2 && ((playerY&0xf) == 13) && diamondMap[index] == 1) {
							this.addPoints(25);
							diamondMap[index] = 2;
							diamondsLeft--;
							changedCols[changedCount] = x;
							changedRows[changedCount++] = y;
						}

						if (playerDirection == 3 && ((playerY&0xf) == 2) && diamondMap[index+17] == 1) {
							this.addPoints(25);
							diamondMap[index+17] = 2;
							diamondsLeft--;
							changedCols[changedCount] = x;
							changedRows[changedCount++] = y+1;
						}
					}
				}

				break;

			case 3 : //dying
				// Dying plays frames up to 5 at 4 ticks each, then waits 60 ticks as dead before a
				// life is taken.
				stateTimer--;
				
				if (stateTimer == 0) {
					if (animFrame < 5) { //death animation
						stateTimer = 4;
						animFrame++;
					} else {
						playerState = 4;
						stateTimer = 60;

						animFrame++;
					}
				}
				break;

			case 4 : //dead
				stateTimer--;
				
				if (stateTimer == 0) {
					boolean gameOver;

					// The level is kept as it is: diamonds, tunnels and bags stay. Only the
					// enemies are cleared, and the player restarts at (128, 160) facing right.
					this.loseLife();
					gameOver = this.getLives() <= 0;

					if (gameOver) {
						this.state = 11;

					} else {
						for (int i = 0; i < 5; i++) {
							enemyFlags[i] = 0;
						}
						
						enemyCount = 0;
						playerDirection = 1;
						playerState = 1; //alive
						animFrame = 0;
						animDirection = 1;
						stateTimer = 4;
						fireCooldown = 0;
						playerX = 128;
						playerY = 160;
					}
				}
				break;
		}
	}

	
	
	private int findNeighborCell() { //returns the tile index of a dug cell near the player, or -1
		// Candidates are the four diagonal cells, with the two behind the facing direction first,
		// then the cell two steps behind in line. A cell counts as dug when its right or bottom
		// quarter is dug. For example, facing left from (128, 48) the order is cells (9,2), (9,4),
		// (7,2), (7,4), then (10,3).
		boolean hasBehindCell = true;
		int x = playerX>>4;
		int y = playerY>>4;
		int cell = y*17;

		switch (playerDirection) {
			case 0 : //facing left
				this.neighborCols[0] = x+1; //above right
				neighborOffsets[0] = cell-17;

				this.neighborCols[1] = x+1; //below right
				neighborOffsets[1] = cell+17;
				
				this.neighborCols[2] = x-1; //above left
				neighborOffsets[2] = cell-17;

				this.neighborCols[3] = x-1; //below left
				neighborOffsets[3] = cell+17;

				if (x < 15) {
					this.neighborCols[4] = x+2;
					neighborOffsets[4] = cell; //right
				} else { //screen border
					// At the border the two-steps-behind cell would lie outside columns 0..16 or
					// rows 0..11, so it is left out.
					hasBehindCell = false;
				}
				break;

			case 1 : //facing right
				this.neighborCols[0] = x-1; //above left
				neighborOffsets[0] = cell-17;

				this.neighborCols[1] = x-1; //below left
				neighborOffsets[1] = cell+17;

				this.neighborCols[2] = x+1; //above right
				neighborOffsets[2] = cell-17;

				this.neighborCols[3] = x+1; //below right
				neighborOffsets[3] = cell+17;

				if (x > 1) {
					this.neighborCols[4] = x-2;
					neighborOffsets[4] = cell; //left
				} else { //screen border
					hasBehindCell = false;
				}
				break;

			case 2 : //facing up
				this.neighborCols[0] = x+1; //below right
				neighborOffsets[0] = cell+17;

				this.neighborCols[1] = x-1; //below left
				neighborOffsets[1] = cell+17;

				this.neighborCols[2] = x-1; //above left
				neighborOffsets[2] = cell-17;

				this.neighborCols[3] = x+1; //above right
				neighborOffsets[3] = cell-17;

				if (y < 10) {
					this.neighborCols[4] = x;
					neighborOffsets[4] = cell+17+17; //two lines below
				} else {
					hasBehindCell = false;
				}
				break;

			case 3 : //facing down
				this.neighborCols[0] = x+1; //above right
				neighborOffsets[0] = cell-17;

				this.neighborCols[1] = x-1; //above left
				neighborOffsets[1] = cell-17;

				this.neighborCols[2] = x-1; //below left
				neighborOffsets[2] = cell+17;

				this.neighborCols[3] = x+1; //below right
				neighborOffsets[3] = cell+17;

				if (y > 1) {
					this.neighborCols[4] = x;
					neighborOffsets[4] = cell-17-17; //two lines above
				} else {
					hasBehindCell = false;
				}
				break;
		}

		for (int i = 0; i < 4; i++) {
			byte b = tiles[this.neighborCols[i]+neighborOffsets[i]];

			if ((b&8) == 8 || (b&0x80) == 128) {
				return this.neighborCols[i]+neighborOffsets[i];
			}
		}

		if (hasBehindCell) {
			byte b = tiles[this.neighborCols[4]+neighborOffsets[4]];

			if ((b&8) == 8 || (b&0x80) == 128) {
				return this.neighborCols[4]+neighborOffsets[4];
			}
		}

		return -1;
	}

	
	private final void updateItems() {
		// Each of the three bonuses is either absent, on the map with a lifetime, or (for freeze
		// and shield) active with a duration. A new one is rolled only while it is absent and its
		// effect is off, so the one timer per bonus never serves both phases at once.
		boolean expiring = false;

		//bonus freezes enemies
		if (frozen) {
			itemTimer--;

			if (itemTimer <= 0) {
				setFrozen(false);
			} else if (itemTimer < 100) {
				// expiring marks any power-up in its last 100 ticks so the player flickers as a
				// warning.
				expiring = true;
			}
		}

		if (itemX != -1) {
			// Collection tests the player box, inset by 1, against the item's own box. Taking it
			// starts a 400-tick effect worth 250 points.
			if (rectsOverlap(playerX+1, playerY+1, 14, 14, itemX+4, itemY+2, 8, 12)) {
				itemX = -1;
				setFrozen(true);
				this.addPoints(250);
				itemTimer = 400;
				if (this.midlet.getSoundOn()) this.playSound(bonusSound);
			} else {
				itemTimer--;

				if (itemTimer <= 0) {
					itemX = -1;
				}
			}
		} else {
			int index;

			// Spawns when nextBounded(2400) returns 123. The position comes from findNeighborCell,
			// and nothing appears when it finds no dug cell.
			if (!frozen && rng.nextBounded(2400) == 123) {
				index = findNeighborCell();

				if (index != -1) {
					// The cell index is split back into pixels. For example, index 59 gives row 59
					// / 17 = 3 and column 59 - 51 = 8, which is (128, 48).
					itemY = (index/17) << 4;
					itemX = (index-(itemY >> 4)*17) << 4;
					itemTimer = 800;
				if (this.midlet.getSoundOn()) this.playSound(bonusAppearSound);
				}
			}
		}

		//protection gem
		if (shielded) {
			gemTimer--;

			if (gemTimer <= 0) {
				setShielded(false);
			} else if (gemTimer < 100) {
				expiring = true;
			}
		}

		if (gemX != -1) {
			if (rectsOverlap(playerX+1, playerY+1, 14, 14, gemX+1, gemY+1, 14, 14)) {
				gemX = -1;
				setShielded(true);
				this.addPoints(250);
				gemTimer = 400;
				if (this.midlet.getSoundOn()) this.playSound(bonusSound);
			} else {
				gemTimer--;

				if (gemTimer <= 0) {
					gemX = -1;
				}
			}
		} else {
			int index;

			if (!shielded && rng.nextBounded(1200) == 67) {
				index = findNeighborCell();

				if (index != -1) {
					gemY = (index/17) << 4;
					gemX = (index-(gemY >> 4)*17) << 4;
					gemTimer = 800;
				if (this.midlet.getSoundOn()) this.playSound(bonusAppearSound);
				}
			}
		}

		//extra life bag
		if (bagX != -1) {
			// The extra-life bag has no effect phase: taking it calls gainLife at once and adds
			// 250 points.
			if (rectsOverlap(playerX+1, playerY+1, 14, 14, bagX+2, bagY+2, 12, 12)) {
				bagX = -1;
				this.gainLife();
				this.addPoints(250);
				if (this.midlet.getSoundOn()) this.playSound(bonusSound);
			} else {
				bagTimer--;

				if (bagTimer <= 0) {
					bagX = -1;
				}
			}
		} else {
			int index = rng.nextBounded(3000);

			if (index == 345) {
				index = findNeighborCell();

				if (index != -1) {
					bagY = (index/17) << 4;
					bagX = (index-(bagY >> 4)*17) << 4;
					bagTimer = 800;
				if (this.midlet.getSoundOn()) this.playSound(bonusAppearSound);
				}
			}
		}

		if (expiring) {
			flickerCounter++; //flickering
		} else {
			flickerCounter = 0;
		}
	}

	
	private final void updateShot() { //moves the shot and checks its hits

		if (shotState != 0) {
			int x;
			int y;
			int tile;

			// The frame timer counts 4 ticks per frame. A flying shot cycles frames 0, 1, 2; after
			// a hit the splash runs frames 3, 4, 5, and then shotState becomes 0, which hides it.
			int frameTimer = (shotState&0xff00) >> 8;
			int anim = shotState&0xff;
			frameTimer--;

			if (frameTimer <= 0){
				if (shotDirection != -1) { //flying
					frameTimer = 4;
					anim++;
					if (anim >= 3) {
						anim = 0;
					}
				} else {
					anim++;

					if (anim < 6) { //splash
						frameTimer = 4;
					} else {
						anim = 0; //hidden
					}
				}
			}

			shotState = anim | (frameTimer << 8);

			if (!halted) {
				if (shotDirection != -1) {
					// The shot moves 2 pixels per tick and is tested against active enemies, then
					// bags still present, then the tunnel. The first hit turns it into a splash.
					int tileBit = 0;

					// tileBit is the quarter the cell holding the shot's top-left corner must
					// have: bit 8 flying left, 1 flying right, 128 flying up, 16 flying down. A
					// missing quarter ends the flight.
					switch (shotDirection) {
						case 0 : //left

							shotX -= 2;
							tileBit = 8;
							break;

						case 1 : //right
							shotX += 2;
							tileBit = 1;
							break;

						case 2 : //up
							shotY -= 2;
							tileBit = 128;
							break;

						case 3 : //down
							shotY += 2;
							tileBit = 16;
							break;
					}
					//hit enemy
					for (int i = 0; i < 5; i++) {
						// Only type 1 enemies can be hit. A hit frees the slot, lowers enemyCount
						// and returns, so the splash starts where the shot struck.
						if ((enemyFlags[i]&0xf) == 1) {
							if (rectsOverlap(enemyX[i]+1, enemyY[i]+1, 14, 14, shotX, shotY, 8, 8)) {
								if (this.midlet.getSoundOn()) this.playSound(enemySound);
								this.addPoints(250);
								enemyFlags[i] = 0;
								enemyCount--;
								shotDirection = -1;
								// (4 << 8) | 3 starts the splash at frame 3 with a 4-tick frame
								// timer.
								shotState = (4 << 8) | 3;
								return;
							}
						}
					}

					for (int i = 0; i < goldBagCount; i++) {
						if (goldBagFlags[i] != -1) {
							if (rectsOverlap(goldBagX[i]+1, goldBagY[i]+1, 14, 14, shotX, shotY, 8, 8)) {
								shotDirection = -1;
								shotState = (4 << 8) | 3;
								return;
							}
						}
					}

					//hit wall
					x = shotX >> 4;
					y = shotY >> 4;
					tile = y*17+x;

					if ((tiles[tile]&tileBit) != tileBit) {
						shotDirection = -1;
						shotState = (4 << 8) | 3;
					}
				}
			}
		}
	}

	
	private final void updateEnemies() {
		// A new enemy enters at the top right cell (240, 16) heading left once spawnTimer runs
		// out, but only while fewer than maxEnemies are counted and nothing is frozen. The timer
		// then waits 120 ticks.
		if (enemyCount < maxEnemies && !frozen) {
			if (spawnTimer > 0) {
				spawnTimer--;
			} else {
				int i = 0;

				while (i < 5 && enemyFlags[i] != 0) {
					i++;
				}

				enemyX[i] = 240;
				enemyY[i] = 16; //top right tile
				enemyDirection[i] = 0;
				enemyFlags[i] = 0x4001; //animation timer & active
				enemyStuck[i] = 0;
				enemyCooldown[i] = 0;
				enemyCount++;

				spawnTimer = 120;
			}
		}

		int animation;

		for (int i = 0; i < 5; i++) {
			int flags = enemyFlags[i];

			// Only type 1 moves here. Type 2 enemies are moved and removed by a falling bag in
			// updateGoldBags.
			switch (flags&0xf) {
				case 1 : {
					//animation timer in bits 12-15, frame in bits 8-11, frame cycle direction in bit 7
					animation = (flags&0xf000) >> 12;
					int frame;

					// When the timer runs out, the frame steps and the timer reloads to 4. Bit
					// 0x80 gives the direction, so from a spawn the frames go 0, 1, 2, 1, 0, 1, 2.
					if (animation == 0) { //timer over
						frame = (flags&0xf00) >> 8;

						if ((flags&0x80) == 0) { //animation up
							if (frame < 2) {
								frame++;
								flags = (flags&0xff) | (frame << 8) | 0x4000;
							} else {
								flags = (flags&0xff) | 0x4000 | 0x180; //animation down
							}
						} else { //animation down
							if (frame > 0) {
								frame--;
								flags = (flags&0xff) | (frame << 8) | 0x4000;
							} else {
								flags = (flags&0x7f) | 0x4000 | 0x100; //animation up
							}
						}
					} else {
						int lowBits = flags&0xfff;
						animation--;
						flags = lowBits | (animation << 12);
					}

					// Unless the player is alive or carried, enemies only animate, so they stand
					// still during the death animation.
					if (playerState != 1 && playerState != 2) {
						enemyFlags[i] = flags; //only animation

						break;
					}

					if (!halted) {
						// Each turn costs a 3-tick pause, set further down when the stored
						// direction changes.
						if (enemyCooldown[i] > 0) {
							enemyCooldown[i]--;
						} else {
							int direction = enemyDirection[i];
							int x = enemyX[i];
							int y = enemyY[i];
							int stuck = enemyStuck[i];
							int up;
							boolean wallBreak = ((flags&0x10) == 16);
							int tile;
							int column = x >> 4;
							int mapLine = y >> 4;
							int index = mapLine * 17;
							int tileBit;
							int wall;
							int wallIndex;

							// In normal mode an enemy follows dug tunnels. At each 4-pixel step of
							// its leading edge it checks the quarter it is about to enter, and at
							// whole cells it asks chooseDirection where to go. Each time it is
							// turned back or made to change direction, stuck grows.
							if (!wallBreak) {
								switch (direction) {
									case 0 : //-x
										wallIndex = 0;
										tileBit = 0;
										// Moving left, the leading edge is x. Offsets 12, 8 and 4
										// test quarters 4, 2 and 1 of the enemy's own cell, and
										// offset 0 tests the right quarter of the cell to its
										// left. Other offsets move without a test.
										wall = x&0xf;

										if (wall == 0) {
											tileBit = 8;
											wallIndex = -1;
										} else if (wall == 12) {
											tileBit = 4;
										} else if (wall == 8) {
											tileBit = 2;
										} else if (wall == 4) {
											tileBit = 1;
										}

										if (tileBit != 0 && ((tiles[index+column+wallIndex])&tileBit) == 0) { //tunnel ends here
											// When blocked mid-cell, the enemy keeps going left
											// (pushing a bag if one is there) when its own cell's
											// vertical quarters are 240, 224 or 112, that is all
											// four or three adjacent ones dug. Otherwise it
											// reverses and counts a turn.
											if ((x&0xf) != 0) {
												wall = tiles[index+column] & 0xf0;

												if (wall == 240 || wall == 224 || wall == 112) {
													if (pushGoldBag(x, y, -16, true) == 0) {
														x--; //left
													}
												} else { //wall
													direction = 1;
													stuck++;
												}
											} else {
												wall = chooseDirection(x, y, column, index, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										} else {
											// A result of 1 means the enemy has just started
											// pushing a bag and stays put this tick. A result of 2
											// means the bag is blocked, so the enemy reverses.
											up = pushGoldBag(x, y, -16, true);

											if (up == 0) {
												x--;

												if ((x&0xf) == 0) {
													wall = chooseDirection(x, y, column, index, direction, false);

													if (wall != direction) {
														stuck++;
													}

													direction = wall;
												}
											} else if (up == 2) { //obstacle
												direction = 1; //right
												stuck++;
											}
										}
										break;

									case 1 : //+x
										wallIndex = 0;
										// Moving right, the leading edge is in column + 1, so
										// offsets 0, 4, 8 and 12 test that cell's quarters 1, 2, 4
										// and 8. Here wallIndex holds that quarter bit.
										wall = x&0xf;

										if (wall == 0) {
											wallIndex = 1;
										} else if (wall == 4) {
											wallIndex = 2;
										} else if (wall == 8) {
											wallIndex = 4;
										} else if (wall == 12) {
											wallIndex = 8;
										}

										if (wallIndex != 0 && ((tiles[index+column+1])&wallIndex) == 0) { //tunnel ends here
											if ((x&0xf) != 0) {
												wall = tiles[index+column+1] & 0xf0;

												if (wall == 240 || wall == 224 || wall == 112) {
													if (pushGoldBag(x, y, 16, true) == 0) {
														x++; //right
													}
												} else { //wall
													direction = 0;
													stuck++;
												}
											} else {
												wall = chooseDirection(x, y, column, index, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										} else {
											up = pushGoldBag(x, y, 16, true);

											if (up == 0) {
												x++;

												if ((x&0xf) == 0) {
													// Once a whole cell is reached, x has moved into
													// column + 1, so that column is the one passed to
													// chooseDirection.
													wall = chooseDirection(x, y, column+1, index, direction, false);

													if (wall != direction) {
														stuck++;
													}

													direction = wall;
												}
											}
											else if (up == 2) { //obstacle
												direction = 0; //left
												stuck++;
											}
										}
										break;

									case 2 : //-y
										wallIndex = 0;
										tileBit = 0;
										wall = y&0xf;

										if (wall == 0) {
											tileBit = 128;
											wallIndex = -17;
										} else if (wall == 12) {
											tileBit = 64;
										} else if (wall == 8) {
											tileBit = 32;
										} else if (wall == 4) {
											tileBit = 16;
										}

										// Moving up, offsets 12, 8 and 4 test quarters 64, 32 and
										// 16 of the enemy's own cell, offset 0 tests the bottom
										// quarter of the cell above, and a bag exactly one row
										// above also blocks. The mid-cell fallback uses the
										// horizontal quarters 15, 14 or 7.
										if (tileBit != 0 && (((tiles[index+column+wallIndex])&tileBit) == 0 || goldBagAhead(x, y, -16))) { //tunnel ends or bag ahead
											if ((y&0xf) != 0) {
												wall = tiles[index+column] & 0xf;

												if (wall == 15 || wall == 14 || wall == 7) {
													y--; //up
												} else { //wall
													direction = 3;
													stuck++;
												}
											} else {
												wall = chooseDirection(x, y, column, index, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										} else {
											y--;

											if ((y&0xf) == 0) {
												wall = chooseDirection(x, y, column, index, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										}
										break;

									case 3 : //+y
										wallIndex = 0;
										// Moving down tests the cell below at quarters 16, 32, 64
										// and 128 for offsets 0, 4, 8 and 12. It passes index + 17
										// once a whole cell is reached, because y has moved into
										// the next row.
										wall = y&0xf;

										if (wall == 0) {
											wallIndex = 16;
										} else if (wall == 4) {
											wallIndex = 32;
										} else if (wall == 8) {
											wallIndex = 64;
										} else if (wall == 12) {
											wallIndex = 128;
										}

										if (wallIndex != 0 && (((tiles[index+column+17])&wallIndex) == 0 || goldBagAhead(x, y, 16))) { //tunnel ends or bag ahead
											if ((y&0xf) != 0) {
												wall = tiles[index+column+17] & 0xf;

												if (wall == 15 || wall == 14 || wall == 7) {
													y++; //down
												} else { //wall
													direction = 2;
													stuck++;
												}
											} else {
												wall = chooseDirection(x, y, column, index, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										} else {
											y++;

											if ((y&0xf) == 0) {
												wall = chooseDirection(x, y, column, index+17, direction, false);

												if (wall != direction) {
													stuck++;
												}

												direction = wall;
											}
										}
										break;
								}

								// The turn limit falls with the level: 15 - min(level, 7) turns.
								// On level 3, for example, 12 turns switch the enemy to wall break
								// mode with stuck set to -(48 + 2 * 3) = -54, so it digs for up to
								// 54 ticks.
								up = level < 7 ? level : 7;

								if (stuck >= 15 - up) { //stuck
									flags += 0x10; //switch to wall break mode
									
									stuck = -(48 + (up << 1));
								}
							} else { //wallBreak
								// Wall break mode digs straight through, crushes any bag it
								// touches and eats diamonds without scoring. stuck counts back up
								// to 0; crushing a bag or eating a diamond sets it to 0 at once,
								// which ends the mode below.
								stuck++;

								updateWalls(x, y, direction);

								if (crushGoldBag(x, y)) {
									stuck = 0;
								}
								

								switch (direction) {
									case 0 : //-x
										x--;

										if ((x&0xf) == 13) {
											tile = index+column; //hit diamond

											if (diamondMap[tile] == 1) {
												diamondMap[tile] = 2;
												diamondsLeft--;
												changedCols[changedCount] = column;
												changedRows[changedCount++] = y >> 4;
												stuck = 0;
											}
										} else if ((x&0xf) == 0) {
											// At whole cells the enemy still heads for the player,
											// but with hop set only the map border limits the
											// choice.
											direction = chooseDirection(x, y, column, index, direction, true);
										}
										break;

									case 1 : //+x
										x++;

										if ((x&0xf) == 2) {
											tile = index+column+1; //hit diamond

											if (diamondMap[tile] == 1) {
												diamondMap[tile] = 2;
												diamondsLeft--;
												changedCols[changedCount] = column+1;
												changedRows[changedCount++] = y >> 4;
												stuck = 0;
											}
										} else if ((x&0xf) == 0) {
											direction = chooseDirection(x, y, column+1, index, direction, true);
										}
										break;

									case 2 : //-y
										y--;

										if ((y&0xf) == 13) {
											tile = index+column; //hit diamond

											if (diamondMap[tile] == 1) {
												diamondMap[tile] = 2;
												diamondsLeft--;
												changedCols[changedCount] = column;
												changedRows[changedCount++] = y >> 4;
												stuck = 0;
											}
										} else if ((y&0xf) == 0) {
											direction = chooseDirection(x, y, column, index, direction, true);
										}
										break;

									case 3 : //+y
										y++;

										if ((y&0xf) == 2) {
											tile = index+column+17; //hit diamond

											if (diamondMap[tile] == 1) {
												diamondMap[tile] = 2;
												diamondsLeft--;
												changedCols[changedCount] = column;
												changedRows[changedCount++] = (y >> 4)+1;
												stuck = 0;
											}
										} else if ((y&0xf) == 0) {
											direction = chooseDirection(x, y, column, index+17, direction, true);
										}
										break;
								}

								if (stuck >= 0) {
									flags -= 0x10; //back to normal mode
									stuck = 0;
								}
							}

							// Touching an alive player kills them unless shielded, in which case
							// nothing happens. While frozen, the enemy is eaten instead for 750
							// points and its slot is freed.
							if (playerState == 1 && rectsOverlap(x+2, y+2, 12, 12, playerX+2, playerY+2, 12, 12)) {
								if (!frozen) {
									if (!shielded) {
										if (this.midlet.getSoundOn()) this.playSound(deadSound);
										playerState = 3;
										stateTimer = 4;
										animFrame = 0;
										setFrozen(false);
										setShielded(false);
									}
								} else {
									//frozen enemies can be eaten
									if (this.midlet.getSoundOn()) this.playSound(enemySound);
									this.addPoints(750);
									flags = 0;
									enemyCount--;
								}
							}

							if (direction != enemyDirection[i]) { //pause after a turn
								enemyCooldown[i] = 3;
							}

							enemyDirection[i] = direction;
							enemyX[i] = x;
							enemyY[i] = y;
							enemyStuck[i] = stuck;
						}
					}

					// Flags are written back after movement, so animation, mode changes and an
					// eaten enemy's 0 are kept.
					enemyFlags[i] = flags;
					break;
				}

				default :
					break;
			}
		}
	}

	
	/**
	 * True means the enemy can move that way. In normal mode the neighbour cell
	 * must have its facing tunnel quarter dug: left needs a bag that is absent or pushable, up and
	 * down need no bag at all. In wall break mode only the map border, 16..240 and 16..160, stops
	 * it.
	 */
	private final boolean isOpen(int direction, int x, int y, int index, int col, boolean ignoreBags) {
		if (!ignoreBags) {
			switch (direction) {
				case 0 : //left
					// Left and right call pushGoldBag without starting a push (false), so a
					// pushable bag counts as open and only a blocked one closes the way.
					if ((tiles[index+col-1] & 8) != 0 && pushGoldBag(x, y, -16, false) != 2) {
							return true;
							} else {
								break;
								}

				case 1 : //right
					if ((tiles[index+col+1] & 1) != 0 && pushGoldBag(x, y, 16, false) != 2) {
							return true;
						} else {
								break;
							}

				case 2 : //up
					if ((tiles[index+col-17] & 128) != 0 && !goldBagAhead(x, y, -16)) {
							return true;
						} else {
								break;
							}

				case 3 : //down
					if ((tiles[index+col+17] & 16) != 0 && !goldBagAhead(x, y, 16)) {
							return true;
						} else {
							break;
							}
			}
		} else {
		//wall break mode only stops at the map border
			switch (direction) {
				case 0 : //left
					if (x > 16) {
						return true;
					} else {
						break;
					}

				case 1 : //right
					if (x < 240) {
						return true;
					} else {
							break;
						}

				case 2 : //up
					if (y > 16) {
							return true;
						} else {
							break;
						}

				case 3 : //down
					if (y < 160) {
							return true;
					} else {
							break;
						}
				}
		}
		return false;
	}

	private final int chooseDirection(int x, int y, int col, int index, int turn, boolean hop) { //select next direction by priority towards the player
		// Ranks four directions. primary and secondary point toward the player on the axes with
		// the larger and smaller distance; slow and faster point away on those same axes. They are
		// tried in the order primary, secondary, slow, faster, and if none is open the incoming
		// direction is returned.
		int reverse = -1; //reverse of current direction

		switch (turn) {
			case 0 :
				reverse = 1;
				break;

			case 1 :
				reverse = 0;
				break;

			case 2 :
				reverse = 3;
				break;

			case 3 :
				reverse = 2;
				break;
		}

		int primary = 0;
		int faster = 0;
		int secondary = 0;
		int slow = 0;
		int change = 0;
		int minX;
		int maxX;

		if (playerX < x) {
			minX = playerX;
			maxX = x;
		} else {
			minX = x;
			maxX = playerX;
		}

		int minY;
		int maxY;

		if (playerY < y) {
			minY = playerY;
			maxY = y;
		} else {
			minY = y;
			maxY = playerY;
		}

		// Ties go horizontal. For example, an enemy at (240, 16) with the player at (128, 160) has
		// 144 vertical against 112 horizontal distance, so primary is down, secondary left, slow
		// right and faster up.
		if (maxY - minY > maxX - minX) {
			//vertical
			if (playerY < y) { //up
				primary = 2;
				faster = 3;
			} else { //down
				primary = 3;
				faster = 2;
			}

			if (playerX < x) { //left
				secondary = 0;
				slow = 1;
			} else { //right
			secondary = 1;
			slow = 0;
			}
		} else {
			//horizontal
			if (playerX < x) { //left
				primary = 0;
				faster = 1;
			} else { //right
			primary = 1;
			faster = 0;
			}

			if (playerY < y) { //up
				secondary = 2;
				slow = 3;
			} else { //down
			secondary = 3;
			slow = 2;
			}
		}

		if (frozen) { //flee from the player
			int temp = primary;
			primary = faster;
			faster = temp;
			temp = secondary;
			secondary = slow;
			slow = temp;
		}

		// Outside wall break mode, the reverse of the current heading is moved to last place and
		// the others keep their order. In the example above, heading left, the reverse is right,
		// which gives down, left, up, right.
		if (!hop) {
			if (reverse == primary) {
				primary = secondary;
				secondary = slow;
				slow = faster;
				faster = reverse;
			}

			if (reverse == secondary) {
				secondary = slow;
				slow = faster;
				faster = reverse;
			}

			if (reverse == slow) {
				slow = faster;
				faster = reverse;
			}

			// When nextBounded(10 + level) returns 7, primary and slow swap places.
			if (rng.nextBounded(10+level) == 7) {
				change = primary;
				primary = slow;
				slow = change;
			}
		}

		if (isOpen(primary, x, y, index, col, hop)) {
			turn = primary;
		} else if (isOpen(secondary, x, y, index, col, hop)) {
			turn = secondary;
		} else if (isOpen(slow, x, y, index, col, hop)) {
			turn = slow;
		} else if (isOpen(faster, x, y, index, col, hop)) {
			turn = faster;
		}

		return turn;
	}

	
	/**
	 * Destroys the first resting, pushed or wobbling bag whose box overlaps the digger's box. Its
	 * flags become -1, so every other loop skips it; falling bags are not crushed.
	 */
	private final boolean crushGoldBag(int x, int y) {
		for (int i = 0; i < goldBagCount; i++) {
			int active = goldBagFlags[i]&0xf0;
			if ((active == 0 || active == 0x20 || active == 0x10) && rectsOverlap(x+1, y+1, 14, 14, goldBagX[i]+1, goldBagY[i]+1, 14, 15)) { //hit
				goldBagFlags[i] = -1;

				return true;
			}
		}

		return false;
	}

	/**
	 * Reports a resting or wobbling bag whose left edge lies in [x, x + 16) exactly yOffset pixels
	 * above or below. Pushed and falling bags are not counted.
	 */
	private final boolean goldBagAhead(int x, int y, int yOffset) {
		int active;
		for (int i = 0; i < goldBagCount; i++) {
			active = goldBagFlags[i]&0xf0;
			if ((active == 0 || active == 0x20) && goldBagX[i] >= x && goldBagX[i] < x + 16
			&& goldBagY[i] == y + yOffset) {
				return true;
			}
		}
		return false;
	}

	//0: nothing to push, 1: bag can be pushed, 2: bag is blocked
	private final int pushGoldBag(int x, int y, int offset, boolean isPlayer) {
		// Looks for a bag exactly offset pixels away at the same y, then walks over resting bags
		// lined up behind it to find the first free spot n. The push is blocked when the player or
		// an active enemy sits exactly at n or the last bag is at the border. Only with isPlayer
		// true does the bag get its distance and state 0x10; enemies pass true as well.
		int mx;
		int active;
		for (int i = 0; i < goldBagCount; i++) {
			active = goldBagFlags[i]&0xf0;

			if (active == 0 || active == 0x20 || active == 0x10) {
				mx = goldBagX[i];

				if (mx == x + offset && goldBagY[i] == y) {
					int n = mx;
					boolean found;

					//skip resting bags lined up behind it
					do {
						// For example, pushing right from x = 48 with resting bags at 64 and 80
						// ends with n = 96. The push succeeds because 96 - 16 = 80 is below 240.
						n += offset;
						found = false;

						for (int test = 0; test < goldBagCount; test++) {
							if ((goldBagFlags[test]&0xf0) == 0 && goldBagY[test] == y && goldBagX[test] == n) {
								found = true;
								break;
							}
						}
					} while (found);

					if (playerX == n && playerY == y) {
						return 2;
					}

					for (int j = 0; j < 5; j++) {
						if ((enemyFlags[j]&0xf) == 1 && enemyX[j] == n && enemyY[j] == y) {
							return 2;
						}
					}

					if (offset > 0) { //to the right
						if (n-offset < 240) {
							if (isPlayer) {
								// The distance moves the bag to the next cell boundary: a bag at
								// 64 gets 16 and ends at 80, and a bag at 70 gets 10 and also ends
								// at 80.
								int distance = mx & 0xf;
								goldBagPush[i] = 16-distance;
								goldBagFlags[i] = 0x10;
							}

							return 1;
						}

						return 2;
					}

					//to the left
					if (n-offset > 16) {
						if (isPlayer) {
							// Going left, a bag at 64 gets -16 and ends at 48, while a bag at 70
							// gets -6 and ends at 64.
							int distance = mx & 0xf;

							if (distance == 0) {
								distance = -16;
							}
							else {
								distance = -distance;
							}

							goldBagPush[i] = distance;
							goldBagFlags[i] = 0x10;
						}

						return 1;
					}

					return 2;
				}
			}
		}

		return 0;
	}

	private final void updateGoldBags() {
		// Runs each live bag through its state in bits 4 to 7 of its flags: 0 resting, 0x10
		// pushed, 0x20 wobbling, 0x30 falling, 0x40 breaking open, 0x50 gold. The low nibble is
		// the sprite frame, and bit 8 up holds a timer or the fall's start height.
		int x = 0;
		int y = 0;
		int type;
		int column;
		int index;
		int key;
		int flags;
		byte tile;

		for (int i = 0; i < goldBagCount; i++) {
			flags = goldBagFlags[i];

			if (flags != -1) {
				x = goldBagX[i];
				y = goldBagY[i];
				// The column is rounded to the nearest cell, and the bag looks at the cell just
				// below it.
				column = (x + 8) >> 4;
				index = (y >> 4) * 17;

				switch (flags&0xf0) {
					case 0 : //resting bag
						// Any dug quarter in the cell below starts the wobble: the bag snaps to
						// that column with a 0x27 = 39-tick timer.
						if (tiles[index+17+column] != 0) { //tunnel below
							x = column << 4;
							flags = 0x20 | 0x2700;
						}
					break;

					case 16 : //pushed bag
					if (!halted) {
							// Pushed bags move 1 pixel per tick until goldBagPush reaches 0. They
							// stop and rest early if the player or an active enemy stands exactly
							// one cell ahead, and a resting bag there is given the same remaining
							// push so lined-up bags move together.
							int direction = goldBagPush[i];
							if (direction > 0) { //move right
								if (playerX == x + 16 && playerY == y) {
									flags = 0;
								break;
								}

								
								key = 0;
								for (int j = 0; key == 0 && j < 5; j++) {
									if ((enemyFlags[j]&0xf) == 1 && enemyY[j] == y && enemyX[j] == x + 16) {
										flags = 0;
										key = 1;
									}
								}

								if (key != 0) {
									break;
								}

								int nextX = x + 16;

								for (key = 0; key < goldBagCount; key++) {
									type = goldBagFlags[key]&0xf;

									if (type == 0 && goldBagY[key] == y && goldBagX[key] == nextX) {
										goldBagFlags[key] = 16; //push the next one too
										goldBagPush[key] = goldBagPush[i];
									}
								}
								
								x++;
								goldBagPush[i] = --direction;
							} else if (direction < 0) { //move left
								if (playerX == x - 16 && playerY == y) {
									flags = 0;
									break;
								}

								key = 0;
								for (int j = 0; key == 0 && j < 5; j++) {
									if ((enemyFlags[j]&0xf) == 1 && enemyY[j] == y && enemyX[j] == x - 16) {
										flags = 0;
										key = 1;
									}
								}

								if (key != 0) {
									break;
								}

								int nextX = x - 16;

								for (key = 0; key < goldBagCount; key++) {
									type = goldBagFlags[key]&0xf;

									if (type == 0 && goldBagY[key] == y && goldBagX[key] == nextX) {
										goldBagFlags[key] = 16; //push the next one too
										goldBagPush[key] = goldBagPush[i];
									}
								}

								x--;
								goldBagPush[i] = ++direction;
								break;
							} else { //push finished
								// At the end of a push, a dug cell below makes the bag fall at
								// once, recording the current y as its start height. Otherwise it
								// rests.
								tile = tiles[index+17+column];

								if (tile != 0) {
									flags = 0x33 | (y << 8);
									break;
								}

								flags = 0;
							}
						}
						break;

					case 32 : //wobbling before the fall
						// The timer counts down from 39, and its low nibble picks the frame (15
						// gives 1, 7 gives 2, 3 and 11 give 0, others keep the frame), so the bag
						// rocks every 4 ticks. At 0 it starts falling from its current y.
						int timer = flags >> 8;
						int anim;

						switch (timer&0xf) {
							case 3 :
							case 11 :
							anim = 0;
						break;

							case 7 :
							anim = 2;
						break;

							case 15 :
							anim = 1;
						break;

							default :
							anim = flags&0xff;
						break;
					}

					timer--;

					if (timer == 0) {
						flags = (y << 8) | 0x33;
					} else {
						flags = anim | 0x20 | (timer << 8);
					}
					break;

				case 48 : //falling bag, start height in the upper bits
					if (!halted) {
					// Falls 2 pixels per tick while above y = 160 and the cell below has any dug
					// quarter, digging the vertical tunnel as it goes.
					tile = tiles[index+17+column];

					if (y < 160 && tile != 0) {
							y += 2;
							updateWalls(x, y, 3);

							if (playerState == 1) {
								// An alive player below and overlapping becomes carried (state 2)
								// and loses both power-ups. While carried, the player's y is kept
								// at the bag's.
								if (playerY > y && rectsOverlap(playerX+1, playerY+1, 14, 14, x+1, y+1, 14, 15)) {
									playerState = 2;
									animFrame = 0;
									setFrozen(false);
									setShielded(false);
								}
							} else if (playerState == 2 && playerY < y) {
								playerY = y; //carried down by the bag
							}

							for (int k = 0; k < 5; k++) {
								type = enemyFlags[k]&0xf;

								if (type == 1) {
									// Active enemies below it and touching are caught (type 2,
									// frame 3). One heading up in the same column that is not yet
									// touched turns back down, and caught ones are dragged along.
									if (enemyY[k] > y && rectsOverlap(enemyX[k]+1, enemyY[k]+1, 14, 14, x+1, y+1, 14, 15)) {
										enemyFlags[k] = 0x302; //caught by the bag
									} else if (enemyDirection[k] == 2 && enemyX[k] == x && enemyY[k] > y) {
										enemyDirection[k] = 3;
									}
								} else if (type == 2) {
									if (enemyY[k] < y) {
										enemyY[k] = y;
									}
								}
							}
							
						} else {
							// On landing, a fall of at least 32 pixels breaks the bag open, for
							// example from start y 48 to 80; a shorter fall leaves it resting. A
							// carried player dies, and caught enemies at this height are removed
							// for 500 points each.
							if (y-(flags >> 8) >= 32) { //fell far enough to break open
								flags = 0x44 | 0xf00;
							} else {
								flags = 0;
							}

							if (playerState == 2) {
							if (this.midlet.getSoundOn()) this.playSound(deadSound);
								playerState = 3;
								stateTimer = 4;
								animFrame = 1;
								playerY = y;
							}

							for (int k = 0; k < 5; k++) {
								if ((enemyFlags[k]&0xf) == 2 && enemyY[k] == y) {
									if (this.midlet.getSoundOn()) this.playSound(enemySound);
									this.addPoints(500);
									enemyFlags[k] = 0;
									enemyCount--;
								}
							}
						}
					}

					break;

				case 0x40 : //breaking open
					// Breaking runs a 15-tick timer from frame 4 and switches to frame 5 at timer
					// 7. It then becomes gold for 600 ticks.
					timer = flags >> 8;

					if (timer == 7) {
						flags = (flags&0xfffb) | 5;
					}

					timer--;

					if (timer == 0) {
						flags = 0x56 | (600 << 8);
					} else {
						flags = (flags&0xff) | (timer << 8);
					}
					break;

				case 0x50 : //gold
					// Gold lies for up to 600 ticks. The player takes it for 500 points using a
					// box over the lower 12 pixels of the cell; an active enemy that touches it
					// removes it and has its stuck counter set to 0.
					timer = flags >> 8;

					timer--;

					if (timer == 0) {
						flags = -1;
					} else {
						flags = 0x56 | (timer << 8);

						if (playerState == 1 && rectsOverlap(playerX+1, playerY+1, 14, 14, x, y+4, 16, 12)) {
							this.addPoints(500);
							flags = -1;
						} else {
							for (int k = 0; k < 5; k++) {
								if ((enemyFlags[k]&0xf) == 1 && rectsOverlap(enemyX[k]+1, enemyY[k]+1, 14, 14, x+1, y+1, 14, 15)) {
									flags = -1;
									enemyStuck[k] = 0;
								}
							}
						}
					}
					break;
				}

				// Each break in the pushed case leaves only the switch, so the new flags and
				// position are still stored here.
				goldBagFlags[i] = flags;
				goldBagX[i] = x;
				goldBagY[i] = y;
			}
		}
	}

	
	private final void updateWalls(int hx, int hy, int direction) { //digs the tunnel in the moving direction
		// Sets tunnel bits once per 4-pixel step of the mover's leading edge: moving left at
		// offsets 1, 5, 9 and 13 of column hx >> 4, moving right at 2, 6, 10 and 14 of the column
		// one to the right, and likewise for rows. The step into a new cell also marks the
		// adjoining quarter of the cell behind, and each changed cell is queued for redraw.
		int tile;
		int index = 0;
		int column = 0;
		int y = 0;
		byte newValue = 0;
		byte oldValue = 0;

		switch (direction) {
			case 0 : //-x
				column = hx >> 4;
				y = hy >> 4;
				index = y * 17;
				newValue = tiles[index+column];
				oldValue = newValue;

				switch (hx&0xf) {
					case 1 :
						newValue = (byte)(newValue | 1);
						break;

					// At the step over the middle of the cell, a vertical tunnel is joined. The
					// top quarter is set when the cell above has its bottom quarter, and the
					// bottom quarter when the cell below has its top quarter; vertical movers join
					// horizontal neighbours the same way.
					case 5 :
						newValue = (byte)(newValue | 2);
						tile = tiles[index+column-17];

						if ((tile&0x80) == 128) {
							newValue = (byte)(newValue | 0x10);
						}

						tile = tiles[index+column+17];

						if ((tile&0x10) == 16) {
							newValue = (byte)(newValue | 0x80);
						}

						break;

					case 9 :
						newValue = (byte)(newValue | 4);
						break;

					case 13 :
						newValue = (byte)(newValue | 8);
						tiles[index+column+1] |= 1; //next tile
						changedCols[changedCount] = column+1;
						changedRows[changedCount++] = y;
						break;
				}
			break;

			case 1 : //+x
				column = (hx >> 4)+1;
				y = hy >> 4;
				index = y * 17;
				newValue = tiles[index+column];
				oldValue = newValue;

				switch (hx&0xf) {
					case 2 :
						newValue = (byte)(newValue | 1);
						tiles[index+column-1] |= 8;
						changedCols[changedCount] = column-1;
						changedRows[changedCount++] = y;
						break;

					case 6 :
						newValue = (byte)(newValue | 2);
						break;

					case 10 :
						newValue = (byte)(newValue | 4);
						tile = tiles[index+column-17];

						if ((tile&0x80) == 128) {
							newValue = (byte)(newValue | 0x10);
						}

						tile = tiles[index+column+17];

						if ((tile&0x10) == 16) {
							newValue = (byte)(newValue | 0x80);
						}
						break;

					case 14 :
						newValue = (byte)(newValue | 8);
						break;
				}
				break;

			case 2 :
				column = hx >> 4;
				y = hy >> 4;
				index = y * 17;
				newValue = tiles[index+column];
				oldValue = newValue;

				switch (hy&0xf) {
					case 1 :
						newValue = (byte)(newValue | 16);
						break;

					case 5 :
						newValue = (byte)(newValue | 32);
						tile = tiles[index+column-1];

						if ((tile&8) == 8) {
							newValue = (byte)(newValue | 1);
						}

						tile = tiles[index+column+1];

						if ((tile&1) == 1) {
							newValue = (byte)(newValue | 8);
						}

						break;

					case 9 :
						newValue = (byte)(newValue | 64);
						break;

					case 13 :
						newValue = (byte)(newValue | 128);
						tiles[index+column+17] |= 0x10;
						changedCols[changedCount] = column;
						changedRows[changedCount++] = y+1;
						break;
				}
				break;

			case 3 :
				column = hx >> 4;
				y = (hy >> 4)+1;
				index = y * 17;
				newValue = tiles[index+column];
				oldValue = newValue;

				switch (hy&0xf) {
					case 2 :
						newValue = (byte)(newValue | 16);
						tiles[index+column-17] |= 0x80;
						changedCols[changedCount] = column;
						changedRows[changedCount++] = y-1;
						break;

					case 6 :
						newValue = (byte)(newValue | 32);
						break;

					case 10 :
						newValue = (byte)(newValue | 64);
						tile = tiles[index+column-1];

						if ((tile&8) == 8) {
							newValue = (byte)(newValue | 1);
						}

						tile = tiles[index+column+1];

						if ((tile&1) == 1){
							newValue = (byte)(newValue |8);
						}
						break;

					case 14 :
						newValue = (byte)(newValue | 128);
						break;
				}
				break;
			}

			// Only a real change is queued, so passing an already dug quarter costs no redraw.
			if (newValue != oldValue) {
				tiles[index+column] = newValue;
				changedCols[changedCount] = column;
				changedRows[changedCount++] = y;
			}
		}

	
	public final void startFirstLevel() {
		this.level = 1;
		this.resetScore();
		this.setLives(3);
	}

	
	public final void loadLevel(int level) {
		// Rebuilds the level from block number level of the levels resource and resets the player,
		// bonuses, enemies and bags. It then redraws the map and shows "level N" in state 12.
		byte[] buffer = this.levelData;
		int idx;
		this.level = level;
		idx = level;

		try {
			InputStream levelsStream = getClass().getResourceAsStream("/Levels.dat");
			DataInputStream dataIn = new DataInputStream(levelsStream);
			// The blocks are read one after another, each overwriting the last, so level 3 reads
			// three 161-byte blocks and keeps the third. A read error is only printed, and parsing
			// goes on with whatever the buffer holds.
			for (int file = 0; file < idx; file++) {
				dataIn.readFully(buffer);
			}

			dataIn.close();
			levelsStream = null;
			dataIn = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		changedCount = 0;

		for (int i = 203; i >= 0; i--) {
			tiles[i] = 0;
			diamondMap[i] = 0;
		}

		for (int i = 0; i < 7; i++) {
			goldBagFlags[i] = -1;
		}

		goldBagCount = 0;

		for (int i = 0; i < 5; i++) {
			enemyFlags[i] = 0;
		}

		diamondsLeft = 0;
		itemX = -1;
		bagX = -1;
		gemX = -1;
		setFrozen(false);
		setShielded(false);
		playerState = 1;
		stateTimer = 4;
		playerDirection = 1;
		animFrame = 0;
		animDirection = 1;
		playerX = 128;
		playerY = 160;
		shotDirection = -1;
		fireCooldown = 0;
		spawnTimer = 0; //enemies
		enemyCount = 0;

		// Enemy limit by level: 1 up to level 2, 2 up to 5, 3 up to 12, 4 up to 18, and 5 beyond.
		if (level <= 2) {
			maxEnemies = 1;
		} else if (level <= 5) {
			maxEnemies = 2;
		} else if (level <= 12) {
			maxEnemies = 3;
		} else if (level <= 18) {
			maxEnemies = 4;
		} else {
			maxEnemies = 5;
		}

		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
		fire = false;
		idx = 0;

		// Each row holds 15 cell bytes for columns 1 to 15, followed by one byte that is skipped.
		// Only rows 1 to 10 are read, so the outer ring of cells is never set by the file.
		for (int y = 1; y < 11; y++) {
			int tileIndex = 17 * y + 1;

			for (int x = 1; x < 16; x++) {
				switch (buffer[idx]) {
					case 66 : //bag 'B'
						goldBagX[goldBagCount] = x * 16;
						goldBagY[goldBagCount] = y * 16;
						goldBagPush[goldBagCount] = 0;
						goldBagFlags[goldBagCount++] = 0; //resting
						break;

					case 67 :
						diamondMap[tileIndex] = 1;
						diamondsLeft++;
						break;

					// Rows are parsed top down, so the cell above is final by now. A horizontal
					// cell takes a top quarter when the cell above is dug at its bottom, and a
					// vertical cell digs the bottom quarter of a cell above whose right quarter is
					// dug.
					case 72 :
						tiles[tileIndex] = 15;

						if ((tiles[tileIndex-17] & 0x80) == 128) {
							tiles[tileIndex] = (byte)((tiles[tileIndex])|0x10);
						}
						break;

					case 83 :
						tiles[tileIndex] = (byte)255;
						break;

					case 86 :
						tiles[tileIndex] = (byte)0xf0;

						if ((tiles[tileIndex-17] & 0x8) == 8) {
							tiles[tileIndex-17] |= 0x80;
						}
						break;
					}

					tileIndex++;
					idx++;
				}

			idx++;
		}

		this.drawMap();
		this.updateCamera();
		this.message = "level "+level;
		messageTimer = 35;
		this.state = 12;
	}

	
	private final boolean rectsOverlap(int x, int y, int w, int h, int boxX, int boxY, int boxW, int boxH) {
		// Edges are inclusive (right = x + w - 1), and the boxes overlap when a corner of either
		// box lies inside the other. For example, (0, 0, 14, 14) and (13, 13, 2, 2) share the
		// corner (13, 13), while (0, 0, 14, 14) and (14, 0, 4, 4) do not overlap.
		int left = x;
		int top = y;
		int right = x + w - 1;
		int bottom = y + h - 1;
		int boxLeft = boxX;
		int boxTop = boxY;
		int boxRight = boxX + boxW - 1;
		int boxBottom = boxY + boxH - 1;

		//left corners of rect A in rect B
		if (left >= boxLeft && left <= boxRight) {
			if (top >= boxTop && top <= boxBottom
			|| bottom >= boxTop && bottom <= boxBottom) {
				return true;
			}
		}

		//right corners of rect A in rect B
		if (right >= boxLeft && right <= boxRight) {
			if (top >= boxTop && top <= boxBottom
			|| bottom >= boxTop && bottom <= boxBottom) {
				return true;
			}
		}

		if (boxLeft >= left && boxLeft <= right) {
			if (boxTop >= top && boxTop <= bottom
			|| boxBottom >= top && boxBottom <= bottom) {
				return true;
			}
		}

		if (boxRight >= left && boxRight <= right) {
			if (boxTop >= top && boxTop <= bottom
			|| boxBottom >= top && boxBottom <= bottom) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Clips to the target rectangle and shifts the sheet so its region at (sheetX, sheetY) lands
	 * there.
	 */
	private final void drawSprite(Image sprites, int x, int y, int sheetX, int sheetY, int width, int height, Graphics g) {
		// The clip is left in place afterwards, which is why drawBackground restores the full clip
		// before drawing text.
		g.setClip(x, y, width, height);
		g.drawImage(sprites, x-sheetX, y-sheetY, Graphics.TOP | Graphics.LEFT);
	}

	
	private final void drawMap() {
		// Paints every cell's ground first and then every cell's tunnels and diamonds in a second
		// pass. Tunnel sprites reach 4 pixels into neighbouring cells and would otherwise be
		// covered by a later cell's ground.
		int x = 0;
		int y = 0;

		for (int line = 0; line < 12; line++) {
			x = 0;

			for (int column = 0; column < 17; column++) {
				drawSprite(miscImage, x-13, y-13, 16, 64, 16, 16, offscreenGraphics); //ground
				x += 16;
			}

			y += 16;
		}

		x = 0;
		y = 0;
		int index = 0;

		for (int line = 0; line < 12; line++) {
			x = 0;

			for (int column = 0; column < 17; column++) {
				drawWall(tiles[index+column], x-13, y-13, offscreenGraphics); //tunnels

				if (diamondMap[index+column] == 1) {
					drawSprite(miscImage, x-13, y-13, 16, 0, 16, 16, offscreenGraphics); //diamond
				}

				x += 16;
			}

			y += 16;
			index += 17;
		}
	}

	
	private final void drawChanges() {
		// Repaints only the cells queued this tick. A diamond just taken (2) is set to 0 and its
		// cell redrawn as ground, then the four neighbours' tunnels are drawn again because their
		// sprites reach into this cell. The pickup sound plays once per tick however many diamonds
		// were taken.
		int collect = 0;

		for (int i = 0; i < changedCount; i++) {
			int column = changedCols[i];
			int line = changedRows[i];
			int x = column << 4;
			int y = line << 4;
			int index = line * 17 + column;

			switch (diamondMap[index]) {
				case 1 :
					drawSprite(miscImage, x-13, y-13, 16, 0, 16, 16, offscreenGraphics); //diamond
					break;

				case 2 : //clear diamond
					diamondMap[index] = 0;
					drawSprite(miscImage, x-13, y-13, 16, 64, 16, 16, offscreenGraphics); //ground
					drawWall(tiles[index-1], x-16-13, y-13, offscreenGraphics); //neighbour tunnels
					drawWall(tiles[index+1], x+16-13, y-13, offscreenGraphics);
					drawWall(tiles[index-17], x-13, y-16-13, offscreenGraphics);
					drawWall(tiles[index+17], x-13, y+16-13, offscreenGraphics);
					collect = 1;
					break;
			}

			drawWall(tiles[index], x-13, y-13, offscreenGraphics);
		}

		if (collect != 0) {
			if (this.midlet.getSoundOn()) this.playSound(emeraldSound);
		}
	}

	
	private final void drawWall(byte b, int x, int y, Graphics g) {
		// A full cross (255) or a full horizontal or vertical run is drawn 4 pixels longer at each
		// end to meet the next cell. Otherwise each axis draws the longest dug run from each end;
		// for example, bits 1 and 2 draw a 12-pixel piece at x, and bits 4 and 8 a 12-pixel piece
		// at x + 4.
		if (b != 0) {
			if ((b&0xff) == 255) {
				drawSprite(miscImage, x-4, y, 16, 80, 24, 16, g);
				drawSprite(miscImage, x, y-4, 24, 96, 16, 24, g);
			} else {
				
				if ((b&15) == 15) {
					drawSprite(miscImage, x-4, y, 16, 80, 24, 16, g);
				} else { //horizontal parts
					if ((b&7) == 7) {
						drawSprite(miscImage, x, y, 24, 80, 16, 16, g);
					} else if ((b&3) == 3) {
						drawSprite(miscImage, x, y, 28, 80, 12, 16, g);
					} else if ((b&1) == 1) {
						drawSprite(miscImage, x, y, 32, 80, 8, 16, g);
					}

					if ((b&14) == 14) {
						drawSprite(miscImage, x, y, 16, 80, 16, 16, g);
					} else if ((b&12) == 12) {
						drawSprite(miscImage, x+4, y, 16, 80, 12, 16, g);
					} else if ((b&8) == 8){
						drawSprite(miscImage, x+8, y, 16, 80, 8, 16, g);
					}
				}

				if ((b&240) == 240) {
					drawSprite(miscImage, x, y-4, 24, 96, 16, 24, g);
				} else { //vertical parts
					if ((b&112) == 112) {
						drawSprite(miscImage, x, y, 24, 104, 16, 16, g);
					} else if ((b&48) == 48) {
						drawSprite(miscImage, x, y, 24, 108, 16, 12, g);
					} else if ((b&16) == 16) {
						drawSprite(miscImage, x, y, 24, 112, 16, 8, g);
					}

					if ((b&224) == 224) {
						drawSprite(miscImage, x, y, 24, 96, 16, 16, g);
					} else if ((b&192) == 192) {
						drawSprite(miscImage, x, y+4, 24, 96, 16, 12, g);
					} else if ((b&128) == 128) {
						drawSprite(miscImage, x, y+8, 24, 96, 16, 8, g);
					}					
				}
			}
		}
	}

	
	public final void tick() {
		super.tick();

		// Runs only when not paused and in a game state of 10 or above; state 11 does nothing
		// further.
		if (!super.paused && this.state >= 10) {
			if (this.state == 11) return;

			// While a message shows, play is stopped. When the message timer ends, play resumes;
			// if the diamonds were all taken, the next level loads, or after level 20 the game
			// ends with no lives.
			if (this.state == 12) { //message
				messageTimer--;

				if (messageTimer <= 0) {
					this.state = 10; // back into game

						if (diamondsLeft <= 0) {
							if (this.level < 20) {
								loadLevel(this.level + 1);
							} else {
								setLives(0);
								this.state = 11;
							}
						}
					}

				return;
			}

			// The change buffer is cleared before the updates so drawChanges repaints exactly this
			// tick's cells. Enemies and bags run after the player, so they test the player's new
			// position.
			changedCount = 0;

			// A cleared level first shows "level cleared!" for 35 ticks, or "you made it!" for 105
			// after level 20. The message branch above then loads the next level, which shows
			// "level N" for another 35 ticks.
			if (diamondsLeft <= 0) {
				if (this.level < 20) {
					this.message = "level cleared!";
					messageTimer = 35;
				} else {
					this.message = "you made it!";
					messageTimer = 105;
				}

				this.state = 12;
			} else {
				updatePlayer();
				updateShot();
				updateItems();
				updateEnemies();
				updateGoldBags();
				drawChanges();
				updateCamera();
			}

			return;
		}
	}

	
	private final void updateCamera() {
		// Centres the player horizontally within the cropped map; for example, a 176-pixel screen
		// with playerX = 128 gives 128 + 8 - 13 - 88 = 35, clamped to 0..70. A screen at least 166
		// pixels high ends with cy = 166 - screenHeight, zero or below, which puts the map against
		// the bottom edge; a shorter screen follows the player.
		int cx = playerX+8-13-(screenWidth >> 1); //sprite width is 16
		int cy;

		if (screenHeight >= viewHeight) {
			cy = screenHeight - viewHeight;
		} else {
			cy = playerY+8-13-(screenHeight >> 1);
		}

		if (cx < 0) {
			cx = 0;
		} else if (cx > viewWidth-screenWidth) {
			cx = viewWidth-screenWidth;
		}

		if (cy < 0) {
			cy = 0;
		} else if (cy > viewHeight-screenHeight) {
			cy = viewHeight-screenHeight;
		}

		cameraX = cx;
		cameraY = cy;
	}

	private final void writeInt(byte[] buffer, int offset, int value) {
		// Writes value most significant byte first; for example, 600 becomes 0, 0, 2, 88.
		byte x;
		int z = 24;

		for (int i = 0; i < 4; i++) { //int bytes
			x = (byte)(value >>> z); //shift right 24,16,8,0
			buffer[offset+i] = (byte)(255&x);
			z -= 8;
		}
	}

	private final int readInt(byte[] buffer, int offset) { //bytearray to int
		// Masking each shifted byte with 0xff << z drops the sign extension of bytes above 127. So
		// 0, 0, 2, 88 reads back as 600, and four bytes of -1 read back as -1.
		int z = 24;
		int result = 0;
		int x;

		for (int i = 0; i < 4; i++) {
			x = (0xff << z) & (buffer[offset+i] << z);
			result |= x;
			z -= 8;
		}

		return result;
	}

	
	public void loadGame() {
		// loadAssets has to come first because it allocates the arrays the records are read into.
		// Records 2 to 7 hold the map, diamonds, bags, enemies, player and level data in the
		// layout saveGame writes.
		this.loadAssets();
		super.loadGame();
		byte[] buffer;

		try {
			buffer = new byte[120];

			super.recordStore.getRecord(2, tiles, 0); //map
			super.recordStore.getRecord(3, diamondMap, 0); //diamonds
			super.recordStore.getRecord(4, buffer, 0); //bags

			// offset counts ints, so ++offset << 2 is the byte position of the next one: 0, 4, 8
			// and so on.
			int offset = -1;

			for (int i = 0; i < 7; i++) {
				goldBagX[i] = readInt(buffer, ++offset << 2);
				goldBagY[i] = readInt(buffer, ++offset << 2);
				goldBagPush[i] = readInt(buffer, ++offset << 2);
				goldBagFlags[i] = readInt(buffer, ++offset << 2);
			}

			goldBagCount = readInt(buffer, ++offset << 2);
			super.recordStore.getRecord(5, buffer, 0); //enemies
			offset = -1;

			for (int i = 0; i < 5; i++) {
				enemyX[i] = readInt(buffer, ++offset << 2);
				enemyY[i] = readInt(buffer, ++offset << 2);
				enemyDirection[i] = readInt(buffer, ++offset << 2);
				enemyFlags[i] = readInt(buffer, ++offset << 2);
				enemyStuck[i] = readInt(buffer, ++offset << 2);
				// enemyCooldown is not stored and restarts at 0.
				enemyCooldown[i] = 0;
			}

			enemyCount = readInt(buffer, ++offset << 2);
			maxEnemies = readInt(buffer, ++offset << 2);
			spawnTimer = readInt(buffer, ++offset << 2);

			super.recordStore.getRecord(6, buffer, 0); //player
			offset = -1;
			
			animFrame = readInt(buffer, ++offset << 2);
			animDirection = readInt(buffer, ++offset << 2);
			playerX = readInt(buffer, ++offset << 2);
			playerY = readInt(buffer, ++offset << 2);
			playerDx = readInt(buffer, ++offset << 2);
			playerDy = readInt(buffer, ++offset << 2);
			playerDirection = readInt(buffer, ++offset << 2);
			playerState = readInt(buffer, ++offset << 2);
			stateTimer = readInt(buffer, ++offset << 2);
			fireCooldown = readInt(buffer, ++offset << 2);
			shotX = readInt(buffer, ++offset << 2);
			shotY = readInt(buffer, ++offset << 2);
			shotDirection = readInt(buffer, ++offset << 2);
			shotState = readInt(buffer, ++offset << 2);

			super.recordStore.getRecord(7, buffer, 0); //level and bonus items
			offset = -1;

			this.level = readInt(buffer, ++offset << 2);
			this.setScore(readInt(buffer, ++offset << 2));
			this.setLives(readInt(buffer, ++offset << 2));
			diamondsLeft = readInt(buffer, ++offset << 2);
			frozen = (readInt(buffer, ++offset << 2) == 1);
			itemX = readInt(buffer, ++offset << 2);
			itemY = readInt(buffer, ++offset << 2);
			itemTimer = readInt(buffer, ++offset << 2);
			shielded = (readInt(buffer, ++offset << 2) == 1);
			gemX = readInt(buffer, ++offset << 2);
			gemY = readInt(buffer, ++offset << 2);
			gemTimer = readInt(buffer, ++offset << 2);
			bagX = readInt(buffer, ++offset << 2);
			bagY = readInt(buffer, ++offset << 2);
			bagTimer = readInt(buffer, ++offset << 2);

			super.recordStore.closeRecordStore();

			changedCount = 0;

			// The restored flag is cleared first, so the setter sees a change from false to true
			// and adds the icon.
			if (shielded) {
				shielded = false;
				setShielded(true); //back into status bar
			}

			if (frozen) {
				frozen = false;
				setFrozen(true);
			}

			drawMap();
			updateCamera();
			message = "level " + level;
			messageTimer = 35;
			state = 12;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.gc();
	}

	public void saveGame() {
		// Appends six records after super.saveGame, in the same order in which loadGame reads them
		// as records 2 to 7. A change to the field list in either method has to be made in both.
		super.saveGame();

		// Once state 11 is reached, nothing beyond what the base class saves is written.
		if (this.isInMenu()) {
			return;
		}

		try {
			// 120 bytes covers the largest record: the bag record holds 7 * 4 + 1 = 29 ints, which
			// is 116 bytes.
			byte[] buffer = new byte[120];

			super.recordStore.addRecord(tiles, 0, 204); //map
			super.recordStore.addRecord(diamondMap, 0, 204); //diamonds
			int offset = -1;

			for (int i = 0; i < 7; i++) {
				writeInt(buffer, ++offset << 2, goldBagX[i]);
				writeInt(buffer, ++offset << 2, goldBagY[i]);
				writeInt(buffer, ++offset << 2, goldBagPush[i]);
				writeInt(buffer, ++offset << 2, goldBagFlags[i]);
			}

			writeInt(buffer, ++offset << 2, goldBagCount);
			// Here ++offset << 2 is the length in bytes of the ints written, 116 for the bags.
			super.recordStore.addRecord(buffer, 0, ++offset << 2); //bags
			offset = -1;

			for (int i = 0; i < 5; i++) {
				writeInt(buffer, ++offset << 2, enemyX[i]);
				writeInt(buffer, ++offset << 2, enemyY[i]);
				writeInt(buffer, ++offset << 2, enemyDirection[i]);
				writeInt(buffer, ++offset << 2, enemyFlags[i]);
				writeInt(buffer, ++offset << 2, enemyStuck[i]);
			}

			writeInt(buffer, ++offset << 2, enemyCount);
			writeInt(buffer, ++offset << 2, maxEnemies);
			writeInt(buffer, ++offset << 2, spawnTimer);

			super.recordStore.addRecord(buffer, 0, ++offset << 2); //enemies
			offset = -1;

			writeInt(buffer, ++offset << 2, animFrame);
			writeInt(buffer, ++offset << 2, animDirection);
			writeInt(buffer, ++offset << 2, playerX);
			writeInt(buffer, ++offset << 2, playerY);
			writeInt(buffer, ++offset << 2, playerDx);
			writeInt(buffer, ++offset << 2, playerDy);
			writeInt(buffer, ++offset << 2, playerDirection);
			writeInt(buffer, ++offset << 2, playerState);
			writeInt(buffer, ++offset << 2, stateTimer);
			writeInt(buffer, ++offset << 2, fireCooldown);
			writeInt(buffer, ++offset << 2, shotX);
			writeInt(buffer, ++offset << 2, shotY);
			writeInt(buffer, ++offset << 2, shotDirection);
			writeInt(buffer, ++offset << 2, shotState);

			super.recordStore.addRecord(buffer, 0, ++offset << 2); //player
			offset = -1;

			writeInt(buffer, ++offset << 2, this.level);
			writeInt(buffer, ++offset << 2, this.getScore());
			writeInt(buffer, ++offset << 2, this.getLives());
			writeInt(buffer, ++offset << 2, diamondsLeft);
			writeInt(buffer, ++offset << 2, frozen ? 1 : 0);
			writeInt(buffer, ++offset << 2, itemX);
			writeInt(buffer, ++offset << 2, itemY);
			writeInt(buffer, ++offset << 2, itemTimer);
			writeInt(buffer, ++offset << 2, shielded ? 1 : 0);
			writeInt(buffer, ++offset << 2, gemX);
			writeInt(buffer, ++offset << 2, gemY);
			writeInt(buffer, ++offset << 2, gemTimer);
			writeInt(buffer, ++offset << 2, bagX);
			writeInt(buffer, ++offset << 2, bagY);
			writeInt(buffer, ++offset << 2, bagTimer);

			super.recordStore.addRecord(buffer, 0, ++offset << 2); //level and bonus items
			super.recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A save cut short is closed and dropped, so "continue" does not offer it.
			try {
				super.recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			deleteSaveGame();
		}

		System.gc();
	}
}
