package src;

import com.game.engine.ui.Image;

/**
 * Holds the three bags (items, firstTable, accessorySlots), quest progress, gold and the menu
 * cursors. In every bag, column 0 set to -1 marks an empty slot.
 */
public final class ItemMenu
{
    String label;
    private String message;
    private boolean accessoryBagFull;//accessorySlots 已满
    boolean hintVisible;//是否显示提示文字
    byte addResult;//加入背包结果：-1=失败，0=成功
    private byte charIndex;//目前显示的字符数
    byte selectedCol;
    byte lastAction;
    byte pageIndex;
    byte listMode;
    byte defBonus;
    byte[] slotCounts;//各背包已用格数：0-道具，1-firstTable，2-accessorySlots
    byte[][] actionTargets;//背包物品[物品号,个数]
    private Image imageLoader;
    short[][][] frameData;//装备属性表[类型][属性][等级下限,等级上限]
    private boolean bagFullSpace;//道具背包已满
    String[][] itemNames;//[物品ID][0:名称]
    boolean slotUnlocked;
    String[] lines;
    byte equipPage;
    private Image[] imageCache;
    byte counterD;
    private short[] itemTotals;//各物品总数
    byte[][] questTable;//任务数据：[4]需求类型，[5]需求目标，[6]需求数量
    private short[][][] bossStats2;
    private short[][][] bossStats3;
    private short[][] accessorySlots;
    byte useResult;//使用物品结果：0=成功，1=失败
    byte slotScroll;
    byte slotCursor;
    private boolean armorBagFull;//firstTable 已满
    private short[][] firstTable;
    private String[] hintLines;//提示文字
    private String[][] itemLabels;
    private byte listRows;
    private byte critLevel;
    private byte listStart;
    byte currentZone;
    byte cursor;
    private byte counterB;
    private byte counterC;
    private byte criticals;
    private short[][] imageIds;
    private short[][] commonDrops;
    private short[][] activeList;//筛选后的物品列表
    private byte columnIndex2;
    private byte bestCombo;
    private byte[] cueOrder;
    private byte cueBase;
    private byte cueCursor;
    private byte cueFlag;
    private String[][] missionNames;
    private byte[] activeSlots;//已接取的任务序号，-1=空
    private byte[] equipCounts;//n个任务当前数
    private String[] displayNames;//列表显示文字
    private byte[] bonusFlags;//列表各行对应的序号
    private byte listOffset;
    private byte subIndex;
    private byte cursorRow;
    private byte hintLevel;
    private byte equipRow;
    private byte[] availableIndexes;
    byte level;
    private byte detailCursor;
    private byte counterK;
    private byte animIndex;
    private byte animTick;
    private int gold = 500;
    private byte fontHeight = 24;//道具背包容量
    byte homeScreen = 24;//firstTable 容量
    private byte cellSize = 24;//accessorySlots 容量
    private byte[] categoryLevels = {1, 1, 1, 1};//每个分区已解锁格子的位掩码
    byte[][] gridIndexes = {{0,1,2,3,4,5,6,7},{8,9,10,11,12,13,14,15},
                                {16,17,18,19,20,21,22,23},{24,25,26,27,28,29,30,31},
                                {32,33,34,35,36,37,38,39}};//物品分格表
    byte busy = 0;
    byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//任务状态：1=进行中，2=完成
    private byte defaultLevel = 1;
    GameCanvas canvas;

    /**
     * ResourceUtil returns its tables through shared static fields that the next load overwrites.
     * Each table must therefore be read straight after its own load and before clearSetC.
     */
    public final void loadIconSheets(){
        ResourceUtil.loadShortGroups("/data/itemicon.data");
        imageIds = ResourceUtil.shortTableB;
        bossStats2 = ResourceUtil.shortCubes;
        ResourceUtil.loadShortGroups("/data/missionicon.data");
        commonDrops = ResourceUtil.shortTableB;
        bossStats3 = ResourceUtil.shortCubes;
        ResourceUtil.clearSetC();
        imageCache = new Image[3];
        for(int i = 0; i < imageCache.length; i++){
            imageCache[i] = ResourceUtil.loadEncodedDocument(new StringBuffer("/ui/itemicon").append(i).append(".png").toString());
        }
        imageLoader = ResourceUtil.loadEncodedDocument("/ui/missionicon.png");
    }

    /**
     * Each zone keeps a bitmask of open slots in categoryLevels. Opening a slot sets bit
     * slotCursor + slotScroll + 1, and only when that slot exists in the zone and is still closed.
     */
    public final void unlockNextSlot() {
        slotUnlocked = false;
        if (slotCursor + slotScroll < gridIndexes[currentZone].length - 1 && !isSlotOpen(slotCursor + slotScroll + 1)) {
            categoryLevels[currentZone] |= 1 << slotCursor + slotScroll + 1;
            slotUnlocked = true;
            slotCursor++;
            //光标最多停在第6格，之后滚动
            if (slotCursor > 5) {
                slotCursor = 5;
                slotScroll++;
            }
        }
    }

    /**
     * Builds "#<quality+3>" + faction prefix + item name + "#0". Quality 0 has no prefix, and
     * faction is 1-based.
     */
    public final String buildLabel(byte buildType, byte quality, byte index, byte faction) {
        String label = new StringBuffer("#").append(quality + 3).toString();
        if (quality > 0) {
            label = new StringBuffer().append(label).append(factionNames[index][faction - 1]).toString();
        }
        return new StringBuffer().append(label).append(itemNames[buildType][0]).append("#0").toString();
    }

    /**
     * Capacities are 24 slots each, matching fontHeight, homeScreen and cellSize. An item slot is
     * [id, count], a firstTable entry has 5 shorts and an accessory entry has 9.
     */
    public final void initInventory() {
        actionTargets = new byte[24][2];
        for (int i = 0; i < 24; i++) {
            actionTargets[i][0] = -1;
        }
        itemTotals = new short[11];
        for (int i = 0; i < itemTotals.length; i++) {
            itemTotals[i] = 0;
        }
        firstTable = new short[24][5];
        for (int i = 0; i < 24; i++) {
            firstTable[i][0] = -1;
        }
        accessorySlots = new short[24][9];
        for (int i = 0; i < 24; i++) {
            accessorySlots[i][0] = -1;
        }
        slotCounts = new byte[3];
        for (int i = 0; i < slotCounts.length; i++) {
            slotCounts[i] = 0;
        }
    }

    public final void setStage(int stage){
        lastAction = (byte) stage;
        switch(lastAction){
            case 1:
                pageIndex = 0;
                refreshNames();
                drawMidButton();
                break;
            case 2:
                defBonus = 0;
                hintLevel = 0;
                cursorRow = 0;
                listOffset = 0;
                defaultLevel = 1;
                buildEquipIndexes();
                break;
            case 3:
                equipRow = 0;
                equipPage = 0;
                buildEquipIndexes();
                break;
            case 4:
                counterD = 0;
                break;
            case 5:
                counterB = 0;
                break;
            case 6:
                counterC = 0;
                break;
            case 7:
                criticals = 0;
                break;
            case 8:
                cueFlag = 0;
                // cueCursor + cueBase must index inside cueOrder.
                showInfo(cueOrder[cueCursor + cueBase]);
                break;
            case 11:
                detailCursor = 0;
                break;
            case 13:
                counterK = 0;
                drawRightButton();
                break;
            case 14:
                columnIndex2 = 0;
                bestCombo = 0;
                // subIndex 0 lists firstTable entries filtered by availableIndexes[hintLevel]. Any
                // other subIndex lists accessorySlots entries.
                if (subIndex == 0) {
                    activeList = null;
                    // The item type is the high byte of column 0. An empty slot gives -1 >> 8 = -1
                    // and so never falls in a range. Each filter accepts five consecutive types.
                    for (byte i = 0; i < firstTable.length; i = (byte) ((i + 1))) {
                        byte b = (byte) (firstTable[i][0] >> 8);
                        switch (availableIndexes[hintLevel]) {
                            case 0:
                                if (b >= 11 && b <= 15) {
                                    addItem(firstTable[i]);
                                }
                                break;
                            case 1:
                                if (b >= 16 && b <= 20) {
                                    addItem(firstTable[i]);
                                }
                                break;
                            case 2:
                                if (b >= 21 && b <= 25) {
                                    addItem(firstTable[i]);
                                }
                                break;
                            case 3:
                                if (b >= 26 && b <= 30) {
                                    addItem(firstTable[i]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                activeList = null;
                for (byte j = 0; j < accessorySlots.length; j = (byte) ((j + 1))) {
                    byte b = (byte) (accessorySlots[j][0] >> 8);
                    switch (subIndex) {
                        case 1:
                            if (b >= 31 && b <= 35) {
                                addItem(accessorySlots[j]);
                            }
                            break;
                        case 2:
                            if (b >= 36 && b <= 40) {
                                addItem(accessorySlots[j]);
                            }
                            break;
                        case 3:
                            if (b >= 41 && b <= 45) {
                                addItem(accessorySlots[j]);
                            }
                            break;
                        case 4:
                            if (b >= 46 && b <= 50) {
                                addItem(accessorySlots[j]);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * addedValue selects the quest requirement type. Type 1 adds organId to the count, and only
     * for quests already in progress (flag 1). Type 2 replaces the count with organId and can move
     * a quest back to state 1. An activeSlots entry below 0 is empty. Quests with flag 3 or more
     * are never touched.
     */
    public final void addProgress(int addedValue, byte index, short organId){
        for(int i = 0; i < activeSlots.length; i++){
            if(activeSlots[i] < 0 || flags[activeSlots[i]] >= 3){
                continue;
            }
            switch(addedValue){
                case 1:
                    if(flags[activeSlots[i]] == 1 &&
                            addedValue == questTable[activeSlots[i]][4] &&
                            index == questTable[activeSlots[i]][5]){
                        // The count is a byte. A sum above 127 wraps before the comparison with
                        // the target.
                        equipCounts[activeSlots[i]] = (byte) ((short) (equipCounts[activeSlots[i]] + organId));
                        // Reaching the target clamps the count to it and marks the quest done (2).
                        if(equipCounts[activeSlots[i]] >= questTable[activeSlots[i]][6]){
                            equipCounts[activeSlots[i]] = questTable[activeSlots[i]][6];
                            flags[activeSlots[i]] = 2;
                        }
                    }
                    break;
                case 2:
                    if(addedValue == questTable[activeSlots[i]][4] &&
                            index == questTable[activeSlots[i]][5]){
                        // Clamped to 127 so the byte cast below keeps a positive count.
                        if(organId > 127)
                            organId = 127;
                        equipCounts[activeSlots[i]] = (byte) organId;
                        if(equipCounts[activeSlots[i]] < questTable[activeSlots[i]][6]){
                            flags[activeSlots[i]] = 1;
                        }else{
                            equipCounts[activeSlots[i]] = questTable[activeSlots[i]][6];
                            flags[activeSlots[i]] = 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The text must contain the full-width colon U+FF1A. Without it indexOf gives -1 and substring
     * throws. The speaker is everything before the colon and the wrapped dialogue is everything
     * after it.
     */
    public final void loadCharacter(String text) {
        final int colonIndex = text.indexOf(65306);
        label = text.substring(0, colonIndex);
        lines = GameCanvas.wrapText(text.substring(colonIndex + 1), 340);

        if (label.equals("孙悟空")) {
            level = 0;
        }
        else if (label.equals("唐三藏")) {
            level = 1;
        }
        else if (label.equals("猪八戒")) {
            level = 2;
        }
        else if (label.equals("沙悟净")) {
            level = 3;
        }
        else if (label.equals("猴子")) {
            level = 0;
        }
        else if (label.equals("猪妖")) {
            level = 2;
        }
        else if (label.equals("观音")) {
            level = 4;
        }
        else {
            // Any speaker name not listed gives -1.
            level = -1;
        }

        // The cursor is reset before counting so the count starts from the first two lines.
        cursor = 0;
        countVisibleChars();
    }

    public final void drawMissionIcon(MapEntity entity, int frame) {
        // Subtracting frameCount % 2 moves the icon up one pixel on every other frame.
        canvas.drawImageFrame(imageLoader, commonDrops, bossStats3, frame,
                canvas.camera.originX + entity.posX,
                entity.posY - canvas.camera.posY - canvas.frameCount % 2);
    }

    /**
     * newEntry needs at least 5 values, since all 5 columns are copied into the first empty slot.
     * When no slot is free, the bag is left unchanged and armorBagFull is set.
     */
    public final void addItemEntry(short[] newEntry){
        addResult = -1;
        int i = 0;
        while(i < homeScreen){
            if(firstTable[i][0] != -1){
                i++;
                continue;
            }
            for(int j = 0; j < firstTable[i].length; j++){
                firstTable[i][j] = newEntry[j];
            }
            slotCounts[1]++;
            addResult = 0;
            break;
        }
        if(addResult == -1){
            armorBagFull = true;
        }
    }

    /**
     * effectAnims[1] holds [frame, ticks] pairs. Each frame is shown for its tick count, and the
     * animation loops back to the first pair after the last.
     */
    public final void drawAnimation(int y) {
        canvas.drawImageFrame(canvas.scene.effectImage, canvas.scene.effectFrames, canvas.scene.effectParts,
                canvas.scene.effectAnims[1][animIndex][0], 180, y);
        if (++animTick == canvas.scene.effectAnims[1][animIndex][1]) {
            animTick = 0;
            if (++animIndex == canvas.scene.effectAnims[1].length) {
                animIndex = 0;
            }
        }
    }

    /**
     * Sums the displayable characters of the two lines at cursor into selectedCol. Each '#' and
     * the character after it are skipped, so "#3ab" counts 2. Lines past the end add nothing.
     */
    public final void countVisibleChars() {
        charIndex = 0;
        this.selectedCol = 0;

        for (int w = this.cursor; w < this.cursor + 2; w++) {
            if (w < lines.length) {
                final byte selected = this.selectedCol;
                final String s = lines[w];
                int n = 0;

                //'#' 后跟一个格式字符，不计入显示字数
                for (int i = 0; i < s.length(); ++i) {
                    if (s.charAt(i) == '#') {
                        ++i;
                    }
                    else {
                        ++n;
                    }
                }

                this.selectedCol = (byte)(selected + n);
            }
        }
    }

    /**
     * The add works on a copy of the item bag and is kept only if the whole count fits. A partial
     * fit leaves actionTargets and slotCounts[0] untouched, keeps addResult at -1 and sets
     * bagFullSpace.
     */
    public final void addItems(byte itemId, byte count) {
        byte total = slotCounts[0];
        byte[][] bag = new byte[actionTargets.length][];
        for (byte i = 0; i < actionTargets.length; i++) {
            bag[i] = new byte[2];
            bag[i][0] = actionTargets[i][0];
            bag[i][1] = actionTargets[i][1];
        }
        addResult = -1;
        byte remaining = count;
        byte slot = 0;
        while (slot < fontHeight) {
            // An empty slot found before any matching stack takes the full count in one slot, with
            // no cap at 99.
            if (bag[slot][0] == -1) {
                bag[slot][0] = itemId;
                bag[slot][1] = count;
                total++;
                addResult = 0;
                remaining = 0;
                break;
            }
            if (bag[slot][0] == itemId && bag[slot][1] < 99) {
                //先叠加到同类未满的格子，余下的放入空格
                for (; remaining > 0 && slot < fontHeight; slot++) {
                    if (bag[slot][0] == -1) {
                        bag[slot][0] = itemId;
                        bag[slot][1] = remaining;
                        total++;
                        addResult = 0;
                        remaining = 0;
                    } else if (bag[slot][0] == itemId && bag[slot][1] < 99) {
                        // Overflow carries to the next slot. For example, a stack of 95 plus 10
                        // gives 105 > 99, so the stack becomes 99 and remaining = 10 + 95 - 99 =
                        // 6.
                        if (bag[slot][1] + remaining > 99) {
                            remaining = (byte) (remaining + bag[slot][1] - 99);
                            bag[slot][1] = 99;
                        } else {
                            bag[slot][1] = (byte) (remaining + bag[slot][1]);
                            remaining = 0;
                        }
                    }
                }
                // Once a matching stack is reached, no earlier empty slot is revisited. Whatever
                // is still left after the last slot counts as not fitting.
                break;
            }
            slot++;
        }
        if (remaining == 0) {
            addResult = 0;
            // Quest progress of type 2 is fed the new running total of the item, not the amount
            // just added.
            itemTotals[itemId] += count;
            actionTargets = bag;
            slotCounts[0] = total;
            addProgress(2, itemId, itemTotals[itemId]);
        } else {
            bagFullSpace = true;
        }
    }

    /**
     * The result is clamped to 0..99999999, at most eight digits.
     */
    public final void addGold(int addGold) {
        gold = gold + addGold;
        gold = (gold < 0) ? 0 : gold;
        gold = (gold > 99999999) ? 99999999 : gold;
    }

    /**
     * Draws "value/maxValue" with glyph = glyphBase + digit and the separator at glyphBase + 10.
     * For example, style 1 with 12/30 draws glyphs 33, 34, 42, 35, 32. Unknown styles use base 0
     * and spacing 0, so all glyphs overlap at x.
     */
    public final void drawFraction(int style, int value, int maxValue, int x, int y, int anchor) {
        int spacing = 6;
        String digits = Integer.toString(value);
        int glyphBase;
        switch (style) {
            case 0:
                glyphBase = 21;
                spacing = 5;
                break;
            case 1:
                glyphBase = 32;
                break;
            case 2:
                glyphBase = 42;
                break;
            case 3:
                glyphBase = 54;
                break;
            default:
                spacing = 0;
                glyphBase = 0;
                break;
        }
        for (int i = 0; i < digits.length(); i++) {
            int digit = Integer.parseInt(new StringBuffer().append(digits.charAt(i)).toString());
            canvas.drawGlyph(digit + glyphBase, x, y, anchor);
            x += spacing;
        }
        //分隔符
        canvas.drawGlyph(glyphBase + 10, x, y, anchor);
        String maxDigits = Integer.toString(maxValue);
        int drawX = x + spacing;
        for (int i = 0; i < maxDigits.length(); i++) {
            int digit = Integer.parseInt(new StringBuffer().append(maxDigits.charAt(i)).toString());
            canvas.drawGlyph(digit + glyphBase, drawX, y, anchor);
            drawX += spacing;
        }
    }

    /**
     * Same rule as addItemEntry, but newEntry needs at least 9 values, and a full bag sets
     * accessoryBagFull.
     */
    public final void addAccessoryEntry(short[] newEntry){
        addResult = -1;
        int i = 0;
        while(i < cellSize){
            if(accessorySlots[i][0] != -1){
                i++;
                continue;
            }
            for(int j = 0; j < accessorySlots[i].length; j++){
                accessorySlots[i][j] = newEntry[j];
            }
            slotCounts[2]++;
            addResult = 0;
            break;
        }
        if(addResult == -1){
            accessoryBagFull = true;
        }
    }

    public final void hideHint(){
        if(KeyState.isKeyPressed(262176)){
            hintVisible = false;
        }
    }

    /**
     * A dead hero makes useResult 1 and the item is kept. Otherwise one unit is removed. Restores
     * are a share of hp[0] or mp[0]: for example, item 0 with hp[0] = 200 restores 200 * 30 / 100
     * + 50 = 110.
     */
    public final void useItem(byte slot, byte heroIndex) {
        useResult = 0;
        switch (actionTargets[slot][0]) {
            case 0: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.scene.heroes[heroIndex].hp[0] * 30 / 100 + 50;
                canvas.scene.heroes[heroIndex].addHp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 1: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.scene.heroes[heroIndex].hp[0] * 60 / 100 + 50;
                canvas.scene.heroes[heroIndex].addHp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 2: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                short amount = canvas.scene.heroes[heroIndex].hp[0];
                canvas.scene.heroes[heroIndex].addHp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 3: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.scene.heroes[heroIndex].mp[0] * 30 / 100 + 50;
                canvas.scene.heroes[heroIndex].addMp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 4: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.scene.heroes[heroIndex].mp[0] * 60 / 100 + 50;
                canvas.scene.heroes[heroIndex].addMp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 5: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                short amount = canvas.scene.heroes[heroIndex].mp[0];
                canvas.scene.heroes[heroIndex].addMp(amount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 6: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int hpAmount = canvas.scene.heroes[heroIndex].hp[0] * 20 / 100;
                canvas.scene.heroes[heroIndex].addHp(hpAmount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(hpAmount).toString(), 8);
                int mpAmount = canvas.scene.heroes[heroIndex].mp[0] * 20 / 100;
                canvas.scene.heroes[heroIndex].addMp(mpAmount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(mpAmount).toString(), 8);
                break;
            }
            case 7: {
                if (canvas.scene.heroes[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int hpAmount = canvas.scene.heroes[heroIndex].hp[0] * 50 / 100;
                canvas.scene.heroes[heroIndex].addHp(hpAmount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(hpAmount).toString(), 8);
                int mpAmount = canvas.scene.heroes[heroIndex].mp[0] * 50 / 100;
                canvas.scene.heroes[heroIndex].addMp(mpAmount);
                canvas.scene.heroes[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(mpAmount).toString(), 8);
                break;
            }
            default:
                break;
        }
        // Ids with no case leave useResult 0, so they are removed as well.
        if (useResult == 0) {
            removeItem(slot, actionTargets[slot][0], (byte) 1);
        }
    }

    public final void showHint(String text) {
        hintLines = GameCanvas.wrapText(text, 340);
        hintVisible = true;
    }

    /**
     * Returns 8 shorts. result[0] is the stat that took its upper bound, or -1 if none, and
     * result[1..7] are the seven stat values. Stat 0 is always rolled. extraCount more distinct
     * stats are rolled on top, so extraCount must not exceed the number of distinct values
     * randomRange(1, 7) can return, or the loop never ends.
     */
    public final short[] rollStats(byte type, byte grade, byte extraCount) {
        short[] stats = new short[7];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        byte mask;//已选中属性的位掩码，第0位总是选中
        byte maxedStat;//取上限值的属性，-1=无
        byte picked;
        if (extraCount > 0) {
            maxedStat = (byte) ResourceUtil.randomRange(1, 7);
            mask = (byte) (1 << maxedStat | 1);
            picked = 1;
        } else {
            picked = 0;
            mask = 1;
            maxedStat = -1;
        }
        while (picked < extraCount) {
            byte stat = (byte) ResourceUtil.randomRange(1, 7);
            if ((1 << stat & mask) == 0) {
                picked++;
                mask = (byte) (1 << stat | mask);
            }
        }
        for (int stat = 0; stat < 7; stat++) {
            if ((1 << stat & mask) != 0) {
                if (stat == maxedStat) {
                    // frameData[type][stat] stores bound pairs per grade. For example, grade 2
                    // reads lower bound [4] and upper bound [5].
                    stats[stat] = frameData[type][stat][(grade << 1) + 1];
                } else {
                    short min = frameData[type][stat][grade << 1];
                    short max = frameData[type][stat][(grade << 1) + 1];
                    if (stat > 0) {
                        // For stats other than 0, lowering max by one and adding 1 to the roll
                        // shifts the whole roll range up by one.
                        max--;
                    }
                    stats[stat] = (short) (ResourceUtil.randomRange(min, max) + 1);
                }
            }
        }
        short[] result = new short[stats.length + 1];
        result[0] = maxedStat;
        for (int i = 0; i < stats.length; i++) {
            result[i + 1] = stats[i];
        }
        return result;
    }

    /**
     * Same format as buildLabel without the faction prefix.
     */
    public final String buildSimpleLabel(byte buildType, byte quality) {
        return new StringBuffer("#").append(quality + 3).append(itemNames[buildType][0]).append("#0").toString();
    }

    /**
     * bonusFlags maps each list row to its quest or item index. listMode 1 compacts the non-empty
     * activeSlots in order. listMode 0 shows the single entry busy, only when it is 0 or more.
     * With no rows, displayNames stays null and the cursor fields keep their old values.
     */
    public final void refreshNames() {
        displayNames = null;
        bonusFlags = null;
        switch (listMode) {
            case 1: {//1-激活任务
                int length = 0;
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        length++;
                    }
                }
                if (length > 0) {
                    bonusFlags = new byte[length];
                    int pos = 0;
                    for (int j = 0; j < activeSlots.length; j++) {
                        if (activeSlots[j] >= 0) {
                            bonusFlags[pos] = activeSlots[j];
                            pos++;
                        }
                    }
                    displayNames = new String[bonusFlags.length];
                    for (int k = 0; k < bonusFlags.length; k++) {
                        displayNames[k] = missionNames[bonusFlags[k]][0];
                    }
                }
                break;
            }
            case 0: {
                if (busy >= 0) {
                    bonusFlags = new byte[1];
                    bonusFlags[0] = busy;
                    displayNames = new String[bonusFlags.length];
                    for (int l = 0; l < bonusFlags.length; l++) {
                        displayNames[l] = itemLabels[bonusFlags[l]][0];
                    }
                }
                break;
            }
            default:
                break;
        }
        if (displayNames != null) {
            // At most 3 rows are visible. Fewer entries give fewer rows.
            listRows = 3;
            listRows = (byte) (((listRows > displayNames.length) ? displayNames.length : listRows));
            critLevel = 0;
            listStart = 0;
        }
    }
}
