package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ItemMenu {

	boolean actionPending;
	String titleText;
	private String message;
	boolean dirty;
	byte pageIndex;
	byte listMode;
	byte[] slotCounts;
	byte[][] actionTargets;
	short[][] damageTable;
	String[][] itemNames;
	byte battleMode;
	private com.game.engine.graphics.FrameImage[] images;
	byte[] extraData;
	private short[] enemyHp;
	byte[][] lootTable;
	short[][] queue;
	short[][][] spriteOffsets;
	byte[][] soundIds;
	private short[][][] bossStats2;
	private short[][] accessorySlots;
	private boolean goldShort;
	private short[][] firstTable;
	byte[][] actions;
	byte ammo;
	byte rank;
	private byte difficulty;
	private String[][] rewardInfo;
	private String[] descriptions;
	private String[][] itemLabels;
	private byte headerY;
	private byte bombCount;
	private byte critLevel;
	private byte listStart;
	private String[] itemNames2;
	private short[][] imageIds;
	private String[] bossNames;
	private byte roundNo;
	private String[][] missionNames;
	private byte[] activeSlots;
	private byte[] equipCounts;
	private byte[] bonusFlags;
	private byte category;
	private byte counterI;
	private byte cursorPos;
	private byte actionState;
	private byte gridCursor;
	private byte gridBand;
	byte menuState;
	private byte animState2;
	private byte frameIndex;
	private byte kindness;
	private byte moveLimit;
	private byte auraLevel;
	private byte focusIndex;
	private short[][] actionParams;
	private int gold = 500;
	private short[] actionCosts = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
	private byte[] baseEffects = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
	private short[] durations = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
	byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	byte[] equipSlots = new byte[4];
	private short[][] attackRanges;
	private short[][] defenseRanges;
	private short[][] moveRanges;
	private short[][] skillRanges;
	private short[][] spellRanges;
	private short[][] itemRanges;
	private short[][] specialRanges;
	private byte[][] pathPoints;
	private byte[][] buttonGrid;
	private byte[] cellTypes;
	private short[][][] monsterStats;
	private short[] tierCosts;
	private byte[] tierLevels;
	private byte[][] spawnTable;
	private byte[][] hitBoxes;
	private byte[] buttonTypes;
	GameCanvas canvas;
	private TextScroller canvas2;

	/**
	 * Each row pairs a current statsTable value with the snapshot that syncStats copied from the
	 * same field. For example, attack[0] is paired with defenseRanges.
	 */
	public final void drawLevelUp(int bottomY) {
		if (extraData != null) {
			canvas.drawText(canvas.gameMap.names[extraData[ammo]] + "升级", 180, bottomY, 17, 0);
			bottomY += 27;
			drawLabelValue(bottomY, "等级", canvas.gameMap.flags[extraData[ammo]], equipSlots[extraData[ammo]]);
			bottomY += 24;
			drawLabelValue(bottomY, "生命", canvas.gameMap.statsTable[extraData[ammo]].hp[0], attackRanges[extraData[ammo]][0]);
			bottomY += 24;
			drawLabelValue(bottomY, "法力", canvas.gameMap.statsTable[extraData[ammo]].attack[0], defenseRanges[extraData[ammo]][0]);
			bottomY += 24;
			drawLabelValue(bottomY, "物攻", canvas.gameMap.statsTable[extraData[ammo]].magic[0], spellRanges[extraData[ammo]][0]);
			bottomY += 24;
			drawLabelValue(bottomY, "法攻", canvas.gameMap.statsTable[extraData[ammo]].spirit[0], itemRanges[extraData[ammo]][0]);
			bottomY += 24;
			drawLabelValue(bottomY, "暴击", canvas.gameMap.statsTable[extraData[ammo]].luck[0], specialRanges[extraData[ammo]][0]);
			bottomY += 24;
			drawLabelValue(bottomY, "防御", canvas.gameMap.statsTable[extraData[ammo]].defense[0], skillRanges[extraData[ammo]][0]);
			drawLabelValue(bottomY + 24, "闪避", canvas.gameMap.statsTable[extraData[ammo]].evade[0], moveRanges[extraData[ammo]][0]);
		}
	}

	public final short[] rollStats(byte memberIndex, byte diffLevel, byte statCount) {
		short[] stats = new short[4];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		byte usedCount = 0;
		// Bit 0 starts set, so slot 0 is always rolled and never counts toward statCount. If
		// statCount exceeds the number of distinct values randomBetween can return, this loop
		// never ends.
		short usedMask = 1;
		// pick statCount distinct stat slots at random
		while (usedCount < statCount) {
			byte idx = (byte) DataTables.randomBetween(1, 4);
			if ((1 << idx & usedMask) == 0) {
				usedMask |= 1 << idx;
				usedCount++;
			}
		}
		for (int i = 0; i < stats.length; i++) {
			if ((1 << i & usedMask) != 0) {
				// Bounds come in pairs per difficulty at 2*diffLevel and 2*diffLevel+1; for
				// diffLevel 2 that is indices 4 and 5. The rolled value is shifted up by one.
				stats[i] = (short) (DataTables.randomBetween(spriteOffsets[memberIndex][i][diffLevel << 1], spriteOffsets[memberIndex][i][(diffLevel << 1) + 1]) + 1);
			}
		}
		return stats;
	}

	public final void showRowLabel() {
		canvas2.lines = null;
		if (bonusFlags != null) {
			// critLevel is the cursor row within the visible window, and listStart is the scroll
			// offset.
			int row = critLevel + listStart;
			String desc = "";
			switch (listMode) {
				case 0:
					desc = itemLabels[bonusFlags[row]][1];
					break;
				case 1:
					desc = missionNames[bonusFlags[row]][1];
					switch (lootTable[bonusFlags[row]][4]) {
						case 1:
							// The count shown is the member's equipCounts against the target in
							// column 6.
							desc = desc + "|" + canvas.gameMap.names[lootTable[bonusFlags[row]][5]] + "：" + equipCounts[bonusFlags[row]] + "/" + lootTable[bonusFlags[row]][6];
							break;
						case 2:
							desc = desc + "|" + itemNames[lootTable[bonusFlags[row]][5]][0] + "：" + equipCounts[bonusFlags[row]] + "/" + lootTable[bonusFlags[row]][6];
							break;
					}
					break;
			}
			canvas2.configure(desc, 102, 150, 102, 170, 156, 110, -2);
		}
	}

	public final void recruitMember(byte memberIndex) {
		// Only the first free slot (-1) is taken. If none is free, the member is not placed, but
		// its flag below is still set.
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i] == -1) {
				activeSlots[i] = memberIndex;
				equipCounts[memberIndex] = 0;
				break;
			}
		}
		flags[memberIndex] = 1;
		// Column 4 selects how the member is tracked: kind 0 sets flag 2, and kinds 1 and 2 set
		// flag 1. Kind 2 also passes the current count of the item in column 5 to addProgress.
		switch (lootTable[memberIndex][4]) {
			case 0:
				flags[memberIndex] = 2;
				break;
			case 1:
				flags[memberIndex] = 1;
				break;
			case 2:
				flags[memberIndex] = 1;
				addProgress(2, lootTable[memberIndex][5], enemyHp[lootTable[memberIndex][5]]);
				break;
		}
		setStage(1);
		clearCounters();
		pageIndex = 1;
		listMode = 1;
		refreshNames();
		byte row = 0;
		// The member's row is found in the visible list. If the member is not listed, memberIndex
		// itself is used as the row.
		while (row < bonusFlags.length && bonusFlags[row] != memberIndex) {
			row++;
		}
		if (row >= bonusFlags.length) {
			row = memberIndex;
		}
		critLevel = row;
		// The cursor is kept at row 2 or above by scrolling the list; row 5 gives listStart 3 and
		// critLevel 2.
		if (critLevel > 2) {
			listStart = (byte) (critLevel - 2);
			critLevel = 2;
		}
		showRowLabel();
		canvas.setGameState(12);
	}

	public final void clearCounters() {
		difficulty = 0;
		headerY = 0;
		bombCount = 0;
	}

	public final void drawImageGroupAt(int groupIndex, int x, int y) {
		// A negative group index draws nothing.
		if (groupIndex >= 0) {
			canvas.drawImageGroup(images, imageIds, bossStats2, groupIndex, x, y);
		}
	}

	public final void loadStats() {
		byte[] data = canvas.readRecord(8);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			for (int i = 0; i < canvas.gameMap.flags.length; ++i) {
				canvas.gameMap.flags[i] = in.readByte();
			}

			for (int i = 0; i < canvas.gameMap.colors.length; ++i) {
				canvas.gameMap.colors[i] = in.readInt();
			}

			for (int i = 0; i < canvas.gameMap.enemyHp.length; ++i) {
				canvas.gameMap.enemyHp[i] = in.readShort();
			}

			for (int i = 0; i < canvas.gameMap.slotCounts.length; ++i) {
				canvas.gameMap.slotCounts[i] = in.readByte();
			}

			// The read order per entry must match the order in which the record was written. A
			// short record stops the load part way, leaving the earlier fields updated and the
			// rest unchanged.
			for (int i = 0; i < canvas.gameMap.statsTable.length; ++i) {
				for (int j = 0; j < canvas.gameMap.statsTable[i].hp.length; ++j) {
					canvas.gameMap.statsTable[i].hp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].attack.length; ++j) {
					canvas.gameMap.statsTable[i].attack[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].evade.length; ++j) {
					canvas.gameMap.statsTable[i].evade[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].defense.length; ++j) {
					canvas.gameMap.statsTable[i].defense[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].magic.length; ++j) {
					canvas.gameMap.statsTable[i].magic[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].spirit.length; ++j) {
					canvas.gameMap.statsTable[i].spirit[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].luck.length; ++j) {
					canvas.gameMap.statsTable[i].luck[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].cost.length; ++j) {
					canvas.gameMap.statsTable[i].cost[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].exp.length; ++j) {
					canvas.gameMap.statsTable[i].exp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].hitRate.length; ++j) {
					canvas.gameMap.statsTable[i].hitRate[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].shield.length; ++j) {
					canvas.gameMap.statsTable[i].shield[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].resist.length; ++j) {
					canvas.gameMap.statsTable[i].resist[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].drop.length; ++j) {
					canvas.gameMap.statsTable[i].drop[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.statsTable[i].bonus.length; ++j) {
					canvas.gameMap.statsTable[i].bonus[j] = in.readShort();
				}
			}

			in.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void loadGold() {
		byte[] data = canvas.readRecord(9);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			// If the record cannot be read, gold keeps its previous value, which starts at 500.
			gold = in.readInt();
			in.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void rebuildDescription() {
		String desc = buildSummary();
		itemNames2 = GameCanvas.wrapText(desc, 156);
	}

	/**
	 * This snapshots the current level and stats so that drawLevelUp can show them beside the
	 * values after a level-up. Call it again after a level-up is shown.
	 */
	public final void syncStats() {
		for (int i = 0; i < attackRanges.length; ++i) {
			equipSlots[i] = canvas.gameMap.flags[i];

			for (int j = 0; j < attackRanges[i].length; ++j) {
				attackRanges[i][j] = canvas.gameMap.statsTable[i].hp[j];
				defenseRanges[i][j] = canvas.gameMap.statsTable[i].attack[j];
				moveRanges[i][j] = canvas.gameMap.statsTable[i].evade[j];
				skillRanges[i][j] = canvas.gameMap.statsTable[i].defense[j];
				spellRanges[i][j] = canvas.gameMap.statsTable[i].magic[j];
				itemRanges[i][j] = canvas.gameMap.statsTable[i].spirit[j];
				specialRanges[i][j] = canvas.gameMap.statsTable[i].luck[j];
			}
		}

	}

	public final void handleInputMenu() {
		switch (animState2) {
			case 0:
				if (InputState.isStableDown(327712)) {
					frameIndex = 2;
					// This holds the same array as monsterStats[rank], so the writes below change
					// that table's rows directly.
					actionParams = monsterStats[rank];

					for (int i = 0; i < tierLevels.length; ++i) {
						byte offset = hitBoxes[focusIndex][i];
						byte code;
						// A negative offset moves down by three per spawn level, and a
						// non-negative one moves up by one per level. The byte cast wraps results
						// outside -128..127.
						if (offset < 0) {
							code = (byte) (offset - spawnTable[rank][i] * 3);
						} else {
							code = (byte) (offset + spawnTable[rank][i]);
						}

						// Tiers other than 1 and 2 leave that cell and its parameters unchanged.
						if (getTier(buttonTypes[focusIndex]) == 1) {
							cellTypes[tierLevels[i]] = 1;
							actionParams[tierLevels[i]] = decodeItem(code);
						} else if (getTier(buttonTypes[focusIndex]) == 2) {
							cellTypes[tierLevels[i]] = 2;
							actionParams[tierLevels[i]] = decodeSprite(code);
						}
					}

					drawSelectedDetail();
					animState2 = 1;
				} else if (InputState.isStableDown(4100)) {
					if (focusIndex < 4) {
						--focusIndex;
						focusIndex = (byte) (focusIndex >= 0 ? focusIndex : 0);
					} else {
						--focusIndex;
						focusIndex = (byte) (focusIndex < 4 ? 4 : focusIndex);
					}
				} else if (InputState.isStableDown(8448)) {
					if (focusIndex < 4) {
						++focusIndex;
						focusIndex = (byte) (focusIndex > 3 ? 3 : focusIndex);
					} else {
						++focusIndex;
						focusIndex = (byte) (focusIndex > buttonGrid.length - 1 ? buttonGrid.length - 1 : focusIndex);
					}
				} else if (InputState.isStableDown(16400)) {
					// Up and down move by four, which keeps the column between rows.
					if (focusIndex > 3) {
						focusIndex -= 4;
					}
				} else if (InputState.isStableDown(32832)) {
					if (focusIndex < 4) {
						focusIndex += 4;
					}
				} else if (InputState.isStableDown(131072)) {
					canvas.setGameState(2);
				}
				break;
			case 1:
				// The first confirm only arms the purchase and shows the price. The second confirm
				// charges it or reports missing gold.
				if (InputState.isStableDown(327712)) {
					if (actionPending) {
						applyDoubleExp(5);
						switch (actionState) {
							case 0:
								// Gold is checked before it is deducted, so this path cannot drive
								// gold negative. actionState 1 makes the next confirm just cancel.
								if (gold < tierCosts[rank]) {
									goldShort = true;
									message = "金币不足。";
									actionState = 1;
									return;
								}

								addGold(-tierCosts[rank]);
								actionPending = false;
								auraLevel = 5;
								kindness = 0;
								moveLimit = (byte) (DataTables.randomIndex(30) + 20);
								animState2 = 2;
								return;
							case 1:
								actionPending = false;
								return;
							default:
								return;
						}
					}

					actionPending = true;
					actionState = 0;
					message = new StringBuffer().append("花费金币").append(tierCosts[rank]).toString();
				} else {
					if (InputState.isStableDown(4100)) {
						if (!actionPending) {
							--frameIndex;
							// The selection wraps across pathPoints in both directions.
							frameIndex = (byte) (frameIndex < 0 ? pathPoints.length - 1 : frameIndex);
							drawSelectedDetail();
						}
					} else if (InputState.isStableDown(8448)) {
						if (!actionPending) {
							++frameIndex;
							frameIndex = (byte) (frameIndex <= pathPoints.length - 1 ? frameIndex : 0);
							drawSelectedDetail();
						}
					} else if (InputState.isStableDown(16400)) {
						if (!actionPending) {
							--frameIndex;
							frameIndex = (byte) (frameIndex < 0 ? pathPoints.length - 1 : frameIndex);
							drawSelectedDetail();
						}
					} else if (InputState.isStableDown(32832)) {
						if (!actionPending) {
							++frameIndex;
							frameIndex = (byte) (frameIndex <= pathPoints.length - 1 ? frameIndex : 0);
							drawSelectedDetail();
						}
					} else if (InputState.isStableDown(131072)) {
						if (actionPending) {
							actionPending = false;
						} else {
							animState2 = 0;
						}
					}
				}
				break;
			case 4:
				if (InputState.isStableDown(327712)) {
					if (actionPending) {
						setStage(3);
						counterI = 1;
						// category is taken from cursorPos before cursorPos is reset below.
						category = cursorPos;
						battleMode = 5;
						actionPending = false;
						cursorPos = 0;
						switch (category) {
							case 0:
								// Rows are grouped in bands of four; band 2 with cursor 1 selects
								// row 9.
								showHint(actionTargets[(gridBand << 2) + gridCursor][0]);
								break;
							case 1:
								showSkillTooltip(firstTable[(gridBand << 2) + gridCursor]);
								break;
							case 2:
								showItemTooltip(accessorySlots[(gridBand << 2) + gridCursor]);
						}

						canvas.setGameState(12);
					}
				} else if (InputState.isStableDown(131072)) {
					if (actionPending) {
						actionPending = false;
					}
				}
		}

	}

	public final void drawPanel() {
		if (dirty) {
			canvas.fillRect(15924943, 0, 118, 360, 82);
			canvas.drawSpriteGroupAt(3, 0, 118);
			canvas.drawTextLineList(descriptions, 10, 126, 20, 0, descriptions.length);
			advanceAnim(220);
		}
	}

	public final void addDamageEntry(short[] entry) {
		// A byte index limits the table to 127 entries before an append. Each append copies the
		// whole array into one that is one entry longer.
		byte i;
		if (damageTable == null) {
			damageTable = new short[1][];
			damageTable[0] = entry;
		} else {
			short[][] grown = new short[damageTable.length + 1][];

			for (i = 0; i < damageTable.length; ++i) {
				grown[i] = damageTable[i];
			}

			grown[i] = entry;
			damageTable = grown;
		}

	}

	public final void saveAll() {
		canvas.dataStore.begin();
		// When the store does not hold exactly 10 records, ten one-byte records are written so
		// that the indexed record writes below have slots.
		if (canvas.dataStore.size() != 10) {
			byte[] empty = new byte[]{0};

			for (int i = 0; i < 10; ++i) {
				canvas.dataStore.write(empty);
			}
		}

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);

			// Record 1 is written row by row, one byte per cell, in the order loadProgress reads
			// it back.
			for (int i = 0; i < actionTargets.length; ++i) {
				for (int j = 0; j < actionTargets[i].length; ++j) {
					out.writeByte(actionTargets[i][j]);
				}
			}

			canvas.writeRecord(byteStream.toByteArray(), 1);
			out.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// All of these saves run inside one begin/end pair on the data store.
		saveMapData();
		saveShortTable();
		saveByteTable();
		saveBasicData();
		saveItemData();
		saveTierData();
		saveGameData();
		saveCoins();
		canvas.introScreen.refresh();
		canvas.dataStore.end();
	}

	public final void retireMember(byte memberIndex) {
		roundNo = memberIndex;
		flags[memberIndex] = 3;
		switch (lootTable[memberIndex][4]) {
			case 2:
				applyMissionItem(findRowIndex(lootTable[memberIndex][5]), lootTable[memberIndex][5], lootTable[memberIndex][6]);
				break;
		}

		// The member must occupy an active slot; otherwise idx stays -1 and the slot write below
		// fails.
		int idx = 0;
		while (idx < activeSlots.length && activeSlots[idx] != memberIndex) {
			idx++;
		}
		if (idx >= activeSlots.length) {
			idx = -1;
		}
		activeSlots[idx] = -1;
		buildEquipIndexes();
		bossNames = null;
		actions = null;
		damageTable = null;
		queue = null;
		// actionCosts, durations and baseEffects are per-member tables indexed like activeSlots
		// (13 entries). durations gives how many times the item is added.
		String summary = "经验：" + actionCosts[roundNo] + "|";

		for (int i = 0; i < durations[roundNo]; ++i) {
			canvas.gameMap.addItemId(baseEffects[roundNo]);
		}

		summary = summary + "物品：" + buildSummary();
		bossNames = GameCanvas.wrapText(summary, 156);
		extraData = null;
		// The stats are re-snapshotted so the next level-up compares against the values after
		// retirement.
		syncStats();
		setStage(9);
		canvas.setGameState(12);
	}

	public final void addQueueEntry(short[] entry) {
		byte i;
		if (queue == null) {
			queue = new short[1][];
			queue[0] = entry;
		} else {
			short[][] grown = new short[queue.length + 1][];

			for (i = 0; i < queue.length; ++i) {
				grown[i] = queue[i];
			}

			grown[i] = entry;
			queue = grown;
		}

	}

	public final void commitCoins() {
		canvas.dataStore.begin();
		saveCoins();
		canvas.introScreen.refresh();
		canvas.dataStore.end();
	}

	public final void appendExtraId(byte id) {
		byte i;
		if (extraData == null) {
			extraData = new byte[1];
			extraData[0] = id;
		} else {
			byte[] grown = new byte[extraData.length + 1];

			for (i = 0; i < extraData.length; ++i) {
				grown[i] = extraData[i];
			}

			grown[i] = id;
			extraData = grown;
		}

	}

	public final void refreshScreen() {
		canvas.dataStore.begin();
		canvas.introScreen.refresh();
		canvas.dataStore.end();
	}

	public final void loadTables() {
		DataTables.loadStringTable("/data/mission0.data");
		itemLabels = DataTables.stringTable;
		DataTables.loadStringTable("/data/mission1.data");
		missionNames = DataTables.stringTable;
		DataTables.loadStringTable("/data/wdhinfo.data");
		rewardInfo = DataTables.stringTable;
		DataTables.clearStringTable();
		DataTables.loadByteTable("/data/missionnpc0.data");
		soundIds = DataTables.byteTableD;
		DataTables.loadByteTable("/data/missionnpc1.data");
		lootTable = DataTables.byteTableD;
		DataTables.clearByteD();
		// Thirteen slots match the 13-entry per-member tables such as flags and actionCosts. -1
		// marks a free slot.
		activeSlots = new byte[13];
		equipCounts = new byte[13];

		for (int i = 0; i < activeSlots.length; ++i) {
			activeSlots[i] = -1;
			equipCounts[i] = 0;
		}

	}

	public final void commitMap() {
		canvas.dataStore.begin();
		saveMapData();
		canvas.introScreen.refresh();
		canvas.dataStore.end();
	}

	public final void drawSlotEntry(int frame, int member, int x, int y) {
		canvas.drawSprite(frame + 99, x, y, 20);
		canvas.drawSpriteGroupAt(member + 13, x, y);
		drawNumber(1, canvas.gameMap.flags[member], x + 61, y + 41, 40);
	}

	public final void loadProgress() {
		byte[] data = canvas.readRecord(1);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			// Column 0 holds an id, and a negative value marks an empty row. Column 1 is added
			// onto enemyHp, so this assumes enemyHp and slotCounts[0] start from their reset
			// values; loading twice would count the rows twice.
			for (int i = 0; i < actionTargets.length; ++i) {
				for (int j = 0; j < actionTargets[i].length; ++j) {
					actionTargets[i][j] = in.readByte();
				}

				if (actionTargets[i][0] >= 0) {
					enemyHp[actionTargets[i][0]] += actionTargets[i][1];
					slotCounts[0]++;
				}
			}

			in.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
