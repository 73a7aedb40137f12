/*
 * Drives the menu screen and a scripted scene sequence. loadMenu and renderMenu show the menu
 * animation, the scrolling clouds and the highlighted option. loadSubMenu starts the sequence:
 * runScript executes commands from script until one has to wait, and update advances the scene
 * each tick, calling runScript again once the waiting command is satisfied. In sceneMode 0 heroes
 * walk across scrolling lanes with the camera on its focus rectangle. In sceneMode 1 the active
 * BattleScene player, enemy and effect units run and the camera follows lastAttacker. When the
 * script runs out, canvas.startLoading(1, 7) takes over.
 */
package src;

import javax.microedition.lcdui.Image;

public final class MenuScreen {

	boolean fading;

	byte screenType;

	byte captionIndex;

	/**
	 * Indexed by option id taken from options, giving the frame group drawn over the finished menu
	 * animation.
	 */
	private byte[] optionFrames = new byte[] { 4, 5, 6, 7, 8, 10 };

	byte optionCount;

	byte animFrame;

	byte animTick;

	byte[] options;

	private byte waitTimer;

	private byte fadeStep;

	byte selectedIndex;

	byte subState;

	byte sceneMode;

	String[] dialogLines;

	int[] pixelBuffer;

	int savedData;

	short[][] shapes;

	private short[][][] frameData;

	private byte[][][] animData;

	boolean dialogVisible, captionVisible;

	private byte[] speed = new byte[] { 1, 1, 1, 2, 4, 4 };

	short captionOffset;

	short scrollOffset;

	Image[] sprites;

	Image[] uiSprites;

	/**
	 * Rows are {shapes row, value passed to drawSpriteAt, x, y}. x scrolls left by the matching
	 * entry of speed, so both arrays need one entry per layer.
	 */
	private short[][] clouds = new short[][] { { 0, 3, 0, -152 },
			{ 1, 3, 0, -187 }, { 1, 0, 0, 48 }, { 2, 0, 0, 80 },
			{ 3, 0, 0, 112 }, { 3, 0, 0, 135 }, };

	/**
	 * Role per player slot; command 4 skips a slot whose role is negative. Only slot 1 is ever
	 * changed, by command 3.
	 */
	private byte[] slotRoles = new byte[] { 0, -1 };

	/**
	 * Each lane is {x, y} and is live while the same index in active holds 1.
	 */
	short[][] lanes = new short[4][2];

	byte[] active = new byte[4];

	/**
	 * Starting at 20 makes the first lane appear 10 sceneMode 0 updates after construction and
	 * later ones every 30.
	 */
	private byte spawnTimer = 20;

	/**
	 * Each row is an opcode followed by its arguments. Commands 0, 1, 12 and 13 stop runScript
	 * after starting, and 15, 16 and any other unlisted opcode stop it through the default branch;
	 * update then waits on that command. The rest take effect at once. So {2, 1} and {10, 0} run
	 * in the same call, and lastAttacker is set before the first follow.
	 */
	private byte[][] script = new byte[][] { { 0, 0 }, { 14, 0 }, { 15 }, { 1, 15 },

	{ 7, 0, 0 }, { 7, 1, 0 }, { 7, 2, 0 }, { 7, 3, 0 }, { 2, 1 },

	{ 10, 0 }, { 4 }, { 5, 0, 0, 1 }, { 7, 0, 1 }, { 8, 0, 1, (byte) -1 },

	{ 6, 0, 1 }, { 1, 25 }, { 16 }, { 2, 0 }, { 1, 10 },

	{ 0, 1 }, { 14, 1 }, { 15 }, { 1, 15 }, { 2, 1 },

	{ 10, 1 }, { 3, 1 }, { 4 }, { 5, 0, 2, 1 }, { 5, 1, 3, 1 },

	{ 7, 0, 0 }, { 7, 1, 1 }, { 8, 1, 4, (byte) -1 }, { 6, 0, 2 },

	{ 6, 1, 4 }, { 1, 10 }, { 6, 1, 1 }, { 1, 15 }, { 16 }, { 2, 0 },

	{ 1, 10 }, { 0, 2 }, { 14, 2 }, { 15 }, { 1, 15 }, { 2, 1 },

	{ 3, 2 }, { 4 }, { 5, 0, 5, (byte) -1 }, { 5, 1, 6, 1 },

	{ 7, 1, 0 }, { 7, 2, 1 }, { 8, 2, 7, (byte) -1 },

	{ 11, 0, 17 }, { 9, 2, 2 }, { 1, 1 }, { 6, 1, 2 },

	{ 1, 25 }, { 6, 0, 4 }, { 1, 13 }, { 16 }, { 2, 0 }, { 1, 10 },

	{ 0, 3 }, { 14, 3 }, { 15 }, { 1, 15 }, { 2, 1 }, { 3, 3 },

	{ 4 }, { 5, 0, 8, (byte) -1 }, { 5, 1, 9, 1 },

	{ 7, 2, 0 }, { 7, 3, 1 }, { 7, 0, 1 }, { 7, 1, 1 },

	{ 8, 3, 10, (byte) -1 }, { 8, 0, 11, 1 }, { 8, 1, 12, 1 },

	{ 6, 1, 2 }, { 1, 25 }, { 16 }, { 2, 0 }, { 1, 10 }, { 12 },

	};

	private short[] heroStopX = new short[] { 170, 140, 110, 80 };

	private short[][] unitOrigins = new short[][] { { 100, 200 }, // 0
			{ 170, 200 }, // 1
			{ 100, 200 }, // 2
			{ 80, 180 }, // 3
			{ 170, 200 }, // 4
			{ 200, 200 }, // 5
			{ 30, 200 }, // 6
			{ 100, 200 }, // 7
			{ 200, 200 }, // 8
			{ 100, 200 }, // 9
			{ 140, 200 }, // 10
			{ 50, 200 }, // 11
			{ 80, 180 }, // 12
	};

	/**
	 * Index of the command update waits on. runScript pre-increments it, so -1 starts at row 0.
	 */
	private byte scriptIndex;

	GameCanvas canvas;

	public MenuScreen(GameCanvas canvas) {

		this.canvas = canvas;
	}

	/** Runs script commands until one has to wait for later updates. */
	private void runScript() {
		for (++scriptIndex; scriptIndex != script.length; ++scriptIndex) {
			switch (script[scriptIndex][0]) {

			case 0:
				canvas.gameMap.heroes[script[scriptIndex][1]].setState(1);
				return;

			case 1:

				waitTimer = script[scriptIndex][1];
				return;

			case 2:
				sceneMode = script[scriptIndex][1];
				// Mode 0 points the camera at its focus rectangle and mode 1 at its view
				// rectangle; both reset the view to 0 and stop any shake.
				switch (sceneMode) {
				case 0:
					canvas.camera.restoreState(2);
					canvas.camera.reset();
					break;
				case 1:

					canvas.camera.restoreState(3);
					canvas.camera.reset();
					break;
				}
				break;
			case 3:

				slotRoles[1] = script[scriptIndex][1];
				break;
			case 4:
				// The slot index doubles as the player unit index, so slotRoles may not be longer
				// than playerUnits.
				for (int i = 0; i < slotRoles.length; i++) {
					if (slotRoles[i] < 0) {
						continue;
					}
					canvas.gameMap.playerUnits[i].setup(
					        (byte) 0, slotRoles[i], i,
					        canvas.gameMap.roleImages[slotRoles[i]],
					        canvas.gameMap.roleShapes[slotRoles[i]],
					        canvas.gameMap.roleOffsets[slotRoles[i]],
					        canvas.gameMap.roleMeta[slotRoles[i]],
					        canvas.gameMap.roleFrames[slotRoles[i]],
					        canvas.gameMap.roleFlags[slotRoles[i]],
					        canvas.gameMap.roleShadows[slotRoles[i]],
					        canvas.gameMap.roleOverlays[slotRoles[i]],
					        canvas.gameMap.heroSkillData[slotRoles[i]],
							canvas.gameMap.stageRoleTable[slotRoles[i]][3],
							canvas.gameMap.stageRoleTable[slotRoles[i]][4]);

				}
				break;
			case 5:

				canvas.gameMap.playerUnits[script[scriptIndex][1]].setState((byte) 0,
				        (byte) 0, (byte) 0, 0);
				// The arguments are unit, unitOrigins row and direction. The row gives the first
				// and third origin coordinates.
				canvas.gameMap.playerUnits[script[scriptIndex][1]].setOrigin(
				        unitOrigins[script[scriptIndex][2]][0], 0, unitOrigins[script[scriptIndex][2]][1]);

				canvas.gameMap.playerUnits[script[scriptIndex][1]]
				        .setDirection(script[scriptIndex][3]);
				break;
			case 6:

				canvas.gameMap.playerUnits[script[scriptIndex][1]].anchorY = 0;
				// {6, unit, value}: clears anchorY and puts the player unit in state 5 with the
				// given value.
				canvas.gameMap.playerUnits[script[scriptIndex][1]].setState((byte) 5,
				        (byte) 0, (byte) 0, script[scriptIndex][2]);
				break;
			case 7:

				canvas.gameMap.enemyUnits[script[scriptIndex][1]].setMode(script[scriptIndex][2]);
				break;
			case 8:

				canvas.gameMap.enemyUnits[script[scriptIndex][1]].setState((byte) 0,
				        (byte) 0, (byte) 0, 0);
				canvas.gameMap.enemyUnits[script[scriptIndex][1]].setOrigin(
				        unitOrigins[script[scriptIndex][2]][0], 0, unitOrigins[script[scriptIndex][2]][1]);

				canvas.gameMap.enemyUnits[script[scriptIndex][1]]
				        .setDirection(script[scriptIndex][3]);
				break;
			case 9:

				canvas.gameMap.enemyUnits[script[scriptIndex][1]].anchorY = 0;
				canvas.gameMap.enemyUnits[script[scriptIndex][1]].startAction(script[scriptIndex][2]);
				break;
			case 10:

				canvas.gameMap.lastAttacker = canvas.gameMap.playerUnits[script[scriptIndex][1]];
				break;
			case 11:

				canvas.gameMap.playerUnits[script[scriptIndex][1]].setState((byte) 0,
				        (byte) 0, (byte) 0, 0);
				canvas.gameMap.playerUnits[script[scriptIndex][1]].animation = script[scriptIndex][2];
				break;

			case 12:

				// Command 12 fills the buffer with white whose top byte is 0, and command 13 with
				// 0xffffffff. update then adds or subtracts 0x11000000 on each of 15 updates,
				// which spans the whole top byte (15 × 0x11 = 0xFF).
				for (int i = 0; i < pixelBuffer.length; i++) {
					pixelBuffer[i] = 0xffffff;
				}
				fading = true;
				fadeStep = 0;
				return;
			case 13:

				for (int i = 0; i < pixelBuffer.length; i++) {
					pixelBuffer[i] = 0xffffffff;
				}
				fading = true;
				fadeStep = 0;
				return;
			case 14:

				captionIndex = script[scriptIndex][1];
				// Starts a full 360 pixels out; command 15 then slides it in.
				captionOffset = 360;
				captionVisible = true;
				break;
			default:
				return;
			}
		}
		// Reached only when the loop passes the last row, here after the closing {12} fade.
		canvas.startLoading(1, 7);
	}

	public final void loadMenu() {

		DataTables.loadShortGroups("/data/menu.data");
		shapes = DataTables.shortTableB;
		frameData = DataTables.shortCubes;
		animData = DataTables.byteGroups;
		DataTables.clearSetC();

		sprites = new Image[3];
		for (int j = 0; j < sprites.length; j++) {
			sprites[j] = DataTables.loadPrefixedImage("/ui/menu" + j + ".png");
		}

		screenType = 11;

		canvas.dataStore.open();
		savedData = canvas.dataStore.size();
		canvas.dataStore.close();
		// Option 0 is offered only when the record store is not empty.
		if (savedData == 0) {

			options = new byte[] { 1, 2, 3, 4, 5 };
			optionCount = (byte) options.length;
		} else {

			options = new byte[] { 0, 1, 2, 3, 4, 5 };

		}

		optionCount = (byte) options.length;
		selectedIndex = 0;
		animFrame = 0;
		animTick = 0;

		dialogVisible = false;
	}

	public final void renderMenu() {

		drawClouds();

		canvas.drawImageGroup(sprites, shapes, frameData,
		        animData[0][animFrame][0], 180, 310);

		// Once the last menu frame is reached, the selected option is drawn over it.
		if (animFrame == animData[0].length - 1) {

			canvas.drawImageGroup(sprites, shapes, frameData,
			        optionFrames[options[selectedIndex]], 180, 310);
		}
		if (++animTick == animData[0][animFrame][1]) {
			animTick = 0;
			// The animation holds on its last frame instead of looping.
			if (++animFrame == animData[0].length) {
				animFrame = (byte) (animData[0].length - 1);
			}
		}

		if (dialogVisible) {
			canvas.drawConfirmDialog();

			canvas.drawTextLineList(dialogLines, 180, 103, 17, 0, dialogLines.length);
		}

	}

	public final void drawClouds() {

		canvas.fillRect(0xf3f0e1, 0, 0, 360, 360);

		canvas.drawImageGroup(sprites, shapes, frameData, 0, 180, 180);

		for (int i = 0; i < clouds.length; i++) {
			// each cloud layer is drawn three times side by side, 240 pixels apart
			for (int j = 0; j < 3; j++) {
				canvas.drawSpriteAt(sprites[shapes[clouds[i][0]][0]],
				        clouds[i][2] + 240 * j, clouds[i][3], 20,
				        clouds[i][1], 0, 180, shapes[clouds[i][0]]);
			}
			// Wrapping by 240, the spacing of the copies, keeps each layer seamless. At speed 4, x
			// 0 reaches -244 after 61 steps and becomes -4.
			clouds[i][2] -= speed[i];
			if (clouds[i][2] < -240) {
				clouds[i][2] += 240;
			}
		}

	}

	public final void loadSubMenu() {

		uiSprites = new Image[2];
		for (int i = 0; i < uiSprites.length; i++) {
			uiSprites[i] = DataTables.loadPrefixedImage("/ui/menu"
					+ (i + 3) + ".png");
		}

		DataTables.loadShortGroups("/data/menu1.data");
		shapes = DataTables.shortTableB;
		DataTables.clearSetC();

		sprites = new Image[1];
		sprites[0] = DataTables.loadPrefixedImage("/ui/menu5.png");
		screenType = 10;
		sceneMode = 0;

		for (int i = 0; i < canvas.gameMap.heroes.length; i++) {
			canvas.gameMap.heroes[i].setAction((byte) 1,
			        (byte) 1, (byte) 0);
			canvas.gameMap.heroes[i].setPosition(0, 0, 200);
		}

		scriptIndex = -1;
		// One int per pixel of the 360 by 360 screen, filled by the fade commands.
		pixelBuffer = new int[360 * 360];
		runScript();
	}

	public final void update() {

		switch (sceneMode) {
		case 0:

			// Heroes with stateCode 1 advance 12 pixels per update. From x 0, a stop at 170 is
			// reached on the 15th update: 168, then 180 clamped to 170.
			for (int i = 0; i < canvas.gameMap.heroes.length; i++) {
				if (canvas.gameMap.heroes[i].stateCode == 1) {

					canvas.gameMap.heroes[i].posX += 12;
					// Clamping lands exactly on heroStopX, which command 0 waits for with ==.
					// heroStopX needs one entry per hero.
					if (canvas.gameMap.heroes[i].posX > heroStopX[i]) {
						canvas.gameMap.heroes[i].posX = heroStopX[i];
					}
				}
			}

			// Lanes scroll left 10 per update and free their slot once x drops below -30.
			for (int i = 0; i < active.length; i++) {
				if (active[i] == 1) {
					lanes[i][0] -= 10;
					if (lanes[i][0] < -30) {
						active[i] = 0;
					}
				}
			}

			// Stays within -49..0 by wrapping by 49: -40, then -50 becomes -1.
			scrollOffset -= 10;
			if (scrollOffset < -49) {
				scrollOffset += 49;
			}

			spawnTimer++;
			if (spawnTimer == 30) {
				spawnTimer = 0;
				// Fills the first free lane at x 360 and y 160 or 185. With all four lanes busy,
				// nothing spawns until the next 30-update cycle.
				for (int i = 0; i < active.length; i++) {
					if (active[i] == 0) {
						active[i] = 1;
						lanes[i][0] = 360;
						lanes[i][1] = (short) (DataTables.randomIndex(2) == 0 ? 160
								: 185);
						break;
					}
				}

			}

			break;

		}

		BattleScene scene;
		switch (sceneMode) {
		
		case 1:
			scene = canvas.gameMap;
			for (int i = 0; i < scene.playerUnits.length; i++) {
				if (scene.playerUnits[i].mode == 1) {
					scene.playerUnits[i].updateState();
				}
			}
			for (int i = 0; i < scene.enemyUnits.length; i++) {
				if (scene.enemyUnits[i].mode == 1) {
					scene.enemyUnits[i].updateState();
				}
			}
			for (int i = 0; i < scene.effectUnits.length; i++) {
				if (scene.effectUnits[i].mode == 1) {
					scene.effectUnits[i].updateEffect();
				}
			}
			scene.rebuildRenderQueue();
			canvas.camera.follow(scene.lastAttacker);

			break;

		}

		// Dispatches on the command runScript stopped on; each waiting opcode needs a case here,
		// or the script never continues.
		switch (script[scriptIndex][0]) {
		case 0:
			if (canvas.gameMap.heroes[script[scriptIndex][1]].posX == heroStopX[script[scriptIndex][1]]) {
				runScript();
				break;
			}

			break;

		case 1:
			waitTimer--;
			if (waitTimer == 0) {
				runScript();
				break;
			}

			break;
		case 15:
			// From 360 this takes seven updates: 300, 240, 180, 120, 60, 0, then -60 is clamped to
			// 0 and the script resumes.
			captionOffset -= 60;
			if (captionOffset < 0) {
				captionOffset = 0;
				runScript();
			}
			break;

		case 16:
			captionVisible = false;
			runScript();
			break;

		case 12:
			// fadeStep runs 1 to 15 while changing the buffer, and the script resumes on the 16th
			// update.
			fadeStep++;
			if (fadeStep < 16) {
				for (int i = 0; i < pixelBuffer.length; i++) {
					pixelBuffer[i] += 0x11000000;
				}
			} else {
				fading = false;
				runScript();
			}
			break;
		case 13:
			fadeStep++;
			if (fadeStep < 16) {
				for (int i = 0; i < pixelBuffer.length; i++) {
					pixelBuffer[i] -= 0x11000000;
				}
			} else {
				fading = false;
				runScript();
			}
			break;
		}
	}
}
