package src;

/**
 * Menu state and drawing for the sell list, the challenge grid, the equipment tabs and the retreat
 * prompt. Each page is a small state machine: counterJ, counterK and counterI pick the page,
 * actionPending opens a popup, and actionState picks the popup step.
 */
public final class ItemMenu {

    boolean actionPending;
    String title;
    private String message;
    boolean enabled;
    byte lastAction;
    byte[] slotCounts;
    byte[][] actionTargets;
    String[][] itemNames;
    private short barX;
    byte battleMode;
    byte[] extraData;
    private short[][] accessorySlots;
    private boolean goldShort;
    byte afterLearnAction;
    byte defBonus;
    byte cursorCol;
    private short[][] firstTable;
    byte ammo;
    private short cursorX;
    private byte difficulty;
    private String[][] rewardInfo;
    private byte headerY;
    byte currentZone;
    private byte charmLevel;
    String[][] armorNames;
    private String[] messageLines;
    private byte comboCount;
    private byte roundNo;
    private byte mapLevel;
    /**
     * Each row is {item id, index into that tier's own store, colour offset}. getTier of the id
     * decides whether the store is actionTargets, firstTable or accessorySlots.
     */
    private byte[][] inventory;
    private byte gridPage;
    private byte gridRow;
    private byte[] gridItems;
    private byte category;
    private byte counterI;
    private byte cursorPos;
    private byte actionState;
    private byte[] dataBytes;
    private byte gridCursor;
    private byte gridBand;
    private byte detailIndex;
    private byte[] availableIndexes;
    byte pageIndex;
    private String[] itemNameList;
    private byte fameLevel;
    private byte cursorRow;
    private byte sellPrice;
    private byte counterJ;
    private byte cursorIndex;
    private byte honor;
    private byte menuBase;
    private byte counterK;
    private byte frameIndex;
    private short[][] actionParams;
    private int gold = 500; // 金币
    private byte homeScreen = 24;
    byte weaponCapacity = 24;
    private byte accessoryCapacity = 24;
    byte rankLevel = 1;
    private byte[] recommendedLevels = {20, 30, 40, 50};
    /**
     * Five zones of eight consecutive ids, so id = zone * 8 + column; zone 1, column 5 gives 13.
     * The id indexes enhanceCosts, pairTable and rewardInfo.
     */
    byte[][] gridIndexes = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7},
            {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    // 挑战花费的金币
    private short[] enhanceCosts = {400, 400, 400, 400, 500, 500, 500,
            500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000,
            1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    /**
     * Indexed by roundNo in prepareBattle, so roundNo must stay within 0..12.
     */
    private short[] actionCosts = new short[]{200, 1000, 500, 200, 300,
            100, 100, 2000, 3000, 100, 5000, 4000, 200};
    /**
     * Indexed by menuBase + row for four rows, so with four entries menuBase must be 0.
     */
    private byte[] iconIds = new byte[]{1, 6, 7, 10};
    private byte[] activeIds = new byte[]{86, 84, 85};
    /**
     * Labels are picked through the indexes held in dataBytes, not by position, so a bar can show
     * only some of them.
     */
    private String[] useLabels = {"使用", "丢弃"};
    private String[] discardLabels = {"装备", "丢弃"};
    /**
     * Drawn 50 px apart from x 130; mapLevel 0..2 places the highlight at the same x as one label,
     * e.g. 1 gives 180.
     */
    private String[] buyLabels = {"购买", "出售", "离开"};
    byte[] equipSlots = new byte[4];
    private String[] menuItems;
    private byte[][] pathPoints;
    private byte[] cellTypes;
    GameCanvas canvas;
    private TextScroller canvas2;

    private void drawItemDetail(int index) {
        // Cleared first so a null inventory or an out-of-range index leaves the box empty instead
        // of showing the previous item.
        this.canvas2.lines = null;

        if ((this.inventory == null) || (index >= this.inventory.length)) {
            return;
        }

        int b = this.inventory[index][0];
        byte tier = getTier((byte) b);
        String s = "";
        // A tier outside 0..2 configures an empty string.
        switch (tier) {
            case 0:
                s = this.itemNames[this.inventory[index][0]][0] + "：" + this.itemNames[this.inventory[index][0]][1];
                break;
            case 1:
                s = describeSkill(this.firstTable[this.inventory[index][1]]);
                break;
            case 2:
                s = describeItem(this.accessorySlots[this.inventory[index][1]]);
                break;
            default:
                break;
        }

        this.canvas2.configure(s, 102, 216, 102, 236, 156, 44, -2);
    }

    /**
     * Gives every available member the exp for the current round. The level-up check runs right
     * after each addExp, so it sees that member's new value.
     */
    private void prepareBattle() {
        for (int i = 0; i < this.availableIndexes.length; i++) {
            this.canvas.gameMap.addExp(this.availableIndexes[i], this.actionCosts[this.roundNo]);
            if (this.equipSlots[this.availableIndexes[i]] < this.canvas.gameMap.flags[this.availableIndexes[i]]) {
                handleLevelUp(this.availableIndexes[i]);
            }
        }
        // When extraData is present the flow moves on to stage 7 instead of returning to game
        // state 2.
        if (this.extraData != null) {
            setStage(7);
            this.charmLevel = 2;
            this.ammo = 0;
            this.afterLearnAction = 1;
        } else {
            this.canvas.setGameState(2);
        }
    }

    private void drawTradeMenu() {
        this.canvas.drawSpriteGroupAt(6, 40, 92);
        this.canvas.drawSpriteGroupAt(12, this.mapLevel * 50 + 130, 117);
        for (int i = 0; i < this.buyLabels.length; i++) {
            this.canvas.drawText(this.buyLabels[i], i * 50 + 130, 120, 17, 0);
        }
    }

    private void handleSellInput() {

        switch (this.counterJ) {
            case 0:
                // 确认键
                if (!KeyState.isPressed(327712)) {

                    if (KeyState.isPressed(4100) || KeyState.isHeld(4100)) {
                        // Wraps from the first entry to the last.
                        this.cursorIndex = (byte) (cursorIndex <= 0 ? menuItems.length - 1 : cursorIndex - 1);
                    } else {

                        if (KeyState.isPressed(8448) || KeyState.isHeld(8448)) {
                            // Pre-increments, then wraps to 0 past the last entry.
                            this.cursorIndex = (++this.cursorIndex <= this.menuItems.length - 1 ? this.cursorIndex : 0);
                        } else {
                            // 返回键
                            if (KeyState.isPressed(131072)) {
                                this.lastAction = 10;
                            }
                        }
                    }
                } else {
                    // The list is rebuilt for the chosen category before the detail is drawn,
                    // because drawItemDetail reads the new inventory.
                    buildTargetList(cursorIndex);
                    drawItemDetail(this.cursorRow + this.fameLevel);
                    this.counterJ = 1;

                }
                break;


            // Case 1 is a four-row window: cursorRow 0..3 is the row on screen, fameLevel the
            // first visible index, and the selected item is cursorRow + fameLevel.
            case 1:
                if (!KeyState.isPressed(327712)) {
                    if (KeyState.isPressed(4100) || KeyState.isHeld(4100)) {
                        // While the popup is open, the vertical keys go to cycleCursor with
                        // sellPrice instead of moving the list.
                        if (this.actionPending) {
                            cycleCursor(-1, this.sellPrice);
                        } else {
                            this.cursorRow -= 1;
                            if (this.cursorRow < 0) {
                                this.cursorRow = 0;
                                this.fameLevel -= 1;
                                if (this.fameLevel < 0) {
                                    if (this.inventory == null) {
                                        this.fameLevel = 0;
                                    } else {
                                        // Wraps to the last window at max(length, 4) - 4, so 6
                                        // items give fameLevel 2, and with cursorRow 3 this
                                        // selects index 5. With fewer than 4 items fameLevel is 0
                                        // and cursorRow 3 may point past the end; drawItemDetail
                                        // ignores such an index.
                                        this.fameLevel = (byte) ((byte) (this.inventory.length > 4 ? this.inventory.length : 4) - 4);
                                    }
                                    this.cursorRow = 3;
                                }
                            }
                            drawItemDetail(this.cursorRow + this.fameLevel);
                        }
                    } else if (KeyState.isPressed(8448) || KeyState.isHeld(8448)) {
                        if (this.actionPending) {
                            cycleCursor(1, this.sellPrice);
                        } else {
                            this.cursorRow += 1;
                            if (this.cursorRow > 3) {
                                this.cursorRow = 3;
                                this.fameLevel += 1;
                                if (this.inventory == null) {
                                    this.fameLevel = 0;
                                    this.cursorRow = 0;
                                } else {
                                    byte b = (byte) (this.inventory.length > 4 ? this.inventory.length : 4);
                                    // Past the last window the list wraps to the top.
                                    if (this.fameLevel > (byte) (b - 4)) {
                                        this.fameLevel = 0;
                                        this.cursorRow = 0;
                                    }
                                }
                            }
                            drawItemDetail(this.cursorRow + this.fameLevel);
                        }
                    } else if (KeyState.isPressed(131072)) {
                        if (this.actionPending) {
                            switch (this.actionState) {
                                case 0:
                                case 2:
                                    this.actionPending = false;
                                    break;
                                // Backing out of the confirm step returns a tier 0 item to the
                                // quantity step. Other tiers never had that step, so the popup
                                // closes.
                                case 1:
                                    if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 0) {
                                        this.actionState = 0;
                                    } else {
                                        this.actionPending = false;
                                    }
                                    break;
                            }
                        } else {
                            this.counterJ = 0;
                        }

                    }

                } else if (this.actionPending) {
                    switch (this.actionState) {
                        case 0:
                            this.actionState = 1;
                            this.message = "确定出售吗？";
                            break;
                        case 1:
                            // The sale reads the row's id, tier and store index before
                            // buildTargetList replaces inventory, so these steps must stay ahead
                            // of it. The gold paid is amounts[id] times comboCount.
                            addGold(this.amounts[this.inventory[(this.cursorRow + this.fameLevel)][0]] * this.comboCount);
                            if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 0) {
                                reduceSlotCount(this.inventory[(this.cursorRow + this.fameLevel)][1],
                                        this.inventory[(this.cursorRow + this.fameLevel)][0], this.comboCount);
                            } else if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 1) {
                                removeMapEntry(this.inventory[(this.cursorRow + this.fameLevel)][1]);
                            } else if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 2) {
                                removeSkill(this.inventory[(this.cursorRow + this.fameLevel)][1]);
                            }
                            buildTargetList(this.cursorIndex);
                            this.actionState = 2;
                            this.message = "已出售。";
                            // If the sold row was the last one, the window steps back: it scrolls
                            // up first, and only at the top does the row cursor move up.
                            if ((this.inventory != null) && (this.cursorRow + this.fameLevel > this.inventory.length - 1)) {
                                if (this.fameLevel > 0) {
                                    this.fameLevel = (byte) (this.fameLevel - 1);
                                } else if (this.cursorRow > 0) {
                                    this.cursorRow = (byte) (this.cursorRow - 1);
                                }
                            }
                            drawItemDetail(this.cursorRow + this.fameLevel);
                            break;
                        case 2:
                            this.actionPending = false;
                            break;
                    }
                } else if ((this.inventory != null) && (this.cursorRow + this.fameLevel < this.inventory.length)) {
                    // Opens only on an existing row. comboCount restarts at 1. Tier 0 starts at
                    // the quantity step, with sellPrice set to the count drawCard shows for that
                    // slot. Other tiers go straight to the confirm step with a quantity of 1.
                    this.actionPending = true;
                    this.comboCount = 1;
                    if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 0) {
                        this.actionState = 0;
                        this.sellPrice = this.actionTargets[this.inventory[(this.cursorRow + this.fameLevel)][1]][1];
                    } else if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 1) {
                        this.actionState = 1;
                        this.message = "确定出售吗？";
                        this.sellPrice = 1;
                    } else if (getTier(this.inventory[(this.cursorRow + this.fameLevel)][0]) == 2) {
                        this.actionState = 1;
                        this.message = "确定出售吗？";
                        this.sellPrice = 1;
                    }
                }
        }
    }


    /**
     * While difficulty is 0, only the header, status and advanceFrame are drawn. The page itself
     * is drawn once it is nonzero.
     */
    private void drawInventoryScreen() {
        this.canvas.drawSpriteGroup(this.difficulty, this.headerY);
        showStatus();

        if (this.difficulty == 0) {
            advanceFrame();
        } else {
            switch (this.counterJ) {
                case 0:
                    this.canvas.drawSpriteGroupAt(4, 81, 51 + 13 * 1);
                    for (int i = 0; i < this.menuItems.length; i++) {
                        // The selected entry gets a colour; the others are drawn with 0.
                        int j = i == this.cursorIndex ? 0xff0000 : 0;
                        this.canvas.drawText(this.menuItems[i], 180, 80 + 23 * 1 + i * 25, 17, j);
                    }

                    this.canvas.drawArrow(0, 180, 80 + 13 * 1, 33);
                    this.canvas.drawArrow(1, 180, 195, 17);
                    break;
                case 1:

                    this.canvas.drawSpriteGroupAt(4, 81, 51 + 13 * 1);
                    this.canvas.drawSpriteGroupAt(4, 81, 213);

                    // Rows are 28 px apart from y 83. Rows past the end of the inventory show only
                    // the slot frame.
                    for (int i = 0; i < 4; i++) {
                        if (i == this.cursorRow) {
                            this.canvas.drawSprite(13, 98, 64 + 19 * 1 + i * 28, 20);
                        } else {
                            this.canvas.drawSprite(14, 98, 64 + 19 * 1 + i * 28, 20);
                        }

                        if ((this.inventory != null) && (this.fameLevel + i < this.inventory.length)) {
                            if (getTier(this.inventory[(this.fameLevel + i)][0]) == 0) {
                                drawCard(this.inventory[(this.fameLevel + i)][0],
                                        this.actionTargets[this.inventory[(this.fameLevel + i)][1]][1], 98, 64 + 19 * 1 + i * 28);
                            } else if (getTier(this.inventory[(this.fameLevel + i)][0]) == 1) {
                                drawEquipIcon(this.inventory[(this.fameLevel + i)][0], 98, 64 + 19 * 1 + i * 28);
                            } else {
                                drawIcon(this.inventory[(this.fameLevel + i)][0], 98, 64 + 19 * 1 + i * 28);
                            }
                            this.canvas.drawText(this.itemNameList[(this.fameLevel + i)], 25 * 1 + 98, 64 + 19 * 1 + i * 28, 20,
                                    this.canvas.colorPalette[(this.inventory[(this.fameLevel + i)][2] + 3)]);
                            this.canvas.drawSprite(8, 220, i * 28 + 88, 20);

                            drawCount(2, this.amounts[this.inventory[(this.fameLevel + i)][0]],
                                    238, i * 28 + 88, 20);
                        }
                    }
                    if (this.actionPending) {
                        this.canvas.drawSpriteGroupAt(6, 40, 77 + 18 * 1);
                        switch (this.actionState) {
                            case 0:
                                // Reads cursorRow + fameLevel without a bound check; the popup
                                // only opens when that index lies inside the inventory.
                                drawHpBar(this.inventory[(this.cursorRow + this.fameLevel)][0], 78 + 18 * 1 + 39);
                                break;
                            case 1:
                                this.canvas.drawText(this.message, 180, 115, 17, 0);
                                break;
                            case 2:
                                this.canvas.drawText(this.message, 180, 115, 17, 0);
                        }
                    } else {

                        if (this.fameLevel > 0) {
                            this.canvas.drawArrow(0, 180, 83, 33);
                        }
                        // The down arrow appears only while rows remain below the window, that is
                        // while fameLevel < length - 4.
                        if ((this.inventory != null) && (this.fameLevel < this.inventory.length - 4)) {
                            this.canvas.drawArrow(1, 180, 195, 17);
                        }
                    }
                    canvas2.draw();
                    break;

            }

            this.canvas.drawMidButton();
            this.canvas.drawRightButton();
        }
    }

    private void drawRetreatPrompt() {
        this.canvas.drawSpriteGroup(this.difficulty, this.headerY);
        showStatus();

        if (this.difficulty == 0) {
            advanceFrame();
        } else {
            this.canvas.drawSpriteGroupAt(4, 81, 51 + 13 * 1);

            for (int i = 0; i < 4; i++) {
                if (i == this.honor) {
                    // The highlight for row honor is drawn 3 px above that row's icon.
                    this.canvas.drawSpriteGroupAt(5, 180, i * 25 + 85 - 3);
                }
                this.canvas.drawSprite(this.iconIds[(this.menuBase + i)], 180, i * 25 + 85, 17);
            }

            this.canvas.drawMidButton();
            this.canvas.drawRightButton();

            if (this.actionPending) {
                // Drawn after the buttons so the dialog covers them.
                this.canvas.drawConfirmDialog();
                this.canvas.drawText("确定脱离战斗吗？", 180, 103, 17, 0);
            }

        }
    }

    /**
     * counterK 0 browses a six-column window over the zone's eight ids (column = defBonus +
     * cursorCol, with defBonus 0..2). counterK 1 shows the chosen challenge. Only one key is
     * handled per call, checked in the order written.
     */
    private void handleChallengeInput() {
        if (KeyState.isPressed(327712)) {
            switch (this.counterK) {
                case 0:
                    if (this.actionPending) {
                        this.actionPending = false;
                    } else if (hasFlag(this.cursorCol + this.defBonus)) {
                        String str = "挑战敌人：|";

                        // The text lists each enemy name from pairTable, then the reward text and
                        // the zone's recommended level.
                        for (int i = 0; i < this.pairTable[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]].length; i++) {
                            str = str + "  " + this.canvas.gameMap.messages[this.pairTable[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]][i]] + " ";
                        }
                        str = str + "|";
                        str = str + "奖励：|";
                        str = str + "  " + this.rewardInfo[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]][1] + "|";
                        str = str + "推荐等级:" + this.recommendedLevels[this.currentZone];

                        this.canvas2.configure(str, 102, 80, 102, 80, 156, 160, -2);
                        this.counterK = 1;
                    } else {
                        this.actionPending = true;
                        this.message = "未开启。";

                        this.actionState = 0;
                    }

                    break;
                case 1:
                    if (this.actionPending) {
                        // applyDoubleExp(1) runs on every confirm and back press while the cost
                        // popup is open, before the state is handled.
                        applyDoubleExp(1);
                        switch (this.actionState) {
                            case 0:
                                // Gold is checked before anything is charged. When it is short,
                                // the popup switches to the message step, goldShort is set and no
                                // gold is taken.
                                if (this.gold < this.enhanceCosts[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]]) {
                                    this.actionState = 1;
                                    this.message = "金币不足。";
                                    this.goldShort = true;
                                } else {
                                    // Charges the same enhanceCosts entry quoted in the popup.
                                    addGold(-this.enhanceCosts[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]]);

                                    this.canvas.startLoading(3, 5);
                                    this.canvas.gameMap.weaponBagFull = true;
                                    this.actionPending = false;
                                }

                                break;
                            case 1:
                                this.actionPending = false;
                                break;
                        }
                    } else {
                        this.actionPending = true;
                        this.message = ("花费金币" + this.enhanceCosts[this.gridIndexes[this.currentZone][this.defBonus + this.cursorCol]] + "，");
                        this.actionState = 0;
                    }
                    break;
            }
        } else if (KeyState.isPressed(4100)) {
            switch (this.counterK) {
                case 0:
                    this.cursorCol -= 1;
                    if (this.cursorCol < 0) {
                        this.cursorCol = 0;
                        // Stepping back past the first column scrolls the window. Past the first
                        // window it wraps to the last one, length - 6 = 2 for eight ids, with
                        // cursorCol 5.
                        this.defBonus = (byte) (this.defBonus - 1);
                        if (this.defBonus < 0) {
                            this.defBonus = (byte) (this.gridIndexes[this.currentZone].length - 6);
                            this.cursorCol = 5;
                        }
                    }
                    break;
            }
        } else if (KeyState.isPressed(8448)) {
            switch (this.counterK) {
                case 0:
                    this.cursorCol += 1;
                    if (this.cursorCol > 5) {
                        this.cursorCol = 5;
                        this.defBonus = (byte) (this.defBonus + 1);
                        // Past the last window it wraps to the first column.
                        if (this.defBonus > (byte) (this.gridIndexes[this.currentZone].length - 6)) {
                            this.defBonus = 0;
                            this.cursorCol = 0;
                        }
                    }
                    break;
            }
        } else if (KeyState.isPressed(16400)) {
            switch (this.counterK) {
                case 0:
                    if (this.currentZone > 0) {
                        // Changing zone resets the window to the first column.
                        this.currentZone = (byte) (this.currentZone - 1);
                        this.defBonus = 0;
                        this.cursorCol = 0;
                    }
                    break;
            }
        } else if (KeyState.isPressed(32832)) {
            switch (this.counterK) {
                case 0:
                    // Zones above rankLevel - 1 cannot be entered, so rankLevel 1 keeps
                    // currentZone at 0.
                    if (this.currentZone < this.rankLevel - 1) {
                        this.currentZone = (byte) (this.currentZone + 1);
                        this.defBonus = 0;
                        this.cursorCol = 0;
                    }
                    break;
            }
        } else if (KeyState.isPressed(131072)) {
            if (this.actionPending) {
                switch (this.counterK) {
                    case 0:
                        // In counterK 0 the only popup is the locked notice, which always uses
                        // state 0.
                        switch (this.actionState) {
                            case 0:
                                this.actionPending = false;
                        }
                        break;
                    case 1:
                        applyDoubleExp(1);
                        switch (this.actionState) {
                            case 0:
                            case 1:
                                this.actionPending = false;
                        }
                        break;
                }
            } else {
                switch (this.counterK) {
                    case 0:
                        this.canvas.setGameState(2);
                        break;
                    case 1:
                        this.counterK = 0;
                }
            }
        }
    }

    /**
     * Each path point is a 35 px cell counted from (98, 38); point (1, 2) is drawn at (133, 108).
     * The frameIndex cell gets the highlighted frame.
     */
    private void drawGridCells() {
        for (int i = 0; i < this.pathPoints.length; i++) {
            if (i == this.frameIndex) {
                this.canvas.drawSprite(13, 98 + this.pathPoints[i][0] * 35, 3 + 35 * 1 + this.pathPoints[i][1] * 35, 20);
            } else {
                this.canvas.drawSprite(14, 98 + this.pathPoints[i][0] * 35, 3 + 35 * 1 + this.pathPoints[i][1] * 35, 20);
            }
            drawEntry(i, 98 + this.pathPoints[i][0] * 35, 3 + 35 * 1 + this.pathPoints[i][1] * 35);
        }
    }

    private void drawSelectedDetail() {
        this.canvas2.lines = null;
        String str = "";
        // cellTypes decides how the cell's actionParams row is read: type 0 as an item id in [0],
        // type 3 as a gold amount in [1], types 1 and 2 as a whole record. Any other type shows an
        // empty box.
        switch (this.cellTypes[this.frameIndex]) {
            case 0:
                str = this.itemNames[this.actionParams[(this.frameIndex)][0]][0] + "：" + this.itemNames[this.actionParams[(this.frameIndex)][0]][1];
                break;
            case 3:
                str = "金币：" + this.actionParams[this.frameIndex][1] + "。";
                break;
            case 1:
                str = describeSkill(this.actionParams[this.frameIndex]);
                break;
            case 2:
                str = describeItem(this.actionParams[this.frameIndex]);
                break;
        }
        this.canvas2.configure(str, 10, 252, 10, 315, 320 + 20, 55 + 22 * 1, -2);
    }

    private void drawEventInfo() {
        this.canvas2.lines = null;
        // Cleared first so a null list shows nothing.
        if (this.gridItems == null) {
            return;
        }
        // Uses the same window scheme as the sell list: the visible row plus the page offset.
        int j = this.gridRow + this.gridPage;
        String str = this.armorNames[this.gridItems[j]][1];
        this.canvas2.configure(str, 102, 216, 102, 236, 156, 44, -2);
    }

    private void drawEquipScreen() {
        this.canvas.drawSpriteGroup(this.difficulty, this.headerY);
        showStatus();


        if (this.difficulty == 0) {
            advanceFrame();
        } else {

            // 标签页
            for (byte b = 0; b < this.activeIds.length; b = (byte) (b + 1)) {
                // The selected tab uses sprite 73 and the rest use 74. Tabs are 41 px apart from x
                // 98.
                byte i = category == b ? (byte) 73 : 74;
                this.canvas.drawSprite(i, 98 + b * 41, 50, 20);
                this.canvas.drawSprite(this.activeIds[b], 98 + b * 41 + 20, 50 + 11, 3);
            }
            // counterI 0 shows only the hint text; 1 shows the grid of the selected tab.
            switch (this.counterI) {
                case 0:
                    this.canvas.drawText("左,右键", 180, 48 + 13 * 1 + 39, 17, 16711680);
                    this.canvas.drawText("选择标签", 180, 48 + 13 * 1 + 63, 17, 16711680);
                    this.canvas.drawText("确定键进入", 180, 48 + 13 * 1 + 87, 17, 16711680);
                    break;
                case 1:
                    switch (this.category) {
                        case 0:
                            drawGrid();
                            // gridCursor 0..11 is a cell in the 4 x 3 view: column gridCursor % 4,
                            // row gridCursor / 4. So 7 lands at (213, 128).
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.gridCursor % 4),
                                    98 + 30 * (this.gridCursor / 4), 20);
                            // The count is shown against the tab's own capacity: homeScreen,
                            // weaponCapacity or accessoryCapacity.
                            drawCapacity(2, this.slotCounts[0], this.homeScreen, 205, 205, 36);
                            for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                                for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                                    // gridBand + b << 2 parses as (gridBand + b) * 4, because +
                                    // binds tighter than <<. gridBand 2, row 1, column 3 gives
                                    // index 15.
                                    drawCard(this.actionTargets[((this.gridBand + b << 2) + i)][0], this.actionTargets[((this.gridBand + b << 2) + i)][1],
                                            123 + 30 * 1 * i, 98 + b * 30);
                                }

                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.actionState) {
                                    case 0:
                                        // Options sit cursorX apart from barX, and the highlight
                                        // sits at slot cursorPos.
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.cursorPos * this.cursorX, 121);
                                        for (byte b = 0; b < this.dataBytes.length; b = (byte) (b + 1)) {
                                            this.canvas.drawText(this.useLabels[this.dataBytes[b]], this.barX + this.cursorX * b, 124, 17, 0);
                                        }
                                        break;
                                    case 1:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 2:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 3:
                                        // (gridBand << 2) + gridCursor is the same entry the grid
                                        // loop draws under the cursor.
                                        drawHpBar(this.actionTargets[((this.gridBand << 2) + this.gridCursor)][0], 130);
                                        break;
                                    case 4:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 5:
                                        // In battleMode 3 the member is looked up through
                                        // gameMap.equipSlots and read from reserveStats. Otherwise
                                        // availableIndexes is used directly with partyStats.
                                        if (this.battleMode == 3) {
                                            drawPortrait(0, this.canvas.gameMap.equipSlots[this.availableIndexes[this.detailIndex]], 117, 113);
                                            drawAt(this.canvas.gameMap.equipSlots[this.availableIndexes[this.detailIndex]],
                                                    205, 114, 20);
                                            this.canvas.drawArrow(2, 116, 134, 10);
                                            this.canvas.drawArrow(3, 180, 134, 6);
                                            this.canvas.gameMap.drawNumber(16748932, 205, 134,
                                                    this.canvas.gameMap.reserveStats[this.availableIndexes[this.detailIndex]].enhanceCosts[0],
                                                    this.canvas.gameMap.reserveStats[this.availableIndexes[this.detailIndex]].maxEnhanceCosts[0]);
                                            this.canvas.gameMap.drawNumber(7320815, 205, 145,
                                                    this.canvas.gameMap.reserveStats[this.availableIndexes[this.detailIndex]].durations[0],
                                                    this.canvas.gameMap.reserveStats[this.availableIndexes[this.detailIndex]].actionCosts[0]);
                                        } else {
                                            drawPortrait(0, this.availableIndexes[this.detailIndex], 117, 113);
                                            drawAt(this.availableIndexes[this.detailIndex], 205, 114, 20);
                                            this.canvas.drawArrow(2, 116, 134, 10);
                                            this.canvas.drawArrow(3, 180, 134, 6);
                                            this.canvas.gameMap.drawNumber(16748932, 205, 134,
                                                    this.canvas.gameMap.partyStats[this.availableIndexes[this.detailIndex]].enhanceCosts[0],
                                                    this.canvas.gameMap.partyStats[this.availableIndexes[this.detailIndex]].maxEnhanceCosts[0]);
                                            this.canvas.gameMap.drawNumber(7320815, 205, 145,
                                                    this.canvas.gameMap.partyStats[this.availableIndexes[this.detailIndex]].durations[0],
                                                    this.canvas.gameMap.partyStats[this.availableIndexes[this.detailIndex]].actionCosts[0]);
                                        }
                                        break;
                                    case 6:
                                        this.canvas.drawTextLineList(this.messageLines, 180, 114, 17, 0, this.messageLines.length);
                                }
                            } else {
                                this.canvas.drawArrow(0, 180, 76 + 3 * 1 + 16, 33);
                                this.canvas.drawArrow(1, 180, 168 + 3 * 1 + 15, 17);
                                this.canvas.drawArrow(2, 120, 140, 10);
                                this.canvas.drawArrow(3, 240, 140, 6);
                            }
                            break;
                        case 1:
                            drawGrid();
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.gridCursor % 4),
                                    98 + 30 * (this.gridCursor / 4), 20);
                            drawCapacity(2, this.slotCounts[1], this.weaponCapacity, 206, 205, 36);
                            for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                                for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                                    // The high byte of the first value holds the icon id; 0x0305
                                    // gives 3.
                                    drawEquipIcon((byte) (this.firstTable[((this.gridBand + b << 2) + i)][0] >> 8), 123 + 30 * 1 * i,
                                            98 + b * 30);
                                }
                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.actionState) {
                                    case 0:
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.cursorPos * this.cursorX, 121);
                                        for (byte b = 0; b < this.dataBytes.length; b = (byte) (b + 1)) {
                                            this.canvas.drawText(this.discardLabels[this.dataBytes[b]], this.barX + this.cursorX * b, 124, 17, 0);
                                        }
                                        break;
                                    case 2:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 4:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                }
                            } else {
                                this.canvas.drawArrow(0, 180, 76 + 3 * 1 + 16, 33);
                                this.canvas.drawArrow(1, 180, 168 + 3 * 1 + 15, 17);
                                this.canvas.drawArrow(2, 120, 140, 10);
                                this.canvas.drawArrow(3, 240, 140, 6);
                            }
                            break;
                        case 2:
                            drawGrid();
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.gridCursor % 4),
                                    98 + 30 * 1 * (this.gridCursor / 4), 20);
                            drawCapacity(2, this.slotCounts[2], this.accessoryCapacity, 205, 205, 36);
                            for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                                for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                                    drawIcon((byte) (this.accessorySlots[((this.gridBand + b << 2) + i)][0] >> 8), 123 + 30 * 1 * i,
                                            98 + b * 30);
                                }
                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.actionState) {
                                    case 0:
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.cursorPos * this.cursorX, 121);
                                        for (byte b = 0; b < this.dataBytes.length; b = (byte) (b + 1)) {
                                            this.canvas.drawText(this.discardLabels[this.dataBytes[b]], this.barX + this.cursorX * b, 124, 17, 0);
                                        }
                                        break;
                                    case 2:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 4:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);

                                }
                            } else {
                                this.canvas.drawArrow(0, 180, 76 + 3 * 1 + 16, 33);
                                this.canvas.drawArrow(1, 180, 168 + 3 * 1 + 15, 17);
                                this.canvas.drawArrow(2, 120, 140, 10);
                                this.canvas.drawArrow(3, 240, 140, 6);
                            }
                    }

                    this.canvas2.draw();
                    break;

            }

            this.canvas.drawMidButton();
            this.canvas.drawRightButton();

        }
    }

}
