/*
 * Runs a timed riding-and-jumping minigame on a Siemens canvas, drawing every frame into a 104x64
 * off-screen image and blitting it to the bottom of the screen. The phase field picks the mode:
 * riding moves a 16-direction cursor over a scrolling 208-pixel background, jumping moves the
 * rider through a camera-scrolled backdrop while arrow keys choose a trick, falling plays a crash
 * animation, and game over shows the score. Key events only record pendingKey, which renderFrame
 * hands to handleKey on each frame until the key is released. loadImages must have run before a
 * screen is built, because the constructor uses the static sprite manager and cursors it creates.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaveScreen extends Canvas {
	GameLoopThread loop = null;
	
	private byte phase;	//1 - riding, 2 - jump, 3 - fall, 4 - game over

	/**
	 * Three 208x64 background frames, cycled every two ticks while riding or falling and drawn at
	 * offsetX.
	 */
	private static ExtendedImage[] backgroundFrames = null;

	/**
	 * Drawn during a jump at shotY-64, so its 102 rows end at shotY+38, exactly where the wave
	 * strip starts.
	 */
	private static ExtendedImage backdrop = null;
	/**
	 * Three 152x26 wave strips drawn under the backdrop during a jump, animated like the
	 * background.
	 */
	private static ExtendedImage[] waveFrames = null;

	/**
	 * Ride background scroll, kept within -107..0 (208 minus the 101-pixel view); the rider's
	 * screen x is offsetX+posX.
	 */
	private int offsetX;
	/**
	 * Jump camera offset: shotX starts clamped to -51..0 and scrolls 3 pixels at a time, shotY
	 * starts at 0 and scrolls 2 at a time.
	 */
	private int shotX;
	private int shotY;
	/**
	 * Rider position relative to the jump camera; adding shotX and shotY gives the screen
	 * position.
	 */
	private int sliderX;
	private int sliderY;
	/**
	 * Rider screen position during a jump, recomputed each jump frame; the advance and move
	 * helpers read it to choose between moving the rider and scrolling.
	 */
	private int targetX, targetY;

	MoveSet moveSet = null;

	/**
	 * Trick chosen by moveSet during a jump; null until an arrow sequence completes and again once
	 * its sprite is gone.
	 */
	AnimatedSprite target = null;
	Sprite activeSprite = null;

	/**
	 * Jump length in ticks, set in beginShot as power*2+power/2+5; power 10 gives 30.
	 */
	private int totalTicks;
	/**
	 * Counts animation steps within a jump, advanced every 3 ticks without a trick or every
	 * shotInterval ticks with one.
	 */
	private int step;

	/**
	 * Enforces a 300 ms gap between arrow keys in a jump; set at launch so keys in the first 300
	 * ms are ignored.
	 */
	private long lastInputTime = 0L;
	/**
	 * Throttles the speed-up and slow-down keys while riding.
	 */
	private long lastCursorMove = 0L;

	public int score = 0;
	/**
	 * Milliseconds left, starting at 90000 and reduced by 125 per frame outside practice; going
	 * negative ends the game.
	 */
	private long timeLeft;

	private Melody music = null;

	private Sprite playerSprite = null;
	/**
	 * Player sprite frame 0..4 during a jump when no trick is playing.
	 */
	private int frameIndex = -1;
	/**
	 * Counts images created by loadImages; init resets it.
	 */
	public static int loadCount = 0;
	/**
	 * Shared with WaveGame.screenImage so screens reuse one off-screen image.
	 */
	private static ExtendedImage buffer = null;
	private Sprite fallSprite = null;
	/**
	 * Four arrow hints in key order: 0 up (2), 1 right (6), 2 down (8), 3 left (4).
	 */
	private Sprite[] arrowSprites = new Sprite[4];
	private Sprite swingSprite = null;
	/**
	 * Static 16-frame rider cursors, one per facing. Both always share frame and position, and
	 * which one is visible selects the hit-offset table.
	 */
	private static Sprite leftCursor = null;
	private static Sprite rightCursor = null;
	
	/**
	 * Rider position in background coordinates; riding continues only while posY stays between 0
	 * and 50.
	 */
	private int posX;
	private int posY;

	/**
	 * Screen x of the rider, refreshed once per ride or fall frame; moveLeft and moveRight read
	 * this value and do not update it between calls in a frame.
	 */
	private int drawX;
	/**
	 * Direction 0..15, indexing directionSteps and both offset tables and matching the cursor
	 * frame.
	 */
	private int dirIndex;
	private int shotInterval;
	public boolean practice;
	/**
	 * Sideways push, raised to 4 or lowered to -3 by keys, stepped toward zero every 7 ticks.
	 */
	private int swingMomentum;
	/**
	 * Speed, -5..14 from keys, stepped toward zero every 7 ticks; it also sets jump length and the
	 * landing bonus.
	 */
	private int power;
	/**
	 * Set at launch: true when posX < 94. It picks the player sprite, trick direction and scroll
	 * direction of the jump.
	 */
	private boolean leftSide = false;
	/**
	 * Toggled by the pound key; lets canJump ignore direction.
	 */
	private boolean holdMode = false;
	public boolean paused = false;

	private static GraphicObjectManager spriteManager;
	public WaveGame game;
	/**
	 * Frame counter wrapping at 125000, reset to 0 at launch so jump timing compares it with
	 * totalTicks.
	 */
	int tick;

	/**
	 * Last pressed key, handled every frame until keyReleased sets it back to -1, so holding a key
	 * repeats it subject to the handlers' time checks.
	 */
	private int pendingKey = -1;

	private long lastPauseToggle = 0L;

    /**
     * Per-direction {dx, dy}, each within -2..2, going once around the circle; index 5 is {-2, 2}
     * and index 9 is {2, 2}.
     */
    private static int[][] directionSteps = {
        {-1, -2}, {-2, -2}, {-2, -1}, {-2, 0}, {-2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}, {2, 2}, {2, 1}, {2, 0}, {2, -1}, {2, -2}, {1, -2}, {0, -2}
    };

	/**
	 * Rectangles {x0, y0, x1, y1, value} in background coordinates with exclusive upper bounds;
	 * the first match wins. Value 1 forbids jumping, and values feed accelTable and the key
	 * throttles.
	 */
	private static int[][] hitZones = {{0, 46, 24, 87, 1}, {94, 22, 113, 87, 1}, {183, 46, 208, 87, 1}, {74, 22, 94, 87, 2}, {113, 22, 133, 87, 2}, {133, 22, 157, 30, 3}, {133, 30, 183, 46, 3}, {50, 22, 74, 30, 3}, {24, 30, 74, 46, 3}, {24, 46, 74, 87, 4}, {133, 46, 183, 87, 4}};

    /**
     * Rows indexed by |power| 0..6, columns by hit-zone value minus one; power 0 in zone 4 adds 5.
     */
    private static int[][] accelTable = {
        {1, 2, 3, 5}, {1, 2, 3, 4}, {2, 2, 3, 3}, {2, 2, 3, 3}, {1, 2, 3, 3}, {1, 2, 3, 3}, {1, 1, 2, 2}
    };

    /**
     * Per-frame offset of the hit point inside a 32x33 cursor image, added to posX and posY for
     * zone tests.
     */
    private static int[][] leftCursorOffsets = {{12, 26}, {11, 26}, {14, 28}, {17, 30}, {16, 27}, {9, 25}, {8, 23}, {7, 22}, {6, 22}, {8, 23}, {8, 28}, {11, 29}, {11, 28}, {8, 27}, {10, 27}, {10, 27}};
    private static int[][] rightCursorOffsets = {{12, 26}, {11, 26}, {14, 28}, {18, 30}, {16, 27}, {9, 26}, {7, 24}, {6, 22}, {6, 24}, {8, 23}, {9, 28}, {11, 30}, {11, 28}, {9, 26}, {10, 26}, {9, 25}};
    private static int[][] arrowPositions = {{5, 1}, {7, 5}, {5, 8}, {2, 5}};
    
	
	/**
	 * Order matters: the thread object exists before init so pause and resume find it, startRound
	 * shows the cursor, and only then is the loop started and unpaused. Any exception is
	 * swallowed.
	 */
	public WaveScreen(WaveGame g, boolean practiceMode) {
		this.game = g;
		practice = practiceMode;
		try {
			loop = new GameLoopThread(this);
			this.init();
			this.startRound();
			loop.start();
			this.resumeRendering();
		} catch (Exception e) {}
		
	}

	/**
	 * Loads each shared resource only while its field is null, so repeated calls reuse earlier
	 * images; any failure exits the application.
	 */
	public static void loadImages() 
    {
        try
        {
            int i;
            if (spriteManager == null)
                spriteManager = new GraphicObjectManager();
            
            buffer = WaveGame.screenImage;
            if (buffer == null) 
            {
                buffer = new ExtendedImage(Image.createImage(104, 64));
                loadCount++;
                WaveGame.screenImage = buffer;
            }
            if (backdrop == null)
            {
                backdrop = new ExtendedImage(Image.createImage(152, 102));
				ResourceImage backRes = new ResourceImage("images/zbg.rim");
				backdrop.setPixels(backRes.getData(), 0, 0, 152, 102);
                loadCount++;
            }
            if (waveFrames == null) 
            {
                waveFrames = new ExtendedImage[3];
                loadCount++;
                for (i = 1; i <= waveFrames.length; i++) 
                {
                    waveFrames[i - 1] = new ExtendedImage(Image.createImage(152, 26));
                    ResourceImage waveRes = new ResourceImage(new StringBuffer().append("images/zwave").append(i).append(".rim").toString());
                    waveFrames[i - 1].setPixels(waveRes.getData(), 0, 0, 152, 26);
                    loadCount++;
                }
            }
            if (leftCursor == null) 
            {
                // Siemens Sprite of 32x33 frames with a mask and 16 frames, one per entry of
                // directionSteps.
                leftCursor = new Sprite(
                (new ResourceImage("images/leftc.rim")).getData(), 0, 32, 33, (
                new ResourceImage("images/mleftc.rim")).getData(), 0, 16);
                loadCount++;
                spriteManager.addObject(leftCursor);
                leftCursor.setVisible(false);
            }
            if (rightCursor == null) 
            {
                rightCursor = new Sprite(
                (new ResourceImage("images/rightc.rim")).getData(), 0, 32, 33, (
                new ResourceImage("images/mrightc.rim")).getData(), 0, 16);
                loadCount++;
                spriteManager.addObject(rightCursor);
                rightCursor.setVisible(false);
            }
            if (backgroundFrames == null)
            {
                backgroundFrames = new ExtendedImage[3];
                loadCount++;
                for (i = 0; i < 3; i++) 
                {
                    backgroundFrames[i] = new ExtendedImage(Image.createImage(208, 64));
					ResourceImage bgRes = new ResourceImage(new StringBuffer().append("images/bg").append(i).append(".rim").toString());
                    backgroundFrames[i].setPixels(bgRes.getData(), 0, 0, 208, 64);
                    loadCount++;
                }
            }
        }
        catch (Exception e)
        {
            System.exit(0);
        }
    }

	/**
	 * Drops any held key, shows the pause overlay and stops loop rendering; showNotify clears both
	 * flags, so play resumes at once.
	 */
	public void hideNotify() {
		pendingKey = -1;
		paused = true;
		pauseRendering();
	}

	public void showNotify() {
		paused = false;
		loop.paused = false;
	}

	/**
	 * Sprites load before resetState, and showPlayerSprite needs moveSet, which loadSprites
	 * assigns.
	 */
	public void init() {
		loadCount = 0;
		game.moveSet.enableAll();
		loadSprites();
		
		resetState();
		this.onReady();
		showPlayerSprite();
	}
	
	
	/**
	 * offsetX -53 with posX 91 puts the rider at screen x 38.
	 */
	public void resetState() {
		phase = 1;
		timeLeft = 90000;
		score = 0;

		offsetX = -53;
		posX = 91;
		posY = 30;

		dirIndex = 5;
	}
	
	/**
	 * Renders one frame for the current phase, then advances tick and the timer; each call counts
	 * as 125 ms of game time.
	 */
	public void renderFrame() {
		if (WaveGame.options[1] == 1)
			Light.setLightOn();
		if (pendingKey != -1)
			handleKey(pendingKey);

		Graphics og = buffer.getImage().getGraphics();
		// Draws a centred box in the 101-pixel-wide view and returns before tick and timer
		// advance, so time stands still while paused.
		if (paused) {
			Font prevFont = og.getFont();
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			String msg = " " + WaveGame.getText(41);
			int w = f.stringWidth(msg);
			int hight = 22;
			og.setFont(f);
			og.setColor(255,255,255);
			og.fillRect((101-w-10)/2,(64-hight-5)/2,w+5,hight+2);
			og.setColor(0);
			og.drawRect((101-w-10)/2-1,(64-hight-5)/2-1,w+6,hight+3);
			og.drawString(msg,(101-w-10)/2+2,(64-hight-5)/2+6, Graphics.LEFT | Graphics.TOP);
			og.setFont(prevFont);

			buffer.blitToScreen(0, this.getHeight()-64);
			return;
		}

		switch (phase) {
			case 1:
				if (timeLeft < 0L) {
					hideCursors();
					showGameOver();
					return;
				}
				if (tick % 7 == 0)
					decayMomentum();

				// Vertical motion: drift up 1 every 2 ticks, add dy every 3 ticks, then add
				// dy*power. Upward products go through scaleSteps and downward ones are divided by
				// 4: dirIndex 0 with power 6 gives -12, or 4 up; dirIndex 5 with power 6 gives
				// 12/4, or 3 down.
				if ((posY > 0) && (posY < 50)) {
					if (tick % 2 == 0)
						posY--;
					if (tick % 3 == 0)
						posY += directionSteps[dirIndex][1];
					if (directionSteps[dirIndex][1] * power < 0) {
						posY += scaleSteps(directionSteps[dirIndex][1] * power);
					} else {
						posY += directionSteps[dirIndex][1] * power / 4;
					}

					// Reaching the top launches a jump if canJump allows it, otherwise the rider
					// falls.
					if (posY <= 0) {
						if (canJump()) {
							hideCursors();
							beginShot();
							return;
						}
						hideCursors();
						startFalling();
						return;
					}
				} else if (posY >= 50) {
					hideCursors();
					startFalling();
					return;
				}

				if (posY >= 50) {
					hideCursors();
					startFalling();
					return;
				}

				// Momentum times dx, scaled by thirds: momentum 4 with dx -2 gives -8, which
				// scaleSteps turns into 3 calls to moveLeft.
				if (swingMomentum >= 0) {
					int dirBias = scaleSteps(swingMomentum * directionSteps[dirIndex][0]);
					if (dirBias < 0)
						for (int i = 0; i < -dirBias; i++)
							moveLeft();
					if (dirBias > 0)
						for (int i = 0; i < dirBias; i++)
							moveRight();
				}

				// Adds dx whole pixels every third tick unless power is negative.
				if (((tick % 3 == 0) && (power >= 0))) {
					if (directionSteps[dirIndex][0] < 0)
						for (int i = 0; i < -directionSteps[dirIndex][0]; i++)
							moveLeft();
					if (directionSteps[dirIndex][0] > 0)
						for (int i = 0; i < directionSteps[dirIndex][0]; i++)
							moveRight();
				}

				// A hit point outside every zone makes the rider fall.
				if (getHitZone() == 0) {
					hideCursors();
					startFalling();
					return;
				}

				// Both cursors are moved so swapping visibility needs no repositioning.
				drawX = offsetX + posX;
				leftCursor.setPosition(drawX, posY);
				rightCursor.setPosition(drawX, posY);

				buffer.clear((byte) 0);
				og.drawImage(backgroundFrames[tick / 2 % 3].getImage(), offsetX, 0, Graphics.LEFT | Graphics.TOP);
				og.setColor(0xffffff);
				og.drawString(Integer.toString(score), 0, 0, Graphics.LEFT | Graphics.TOP);
				if (!practice)
					og.drawString(Integer.toString((int) timeLeft / 1000), 101, 0, Graphics.RIGHT | Graphics.TOP);
				spriteManager.paint(buffer, 0, 0);
				// Skips the blit while the loop is paused, as after the back key.
				if (!loop.paused) {
					buffer.blitToScreen(0, this.getHeight()-64);
				}
				break;
			case 2:
				// Scrolls 3 pixels per tick away from the launch side; when neither rider nor
				// camera can move, the jump ends early.
				if (leftSide) {
					if (!advanceRight()) {
						finishShot();
						return;
					}
				} else {
					if (!advanceLeft()) {
						finishShot();
						return;
					}
				}

				// Four bands symmetric about totalTicks/2. With totalTicks 30 the split point is
				// 15-4 = 11: ticks 0..10 rise 1 to 3 moves, 11..12 rise 1 or 2, 13..17 hold at the
				// apex, 18..19 drop 1 or 2, and 20..30 drop 1 to 3 moves.
				if (tick < totalTicks / 2 - totalTicks / 7) {
					moveUp();
					if (tick % 2 == 0)
						moveUp();
					if (tick % 3 == 0)
						moveUp();
				}
				if (tick >= totalTicks / 2 - totalTicks / 7 && tick < totalTicks / 2 - 2) {
					if (tick % 2 == 0)
						moveUp();
					moveUp();
				}
				if (tick <= totalTicks - totalTicks / 2 + totalTicks / 7 && tick > totalTicks / 2 + 2) {
					if (tick % 2 == 0)
						moveDown();
					moveDown();
				}
				if (tick > totalTicks - totalTicks / 2 + totalTicks / 7) {
					moveDown();
					if (tick % 2 == 0)
						moveDown();
					if (tick % 3 == 0)
						moveDown();
				}

				// Without a trick, steps 0, 1 and 2+ show frames 0, 1 and 2 rising. step resets at
				// the apex, then frame 3 shows for three steps and frame 4 after.
				if (target == null) {
					if (tick == totalTicks / 2) {
						step = 0;
						hideArrows();
					}
					if (tick % 3 == 0) {
						if (tick < totalTicks / 2) {
							if (step < 2) {
								if (step == 0) {
									frameIndex = 0;
								} else {
									frameIndex = 1;
								}
							} else {
								frameIndex = 2;
							}
						}
						if (tick > totalTicks / 2) {
							if (step < 3) {
								frameIndex = 3;
							} else {
								frameIndex = 4;
							}
						}
						step++;
					}
				} else {
					if (target.sprite != null)
						activeSprite = target.sprite;
					// With a trick, step 0 hides the rider and attaches the trick, steps up to the
					// frame count advance it, and the next two steps restore the rider in frames 3
					// then 4.
					if (tick % shotInterval == 0) {
						if (step == 0) {
							playerSprite.setVisible(false);
							target.load();
							target.attach(spriteManager);
						} else if ((step > 0) && (step < target.getFrameCount())) {
							target.advance();
						} else if (step == target.getFrameCount()) {
							target.hide();
							playerSprite.setVisible(true);
							frameIndex = 3;
						} else if (step == target.getFrameCount() + 1) {
							frameIndex = 4;
						}
						step++;
					}

					if (target.sprite == null) {
						target = null;
					}
				}

				// A full-length jump ends here; finishShot scores only when tick equals
				// totalTicks.
				if (tick == totalTicks) {
					finishShot();
					return;
				}

				targetX = shotX + sliderX;
				targetY = shotY + sliderY;
				if (activeSprite != null)
					activeSprite.setPosition(targetX, targetY);
				playerSprite.setFrame(frameIndex);
				playerSprite.setPosition(targetX, targetY);

				buffer.clear((byte) 0);
				og.drawImage(waveFrames[tick / 2 % 3].getImage(), shotX, shotY + 38, Graphics.LEFT | Graphics.TOP);
				og.drawImage(backdrop.getImage(), shotX, shotY - 64, Graphics.LEFT | Graphics.TOP);
				spriteManager.paint(buffer, 0, 0);
				buffer.blitToScreen(0, this.getHeight()-64);

				break;
			case 3:
				if (timeLeft < 0L) {
					hideCursors();
					resetAfterFall();
					showGameOver();
					return;
				} 
				// Frame 0 drops 3 pixels per frame until posY reaches 40, then snaps to 45; frames
				// 1..5 follow every second tick, and at frame 5 any key restarts the ride.
				if (fallSprite.getFrame() == 0) {
					if (posY < 40)
						posY += 3;
					else {
						posY = 45;
						fallSprite.setFrame(fallSprite.getFrame() + 1);
					}
				} else if ((fallSprite.getFrame() < 5) && (tick % 2 == 0)) {
					fallSprite.setFrame(fallSprite.getFrame() + 1);
				}

				drawX = offsetX + posX;
				fallSprite.setPosition(drawX, posY);

				buffer.clear((byte) 0);
				og.drawImage(backgroundFrames[tick / 2 % 3].getImage(), offsetX, 0, Graphics.LEFT | Graphics.TOP);
				og.setColor(0xffffff);
				og.drawString(Integer.toString(score), 0, 0, Graphics.LEFT | Graphics.TOP);
				if (!practice) {
					og.drawString(Integer.toString((int) timeLeft / 1000), 101, 0, Graphics.RIGHT | Graphics.TOP);
				}
				spriteManager.paint(buffer, 0, 0);
				buffer.blitToScreen(0, this.getHeight()-64);

				break;
			// The box width comes from the score line; any key then reaches handleKey, which stops
			// the game.
			case 4:
				Font prevFont = og.getFont();

				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				String msg = WaveGame.getText(62);
				int w = f.stringWidth(" " + WaveGame.getText(43)+ " " + score);
				int hight = 34;
				og.setFont(f);
				og.setColor(255,255,255);
				og.fillRect((101-w)/2,(64-hight-5)/2,w+5,hight+2);
				og.setColor(0);
				og.drawRect((101-w)/2 - 1,(64-hight-5)/2 - 1,w+6,hight+3);
				og.drawString(msg,(101-f.stringWidth(msg)-10)/2+2,(64-hight-5)/2+4, Graphics.LEFT | Graphics.TOP);
				String scoreStr = WaveGame.getText(43) + " " + score;
				og.drawString(scoreStr,(101-f.stringWidth(scoreStr))/2,(64-hight-5)/2+15+4, Graphics.LEFT | Graphics.TOP);

				og.setFont(prevFont);

				buffer.blitToScreen(0, this.getHeight()-64);
				break;
		}

		tick = (tick + 1) % 125000;
		if (!practice) {
			timeLeft -= 125L;
		}
	}
	protected void paint(Graphics g) {
		// drawing goes straight to the screen from the off-screen buffer
	}

	/**
	 * Records the key for renderFrame, except key 0, which toggles pause at most once per 500 ms.
	 * Code -4 while riding pauses and shows screen 1; -12 stops the game, saving the score outside
	 * practice, and still stores the key.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) {
			if (System.currentTimeMillis() - lastPauseToggle > 500L) {
				paused = !paused;
				lastPauseToggle = System.currentTimeMillis();
			}
			return;
		}
		if ((keyCode == -4) && (phase == 1)) {
			pauseRendering();
			game.showScreen(1);
			return;
		}
		if (keyCode == -12) {
			pauseRendering();
			if (!practice) {
				game.updateHighScore(score);
			}
			stopGame();
		}
		pendingKey = keyCode;
	}

	/**
	 * Only the pause toggle repeats here; other held keys keep working through pendingKey.
	 */
	protected synchronized void keyRepeated(int keyCode) {
		if (keyCode == Canvas.KEY_NUM0) {
			if (System.currentTimeMillis() - lastPauseToggle > 500L) {
				paused = !paused;
				lastPauseToggle = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Moves the rider in the background. Near the left screen edge (drawX 12 or less) it also
	 * scrolls, keeping the screen x fixed, until offsetX reaches 0, then stops at posX 1.
	 */
	private void moveLeft() {
		if (drawX > 12) {
			posX--;
		} else if (offsetX < 0) {
			posX--;
			offsetX++;
		} else if (posX > 1) {
			posX--;
		}
	}

	/**
	 * Mirror of moveLeft: moves freely below screen x 57, scrolls until offsetX is -107, then
	 * moves until screen x 69.
	 */
	private void moveRight() {
		if (drawX < 57) {
			posX++;
		} else if (offsetX > -107) {
			posX++;
			offsetX--;
		} else if (drawX < 69) {
			posX++;
		}
	}

	/**
	 * Returns false once rider and camera are both at their right limits, which ends the jump
	 * early.
	 */
	private boolean advanceRight() {
		if (targetX < 39) {
			sliderX += 3;
			return true;
		}
		if (shotX > -51) {
			sliderX += 3;
			shotX -= 3;
			return true;
		}
		if (sliderX < 123) {
			sliderX += 3;
			return true;
		}
		return false;
	}

	/**
	 * Mirror of advanceRight with limits 30, -3 and 3.
	 */
	private boolean advanceLeft() {
		if (targetX > 30) {
			sliderX -= 3;
			return true;
		}
		if (shotX < -3) {
			sliderX -= 3;
			shotX += 3;
			return true;
		}
		if (sliderX > 3) {
			sliderX -= 3;
			return true;
		}
		return false;
	}

	/**
	 * Moves 2 pixels; at screen row 10 or higher the camera rises instead, up to shotY 38, then
	 * the rider continues up to sliderY -104.
	 */
	private void moveUp() {
		if (targetY > 10) {
			sliderY -= 2;
		} else if (shotY < 38) {
			sliderY -= 2;
			shotY += 2;
		} else if (sliderY > -104) {
			sliderY -= 2;
		}
	}

	private void moveDown() {
		if (targetY < 10) {
			sliderY += 2;
		} else if (shotY > -2) {
			sliderY += 2;
			shotY -= 2;
		} else if (sliderY < 17) {
			sliderY += 2;
		}
	}

	/**
	 * Rotates one direction forward (key 4), showing the left-facing cursor; reading the frame
	 * back keeps dirIndex equal to it, and 15 wraps to 0.
	 */
	private void nextFrame() {
		if (rightCursor.getVisible()) {
			leftCursor.setVisible(true);
			rightCursor.setVisible(false);
		}
		leftCursor.setFrame((dirIndex + 1) % 16);
		rightCursor.setFrame((dirIndex + 1) % 16);
		dirIndex = rightCursor.getFrame();
	}

	/**
	 * Adding 16 before subtracting makes 0 wrap to 15.
	 */
	private void previousFrame() {
		if (leftCursor.getVisible()) {
			leftCursor.setVisible(false);
			rightCursor.setVisible(true);
		}
		leftCursor.setFrame(((dirIndex + 16) - 1) % 16);
		rightCursor.setFrame(((dirIndex + 16) - 1) % 16);
		dirIndex = rightCursor.getFrame();
	}

	/**
	 * At the start posX 91, posY 30, dirIndex 5 with the left cursor gives point (100, 55), inside
	 * {94, 22, 113, 87}, so zone 1.
	 */
	public int getHitZone() {
		for (int i = 0; i < hitZones.length; i++) {
			if ((posX + getHitX() < hitZones[i][2]) && 
				(posX + getHitX() >= hitZones[i][0]) && 
				(posY + getHitY() < hitZones[i][3]) && 
				(posY + getHitY() >= hitZones[i][1])) {
				return hitZones[i][4];
			}
		}

		return 0;
	}

	/**
	 * When both cursors are hidden, the right-facing table is used.
	 */
	public int getHitX() {
		if (leftCursor.getVisible()) {
			return leftCursorOffsets[dirIndex][0];
		}
		return rightCursorOffsets[dirIndex][0];
	}

	public int getHitY() {
		if (leftCursor.getVisible()) {
			return leftCursorOffsets[dirIndex][1];
		}
		return rightCursorOffsets[dirIndex][1];
	}

	/**
	 * Returns to riding facing left on the current direction; resetting lastCursorMove makes the
	 * first speed key wait out its throttle.
	 */
	private void startRound() {
		phase = 1;
		leftCursor.setVisible(true);
		rightCursor.setVisible(false);
		leftCursor.setFrame(dirIndex);
		rightCursor.setFrame(dirIndex);
		lastCursorMove = System.currentTimeMillis();
	}

	private void hideCursors() {
		leftCursor.setVisible(false);
		rightCursor.setVisible(false);	
	}
	/**
	 * Maps the ride position to the jump camera: posX 150 gives -(94)/2 = -47, and posX 40 gives
	 * 8, clamped to 0. Riding reaches here only through canJump, which requires posX < 94 or >
	 * 113, so one side branch always runs. The right side starts at screen x 69 (101-32).
	 */
	public void beginShot() {
		shotX = -(posX - 56) / 2;
		if (shotX < -51)
			shotX = -51;
		if (shotX > 0)
			shotX = 0;
		shotY = 0;

		// Any power below 2, negative included, becomes 1, so the shortest jump is 7 ticks.
		if (power < 2) {
			power = 1;
		}
		if (posX < 94) {
			sliderX = -shotX;
			leftSide = true;
		}
		if (posX > 113) {
			sliderX = (-shotX + 101 - 32);
			leftSide = false;
		}
		showPlayerSprite();
		if (WaveGame.options[2] == 1) {
			Vibrator.triggerVibrator(100);
		}
		phase = 2;
		lastInputTime = System.currentTimeMillis();
		totalTicks = (power * 2 + power / 2 + 5);
		sliderY = 10;
		tick = 0;

		swingSprite.setVisible(true);
		moveSet.activate(leftSide);
		boolean[] arrows = moveSet.getPressed();
		for (int i = 0; i < arrowSprites.length; i++) {
			arrowSprites[i].setVisible(arrows[i]);
		}
		target = null;
		step = 0;
		pendingKey = -1;
		playerSprite.setVisible(true);
	}

	/**
	 * Scores only when the trick detaches and the jump ran its full length. Power 4..7 adds power,
	 * 8..9 adds power+2, and 10+ adds power+4, so power 9 adds 11; the score caps at 20000.
	 */
	public void finishShot() {
		boolean sound = false;
		if (WaveGame.options[2] == 1) {
			Vibrator.triggerVibrator(100);
		}
		playerSprite.setVisible(false);
		try {
			if (target != null) {
				if (target.detach(spriteManager)) {
					if (tick == totalTicks) {
						int delta = target.points;
						if (power >= 4) {
							if (power < 8)
								delta += power;
							else if (power < 10)
								delta += (power + 2);
							else {
								delta += (power + 4);
							}
						}
						score += delta;
						if (score > 20000) {
							score = 20000;
						}
						Graphics og = buffer.getImage().getGraphics();
						Font prevFont = og.getFont();
						Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						{
							// word-wrap the label into lines narrower than 80 pixels
							String msg = target.label;
							// l collects the wrapped label lines plus the points line, ln counts
							// them, and maxw tracks the widest for the box; w1 is the line being
							// built and w2 the next word.
							int maxw = 0;
							String[] l = new String[6];
							int ln = 0;
							int se = msg.indexOf(' ');
							if (se < 0) se = msg.length();
							String w1 = msg.substring(0, se);
							se++;
							if (se < msg.length()) {
								msg = msg.substring(se);
							} else msg = "";
							se = msg.indexOf(' ');
							if (se < 0) se = msg.length();
							String w2 = msg.substring(0, se);
							se++;
							if (se < msg.length()) {
								msg = msg.substring(se);
							} else msg = "";
							// Joins the next word while the line stays under 80 pixels; an empty
							// label yields one empty line before the points.
							while (w2.length() > 0) {
								if (f.stringWidth(w1 + " " + w2) < 80) {
									w1 += " " + w2;
								} else {
									l[ln] = w1; ln++;
									se = f.stringWidth(w1);
									if (maxw < se) maxw = se;
									w1 = w2;
								}
								se = msg.indexOf(' ');
								if (se < 0) se = msg.length();
								w2 = msg.substring(0, se);
								se++;
								if (se < msg.length()) {
									msg = msg.substring(se);
								} else msg = "";
							}
							se = f.stringWidth(w1);
							if (maxw < se) maxw = se;
							l[ln] = w1; ln++;
							msg = WaveGame.getText(43) + " " + delta;
							se = f.stringWidth(msg);
							if (maxw < se) maxw = se;
							l[ln] = msg; ln++;
							int hight = (f.getHeight()+2) * ln;
							hight += 2;

							og.setFont(f);
							og.setColor(0xffffff);
							og.fillRect((101-maxw)/2 - 5,(64-hight-5)/2,maxw+5+5,hight+2);
							og.setColor(0);
							og.drawRect((101-maxw)/2 - 6,(64-hight-5)/2 - 1,maxw+6+6,hight+3);
							int sx;
							for (sx=0;sx<ln;sx++) {
								og.drawString(l[sx],101/2,(64-hight)/2+sx*(f.getHeight()+2),Graphics.HCENTER | Graphics.TOP);
							}	
						}
						og.setFont(prevFont);

						buffer.blitToScreen(0, this.getHeight()-64);
						if (WaveGame.options[0] == 1)
						{
							Melody.stop();
							this.music = game.loadSound(1);
							if (music != null) {
								music.play();
							}
						}
						sound = true;
						try {
							// Sleeping holds the score box on screen; it blocks the calling thread
							// for 750 ms.
							Thread.sleep(750L);
						} catch (Exception e) {}
					}
				} else if (WaveGame.options[0] == 1)
				{
					Melody.stop();
					this.music = game.loadSound(3);
					if (music != null) {
						music.play();
					}
				}
			}
		} catch (Exception e) {}
		if (leftSide)
			dirIndex = 9;
		else
			dirIndex = 5;

		// Back to the ride: shotX -47 gives posX 139 and offsetX -109, clamped to -107. A trick
		// that was started but not scored ends in a fall.
		posX = (45 + 2 * -shotX);
		offsetX = (-posX + 30);
		if (offsetX > 0) {
			offsetX = 0;
		}
		if (offsetX < -107) {
			offsetX = -107;
		}
		power = 3;
		posY = 14;
		removePlayerSprite();
		moveSet.reset();
		if ((!sound) && (target != null))
			startFalling();
		else
			startRound();
	}

	/**
	 * fallSprite is repositioned using drawX on the next frame; capping posY at 40 means the drop
	 * phase starts no lower than 40.
	 */
	public void startFalling() {
		leftCursor.setVisible(false);
		rightCursor.setVisible(false);
		if (WaveGame.options[2] == 1) {
			Vibrator.triggerVibrator(300);
		}
		phase = 3;
		fallSprite.setVisible(true);
		fallSprite.setFrame(0);
		fallSprite.setPosition(posX, posY);
		if (posY > 40)
			posY = 40;
	}

	/**
	 * Clamps posX to 10..200 and centres the camera so the rider sits at screen x 30 where
	 * possible: posX 100 gives offsetX -70, while posX 10 gives offsetX 0.
	 */
	public void resetAfterFall() {
		if (posX < 10)
			posX = 10;
		if (posX > 200)
			posX = 200;
		offsetX = (-posX + 30);
		if (offsetX > 0) {
			offsetX = 0;
		}
		if (offsetX < -107) {
			offsetX = -107;
		}
		posY = 30;
		power = 0;
		swingMomentum = 0;

		dirIndex = 5;

		fallSprite.setVisible(false);
	}

	public void showGameOver()
	{	phase = 4;
		if (WaveGame.options[0] == 1)
		{
			Melody.stop();
			this.music = game.loadSound(4);
			if (music != null) {
				music.play();
			}
		}
		if (!practice) {
			game.updateHighScore(score);
		}
		lastInputTime = System.currentTimeMillis();
	}

	/**
	 * Never in zone 1. Left of 94 the rider needs holdMode or a direction 12..14 (dx positive, dy
	 * negative); right of 113 it needs holdMode or 0..2 (dx and dy negative).
	 */
	public boolean canJump() {
		if (getHitZone() == 1)
			return false;
		if (posX < 94) {
			if (holdMode) {
				return true;
			}
			if ((dirIndex > 11) && (dirIndex < 15)) {
				return true;
			}
		}
		if (posX > 113) {
			if (holdMode) {
				return true;
			}
			if (dirIndex < 3) {
				return true;
			}
		}
		return false;
	}

	private void decayMomentum() {
		if (power > 0)
			power--;
		if (power < 0)
			power++;
		if (swingMomentum > 0)
			swingMomentum--;
		if (swingMomentum < 0)
			swingMomentum++;
	}

	private int absValue(int v) {
		if (v < 0) {
			return -v;
		}
		return v;
	}

	private int signOf(int v) {
		if (v < 0) {
			return -1;
		}
		return 1;
	}

	/**
	 * Divides by 3, rounding a remainder of 2 up, symmetrically for negatives: 7 gives 2, 8 gives
	 * 3, -8 gives -3, 0 gives 0.
	 */
	private int scaleSteps(int v) {
		int sign = signOf(v);
		v = absValue(v);
		if (v % 3 < 2)
			return v / 3 * sign;
		return (v / 3 + 1) * sign;
	}

	protected synchronized void keyReleased(int keyCode) {
		pendingKey = -1;
	}

	private void handleKey(int keyCode) {
		int index = -1;

		switch (phase) {
			case 2:
				// Arrow input is accepted only every 300 ms, only in the first half of the jump,
				// and only before a trick is chosen.
				if (System.currentTimeMillis() - lastInputTime < 300L) {
					return;
				}
				lastInputTime = System.currentTimeMillis();
				if (tick > totalTicks / 2)
					return;
				if (target != null)
					return;
				// Both the negative device codes and the number keys map to indexes 0..3; other
				// keys pass -1 to moveSet.advance.
				switch (keyCode) {
					case -59:
					case Canvas.KEY_NUM2:
						index = 0;
						break;
					case -62:
					case Canvas.KEY_NUM6:
						index = 1;
						break;
					case -60:
					case Canvas.KEY_NUM8:
						index = 2;
						break;
					case -61:
					case Canvas.KEY_NUM4:
						index = 3;
				}
				// Result 1 means a trick is chosen: shotInterval spreads its frames plus 3 extra
				// steps on the left side, or 1 on the right, plus 2 over the jump. totalTicks 20
				// with 4 frames on the left gives 20/9 = 2, and a result of 0 becomes 1.
				switch (moveSet.advance(index)) {
					case 1:
						target = moveSet.current();
						int max = target.getFrameCount();
						if (leftSide) {
							max += 3;
						} else {
							max++;
						}
						shotInterval = (totalTicks / (max + 2));
						if (shotInterval == 0)
							shotInterval++;
						step = 0;
						hideArrows();
						break;
					case 0:
						hideArrows();
						break;
					default:
						boolean[] arrows = moveSet.getPressed();
						for (int i = 0; i < arrowSprites.length; i++) {
							arrowSprites[i].setVisible(arrows[i]);
						}
				}
				break;
			case 1:
				switch (keyCode) {
					case -59:
					case Canvas.KEY_NUM2:
						// The throttle is 50*(5-zone) ms, so 50 ms in zone 4 and 250 ms off the
						// zones. Below power 7 the gain comes from accelTable using |power|: power
						// -3 in zone 2 adds 2, giving -1. From 7 up each press adds 1, up to 14.
						int swingVal = getHitZone();
						if (System.currentTimeMillis() - lastCursorMove < 50 * (5 - swingVal))
							return;
						lastCursorMove = System.currentTimeMillis();
						if (swingMomentum < 4)
							swingMomentum++;
						if (power < 7) {
							if (swingVal > 0)
								swingVal--;
							power += accelTable[absValue(power)][swingVal];
							return;
						}
						if (power < 14) {
						power++;
						}return;
					case -62:
					case Canvas.KEY_NUM6:
						previousFrame(); break;
					case -61:
					case Canvas.KEY_NUM4:
						nextFrame(); break;
					case -60:
					case Canvas.KEY_NUM8:
						// Slowing uses a throttle twice as long, and floors power at -5 and
						// momentum at -3.
						if (System.currentTimeMillis() - lastCursorMove < 100 * (5 - getHitZone()))
							return;
						lastCursorMove = System.currentTimeMillis();
						if (power > -5) {
							power--;
						}
						if (swingMomentum > -3)
							swingMomentum--;
						break;
					case Canvas.KEY_POUND:
						holdMode = !holdMode;
						break;
				}
				break;
			case 3:
				// Input is ignored until the fall animation reaches its last frame.
				if (fallSprite.getFrame() == 5) {
					resetAfterFall();
					startRound();
					return;
				}
				break;
			case 4:
				stopGame();
				return;
			case 0:
		}
	}

	private void hideArrows() {
		for (int i = 0; i < arrowSprites.length; i++)
			arrowSprites[i].setVisible(false);
		swingSprite.setVisible(false);
	}

	/**
	 * Arrow sprites are 8 pixels wide, 6 tall for up and down and 5 for left and right. fallSprite
	 * is built once per screen with 6 frames of 32x26, and exceptions are swallowed.
	 */
	private void loadSprites() {
		try {
			moveSet = game.moveSet;
			ResourceImage af = new ResourceImage("images/af.rim");
			ResourceImage afm = new ResourceImage("images/afm.rim");
            swingSprite = new Sprite(af.getData(), 0, 16, 16, afm.getData(), 0, 1);
			swingSprite.setVisible(false);
			swingSprite.setPosition(0, 0);
			spriteManager.addObject(swingSprite);

			for (int i = 0; i < arrowSprites.length; i++) {
				String name = "images/a" + i + ".rim";
				String nameM = "images/a" + i + "m.rim";
				ResourceImage ra = new ResourceImage(name);
				ResourceImage ram = new ResourceImage(nameM);
				arrowSprites[i] = new Sprite(ra.getData(), 0, 8, 6-i%2,
											ram.getData(), 0, 1);
				spriteManager.addObject(arrowSprites[i]);
				arrowSprites[i].setPosition(arrowPositions[i][0], arrowPositions[i][1]);
				arrowSprites[i].setVisible(false);
			}
			if (fallSprite == null) {
				ResourceImage fs = new ResourceImage("images/gos.rim");
				ResourceImage fsm = new ResourceImage("images/gos_m.rim");
				fallSprite = new Sprite(fs.getData(), 
										0, 32, 26,
										fsm.getData(),
										0, 6);
			}
			spriteManager.addObject(fallSprite);
			fallSprite.setVisible(false);
		} catch (Exception e) {}
	}
	void onReady() {
	}
	void removePlayerSprite() {
		spriteManager.deleteObject(playerSprite);
	}

	public void hideCursorSprites() {
		leftCursor.setVisible(false);
		rightCursor.setVisible(false);
	}
	/**
	 * Adds the side's sprite to the manager hidden at 0,0; removePlayerSprite takes it out again
	 * after each jump. Any failure exits the application.
	 */
	void showPlayerSprite() {
		hideCursorSprites();
		try {
			if (leftSide) {
				playerSprite = moveSet.leftSprite;
			} else {
				playerSprite = moveSet.rightSprite;
			}
			spriteManager.addObject(playerSprite);
			playerSprite.setVisible(false);
			playerSprite.setPosition(0, 0);				
		} catch (Exception e) {
			System.exit(0);
		}
	}
	/**
	 * Only flips the loop's flag; the null check covers calls made before the loop exists.
	 */
	void pauseRendering()
	{
		if (loop == null) return;
		loop.paused = true;
	}
	void resumeRendering()
	{		
		if (loop == null) return;
		loop.paused = false;
	}
	/**
	 * Removes this screen's sprites from the shared static manager but only hides the static
	 * cursors, which loadImages adds once and later screens reuse. Clearing loop.running comes
	 * last, after the melody stops.
	 */
	public void stopGame() {
		
		if (target != null && spriteManager != null)
			target.detach(spriteManager);
		target = null;
		if (swingSprite != null)
			swingSprite.setVisible(false);
		if (arrowSprites != null) {
			for (int i = 0; i < arrowSprites.length; i++) {
				arrowSprites[i].setVisible(false);
				spriteManager.deleteObject(arrowSprites[i]);
			}
		}
		if (rightCursor != null)
			rightCursor.setVisible(false);
		if (leftCursor != null)
			leftCursor.setVisible(false);
		if (fallSprite != null)
			fallSprite.setVisible(false);
		if (playerSprite != null)
			playerSprite.setVisible(false);
		spriteManager.deleteObject(swingSprite);
		spriteManager.deleteObject(fallSprite);
		// playerSprite is one of these two; each shot may have added the other
		spriteManager.deleteObject(moveSet.leftSprite);
		spriteManager.deleteObject(moveSet.rightSprite);
		Melody.stop();
		if (loop != null)
			loop.running = false;
	}
}
