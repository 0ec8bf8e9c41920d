/*
 * Drives whole islands to their end through the game's public screens and reads the game's private
 * state fields. It checks the cleared, time-over and game-over panels, the retry rules and the
 * closing sequence that returns to the title. Other test classes reuse the helpers here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clearing, losing and ending islands: jobs 10, 11 and 12. */
public class FlowTest {

	/** Both bears step beside the crystal of one of the smallest islands. */
	static void clearSmallIsland(int island) throws Exception {
		Phone.island(island);
		Phone.waitForPan();
		Phone.walk("8", 5, 8);
		Phone.switchBear();
		Phone.hold("2", 40);
		Phone.walk("2", 7, 8);
		// levelEnded becomes true once both bears stand beside the crystal, which opens the result
		// panel.
		Phone.waitFor("the result panel", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) Phone.field(Phone.game(), "levelEnded")).booleanValue();
			}
		});
	}

	/** Pages the result panel on with 5 until it closes. */
	static void closePanel() throws Exception {
		Thread.sleep(500);
		// Keeps pressing 5 while either the result or the retry state is open, so one call gets
		// past panels of any length.
		while (((Boolean) Phone.field(Phone.game(), "levelEnded")).booleanValue()
				|| ((Boolean) Phone.field(Phone.game(), "retryPending")).booleanValue()) {
			Phone.press("5");
		}
	}

	static String panel() throws Exception {
		TextPanel panel = (TextPanel) Phone.field(Phone.game(), "resultPanel");
		String[] lines = (String[]) Phone.field(panel, "lines");
		StringBuffer text = new StringBuffer();
		// Stops at the first null line. For example, lines "a", "b", null give "a|b|", and a blank
		// line still adds its own bar.
		for (int i = 0; i < lines.length && lines[i] != null; i++) {
			text.append(Phone.plain(lines[i])).append('|');
		}
		return text.toString();
	}

	@Test
	public void clearedIslandShowsItsBonusesAndFiveGoesOn() throws Exception {
		Phone.continueGame(5, 5);
		clearSmallIsland(5);
		int seconds = Phone.board().getTimeLeft() / 1000;
		// The time bonus is whole seconds left, so 12345 ms gives 12. The expected total is then
		// 12 + 60, with no coins.
		assertEquals("本关通过！|时间：" + seconds + "|硬币：0|生命：60|总分：" + (seconds + 60) + "|", panel());
		closePanel();
		Phone.island(6);
	}

	@Test
	public void timeOverAfterALostLifeRetriesWithThreeLives() throws Exception {
		Board board = Phone.continueGame(2, 2);
		EnemyTest.robotHitsGary(board);
		assertEquals("时间耗光！|按“5”重试||分数：0|", HighScoreTest.timeOver());
		closePanel();
		board = Phone.island(2);
		// After the retry the island reloads with three lives, not the two that were left, and
		// Gary is back on his starting cell (8,11).
		assertEquals(3, TileCursor.getLives());
		assertEquals(8, board.getPlayers()[1].getCellX());
		assertEquals(11, board.getPlayers()[1].getCellY());
	}

	@Test
	public void robotTakingTheLastLifeEndsTheGame() throws Exception {
		Phone.continueGame(2, 2);
		Phone.hold("2", 40);
		Phone.walk("2", 10, 10);
		Phone.waitFor("the last life lost", new Phone.Condition() {
			public boolean holds() {
				return TileCursor.getLives() == 0;
			}
		});
		assertEquals("游戏结束|按“5”重试||分数：0|", HighScoreTest.endPanel());
	}

	@Test
	public void lastIslandPlaysTheClosingDialogThenTheTitleReturnsWithTheHighScores() throws Exception {
		// Progress 29 unlocks every world, so the level list shows six entries, and choosing the
		// sixth leads to islands 25 to 29.
		Phone.startWithProgress(29, 29);
		Phone.press("5");
		Phone.choose("开始新游戏");
		Phone.waitFor("the world list", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.current() == Phone.game().getLevelList();
			}
		});
		assertEquals("级别1|级别2|级别3|级别4|级别5|级别6", Phone.items());
		Phone.choose("级别6");
		// The panel is closed after each island so the next one can load; after island 29 the
		// closing dialog plays instead.
		for (int island = 25; island <= 29; island++) {
			clearSmallIsland(island);
			closePanel();
		}
		Phone.waitFor("the closing dialog", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.board().isTalking();
			}
		});
		assertTrue(Phone.plain(IslandZeroTest.line(Phone.board(), 0)).startsWith("孩子们，干得好！"));
		Phone.endDialog();
		Phone.waitFor("the high-score form", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof javax.microedition.lcdui.Form;
			}
		});
		assertTrue(Phone.text().startsWith("高分排行:1."));
		Phone.press("SOFT1");
		Phone.waitFor("the title", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof TitleScreen;
			}
		});
	}
}
