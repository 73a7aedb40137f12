package src;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.game.engine.graphics.SpriteSheet;

public final class ItemMenu {
	
	private byte menuIndex;
	byte stateFlag;
	
	private int gold = 500;
	private short[][] imageIds;
	private short[][][] bossStats2;
	private short[][] accessorySlots;
	final byte[][] equipGroups;
	private byte armorLevel;
	private boolean weaponBagFull;
	private boolean armorBagFull;
	private boolean bagFullSpace;
	private boolean goldShort;
	boolean actionPending;
	byte addResult;
	GameCanvas canvas;
	private TextScroller canvas2;
	String[][] itemNames;
	private String[] itemNames2;
	String[][] armorNames;
	private String[] eventNames;
	private byte[] dataBytes;
	short[][] pendingWeapons;
	short[][] pendingArmors;
	private short[][] firstTable;
	private short[] currentRow;
	byte[][] actions;
	byte flagA;
	private short barX;
	private short cursorX;
	private byte[] availableIndexes;
	byte[][] actionTargets;
	private SpriteSheet[] imageCache;
	private short[][] activeList;
	String label;
	private byte cueFlag;
	private byte[] cueOrder;
	private byte cueCursor;
	private byte cueBase;
	private byte comboCount;
	private String message;
	private byte bestCombo;
	private byte subIndex;
	private byte gridPage;
	private byte gridRow;
	private byte gridRows;
	private byte[] gridItems;
	byte lastAction;
	byte[] slotCounts;
	byte menuPage;
	private byte animPhase;
	private byte animFrame;
	private byte frameTick;
	private byte rewardPage;
	private byte actionState;
	private byte menuOffset;
	private byte[] menuSpriteIds = {1, 69, 70, 71, 72};
	private byte[] cellTypes;
	private short[][] actionParams;

	
	private final void drawGrid() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				canvas.drawSprite(14, 123 + j * 30, 98 + i * 30, 20);
			}
		}
		canvas.drawSpriteGroupAt(4, 81, 213);
	}

	/** 侧栏样式（6格） */
	private final void drawSidePanel() {
		for (int i = 0; i < 6; i++) { 
			canvas.drawSprite(14, 92 + i * 30, 32, 20);
		}
		canvas.drawArrow(2, 25, 44, 10);
		canvas.drawArrow(3, 335, 44, 6);
	}
	
	private void drawMainMenu() {
		this.canvas.startLoading(this.animPhase, this.animFrame);
		showStatus();
		if (this.animPhase == 0) {
			advanceFrame();
		} else {
			switch (this.menuPage) {
			case 0:
				this.canvas.drawSpriteGroupAt(4, 81, 64);
				for (int i = 0; i < 5; i++) {
					if (i == this.menuIndex) {
						this.canvas.drawSpriteGroupAt(5, 180, 85 + i * 25 - 3);
					}

					// menuSpriteIds has five entries, so menuOffset plus the row index must stay
					// below 5.
					this.canvas.drawSprite(this.menuSpriteIds[this.menuOffset + i], 180, 85 + i * 25, 17);
				}
				this.canvas.drawMidButton();
				this.canvas.drawRightButton();
				if (this.actionPending) {
					this.canvas.drawConfirmDialog();
					this.canvas.drawText("确定返回主菜单吗？", 180, 103, 17, 0);
				}
				break;
			case 1:
				this.canvas.drawVolumeMenu();
				this.canvas.drawMidButton();
				this.canvas.drawRightButton();
				break;
			case 2:
				this.canvas.drawHelpPage();
				break;
			}		
		}
	}
	
	private void drawItemList() {
		if (this.activeList != null) {
			if (this.subIndex == 0) {
				for (int i = 0; i < 6; i++) {
					// bestCombo is the first entry of the six-slot window; slots past the end of
					// the list stay empty.
					if (this.bestCombo + i < this.activeList.length) {
						// The id is the high byte of slot 0 cast to byte. A row whose slot 0 is -1
						// gives -1, which drawSprite skips.
						drawSprite((byte) (this.activeList[this.bestCombo + i][0] >> 8), 92 + i * 30, 32);
					}
				}
			} else {
				for (int i = 0; i < 6; i++) {
					if (this.bestCombo + i < this.activeList.length) {
						drawIcon((byte) (this.activeList[this.bestCombo + i][0] >> 8), 92 + i * 30, 32);
					}
				}
			}
		}
	}

	
	private void advanceFrame() {
		this.frameTick++;
		// Slot 1 of a frame entry is its length in ticks. After the last frame the phase becomes 1
		// and stays there.
		if (this.frameTick == this.canvas.frameTable[this.animPhase][this.animFrame][1]) {
			this.frameTick = 0;
			this.animFrame++;
			if (this.animFrame == this.canvas.frameTable[this.animPhase].length) {
				this.animFrame = 0;
				this.animPhase = 1;
			}
		}
	}

	// 商店界面的按键处理
	private void handleInput2() {
		if (InputState.isStableDown(327712)) {
			if (this.actionPending) {
				// After a "not enough gold" message, the next confirm or back press clears
				// goldShort and calls the intro screen's shop entry.
				applyDoubleExp(1);
				switch (this.actionState) {
				case 0:
					this.actionState = 1;
					this.message = "确定购买吗？";
					break;
				case 1:
					this.actionState = 2;
					// The price is the unit price times comboCount, and it is checked before
					// anything is added. Gold is only deducted further down when addResult is 0,
					// so a full bag never costs gold.
					if (this.gold < this.currentRow[this.cueCursor + this.cueBase] * this.comboCount) {
						this.message = "金币不足。";
						this.goldShort = true;
					} else if (getTier(this.cueOrder[this.cueCursor + this.cueBase]) == 0) {
						this.addItem(this.cueOrder[this.cueCursor + this.cueBase], this.comboCount);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.currentRow[this.cueCursor + this.cueBase] * this.comboCount));
						} else {
							this.message = "道具背包空间不足。";
						}
					} else if (getTier(this.cueOrder[this.cueCursor + this.cueBase]) == 1) {
						byte b = this.cueOrder[this.cueCursor + this.cueBase];
						// Weapon ids start at 11 and come in groups of five. For example, id 23
						// gives 12, which is passed as 2 and 2.
						byte b1 = (byte) (b - 11);
						short[] array = this.rollWeaponStats((byte) (b1 / 5), (byte) (b1 % 5), (byte) 0);
						// The array has room for at most four rolled values after the id slot.
						short[] array2 = new short[5];
						// The item id goes in the high byte of slot 0. drawItemList and drawSkills
						// read it back with >> 8.
						array2[0] = (short) (b << 8);
						for (int i = 0; i < array.length; i++) {
							array2[i + 1] = array[i];
						}
						this.addItemEntry(array2);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.currentRow[this.cueCursor + this.cueBase] * this.comboCount));
						} else {
							this.message = "武器背包空间不足。";
						}
					} else {
						short[] array3 = new short[9];
						byte b2 = this.cueOrder[this.cueCursor + this.cueBase];
						// Armor ids start at 31 and also come in groups of five. For example, id
						// 38 gives 7, so b4 is 1 and b5 is 2.
						byte b3 = (byte) (b2 - 31);
						byte b4 = (byte) (b3 / 5);
						byte b5 = (byte) (b3 % 5);
						short[] array4 = this.rollStats(b4, b5, (byte) 0);
						array3[0] = (short) (b2 << 8);
						// Keeps the low byte of the first rolled value and puts b5 in the high
						// byte. The remaining rolled values shift one slot right.
						array3[1] = (short) ((byte) array4[0] | b5 << 8);
						for (int i2 = 1; i2 < array4.length; i2++) {
							array3[i2 + 1] = array4[i2];
						}
						this.addMissionEntry(array3);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.currentRow[this.cueCursor + this.cueBase] * this.comboCount));
						} else {
							this.message = "防具背包空间不足。";
						}
					}
					break;
				case 2:
					this.actionPending = false;
					break;
				}
			} else {
				this.actionPending = true;
				this.comboCount = 1;
				// Tier 0 items open at state 0 to pick a count first. Other tiers skip straight to
				// the confirm prompt with a count of 1.
				if (getTier(this.cueOrder[this.cueCursor + this.cueBase]) == 0) {
					this.actionState = 0;
				} else {
					this.actionState = 1;
					this.message = "确定购买吗？";
				}
			}
		} else if (InputState.isStableDown(4100) || InputState.isHeldRepeat(4100)) {
			// While the dialog is open, up and down go to cycleCursor instead of moving the list.
			if (this.actionPending) {
				cycleCursor(-1, 99);
			} else {
				// The list shows four rows: cueCursor is the row (0..3) and cueBase is the scroll
				// offset. Moving past the top wraps to the last window, e.g. with 10 entries base
				// 6, cursor 3, which is entry 9. This needs at least four entries.
				this.cueCursor--;
				if (this.cueCursor < 0) {
					this.cueCursor = 0;
					this.cueBase--;
					if (this.cueBase < 0) {
						this.cueBase = (byte) (this.cueOrder.length - 4);
						this.cueCursor = 3;
					}
				}
				showInfo(this.cueOrder[this.cueCursor + this.cueBase]);
			}
		} else if (InputState.isStableDown(8448) || InputState.isHeldRepeat(8448)) {
			if (this.actionPending) {
				cycleCursor(1, 99);
			} else {
				++this.cueCursor;
				if (this.cueCursor > 3) {
					this.cueCursor = (byte) 3;
					++this.cueBase;
					// Moving past the bottom of the last window wraps back to entry 0.
					if (this.cueBase > (byte) (this.cueOrder.length - 4)) {
						this.cueBase = 0;
						this.cueCursor = 0;
					}
				}
				showInfo(this.cueOrder[this.cueCursor + this.cueBase]);
			}
		} else if (InputState.isStableDown(131072)) {
			if (this.actionPending) {
				applyDoubleExp(1);
				switch (this.actionState) {
				case 0:
				case 2:
					this.actionPending = false;
					break;
				case 1:
					// Backing out of the confirm prompt returns tier 0 items to the count step.
					// For other tiers it closes the dialog, since they have no count step.
					if (getTier(this.cueOrder[this.cueCursor + this.cueBase]) == 0) {
						this.actionState = 0;
					} else {
						this.actionPending = false;
					}
					break;
				}
			} else {				
				switch (this.cueFlag) {
				case 2:
					this.lastAction = 0;
					break;
				case 0:
					this.lastAction = 10;
					break;
				case 1:
					this.lastAction = 12;
					break;
				}
			}
		}
	}

	private void drawSprite(int id, int x, int y) {
		if (id >= 0) {
			this.canvas.drawImageGroup(this.imageCache, this.imageIds, this.bossStats2, id, x, y);
		}
	}
	
	private void drawIcon(int id, int x, int y) {
		if (id >= 0) {
			this.canvas.drawImageGroup(this.imageCache, this.imageIds, this.bossStats2, id, x, y);
		}
	}

	private void removeMapEntry(byte b) {
		// Slot 0 set to -1 marks a free row. The count drops and compaction closes the gap.
		this.firstTable[b][0] = -1;
		this.slotCounts[1]--;
		compactMapList();
	}

	/** 按格子类型绘制对应内容 */
	private void drawSkills(int i, int j, int k) {
		switch (this.cellTypes[i]) {
		case 0:
			drawCard(this.actionParams[i][0], this.actionParams[i][1], j, k);
			break;
		case 1:
			drawSprite((byte) (this.actionParams[i][0] >> 8), j, k);
			break;
		case 2:
			drawIcon((byte) (this.actionParams[i][0] >> 8), j, k);
			break;
		case 3:
			this.canvas.drawSprite(8, j + 5, k + 5, 20);
			break;
		}
	}
	
	private void drawCard(int i, int j, int k, int l) {
		// A negative id draws neither the image nor the count.
		if (i >= 0) {
			this.canvas.drawImageGroup(this.imageCache, this.imageIds, this.bossStats2, i, k, l);
			drawNumber(1, j, k + 24, l + 24, 40);
		}
	}

	private void setData(byte[] ws) {
		this.dataBytes = ws;
		// One entry is centered at 180. Two entries are 64 apart starting at 148 (180 - 32). Other
		// lengths leave barX and cursorX unchanged.
		switch(this.dataBytes.length) {
		case 1:
			barX = 180;
			cursorX = 0;
			break;
		case 2:
			cursorX = 64;
			barX = (short) (180 - ((cursorX >> 1)));
			break;
		}
	}

	private void removeSkill(byte index) {
		this.accessorySlots[index][0] = -1;
		this.slotCounts[2]--;
		compactSkillList();
	}

	/** 更新选项 */
	private void buildOptions(byte equipSet) {
		this.gridItems = null;
		this.eventNames = null;
		int count = 0;
		// The first pass counts the set flags so the array has the exact size. With no flags set,
		// gridItems and eventNames stay null and the view is not updated.
		for (int i = 0; i < equipGroups[this.availableIndexes[equipSet]].length; i++) {
			if (canvas.gameMap.flag(this.availableIndexes[equipSet], i)) {
				count++;
			}
		}
		if (count > 0) {
			this.gridItems = new byte[count];
			byte k = 0;
			for (int j = 0; j < this.equipGroups[this.availableIndexes[equipSet]].length; j++) {
				if (this.canvas.gameMap.flag(this.availableIndexes[equipSet], j)) {
					this.gridItems[k] = this.equipGroups[this.availableIndexes[equipSet]][j];
					k++;
				}
			}
			// 从 gridItems 中提取名称（armorNames[id][0]）到 eventNames
			this.eventNames = new String[this.gridItems.length];
			for (int i = 0; i < this.eventNames.length; i++) {
				this.eventNames[i] = this.armorNames[this.gridItems[i]][0];
			}
			this.gridRows = 3;
			// Shows at most three rows, or fewer if there are fewer names; for example, two names
			// give two rows.
			this.gridRows = (byte) (this.gridRows > this.eventNames.length ? this.eventNames.length : this.gridRows);
			this.gridRow = 0;
			this.gridPage = 0;
			updateOptionView();
		}
	}

	private void saveMapData() {
		
		try {
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Rows are written row-major as shorts, so loading must use the same table dimensions.
			for (int i = 0; i < this.firstTable.length; i++) {
				for (int i2 = 0; i2 < this.firstTable[i].length; i2++) {
					dataOutputStream.writeShort(this.firstTable[i][i2]);
				}
			}
			// DataOutputStream does not buffer, so the bytes are complete before close. Any
			// exception just prints, and the record is not written.
			this.canvas.writeRecord(byteArrayOutputStream.toByteArray(), 2);
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveGameData() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(stream);
			// The write order here is the record 8 layout: colors are 4-byte ints and the rest are
			// shorts. Reordering or resizing any field breaks reading of existing saves.
			for (int i = 0; i < canvas.gameMap.flags.length; i++) {
				dataStream.writeByte(canvas.gameMap.flags[i]);
			}
			for (int i = 0; i < canvas.gameMap.colors.length; i++) {
				dataStream.writeInt(canvas.gameMap.colors[i]);
			}
			for (int i = 0; i < canvas.gameMap.enemyHp.length; i++) {
				dataStream.writeShort(canvas.gameMap.enemyHp[i]);
			}
			for (int i = 0; i < canvas.gameMap.slotCounts.length; i++) {
				dataStream.writeByte(canvas.gameMap.slotCounts[i]);
			}
			for (int i = 0; i < canvas.gameMap.partyMembers.length; i++) {
				for (int j = 0; j < canvas.gameMap.partyMembers[i].enemyHp.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].enemyHp[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].actionCosts.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].actionCosts[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].amounts.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].amounts[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].tierCosts.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].tierCosts[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].bonusValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].bonusValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].limitValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].limitValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].growthValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].growthValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].enhanceCosts.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].enhanceCosts[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].durations.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].durations[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].currentRow.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].currentRow[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].levelValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].levelValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].equipValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].equipValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].extraValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].extraValues[j]);
				}
				for (int j = 0; j < canvas.gameMap.partyMembers[i].reserveValues.length; j++) {
					dataStream.writeShort(canvas.gameMap.partyMembers[i].reserveValues[j]);
				}
			}
			canvas.writeRecord(stream.toByteArray(), 8);
			dataStream.close();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveCoins() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Gold is stored as a single 4-byte int in record 9.
			dataOutputStream.writeInt(this.gold);
			this.canvas.writeRecord(byteArrayOutputStream.toByteArray(), 9);
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 把待发放的道具、武器和防具放入背包 */
	private void applyPendingEffects() {
		bagFullSpace = false;
		weaponBagFull = false;
		armorBagFull = false;
		if (this.actions != null) {
			for (int i = 0; i < this.actions.length; i++) {
				// Entries that were added are marked -1, so calling this again only retries the
				// ones that did not fit.
				if (this.actions[i][0] >= 0) {
					addItem(this.actions[i][0], this.actions[i][1]);
					if (this.addResult == 0) {
						this.actions[i][0] = -1;
					}
				}
			}
		}
		if (this.pendingWeapons != null) {
			for (int i = 0; i < this.pendingWeapons.length; i++) {
				if (this.pendingWeapons[i][0] >= 0) {
					addItemEntry(this.pendingWeapons[i]);
					if (this.addResult == 0) {
						this.pendingWeapons[i][0] = -1;
					}
				}
			}
		}
		if (this.pendingArmors != null) {
			for (int i = 0; i < this.pendingArmors.length; i++) {
				if (this.pendingArmors[i][0] >= 0) {
					addMissionEntry(this.pendingArmors[i]);
					if (this.addResult == 0) {
						this.pendingArmors[i][0] = -1;
					}
				}
			}
		}
	}

	private void drawRewardDialog() {
		this.canvas.startLoading(this.animPhase, this.animFrame);
		showStatus();
		if (this.animPhase == 0) {
			advanceFrame();
		} else {
			this.canvas.drawSpriteGroupAt(4, 81, 64);
			switch (this.rewardPage) {
			case 0:
				this.canvas.drawText("获得物品", 180, 75, 17, 0);
				int n = 103;
				if (this.itemNames2 != null) {
					this.canvas.drawTextLineList(this.itemNames2, 111, 103, 24 - 4, 0, this.itemNames2.length);
					// The gold line goes 5px below the item lines, 24px each; for example, two
					// names put it at 156.
					n = 103 + this.itemNames2.length * 24 + 5;
				}
				if (!this.canvas.gameMap.weaponBagFull) {
					this.canvas.drawSprite(8, 153, n, 20);
					drawNumber(2, this.canvas.gameMap.gold, 171, n, 20);
				}
				if (this.actionPending) {
					this.canvas.drawConfirmDialog();
					this.canvas.drawText(this.message, 180, 103, 17, 0);
					this.canvas.drawText("现在清理吗？", 180, 127, 17, 0);
				}
				break;
			case 1:
				this.canvas.drawText("获得经验", 180, 75, 17, 0);
				int j = 103;
				for (int i = 0; i < this.canvas.gameMap.memberSlots.length; i++) {
					if (this.canvas.gameMap.equipSlots[i] >= 0) {
						drawMemberIcon(0, this.canvas.gameMap.equipSlots[i], 111, j);
						this.canvas.drawText("+" + this.canvas.gameMap.expGains[i], 191, j, 20, 0);
						drawValueBar(2, this.canvas.gameMap.colors[this.canvas.gameMap.equipSlots[i]],
								this.canvas.gameMap.enemyHp[this.canvas.gameMap.equipSlots[i]], 186, j + 42, 36);
						// Each member with a slot of 0 or more takes a 50px row; empty slots leave
						// no gap.
						j += 50;
					}
				}
				IntroScreen intro = this.canvas.introScreen;
				if (intro.mode == 2) {
					intro.game.drawText("双倍经验效果", 180, 255, 33, 255 << 16);
				}
				break;
			case 2:
				loadMapData(37);
				break;
			}
			this.canvas.drawMidButton();
		}
	}

	private void appendToActiveList(short[] item) {
		if (this.activeList == null) {
			this.activeList = new short[1][];
			this.activeList[0] = item;
		} else {
			// Grows by one each call and copies the row references, not the rows.
			short[][] newList = new short[this.activeList.length + 1][];
			byte i = 0;
			for (; i < this.activeList.length; i++) {
				newList[i] = this.activeList[i];
			}
			newList[i] = item;
			this.activeList = newList;
		}
	}

	private byte findRowIndex(byte targetId) {
		// Searches from the end, so the last matching row wins; returns -1 if no row matches.
		for (byte i = (byte) (this.actionTargets.length - 1); i >= 0; i--) {
			if (this.actionTargets[i][0] == targetId) {
				return i;
			}
		}
		return -1;
	}

	private void applyDoubleExp(int i) {
		if (this.goldShort) {
			this.goldShort = false;
			this.canvas.introScreen.enterShop();
			this.canvas.introScreen.select(0, i);
		}
	}
	
	private void buildEquipIndexes() {
		this.availableIndexes = null;
		this.armorLevel = 0;
		int count = 0;
		for (byte b = 0; b < 4; b++) {
			// Only the low four bits of addResult are used; for example, 0b1011 gives {0, 1, 3}.
			if ((this.canvas.gameMap.addResult & 1 << b) != 0) {
				count++;
			}
		}
		this.availableIndexes = new byte[count];
		byte b = 0;
		for (byte b2 = 0; b2 < 4; b2++) {
			if ((this.canvas.gameMap.addResult & 1 << b2) != 0) {
				this.availableIndexes[b] = b2;
				// armorLevel is the position of equipSlots[1] in that list, e.g. 3 gives 2. It
				// stays 0 if it is not found.
				if (this.canvas.gameMap.equipSlots[1] == b2) {
					this.armorLevel = b;
				}
				b++;
			}
		}
	}

	private void compactMapList() {
		
		// Each free row takes the values of the next live row below it, and that row is then
		// marked free. The order of live rows is kept, and the row arrays themselves are not
		// swapped.
		for (int i = 0; i < this.firstTable.length - 1; i++) {
			if (this.firstTable[i][0] == -1) {
				for (int i2 = i + 1; i2 < this.firstTable.length; i2++) {
					if (this.firstTable[i2][0] != -1) {
						for (int i3 = 0; i3 < this.firstTable[i].length; i3++) {
							this.firstTable[i][i3] = this.firstTable[i2][i3];
						}
						this.firstTable[i2][0] = -1;
						break;
					}
				}
			}
		}

	}

	private void showHint(byte b) {
		this.canvas2.lines = null;
		// A negative id only clears the hint text.
		if (b < 0) {
			return;
		}
		this.canvas2.configure(itemNames[b][0] + "：" + itemNames[b][1], 102, 216, 102, 236, 156, 44, -2);
	}

	private void compactSkillList() {
		
		for (int i = 0; i < this.accessorySlots.length - 1; i++) {
			if (this.accessorySlots[i][0] == -1) {
				for (int i2 = i + 1; i2 < this.accessorySlots.length; i2++) {
					if (this.accessorySlots[i2][0] != -1) {
						for (int i3 = 0; i3 < this.accessorySlots[i].length; i3++) {
							this.accessorySlots[i][i3] = this.accessorySlots[i2][i3];
						}
						this.accessorySlots[i2][0] = -1;
						break;
					}
				}
			}
		}

	}
}
