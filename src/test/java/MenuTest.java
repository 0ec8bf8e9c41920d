/*
 * Drives GameMIDlet with key presses and list choices through Phone to check the title's and the
 * in-game command lists, the forms they open, pausing and resuming, and saved islands. Every test
 * begins with its own Phone start, which clears or seeds the record stores, so no test depends on
 * another's state. The wait helpers poll Phone.current() because a key press changes the screen on
 * the MIDlet's own thread, so a check made straight after a press could still see the old screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title's and the game's command lists: jobs 13 to 22. */
public class MenuTest {

	/**
	 * Waits for any Form, not one in particular; Phone.text() casts the current screen to Form, so
	 * this must come first.
	 */
	static void waitForForm() throws Exception {
		Phone.waitFor("a form", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof Form;
			}
		});
	}

	/**
	 * Same as waitForForm but for a List, which Phone.items() casts to.
	 */
	static void waitForList() throws Exception {
		Phone.waitFor("a list", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof List;
			}
		});
	}

	/**
	 * Compares by identity, so only that exact screen object satisfies it; screen is final so the
	 * anonymous class can capture it.
	 */
	static Phone.Condition showing(final Object screen) {
		return new Phone.Condition() {
			public boolean holds() {
				return Phone.current() == screen;
			}
		};
	}

	@Test
	public void highScoresHelpAndAboutFormsGoBackToTheList() throws Exception {
		Phone.start();
		Phone.press("5");
		Phone.choose("高分排行");
		waitForForm();
		// A new phone has six empty high-score rows, each with score 0, compared with spaces
		// dropped.
		assertEquals("高分排行:1.-.-.--0\n2.-.-.--0\n3.-.-.--0\n4.-.-.--0\n5.-.-.--0\n6.-.-.--0\n", Phone.text());
		Phone.press("SOFT1");
		Phone.choose("游戏指南");
		waitForForm();
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// The expected help text is built from the MIDlet's own helpTexts array, read by
		// reflection, with spaces removed just as Phone.text() removes them.
		String[] help = (String[]) Phone.field(midlet, "helpTexts");
		StringBuffer all = new StringBuffer("游戏指南:");
		for (int i = 0; i < help.length; i++) {
			all.append(Phone.plain(help[i]));
		}
		assertEquals(all.toString(), Phone.text());
		Phone.press("SOFT1");
		Phone.choose("关于");
		waitForForm();
		// Only the start of the about text is checked.
		assertTrue(Phone.text().startsWith("关于:示例中国地区独家发行"));
		Phone.press("SOFT1");
		waitForList();
	}

	@Test
	public void softKeyPausesPlayAndBackResumesIt() throws Exception {
		Phone.newGame();
		// The opening dialog is paged to its end first, so play is running when the soft key is
		// pressed.
		Phone.endDialog();
		final GameScreen game = Phone.game();
		Phone.press("SOFT1");
		waitForList();
		assertTrue(game.isPaused());
		// In play the list gains 继续游戏 at the top: seven entries against the title's six.
		assertEquals("继续游戏|开始新游戏|音效：开|高分排行|游戏指南|关于|退出", Phone.items());
		Phone.press("SOFT1");
		Phone.waitFor("play again", showing(game));
		assertFalse(game.isPaused());
		// SOFT2 in play also opens the command list, since choose waits for a List.
		Phone.press("SOFT2");
		Phone.choose("高分排行");
		waitForForm();
		Phone.press("SOFT1");
		Phone.choose("继续游戏");
		Phone.waitFor("play again", showing(game));
		assertFalse(game.isPaused());
	}

	@Test
	public void continueResumesTheSavedIsland() throws Exception {
		// continueGame fails by timeout unless island 7 is loaded and the view has ended its pan.
		Phone.continueGame(12, 7);
	}

	@Test
	public void worldListBackReturnsToTheTitle() throws Exception {
		Phone.startWithProgress(12, 7);
		Phone.press("5");
		Phone.choose("开始新游戏");
		// The world list is the game screen's own level list object, matched by identity.
		Phone.waitFor("the world list", showing(Phone.game().getLevelList()));
		assertEquals("级别1|级别2|级别3", Phone.items());
		// Back from the world list returns to the TitleScreen itself, not to its command list.
		Phone.press("SOFT1");
		Phone.waitFor("the title", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof TitleScreen;
			}
		});
	}

	@Test
	public void quittingKeepsTheIslandsForTheNextStart() throws Exception {
		Phone.continueGame(12, 3);
		Phone.press("SOFT1");
		Phone.choose("退出");
		waitForForm();
		assertEquals("更多游戏推荐:点击\"确定\"浏览更多精品百宝箱游戏,点击\"退出\"直接退出", Phone.text());
		// Record 1 of BreakoutBears holds best island then last island, in the byte layout
		// startWithProgress writes.
		RecordStore store = RecordStore.openRecordStore("BreakoutBears", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(12, saved[0]);
		assertEquals(3, saved[1]);
		final StringBuffer shown = new StringBuffer();
		// The listener is added before SOFT2 so the message that carries the page's address is
		// caught.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				shown.append(text);
			}
		});
		Phone.press("SOFT2");
		Phone.waitFor("the page's address shown", new Phone.Condition() {
			public boolean holds() {
				return shown.toString().endsWith("/mbgl/index.jsp?t=1002");
			}
		});
		Phone.press("SOFT1");
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			}
		});
		// restart keeps the record stores, so 继续游戏 must reload island 3.
		Phone.restart();
		Phone.press("5");
		Phone.choose("继续游戏");
		Phone.island(3);
	}

	@Test
	public void pauseAppAndHideNotifyPausePlayUntilResumed() throws Exception {
		Phone.newGame();
		Phone.endDialog();
		final GameScreen game = Phone.game();
		// Calls the lifecycle method the platform would call; the sleep gives the game time to see
		// the pause.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		assertTrue(game.isPaused());
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("play again", new Phone.Condition() {
			public boolean holds() {
				return !game.isPaused();
			}
		});
		// Paused and resumed before the game thread has seen the pause: that thread still ends.
		Thread loop = (Thread) Phone.field(MIDletBridge.getCurrentMIDlet(), "gameThread");
		// The thread reference is taken before this pause; join waits at most 2000 ms, and the
		// test fails if it is still alive.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		loop.join(2000);
		assertFalse(loop.isAlive());
		game.hideNotify();
		assertTrue(game.isPaused());
		waitForList();
		// showNotify resumes at once, so this is checked without waiting.
		game.showNotify();
		assertFalse(game.isPaused());
	}
}
