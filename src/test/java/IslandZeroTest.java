/*
 * Plays island 0 from a new game through key presses. The tests cover the opening dialog, moving,
 * turning, walls and coins, switching bears, Gary's stones, ice bridges, a one-time dialog trigger
 * and text wrapping. Each test reads the board's state and private fields to check the result. The
 * line helper reads dialog lines relative to the visible page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Island 0 played from a new game: jobs 2, 3, 4, 6, 7 and 9. */
public class IslandZeroTest {

	@Test
	public void newGameLoadsIslandZeroWithItsOpeningDialog() throws Exception {
		Board board = Phone.newGame();
		assertTrue(board.isTalking());
		assertEquals(0, ((Integer) Phone.field(Phone.game(), "level")).intValue());
		assertEquals("小丹：啊，我们这是在哪里呢？", Phone.plain(line(board, 0)));
		Phone.endDialog();
		assertEquals(0, board.getActivePlayer());
	}

	@Test
	public void bearTurnsThenStepsIsStoppedByWaterAndTakesCoins() throws Exception {
		Board board = Phone.newGame();
		Phone.endDialog();
		TileCursor dan = board.getPlayers()[0];
		// A 40 ms hold turns Dan to face down without moving him, so he stays on row 12.
		Phone.hold("2", 40);
		assertEquals(12, dan.getCellY());
		Phone.walk("2", 6, 6);
		assertEquals(9, board.getTile(6, 6));
		// Collecting the coin changes tile (6,6) to 9 and raises coinCount to 1.
		assertEquals(1, ((Integer) Phone.field(Phone.game(), "coinCount")).intValue());
		Phone.walk("4", 5, 6);
		// Holding left for 500 ms leaves Dan on column 5, because the cell beyond is water.
		Phone.hold("4", 500);
		assertEquals(5, dan.getCellX());
	}

	@Test
	public void zeroSwitchesBearAndPansToIt() throws Exception {
		final Board board = Phone.newGame();
		Phone.endDialog();
		Phone.switchBear();
		assertEquals(1, board.getActivePlayer());
		Phone.walk("8", 8, 13);
		// Only the active bear moves: Gary walks while Dan stays on row 12.
		assertEquals(12, board.getPlayers()[0].getCellY());
	}

	@Test
	public void garyPutsDownAndTakesAwayStones() throws Exception {
		final Board board = Phone.newGame();
		Phone.endDialog();
		Phone.switchBear();
		Phone.press("5");
		Phone.waitFor("a stone below Gary", new Phone.Condition() {
			public boolean holds() {
				// markers holds x,y pairs, and a -1 x marks an empty pair.
				return board.getMarkers()[0] == 8 && board.getMarkers()[1] == 13;
			}
		});
		// Waits before the second press so it counts as a separate stone action.
		Thread.sleep(400);
		Phone.press("5");
		Phone.waitFor("the stone gone", new Phone.Condition() {
			public boolean holds() {
				return board.getMarkers()[0] == -1;
			}
		});
	}

	@Test
	public void aSixthStoneTakesAwayTheOldest() throws Exception {
		final Board board = Phone.newGame();
		Phone.endDialog();
		Phone.switchBear();
		for (int x = 8; x < 14; x++) {
			Phone.press("5");
			Thread.sleep(400);
			Phone.hold("6", 40);
			Phone.walk("6", x + 1, 12);
			Phone.hold("8", 40);
		}
		int[] markers = board.getMarkers();
		// Six stones were placed at columns 8 to 13. The oldest, at 8, was removed, so pairs 0 to
		// 4 hold columns 9 to 13, and pair 5 at index 10 is empty.
		for (int i = 0; i < 5; i++) {
			assertEquals(9 + i, markers[i * 2]);
			assertEquals(13, markers[i * 2 + 1]);
		}
		assertEquals(-1, markers[10]);
	}

	@Test
	public void pushedIceBlockSlidesIntoTheDitchAndBecomesABridge() throws Exception {
		final Board board = Phone.newGame();
		Phone.endDialog();
		Phone.walk("2", 6, 8);
		Phone.walk("6", 7, 8);
		Phone.holdUntil("6", "a bridge", new Phone.Condition() {
			public boolean holds() {
				return board.getTile(9, 8) == 31;
			}
		});
		// Walking onto (9,8) shows the bridge can be crossed.
		Phone.walk("6", 9, 8);
	}

	@Test
	public void phonePlaysItsDialogOnce() throws Exception {
		final Board board = Phone.newGame();
		Phone.endDialog();
		Phone.walk("2", 6, 10);
		Phone.walk("6", 7, 10);
		assertTrue(board.isTalking());
		assertTrue(Phone.plain(line(board, 0)).startsWith("你们必须"));
		Thread.sleep(500);
		// Key 8 pages forward until the first visible line changes. Key 2 then pages back, which
		// the next wait checks.
		while (Phone.plain(line(board, 0)).startsWith("你们必须")) {
			Phone.press("8");
		}
		Phone.press("2");
		Phone.waitFor("the page before", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.plain(line(board, 0)).startsWith("你们必须");
			}
		});
		Phone.endDialog();
		Phone.walk("4", 6, 10);
		Phone.walk("6", 7, 10);
		// Stepping off the trigger cell and back again does not start the dialog a second time.
		assertFalse(board.isTalking());
	}

	@Test
	public void aWordWiderThanThePanelAfterTheFirstLineGetsALineOfItsOwn() throws Exception {
		Board board = Phone.newGame();
		String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		TextPanel dialog = (TextPanel) Phone.field(board, "dialog");
		dialog.wrapText("I " + wide, false, false, false);
		assertEquals(wide, line(board, 1));
		TextPanel result = (TextPanel) Phone.field(Phone.game(), "resultPanel");
		assertEquals(2, result.appendWrapped("I " + wide, false, false, false, 1));
		assertEquals(wide, ((String[]) Phone.field(result, "lines"))[2]);
	}

	static String line(Board board, int i) throws Exception {
		TextPanel dialog = (TextPanel) Phone.field(board, "dialog");
		// Adds topLine, so index i counts from the first line on the visible page, not from the
		// start of the text.
		int top = ((Integer) Phone.field(dialog, "topLine")).intValue();
		return ((String[]) Phone.field(dialog, "lines"))[top + i];
	}
}
