package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game running in MicroEmulator's headless mode, as a player would.
 */
public class GameTest {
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

	@Test
	public void logosShowOneAfterTheOther() throws Exception {
		assertTrue("the game canvas is shown", game != null);
		assertEquals(0, game.gameState);
		assertEquals(0, firstLogo);
		assertTrue(game.logo.logos[0] != null && game.logo.logos[1] != null);
		assertTrue("the second logo follows", waitFor(10000, () -> game.logo.frame == 1));
	}
}
