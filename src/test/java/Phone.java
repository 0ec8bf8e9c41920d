import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless device, with file record stores under
 * user.home (set to target/ by the build), and drives it with the phone's keys as a player does.
 */
public class Phone {

	/** A new phone: no record store from an earlier run. */
	public static GameMIDlet start() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/**
	 * Starts GameMIDlet again on the same phone. Class statics are set back to what a new VM
	 * loads, so the game reads its settings from the record stores again.
	 */
	public static GameMIDlet restart() throws Exception {
		MIDletBridge.setCurrentMIDlet(null);
		MenuGameCanvas.newGameCommand = null;
		MenuGameCanvas.recordData = new byte[] {1, 1, 1};
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
		waitFor("GameMIDlet started", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && current() != null;
			}
		});
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the running MIDlet as the platform does. */
	public static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** A phone whose record store BreakoutBears holds a saved game: best and last island. */
	public static GameMIDlet startWithProgress(int best, int last) throws Exception {
		start();
		stop();
		RecordStore store = RecordStore.openRecordStore("BreakoutBears", true);
		byte[] data = {(byte) best, (byte) last};
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
		return restart();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static J2SEButton button(String name) {
		Vector all = new Vector();
		all.addAll(DeviceFactory.getDevice().getButtons());
		all.addAll(DeviceFactory.getDevice().getSoftButtons());
		for (int i = 0; i < all.size(); i++) {
			J2SEButton b = (J2SEButton) all.elementAt(i);
			if (b.getName().equals(name)) {
				return b;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Holds a phone key down for the given time. */
	public static void hold(String name, long millis) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button(name), '\0');
		Thread.sleep(millis);
		input.buttonReleased(button(name), '\0');
		Thread.sleep(60);
	}

	public static void press(String name) throws Exception {
		hold(name, 60);
	}

	/** Holds a key until the condition holds. */
	public static void holdUntil(String name, String what, Condition condition) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button(name), '\0');
		try {
			waitFor(what, condition);
		} finally {
			input.buttonReleased(button(name), '\0');
		}
		Thread.sleep(60);
	}

	/** The labels of the current list, spaces dropped. */
	public static String items() {
		List list = (List) current();
		StringBuffer labels = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			labels.append(i == 0 ? "" : "|").append(plain(list.getString(i)));
		}
		return labels.toString();
	}

	/** Picks the entry of the current list that has this label, as select does. */
	public static void choose(String label) throws Exception {
		waitFor("a list", new Condition() {
			public boolean holds() {
				return current() instanceof List;
			}
		});
		final List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (plain(list.getString(i)).equals(label)) {
				list.setSelectedIndex(i, true);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
				Thread.sleep(60);
				return;
			}
		}
		throw new AssertionError(label + " not in " + items());
	}

	/** Title and text of the current form, spaces dropped. */
	public static String text() {
		Form form = (Form) current();
		StringBuffer text = new StringBuffer(plain(form.getTitle())).append(':');
		for (int i = 0; i < form.size(); i++) {
			text.append(plain(((StringItem) form.get(i)).getText()));
		}
		return text.toString();
	}

	/** The game splits long messages with spaces; tests compare text without them. */
	public static String plain(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				out.append(text.charAt(i));
			}
		}
		return out.toString();
	}

	public static GameScreen game() throws Exception {
		return (GameScreen) field(MIDletBridge.getCurrentMIDlet(), "gameScreen");
	}

	public static Board board() throws Exception {
		return (Board) field(game(), "board");
	}

	/** Waits until island n is loaded and shown. */
	public static Board island(final int n) throws Exception {
		waitFor("island " + n, new Condition() {
			public boolean holds() throws Exception {
				return current() == game() && ((Integer) field(game(), "loadStep")).intValue() < 0
						&& board().getStartLevel() == n;
			}
		});
		return board();
	}

	/** A new phone, 开始新游戏 from the title, island 0 loaded with its opening dialog. */
	public static Board newGame() throws Exception {
		start();
		press("5");
		choose("开始新游戏");
		return island(0);
	}

	/** Pages the open dialog to its end with 5. */
	public static void endDialog() throws Exception {
		while (board().isTalking()) {
			press("5");
		}
	}

	/** Holds a direction until the active bear has stepped onto (x, y), then lets it arrive. */
	public static void walk(String key, final int x, final int y) throws Exception {
		final TileCursor bear = board().getPlayers()[board().getActivePlayer()];
		holdUntil(key, "a bear at " + x + "," + y, new Condition() {
			public boolean holds() throws Exception {
				return bear.getCellX() == x && bear.getCellY() == y;
			}
		});
		waitFor("the step to end", new Condition() {
			public boolean holds() throws Exception {
				return bear.getOffsetX() == 0 && bear.getOffsetY() == 0;
			}
		});
		Thread.sleep(60);
	}

	/** Waits for the view to end its pan to the active bear. */
	public static void waitForPan() throws Exception {
		waitFor("the pan to end", new Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) field(board(), "cameraActive")).booleanValue();
			}
		});
	}

	/** 0: the other bear becomes active; waits for the view to pan to it. */
	public static void switchBear() throws Exception {
		press("0");
		waitForPan();
	}

	/** 继续游戏 on a phone with a saved game: the last island loaded, its pan ended. */
	public static Board continueGame(int best, int last) throws Exception {
		startWithProgress(best, last);
		press("5");
		choose("继续游戏");
		island(last);
		waitForPan();
		return board();
	}

	public static Object field(Object owner, String name) throws Exception {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
