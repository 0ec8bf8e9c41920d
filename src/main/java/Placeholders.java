/**
 * Two static methods, idle and pause, both empty, so calling them does nothing.
 */
public class Placeholders {

	public static void idle() {
	}

	public static void pause() {
	}
}
