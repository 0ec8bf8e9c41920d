/**
 * 游戏画布
 */
public class DefaultGameScreen extends MenuGameCanvas {

	public void onTick(int totalRealTime) {
	}

	public String describe(int level) {
		return "" + level;
	}

	public boolean isReady() {
		return true;
	}

	public void hideNotify() {
		// Captured before super.hideNotify() pauses the game, because afterwards isPaused() is
		// true and whether the game was running would be lost.
		boolean resume = started && !isPaused();

		super.hideNotify();

		if (resume) {
			showMenu();
		}
	}

}
