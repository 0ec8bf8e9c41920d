/*
 * Full-screen canvas that runs a frame-timed game loop and shows its own menu in place of the
 * platform command bar. Commands are kept in a Vector sorted by priority. Pressing either of two
 * soft keys copies their labels into an implicit List that is shown instead of the canvas, and a
 * selection there is forwarded to the listener set through setCommandListener. Settings bytes are
 * loaded from the "AppData" record store when the static commands are first created in init, and
 * saveSettings writes them back; byte 1 picks which sound command is listed. init needs the midlet
 * from setMidlet, and each runLoop call does one pass of timing, onTick, repaint and sleep.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * 显示操作菜单的游戏画布
 */
public class MenuGameCanvas extends FullCanvas implements CommandListener {
    /**
     * Starts true, so runLoop only sleeps until startGame or resumeGame clears it.
     */
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;
    /**
     * Every advanceTiming call adds the frame time to all five slots and then reads and zeroes one
     * slot in rotation, so the slot read holds the sum of the last five frames.
     */
    private int[] frameTimes = new int[5]; // moving average
    /**
     * Value passed to onTick as the slice time: the five-frame average, not the raw elapsed time.
     */
    private int avgFrame = 20;
    private int frameIndex;
    private int defaultStep = 20;
    private int maxStep = 500;
    /**
     * Sum of the capped frame times since initTiming; passed to onTick as the total time.
     */
    private int totalTime;
    /**
     * Static, so all instances share one set; init creates them only while newGameCommand is still
     * null.
     */
    static Command newGameCommand;
    static Command continueCommand;
    static Command helpCommand;
    static Command quitCommand;
    static Command backCommand;
    static Command aboutCommand;
    static Command soundOnCommand;
    static Command soundOffCommand;
    static Command highScoresCommand;
    static Command saveCommand;
    /**
     * Persisted as record 1 of "AppData". Byte 1 is tracked through soundShown.
     */
    static byte[] recordData = {1, 1, 1};
    /**
     * The recordData[1] value that the sound command now in the vector reflects; updateCommands
     * compares the two to detect a change.
     */
    byte soundShown ;
    static boolean continueEnabled = false;
    protected List menuList;
    /**
     * Kept in ascending priority order by addCommand; after showMenu, row i of menuList shows
     * element i.
     */
    private Vector commands;
    private Command listBackCommand;
    private Command listSelectCommand;
    /**
     * Receives the Command chosen from menuList; see commandAction.
     */
    private CommandListener listener;
    private Image softkeyImage;
    /**
     * Wall-clock time of the previous timed tick; startGame and resumeGame reset it so time spent
     * paused or stopped is not counted.
     */
    private long lastTime;
    /**
     * Counts runLoop passes; the 251st pass sleeps 50 ms instead of 1 ms and restarts the count.
     */
    private int tickCounter = 0;

    public MenuGameCanvas() {

    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Needs setMidlet first, because every label comes from midlet.getMessage; an exception from
     * Image.createImage propagates to the caller.
     */
    public void init(Object holder) throws Exception {
        listBackCommand = new Command(midlet.getMessage(5), Command.BACK, 2);
        listSelectCommand = new Command(midlet.getMessage(19), Command.OK, 1);
        menuList = new List("熊之暴走族", List.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.addCommand(listSelectCommand);
        menuList.setCommandListener(this);
        commands = new Vector();
        // A null newGameCommand means no earlier init has run, so the record store is read and the
        // commands are built only once; later instances reuse the static commands and recordData.
        if (newGameCommand == null) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
                // An empty store gets the defaults {1, 1, 1} as record 1; otherwise record 1
                // replaces recordData. On any failure the stack trace is printed and the current
                // recordData is kept.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(recordData, 0, recordData.length);
                } else {
                    recordData = recordStore.getRecord(1);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            soundShown = recordData[1];

            saveCommand = new Command(midlet.getMessage(4), Command.OK, 1);
            backCommand = new Command(midlet.getMessage(5), Command.BACK, 2);
            continueCommand = new Command(midlet.getMessage(0), Command.SCREEN, 1);
            newGameCommand = new Command(midlet.getMessage(10), Command.SCREEN, 2);
            highScoresCommand = new Command(midlet.getMessage(2), Command.SCREEN, 5);
            helpCommand = new Command(midlet.getMessage(1), Command.SCREEN, 6);
            aboutCommand = new Command(midlet.getMessage(11), Command.SCREEN, 7);
            quitCommand = new Command(midlet.getMessage(3), Command.EXIT, 8);
            // The two sound labels share message 14 and differ in message 12 or 13; both have
            // priority 3, so swapping one for the other keeps the menu position.
            soundOnCommand = new Command(midlet.getMessage(14) + midlet.getMessage(12), Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getMessage(14) + midlet.getMessage(13), Command.SCREEN, 3);
        }
        // These calls go to this class's addCommand override, which inserts into the sorted vector
        // rather than onto the platform command bar.
        addCommand(newGameCommand);
        // A value of 1 lists the "on" command; any other value lists the "off" command.
        addCommand(recordData[1] == 1 ? soundOnCommand : soundOffCommand);
        addCommand(helpCommand);
        addCommand(highScoresCommand);
        // Synced here so updateCommands sees no change until byte 1 is changed.
        soundShown = recordData[1];

        if (aboutCommand != null) {
            addCommand(aboutCommand);
        }
        addCommand(quitCommand);
        if (softkeyImage == null) {
            softkeyImage = Image.createImage("/softkey.png");
        }
    }

    public void paintGame(Graphics g) {
    }

    public void onKey(int keyCode, int gameAction) {
    }

    public void onKeyRelease(int keyCode, int gameAction) {
    }

    public void onKeyRepeat(int keyCode, int gameAction) {
    }

    /**
     * updateCommands runs first so the continue and sound entries match the current flags;
     * lastTime is set last so the first tick measures from this moment.
     */
    public void startGame() {
        updateCommands();
        started = true;
        paused = false;
        initTiming();
        lastTime = System.currentTimeMillis();
    }

    private void initTiming() {
        totalTime = 0;
        frameIndex = 0;

        // Slot j is read after j + 1 frames, so it starts at defaultStep times (4 - j): 80, 60, 40,
        // 20, 0. This primes the average as if the earlier frames took 20 ms.
        frameTimes = new int[frameTimes.length];
        for (int i = frameTimes.length - 2; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                frameTimes[j] += defaultStep;
            }
        }
        // The first advanceTiming call then reads slot 0 as 80 plus the new frame time.
        avgFrame = defaultStep;
    }

    private void advanceTiming(int elapsed) {
        // One frame counts for at most 500 ms.
        if (elapsed > maxStep) {
            elapsed = maxStep;
        }
        totalTime += elapsed;

        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += elapsed;
        }
        // Example with 30 ms frames from the primed slots {80,60,40,20,0}: the first call makes
        // them {110,90,70,50,30} and returns 110/5 = 22; the next calls return 24, 26, 28 and then
        // 30.
        int newAvg = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;

        // Wraps the index through 0 to 4.
        frameIndex = ++frameIndex % frameTimes.length;

        avgFrame = newAvg;
    }

    /**
     * Only sets the flag; runLoop then sleeps 100 ms per pass and skips timing and onTick.
     */
    public void pauseGame() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * lastTime is reset so the paused interval is not counted as frame time.
     */
    public void resumeGame() {
        paused = false;
        started = true;
        updateCommands();
        lastTime = System.currentTimeMillis();
    }

    public void stopGame() {
        started = false;
        paused = false;
    }

    public void onIdle() {
    }


    /**
     * Opens without creating, so if the store does not exist the exception is printed and nothing
     * is saved; the finally block closes the store even when setRecord fails.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            try {
                rs.setRecord(1, recordData, 0, recordData.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTick(int sliceElapsedTime, int totalRealTime) {
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFinished() {
        return true;
    }

    /**
     * Before a game starts the screen is filled black on colour displays and white otherwise; the
     * soft-key image is always drawn last, over either picture.
     */
    public void paint(Graphics g) {
        if (started) {
            paintGame(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // Resets the clip, which paintGame may have narrowed, so the soft-key image is not cut
        // off.
        g.setClip(0, 0, getWidth(), getHeight());
        // Anchored by its bottom-left corner, 2 px from the left edge and 1 px above the bottom.
        g.drawImage(softkeyImage, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Either of the first two soft keys opens the menu, and subclasses never see those keys. The
     * third soft key is passed on as key 5 with the FIRE action.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY2:
                showMenu();
                break;
            case FullCanvas.KEY_SOFTKEY3:
                onKey(Canvas.KEY_NUM5, Canvas.FIRE);
                break;
            default:
                onKey(keyCode, getGameAction(keyCode));
        }
    }

    /**
     * Releases of the menu soft keys are dropped, matching keyPressed, so onKeyRelease never
     * receives them.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY2:
                // Ignore
                break;
            case FullCanvas.KEY_SOFTKEY3:
                onKeyRelease(Canvas.KEY_NUM5, Canvas.FIRE);
                break;
            default:
                onKeyRelease(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY2:
                // Ignore
                break;
            case FullCanvas.KEY_SOFTKEY3:
                onKeyRepeat(Canvas.KEY_NUM5, Canvas.FIRE);
                break;
            default:
                onKeyRepeat(keyCode, getGameAction(keyCode));
        }
    }

    /**
     * Pauses a running game when the canvas leaves the screen; showNotify resumes it when the
     * canvas returns.
     */
    public void hideNotify() {
        if (started && !isPaused()) {
            pauseGame();
        }
    }

    public void showNotify() {
        if (started && isPaused()) {
            resumeGame();
        }
    }

    /**
     * Does one pass only, so the caller must call it repeatedly from its own thread.
     */
    public void runLoop() {
        try {
                if (!isPaused()) {
                    long currentTime = System.currentTimeMillis();
                    // Real elapsed time since the previous pass; advanceTiming caps it at 500 ms.
                    int sliceElapsed = (int) (currentTime - lastTime);
                    advanceTiming(sliceElapsed);
                    lastTime = currentTime;
                    onTick(avgFrame, totalTime);

                    // The canvas is drawn only while it is the current screen; while the menu or
                    // another screen is shown, the game keeps ticking but sleeps 100 ms per pass.
                    if (Display.getDisplay(midlet).getCurrent() == this) {
                        repaint();
                        serviceRepaints();
                    } else {
                        Thread.sleep(100);
                    }
                } else {
                    Thread.sleep(100);
                }
                // Besides the 1 ms sleep on every pass, each 251st pass sleeps 50 ms.
                tickCounter++;
                if (tickCounter > 250) {
                    Thread.sleep(50);
                    tickCounter = 0;
                } else {
                    Thread.sleep(1);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps soundOnCommand and soundOffCommand when byte 1 has changed since the last check.
     * Removing before re-adding keeps a single continueCommand in its priority position.
     */
    void updateCommands() {
        if (soundShown != recordData[1]) {
            if (soundShown == 1) {
                replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                replaceCommand(soundOffCommand, soundOnCommand);
            }
            soundShown = recordData[1];
        }
        // The remove comes first so that addCommand places continueCommand at priority 1 when it
        // is enabled.
        removeCommand(continueCommand);
        if (continueEnabled) {
            addCommand(continueCommand);
        }
    }

    /**
     * Static, so it affects every canvas; it takes effect at the next updateCommands call, which
     * startGame, resumeGame and showMenu all make.
     */
    public static void setContinueEnabled(boolean x) {
        continueEnabled = x;
    }

    /**
     * Inserts before the first command with a strictly higher priority, so equal priorities keep
     * their insertion order; a command already present is skipped. Example from init: priorities 2
     * and 3 are in place, help (6) is appended, and high scores (5) goes before help, giving 2, 3,
     * 5, 6, then 7 and 8.
     */
    public void addCommand(Command cmd) {
        if (!commands.contains(cmd)) {
            int idx = -1;
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                if (command.getPriority() > cmd.getPriority()) {
                    idx = i;
                    break;
                }
            }
            if (idx == -1) {
                commands.addElement(cmd);
            } else {
                commands.insertElementAt(cmd, idx);
            }
        }
    }

    /**
     * Matches by identity and keeps the position. If the menu rows are filled, the row with the
     * same index is relabelled so rows and vector stay aligned; if oldCmd is absent, nothing
     * changes.
     */
    public void replaceCommand(Command oldCmd, Command newCmd) {
        int idx = -1;
        for (int i = 0; i < commands.size(); i++) {
            Object obj = commands.elementAt(i);
            if (obj == oldCmd) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            commands.setElementAt(newCmd, idx);
            if (menuList.size() > 0) {
                menuList.set(idx, newCmd.getLabel(), null);
            }
        }
    }

    /**
     * A list already shown keeps its rows until showMenu rebuilds them.
     */
    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    /**
     * Overrides the Displayable method: the stored listener gets only the menu choices forwarded
     * by commandAction, with this canvas as the displayable.
     */
    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once if the menu is already showing. Otherwise the commands are refreshed and the
     * rows are rebuilt in vector order, so the selected index maps straight to a command.
     */
    public void showMenu() {
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == menuList) {
            return;
        }
        updateCommands();
        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            menuList.append(command.getLabel(), null);
        }
        display.setCurrent(menuList);
    }

    public void onMenuClose() {
    }

    /**
     * Back calls onMenuClose, returns to the canvas and empties the rows. An implicit selection or
     * the OK command forwards the highlighted command.
     */
    public void commandAction(Command cmd, Displayable dis) {
        // && binds tighter than ||, so listBackCommand and listSelectCommand are handled from any
        // displayable.
        if (dis == menuList && cmd == List.SELECT_COMMAND || cmd == listBackCommand || cmd == listSelectCommand) {
            if (cmd == listBackCommand) {
                onMenuClose();
                Display.getDisplay(midlet).setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            } else {
                // Valid because showMenu appended the rows in the same order as the vector.
                listener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
            }
        }
    }

}
