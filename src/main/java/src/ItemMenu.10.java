package src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ItemMenu {
    /** 帧索引 */
    private byte frameIndex;
    /** 剩余动作步数 */
    private byte actionsLeft;
    /** 动画运行状态 */
    private byte animState2;
    /** 动画类型数组 */
    private byte[] animKinds;
    /** 路径点数组 */
    private byte[][] pathPoints;
    private short playerX;
    private short playerY;
    /** X移动速度 */
    private short offsetY;
    /** Y移动速度 */
    private short bestScore;

    GameCanvas canvas;
    private TextScroller canvas2;
    /** 当前菜单状态 */
    byte lastAction;
    /** 当前标签状态 */
    byte counterA;

    String label;

    private short cursorX2;
    private short cursorY;
    private byte headerY;
    byte busy = 0;

    byte[] flags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte counterB;
    private byte bootsLevel;
    private byte kindness;
    private byte moveLimit;
    private byte fortune;
    private byte auraLevel;
    private byte bannerId;

    private byte difficulty;

    byte[][] animState;
    /** 身体部位名称: 武,头,身,腿,脚 */
    private String[] bodyParts = {"武", "头", "身", "腿", "脚"};
    private byte[] battleMenuCodes = {1, 6, 75, 76, 77, 78, 79};
    private byte[] shopMenuCodes = {80, 18, 81, 12};
    private byte[] modeIcons = {82, 83};

    /** 当前选中菜单项(菜单界面) */
    private byte cursorCol2;
    /** 菜单滚动偏移(菜单界面) */
    private byte cursorPage;
    byte listMode;

    private short[] currentRow;
    private byte[] activeSlots;
    private byte[] equipCounts;
    byte columnIndex;
    short[][] itemCosts;
    private short[][] activeList;
    private byte columnIndex2;
    private byte hintLevel;

    private byte listRows;
    private byte listStart;
    private byte critLevel;
    private byte counterH;
    private byte subIndex;
    private byte bestCombo;
    private byte[] gridItems;
    private byte counterC;
    private byte gridPage;
    private byte gridRows;
    private byte gridRow;
    private byte[] cueOrder;
    private String[] bossNames;
    boolean actionPending;
    private byte defaultLevel = 1;
    private String message;
    private byte counterG;

    private short[][] firstTable;
    private short[][] accessorySlots;

    private byte[] availableIndexes;

    String[][] itemNames;
    byte[] slotCounts;
    private byte armorLevel;
    private String[] displayNames;
    private byte emblemId;
    private boolean hasCheckpoint;

    private byte cueBase;
    private byte cueCursor;

    private String[] eventNames;

    /**
     * Sprite ids here are relative and are shifted by 88 into the canvas sprite range.
     */
    public final void drawAt(int sprite, int x, int y, int anchor) {
      this.canvas.drawSprite(sprite + 88, x, y, anchor);
   }
    public final void render() {
        switch (this.lastAction) {
            case 0:
                this.canvas.startLoading(this.difficulty, this.headerY);
                this.showStatus();
                // Difficulty 0 only advances the loading frame and skips drawing the menu body.
                // finishRender still runs after the switch.
                if (this.difficulty == 0) {
                    this.advanceFrame();
                    break;
                }
                this.canvas.drawSpriteGroupAt(4, 81, 64);
                // Always draws seven rows starting at cursorPage, which together with the
                // seven-entry battleMenuCodes keeps cursorPage at 0.
                for (int index = 0; index < 7; ++index) {
                    if (index == this.cursorCol2) {
                        this.canvas.drawSpriteGroupAt(5, 180, index * 25 + 77);
                    }
                    this.canvas.drawSprite(this.battleMenuCodes[this.cursorPage + index], 180, index * 25 + 80, 17);
                }
                this.canvas.drawMidButton();
                this.canvas.drawRightButton();
                break;
            case 1:
                this.canvas.startLoading(this.difficulty, this.headerY);
                this.showStatus();
                if (this.difficulty == 0) {
                    this.advanceFrame();
                    break;
                }
                for (int index = 0; index < this.modeIcons.length; ++index) {
                    int color = this.listMode == index ? 73 : 74;
                    this.canvas.drawSprite(color, index * 41 + 98, 50, 20);
                    this.canvas.drawSprite(this.modeIcons[index], index * 41 + 98 + 20, 61, 3);
                }
                this.canvas.drawSpriteGroupAt(4, 81, 147);
                if (this.displayNames != null) {
                    // listStart + listRows must not exceed displayNames.length.
                    for (int index2 = 0; index2 < this.listRows; ++index2) {
                        int color = index2 == this.critLevel ? 16711680 : 0;
                        this.canvas.drawText(this.displayNames[this.listStart + index2], 180, index2 * 24 + 78, 17, color);
                    }
                    canvas2.draw();
                }
                this.canvas.drawMidButton();
                this.canvas.drawRightButton();
                break;
            case 2:
                this.canvas.startLoading(this.difficulty, this.headerY);
                this.showStatus();
                if (this.difficulty == 0) {
                    this.advanceFrame();
                    break;
                }
                for (int index = 0; index < this.shopMenuCodes.length; ++index) {
                    int color = this.columnIndex == index ? 73 : 74;
                    this.canvas.drawSprite(color, index * 41 + 98, 50, 20);
                    this.canvas.drawSprite(this.shopMenuCodes[index], index * 41 + 98 + 20, 61, 3);
                }
                switch (this.counterA) {
                    case 0:
                        this.canvas.drawText("左,右键", 180, 100, 17, 16711680);
                        this.canvas.drawText("选择标签", 180, 124, 17, 16711680);
                        this.canvas.drawText("确定键进入", 180, 148, 17, 16711680);
                        break;
                    case 1:
                        switch (this.columnIndex) {
                            case 0: {
                                this.canvas.drawSpriteGroupAt(10, 81, 13);

                                drawCardFrame(0, availableIndexes[counterH], 117, 73);

                                drawAt(availableIndexes[counterH], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.party.drawGauge(0xFF9184, 201, 93, canvas.party.members[availableIndexes[counterH]].hp[0], canvas.party.members[availableIndexes[counterH]].maxHp[0]);
                                canvas.party.drawGauge(0x6FB4EF, 201, 104, canvas.party.members[availableIndexes[counterH]].mp[0], canvas.party.members[availableIndexes[counterH]].maxMp[0]);

                                drawStatValue(2, canvas.party.levels[availableIndexes[counterH]], 153, 138, 36);
                                drawStatPair(2, canvas.party.experience[availableIndexes[counterH]], canvas.party.experienceMax[availableIndexes[counterH]], 153, 165, 36);
                                drawStatValue(2, canvas.party.members[availableIndexes[counterH]].attack[0], 153, 192, 36);
                                drawStatValue(2, canvas.party.members[availableIndexes[counterH]].defense[0], 153, 219, 36);
                                drawStatValue(2, canvas.party.members[availableIndexes[counterH]].speed[0], 153, 246, 36);

                                drawStatValue(2, canvas.party.members[availableIndexes[counterH]].critical[0], 221, 219, 36);
                                drawStatValue(2, canvas.party.members[availableIndexes[counterH]].dodge[0], 221, 246, 36);
                            }
                            break;
                            case 1: {
                                byte member;
                                byte name;
                                byte arrow;
                                int y;
                                this.canvas.drawSpriteGroupAt(11, 81, 13);

                                drawCardFrame(0, availableIndexes[hintLevel], 117, 73);

                                drawAt(availableIndexes[hintLevel], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.party.drawGauge(0xFF9184, 201, 93, canvas.party.members[availableIndexes[hintLevel]].hp[0], canvas.party.members[availableIndexes[hintLevel]].maxHp[0]);
                                canvas.party.drawGauge(0x6FB4EF, 201, 104, canvas.party.members[availableIndexes[hintLevel]].mp[0], canvas.party.members[availableIndexes[hintLevel]].maxMp[0]);

                                // Row 0 is the weapon and rows 1 to 4 map to armors[i-1], matching
                                // the order of bodyParts.
                                for (int i = 0; i < 5; i++) {
                                    if (i == subIndex) {
                                        canvas.drawSprite(13, 106, i * 28 + 120, 20);
                                    } else {
                                        canvas.drawSprite(14, 106, i * 28 + 120, 20);
                                    }
                                    member = availableIndexes[hintLevel];
                                    y = i * 28 + 120;
                                    if (i == 0) {
                                        if (canvas.party.weapons[member][0] >= 0) {
                                            // Equipment words hold the item id in the high byte
                                            // and the grade in the low byte. A negative word means
                                            // the slot is empty, so the body-part name is drawn
                                            // instead. The grade picks the text colour from
                                            // colorPalette starting at index 3.
                                            name = (byte) (canvas.party.weapons[member][0] >> 8);
                                            arrow = (byte) (canvas.party.weapons[member][0]);

                                            drawSprite(name, 106, y);
                                            canvas.drawText(itemNames[name][0], 141, y, 20, canvas.colorPalette[arrow + 3]);
                                        } else {
                                            canvas.drawText(bodyParts[i], 118, y + 1, 17, 0);
                                        }
                                    } else {
                                        if (canvas.party.armors[member][i - 1][0] >= 0) {
                                            name = (byte) (canvas.party.armors[member][i - 1][0] >> 8);
                                            arrow = (byte) (canvas.party.armors[member][i - 1][0]);
                                            // The second armor word holds the faction in the high
                                            // byte and the enhancement level in the low byte. The
                                            // faction prefix is only added when the grade is above
                                            // zero, and then the level must be at least 1 because
                                            // it indexes level-1.
                                            byte faction = (byte) (canvas.party.armors[member][i - 1][1] >> 8);
                                            byte enhancementLevel = (byte) (canvas.party.armors[member][i - 1][1]);

                                            String faction_s = "";
                                            if (arrow > 0) {
                                                faction_s += factionNames[faction][enhancementLevel - 1];
                                            }
                                            faction_s += itemNames[name][0];

                                            drawIcon(name, 106, y);
                                            canvas.drawText(faction_s, 141, y, 20, canvas.colorPalette[arrow + 3]);
                                        } else {
                                            canvas.drawText(bodyParts[i], 118, y + 1, 17, 0);
                                        }
                                    }
                                }

                                this.canvas.drawText("按0查看", 180, 290, 33, 16711680);

                                if (this.hasCheckpoint) {
                                    this.canvas.drawSpriteGroupAt(6, 40, 108);
                                    canvas2.draw();
                                }
                            }
                            break;
                            case 2:
                                // Starts at 1, so availableIndexes[0] gets no card here. Cards sit
                                // 52 pixels apart, and the armorLevel marker uses the same row
                                // spacing.
                                for (int index = 1; index < this.availableIndexes.length; ++index) {
                                    int level = index == this.defaultLevel ? 1 : 0;
                                    drawCardFrame(level, this.availableIndexes[index], 116, index * 52 + 41);
                                }
                                if (this.armorLevel > 0) {
                                    this.canvas.drawSprite(87, 211, this.armorLevel * 52 + 41 + 12, 20);
                                }
                                break;
                            case 3:
                                this.canvas.drawSpriteGroupAt(11, 81, 13);

                                drawCardFrame(0, availableIndexes[counterG], 117, 73);

                                drawAt(availableIndexes[counterG], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.party.drawGauge(0xFF9184, 201, 93, canvas.party.members[availableIndexes[counterG]].hp[0], canvas.party.members[availableIndexes[counterG]].maxHp[0]);
                                canvas.party.drawGauge(0x6FB4EF, 201, 104, canvas.party.members[availableIndexes[counterG]].mp[0], canvas.party.members[availableIndexes[counterG]].maxMp[0]);
                                this.canvas.drawSpriteGroupAt(4, 81, 213);
                                if (this.eventNames != null) {
                                    for (int i = 0; i < this.gridRows; ++i) {
                                        int color = i == this.gridRow ? 16711680 : 0;
                                        this.canvas.drawText(this.eventNames[this.gridPage + i], 180, i * 24 + 126, 17, color);
                                    }
                                    // Up arrow shows when scrolled, and down arrow shows while
                                    // more rows remain below the visible gridRows.
                                    if (this.gridPage > 0) {
                                        this.canvas.drawArrow(0, 120, 140, 3);
                                    }
                                    if (this.gridItems != null && this.gridPage < this.gridItems.length - this.gridRows) {
                                        this.canvas.drawArrow(1, 120, 190, 3);
                                    }
                                    canvas2.draw();
                                }
                                break;
                        }
                        break;
                }
                this.canvas.drawMidButton();
                this.canvas.drawRightButton();
                break;
            case 3:
                drawEquipScreen();
                break;
            case 4:
                drawMainMenu();
                break;
            case 5:
                switch (this.counterB) {
                    case 0:
                        this.canvas.drawConfirmDialog();
                        this.canvas.drawText("确定保存吗？", 180, 103, 17, 0);
                        break;
                    case 1:
                        this.canvas.drawSpriteGroupAt(6, 40, 100);
                        this.canvas.drawText("保存中……", 180, 103, 17, 0);
                        break;
                    case 2:
                        this.canvas.drawSpriteGroupAt(6, 40, 100);
                        advanceAnim(200);
                        this.canvas.drawText("已保存", 180, 120, 17, 0);
                        break;
                }
                break;
            case 6:
                switch (this.counterC) {
                    case 0:
                        this.canvas.drawConfirmDialog();
                        this.canvas.drawText("需花费金币500，", 180, 103, 17, 0);
                        this.canvas.drawText("是否进行恢复？", 180, 127, 17, 0);
                        break;
                    case 1:
                        this.canvas.drawSpriteGroupAt(6, 40, 100);
                        advanceAnim(200);
                        this.canvas.drawText("已恢复", 180, 103, 17, 0);
                        break;
                    case 2:
                        this.canvas.drawSpriteGroupAt(6, 40, 100);
                        advanceAnim(200);
                        this.canvas.drawText("金币不足，", 180, 103, 17, 0);
                        this.canvas.drawText("无法回复。", 180, 125, 17, 0);
                        break;
                }
                break;
            case 7:
                this.drawRewardDialog();
                break;
            case 8:
                drawSlots();
                break;
            case 9:
                this.canvas.startLoading(this.difficulty, this.headerY);
                this.showStatus();
                if (this.difficulty == 0) {
                    this.advanceFrame();
                    break;
                }
                this.canvas.drawSpriteGroupAt(4, 81, 64);
                this.canvas.drawText("任务奖励", 180, 75, 17, 0);
                this.canvas.drawTextLineList(this.bossNames, 180, 99, 17, 0, this.bossNames.length);
                if (this.actionPending) {
                    this.canvas.drawConfirmDialog();
                    this.canvas.drawText(this.message, 180, 103, 17, 0);
                    this.canvas.drawText("现在清理吗？", 180, 127, 17, 0);
                }
                this.canvas.drawMidButton();
                break;
            case 10:
                drawTradeMenu();
                break;
            case 11:
                drawInventoryScreen();
                break;
            case 12:
                drawRetreatPrompt();
                break;
            case 13:
                drawChallenge();
                break;
            case 14:
                this.canvas.drawWindowFrame();
                this.canvas.drawTopLeftButton();
                this.canvas.drawTopRightButton();
                this.canvas.drawSprite(18, 180, 4, 17);
                this.canvas.fillRect(7047511, 0, 60, 360, 1);
                this.canvas.fillRect(12905611, 0, 61, 360, 2);
                this.drawSidePanel();

                this.canvas.drawSprite(13, this.columnIndex2 * 30 + 92, 32, 20);
                this.drawItemList();
                short[] currentRow = null;
                short[] currentRow2 = null;
                // currentRow stays null when the scrolled index runs past the end of activeList.
                if (this.activeList != null && this.columnIndex2 + this.bestCombo < this.activeList.length) {
                    currentRow = this.activeList[this.columnIndex2 + this.bestCombo];
                }
                // subIndex 0 compares weapons and any other value compares armors[subIndex-1].
                // currentRow2 stays null when that slot is empty.
                if (this.subIndex == 0) {
                    if (this.canvas.party.weapons[availableIndexes[hintLevel]][0] >= 0) {
                        currentRow2 = this.canvas.party.weapons[availableIndexes[hintLevel]];
                    }
                } else if (this.canvas.party.armors[availableIndexes[hintLevel]][this.subIndex - 1][0] >= 0) {
                    currentRow2 = this.canvas.party.armors[availableIndexes[hintLevel]][this.subIndex - 1];
                }
                if (this.subIndex == 0) {
                    this.drawStatComparison(currentRow, currentRow2);
                } else {
                    this.drawPetStats(currentRow, currentRow2);
                }
                break;
        }
        this.finishRender();
    }
    /**
     * Reads record 2 row by row as big-endian shorts. Each row whose first value is non-negative
     * adds one to slotCounts[1], which is only ever increased here. On a short or failing read,
     * the remaining rows keep their earlier values.
     */
    public final void loadFirstTable() {
        byte[] data = this.canvas.readRecord(2);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        int row = 0;
        try {
            while(row < this.firstTable.length) {
                for(int col = 0; col < this.firstTable[row].length; ++col) {
                    this.firstTable[row][col] = input.readShort();
                }
                if (this.firstTable[row][0] >= 0) {
                    ++this.slotCounts[1];
                }
                ++row;
            }
            input.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Resets both cue indices so they stay within the newly selected page.
     */
    public final void selectPage(byte page) {
        this.cueOrder = this.skillIds[page];
        this.currentRow = this.skillPowers[page];
        this.cueBase = 0;
        this.cueCursor = 0;
    }
    /**
     * Same layout as loadFirstTable, reading record 3 into accessorySlots and counting rows in
     * slotCounts[2].
     */
    public final void loadSecondTable() {
        byte[] data = this.canvas.readRecord(3);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        int row = 0;
        try {
            while(row < this.accessorySlots.length) {
                for(int col = 0; col < this.accessorySlots[row].length; ++col) {
                    this.accessorySlots[row][col] = input.readShort();
                }
                if (this.accessorySlots[row][0] >= 0) {
                    ++this.slotCounts[2];
                }
                ++row;
            }
            input.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /** 负数编码: -(code+1)，code拆分为类别、部位与品级 */
    public final short[] decodeItem(byte id) {
        int index = 0;
        short[] result = new short[5];
        byte group;
        byte slot;
        byte grade;
        if (id < 0) {
            byte code = (byte) -(byte) (id + 1);
            id = (byte) (code / 3 + 11);
            group = (byte) (code / 15);
            slot = (byte) (code % 15 / 3);
            grade = (byte) (code % 3 + 1);
        } else {
            byte code = (byte) (id - 11);
            group = (byte) (code / 5);
            slot = (byte) (code % 5);
            grade = 0;
        }
        short[] entry = this.buildEntry(group, slot, grade);
        // High byte holds the base id and low byte the grade, so the example above packs to 2 |
        // 12<<8 = 3074. The result has five slots, so buildEntry must return at most four values.
        result[0] = (short) (grade | id << 8);
        while(index < entry.length) {
            result[index + 1] = entry[index];
            ++index;
        }
        return result;
    }

    /**
     * Field order must match the record layout: 13 flags, equipCounts, activeSlots, then busy. A
     * short record leaves later fields unchanged.
     */
    public final void loadSaveData() {
        byte[] data = this.canvas.readRecord(4);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        int i = 0;
        try {
            while(i < this.flags.length) {
                this.flags[i] = input.readByte();
                ++i;
            }
            for(int j = 0; j < this.equipCounts.length; ++j) {
                this.equipCounts[j] = input.readByte();
            }
            for(int k = 0; k < this.activeSlots.length; ++k) {
                this.activeSlots[k] = input.readByte();
            }
            this.busy = input.readByte();
            input.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * State 2 spins along pathPoints, state 3 slides the cursor to the fixed centre, and state 4
     * plays out the results one per tick. actionsLeft is reused as a countdown in every state.
     */
    public final void updateAnimation() {
        switch (this.animState2) {
            case 2:
                if (this.actionsLeft > 0) {
                    --this.actionsLeft;
                    if (this.actionsLeft == 0) {
                        this.emblemId = 4;
                        // Grid cells are 35 pixels apart from a 38 pixel margin, so point (2,1)
                        // lands at (108,73). The per-step deltas below then become 0 and
                        // (108-73)/4 = 8.
                        this.cursorX2 = (short)(38 + this.pathPoints[this.frameIndex][0] * 35);
                        this.cursorY = (short)(38 + this.pathPoints[this.frameIndex][1] * 35);
                        playerX = 108;
                        playerY = 108;
                        // offsetY and bestScore are used as the X and Y step per tick over
                        // emblemId = 4 ticks. Integer division can fall short, so state 3 snaps to
                        // playerX/playerY once emblemId reaches 0.
                        this.offsetY = (short)((playerX - this.cursorX2) / this.emblemId);
                        this.bestScore = (short)((playerY - this.cursorY) / this.emblemId);
                        this.animState2 = 3;
                    }
                } else {
                    // fortune counts ticks within one step, and a step fires when it reaches
                    // auraLevel. Because fortune is raised before the compare, auraLevel must stay
                    // at least 1 or steps stop firing.
                    ++this.fortune;
                    if (this.fortune == this.auraLevel) {
                        this.fortune = 0;
                        ++this.kindness;
                        ++this.frameIndex;
                        // Wraps the frame back to 0 after the last path point.
                        this.frameIndex = (byte)(this.frameIndex > this.pathPoints.length - 1 ? 0 : this.frameIndex);
                        // Reaching moveLimit steps starts the five-tick stop countdown handled at
                        // the top of this state.
                        if (this.kindness == this.moveLimit) {
                            this.actionsLeft = 5;
                        }
                        // auraLevel shrinks by one per step during the first five steps, which
                        // speeds the spin up. It grows during the last five, which slows it down,
                        // and it holds steady in between.
                        if (this.kindness < 5) {
                            this.bannerId = -1;
                        } else if (this.kindness > this.moveLimit - 5) {
                            this.bannerId = 1;
                        } else {
                            this.bannerId = 0;
                        }
                        this.auraLevel += this.bannerId;
                        drawSelectedDetail();
                    }
                }
                break;
            case 3:
                if (this.actionsLeft > 0) {
                    --this.actionsLeft;
                    if (this.actionsLeft == 0) {
                        // Moves one grid cell down before the result animation starts.
                        this.cursorY = (short)(this.cursorY + 35);
                        this.animState2 = 4;
                        this.actionsLeft = 5;
                        runStep(0);
                        // Kind 0 uses only row 0 of itemCosts and animState. Kinds 1 and 2 fill
                        // every row, so itemCosts needs at least as many rows as animState.
                        switch (this.animKinds[this.frameIndex]) {
                            case 0:
                                this.itemCosts[0][0] = 360;
                                this.itemCosts[0][1] = 100;
                                this.itemCosts[0][2] = 10;
                                this.animState[0][0] = 0;
                                this.animState[0][1] = 0;
                                this.animState[0][2] = 0;
                                break;
                            case 1:
                                for (int i = 0; i < this.animState.length; ++i) {
                                    // Rows are spread 36 pixels apart from x = 18, so row 2 starts
                                    // at 90. Each row starts at y = 360 with a speed from 10 to
                                    // 20.
                                    this.itemCosts[i][0] = (short)(18 + i * 36);
                                    this.itemCosts[i][1] = 360;
                                    this.itemCosts[i][2] = (short)DataTables.randomBetween(10, 20);
                                    this.animState[i][0] = 1;
                                    this.animState[i][1] = 0;
                                    this.animState[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < this.animState.length; ++i) {
                                    this.itemCosts[i][0] = (short)(18 + i * 36);
                                    this.itemCosts[i][1] = 360;
                                    this.itemCosts[i][2] = (short)DataTables.randomBetween(10, 20);
                                    this.animState[i][0] = (byte)DataTables.randomBetween(2, 6);
                                    this.animState[i][1] = 0;
                                    this.animState[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (this.emblemId > 0) {
                    --this.emblemId;
                    this.cursorX2 = (short)(this.cursorX2 + this.offsetY);
                    this.cursorY = (short)(this.cursorY + this.bestScore);
                } else if (this.emblemId == 0) {
                    this.cursorX2 = playerX;
                    this.cursorY = playerY;
                    this.actionsLeft = 5;
                }
                break;
            case 4:
                // Nothing advances while a confirmation is pending. At 4 the step is handed to
                // runStep, which does not decrement here. At 3 and 2 reward messages show, at 1
                // the save sequence begins, and at 0 the spin returns to state 1.
                if (!this.actionPending) {
                    switch (this.actionsLeft) {
                        case 0:
                            this.animState2 = 1;
                            break;
                        case 1:
                            setStage(5);
                            this.canvas.setGameState(12);
                            // counterB 1 is the "保存中……" step drawn by render state 5.
                            this.counterB = 1;
                            this.bootsLevel = 2;
                            --this.actionsLeft;
                            break;
                        case 2:
                            --this.actionsLeft;
                            showRewardMessage(1);
                            break;
                        case 3:
                            --this.actionsLeft;
                            showRewardMessage(0);
                            break;
                        case 4:
                            runStep(1);
                    }
                }
        }
    }
    /** 负数编码: -(code+61)，code拆分为类别、部位与品级 */
    public final short[] decodeSprite(byte id) {
        short[] result = new short[9];
        byte group;
        byte slot;
        byte grade;
        if (id < 0) {
            byte code = (byte) -(byte) (id + 61);
            id = (byte) (code / 3 + 31);
            group = (byte) (code / 15);
            slot = (byte) (code % 15 / 3);
            grade = (byte) (code % 3 + 1);
        } else {
            byte code = (byte) (id - 31);
            group = (byte) (code / 5);
            slot = (byte) (code % 5);
            grade = 0;
        }
        short[] stats = this.rollStats(group, slot, grade);
        result[0] = (short) (grade | id << 8);
        // Second word packs the low byte of the first rolled stat with the slot in the high byte.
        // The remaining stats follow, so rollStats may return at most eight values.
        result[1] = (short) ((byte) stats[0] | slot << 8);
        for (int i = 1; i < stats.length; ++i) {
            result[i + 1] = stats[i];
        }
        return result;
    }
}
