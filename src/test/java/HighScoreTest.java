/*
 * Plays a short game to its end panel, then reads the high-score form from the title menu. It
 * checks that a qualifying score is listed and survives a stop and restart, which reload the
 * record store, and that a zero score leaves the table as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The score table: jobs 11 and 13 (HallOfFameRecords as GameMIDlet joins it). */
public class HighScoreTest {

	static String timeOver() throws Exception {
		// Setting the remaining time to 100 ms runs the clock out almost at once, which opens the
		// time-over panel.
		Phone.board().setTimeLeft(100);
		return endPanel();
	}

	static String endPanel() throws Exception {
		Phone.waitFor("the end panel", new Phone.Condition() {
			public boolean holds() throws Exception {
				return FlowTest.panel().indexOf("分数：") >= 0;
			}
		});
		Thread.sleep(100);
		return FlowTest.panel();
	}

	static String highScores() throws Exception {
		Phone.press("SOFT1");
		Phone.choose("高分排行");
		MenuTest.waitForForm();
		return Phone.text();
	}

	/**
	 * Each row is the rank, the name, '-' and the value. For example, "1." + date + "-20" is a
	 * score of 20 named by the date; unfilled rows show the empty name with value 0.
	 */
	static final String EMPTY_ROWS = "2.-.-.--0\n3.-.-.--0\n4.-.-.--0\n5.-.-.--0\n6.-.-.--0\n";

	@Test
	public void scoreThatEntersTheTableIsListedAndKeptForTheNextStart() throws Exception {
		Phone.newGame();
		Phone.endDialog();
		Phone.walk("2", 6, 6);
		assertEquals("时间耗光！|按“5”重试||分数：20|新的高分记录！|", timeOver());
		String row = "1." + Phone.game().getDateString() + "-20\n";
		assertEquals("高分排行:" + row + EMPTY_ROWS, highScores());
		Phone.stop();
		Phone.restart();
		Phone.press("5");
		Phone.choose("高分排行");
		MenuTest.waitForForm();
		assertEquals("高分排行:" + row + EMPTY_ROWS, Phone.text());
	}

	@Test
	public void scoreThatDoesNotQualifyLeavesTheTable() throws Exception {
		Phone.newGame();
		Phone.endDialog();
		String panel = timeOver();
		assertTrue(panel, panel.endsWith("分数：0|"));
		// A score of 0 does not beat the empty value 0, because better compares strictly in either
		// order. Row 1 therefore stays empty.
		assertEquals("高分排行:1.-.-.--0\n" + EMPTY_ROWS, highScores());
	}
}
