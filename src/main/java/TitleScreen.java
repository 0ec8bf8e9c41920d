/*
 * Plays timed splash images, then shows the title image, and handles the main-menu commands.
 * onTick advances a millisecond timer that drawSplash reads to choose what to draw. The menu opens
 * on any key press, and also when the timer reaches about 5 s. Menu commands either record the
 * new-game choice on the midlet and mark the screen done, or open help, high-score and about forms
 * that Back leaves through returnScreen. The sound command flips a shared setting, refreshes the
 * commands of both screens and saves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends MenuGameCanvas {
	private HallOfFameRecords hallOfFame;
	private boolean needsRedraw = true;
	private Image titleImage;
	private Form form;
	private int pendingCount;
	private int extraCount;
	private DefaultGameScreen game;
	private boolean splashDone;
	private String text;
	private boolean firstFrame;
	private boolean done;
	/**
	 * Screen to return to when Back is pressed on a form; cleared after use.
	 */
	private Displayable returnScreen;
	private int action;
	/**
	 * Milliseconds since the splash began, restarted when the logo is dropped. stopGame and
	 * skipSplash push it to 100000.
	 */
	private int timer;
	private Image logoImage;
	private int frameCount;
	/**
	 * frameCount advances once for each span of more than 20 ms.
	 */
	private int tickCounter2;
	private Image splashImage;

	public TitleScreen() {
		this.splashDone = false;
		this.firstFrame = true;
		this.timer = 0;
		this.splashImage = null;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setGame(DefaultGameScreen game) {
		this.game = game;
	}

	/**
	 * Action 1 means a new game. done makes isFinished return true.
	 */
	private void applyChoice() {
		this.midlet.setNewGame(this.action == 1);
		this.done = true;
		this.action = 0;
	}

	public void onMenuClose() {
		this.timer = 0;
	}

	/**
	 * The superclass handles the command first, then each command is matched by identity against
	 * the shared MenuGameCanvas commands. Back applies only to a form this screen opened; if that
	 * form was opened from this screen, the timer restarts.
	 */
	public synchronized void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);
		if (command == MenuGameCanvas.quitCommand) {
			super.midlet.requestQuit();

		} else if (displayable == this.form && command == MenuGameCanvas.backCommand) {
			Display display = Display.getDisplay(this.midlet);
			if (this.returnScreen == this) {
				this.timer = 0;
			}

			display.setCurrent(this.returnScreen);
			this.returnScreen = null;
			this.form = null;
		} else if (command == MenuGameCanvas.newGameCommand) {
			this.action = 1;
			this.applyChoice();
		} else if (command == MenuGameCanvas.continueCommand) {
			this.action = 2;
			this.applyChoice();
		} else if (command == MenuGameCanvas.helpCommand) {
			this.form = new Form("");
			this.form.addCommand(MenuGameCanvas.backCommand);
			this.form.setCommandListener(this);
			this.form.setTitle(this.midlet.getMessage(1));
			this.form.append(this.text);
			Display display = Display.getDisplay(this.midlet);
			this.returnScreen = display.getCurrent();
			display.setCurrent(this.form);
		} else if (command == MenuGameCanvas.highScoresCommand) {
			this.showHighScores(Display.getDisplay(this.midlet).getCurrent());
		} else if (command == MenuGameCanvas.aboutCommand) {
			this.form = new Form("");
			this.form.addCommand(MenuGameCanvas.backCommand);
			this.form.setCommandListener(this);
			this.form.setTitle(this.midlet.getMessage(11));
			this.form.append("示例中国地区独家发行" + "\n" + "www.publisher.example" + "\n" + "客服电话及邮箱：" + "\n" + "010-00000000" + "\n" + "service@publisher.example");
			Display display = Display.getDisplay(this.midlet);
			this.returnScreen = display.getCurrent();
			display.setCurrent(this.form);
		} else if (command == MenuGameCanvas.soundOnCommand || command == MenuGameCanvas.soundOffCommand) {
			// toggle the setting stored in slot 1
			MenuGameCanvas.recordData[1]++;
			// Incrementing then taking % 2 flips between values: 0 becomes 1, and 1 becomes 2 and
			// then 0.
			MenuGameCanvas.recordData[1] %= 2;
			this.updateCommands();
			this.game.updateCommands();
			this.saveSettings();
		}

	}

	/**
	 * Builds one line per hall-of-fame entry as "n. name - value", with the value formatted by the
	 * game screen's describe; only slot 0 is read. previous becomes the Back target.
	 */
	private void showHighScores(Displayable previous) {
		this.form = new Form("");
		this.form.addCommand(MenuGameCanvas.backCommand);
		this.form.setCommandListener(this);
		this.form.setTitle(this.midlet.getMessage(2));
		String listing = "";
		if (this.hallOfFame != null) {
			for (int i = 0; i < this.hallOfFame.count(); ++i) {
				listing = listing + "" + (i + 1) + ". ";
				listing = listing + this.hallOfFame.getName(0, i);
				listing = listing + " - ";
				listing = listing + this.game.describe(this.hallOfFame.getValue(0, i));
				listing = listing + "\n";
			}
		}

		this.form.append(listing);
		this.returnScreen = previous;
		Display.getDisplay(this.midlet).setCurrent(this.form);
	}

	/**
	 * A failure with either image leaves logoImage null, which skips the splash timing in onTick.
	 */
	public void init(Object obj) throws Exception {
		super.init(obj);

		try {
			this.logoImage = Image.createImage("/bmm.png");
			this.splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			e.printStackTrace();
			this.logoImage = null;
		}

	}

	public void setHallOfFame(HallOfFameRecords hallOfFame) {
		this.hallOfFame = hallOfFame;
	}

	/**
	 * The title image is loaded once and kept. If it fails to load, drawSplash returns early and
	 * nothing is painted.
	 */
	public void startGame() {
		try {
			if (this.titleImage == null) {
				this.titleImage = Image.createImage("/title.png");
			}
		} catch (Exception e) {
			;
		}

		this.action = 0;
		this.done = false;
		this.needsRedraw = true;
		super.startGame();
	}

	public void clearTimer() {
		this.timer = 0;
	}

	public void onTick(int delta, int time) {
		try {
			tickCounter2 += delta;

			if(tickCounter2>20){
				tickCounter2 = 0;
				frameCount++;
			}

			this.timer += delta;
			// splash images are shown for nine seconds
			if (this.logoImage != null) {
				this.needsRedraw = true;
				// After 9 s the logo is dropped and the timer restarts, so the next paint shows
				// the title image.
				if (this.timer > 9000) {
					this.logoImage = null;
					this.timer = 0;
				} else {
					// Setting needsRedraw above forces a repaint on every tick while the splash
					// plays.
					return;
				}
			}

			if (this.timer + delta >= 5000 && this.timer <= 5000 && !this.splashDone) {
				showMenu();
			}

			if (this.firstFrame) {
				this.firstFrame = false;
			}

			// While action is neither 1 nor 2, each tick sleeps 10 ms.
			switch (this.action) {
				case 1:
				case 2:
					break;
				default:
					Thread.sleep(10L);
			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Draws only when needsRedraw is set; showNotify and every splash tick set it.
	 */
	public void paintGame(Graphics g) {
		if (this.needsRedraw) {
			this.needsRedraw = false;
			this.drawSplash(g);		
		}

	}

	/**
	 * Centres the logo or the title in a 176x208 area placed at the screen centre. After 3 s the
	 * logo phase becomes a full black fill on colour displays and a white fill on others.
	 */
	private void drawTitle(Graphics g) {
		if (this.titleImage == null) {
			return;
		}

		int offsetX = (this.getWidth() - 176) / 2;
		int offsetY = (this.getHeight() - 208) / 2;
		if (this.logoImage != null) {
			if (this.timer >= 3000) {
				Display display = Display.getDisplay(this.midlet);
				if (display.isColor()) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}

				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			} else if (this.timer >= 1000) {
				int logoX = (176 - this.logoImage.getWidth()) / 2;
				int logoY = (208 - this.logoImage.getHeight()) / 2;
				g.drawImage(this.logoImage, offsetX + logoX, offsetY + logoY, 20);

			}

			return;
		} else {
			int titleX = offsetX + (176 - this.titleImage.getWidth()) / 2;
			int titleY = offsetY + (208 - this.titleImage.getHeight()) / 2;
			g.drawImage(this.titleImage, titleX, titleY, 20);

		}
	}

	/**
	 * Timeline while logoImage is set: nothing before 1 s, then the logo until 3 s, white until 5
	 * s, the splash image until 7 s and white until 9 s; after that comes the title image. The
	 * 176x208 area is offset to the screen centre, so a 240 px wide screen shifts it by 32.
	 */
	private void drawSplash(Graphics g) {
		if (this.titleImage == null) {
			return;
		}

		int offsetX = (this.getWidth() - 176) / 2;
		int offsetY = (this.getHeight() - 208) / 2;
		if (this.logoImage != null) {
			if (this.timer >= 7000) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			} else if (this.timer >= 5000) {
				int splashX = (176 - this.splashImage.getWidth()) / 2;
				int splashY = (208 - this.splashImage.getHeight()) / 2;
				g.drawImage(this.splashImage, offsetX + splashX, offsetY + splashY, 20);

			} else if(this.timer >= 3000) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				
			}else if (this.timer >= 1000) {
				int logoX = (176 - this.logoImage.getWidth()) / 2;
				int logoY = (208 - this.logoImage.getHeight()) / 2;
				g.drawImage(this.logoImage, offsetX + logoX, offsetY + logoY, 20);

			}
		} else {
			int titleX = offsetX + (176 - this.titleImage.getWidth()) / 2;
			int titleY = offsetY + (208 - this.titleImage.getHeight()) / 2;
			g.drawImage(this.titleImage, titleX, titleY, 20);

		}
	}

	public void onKey(int keyCode, int gameAction) {
		this.showMenu();
	}

	public void showNotify() {
		super.showNotify();
		this.needsRedraw = true;
	}

	/**
	 * Clearing the logo makes later ticks skip the splash phases and go straight to the title.
	 */
	public void stopGame() {
		super.stopGame();
		this.timer = 100000;
		this.logoImage = null;
	}

	/**
	 * Opens the high-score form with this screen as the Back target.
	 */
	public void skipSplash() {
		this.showHighScores(this);
		this.timer = 100000;
	}

	public boolean isFinished() {
		return this.done;
	}
}
