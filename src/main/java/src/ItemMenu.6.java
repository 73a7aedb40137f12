package src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ItemMenu {
    boolean actionPending;
    byte rankLevel = 1;
    byte addResult;
    // 使用结果：0 = 已使用，1 = 无法使用（追加提示后缀），2 = 仅显示提示
    byte hpBonus;
    byte ammo;
    byte level;
    byte cursor;
    byte battleMode;
    byte afterLearnAction;
    private byte comboCount;
    private byte cursorRow;
    private byte detailIndex;
    private byte fameLevel;
    private byte[] categoryLevels = {1, 1, 1, 1};
    byte[] slotCounts;
    byte[] extraData;
    final String[] difficultyNames = {"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
    private byte[][] inventory;
    private byte[] availableIndexes;
    private String[] itemNameList;
    private String[] messageLines;
    private String message;
    final byte[][] skillIndexMap;
    GameCanvas canvas;
    private short[][] firstTable, accessorySlots;
    byte[][] actionTargets;
    byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[][][] animFrames;
    byte[] mpGrowth;
    String[][] itemNames, armorNames;
    byte[] equipSlots = new byte[4];
    private TextScroller canvas2;

    /**
     * 对当前选中的角色使用物品栏第 b1 格的物品，并生成提示文字。
     */
    private void useItem(byte b1) {
        // Reset so an earlier result does not carry over. A successful use keeps 0 and an empty
        // message.
        hpBonus = 0;
        messageLines = null;
        String s = "";
        switch (actionTargets[b1][0]) {
            case 0: // 恢复0.3倍生命
                // battleMode 3 is the in-battle path, which acts on playerUnits through
                // healHp/healMp. Otherwise the hero records are changed through
                // restoreHp/restoreMp.
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.roleFull(availableIndexes[detailIndex])) {
                        s = "生命已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        // Restores 30% of max HP plus a flat 50, truncated. Max HP 200 gives
                        // 200*30/100+50 = 110.
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0] * 30 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(i1);
                        break;
                    }
                } else if (canvas.gameMap.heroFull(availableIndexes[detailIndex])) {
                    s = "生命已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].maxHp[0] * 30 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreHp(i1);
                    break;
                }
            case 1: // 恢复0.6倍生命
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.roleFull(availableIndexes[detailIndex])) {
                        s = "生命已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0] * 60 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(i1);
                        break;
                    }
                } else if (canvas.gameMap.heroFull(availableIndexes[detailIndex])) {
                    s = "生命已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].maxHp[0] * 60 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreHp(i1);
                    break;
                }
            case 2: // 全回满生命
                if (battleMode == 3) {
                    short s1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.roleFull(availableIndexes[detailIndex])) {
                        s = "生命已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        s1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0];
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(s1);
                        break;
                    }
                } else if (canvas.gameMap.heroFull(availableIndexes[detailIndex])) {
                    s = "生命已满，";
                    hpBonus = 1;
                    break;
                } else {
                    short s1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].maxHp[0];
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreHp(s1);
                    break;
                }
            case 3: // MP +30% +50
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.heroFullHp(availableIndexes[detailIndex])) {
                        s = "法力已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0] * 30 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(i1);
                        break;
                    }
                } else if (canvas.gameMap.chestFull(availableIndexes[detailIndex])) {
                    s = "法力已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].mpGrowth[0] * 30 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreMp(i1);
                    break;
                }
            case 4: // MP +60% +50
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.heroFullHp(availableIndexes[detailIndex])) {
                        s = "法力已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0] * 60 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(i1);
                        break;
                    }
                } else if (canvas.gameMap.heroes[availableIndexes[detailIndex]].currentHp[0] <= 0) {
                    s = "角色已死亡，";
                    hpBonus = 1;
                    break;
                } else if (canvas.gameMap.chestFull(availableIndexes[detailIndex])) {
                    s = "法力已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].mpGrowth[0] * 60 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreMp(i1);
                    break;
                }
            case 5: // MP +full
                if (battleMode == 3) {
                    short s1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.heroFullHp(availableIndexes[detailIndex])) {
                        s = "法力已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        s1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0];
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(s1);
                        break;
                    }
                } else if (canvas.gameMap.chestFull(availableIndexes[detailIndex])) {
                    s = "法力已满，";
                    hpBonus = 1;
                    break;
                } else {
                    short s1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].mpGrowth[0];
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreMp(s1);
                    break;
                }
            case 6: // 生命 + mana 0.2
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.roleFull(availableIndexes[detailIndex]) && canvas.gameMap.heroFullHp(availableIndexes[detailIndex])) {
                        s = "生命和法力已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        // There is no flat bonus here, and integer division truncates. Max HP 95
                        // gives 19 and max MP 9 gives 1.
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(i1);
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(i1);
                        break;
                    }
                } else if (canvas.gameMap.heroFull(availableIndexes[detailIndex]) && canvas.gameMap.chestFull(availableIndexes[detailIndex])) {
                    s = "生命和法力已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].maxHp[0] * 20 / 100;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreHp(i1);
                    i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].mpGrowth[0] * 20 / 100;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreMp(i1);
                    break;
                }
            case 7: // 生命 + 魔法 0.5
                if (battleMode == 3) {
                    int i1;
                    if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].allUnitsDead()) {
                        s = "角色已死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.roleFull(availableIndexes[detailIndex]) && canvas.gameMap.heroFullHp(availableIndexes[detailIndex])) {
                        s = "生命和法力已满，";
                        hpBonus = 1;
                        break;
                    } else {
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0] * 50 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(i1);
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0] * 50 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(i1);
                        break;
                    }
                } else if (canvas.gameMap.heroFull(availableIndexes[detailIndex]) && canvas.gameMap.chestFull(availableIndexes[detailIndex])) {
                    s = "生命和法力已满，";
                    hpBonus = 1;
                    break;
                } else {
                    int i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].maxHp[0] * 50 / 100;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreHp(i1);
                    i1 = canvas.gameMap.heroes[availableIndexes[detailIndex]].mpGrowth[0] * 50 / 100;
                    canvas.gameMap.heroes[availableIndexes[detailIndex]].restoreMp(i1);
                    break;
                }
            case 8: // 复活
                if (battleMode == 3) {
                    // Rejected when the whole side is dead, and this is checked before the chosen
                    // unit's own state.
                    if (canvas.gameMap.allUnitsDead()) {
                        s = "角色全部死亡，";
                        hpBonus = 1;
                        break;
                    } else if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].lifeState == 0) {
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].revive(1);
                        int i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].maxHp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healHp(i1);
                        i1 = canvas.gameMap.playerUnits[availableIndexes[detailIndex]].mpGrowth[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].healMp(i1);
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].setAction((byte) 0, (byte) 0, (byte) 0, 0);
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].state = 10;
                        canvas.gameMap.showRevivedMsg(canvas.gameMap.playerUnits[availableIndexes[detailIndex]].slotIndex);
                        if (canvas.gameMap.playerUnits[availableIndexes[detailIndex]].team == 0) {
                            canvas.gameMap.lastAttacker = canvas.gameMap.playerUnits[availableIndexes[detailIndex]];
                        }
                        break;
                    } else {
                        s = "角色没有死亡，";
                        hpBonus = 1;
                        break;
                    }
                } else {
                    // Outside battle this item sets hpBonus 2, so the text is shown without the
                    // 无法使用 suffix.
                    s = "只能在战斗中使用。";
                    hpBonus = 2;
                    break;
                }
            case 9: // 解除异常状态
                if (battleMode == 3) {
                    Battle st = canvas.gameMap;
                    byte b2 = availableIndexes[detailIndex];
                    boolean flag = (st.playerUnits[b2].statusFlags & 1) != 0 ||
                               (st.playerUnits[b2].statusFlags & 2) != 0 ||
                               (st.playerUnits[b2].statusFlags & 4) != 0;
                    if (flag) {
                        // Clears the three status bits tested above and also bit 15, keeping every
                        // other bit. For example, flags 0x0015 become 0x0010.
                        canvas.gameMap.playerUnits[availableIndexes[detailIndex]].statusFlags &= 0x7ff8;
                        break;
                    } else {
                        s = "角色状态正常，";
                        hpBonus = 2;
                        break;
                    }
                } else {
                    s = "只能在战斗中使用。";
                    hpBonus = 2;
                    break;
                }
            case 10: // 仅能在战斗外使用
                if (battleMode == 3) {
                    s = "战斗中无法使用。";
                    hpBonus = 2;
                    break;
                } else if ((canvas.stage.exitPoints[canvas.stage.currentMap]) >= 0) {
                    actionPending = false;
                    canvas.stage.enterState((byte) 46, (byte) 0);
                    break;
                } else {
                    s = "此处无法使用。";
                    hpBonus = 2;
                    break;
                }
            // An unknown item type leaves hpBonus at 0, so the item is still removed and an empty
            // message is shown.
            default:
                break;
        }
        // Only a successful use consumes one item, of the type stored for slot b1.
        if (hpBonus == 0) {
            removeItem(b1, actionTargets[b1][0], (byte) 1);
        } else if (hpBonus == 1) {
            s = s + "无法使用。";
        }
        // 按宽度把提示拆成多行
        messageLines = GameCanvas.wrapText(s, 156);
    }

    /**
     * 按数值区间返回 0-3 档
     */
    private static byte getTier(byte b1) {
        // Bands: up to 10 gives 0, 11 to 30 gives 1, 31 to 50 gives 2, and 51 and up gives 3.
        // Negative values fall in band 0.
        return b1 < 11 ? (byte)0 : b1 < 31 ? (byte)1 : b1 < 51 ? (byte)2 : (byte)3;
    }

    private void buildTargetList(byte b1) {
        // Starts from no list, so a category whose count is zero, or an unknown category, leaves
        // inventory null.
        inventory = null;
        cursorRow = (byte)0;
        fameLevel = (byte)0;
        switch (b1) {
            case 0: {
                if (slotCounts[0] > 0) {
                    // The array is sized from slotCounts, so the number of non-negative entries
                    // must not exceed it. Fewer entries leave trailing rows zeroed and their names
                    // null. Each row holds the item id, the source slot index and the packed low
                    // value, which is 0 for consumables.
                    inventory = new byte[slotCounts[0]][3];
                    itemNameList = new String[inventory.length];
                    int i1 = 0;
                    // The counter is kept in byte range, so a table longer than 127 entries would
                    // wrap it negative.
                    for (int i2 = 0; i2 < actionTargets.length; i2 = (byte)(i2 + 1)) {
                        if (actionTargets[i2][0] >= 0) {
                            inventory[i1][0] = actionTargets[i2][0];
                            inventory[i1][1] = (byte)i2;
                            inventory[i1][2] = (byte)0;
                            itemNameList[i1] = itemNames[actionTargets[i2][0]][0];
                            i1 = (byte)(i1 + 1);
                        }
                    }
                }
                break;
            }
            case 1: {
                if (slotCounts[1] > 0) {
                    inventory = new byte[slotCounts[1]][3];
                    itemNameList = new String[inventory.length];
                    byte b5 = 0;
                    int i = 0;
                    while (i < firstTable.length) {
                        if (firstTable[i][0] >= 0) {
                            // Each occupied entry packs the item id in the high byte and a second
                            // value in the low byte, so 0x0305 gives item 3 with value 5. A
                            // negative entry marks an empty slot, which keeps occupied ids within
                            // 0..127.
                            byte b6 = (byte)(firstTable[i][0] >> 8);
                            byte b7 = (byte)firstTable[i][0];
                            inventory[b5][0] = b6;
                            inventory[b5][1] = (byte)i;
                            inventory[b5][2] = b7;
                            itemNameList[b5] = itemNames[b6][0];
                            b5 = (byte)(b5 + 1);
                        }
                        i = (byte)(i + 1);
                    }
                }
                break;
            }
            case 2: {
                if (slotCounts[2] > 0) {
                    inventory = new byte[slotCounts[2]][3];
                    itemNameList = new String[inventory.length];
                    byte b8 = 0;
                    for (int i3 = 0; i3 < accessorySlots.length; i3 = (byte)(i3 + 1)) {
                        if (accessorySlots[i3][0] >= 0) {
                            byte b9 = (byte)(accessorySlots[i3][0] >> 8);
                            byte b10 = (byte)accessorySlots[i3][0];
                            // The second short packs a prefix table row in its high byte and a
                            // 1-based column in its low byte. The prefix is looked up only when
                            // the first entry's low byte is above zero.
                            byte b11 = (byte)(accessorySlots[i3][1] >> 8);
                            byte b12 = (byte)accessorySlots[i3][1];
                            inventory[b8][0] = b9;
                            inventory[b8][1] = (byte)i3;
                            inventory[b8][2] = b10;
                            String prefix = "";
                            if (b10 > 0) {
                                prefix += factionNames[b11][b12 - 1];
                            }
                            String displayName = prefix + itemNames[b9][0];
                            itemNameList[b8] = displayName;
                            b8 = (byte)(b8 + 1);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void showInfo(byte b2) {
        canvas2.lines = null;
        // A negative id clears the text without setting new lines.
        if (b2 >= 0) {
            // The text is the name, a full-width colon, then the two description parts joined.
            String s = itemNames[b2][0] + "：" + itemNames[b2][1] + itemNames[b2][2];
            canvas2.configure(s, 102, 216, 102, 236, 156, 44, -2);
        }
    }

    private void cycleCursor(int i1, int i2) {
        // Keeps comboCount within 1..i2 with wraparound. With i2 = 4, stepping +1 from 4 gives 1
        // and stepping -1 from 1 gives 4.
        comboCount = (byte)(comboCount + i1);
        if (comboCount <= i2) {
            if (comboCount <= 0) {
                comboCount = (byte)i2;
            }
        } else {
            comboCount = (byte)1;
        }
    }

    public final void loadState() {
        byte[] bs = canvas.readRecord(5);
        ByteArrayInputStream bs2 = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bs2);
        try {
            // Fields are read in the exact order record 5 was written. Counts come from the
            // current array lengths, so those must match the saved layout.
            canvas.stage.currentMap = dis.readByte();
            canvas.stage.facing = dis.readShort();
            int i = 0;
            int n = canvas.stage.shortVars.length;
            while (i < n) {
                canvas.stage.shortVars[i] = dis.readShort();
                i++;
            }
            int i4 = 0;
            int n2 = canvas.stage.intVars.length;
            while (i4 < n2) {
                canvas.stage.intVars[i4] = dis.readInt();
                i4++;
            }
            int i5 = 0;
            int n3 = canvas.stage.byteVars.length;
            while (i5 < n3) {
                canvas.stage.byteVars[i5] = dis.readByte();
                i5++;
            }
            dis.close();
            bs2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadSetup() {
        byte[] bs = canvas.readRecord(6);
        ByteArrayInputStream bs2 = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bs2);
        try {
            // Record 6 layout: HUD flags, heroSlots[1], then hpTable and spriteFrames3 as shorts
            // in row-major order. A failure partway leaves earlier fields updated.
            canvas.gameMap.hudFlags = dis.readByte();
            canvas.gameMap.heroSlots[1] = dis.readByte();
            for (int i7 = 0; i7 < canvas.gameMap.hpTable.length; i7++) {
                for (int i8 = 0; i8 < canvas.gameMap.hpTable[i7].length; i8++) {
                    canvas.gameMap.hpTable[i7][i8] = dis.readShort();
                }
            }
            for (int i9 = 0; i9 < canvas.gameMap.spriteFrames3.length; i9++) {
                for (int i10 = 0; i10 < canvas.gameMap.spriteFrames3[i9].length; i10++) {
                    for (int i11 = 0; i11 < canvas.gameMap.spriteFrames3[i9][i10].length; i11++) {
                        canvas.gameMap.spriteFrames3[i9][i10][i11] = dis.readShort();
                    }
                }
            }
            dis.close();
            bs2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadParty() {
        byte[] bs = canvas.readRecord(7);
        ByteArrayInputStream bs2 = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bs2);
        try {
            // Record 7 layout: rank, cleared mask, one byte per category, then for each hero its
            // level, experience, attack and defense bonus, state, equipment shorts and skill slot
            // bytes.
            rankLevel = dis.readByte();
            canvas.gameMap.clearedMask = dis.readByte();
            int n = categoryLevels.length;
            for (byte b = 0; b < n; b = (byte)(b + 1)) {
                categoryLevels[b] = dis.readByte();
            }
            for (int i = 0; i < canvas.gameMap.heroes.length; i++) {
                canvas.gameMap.heroes[i].setLevel(dis.readByte());
                canvas.gameMap.heroes[i].experience = dis.readShort();
                canvas.gameMap.heroes[i].attackBonus = dis.readShort();
                canvas.gameMap.heroes[i].defenseBonus = dis.readShort();
                canvas.gameMap.heroes[i].state = dis.readByte();
                for (int i2 = 0; i2 < canvas.gameMap.heroes[i].equipment.length; i2++) {
                    for (int i3 = 0; i3 < canvas.gameMap.heroes[i].equipment[i2].length; i3++) {
                        canvas.gameMap.heroes[i].equipment[i2][i3] = dis.readShort();
                    }
                }
                for (int i4 = 0; i4 < canvas.gameMap.heroes[i].skillSlots.length; i4++) {
                    for (int i5 = 0; i5 < canvas.gameMap.heroes[i].skillSlots[i4].length; i5++) {
                        canvas.gameMap.heroes[i].skillSlots[i4][i5] = dis.readByte();
                    }
                }
                // Runs only after all of this hero's fields have been read from the stream.
                canvas.gameMap.heroes[i].refreshStats((byte) 0, (byte) 0, (byte) 0);
            }
            dis.close();
            bs2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void learnSkills() {
        // extraData lists hero ids and ammo is the position in it. Skills are scanned only while
        // the hero's equipSlots value is below its level.
        if (equipSlots[extraData[ammo]] < canvas.gameMap.levelByRole[extraData[ammo]]) {
            mpGrowth = null;
            Battle st = canvas.gameMap;
            byte b = extraData[ammo];
            byte i = 0;
            int n = st.frameOffsets[b].length;
            for (; i < n; i = (byte)(i + 1)) {
                // Bit i of keyMasks marks skill i as learned. A skill is learned when it is still
                // unlearned and its required level, the first value of frameOffsets, is at most
                // the hero's level.
                if ((st.keyMasks[b] & (1 << i)) == 0 &&
                    st.frameOffsets[b][i][0] <= st.levelByRole[b]) {
                    st.keyMasks[b] |= (1 << i);
                    byte skillIdx = i;
                    // 把新学会的技能追加到列表末尾
                    ItemMenu su = st.canvas.itemMenu;
                    if (su.mpGrowth == null) {
                        su.mpGrowth = new byte[1];
                        su.mpGrowth[0] = skillIdx;
                    } else {
                        // Grows the list by one copy per learned skill, keeping the order in which
                        // they were learned.
                        byte[] bs = new byte[su.mpGrowth.length + 1];
                        int i2;
                        for (i2 = 0; i2 < su.mpGrowth.length; i2 = (byte)(i2 + 1)) {
                            bs[i2] = su.mpGrowth[i2];
                        }
                        bs[i2] = skillIdx;
                        su.mpGrowth = bs;
                    }
                }
            }
        }
        // When skills were learned the hint is shown and ammo stays put, so the same hero remains
        // current. Otherwise ammo moves on to the next hero.
        if (mpGrowth != null) {
            String s = canvas.gameMap.heroNames[extraData[ammo]] + "学会技能：";
            for (byte b = 0; b < mpGrowth.length; b = (byte)(b + 1)) {
                if (b > 0) {
                    s += "，";
                }
                byte heroId = extraData[ammo];
                byte skillIndex = mpGrowth[b];
                // 使用技能索引映射找到真实技能ID
                byte realSkillId = skillIndexMap[heroId][skillIndex];
                // The per-hero skill index is mapped through skillIndexMap before its name is
                // taken from armorNames.
                s += armorNames[realSkillId][0];
            }
            setHints(s); // 显示学习提示
        } else {
            ammo = (byte)(ammo + 1);
            if (ammo == extraData.length) {
                // Stepping back keeps ammo a valid index after the last hero. afterLearnAction
                // then picks the follow-up: return to the map, switch to game state 2, or refresh
                // the board.
                ammo = (byte)(ammo - 1);
                switch (afterLearnAction) {
                    case 0:
                        canvas.gameMap.returnToMap();
                        break;
                    case 1:
                        canvas.setGameState(2);
                        break;
                    case 2:
                        canvas.introScreen.animSpeed = 1;
                        refreshBoard();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
