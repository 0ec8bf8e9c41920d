/*
 * Checks enemy units on islands 1, 2 and 4 by loading a saved game and polling a unit's cell
 * column until it reaches a given value. Each Projectile comes from a slot of one of the board's
 * SlotGroups. Other tests reuse robotHitsGary for its life-losing sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemy units on islands 1, 2 and 4 (jobs 5 and 8), reached with 继续游戏 from a saved game. */
public class EnemyTest {

	/**
	 * Compares only the column, so a row check needs a separate assertion, as the bouncer test
	 * does with its row 6.
	 */
	static Phone.Condition at(final Projectile unit, final int x) {
		return new Phone.Condition() {
			public boolean holds() {
				return unit.getCellX() == x;
			}
		};
	}

	@Test
	public void bouncerLeavesItsHoleWalksToItsEndAndTurnsBack() throws Exception {
		Board board = Phone.continueGame(1, 1);
		Projectile bouncer = board.getEnemies()[0].getSlots()[0];
		// The bouncer walks right to column 12, then back to column 7. It then starts out again,
		// so seeing column 8 shows that it turned at both ends.
		Phone.waitFor("the bouncer at its end", at(bouncer, 12));
		Phone.waitFor("the bouncer back at its hole", at(bouncer, 7));
		assertEquals(6, bouncer.getCellY());
		Phone.waitFor("the bouncer heading out again", at(bouncer, 8));
	}

	@Test
	public void shotFreezesABouncerAndItsHoleLaunchesAgainOnceTheBlockIsGone() throws Exception {
		final Board board = Phone.continueGame(1, 1);
		final Projectile bouncer = board.getEnemies()[0].getSlots()[0];
		// A 40 ms hold only turns the bear to face right; IslandZeroTest shows a short hold leaves
		// the cell unchanged.
		Phone.hold("6", 40);
		Phone.waitFor("the bouncer in range", new Phone.Condition() {
			public boolean holds() {
				// A positive offsetX means it has left column 9 and is moving right, toward the
				// shot's line.
				return bouncer.getCellX() == 9 && bouncer.getOffsetX() > 0;
			}
		});
		Phone.press("5");
		Phone.waitFor("an ice block where the bouncer was", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((int[]) Phone.field(board, "objectSlots"))[0] == 0;
			}
		});
		// The frozen bouncer is taken off the map with column -1. After five more seconds it is
		// still off, so its hole does not launch while the block remains.
		assertEquals(-1, bouncer.getCellX());
		Thread.sleep(5000);
		assertEquals(-1, bouncer.getCellX());
		// Pushing the block until tile (13,6) turns into 31 uses it up as a bridge. Once Dan walks
		// onto it, the hole launches again.
		Phone.holdUntil("6", "a bridge", new Phone.Condition() {
			public boolean holds() {
				return board.getTile(13, 6) == 31;
			}
		});
		Phone.walk("6", 13, 6);
		Phone.waitFor("the hole to launch again", at(bouncer, 8));
	}

	@Test
	public void shotAtARobotSendsItBackTowardItsEndWithAnImpact() throws Exception {
		Board board = Phone.continueGame(2, 2);
		final Projectile robot = board.getEnemies()[1].getSlots()[0];
		Phone.hold("2", 40);
		Phone.waitFor("the robot at its end", at(robot, 14));
		Phone.waitFor("the robot heading home above Dan", new Phone.Condition() {
			public boolean holds() {
				// Column 11 with offsetX at -9 or less means the robot is heading left and has
				// covered at least halfColumn (9) pixels toward column 10.
				return robot.getCellX() == 11 && robot.getOffsetX() <= -9;
			}
		});
		Phone.press("5");
		Phone.waitFor("an impact", new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) Phone.field(Phone.board().getPlayers()[0], "impactShown")).booleanValue();
			}
		});
		Phone.waitFor("the robot heading out again", new Phone.Condition() {
			public boolean holds() {
				// The assertion runs on every poll. If the robot reached column 9 or lower, it
				// walked on home, and the test fails at once instead of waiting.
				assertTrue("walked on home", robot.getCellX() >= 10);
				return robot.getCellX() == 12;
			}
		});
	}

	/** On island 2: Gary steps into the robot's way, Dan takes over, the robot walks into Gary. */
	static void robotHitsGary(Board board) throws Exception {
		Projectile robot = board.getEnemies()[1].getSlots()[0];
		Phone.waitFor("the robot at its end", at(robot, 14));
		Phone.switchBear();
		Phone.hold("2", 40);
		Phone.walk("2", 8, 10);
		// Key 0 switches control back to Dan while Gary stands in the robot's way at (8,10).
		Phone.press("0");
		Phone.waitFor("a life lost", new Phone.Condition() {
			public boolean holds() {
				return TileCursor.getLives() == 2;
			}
		});
	}

	@Test
	public void robotWalkingIntoTheOtherBearCostsALife() throws Exception {
		final Board board = Phone.continueGame(2, 2);
		robotHitsGary(board);
		// The life is taken just before the cry is written into the dialog.
		Phone.waitFor("the cry", new Phone.Condition() {
			public boolean holds() throws Exception {
				return IslandZeroTest.line(board, 0) != null;
			}
		});
		assertEquals(0, board.getActivePlayer());
		assertTrue(((Boolean) Phone.field(board, "messageShown")).booleanValue());
		assertEquals("拜托！我受伤了！", Phone.plain(IslandZeroTest.line(board, 0)));
	}

	@Test
	public void drillIsGoneAtItsFarEnd() throws Exception {
		Board board = Phone.continueGame(4, 4);
		Projectile drill = board.getEnemies()[0].getSlots()[0];
		Phone.waitFor("the drill at its end", at(drill, 14));
		// Type 33 units deactivate at their far end instead of turning back, so the column drops
		// from 14 to -1.
		Phone.waitFor("the drill gone", at(drill, -1));
	}
}
