/*
 * Runs the in-game screen. init reads saved progress from a record store and startGame resets the
 * per-run state. onTick then drives a step-by-step loader, feeds buffered key input to the Board
 * and runs the level-result and retry panels. The key callbacks only set pending flags
 * (pendingAction, resetPending, skipPending, restartPending), which onTick turns into
 * Board.handleInput calls; onTick, onKey, onKeyRelease and paintGame are synchronized on the
 * screen, so they never run at the same time. Level ends and game over arrive through
 * showLevelResult and showEndScreen, which fill a TextPanel that paintGame draws until it is
 * scrolled past. Progress is written as two bytes when onIdle runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends DefaultGameScreen {
	public static final int CAPACITY = 8;

	private GameLogic gameLogic;
	private Board board;
	private boolean finished;
	private boolean active;
	private Image numbersImage;
	private Image pointersImage;
	private Image blockImage;
	private Image crystalImage;
	private Image effectsImage;
	private Image player0Image;
	private Image player1Image;
	private Image playerIconsImage;
	private Image[] tileImages;
	private int score;
	private int tickAccumulator;
	private boolean boardReady;
	/**
	 * -1 means no direction is held; 0 to 3 are the direction codes passed to Board.handleInput,
	 * set by onKey and cleared by the matching key release.
	 */
	private int pendingAction;
	private boolean resetPending;
	private boolean skipPending;
	private boolean restartPending;
	/**
	 * -1 once loading is done; 0 or more while the loader runs, which also makes paintGame draw
	 * the loading bar instead of the board.
	 */
	private int loadStep;
	private int level;
	private boolean retryPending;
	private TextPanel resultPanel;
	private int coinCount;
	private boolean levelEnded;
	private int lastKey;
	private boolean endingPhase;
	/**
	 * Decides how many world entries startGame puts in the level list: bestLevel/5 + 1 of them.
	 */
	private byte bestLevel;
	private byte savedLevel;
	private boolean loadedFromSave;
	private boolean showingMenu;
	private List levelList;
	private Command levelCommand;
	private int startLevel;
	/**
	 * Shared millisecond counter: loading time while loadStep runs, then time since the result
	 * panel opened.
	 */
	private int elapsed;
	private boolean worldPicked;
	private boolean firstRun;
	volatile int visibilityCounter = 0;
	
	/**
	 * Must run before startGame, which fills levelList. The list's commands go to gameLogic. A
	 * present save record makes the screen open on the level menu and sets loadedFromSave, so
	 * resumeGame restarts at savedLevel. Any failure while reading the store resets both levels to
	 * 0.
	 */
	public void init(Object obj) throws Exception {
		super.init(obj);
		gameLogic = (GameLogic) obj;
		gameLogic.setGame(this);
		boardReady = false;
		finished = false;
		active = false;
		loadedFromSave = false;
		showingMenu = false;
		levelCommand = new Command(this.midlet.getMessage(5), Command.BACK, 2);
		levelList = new List("熊之暴走族", List.IMPLICIT);
		levelList.addCommand(levelCommand);
		levelList.setCommandListener(gameLogic);
		try {
			// record 1 holds the best reached level and the last played level
			RecordStore store = RecordStore.openRecordStore("BreakoutBears", false);

			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
				// Bytes are read in the order saveProgress writes them: best level first, then
				// saved level.
				this.bestLevel = stream.readByte();
				this.savedLevel = stream.readByte();
				stream.close();
				this.active = true;
				this.loadedFromSave = true;
				this.showingMenu = true;
			} else {
				this.bestLevel = 0;
				this.savedLevel = 0;
			}

			store.closeRecordStore();
		} catch (Exception e) {
			this.bestLevel = 0;
			this.savedLevel = 0;
		}

	}
	
	/**
	 * Rebuilds the world list when the menu is showing, then resets every per-run field. loadStep
	 * 0 restarts the loader at the next tick, and TileCursor gets 3 lives again.
	 */
	public void startGame() {
		if(showingMenu){
			if(levelList.size()>0) {
				while(levelList.size()>0) levelList.delete(0);
			}
			// One entry per world reached: bestLevel 12 gives n = 2 and entries 1 to 3.
			int n = bestLevel/5;
			for(int i=0; i<=n; i++)
				levelList.append(GameMIDlet.getHelpLine(4) + " " + (i+1), (Image)null);
		}

		this.loadStep = 0;
		this.elapsed = 0;
		this.startLevel = 0;
		this.level = 0;
		TileCursor.setLives(3);
		this.finished = false;
		this.active = true;
		this.score = 0;
		this.tickAccumulator = 0;
		this.pendingAction = -1;
		this.resetPending = false;
		this.skipPending = false;
		this.restartPending = false;
		this.coinCount = 0;
		this.levelEnded = false;
		this.lastKey = -1;
		this.retryPending = false;
		this.endingPhase = false;
		this.worldPicked = false;
		this.firstRun = true;
		super.startGame();
	}

	public void pressDown(){
		this.board.handleInput(2);		
	}
	
	/**
	 * A failing image is printed and leaves its field null; loading goes on to the next step.
	 */
	private void loadCoreImages() {
		try {
			this.numbersImage = Image.createImage("/numbers.png");
			this.pointersImage = Image.createImage("/pointers.png");
			this.blockImage = Image.createImage("/block.png");
			this.effectsImage = Image.createImage("/effects.png");
			this.crystalImage = Image.createImage("/crystal.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadPlayerImages() {
		try {
			this.player0Image = Image.createImage("/player0.png");
			this.player1Image = Image.createImage("/player1.png");
			this.playerIconsImage = Image.createImage("/playericons.png");
			this.tileImages = this.gameLogic.loadTiles(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the Board from the images loaded in the two earlier steps, plus the result panel.
	 * setTimeLeft(99999) gives a long timer until loadLevel runs at step 5.
	 */
	private void startBoard() {
		this.board = new Board(this.gameLogic, this, this.pointersImage, this.blockImage, this.crystalImage, this.effectsImage, this.player0Image, this.player1Image, this.playerIconsImage, this.tileImages);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.resultPanel = new TextPanel(font, 162, 110, this.pointersImage);
		this.board.setLevel(this.startLevel);
		this.board.setTimeLeft(99999);
		this.boardReady = true;
	}
	
	public void pauseGame() {
		super.pauseGame();
	}
	
	/**
	 * When returning from a save, startGame clears the state first and then level and startLevel
	 * are set to savedLevel; an existing board is pointed at that level too. In every case held
	 * input is dropped and handleInput(4) is queued, the same call a key release makes.
	 */
	public void resumeGame() {
		this.showingMenu = false;
		if(this.loadedFromSave){
			this.startGame();
			this.startLevel = this.level = this.savedLevel;
			this.loadedFromSave = false;
			if(this.boardReady) {
				this.board.setLevel(this.startLevel);
				this.board.setTimeLeft(99999);
			}
		}
		this.pendingAction = -1;
		this.resetPending = true;
		this.skipPending = false;
		this.restartPending = false;
		super.resumeGame();
	}
	
	/**
	 * Takes the board's start level as savedLevel and raises bestLevel to it, then switches to the
	 * menu. The bytes reach storage only through saveProgress, called by onIdle.
	 */
	public void stopGame() {
		if(this.board!=null) {
			savedLevel = (byte)this.board.getStartLevel();
		}
		if(savedLevel>bestLevel) bestLevel = savedLevel;
		this.showingMenu = true;
		super.stopGame();
	}

	public void onIdle() {
		this.saveProgress();
	}
	
	public boolean isActive() {
		return this.active;
	}

	public boolean isFinished() {
		return this.finished;
	}

	/**
	 * Ignored unless this screen is current. Keys match by key code (48 to 56 are the digits 0 to
	 * 8) or by game action. 0 requests a restart and 5 or fire requests a skip. The direction keys
	 * set pendingAction: 4/left gives 3, 6/right gives 2, 2/up gives 1, 8/down gives 0.
	 */
	public synchronized void onKey(int keyCode, int gameAction) {
		if(Display.getDisplay(this.midlet).getCurrent()!=this){
			return;
		}
		if (keyCode == 48) {
			this.restartPending = true;
		} else if (keyCode == 52 || gameAction == 2) {
			this.pendingAction = 3;
		} else if (keyCode == 54 || gameAction == 5) {
			this.pendingAction = 2;
		} else if (keyCode != 50 && gameAction != 1) {
			if (keyCode == 56 || gameAction == 6) {
				this.pendingAction = 0;
			} else if (keyCode == 53 || gameAction == 8) {
				this.skipPending = true;
			}
		} else {
			this.pendingAction = 1;
		}

	}

	/**
	 * Only the release of the key that set pendingAction clears it and queues handleInput(4).
	 * Releases are dropped while board.isTalking() is true.
	 */
	public synchronized void onKeyRelease(int keyCode, int gameAction) {
		if (this.board != null && this.board.isTalking()) {
			return;
		}

		if ((keyCode == 52 || gameAction == 2) && this.pendingAction == 3) {
			this.pendingAction = -1;
			this.resetPending = true;
		} else if ((keyCode == 54 || gameAction == 5) && this.pendingAction == 2) {
			this.pendingAction = -1;
			this.resetPending = true;
		} else if ((keyCode == 50 || gameAction == 1) && this.pendingAction == 1) {
			this.pendingAction = -1;
			this.resetPending = true;
		} else if ((keyCode == 56 || gameAction == 6) && this.pendingAction == 0) {
			this.pendingAction = -1;
			this.resetPending = true;
		}

	}

	/**
	 * Runs each game tick in this order: held direction, reset, skip, restart. A held direction is
	 * sent again every tick until it is released, except during talk, when it is sent once and
	 * cleared. A restart sends the reset code 4 before code 6.
	 */
	private void applyPendingActions() {
		int action;
		if (this.pendingAction >= 0) {
			action = this.pendingAction;
			if (this.board.isTalking()) {
				this.pendingAction = -1;
			}

			this.board.handleInput(action);
		}

		if (this.resetPending) {
			this.board.handleInput(4);
			this.resetPending = false;
		}

		if (this.skipPending) {
			this.board.handleInput(5);
			this.skipPending = false;
		}

		if (this.restartPending) {
			this.pendingAction = -1;
			this.board.handleInput(4);
			this.board.handleInput(6);
			this.restartPending = false;
		}

	}
	
	/**
	 * loadStep counts ticks. Step 1 does nothing, 2 loads core images, 3 loads player images, 4
	 * builds the board, 5 loads the level, then it is set to -1. Steps 2-4 are skipped once the
	 * board exists.
	 */
	public synchronized void onTick(int delta, int time) {
		// While the level menu is active nothing else runs; the list is kept on the display.
		if (showingMenu) {
			Display display = Display.getDisplay(this.midlet);
			if (display.getCurrent()!=levelList) display.setCurrent(levelList);
			return;
		}

		if (this.loadStep >= 0) {
			this.loadStep++;
			this.elapsed += delta;
			if (this.loadStep == 2 && !this.boardReady) {
				this.loadCoreImages();
			} else if (this.loadStep == 3 && !this.boardReady) {
				this.loadPlayerImages();
			} else if (this.loadStep == 4 && !this.boardReady) {
				this.startBoard();
			} else if (this.loadStep == 5) {
				this.board.loadLevel();
			}

			// Each step takes its own tick, so paintGame can redraw the bar between steps.
			if (this.loadStep <= 5) {
				return;
			}

			this.loadStep = -1;
			// keep the loading screen visible for at least one second
			if (this.elapsed < 1000) {
				try {
					// wait releases the screen's lock while it pauses, so key handlers can still
					// run. Loading that took 400 ms waits another 600 ms.
					this.wait((long) (1000 - this.elapsed));
				} catch (Exception e) {
					;
				}
			}
		}

		this.tickAccumulator += delta;
		// Game updates run at most every 30 ms, and the whole accumulated time is passed on: a 45
		// ms gap gives one update of 45.
		if (this.tickAccumulator < 30) {
			return;
		}
		int ticks = this.tickAccumulator;
		this.tickAccumulator = 0;
		if (!this.levelEnded && !this.retryPending) {
			// After the last level the board plays a dialog sequence. Down or skip advances it and
			// up steps back; when advanceDialog returns false the game is marked finished.
			if (this.endingPhase) {
				this.board.update(ticks);
				boolean running = true;
				if (!this.skipPending && this.pendingAction != 0) {
					if (this.pendingAction == 1) {
						this.board.previousDialog();
					}
				} else {
					running = this.board.advanceDialog();
				}
				this.skipPending = false;
				this.pendingAction = -1;
				if (!running) {
					this.markFinished();
				}
			} else {
				this.applyPendingActions();
				this.board.update(ticks);
			}
		} else {
			// result panel is shown; ignore input for the first half second
			this.elapsed += ticks;
			if (this.elapsed < 500) {
				this.skipPending = false;
				this.pendingAction = -1;
				return;
			}
			// Down or skip scrolls the panel forward and up scrolls it back; scrollDown returning
			// false means the panel is done.
			boolean panelOpen = true;
			if (!this.skipPending && this.pendingAction != 0) {
				if (this.pendingAction == 1) {
					this.resultPanel.scrollUp();
				}
			} else {
				panelOpen = this.resultPanel.scrollDown();
			}
			this.skipPending = false;
			this.pendingAction = -1;
			if (!panelOpen) {
				if (this.retryPending) {
					// Retry after game over: startGame resets the run, then the board's start
					// level and the displayed level are restored, so the same level reloads
					// through the loader.
					this.retryPending = false;
					int currentLevel = this.board.getStartLevel();
					int shownLevel = this.level;
					this.startGame();
					this.board.setLevel(currentLevel);
					this.level = shownLevel;
					this.loadStep = 0;
					this.elapsed = 0;
				} else {
					this.levelEnded = false;
					this.coinCount = 0;
					// A board start level of 29 starts the ending sequence instead of another
					// load. Otherwise the displayed level rises and loadStep 0 runs the loader
					// again.
					if (this.board.getStartLevel() == 29) {
						this.board.startSwitchSequence(-1, -1);
						this.endingPhase = true;
					} else {
						this.loadStep = 0;
						this.elapsed = 0;
						this.level++;
					}
				}
			}
		}
	}

	/**
	 * Draws the loading bar while loadStep >= 0. Otherwise it draws the board, timer, lives and
	 * dialog, with the result panel on top when a level ended or a retry is pending.
	 */
	public synchronized void paintGame(Graphics g) {
		if (this.loadStep >= 0) {
			this.drawLoadingBar(g);
		} else {
			this.board.paint(g);
			int lives = TileCursor.getLives();
			this.drawTimer(g, 4, 4, this.numbersImage, this.board.getTimeLeft());
			this.drawLives(g, 127, 4, this.numbersImage, 3, lives);
			this.board.paintDialog(g);
			if (this.retryPending||this.levelEnded) {
				this.resultPanel.paintPanel(g);
			}

		}
	}

	/**
	 * Digits come from one strip image, 11 px per glyph, with 0 at offset 0. Clipping to an 11x13
	 * window and shifting the strip left by digit*11 shows a single glyph. Time rounds to the
	 * nearest second: 65400 ms gives 65 s, drawn as 1, the glyph at offset 110, then 0 and 5. Only
	 * one minute digit is drawn.
	 */
	private void drawTimer(Graphics g, int x, int y, Image image, int timeMillis) {
		g.setClip(x, y, 13, 13);
		g.drawImage(image, x - 121, y, 20);
		int seconds = (timeMillis + 500) / 1000;
		// blink during the last ten seconds
		if (seconds <= 10 && timeMillis % 1000 > 500) {
			return;
		}

		int minutes = seconds / 60;
		int secondsOfMinute = seconds % 60;
		int minuteDigit = minutes % 10;
		int drawX = x + 15;
		g.setClip(drawX, y, 11, 13);
		g.drawImage(image, drawX - minuteDigit * 11, y, 20);
		drawX += 11;
		g.setClip(drawX, y, 11, 13);
		g.drawImage(image, drawX - 110, y, 20);
		int onesDigit = secondsOfMinute % 10;
		int tensDigit = secondsOfMinute / 10 % 10;
		drawX += 11;
		g.setClip(drawX, y, 11, 13);
		g.drawImage(image, drawX - tensDigit * 11, y, 20);
		drawX += 11;
		g.setClip(drawX, y, 11, 13);
		g.drawImage(image, drawX - onesDigit * 11, y, 20);
	}

	/**
	 * Draws count icons from right to left, 16 px apart, starting at the last slot: x 127 with 3
	 * slots starts at 159. The icon is taken from offset 134 in the number strip.
	 */
	private void drawLives(Graphics g, int x, int y, Image image, int slots, int count) {
		if (image == null) {
			return;
		}

		int drawX = x + (slots - 1) * 16;
		for (int i = 0; i < count; ++i) {
			g.setClip(drawX, y, 15, 13);
			g.drawImage(image, drawX - 134, y, 20);
			drawX -= 16;
		}

	}

	/**
	 * The bar fill grows with loadStep: on a 176 px screen the inner width is 140, so step 3 fills
	 * 70 px and step 5 fills all 140. The text is centred for a 176 px width whatever the screen
	 * size.
	 */
	private void drawLoadingBar(Graphics g) {
		g.setColor(0, 91, 121);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		int barX = 16;
		int barY = 80;
		int barHeight = 13;
		int barWidth = this.getWidth() - 2 * barX;
		g.setColor(255, 255, 255);
		g.fillRoundRect(barX, barY, barWidth, barHeight, barHeight / 4, barHeight / 4);
		g.setColor(42, 175, 235);
		int innerWidth = barWidth - 4;
		int progressWidth = (this.loadStep - 1) * innerWidth / 4;
		g.fillRoundRect(barX + 2, barY + 2, progressWidth, barHeight - 4, barHeight / 4, barHeight / 4);
		// Five levels per world: level 7 shows world 2 and stage 8.
		int world = this.level / 5 + 1;
		int stage = this.level + 1;
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(255, 255, 255);
		String text = GameMIDlet.getHelpLine(4) + " " + world + " / 6";
		int textX = (176 - font.stringWidth(text)) / 2;
		g.drawString(text, textX, barY + barHeight + 15, 20);
		text = GameMIDlet.getHelpLine(0) + " " + stage;
		textX = (176 - font.stringWidth(text)) / 2;
		g.drawString(text, textX, barY + barHeight + 15 + font.getHeight() + 4, 20);
	}

	public List getLevelList() {
		return this.levelList;
	}

	public Command getLevelCommand() {
		return this.levelCommand;
	}

	public void addCoin() {
		++this.coinCount;
	}

	/**
	 * Bonus is 1 per whole second left, 20 per coin and 20 per life. 45300 ms, 6 coins and 2 lives
	 * give 45 + 120 + 40 = 205.
	 */
	public void showLevelResult(int timeLeft) {
		// levelEnded makes onTick send input to the result panel instead of the board.
		this.levelEnded = true;
		this.elapsed = 0;
		this.board.stopDialog();
		int timeBonus = timeLeft / 1000 * 1;
		int coinBonus = this.coinCount * 20;
		int livesBonus = TileCursor.getLives() * 20;
		this.score += timeBonus + coinBonus + livesBonus;
		String[] lines = new String[5];
		lines[0] = GameMIDlet.getHelpLine(39);
		lines[1] = GameMIDlet.getHelpLine(35) + " " + timeBonus;
		lines[2] = GameMIDlet.getHelpLine(36) + " " + coinBonus;
		lines[3] = GameMIDlet.getHelpLine(37) + " " + livesBonus;
		lines[4] = GameMIDlet.getHelpLine(38) + " " + this.score;
		this.resultPanel.setMode(3);
		this.resultPanel.setLines(lines);
	}

	/**
	 * Takes the world index picked from the level list, with 5 levels per world, so world 2 starts
	 * at level 10. It switches the display back to this screen and makes isReady return true.
	 */
	public synchronized void startLevel(int world) {
		this.startLevel = 5 * world;
		this.level = 5 * world;
		Display.getDisplay(this.midlet).setCurrent(this);
		this.showingMenu = false;
		this.loadedFromSave = false;
		if (this.boardReady) {
			this.board.setLevel(this.startLevel);
			this.board.setTimeLeft(99999);
		}
		this.worldPicked = true;
	}

	/**
	 * retryPending makes onTick wait on the panel and then reload the same level. The score is
	 * entered in the hall of fame only while firstRun holds; clearFirstRun ends that, so at most
	 * one entry is made until startGame sets it again.
	 */
	public void showEndScreen(int reason) {
		this.board.stopDialog();
		this.retryPending = true;
		this.elapsed = 0;
		// Only the coin bonus is added here, not the time or lives bonus.
		this.score += this.coinCount * 20;
		boolean qualified = false;
		if (this.midlet.hallOfFame != null && this.midlet.hallOfFame.qualifies(0, this.getScore())) {
			qualified = true;
			while(isFirstRun()) {
				this.midlet.hallOfFame.addRecord(0, this.getDateString(), this.getScore());
				clearFirstRun();
			}
			try {
				this.midlet.hallOfFame.save();
			} catch (Exception e) {
				;
			}
		}

		String[] lines = new String[5];
		// Reason 0 picks one heading line and any other reason picks another.
		if (reason == 0) {
			lines[0] = GameMIDlet.getHelpLine(5);
		} else {
			lines[0] = GameMIDlet.getHelpLine(33);
		}

		if (!qualified) {
			this.resultPanel.setMode(4);
			this.resultPanel.clearLines();
			this.resultPanel.setLine(lines[0], 0);
			this.resultPanel.setLine(" ", 2);
			// appendWrapped returns a line count that places the blank line and the score line
			// after the wrapped text.
			int wrappedLines = this.resultPanel.appendWrapped(GameMIDlet.getHelpLine(34), false, false, false, 1);
			this.resultPanel.setLine(" ", 1 + wrappedLines);
			this.resultPanel.setLine(GameMIDlet.getHelpLine(40) + " " + this.score, 2 + wrappedLines);

		} else {
			this.resultPanel.setMode(4);
			this.resultPanel.clearLines();
			this.resultPanel.setLine(lines[0], 0);
			this.resultPanel.setLine(" ", 2);
			int wrappedLines = this.resultPanel.appendWrapped(GameMIDlet.getHelpLine(34), false, false, false, 1);
			this.resultPanel.setLine(" ", 1 + wrappedLines);
			this.resultPanel.setLine(GameMIDlet.getHelpLine(40) + " " + this.score, 2 + wrappedLines);
			// The only difference from the non-qualifying panel is this extra line after the
			// score.
			this.resultPanel.setLine(GameMIDlet.getHelpLine(41), 3 + wrappedLines);

		}
	}

	/**
	 * If the store cannot be opened it is deleted and recreated; if that also fails nothing is
	 * saved. Record 1 is overwritten when any record exists, otherwise the data is added as the
	 * first record. Write errors are ignored and the finally block closes the store.
	 */
	private void saveProgress() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("BreakoutBears", true);
		} catch (Exception e) {
			try {
				RecordStore.deleteRecordStore("BreakoutBears");
				store = RecordStore.openRecordStore("BreakoutBears", true);
			} catch (Exception e2) {
				return;
			}
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.bestLevel);
			out.writeByte(this.savedLevel);
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() != 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			bytes.close();
			out.close();
		} catch (Exception e) {
			;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Makes isFinished true and isActive false; the ending dialog calls this when it runs out.
	 */
	public void markFinished() {
		this.active = false;
		this.finished = true;
	}
	
	/**
	 * When the screen is hidden during play it pauses the game and, once paused, brings up the
	 * menu; the level menu is left alone.
	 */
	public void hideNotify() {
		
		if(this.started && !isPaused() && !this.showingMenu)
			this.pauseGame();
		
		if(isPaused())
			showMenu();
		
		visibilityCounter++;
		if( visibilityCounter < 100000 )
			visibilityCounter++;
		else
			visibilityCounter = 0;
		
	}

	public void showNotify() {
		
		// Like hideNotify, leaves the level menu alone: resuming would drop it.
		if (!this.showingMenu)
			resumeGame();
		visibilityCounter++;
		if( visibilityCounter > 1000 )
			visibilityCounter--;
	}	


	/**
	 * True once a world has been picked through startLevel; startGame clears it.
	 */
	public boolean isReady(){
		return worldPicked;
	}

	public int getScore(){
		return score;
	}

	/**
	 * MONTH is 0-based, hence +1. Gives d.m.yyyy without zero padding.
	 */
	public String getDateString() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		return new StringBuffer().append(day).append(".").append(month).append(".").append(year).toString();
	}

	public boolean isFirstRun(){
		return firstRun;
	}

	public void clearFirstRun() {
		firstRun = false;	
	}
}
