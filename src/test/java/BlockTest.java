/*
 * Checks what happens to pushed ice blocks on island 2 and island 3, each resumed from a saved
 * game. Each test steers the bear with key holds and waits on the board's object slots.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pushed ice blocks on hot floor and conveyors (job 7). */
public class BlockTest {

	static Phone.Condition noBlockLeft(final Board board) {
		return new Phone.Condition() {
			public boolean holds() throws Exception {
				int[] slots = (int[]) Phone.field(board, "objectSlots");
				// Treats objectSlots as six-int records and reads only the first int of each. A
				// non-negative value there means a block is still on the map.
				for (int s = 0; s < slots.length; s += 6) {
					if (slots[s] >= 0) {
						return false;
					}
				}
				return true;
			}
		};
	}

	@Test
	public void hotFloorMeltsAPushedBlock() throws Exception {
		Board board = Phone.continueGame(2, 2);
		Phone.walk("8", 10, 12);
		Phone.walk("4", 5, 12);
		Phone.hold("8", 40);
		Phone.walk("8", 5, 13);
		Phone.holdUntil("6", "the block melted", noBlockLeft(board));
		for (int x = 7; x <= 16; x++) {
			assertEquals(x >= 7 && x <= 10 ? 11 : 9, board.getTile(x, 13));
		}
	}

	@Test
	public void conveyorCarriesABlockRoundItsCornerIntoTheDitch() throws Exception {
		final Board board = Phone.continueGame(3, 3);
		Phone.holdUntil("6", "a bridge below the conveyor", new Phone.Condition() {
			public boolean holds() {
				return board.getTile(13, 10) == 31;
			}
		});
		Phone.waitFor("the block used up", noBlockLeft(board));
	}
}
