import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FulFill extends GameCanvas {

	 private Sound areaDoneSound;
	 private Sound birdHitSound;
	private Sound lineHitSound;
	
	private int screenWidth, screenHeight;
	public int fieldWidth, fieldHeight;
	private Image fieldImage, cursorImage;
	private Graphics fieldGraphics;
	private byte[][] grid;
	public int[] palette;
	private BoundedRandom randomSource;
	private FillThread fillThread;
	private Image birdImage;
	
	public boolean upHeld, downHeld, leftHeld, rightHeld;
	
	private String message;
	private int messageTimer, messageStage;

	private static final int maxBirds = 6;
	private int activeBirds, numBirds, spawnTimer, spawnInterval;
	private int[] birdX, birdY, birdDx, birdDy, birdFrame;
	private boolean[] birdRising;
	
	public int totalCells, fillableCells, percentFilled;
	
	private boolean drawingTrail;
	private int playerX, playerY, stepCount, trailStartX, trailStartY,
			trailDirX, trailDirY;

	private boolean showingLifeMessage;

	private Vector edges, trailSegments;
	private static final byte BEHIND = 0, FOREGROUND = 1;
	private static final byte COLOR_BACKGROUND = 0, COLOR_FOREGROUND = 1,
			COLOR_PLAYER = 2, COLOR_COMPLETED = 3;
	private int targetPercent;

	private static final int STATE_STARTING_LEVEL = 12;
	private static final int POINTS_PER_LIFE = 2000;

	public FulFill() {
		
	}
	
	public int getTickPeriod()
	{
		return 8 * 5;
	}
	
	public final void initialize(ClassicGames1 parent) {
		super.initialize(parent);
		clearBuffer();
		appendText("Fill the area and try not to hit the birds!\nFor movement use the joystick.");
		setInstructionsText(getBufferText());
	}

	public void resetField() {
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		randomSource = new BoundedRandom();
		screenWidth = getWidth();
		screenHeight = getAreaHeight();
		// This leaves a 4-pixel border on each side, matching drawImage at (4, 4).
		fieldWidth = screenWidth - 8;
		fieldHeight = screenHeight - 8;
		// If it is even, make it odd
		if ((fieldWidth & 1) == 0)
			++fieldWidth;
		if ((fieldHeight & 1) == 0)
			++fieldHeight;
		// Odd sizes put the inner edge at fieldWidth - 2, an odd column the player reaches from x
		// = 1 in 2-pixel steps. Example: a width of 128 gives 120, then 121, with the edge at 119.
		totalCells = fieldWidth * fieldHeight;
		// Create the image we want to draw on
		fieldImage = Image.createImage(fieldWidth, fieldHeight);
		fieldGraphics = fieldImage.getGraphics();
		grid = new byte[fieldHeight][fieldWidth];
		// The outermost ring stays non-empty; resetLevel only clears inside it.
		for (int i = 0; i < fieldWidth; i++) {
			grid[0][i] = 1;
			grid[fieldHeight - 1][i] = 1;
		}
		for (int i = 0; i < fieldHeight; i++) {
			grid[i][0] = 1;
			grid[i][fieldWidth - 1] = 1;
		}
		palette = new int[4];
		palette[COLOR_BACKGROUND] = 0x000000;// black
		palette[COLOR_FOREGROUND] = 0xFF0000;// red
		palette[COLOR_PLAYER] = 0xFFFFFF;// white
		palette[COLOR_COMPLETED] = 0x0000FF;// blue
		edges = new Vector(50, 25);
		trailSegments = new Vector(50, 25);
		// Load sprites and sounds
		try {
			birdImage = Image.createImage("/bird.png");
			birdHitSound = loadSound("/birdhit.wav");
			lineHitSound = loadSound("/linehit.wav");
			areaDoneSound = loadSound("/areafinished.wav");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// Icon for the lives display
		cursorImage = Image.createImage(8, 8);
		Graphics cg = cursorImage.getGraphics();
		cg.setColor(barColor[0], barColor[1], barColor[2]);
		cg.fillRect(0, 0, 8, 8);
		cg.setColor(0xff0000);
		cg.drawRect(0, 0, 7, 7);
		setLifeImage(cursorImage);
		// Bird state and the fill thread
		birdX = new int[maxBirds];
		birdY = new int[maxBirds];
		birdDx = new int[maxBirds];
		birdDy = new int[maxBirds];
		birdFrame = new int[maxBirds];
		birdRising = new boolean[maxBirds];
		// FillThread gets the same grid and fieldGraphics, so drawing to fieldGraphics is
		// synchronized on it.
		fillThread = new FillThread(this, grid, fieldGraphics);
		fillThread.start();
	}
	public void startGame()
	{
		super.startGame();
		resetField();
		startFirstLevel();
	}

	public void onGameReset() {
		super.onGameReset();
		// Waits for the thread to finish, polling every 25 ms, before dropping the references.
		fillThread.stopRequested = true;
		while (!fillThread.finished) {
			try {
				Thread.sleep(25);
			} catch (Exception ignore) {
			}
		}
		// Remove references
		fillThread = null;
		fieldGraphics = null;
		fieldImage = null;
		grid = null;
		palette = null;
		randomSource = null;
		birdImage = null;
		cursorImage = null;
		areaDoneSound = birdHitSound = lineHitSound = null;
		System.gc();
	}

	/**
	 * Keys only set held flags; movePlayer reads them each tick.
	 */
	public final void onGameKey(int keyCode) {
		if (keyCode == 0)
			return;
		int action = getGameAction(keyCode);
		if (action == Canvas.UP) {
			upHeld = true;
		} else if (action == Canvas.DOWN) {
			downHeld = true;
		} else if (action == Canvas.LEFT) {
			leftHeld = true;
		} else if (action == Canvas.RIGHT) {
			rightHeld = true;
		}
	}

	public final void onGameKeyReleased(int keyCode) {
		if (keyCode == 0)
			return;
		int action = getGameAction(keyCode);
		if (action == Canvas.UP) {
			upHeld = false;
		} else if (action == Canvas.DOWN) {
			downHeld = false;
		} else if (action == Canvas.LEFT) {
			leftHeld = false;
		} else if (action == Canvas.RIGHT) {
			rightHeld = false;
		}
	}

	public boolean isInMenu() {
		// State 11 is also entered when no lives are left.
		return state == 11;
	}

	public final void tick() {
		super.tick();
		
		// States below 10 and state 11 (menu, or no lives left) do nothing here. 10 is play and 12
		// shows a message.
		if (paused || state < 10 || state == 11)
			return;
		switch (state) {
		case 10:
			
			// Reaching the target shows "level cleared!" for 45 ticks; the rest of this tick still
			// runs.
			if (percentFilled >= targetPercent) {
				message = "level cleared!";
				messageTimer = 45;
				messageStage = 0;
				state = STATE_STARTING_LEVEL;
			}
			
			// During the life message the player is frozen, but the birds keep moving.
			if (!showingLifeMessage)
				movePlayer();
			else
			{
				messageTimer--;
				if (messageTimer <= 0)
					showingLifeMessage = false;
			}
			
			moveBirds();
			break;
			
		case STATE_STARTING_LEVEL:
			// Stage 0 advances the level. resetLevel then sets stage 1 with its own 45-tick
			// message, after which play resumes.
			if (--messageTimer <= 0) {
				switch (messageStage) {
				case 0:
					++super.level;
					resetLevel();
					break;
				case 1:
					state = 10;
					break;
				}
			}
			break;
		}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
	}
	public void drawBackground(Graphics g) {
		int cx, cy;
		switch (state) {
		// The playfield is drawn while playing and while a message is shown
		case 10:
		case STATE_STARTING_LEVEL:
			// 1. Clear the screen
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// 2. Draw the playfield in the middle
			g.drawImage(fieldImage, 4, 4, Graphics.TOP | Graphics.LEFT);
			// 3. Draw the birds
			for (int b = 0; b < maxBirds; ++b) {
				cx = birdX[b];
				cy = birdY[b];
				if (cx == -1)
					continue;
				// bird.png holds 16-pixel-tall frames stacked vertically. The clip shows only
				// frame birdFrame[b], centred on the bird.
				cx >>= 1;
				cy >>= 1;
				g.setClip(4 + cx - 8, 4 + cy - 8, 16, 16);
				g.drawImage(birdImage, 4 + cx - 8, 4 + cy - 8 - (birdFrame[b] << 4), Graphics.TOP
						| Graphics.LEFT);
			}
			g.setClip(0,0, getWidth(), getHeight());
			// 4. Draw the player's cursor, or the message
			if (state != STATE_STARTING_LEVEL)
			{
				 if (!showingLifeMessage)
				 {
						if (drawingTrail)
							g.setColor(0xff00ff);
						else
							g.setColor(0xc000c0);
						g.drawRect(4 + playerX - 2, 4 + playerY - 2, 4, 4);
				 }
			}
			else
			{
				if (message!= null) {
					g.setClip(0,0, getWidth(), getHeight());
					drawMessage(g, message);
				}
			}
			// Restore the full clip
			g.setClip(0,0, getWidth(), getHeight());
		}
	}

	// Moves the birds, checks their collisions and spawns new ones
	private void moveBirds() {
		int fx;
		int fy;
		int mx;
		int my;
		int dx;
		int dy;
		boolean hitPlayer;
		byte sideCell;
		byte cellValue;
		for (int b = 0; b < maxBirds; ++b) {
			
			// Skip the dead
			fx = birdX[b];
			if (fx == -1)
				continue;
			hitPlayer = false;
			
			// Read bird's current coords and speeds
			fy = birdY[b];
			dx = birdDx[b];
			dy = birdDy[b];
			fx >>= 1;
			fy >>= 1;
			
			// Let the bird see where it'll go
			mx = birdX[b] + dx;
			my = birdY[b] + dy;
			// Bird positions are kept at double resolution
			mx >>= 1;
			my >>= 1;
			
			// 1. Check collisions with player
			if (playerX >= mx - 4 + 1 && playerX <= mx + 4
					&& playerY >= my - 4 + 1 && playerY <= my + 4) {
				
				if (midlet.getSoundOn())
					playSound(birdHitSound);
				// The hit box spans mx - 3 .. mx + 4 and my - 3 .. my + 4.
				hitPlayer = true;
			}
			// 2. Check collision with the trail or a filled area
			cellValue = grid[my][mx];
			if (cellValue == COLOR_PLAYER) {
				if (midlet.getSoundOn())
					playSound(birdHitSound);
				hitPlayer = true;
			} else {
				// A bird inside a completed area is removed for 250 points, and its slot is freed
				// for respawning.
				if (cellValue == COLOR_COMPLETED) {
					addPoints(250);
					birdX[b] = -1;
					activeBirds--;
					continue;
				}
			}
			
			// 3. Bounce off anything that is not empty
			sideCell = grid[fy][mx];
			if (sideCell != BEHIND) {
				dx = -dx;
				birdDx[b] = dx;
			}
			sideCell = grid[my][fx];
			if (sideCell != BEHIND) {
				dy = -dy;
				birdDy[b] = dy;
			}
			birdX[b] += dx;
			birdY[b] += dy;
			// 4. Change animation frame
			int bf = birdFrame[b];
			// Frames ping-pong 0, 1, 2, 3, 2, 1, 0, 1 and so on.
			if (birdRising[b]) {
				if (++bf > 3) {
					bf = 2;
					birdRising[b] = false;
				}
			} else {
				if (--bf < 0) {
					bf = 1;
					birdRising[b] = true;
				}
			}
			birdFrame[b] = bf;
			// No life is lost while the life message shows.
			if (hitPlayer && !showingLifeMessage) {
				killPlayer();
			}
		}
		// Now check if it's time to spawn a new bird
		if (activeBirds < numBirds) {
			if (++spawnTimer >= spawnInterval) {
				spawnTimer = 0;
				// activeBirds < numBirds <= maxBirds, so a free slot exists and this search stops.
				int i = 0;
				while (birdX[i] != -1) {
					i++;
				}
				// Spawn a bird in the free slot we've found
				spawnBird(i);
				activeBirds++;
			}
		}
	}

	private void movePlayer() {
		// Step of this tick, -2, 0 or 2 on each axis
		int px = 0;
		int py = 0;
		// Only one direction moves per tick, with up, down, left and right in that order of
		// priority. The player stays within 1 .. size - 2.
		if (upHeld) {
			if (playerY > 1)
				py = -2;
		} else {
			if (downHeld) {
				if (playerY < fieldHeight - 2)
					py = 2;
			} else {
				if (leftHeld) {
					if (playerX > 1)
						px = -2;
				} else {
					if (rightHeld) {
						if (playerX < fieldWidth - 2)
							px = 2;
					}
				}
			}
		}
		if (px == 0 && py == 0)
			return;
		
		if (!drawingTrail) {
			// The cell halfway along the 2-pixel step tells an edge (walk along it) from empty
			// field (start cutting). Trail or completed cells block the move.
			byte overCell = grid[playerY + (py >> 1)][playerX + (px >> 1)];
			if (overCell == FOREGROUND) // Walking along an edge
			{
				playerX += px;
				playerY += py;
				stepCount = 0;
			} else if (overCell == BEHIND) // Heading into the empty area
			{
				// On the first push the step counts only if it leads inward from the edge the
				// player stands on. Edges run clockwise, so a top edge running right expects a
				// step down (dy = 2). The search has no limit and assumes the player is on an edge
				// across the move.
				if (stepCount == 0) {
					for (int i = 0,
							segmX1,
							segmX2,
							segmY1,
							segmY2,
							segmDirX = 0,
							segmDirY = 0;; ++i) {
						Cursor segment = (Cursor) edges.elementAt(i);
						// Only edges across the movement direction
						if (segment.horizontal != (py != 0))
							continue;
						if (segment.horizontal) {
							if (segment.end > segment.x) {
								segmX1 = segment.x;
								segmX2 = segment.end;
								segmDirY = 2;
							} else {
								segmX1 = segment.end;
								segmX2 = segment.x;
								segmDirY = -2;
							}
							if (playerY != segment.y || playerX < segmX1
									|| playerX > segmX2)
								continue;
						} else {
							if (segment.end > segment.y) {
								segmY1 = segment.y;
								segmY2 = segment.end;
								segmDirX = -2;
							} else {
								segmY1 = segment.end;
								segmY2 = segment.y;
								segmDirX = 2;
							}
							if (playerX != segment.x || playerY < segmY1
									|| playerY > segmY2)
								continue;
						}
						// Count the step only in the direction expected for this edge
						if (px == segmDirX && py == segmDirY)
							stepCount++;
						break;
					}
				} else {
					// The player does not move while this count grows.
					stepCount++;
				}
				// Start a trail after a few ticks
				if (stepCount >= 4) {
					stepCount = 0;
					trailStartX = playerX;
					trailStartY = playerY;
					trailDirX = px;
					trailDirY = py;
					trailSegments.removeAllElements();
					drawingTrail = true;
				}
			}
		}
		if (drawingTrail) {
			if (px == trailDirX && py == trailDirY) {
				// Continue trail in the same direction
			} else {
				// Perhaps it's going backwards then?
				if (px != -trailDirX && py != -trailDirY) {
					// A turn: close the current segment and start a new one
					Cursor newSegment;
					if (trailDirX != 0) {
						newSegment = new Cursor(trailStartX, trailStartY,
								playerX, true);
					} else
						newSegment = new Cursor(trailStartX, trailStartY,
								playerY, false);
					trailSegments.addElement(newSegment);
					trailStartX = playerX;
					trailStartY = playerY;
					trailDirX = px;
					trailDirY = py;
				} else { // Going backwards is not allowed
					return;
				}
			}
			// Check if we collide with the player's trail, or reach an edge
			byte hit = grid[playerY + py][playerX + px];
			if (hit == COLOR_PLAYER) {
				if (midlet.getSoundOn())
					playSound(lineHitSound);

				killPlayer();
			} else {
				if (hit == FOREGROUND) {
					// The trail ends on an edge
					Cursor newSegment;
					if (trailDirX != 0) {
						newSegment = new Cursor(trailStartX, trailStartY, playerX
								+ px, true);
					} else
						newSegment = new Cursor(trailStartX, trailStartY, playerY
								+ py, false);
					trailSegments.addElement(newSegment);
					drawingTrail = false;
				}
				// Well now move on
				if (px != 0) {
					// While the trail continues, both cells of the step become trail. On the
					// closing step only the middle one does, so the edge cell landed on keeps its
					// value. Example: at x = 11 with px = 2, cells 12 and 13 are marked, or only
					// 12 when closing.
					markLine(playerX + (px >> 1), playerY, playerX
							+ (drawingTrail ? px : (px >> 1)), true, COLOR_PLAYER,
							true);
				} else {
					markLine(playerX, playerY + (py >> 1), playerY
							+ (drawingTrail ? py : (py >> 1)), false, COLOR_PLAYER,
							true);
				}
				playerX += px;
				playerY += py;
				// If the player is done with the area, fill it
				if (!drawingTrail)
					completeArea();
			}
		}
	}

	// Draws a horizontal or vertical line at the given coords with a given
	// color
	public void markLine(int px, int py1, int py2, boolean horiz, byte color,
			boolean draw) {
		// For horizontal lines px and py2 are the x range at row py1; for vertical ones py1 and
		// py2 are the y range at column px. Both ends are included and their order does not
		// matter. color is both the grid value and the palette index. The Graphics lock is taken
		// because the fill thread holds the same fieldGraphics.
		int temp;
		if (horiz) {
			int from, to;
			if (py2 > px) {
				from = px;
				to = py2;
			} else {
				from = py2;
				to = px;
			}
			// Mark on array
			for (temp = from; temp <= to; ++temp) {
				grid[py1][temp] = color;
			}
			// Save on image
			if (draw) {
				synchronized (fieldGraphics) {
					fieldGraphics.setColor(palette[color]);
					fieldGraphics.drawLine(px, py1, py2, py1);
				}
			}
		} else {
			int from, to;
			if (py2 > py1) {
				from = py1;
				to = py2;
			} else {
				from = py2;
				to = py1;
			}
			for (temp = from; temp <= to; ++temp)
				grid[temp][px] = color;
			if (draw) {
				synchronized (fieldGraphics) {
					fieldGraphics.setColor(palette[color]);
					fieldGraphics.drawLine(px, py1, px, py2);
				}
			}
		}
	}

	// Measures the way along the edges from (px, py) to (segmX1, segmY1),
	// walking forwards or backwards
	private int measureEdgeDistance(Cursor segment, int px, int py, boolean forwards, int segmX1, int segmY1, boolean targetHorizontal) {
		// Sums the path length along the edge loop from (px, py) to (segmX1, segmY1), walking
		// forwards or, with forwards false, backwards. targetHorizontal is the orientation of the
		// segment holding the target, and a segment only holds it when the target lies ahead in the
		// walking direction. Example: from (5, 1) forwards on a top edge ending at x = 119, to
		// (119, 50) on the right edge, the length is 114 + 49 = 163. The walk has no limit, so the
		// target must lie on the loop.
		int distance = 0;
		do {
			
			// Only segments of the target's orientation can hold the target
			if (segment.horizontal == targetHorizontal) {
				boolean hit = false;
				if (segment.horizontal) {
					if (segment.y == segmY1) {
						int from, to;
						if (segment.end > segment.x) {
							from = segment.x;
							to = segment.end;
						} else {
							from = segment.end;
							to = segment.x;
						}
						if (segmX1 >= from && segmX1 <= to) {
							if (forwards) {
								if ((segment.x < segment.end && px <= segmX1)
										|| (segment.x > segment.end && px >= segmX1))
									hit = true;
							} else {
								if ((segment.x < segment.end && px >= segmX1)
										|| (segment.x > segment.end && px <= segmX1))
									hit = true;
							}
						}
					}
				} else // Vertical counterpart
				if (segment.x == segmX1) {
					int from, to;
					if (segment.end > segment.y) {
						from = segment.y;
						to = segment.end;
					} else {
						from = segment.end;
						to = segment.y;
					}
					if (segmY1 >= from && segmY1 <= to) {
						if (forwards) {
							if ((segment.y < segment.end && py <= segmY1)
									|| (segment.y > segment.end && py >= segmY1))
								hit = true;
						} else {
							if ((segment.y < segment.end && py >= segmY1)
									|| (segment.y > segment.end && py <= segmY1))
								hit = true;
						}
					}
				}
				if (hit) // The last part of the way
				{
					int buff;
					if (segment.horizontal) {
						if (segmX1 >= px)
							buff = segmX1 - px;
						else
							buff = px - segmX1;
					} else if (segmY1 >= py)
						buff = segmY1 - py;
					else
						buff = py - segmY1;
					distance += buff;
					break;
				}

			}

			if (forwards)
			{
				if (segment.horizontal) {
					int buff;
					if (segment.end > px)
						buff = segment.end - px;
					else
						buff = px - segment.end;
					px = segment.end;
					py = segment.y;
					distance += buff;
				} else {
					int buff;
					if (segment.end > py)
						buff = segment.end - py;
					else
						buff = py - segment.end;
					py = segment.end;
					px = segment.x;
					distance += buff;
				}
				// Find the next segment starting at this end
				boolean horiz2 = !segment.horizontal;
				for (int c = 0;; ++c) {
					segment = (Cursor) edges.elementAt(c);
					if (segment.horizontal == horiz2 && segment.x == px
							&& segment.y == py)
						break;
				}
				continue;
			} else {
				if (segment.horizontal) {
					int buff;
					if (segment.x > px)
						buff = segment.x - px;
					else
						buff = px - segment.x;
					px = segment.x;
					py = segment.y;
					distance += buff;
				} else {
					int buff;
					if (segment.y > py)
						buff = segment.y - py;
					else
						buff = py - segment.y;
					px = segment.x;
					py = segment.y;
					distance += buff;
				}
			}
			// Find the previous segment ending at this start
			boolean horiz2 = !segment.horizontal;
			for (int a = 0;; ++a) {
				segment = (Cursor) edges.elementAt(a);
				if (segment.horizontal == horiz2) {
					if (horiz2) {
						if (segment.end == px && segment.y == py)
							break;
					} else {
						if (segment.x == px && segment.end == py)
							break;
					}
				}
			}

		} while (true);
		return distance;
	}

	// Walks the edges from (px, py) to (segmX1, segmY1), erasing them and
	// splitting the edges at both ends of the walk
	private void splitEdge(Cursor segment, int px, int py, boolean forwards, int segmX1, int segmY1, boolean targetHorizontal) {

		// This is the same walk as measureEdgeDistance, but it erases every edge cell it passes
		// and edits the loop. Fully walked segments are removed. The first one is cut so it ends
		// (forwards) or starts (backwards) at the start point. The one holding the target is
		// trimmed or split, leaving a gap from (px, py) to the target. The cleared cells include
		// both ends; completeArea draws the trail afterwards, which puts those two cells back.
		do {

			if (segment.horizontal == targetHorizontal) {
				boolean hit = false;
				if (segment.horizontal) {
					if (segment.y == segmY1) {
						int from, to;
						if (segment.end > segment.x) {
							from = segment.x;
							to = segment.end;
						} else {
							from = segment.end;
							to = segment.x;
						}
						if (segmX1 >= from && segmX1 <= to) {
							if (forwards) {
								if ((segment.x < segment.end && px <= segmX1)
										|| (segment.x > segment.end && px >= segmX1))
									hit = true;
							} else {
								if ((segment.x < segment.end && px >= segmX1)
										|| (segment.x > segment.end && px <= segmX1))
									hit = true;
							}
						}
					}
				} else
				// Vertical

				if (segment.x == segmX1) {
					int from, to;
					if (segment.end > segment.y) {
						from = segment.y;
						to = segment.end;
					} else {
						from = segment.end;
						to = segment.y;
					}
					if (segmY1 >= from && segmY1 <= to) {
						if (forwards) {
							if ((segment.y < segment.end && py <= segmY1)
									|| (segment.y > segment.end && py >= segmY1))
								hit = true;
						} else {
							if ((segment.y < segment.end && py >= segmY1)
									|| (segment.y > segment.end && py <= segmY1))
								hit = true;
						}
					}
				}
				// When the start and the target share one segment, it is split in two around the
				// gap. Otherwise the gap reaches from one end of the segment to the target.
				if (hit) // The segment holding the end point
				{
					if (forwards) {
						if (px == segment.x && py == segment.y) {
							if (segment.horizontal)
								markLine(segment.x, segment.y, segmX1,
										segment.horizontal, BEHIND, true);
							else
								markLine(segment.x, segment.y, segmY1,
										segment.horizontal, BEHIND, true);
							if (segment.horizontal) {
								if (segmX1 == segment.end)
									edges.removeElement(segment);
								else
									segment.x = segmX1;
							} else {
								if (segmY1 == segment.end)
									edges.removeElement(segment);
								else
									segment.y = segmY1;
							}
						} else {
							if (segment.horizontal)
								markLine(px, segment.y, segmX1, segment.horizontal,
										BEHIND, true);
							else
								markLine(segment.x, py, segmY1, segment.horizontal,
										BEHIND, true);
							edges.addElement(new Cursor(segmX1, segmY1,
									segment.end, segment.horizontal));
							if (segment.horizontal)
								segment.end = px;
							else
								segment.end = py;
						}
					} else {
						if ((segment.horizontal && px == segment.end && py == segment.y)
								|| (!segment.horizontal && px == segment.x && py == segment.end)) {
							if (segment.horizontal)
								markLine(segmX1, segment.y, segment.end,
										segment.horizontal, BEHIND, true);
							else
								markLine(segment.x, segmY1, segment.end,
										segment.horizontal, BEHIND, true);
							if (segment.horizontal) {
								if (segmX1 == segment.x)
									edges.removeElement(segment);
								else
									segment.end = segmX1;
							} else {
								if (segmY1 == segment.y)
									edges.removeElement(segment);
								else
									segment.end = segmY1;
							}
						} else {
							if (segment.horizontal)
								markLine(px, segment.y, segmX1, segment.horizontal,
										BEHIND, true);
							else
								markLine(segment.x, py, segmY1, segment.horizontal,
										BEHIND, true);
							edges.addElement(new Cursor(px, py, segment.end,
									segment.horizontal));
							if (segment.horizontal)
								segment.end = segmX1;
							else
								segment.end = segmY1;
						}
					}
					return;
				}
			}
			if (forwards) {
				int buff_1 = px, buff_2 = py;
				if (segment.horizontal) {
					px = segment.end;
					py = segment.y;
				} else {
					px = segment.x;
					py = segment.end;
				}
				if (buff_1 == segment.x && buff_2 == segment.y) {
					markLine(segment.x, segment.y, segment.end, segment.horizontal,
							BEHIND, true);
					edges.removeElement(segment);
				} else {
					if (segment.horizontal)
						markLine(buff_1, segment.y, segment.end,
								segment.horizontal, BEHIND, true);
					else
						markLine(segment.x, buff_2, segment.end,
								segment.horizontal, BEHIND, true);

					if (segment.horizontal)
						segment.end = buff_1;
					else
						segment.end = buff_2;
				}
				boolean horiz2 = !segment.horizontal;
				for (int d = 0;; ++d) {
					segment = (Cursor) edges.elementAt(d);
					if (segment.horizontal == horiz2 && segment.x == px
							&& segment.y == py) {
						break;
					}
				}
			} else {
				int buff_1 = px, buff_2 = py;
				if (segment.horizontal) {
					px = segment.x;
					py = segment.y;
				} else {
					px = segment.x;
					py = segment.y;
				}

				if ((segment.horizontal && buff_1 == segment.end && buff_2 == segment.y)
						|| (!segment.horizontal && buff_1 == segment.x && buff_2 == segment.end)) {
					markLine(segment.x, segment.y, segment.end, segment.horizontal,
							BEHIND, true);

					edges.removeElement(segment);
				} else {

					if (segment.horizontal)
						markLine(segment.x, segment.y, buff_1, segment.horizontal,
								BEHIND, true);
					else
						markLine(segment.x, segment.y, buff_2, segment.horizontal,
								BEHIND, true);

					if (segment.horizontal)
						segment.x = buff_1;
					else
						segment.y = buff_2;
				}
				boolean horiz2 = !segment.horizontal;
				for (int k = 0;; ++k) {
					segment = (Cursor) edges.elementAt(k);
					if (segment.horizontal == horiz2) {
						if (horiz2) {
							if (segment.end == px && segment.y == py)
								break;
						} else {
							if (segment.x == px && segment.end == py)
								break;
						}
					}
				}
			}

		} while (true);
	}

	// Closes the area cut off by the finished trail
	private void completeArea() {
		Cursor baseSegment = null;
		boolean horizEdge;
		Cursor firstSegment = (Cursor) trailSegments.elementAt(0);
		horizEdge = !firstSegment.horizontal;
		// Start point of the trail
		int segmIdentifyX1 = firstSegment.x, segmIdentifyY1 = firstSegment.y;
		final boolean forward;
		if (firstSegment.horizontal)
			forward = firstSegment.end > firstSegment.x;
		else
			forward = firstSegment.end > firstSegment.y;
		// Find the edge the trail started from
		for (int i = 0;; ++i) {
			Cursor segment = (Cursor) edges.elementAt(i);
			if (segment.horizontal != horizEdge)
				continue;
			boolean hit = false;
			if (horizEdge) {
				if (segment.y == segmIdentifyY1) {
					int from, to;
					if (segment.end > segment.x) {
						from = segment.x;
						to = segment.end;
					} else {
						from = segment.end;
						to = segment.x;
					}
					if (segmIdentifyX1 >= from && segmIdentifyX1 <= to)
						hit = true;
				}
			} else {
				if (segment.x == segmIdentifyX1) {
					int from, to;
					if (segment.end > segment.y) {
						from = segment.y;
						to = segment.end;
					} else {
						from = segment.end;
						to = segment.y;
					}
					if (segmIdentifyY1 >= from && segmIdentifyY1 <= to)
						hit = true;
				}
			}
			if (!hit)
				continue;
			baseSegment = segment;
			break;
		}
		int px, py;
		boolean walkedForwards;
		{
			Cursor trailSegment;
			int max = trailSegments.size(),
			segmEndX,
			segmEndY,
			a;
			boolean segmFlag2;
			{
				// End point of the trail
				trailSegment = (Cursor) trailSegments.elementAt(max - 1);
				if (trailSegment.horizontal) {
					segmEndX = trailSegment.end;
					segmEndY = trailSegment.y;
				} else {
					segmEndX = trailSegment.x;
					segmEndY = trailSegment.end;
				}
				// The trail ends on an edge crossing its last segment, hence the opposite
				// orientation.
				segmFlag2 = !trailSegment.horizontal;
			}
			{
				// Measure both ways along the edges and erase the shorter one
				walkedForwards = measureEdgeDistance(baseSegment, segmIdentifyX1,
						segmIdentifyY1, true, segmEndX, segmEndY, segmFlag2) <= measureEdgeDistance(
						baseSegment, segmIdentifyX1, segmIdentifyY1, false,
						segmEndX, segmEndY, segmFlag2);

				splitEdge(baseSegment, segmIdentifyX1, segmIdentifyY1, walkedForwards, segmEndX, segmEndY, segmFlag2);
			}

			max = trailSegments.size();
			// Mark the trail on the field as an edge
			for (a = 0; a < max; ++a) {
				trailSegment = (Cursor) trailSegments.elementAt(a);
				markLine(trailSegment.x, trailSegment.y, trailSegment.end,
						trailSegment.horizontal, FOREGROUND, true);
			}
			max = trailSegments.size();
			for (a = 0; a < max; ++a) {
				trailSegment = (Cursor) trailSegments.elementAt(a);
				// Reverse the trail when the edges were walked backwards
				if (!walkedForwards) {
					int buff = trailSegment.end;
					if (trailSegment.horizontal) {
						trailSegment.end = trailSegment.x;
						trailSegment.x = buff;
					} else {
						trailSegment.end = trailSegment.y;
						trailSegment.y = buff;
					}
				}
				edges.addElement(trailSegment);
			}
			// Join edges that continue one another
			do {
				boolean hit = false;
				for (a = 0, max = edges.size(); !hit && a < max; ++a) {
					{
						Cursor segment = (Cursor) edges.elementAt(a), segment2;
						for (int k = 0; !hit && k < max; ++k) {
							if (a == k)
								continue;
							segment2 = (Cursor) edges.elementAt(k);
							if (segment2.horizontal != segment.horizontal)
								continue;
							if ((segment.horizontal && segment2.x == segment.end && segment2.y == segment.y)
									|| (!segment.horizontal && segment2.y == segment.end && segment2.x == segment.x)) {
								segment.end = segment2.end;
								edges.removeElement(segment2);
								hit = true;
							}
						}
					}
				}
				if (hit)
					hit = false;
				else
					break;
			} while (true);
		}
		
		{ // Let the fill thread start beside the trail's first point
			// The seed handed to the fill thread is one cell diagonally from the trail's first
			// point, inside the piece bounded by the trail and the erased edges. Example: on a top
			// edge running right, with a downward trail and a forward walk, (x, 1) gives the seed
			// (x + 1, 2) and direction (1, 1).
			px = segmIdentifyX1;
			py = segmIdentifyY1;
			int directionX, directionY;
			if (walkedForwards) {
				if (baseSegment.horizontal) {
					if (baseSegment.end > baseSegment.x) {
						px++;
						directionX = 1;
					} else {
						px--;
						directionX = -1;
					}
					if (forward) {
						py++;
						directionY = 1;
					} else {
						py--;
						directionY = -1;
					}
				} else {
					if (baseSegment.end > baseSegment.y) {
						py++;
						directionY = 1;
					} else {
						py--;
						directionY = -1;
					}
					if (forward) {
						px++;
						directionX = 1;
					} else {
						px--;
						directionX = -1;
					}
				}
			} else if (baseSegment.horizontal) {
				if (baseSegment.end > baseSegment.x) {
					px--;
					directionX = -1;
				} else {
					px++;
					directionX = 1;
				}
				if (forward) {
					py++;
					directionY = 1;
				} else {
					py--;
					directionY = -1;
				}
			} else {
				if (baseSegment.end > baseSegment.y) {
					py--;
					directionY = -1;
				} else {
					py++;
					directionY = 1;
				}
				if (forward) {
					px++;
					directionX = 1;
				} else {
					px--;
					directionX = -1;
				}
			}
			if (midlet.getSoundOn())
				playSound(areaDoneSound);
			fillThread.enqueue(px, py, directionX, directionY);
		}
	}

	private void killPlayer() {
		if (drawingTrail) {
			// Erase the trail, keeping the edge points it started and ended on
			int tsize = trailSegments.size();
			int offsetX, offsetY;
			{
				Cursor segm;
				boolean first, last;
				int endOffset = 0;
				drawingTrail = false;
				if (tsize <= 0) {
					// With no turns yet, the erase starts one cell past trailStartX so the start
					// edge cell stays.
					offsetX = trailDirX >> 1;
					offsetY = trailDirY >> 1;
				} else {
					for (int i = 0; i < tsize; ++i) {
						segm = (Cursor) trailSegments.elementAt(i);
						first = i == 0;
						last = i == tsize - 1;
						int startX = 0, startY = 0;
						// The first cell of the first segment and the last cell of the last closed
						// segment are kept.
						if (first) {
							if (segm.horizontal) {
								startX = segm.end > segm.x ? 1 : -1;
							} else {
								startY = segm.end > segm.y ? 1 : -1;
							}
						}
						if (last) {
							if (segm.horizontal)
								endOffset = segm.end > segm.x ? -1 : 1;
							else
								endOffset = segm.end > segm.y ? -1 : 1;
						}
						markLine(segm.x + startX, segm.y + startY, segm.end
								+ endOffset, segm.horizontal, BEHIND, true);
					}
					offsetX = 0;
					offsetY = 0;
				}
			}
			if (trailDirX != 0) {
				markLine(trailStartX + offsetX, trailStartY + offsetY, playerX,
						true, BEHIND, true);
			} else
				markLine(trailStartX + offsetX, trailStartY + offsetY, playerY,
						false, BEHIND, true);
			if (tsize <= 0) {
				playerX = trailStartX;
				playerY = trailStartY;
			} else {
				Cursor fs = (Cursor) trailSegments.elementAt(0);
				playerX = fs.x;
				playerY = fs.y;
			}
		}
		loseLife();
		if (getLives() <= 0) {
			state = 11;
		} else {
			// The player is frozen for 45 ticks and cannot lose another life meanwhile.
			messageTimer = 45;
			showingLifeMessage = true;
		}
	}

	private void startFirstLevel()
	{
		super.level = 1;
		setLives(3);
		resetLevel();
	}

	// Stops the fill thread's work and waits until it is idle
	private void waitForWorker(){
		fillThread.cancel();
		while (!fillThread.idle) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException ignore) {
					ignore.printStackTrace();
				}				
			}
	}
	
	public void resetLevel() {
		// The fill thread must be idle before the grid and image are cleared.
		waitForWorker();

		edges.removeAllElements();
		percentFilled = 0;
		// Clear the field
		fieldGraphics.setColor(palette[BEHIND]);
		fieldGraphics.fillRect(0, 0, fieldWidth, fieldHeight);
		for (int b1 = 1; b1 < fieldHeight - 1; ++b1) {
			for (int b2 = 1; b2 < fieldWidth - 1; ++b2) {
				grid[b1][b2] = BEHIND;
			}
		}

		fieldGraphics.setColor(palette[FOREGROUND]);
		fieldGraphics.drawRect(1, 1, fieldWidth - 3, fieldHeight - 3);

		Cursor c;
		// Edges form one closed loop running clockwise on screen. Each segment starts where the
		// previous one ends, and the open field is on its right when walking forwards. Cursor(x,
		// y, end, true) runs from (x, y) to (end, y); with false it runs from (x, y) to (x,
		// end). The walks in measureEdgeDistance and splitEdge depend on this.
		c = new Cursor(1, 1, fieldWidth - 2, true);
		edges.addElement(c);
		c = new Cursor(fieldWidth - 2, 1, fieldHeight - 2, false);
		edges.addElement(c);
		c = new Cursor(fieldWidth - 2, fieldHeight - 2, 1, true);
		edges.addElement(c);
		c = new Cursor(1, fieldHeight - 2, 1, false);
		edges.addElement(c);

		for (int b = 1; b < fieldWidth - 1; ++b) {
			grid[1][b] = FOREGROUND;
			grid[fieldHeight - 2][b] = FOREGROUND;
		}
		for (int b = 1; b < fieldHeight - 1; ++b) {
			grid[b][1] = FOREGROUND;
			grid[b][fieldWidth - 2] = FOREGROUND;
		}
		// Put the player in the top left corner
		showingLifeMessage = false;
		// This is set before the birds spawn, since spawnBird keeps them away from the player.
		playerX = 1;
		playerY = 1;
		// This excludes the outermost ring: two full rows plus two columns without their corners.
		fillableCells = totalCells - (fieldWidth * 2 + (fieldHeight - 2) * 2);
		if (level <= 12) {
			// The target is 70% for levels 1-3, rising 5 every 3 levels, and 90% from level 13.
			targetPercent = 70 + (((level - 1) / 3) * 5);
		} else {
			targetPercent = 90;
		}
		if (level <= 18) {
			// There are 3 birds at levels 1-6, 4 at 7-12, 5 at 13-18, then 6.
			numBirds = 3 + ((level - 1) / 6);
		} else {
			numBirds = maxBirds;
		}
		if (level <= 20) {
			// The interval is 260 ticks at levels 1-4, 20 fewer every 4 levels, and 180 from level
			// 17.
			spawnInterval = 260 - (((level - 1) / 4) * 20);
		} else {
			spawnInterval = 180;
		}
		// Spawn the starting birds, the other slots stay empty
		for (int b = 0; b < maxBirds; ++b) {
			if (b < numBirds) {
				spawnBird(b);
			} else {
				birdX[b] = -1;
			}
		}
		activeBirds = numBirds;
		spawnTimer = 0;
		drawingTrail = false;
		stepCount = 0;
		
		message = "level " + level +" (" + targetPercent + "%)";
		messageTimer = 45;
		messageStage = 1;
		state = STATE_STARTING_LEVEL;
	}

	// Puts a bird at a random empty spot away from the player
	private void spawnBird(int b) {
		int nx, ny;
		// Find a random position
		{
			boolean valid = false;

			// Retries with no limit until it hits an empty cell with the player outside nx - 3 ..
			// nx + 4 and ny - 3 .. ny + 4.
			do {
				nx = randomSource.nextBounded(fieldWidth - 2) + 1;
				ny = randomSource.nextBounded(fieldHeight - 2) + 1;
				// Won't work on a filled area
				if (grid[ny][nx] != BEHIND) {
					continue;
				}
				// Not too close to the player
				if ((playerX < nx - (8 >> 1) + 1 || playerX > nx + (8 >> 1))
						&& (playerY < ny - (8 >> 1) + 1
						|| playerY > ny + (8 >> 1))) {
					valid = true;
				}
			} while (!valid);
		}
		// Stored at double resolution.
		birdX[b] = nx << 1;
		birdY[b] = ny << 1;
		// Random speeds of -2, -1, 1 or 2
		nx = randomSource.nextBounded(4);
		if (nx < 2)
			nx -= 2;
		else
			nx--;
		birdDx[b] = nx;
		ny = randomSource.nextBounded(4);
		if (ny < 2)
			ny -= 2;
		else
			ny--;
		birdDy[b] = ny;
		birdFrame[b] = randomSource.nextBounded(4);
		birdRising[b] = true;
	}

	// Adds score and gives an extra life for every 2000 points
	public void addPoints(int amount)
	{
		int oldcycle= getScore() / POINTS_PER_LIFE;
		
		addScore(amount);
		
		int newcycle = getScore() / POINTS_PER_LIFE;

		// Example: 1900 + 250 = 2150 crosses 2000 and gives one life; a larger jump gives one life
		// per multiple crossed.
		if (newcycle > oldcycle) {
            setLives(getLives() + (newcycle - oldcycle) );
		}
	}
	

	public void loadGame()
	{
		// resetField runs first so the field exists before super.loadGame, and the loaded level
		// then restarts from a clear field.
		resetField();
		super.loadGame();
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		resetLevel();
	}

	public void saveGame() {
		super.saveGame();
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		recordStore = null;
	}

}
