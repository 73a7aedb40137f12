package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, once for each test class, and drives it as a
 * player would: by key codes, waiting for what the game's own code computes.
 */
public abstract class GameDriver {
	static GameCanvas game;
	// The logo shown when the canvas was first seen.
	static int firstLogo = -1;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "640", "360", "--rms", "memory",
				"--appclassloader", "system", "src.GameMidlet" });
		for (int i = 0; i < 100 && game == null; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
				game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
				firstLogo = game.logo.frame;
			}
			Thread.sleep(50);
		}
	}

	// Waits until the condition holds, at most the given milliseconds.
	static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	// Presses and releases a key, then lets the game take it in.
	static void key(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		Thread.sleep(100);
		game.keyReleased(keyCode);
		Thread.sleep(200);
	}

	// Presses select until the scripts, pages and notices are through and the map is live.
	static void playThrough() throws Exception {
		for (int i = 0; i < 40 && !(game.gameState == 3 && !game.stage.running && !game.itemMenu.hintVisible); i++) {
			key(FIRE);
		}
	}

	// Holds a direction until the condition holds.
	static void walk(int keyCode, java.util.concurrent.Callable<Boolean> until) throws Exception {
		game.keyPressed(keyCode);
		boolean reached = waitFor(10000, until);
		game.keyReleased(keyCode);
		Thread.sleep(200);
		assertTrue("walked there", reached);
	}

	// Walks on map 45 to tile (c, r) by column 8, which no one blocks: across, along it, across.
	static void goTo(int c, int r) throws Exception {
		walkTo(RIGHT, LEFT, () -> (int) leader().posX, 8 * 24);
		walkTo(DOWN, UP, () -> (int) leader().baseY, r * 24);
		walkTo(RIGHT, LEFT, () -> (int) leader().posX, c * 24);
	}

	static void walkTo(int more, int less, java.util.concurrent.Callable<Integer> at, int to) throws Exception {
		if (at.call() < to) {
			walk(more, () -> at.call() >= to);
		} else if (at.call() > to) {
			walk(less, () -> at.call() <= to);
		}
	}

	// Moves the title's cursor to the option and takes it.
	static void select(int option) throws Exception {
		for (int i = 0; i < 6 && game.menuScreen.options[game.menuScreen.selectedIndex] != option; i++) {
			key(RIGHT);
		}
		assertEquals("the option is offered", option, game.menuScreen.options[game.menuScreen.selectedIndex]);
		key(FIRE);
	}

	static PlayerSprite leader() {
		return game.gameMap.heroes[0];
	}

	// The notice shown, or null.
	static String notice() throws Exception {
		return game.itemMenu.hintVisible ? String.join("", (String[]) field(game.itemMenu, "hintLines")) : null;
	}

	// A private field of the game's.
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// How many of the item the bag holds.
	static int count(int item) {
		int n = 0;
		for (byte[] slot : game.itemMenu.actionTargets) {
			n += slot[0] == item ? slot[1] : 0;
		}
		return n;
	}

	// Key codes: the soft keys, fire and the arrows.
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
}
