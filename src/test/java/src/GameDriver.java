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
		show();
	}

	// Waits for the game canvas the MIDlet shows (a new one when the MIDlet starts again).
	static void show() throws Exception {
		GameCanvas before = game;
		for (int i = 0; i < 100 && game == before; i++) {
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

	// From the title a new game, its arrival story played through.
	static void newGame() throws Exception {
		assertTrue("the title", waitFor(120000, () -> game.gameState == 1));
		select(1);
		assertTrue(waitFor(10000, () -> game.gameState == 11));
		playThrough();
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
		for (byte[] slot : game.itemMenu.itemBag) {
			n += slot[0] == item ? slot[1] : 0;
		}
		return n;
	}

	// Level 4, 横扫千军, strikes every monster (the first blow swung away from them) until the
	// battle is won, the heroes kept standing.
	static void sweep() throws Exception {
		BattleScene b = game.gameMap;
		// A tutorial that holds the battle goes first; its notices close with select.
		waitFor(20000, () -> {
			if (game.itemMenu.hintVisible) {
				key(FIRE);
			}
			return !b.paused;
		});
		for (int i = 0; i < 10 && game.sceneMode == 3 && game.gameState == 3; i++) {
			heal();
			faceAway();
			game.keyPressed(FIRE);
			waitFor(5000, () -> heal() && b.comboActive && (byte) field(b, "comboLevel") == 4 || game.gameState != 3);
			game.keyReleased(FIRE);
			waitFor(3000, () -> heal() && game.gameState != 3);
		}
	}

	// The heroes standing back at full HP, so that none falls while the sweep goes on.
	static boolean heal() {
		for (Fighter f : game.gameMap.playerUnits) {
			f.hp[0] = f.mode == 1 ? f.maxHp[0] : f.hp[0];
		}
		return true;
	}

	// Turns the leader away from the nearest monster.
	static void faceAway() throws Exception {
		Fighter lead = game.gameMap.playerUnits[0];
		Fighter near = nearest();
		int k = near == null || near.originX > lead.originX ? LEFT : RIGHT;
		waitFor(2000, () -> lead.weight != 5);
		game.keyPressed(k);
		waitFor(500, () -> lead.direction == (k == LEFT ? -1 : 1));
		game.keyReleased(k);
		Thread.sleep(100);
	}

	// The monster standing nearest to the leader, or null.
	static Fighter nearest() {
		Fighter lead = game.gameMap.playerUnits[0], best = null;
		for (Fighter e : game.gameMap.enemyUnits) {
			if (e.mode == 1 && !e.isDead() && (best == null || Math.abs(e.originX - lead.originX) < Math.abs(best.originX - lead.originX))) {
				best = e;
			}
		}
		return best;
	}

	// The cursor the game menu keeps between openings.
	static int menuCursor;

	// Opens the game menu and takes its entry.
	static void openMenu(int entry) throws Exception {
		key(RSK);
		assertEquals("the game menu", 0, game.itemMenu.lastAction);
		for (; menuCursor != entry; menuCursor = (menuCursor + 1) % 7) {
			key(DOWN);
		}
		key(FIRE);
	}

	// Moves the characters page's tab bar to the tab.
	static void heroTab(int tab) throws Exception {
		for (int i = 0; i < 4 && game.itemMenu.heroTab != tab; i++) {
			key(RIGHT);
		}
		assertEquals(tab, game.itemMenu.heroTab);
	}

	// Back out of pages and popups to the map.
	static void toMap() throws Exception {
		for (int i = 0; i < 10 && !(game.gameState == 3 && game.sceneMode == 2 && !game.stage.running && !game.itemMenu.hintVisible); i++) {
			key(game.gameState == 11 || game.gameState == 10 || game.itemMenu.hintVisible ? FIRE : RSK);
		}
		assertEquals("back on the map, from state " + game.gameState, 3, game.gameState);
	}

	// Key codes: the soft keys, fire and the arrows.
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
}
