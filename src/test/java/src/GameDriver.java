package src;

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

	// Key codes: the soft keys, fire and the arrows.
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
}
