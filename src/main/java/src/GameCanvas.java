package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: owns every part of the game, runs the game thread and draws the current
 * state into the 360x360 game area, which stands at x = 140 of the 640x360 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// Milliseconds a frame lasts.
	private static final int FRAME_TIME = 80;
	// Frames each logo stays on the screen.
	private static final int LOGO_FRAMES = 25;

	// The game font: wrapText and measureText are static, so it is too.
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	GameMidlet midlet;
	LogoLoader logo;
	Graphics graphics;
	BattleScene gameMap;
	BattleStage stage;
	Camera camera;
	ItemMenu itemMenu;
	ShopMenu shopMenu;
	MenuScreen menuScreen;
	MidiPlayer midi;
	// The save game, records 1 to 10.
	RecordStore dataStore;
	// Purchases.
	RecordStore smsStore;

	/**
	 * 0 logo, 1 title, 3 the live scene (the opening, the map or a battle, as sceneMode says),
	 * 4 loading, 10 text page, 11 dialogue, 12 ItemMenu, 13 map select, 15 help, 16 volume,
	 * 17 SMS mall, 18 lottery wheel. Setting 2 returns to the map.
	 */
	byte gameState;
	byte previousState;
	// The scene mode resetState applies: 2 map, 3 battle.
	byte sceneMode;
	byte pendingAction;
	// 1: the player's unit takes no movement input.
	byte controlMode;
	int frameCount;
	boolean flashActive;
	int flashTimer;
	boolean overlayShown;
	private int overlayColor;

	// Text colours: #n in a string switches to colorPalette[n].
	int[] colorPalette = { 0x000000, 0xFFFFFF, 0xFF0000, 0x606060, 0x00A000, 0x2080FF, 0xB040FF,
			0x808080, 0xFFFFFF, 0xFFD040, 0xFF4040 };
	// UI animations: [anim][frame] = {group, ticks}.
	byte[][][] frameTable;
	// Frames spent in the current state.
	private int stateTimer;
	// The state and job of the loading screen (startLoading).
	private byte stateAfterLoad;
	private byte loadJob;
	private byte helpPage;
	private boolean running;

	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		logo = new LogoLoader(this);
		dataStore = new RecordStore("save");
		smsStore = new RecordStore("sms");
		midi = new MidiPlayer();
		// The music starts at half volume; the volume page changes it.
		midi.volume = 2;
		gameMap = new BattleScene(this);
		stage = new BattleStage(this);
		camera = new Camera(this);
		itemMenu = new ItemMenu(this);
		shopMenu = new ShopMenu(this);
		menuScreen = new MenuScreen(this);
		loadUi();
		shopMenu.loadState();
		gameState = 0;
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			InputState.commitFrame();
			update();
			repaint();
			serviceRepaints();
			frameCount++;
			stateTimer++;
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// Input and logic of the current state.
	private void update() {
		switch (gameState) {
		case 4:
			// One frame shows the loading screen before the work starts.
			if (stateTimer > 0) {
				load();
			}
			break;
		case 0:
			// The game loads while the first logo shows; each logo then stays for a while.
			if (stateTimer == 1) {
				loadGame();
			} else if (stateTimer >= LOGO_FRAMES) {
				if (logo.frame < logo.logos.length - 1) {
					logo.frame++;
					stateTimer = 0;
				} else {
					menuScreen.loadSubMenu();
					setGameState(3);
				}
			}
			break;
		case 1:
			updateTitle();
			break;
		case 3:
			// The live scene: the opening, the map or a battle.
			if (menuScreen.screenType == 10) {
				menuScreen.update();
			} else if (pendingAction == 14) {
				// The party fell and the revive was declined: on to the safe map.
				pendingAction = 0;
				// A map script's battle was lost: that script ends with it.
				stage.running = false;
				stage.requestMapChange((byte) 14, (byte) 0);
			} else if (sceneMode == 2) {
				updateMap();
			} else {
				updateBattle();
			}
			break;
		case 10:
			if (InputState.wasPressed(327712)) {
				setGameState(2);
			}
			break;
		case 11:
			updateDialogue();
			break;
		case 12:
			itemMenu.handleInput();
			break;
		case 13:
			updateMapSelect();
			break;
		case 17:
			shopMenu.handleKey();
			break;
		case 18:
			itemMenu.handleInputMenu();
			itemMenu.updateAnimation();
			break;
		case 15:
			if (turnHelpPage()) {
				setGameState(previousState);
			}
			break;
		case 16:
			if (changeVolume()) {
				setGameState(1);
			}
			break;
		}
	}

	/**
	 * The loads nobody else does: the battle and item tables, the heroes, the units and the
	 * monsters the opening's demo fight uses.
	 */
	private void loadGame() {
		DataTables.loadQuads("/data/action.data");
		gameMap.shadowTables = DataTables.largeRecords;
		gameMap.overlayTables = DataTables.smallRecords;
		DataTables.clearQuads();
		DataTables.loadShortGrid("/data/monster.data");
		gameMap.monsterStats = DataTables.shortGrid;
		DataTables.clearShortGrid();
		DataTables.loadByteCube("/data/skill.data");
		gameMap.skillTable = DataTables.byteCube;
		DataTables.clearByteCube();
		DataTables.loadByteTable("/data/growth.data");
		gameMap.levelGrowth = DataTables.byteTable;
		DataTables.clearByteD();
		DataTables.loadStringTable("/data/item.data");
		itemMenu.itemNames = DataTables.stringTable;
		// The skill names and descriptions.
		DataTables.loadStringTable("/data/skillinfo.data");
		itemMenu.armorNames = DataTables.stringTable;
		DataTables.clearStringTable();
		// Stat ranges of the weapons and the armour that rollWeaponStats and rollStats draw from.
		DataTables.loadShortCube("/data/weaponstat.data");
		itemMenu.weaponStatRanges = DataTables.shortCube;
		DataTables.loadShortCube("/data/armorstat.data");
		itemMenu.statRanges = DataTables.shortCube;
		DataTables.clearShortCube();
		try {
			gameMap.loadPanelAssets();
			gameMap.loadHeroes();
			gameMap.loadRoles();
			gameMap.loadEffects();
			gameMap.createUnits();
			gameMap.setEncounterPool((byte) 45);
			gameMap.loadMonsterTypes();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		// The opening's demo fight stands on the battle ground of the start map.
		stage.loadSceneForMap(45);
		stage.loadVillageImages();
		stage.selectLayer(3);
		camera.setViewSize(stage.villageWidth, stage.villageHeight);
		itemMenu.loadTables();
		itemMenu.loadIconSheets();
		itemMenu.initInventory();
		// The opening's four monsters, of the start map's kinds.
		for (int i = 0; i < 4; i++) {
			int k = i % gameMap.monsterTypes.length;
			gameMap.enemyUnits[i].setup((byte) 6, gameMap.monsterTypes[k], i, gameMap.monsterImages[k], gameMap.monsterShapes[k], gameMap.monsterOffsets[k],
					gameMap.monsterMeta[k], gameMap.monsterFrames[k], gameMap.monsterFlags[k], gameMap.monsterShadows[k], gameMap.monsterOverlays[k],
					gameMap.monsterSkills[k], gameMap.stageRoleTable[gameMap.monsterTypes[k]][3], gameMap.stageRoleTable[gameMap.monsterTypes[k]][4]);
			gameMap.enemyUnits[i].setStats(gameMap.monsterStats[gameMap.enemyUnits[i].groupId]);
		}
	}

	/**
	 * The title (MenuScreen screenType 11): left and right choose among the options, select takes
	 * one; exit asks first, and its dialog answers yes with select or LSK, no with RSK.
	 */
	private void updateTitle() {
		MenuScreen menu = menuScreen;
		if (menu.dialogVisible) {
			if (InputState.wasPressed(327712)) {
				running = false;
				midi.stop();
				midlet.destroyApp(true);
			} else if (InputState.wasPressed(131072)) {
				menu.dialogVisible = false;
			}
		} else if (InputState.wasPressed(16400 | 4100)) {
			menu.selectedIndex = (byte) ((menu.selectedIndex + menu.optionCount - 1) % menu.optionCount);
		} else if (InputState.wasPressed(32832 | 8448)) {
			menu.selectedIndex = (byte) ((menu.selectedIndex + 1) % menu.optionCount);
		} else if (InputState.wasPressed(327712)) {
			// Options: 0 continue, 1 new game, 2 sound, 3 help, 4 about, 5 exit.
			switch (menu.options[menu.selectedIndex]) {
			case 0:
				startLoading(2, 9);
				break;
			case 1:
				startLoading(2, 8);
				break;
			case 2:
				setGameState(16);
				break;
			case 3:
				openHelp();
				break;
			case 4:
				openHelp();
				helpPage = (byte) (HELP.length - 1);
				break;
			case 5:
				menu.dialogLines = new String[] { "确定退出游戏吗？" };
				menu.dialogVisible = true;
				break;
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.translate(140, 0);
		g.setClip(0, 0, 360, 360);
		switch (gameState) {
		case 0:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 360, 360);
			if (logo.logos[logo.frame] != null) {
				g.drawImage(logo.logos[logo.frame], 180, 180, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 1:
			menuScreen.renderMenu();
			break;
		case 3:
			if (menuScreen.screenType == 10) {
				drawOpening();
			} else {
				drawScene();
				if (sceneMode == 3) {
					gameMap.drawPanel();
					if (gameMap.scriptPaused) {
						// A battle script's hint (opcode 8), such as the demo's "自动演示".
						drawOutlinedText(gameMap.messages[gameMap.hintIndex], 180, 80, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
					}
				}
				itemMenu.drawPanel();
			}
			break;
		case 10:
			drawTextPage();
			break;
		case 11:
			drawScene();
			drawDialogue();
			break;
		case 12:
			drawScene();
			itemMenu.render();
			break;
		case 13:
			drawMapSelect();
			break;
		case 17:
			shopMenu.draw();
			break;
		case 18:
			itemMenu.render2();
			break;
		case 4:
			fillRect(0, 0, 0, 360, 360);
			drawText("载入中……", 180, 180, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
			break;
		case 15:
			drawHelpPage();
			break;
		case 16:
			menuScreen.drawClouds();
			drawVolumeMenu();
			drawMidButton();
			drawRightButton();
			break;
		}
		g.translate(-140, 0);
	}

	/**
	 * Splits text into lines at most width pixels wide. '|' breaks the line and is dropped; a '#'
	 * and the character after it are a colour code, kept in the line at no width.
	 */
	public static String[] wrapText(String text, int width) {
		java.util.Vector lines = new java.util.Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			} else if (c == '#' && i + 1 < text.length()) {
				line.append(c).append(text.charAt(++i));
			} else {
				int w = font.charWidth(c);
				if (lineWidth + w > width && lineWidth > 0) {
					lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}
				line.append(c);
				lineWidth += w;
			}
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Width in pixels, colour codes not counted.
	public static int measureText(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '#') {
				i++;
			} else {
				width += font.charWidth(s.charAt(i));
			}
		}
		return width;
	}

	// Drawn width of a region: transforms 4-7 turn it a quarter.
	public static short drawnWidth(int transform, short w, short h) {
		return transform < 4 ? w : h;
	}

	// Drawn height of a region.
	public static short drawnHeight(int transform, short w, short h) {
		return transform < 4 ? h : w;
	}

	public void drawText(String s, int x, int y, int anchor, int color) {
		drawColoredText(s, x, y, anchor, color, color);
	}

	/**
	 * Draws s from the colour current, switching at each colour code; #0 goes back to base.
	 * Returns the colour at the end, so that a code carries on to the next line.
	 */
	private int drawColoredText(String s, int x, int y, int anchor, int base, int current) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		}
		graphics.setFont(font);
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '#') {
				String part = s.substring(start, i);
				graphics.setColor(current);
				graphics.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.stringWidth(part);
				if (i + 1 < s.length()) {
					int code = s.charAt(++i) - '0';
					current = code == 0 ? base : colorPalette[code];
				}
				start = i + 1;
			}
		}
		return current;
	}

	// Text with a one-pixel outline.
	public void drawOutlinedText(String s, int x, int y, int anchor, int color, int outline) {
		drawText(s, x - 1, y, anchor, outline);
		drawText(s, x + 1, y, anchor, outline);
		drawText(s, x, y - 1, anchor, outline);
		drawText(s, x, y + 1, anchor, outline);
		drawText(s, x, y, anchor, color);
	}

	// Lines from to to (exclusive), 24 pixels apart; a colour code carries over to the next line.
	public void drawTextLineList(String[] lines, int x, int y, int anchor, int from, int to) {
		int color = 0;
		for (int i = from; i < to; i++) {
			color = drawColoredText(lines[i], x, y + (i - from) * 24, anchor, 0, color);
		}
	}

	public void fillRect(int color, int x, int y, int w, int h) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	// Region shape[1..4] of img, turned by transform, at (x + dx, y + dy).
	public void drawSpriteAt(Image img, int dx, int dy, int anchor, int transform, int x, int y, short[] shape) {
		if (img != null) {
			graphics.drawRegion(img, shape[1], shape[2], shape[3], shape[4], transform, x + dx, y + dy, anchor);
		}
	}

	public void drawLayer(Image img, int x, int y, int anchor, int transform, short[] shape) {
		drawSpriteAt(img, 0, 0, anchor, transform, x, y, shape);
	}

	// A part of a unit facing dir: -1 mirrors it about x.
	public void drawSpriteAligned(Image img, int dx, int dy, int transform, int x, int y, int dir, short[] shape) {
		if (dir == -1) {
			dx = -dx - drawnWidth(transform, shape[3], shape[4]);
			transform = MIRRORED[transform];
		}
		drawSpriteAt(img, dx, dy, Graphics.TOP | Graphics.LEFT, transform, x, y, shape);
	}

	// Each transform followed by a mirror.
	private static final int[] MIRRORED = { 2, 3, 0, 1, 6, 7, 4, 5 };

	// Every part of frames[frame]: {shape, transform, dx, dy}.
	public void drawImageGroup(Image[] imgs, short[][] shapes, short[][][] frames, int frame, int x, int y) {
		for (int i = 0; i < frames[frame].length; i++) {
			short[] part = frames[frame][i];
			drawSpriteAt(imgs[shapes[part[0]][0]], part[2], part[3], Graphics.TOP | Graphics.LEFT, part[1], x, y, shapes[part[0]]);
		}
	}

	public void drawImageGroup(Image img, short[][] shapes, short[][][] frames, int frame, int x, int y) {
		drawImageGroup(new Image[] { img }, shapes, frames, frame, x, y);
	}

	// One shape of the UI atlas.
	public void drawSprite(int id, int x, int y, int anchor) {
		drawLayer(gameMap.frameImage, x, y, anchor, 0, gameMap.uiShapes[id]);
	}

	// One frame of the UI atlas.
	public void drawSpriteGroupAt(int group, int x, int y) {
		drawImageGroup(gameMap.frameImage, gameMap.uiShapes, gameMap.uiFrames, group, x, y);
	}

	// Frame of a UI animation.
	public void drawSpriteGroup(int anim, int frame) {
		drawSpriteGroupAt(frameTable[anim][frame][0], 0, 0);
	}

	// Scroll arrow: 0 up, 1 down, 2 left, 3 right, bobbing in its direction.
	public void drawArrow(int dir, int x, int y, int anchor) {
		int bob = (frameCount >> 2) % 2 * 2;
		int w = dir < 2 ? 12 : 8;
		int h = dir < 2 ? 8 : 12;
		x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		x += dir == 2 ? -bob : dir == 3 ? bob : 0;
		y += dir == 0 ? -bob : dir == 1 ? bob : 0;
		graphics.setColor(0xFF0000);
		switch (dir) {
		case 0:
			graphics.fillTriangle(x, y + h, x + w, y + h, x + w / 2, y);
			break;
		case 1:
			graphics.fillTriangle(x, y, x + w, y, x + w / 2, y + h);
			break;
		case 2:
			graphics.fillTriangle(x + w, y, x + w, y + h, x, y + h / 2);
			break;
		default:
			graphics.fillTriangle(x, y, x, y + h, x + w, y + h / 2);
			break;
		}
	}

	// Soft-key captions at the bottom corners: confirm (left) and back (right).
	public void drawMidButton() {
		drawText("确定", 4, 358, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	public void drawRightButton() {
		drawText("返回", 356, 358, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	// The same captions in the top bar of a full window.
	public void drawTopLeftButton() {
		drawText("确定", 4, 2, Graphics.TOP | Graphics.LEFT, 0);
	}

	public void drawTopRightButton() {
		drawText("返回", 356, 2, Graphics.TOP | Graphics.RIGHT, 0);
	}

	// Background and bars of a full window.
	public void drawWindowFrame() {
		fillRect(0xF2FECF, 0, 0, 360, 360);
		fillRect(0xC4EC8B, 0, 0, 360, 25);
		fillRect(0x6B8957, 0, 25, 360, 1);
		fillRect(0xC4EC8B, 0, 26, 360, 2);
		fillRect(0xC4EC8B, 0, 332, 360, 2);
		fillRect(0x6B8957, 0, 334, 360, 1);
		fillRect(0xC4EC8B, 0, 335, 360, 25);
	}

	// The message box with yes and no buttons; the caller writes its lines at y 103 and 127.
	public void drawConfirmDialog() {
		drawSpriteGroupAt(6, 40, 100);
		drawText("是", 98, 173, Graphics.HCENTER | Graphics.VCENTER, 0);
		drawText("否", 263, 173, Graphics.HCENTER | Graphics.VCENTER, 0);
	}

	// The UI atlas that drawSprite, drawSpriteGroupAt and drawSpriteGroup draw from.
	private void loadUi() {
		DataTables.loadShortGroups("/data/ui.data");
		gameMap.uiShapes = DataTables.shortTableB;
		gameMap.uiFrames = DataTables.shortCubes;
		frameTable = gameMap.uiSeqs = DataTables.byteGroups;
		DataTables.clearSetC();
		gameMap.frameImage = DataTables.loadPrefixedImage("/ui/ui.png");
	}

	public byte[] readRecord(int id) {
		return dataStore.readRecord(id);
	}

	// The caller opens and closes dataStore around its writes.
	public void writeRecord(byte[] data, int id) {
		dataStore.writeRecord(id, data);
	}

	public void setGameState(int state) {
		previousState = gameState;
		if (state == 2) {
			// 2 returns to the map: the live scene in map mode.
			sceneMode = 2;
			resetState();
			state = 3;
		}
		gameState = (byte) state;
		stateTimer = 0;
	}

	/**
	 * Goes to state after a loading screen that runs job: 1 load the map stage.pendingAction,
	 * 4 back to the title, 5 the arena battle, 7 the opening is over, 8 a new game, 9 continue.
	 */
	public void startLoading(int state, int job) {
		stateAfterLoad = (byte) state;
		loadJob = (byte) job;
		InputState.releaseAll();
		setGameState(4);
	}

	/**
	 * The opening (MenuScreen screenType 10): the heroes walk in over the scrolling ground, each
	 * with its caption sliding in, then a demo fight; a fade covers the cuts. menu1.data's shapes
	 * 0-5 cut from uiSprites (captions, a runner, the ground tile), 6-7 from sprites (backdrop,
	 * far hill).
	 */
	private void drawOpening() {
		MenuScreen menu = menuScreen;
		short[][] shapes = menu.shapes;
		fillRect(0xA8D8F0, 0, 0, 360, 360);
		drawLayer(menu.sprites[shapes[6][0]], 0, 0, Graphics.TOP | Graphics.LEFT, 0, shapes[6]);
		drawLayer(menu.sprites[shapes[7][0]], 0, 100, Graphics.TOP | Graphics.LEFT, 0, shapes[7]);
		if (menu.sceneMode == 0) {
			for (int x = menu.scrollOffset; x < 360; x += shapes[5][3]) {
				drawLayer(menu.uiSprites[shapes[5][0]], x, 200, Graphics.TOP | Graphics.LEFT, 0, shapes[5]);
			}
			for (int i = 0; i < menu.lanes.length; i++) {
				if (menu.active[i] == 1) {
					drawLayer(menu.uiSprites[shapes[4][0]], menu.lanes[i][0], menu.lanes[i][1], Graphics.BOTTOM | Graphics.LEFT, 0, shapes[4]);
				}
			}
			for (int i = 0; i < gameMap.heroes.length; i++) {
				gameMap.heroes[i].update();
			}
		} else {
			drawBattleGround();
		}
		if (menu.captionVisible) {
			drawLayer(menu.uiSprites[shapes[menu.captionIndex][0]], 180 + menu.captionOffset, 40, Graphics.TOP | Graphics.HCENTER, 0, shapes[menu.captionIndex]);
		}
		if (menu.fading) {
			graphics.drawRGB(menu.pixelBuffer, 0, 360, 0, 0, 360, 360, true);
		}
	}

	/**
	 * Loads the map stage.pendingAction and stands the party at its entrance
	 * stage.targetEntrance (on the world map, at the zone just left; -1 leaves the party where a
	 * continued save put it): the walking map
	 * /data/m<map>.data (header {cols, rows, then {col, row, facing} per entrance}, colour, clips,
	 * layers, tile flags) and /data/s<map>.data (texts, NPCs, doors, chests, scripts). A
	 * destination of -1 is the map select: false, as state 13 then shows instead.
	 */
	private boolean loadMap() {
		int map = stage.pendingAction;
		if (map < 0) {
			stage.pendingAction = stage.currentMap;
			DataTables.loadMainTables("/data/route.data");
			stage.mapSelectPlaces = DataTables.mainGrid;
			stage.mapSelectMarks = DataTables.mainEntries;
			DataTables.clearFirstSet();
			stage.openMapSelect();
			return false;
		}
		stage.currentMap = (byte) map;
		stage.tileSize = 24;
		// How far ahead of the leader talking, chests and doors reach.
		stage.moveStep = 12;
		DataTables.loadMainTables("/data/m" + map + ".data");
		short[] header = DataTables.mainHeader;
		stage.mapBackgroundColor = DataTables.mainValue;
		stage.mapClips = DataTables.mainEntries;
		stage.animationData = DataTables.segmentTypes;
		stage.mapFrames = DataTables.segmentData;
		stage.tileFlags = DataTables.mainGrid;
		stage.mapWidth = (short) (header[0] * 24 - 1);
		stage.mapHeight = (short) (header[1] * 24 - 1);
		DataTables.clearFirstSet();
		DataTables.loadStringTables("/data/s" + map + ".data");
		stage.messages = DataTables.textStrings;
		stage.enemySpawns = DataTables.firstByteRows;
		stage.doorSpawns = DataTables.secondByteRows;
		stage.chestSpawns = DataTables.thirdByteRows;
		stage.scripts = DataTables.nestedByteRows;
		DataTables.clearSetB();
		stage.loadTileImages(map);
		stage.loadSceneForMap(map);
		stage.loadVillageImages();
		stage.loadDecorSet();
		stage.selectLayer(2);
		gameMap.loadEnemies();
		gameMap.loadChests();
		gameMap.loadDoors();
		loadMapMonsters();
		gameMap.itemTaken = false;
		int entrance = 2 + 3 * (map == 46 && stage.triggeredZone >= 0 ? stage.triggeredZone : stage.targetEntrance);
		for (int i = 0; i < gameMap.heroes.length; i++) {
			PlayerSprite hero = gameMap.heroes[i];
			// Every hero stands, those out of the party too (the opening left them walking).
			hero.setAction((byte) 0, (byte) 0, (byte) 0);
			if (hero.stateCode == 1 && stage.targetEntrance >= 0) {
				hero.setPosition(header[entrance] * 24, 0, header[entrance + 1] * 24);
				hero.direction = (byte) header[entrance + 2];
				hero.prevSpeed = 0;
				hero.prevStep = 0;
				hero.saveHistory();
			}
		}
		camera.setWorldSize(header[0] * 24, header[1] * 24);
		camera.setViewSize(stage.villageWidth, stage.villageHeight);
		stateAfterLoad = 2;
		return true;
	}

	// The current map's monster pool and the monster types it names (BattleScene.setEncounterPool).
	void loadMapMonsters() {
		gameMap.setEncounterPool(stage.currentMap);
		try {
			gameMap.loadMonsterTypes();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The map (the live scene with sceneMode 2): the leader walks while a direction is held;
	 * select talks or opens what the leader faces (gameMap.running, which the stage consumes);
	 * LSK opens the system menu and RSK the game menu. A notice closes with select.
	 */
	private void updateMap() {
		PlayerSprite hero = gameMap.heroes[0];
		if (itemMenu.hintVisible) {
			itemMenu.hideHint();
		} else if (!stage.running) {
			if (InputState.wasPressed(65536) || InputState.wasPressed(131072)) {
				itemMenu.setStage(InputState.wasPressed(65536) ? 4 : 0);
				itemMenu.reset();
				setGameState(12);
				return;
			}
			if (InputState.wasPressed(262176)) {
				gameMap.running = true;
			}
		}
		if (!stage.running) {
			int dx = InputState.isPrevDown(16400) ? -1 : InputState.isPrevDown(32832) ? 1 : 0;
			int dy = dx != 0 ? 0 : InputState.isPrevDown(4100) ? -1 : InputState.isPrevDown(8448) ? 1 : 0;
			if ((dx != 0 || dy != 0) && (hero.kind != 1 || hero.moveX != dx || hero.moveY != dy)) {
				hero.setAction((byte) 1, (byte) dx, (byte) dy);
			}
		}
		gameMap.updateMap();
		stage.update(hero);
		camera.resolveCollision(hero);
	}

	// The map through the camera: ground, chests and doors, the actors, the upper layer, notices.
	private void drawMap() {
		stage.drawBackground();
		graphics.translate(-camera.drawX, -camera.drawY);
		stage.drawLayer(0);
		for (int i = 0; i < gameMap.chests.length; i++) {
			gameMap.chests[i].update();
		}
		for (int i = 0; i < gameMap.doors.length; i++) {
			gameMap.doors[i].update();
		}
		gameMap.rebuildActorQueue();
		gameMap.updateActors(0);
		stage.drawLayer(1);
		gameMap.updateActors(1);
		graphics.translate(camera.drawX, camera.drawY);
	}

	/**
	 * The dialogue (state 11) over the scene: speaker, portrait and two lines typed out a
	 * character a frame; select shows the rest, then the next two lines, then goes back.
	 */
	private void updateDialogue() {
		ItemMenu menu = itemMenu;
		if (menu.charIndex < menu.visibleChars) {
			menu.charIndex++;
		}
		if (InputState.wasPressed(262176)) {
			if (menu.charIndex < menu.visibleChars) {
				menu.charIndex = menu.visibleChars;
			} else if (menu.cursor + 2 < menu.lines.length) {
				menu.cursor += 2;
				menu.countVisibleChars();
			} else {
				setGameState(previousState == 11 ? 3 : previousState);
			}
		}
	}

	private void drawDialogue() {
		ItemMenu menu = itemMenu;
		fillRect(0xF2FECF, 0, 260, 360, 100);
		fillRect(0x6B8957, 0, 260, 360, 2);
		if (menu.speakerPortrait >= 0) {
			drawSpriteGroupAt(13 + menu.speakerPortrait, 30, 250);
		}
		drawText(menu.speakerName, menu.speakerPortrait >= 0 ? 60 : 10, 236, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		int shown = menu.charIndex;
		for (int i = menu.cursor; i < menu.cursor + 2 && i < menu.lines.length; i++) {
			String line = menu.lines[i];
			int end = 0;
			for (; end < line.length() && shown > 0; end++) {
				if (line.charAt(end) == '#') {
					end++;
				} else {
					shown--;
				}
			}
			drawText(line.substring(0, Math.min(end, line.length())), 10, 272 + (i - menu.cursor) * 24, Graphics.TOP | Graphics.LEFT, 0);
		}
		if (menu.charIndex >= menu.visibleChars) {
			drawArrow(1, 340, 340, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// The text page (state 10): narration over a window; select goes back.
	private void drawTextPage() {
		drawWindowFrame();
		drawTextLineList(itemMenu.menuLabels, 10, 40, Graphics.TOP | Graphics.LEFT, 0, itemMenu.menuLabels.length);
		drawMidButton();
	}

	/**
	 * The map select (state 13): the places of stage.mapSelectPlaces ({map, entrance,
	 * zone}), marked on the screen by stage.mapSelectMarks ({x, y, w, h, zone}); left and right
	 * choose, select goes there, back returns to the map.
	 */
	private void updateMapSelect() {
		int count = stage.mapSelectPlaces.length;
		if (InputState.wasPressed(16400 | 4100)) {
			stage.routeIndex = (byte) ((stage.routeIndex + count - 1) % count);
		} else if (InputState.wasPressed(32832 | 8448)) {
			stage.routeIndex = (byte) ((stage.routeIndex + 1) % count);
		} else if (InputState.wasPressed(327712)) {
			byte[] route = stage.mapSelectPlaces[stage.routeIndex];
			stage.requestMapChange(route[0], route[1]);
		} else if (InputState.wasPressed(131072)) {
			setGameState(2);
		}
	}

	private void drawMapSelect() {
		drawWindowFrame();
		drawText("传送", 180, 2, Graphics.TOP | Graphics.HCENTER, 0);
		for (int i = 0; i < stage.mapSelectMarks.length; i++) {
			short[] mark = stage.mapSelectMarks[i];
			fillRect(i == stage.routeIndex ? 0xFF0000 : i == stage.hereRouteIndex ? 0x2080FF : 0x6B8957, mark[0], mark[1], mark[2], mark[3]);
			drawText(stage.mapNames[mark[4]], mark[0] + mark[2] / 2, mark[1] + mark[3] + 4, Graphics.TOP | Graphics.HCENTER, 0);
		}
		drawMidButton();
		drawRightButton();
	}

	// The live scene behind a dialogue: the map or the battle.
	private void drawScene() {
		if (sceneMode == 2) {
			drawMap();
		} else {
			drawBattleGround();
		}
	}

	/**
	 * A battle (the live scene with sceneMode 3): the leader's keys, the units and their AI; while
	 * a battle script holds the scene (paused) the units only animate, unless the script lets the
	 * fight run; the camera follows the last attacker. A notice closes with select.
	 */
	private void updateBattle() {
		BattleScene battle = gameMap;
		if (itemMenu.hintVisible) {
			itemMenu.hideHint();
		}
		battle.handleInput(battle.playerUnits[0]);
		if (battle.paused && !battle.scriptRunning) {
			battle.updateFrozen();
		} else {
			battle.updateBattle();
		}
		if (battle.paused) {
			battle.updateScript();
		}
		battle.updateKeyHeld();
		camera.follow(battle.lastAttacker);
	}

	// The battle ground (stage layer 3) and the units on it, seen through the camera.
	private void drawBattleGround() {
		if (overlayShown) {
			fillRect(overlayColor, 0, 0, 360, 360);
		} else {
			stage.drawBackground();
		}
		graphics.translate(-camera.drawX, -camera.drawY);
		stage.drawLayer(0);
		gameMap.drawUnits();
		stage.drawLayer(1);
		graphics.translate(camera.drawX, camera.drawY);
		if (flashActive) {
			// A boss falls: the screen flashes white every other frame for a while.
			if (flashTimer % 2 == 0) {
				fillRect(0xFFFFFF, 0, 0, 360, 360);
			}
			if (++flashTimer == 12) {
				resetFlash();
			}
		}
	}

	// Runs the job of the loading screen, then enters its state.
	private void load() {
		switch (loadJob) {
		case 1:
			if (!loadMap()) {
				// The map select took over (state 13).
				return;
			}
			break;
		case 5:
			// The arena: the challenge's monster types are the pool, its fight on the battle ground of the current map.
			gameMap.encounterTypes = itemMenu.pairTable[itemMenu.gridIndexes[itemMenu.currentZone][itemMenu.cursorCol + itemMenu.challengeScroll]];
			try {
				gameMap.loadMonsterTypes();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			gameMap.enterArena();
			sceneMode = 3;
			resetState();
			break;
		case 4:
		case 7:
			menuScreen.loadMenu();
			playMusic();
			break;
		case 8:
			// A new game: what the ten records hold starts as a freshly built canvas has it: a new
			// stage (the map load fills it), a new item menu (with the tables loadGame gave the old
			// one, and its own loads), the party of a new scene. The scene itself keeps its loads and
			// the units the opening set up. Then progress reset, hero 0 alone, on the start map.
			ItemMenu played = itemMenu;
			stage = new BattleStage(this);
			itemMenu = new ItemMenu(this);
			itemMenu.itemNames = played.itemNames;
			itemMenu.armorNames = played.armorNames;
			itemMenu.weaponStatRanges = played.weaponStatRanges;
			itemMenu.statRanges = played.statRanges;
			itemMenu.loadTables();
			itemMenu.loadIconSheets();
			itemMenu.initInventory();
			BattleScene start = new BattleScene(this);
			gameMap.unlockedHeroes = start.unlockedHeroes;
			gameMap.heroSlots = start.heroSlots;
			gameMap.skillBits = start.skillBits;
			gameMap.clearedMask = start.clearedMask;
			gameMap.resetProgress();
			gameMap.initHeroes();
			stage.requestMapChange((byte) 45, (byte) 0);
			loadJob = 1;
			return;
		case 9:
			// Continue: the tables a new game makes, empty bags, the ten records over them, then the
			// saved map with the party where the save put it (no entrance).
			gameMap.resetProgress();
			itemMenu.initInventory();
			dataStore.open();
			itemMenu.loadProgress();
			itemMenu.loadFirstTable();
			itemMenu.loadSecondTable();
			itemMenu.loadSaveData();
			itemMenu.loadState();
			itemMenu.loadSetup();
			itemMenu.loadParty();
			itemMenu.loadStats();
			itemMenu.loadGold();
			shopMenu.loadSpent();
			dataStore.close();
			stage.requestMapChange(stage.currentMap, (byte) -1);
			loadJob = 1;
			return;
		}
		setGameState(stateAfterLoad);
	}

	// Applies the scene mode sceneMode (2 map, 3 battle) to the stage and the camera.
	public void resetState() {
		stage.selectLayer(sceneMode);
		camera.restoreState(sceneMode);
		camera.reset();
		if (sceneMode == 2) {
			camera.centerOn(gameMap.heroes[0]);
		} else {
			// A battle begins: the first tutorial whose time has come runs. The demo (0) fights the
			// monsters it places (enemyUnits); an arena's are bossUnits, which would stall its charges.
			for (byte id = (byte) (gameMap.arenaBattle ? 1 : 0); id < 7 && !gameMap.triggerTutorial(id); id++) {
			}
		}
	}

	public void resetFlash() {
		flashActive = false;
		flashTimer = 0;
	}

	// Covers the scene with one colour until overlayShown is cleared.
	public void showOverlay(int color) {
		overlayColor = color;
		overlayShown = true;
	}

	// The volume page (system menu entry 2): MidiPlayer's volume 0 to 4.
	public void drawVolumeMenu() {
		drawSpriteGroupAt(4, 81, 64);
		drawText("音量", 180, 100, Graphics.TOP | Graphics.HCENTER, 0);
		for (int i = 0; i < 4; i++) {
			fillRect(i < midi.volume ? 0x6B8957 : 0xC4EC8B, 120 + i * 32, 160 - i * 8, 24, 30 + i * 8);
		}
		drawArrow(2, 110, 175, Graphics.VCENTER | Graphics.RIGHT);
		drawArrow(3, 250, 175, Graphics.VCENTER | Graphics.LEFT);
		drawText(midi.volume == 0 ? "关" : String.valueOf(midi.volume), 180, 220, Graphics.TOP | Graphics.HCENTER, 0);
	}

	/**
	 * Keys of the volume page (system menu entry 2, drawn by drawVolumeMenu): left and right set
	 * the volume and the music follows it; confirm or back return to the system menu.
	 */
	public void handleVolumeInput() {
		if (changeVolume()) {
			itemMenu.systemState = 0;
		}
	}

	// Left and right change the volume; true when confirm or back leave the page.
	private boolean changeVolume() {
		int volume = midi.volume;
		if (InputState.wasPressed(16400) && volume > 0) {
			volume--;
		} else if (InputState.wasPressed(32832) && volume < 4) {
			volume++;
		}
		if (volume != midi.volume) {
			midi.volume = volume;
			midi.applyVolume();
			if (volume == 0) {
				midi.stop();
			} else if (midi.player == null) {
				playMusic();
			}
		}
		return InputState.wasPressed(327712 | 131072);
	}

	// Music of the current scene, at the chosen volume.
	private void playMusic() {
		if (midi.volume > 0) {
			midi.play("/music/bgm.mid");
			midi.resume();
		}
	}

	private static final String[] HELP = {
			"方向键或2、4、6、8键：移动，选择。|5键或确定键：对话，调查，攻击，确认。|按住5键：蓄力，松开施放技能。",
			"右软键：游戏菜单。|左软键：系统菜单。|战斗中右软键：战斗菜单。|触摸屏：点击两侧的按键区。",
			"关于|西游题材的动作角色扮演游戏。" };

	// Opens the help page of the system menu (entry 3) at its first page.
	public void resetHelpPage() {
		helpPage = 0;
	}

	// The help page; left and right turn its pages.
	public void drawHelpPage() {
		drawWindowFrame();
		drawText("帮助", 180, 2, Graphics.TOP | Graphics.HCENTER, 0);
		String[] lines = wrapText(HELP[helpPage], 320);
		drawTextLineList(lines, 20, 50, Graphics.TOP | Graphics.LEFT, 0, lines.length);
		drawText((helpPage + 1) + "/" + HELP.length, 180, 300, Graphics.TOP | Graphics.HCENTER, 0);
		drawArrow(2, 150, 308, Graphics.VCENTER | Graphics.RIGHT);
		drawArrow(3, 210, 308, Graphics.VCENTER | Graphics.LEFT);
		drawRightButton();
	}

	// Keys of the help page of the system menu: back returns to the system menu.
	public void handleHelpInput() {
		if (turnHelpPage()) {
			itemMenu.systemState = 0;
		}
	}

	// Left and right turn the help pages; true when back leaves.
	private boolean turnHelpPage() {
		if (InputState.wasPressed(16400)) {
			helpPage = (byte) ((helpPage + HELP.length - 1) % HELP.length);
		} else if (InputState.wasPressed(32832)) {
			helpPage = (byte) ((helpPage + 1) % HELP.length);
		}
		return InputState.wasPressed(131072);
	}

	// The help page on its own (state 15), from the title or the game menu.
	public void openHelp() {
		resetHelpPage();
		setGameState(15);
	}

	protected void keyPressed(int keyCode) {
		InputState.press(keyCode);
	}

	protected void keyReleased(int keyCode) {
		InputState.release(keyCode);
	}

	protected void hideNotify() {
		midi.stop();
		InputState.releaseAll();
	}

	protected void showNotify() {
		if (gameState != 0) {
			playMusic();
		}
	}

	protected void pointerPressed(int x, int y) {
		InputState.pressAt(x, y, regionSet());
	}

	protected void pointerReleased(int x, int y) {
		InputState.releaseAt(x, y, regionSet());
	}

	/**
	 * InputState's touch regions for the current screen: 2 the title and its dialog, 4 a tap
	 * anywhere for dialogue and text pages, 8 the pad on the map and in battle, 3 the pad with the
	 * menu buttons, 6 nothing while the logo or the loading screen shows.
	 */
	private int regionSet() {
		switch (gameState) {
		case 0:
		case 4:
			return 6;
		case 1:
			return 2;
		case 10:
		case 11:
			return 4;
		case 2:
		case 3:
			return 8;
		default:
			return 3;
		}
	}
}
