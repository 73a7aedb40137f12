package src;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import com.game.engine.gfx.Sprite;

public final class ItemMenu {
    boolean active;
    String title;
    private String message;
    private boolean confirmed;
    boolean finished;
    byte removeState;
    byte selectedItem;
    byte selectedType;
    byte menuState;
    byte menuIndex;
    byte subMenuIndex;
    byte listOffset;
    byte listCursor;
    byte pageCount;
    byte detailIndex;
    byte focusIndex;
    byte[] usedSlots;
    byte[][] itemSlots;
    String[] itemNames;
    private Sprite iconSprite;
    short[][] itemStats;
    short[][][] equipStats;
    byte[][][] equipSlots;
    private boolean shopOpen;
    String[][] itemDescriptions;
    boolean paused;
    private short bestScore;
    String[] equipNames;
    byte shopType;
    private Sprite[] iconSprites;
    Sprite panelSprite;
    byte[] ownedWeapons;
    byte[] ownedArmors;
    byte gridCursor;
    byte gridRow;
    private short[] typeTotals;
    byte[][] slotTable;
    short[][] weaponStats;
    short[][] armorStats;
    short[][][] weaponBonuses;
    byte[][] questData;
    short[][][] armorBonuses;
    private short[][][] setBonuses;
    private short[][][] setRequirements;
    private short[][] counters;
    private boolean itemAdded;
    private boolean goldShort;
    private short scrollX;
    private short scrollY;
    byte bestCombo;
    byte counterA;
    byte columnIndex;
    byte lastAction;
    private short[] rewardValues;
    private boolean weaponBagFull;
    short[][] enemyStats;
    private short[][] dropTable;
    byte[][] challengeData;
    byte modeIndex;
    byte battleMode;
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private boolean armorBagFull;
    private short timer;
    byte color;
    private byte cursorIndex;
    private String[][] helpPages;
    private String[] helpLines;
    private String[][] dialogPages;
    private byte homeScreen;
    private byte fontHeight;
    private byte cellSize;
    private byte currentZone;
    private byte bombCount;
    private byte gridPage;
    private byte menuBase;
    byte stageIndex;
    byte viewMode;
    private byte listMode;
    private byte mapLevel;
    private byte roundNo;
    private byte cursorRow;
    private byte gridRows;
    private String[] messageLines;
    String[][] shopNames;
    private short[][] shopPrices;
    private short[][] shopStock;
    private String[] optionNames;
    private byte listStart;
    private short[][] sellPrices;
    private byte dataLength;
    private byte pageIndex;
    private byte[] pageItems;
    private byte subIndex;
    private byte cursor;
    private byte rankLevel;
    private String[] rankNames;
    private byte highlight;
    private byte actionsLeft;
    private byte[][] boardState;
    private String[][] tipTexts;
    private byte[] activeSlots;
    private byte[] equipCounts;
    private String[] menuItems;
    private byte[] menuIcons;
    private byte iconBase;
    private byte firstSlot;
    private byte cursorCol;
    private byte category;
    private byte selectedRow;
    private byte cursorPage;
    private byte critLevel;
    private byte[] dataBytes;
    private String[] labelTexts;
    private byte cueFlag;
    private byte selectedCol;
    private byte labelIndex;
    private byte stepCount;
    private byte[] stepValues;
    private byte difficulty;
    private byte listRows;
    private byte allocatedPoints;
    private byte listColumns;
    private byte detailPage;
    private byte[] availableIndexes;
    byte rowOffset;
    byte[][] levelTable;
    private String[] resultLines;
    private byte zAxisValue;
    private byte itemId;
    private byte pendingAction;
    private byte selection;
    private byte currentPage;
    private byte itemIndex;
    private byte boardPosition;
    private byte diceValue;
    private byte moveSteps;
    private byte lapCount;
    private byte rewardType;
    private byte rewardAmount;
    private byte animFrame;
    private byte animIndex;
    private byte blinkTimer;
    private byte waitTicks;
    private byte lotteryResult;
    private byte luckLevel;
    private byte prizeIndex;
    private byte prizeCount;
    private short[][] prizeTable;
    /**
     * Gold a new menu starts with. showStatus draws it with digit group 2 from x 300, y 16.
     */
    private int gold = 500;
    private byte lineHeight = 24;
    byte rowHeight = 24;
    private byte itemHeight = 24;
    byte level = 1;
    private byte[] challengeLevels = {1, 1, 1, 1};
    private byte[] challengeRequirements = {20, 30, 40, 50};
    private String[] equipPartNames = {"\u6b66", "\u5934", "\u8eab", "\u817f", "\u811a"};
    final String[] challengeNames = {"\u521d\u7ea7\u6311\u6218", "\u4e2d\u7ea7\u6311\u6218", "\u9ad8\u7ea7\u6311\u6218",
            "\u7a76\u7ea7\u6311\u6218"};
    /**
     * Row r, column c holds r * 8 + c, so the five rows of eight number slots 0 to 39 in reading
     * order.
     */
    byte[][] slotGrid = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * 32 prices in runs of four equal values, rising from 400 to 1400.
     */
    private short[] itemPrices = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900,
            900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    final byte[][] challengeStats = {{0, 1, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};
    /**
     * comboParts and comboCounts both hold 32 pairs, one for each row of comboEffects, so entry i
     * of all three lines up.
     */
    final byte[][] comboParts = {{12, 12}, {12, 16}, {12, 1}, {16, 16}, {2, 1}, {12, 2}, {2, 16}, {16, 1}, {13, 16}, {13, 1},
            {12, 13}, {2, 12}, {3, 1}, {2, 13}, {16, 3}, {13, 3}, {2, 3}, {14, 1}, {14, 13}, {14, 16}, {14, 12},
            {14, 2}, {14, 3}, {14, 14}, {15, 1}, {15, 3}, {15, 12}, {15, 16}, {15, 14}, {15, 2}, {15, 13}, {15, 15}};
    final byte[][] comboCounts = {{2, 2}, {2, 1}, {2, 1}, {1, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2}, {3, 1}, {2, 3},
            {2, 2}, {2, 1}, {2, 2}, {1, 2}, {3, 2}, {1, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {1, 1}, {1, 3},
            {1, 3}, {1, 4}, {1, 3}, {1, 2}, {1, 3}, {1, 2}, {1, 2}};
    /**
     * In every row the values at positions 1, 3, 5 and 7 add up to 100, for example 10 + 25 + 35 +
     * 30 in the first row.
     */
    final byte[][] comboEffects = {{33, 10, -67, 25, -68, 35, -69, 30}, {38, 10, -82, 25, -83, 35, -84, 30},
            {43, 10, -97, 25, -98, 35, -99, 30}, {48, 10, -112, 25, -113, 35, -114, 30},
            {18, 10, -22, 25, -23, 35, -24, 30}, {23, 10, -37, 25, -38, 35, -39, 30},
            {28, 10, -52, 25, -53, 35, -54, 30}, {13, 10, -7, 25, -8, 35, -9, 30}, {34, 25, -70, 30, -71, 30, -72, 15},
            {39, 25, -85, 30, -86, 30, -87, 15}, {44, 25, -100, 30, -101, 30, -102, 15},
            {49, 25, -115, 30, -116, 30, -117, 15}, {19, 25, -25, 30, -26, 30, -27, 15},
            {24, 25, -40, 30, -41, 30, -42, 15}, {29, 25, -55, 30, -56, 30, -57, 15},
            {14, 25, -10, 30, -11, 30, -12, 15}, {35, 25, -73, 50, -74, 20, -75, 5}, {40, 25, -88, 50, -89, 20, -90, 5},
            {45, 25, -103, 50, -104, 20, -105, 5}, {50, 25, -118, 50, -119, 20, -120, 5},
            {20, 25, -28, 50, -29, 20, -30, 5}, {25, 25, -43, 50, -44, 20, -45, 5}, {30, 25, -58, 50, -59, 20, -60, 5},
            {15, 25, -13, 50, -14, 20, -15, 5}, {35, 15, -73, 20, -74, 35, -75, 30},
            {40, 15, -88, 20, -89, 35, -90, 30}, {45, 15, -103, 20, -104, 35, -105, 30},
            {50, 15, -118, 20, -119, 35, -120, 30}, {20, 15, -28, 20, -29, 35, -30, 30},
            {25, 15, -43, 20, -44, 35, -45, 30}, {30, 15, -58, 20, -59, 35, -60, 30},
            {15, 15, -13, 20, -14, 35, -15, 30}};
    /**
     * potionPrices, potionIcons and potionLimits each have 13 entries, the same count as flags.
     */
    private short[] potionPrices = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    private byte[] potionIcons = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private short[] potionLimits = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private short[] equipPrices = {50, 100, 150, 50, 100, 150, 100, 250, 250, 100, 100, 50, 100, 150, 250, 500, 50, 100, 150,
            250, 500, 50, 100, 150, 250, 500, 50, 100, 150, 250, 500, 30, 60, 90, 150, 300, 30, 60, 90, 150, 300, 30,
            60, 90, 150, 300, 30, 60, 90, 150, 300};
    /**
     * Each row here has the same length as the matching row of shopItemPrices (11, 6, 7, 6, 8 and
     * 11). An id added without a price breaks that pairing.
     */
    private byte[][] shopItemIds = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 16, 31, 36, 41, 46}, {12, 17, 22, 32, 37, 42, 47},
            {12, 17, 32, 37, 42, 47}, {13, 18, 23, 28, 33, 38, 43, 48}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    private short[][] shopItemPrices = {{50, 100, 150, 50, 100, 150, 200, 500, 500, 200, 200}, {100, 100, 60, 60, 60, 60},
            {200, 200, 200, 120, 120, 120, 120}, {200, 200, 120, 120, 120, 120},
            {300, 300, 300, 300, 180, 180, 180, 180}, {100, 200, 300, 100, 200, 300, 400, 999, 999, 400, 400}};
    private byte[] mainMenuTexts = {1, 6, 7, 10};
    private byte[] itemMenuTexts = {1, 69, 70, 71, 72};
    private byte[] equipMenuTexts = {1, 6, 75, 76, 77, 78, 79};
    private byte[] shopMenuTexts = {80, 18, 81, 12};
    private byte[] confirmTexts = {82, 83};
    private byte[] sellTexts = {86, 84, 85};
    private String[] itemActions = {"\u4f7f\u7528", "\u4e22\u5f03"};
    private String[] equipActions = {"\u88c5\u5907", "\u4e22\u5f03"};
    private String[] shopActions = {"\u8d2d\u4e70", "\u51fa\u552e", "\u79bb\u5f00"};
    private String[] statNames = {"\u751f\u547d", "\u6cd5\u529b", "\u7269\u653b", "\u6cd5\u653b", "\u66b4\u51fb",
            "\u9632\u5fa1", "\u95ea\u907f"};
    private byte[][] statOrder = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Holds each of 0 to 6 exactly once, matching the seven entries of statNames.
     */
    private byte[] statDisplayOrder = {5, 0, 1, 2, 3, 4, 6};
    private String[][] bonusNames = {{"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d",
            "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u5929\u84ec", "\u91d1\u8749", "\u5927\u5723", "\u5377\u5e18", "\u9752\u9f99", "\u767d\u864e"}};
    byte mapType = 0;
    byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte pageSize = 1;
    int[] scores = {0, 0};
    int[] highScores = {0, 0};
    byte[] equipped = new byte[4];
    private short[][] weaponPos;
    private short[][] armorPos;
    private short[][] itemPos;
    private short[][] shopPos;
    private short[][] cursorPos;
    private short[][] arrowPos;
    private short[][] iconPos;
    final byte[][] challengeGroups;
    private String[] sellTitles;
    private byte[][] boardPath;
    private byte[][] gridCells;
    private byte[] boardTiles;
    private short[][][] boardRewards;
    private byte[] boardEvents;
    private short[] lapBonuses;
    private byte[] luckThresholds;
    private byte[][] prizeTiers;
    private byte[][] prizeOffsets;
    private byte[] prizeIcons;
    private String[] equipTypeNames;
    private String[] luckMessages;
    GameCanvas canvas;
    private DialogPanel canvas2;

    public ItemMenu(GameCanvas mCanvas) {
        weaponPos = new short[4][2];
        armorPos = new short[4][2];
        itemPos = new short[4][2];
        shopPos = new short[4][2];
        cursorPos = new short[4][2];
        arrowPos = new short[4][2];
        iconPos = new short[4][2];
        // challengeGroups, challengeNames, challengeLevels, challengeRequirements and
        // challengeStats all have four entries. challengeStats rows grow by one value per row,
        // from 3 to 6.
        challengeGroups = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
        sellTitles = new String[]{"\u51fa\u552e\u9053\u5177", "\u51fa\u552e\u6b66\u5668", "\u51fa\u552e\u9632\u5177"};
        // Sixteen (x, y) cells that walk the border of a 5 by 5 grid: along y = 0, down x = 4,
        // back along y = 4 and up x = 0. boardTiles, boardEvents and each row of boardRewards also
        // have 16 entries, one per step.
        boardPath = new byte[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
                {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
        gridCells = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
        boardTiles = new byte[]{3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
        // Five rows of 16 entries each. An empty array marks a step with no reward pair.
        boardRewards = new short[][][]{{{51, 500}, {5, 1}, new short[0], {10, 1}, {2, 3}, new short[0], {51, 1000}, new short[0],
                {10, 3}, {8, 3}, new short[0], {5, 3}, {51, 100}, new short[0], {8, 1}, new short[0]},
                {{51, 600}, {5, 1}, new short[0], {10, 1}, {2, 5}, new short[0], {51, 1200}, new short[0], {10, 5},
                {8, 5}, new short[0], {5, 5}, {51, 200}, new short[0], {8, 1}, new short[0]},
                {{51, 700}, {5, 2}, new short[0], {10, 2}, {2, 5}, new short[0], {51, 1500}, new short[0], {10, 5},
                {8, 5}, new short[0], {5, 5}, {51, 300}, new short[0], {8, 2}, new short[0]},
                {{51, 800}, {5, 2}, new short[0], {10, 2}, {2, 7}, new short[0], {51, 2000}, new short[0], {10, 7},
                {8, 7}, new short[0], {5, 7}, {51, 400}, new short[0], {8, 2}, new short[0]},
                {{51, 1000}, {5, 3}, new short[0], {10, 3}, {2, 10}, new short[0], {51, 3000}, new short[0], {10, 10},
                {8, 10}, new short[0], {5, 10}, {51, 500}, new short[0], {8, 3}, new short[0]}};
        boardEvents = new byte[]{1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
        lapBonuses = new short[]{300, 400, 500, 750, 1000};
        luckThresholds = new byte[]{2, 5, 7, 10, 13, 15};
        // Five rows of six, the same width as luckThresholds.
        prizeTiers = new byte[][]{{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
                {4, 4, 3, 3, 4, 4}};
        // Eight rows, the same count as prizeIcons and equipTypeNames.
        prizeOffsets = new byte[][]{{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16}, {-33, -31, -32, -33, -32, 21},
                {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31}, {-78, -76, -77, -78, -77, 36},
                {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
        prizeIcons = new byte[]{11, 16, 21, 26, 31, 36, 41, 46};
        equipTypeNames = new String[]{"\u68d2\u5b50", "\u7985\u6756", "\u94af\u5b50", "\u6cd5\u6756", "\u5e3d\u5b50",
                "\u4e0a\u8863", "\u88e4\u5b50", "\u978b\u5b50"};
        luckMessages = new String[]{"\u5443\u2026\u2026\u4f60\u7684\u8fd0\u6c14\u592a\u5dee\u5566\uff0c\u8fd8\u4e0d\u5982\u732a\u516b\u6212\u90a3\u4e2a\u732a\u5934\u5462\uff01",
                "\u60a8\u7684\u8fd0\u6c14\u8fd8\u4e0d\u9519\u54e6\uff0c\u518d\u63a5\u518d\u5389\u5427~",
                "\u60a8\u7684\u8fd0\u6c14\u771f\u662f\u592a\u597d\u5566\uff0c\u662f\u5403\u4e86\u5929\u5bab\u7684\u5e78\u8fd0\u87e0\u6843\u561b\uff1f"};
        canvas = mCanvas;
        // The dialog panel is built after canvas is set, because it is handed that canvas.
        canvas2 = new DialogPanel(canvas);
    }

    private void showStatus() {
        canvas.drawSpriteGroupAt(2, 360, 0);
        drawNumber(2, gold, 300, 16, 36);
    }

    /**
     * Two passes, count then fill, so availableIndexes has exactly one entry per item whose state
     * is zero or more, in ascending order. With no such item it is an empty array, not null.
     * Indices are kept as bytes, so the item list must stay under 128 entries.
     */
    private void buildIndexList() {
        byte validCount = 0;

        availableIndexes = null;
        for (byte i = 0; i < canvas.gameMap.items.length; i++) {
            if (canvas.gameMap.itemStates[i] >= 0) {
                validCount++;
            }
        }

        availableIndexes = new byte[validCount];

        byte idx = 0;
        for (byte i = 0; i < canvas.gameMap.items.length; i++) {
            if (canvas.gameMap.itemStates[i] >= 0) {
                availableIndexes[idx++] = i;
            }
        }
    }

    /**
     * The status bar is painted after the content so it lands on top. Both are drawn between lock
     * and unlock.
     */
    private void refreshScreen() {
        canvas.screen.lock();
        drawContent();
        canvas.statusBar.paint();
        canvas.screen.unlock();
    }

    /**
     * Writes counters row by row as shorts into record 3. Row counts are not stored, so the reader
     * must already know each row length. Any exception is printed and swallowed, and the caller
     * gets no signal.
     */
    private void saveShortTable() {
        int i = 0, j = 0;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream tmp = new DataOutputStream(byteOut);
            for (i = 0; i < counters.length; i++) {
                for (j = 0; j < counters[i].length; j++) {
                    tmp.writeShort(counters[i][j]);
                }
            }
            canvas.writeRecord(byteOut.toByteArray(), 3);
            tmp.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Takes the amount off the stacks of the given type, moving on to the next stack when one runs out.
    private void removeItem(byte slot, byte type, byte amount) {
        byte[][] slots = this.itemSlots;
        removeState = -1;
        byte remaining = amount;
        // Each pass takes what is still owed from the current stack. A stack of 3 asked for 5
        // drops to -2, so 2 carry over to the next stack of that type, which findSlot supplies.
        while (remaining > 0) {
            slots[slot][1] -= remaining;
            if (slots[slot][1] <= 0) {
                // The overshoot becomes the amount still owed. The emptied stack is freed, and the
                // used-slot count drops by one.
                remaining = (byte) -slots[slot][1];
                slots[slot][0] = -1;
                usedSlots[0]--;
                removeState = -2;
                slot = findSlot(type);
                continue;
            }
            remaining = 0;
        }
        // removeState is -1 while removing and -2 once any stack has been emptied. Stacks are
        // compacted only in the second case.
        if (removeState == -2) {
            // Move the following stacks up into the emptied ones.
            for (int i = 0; i < this.itemSlots.length - 1; i++) {
                if (this.itemSlots[i][0] == -1) {
                    for (int j = i + 1; j < this.itemSlots.length; j++) {
                        if (this.itemSlots[j][0] != -1) {
                            this.itemSlots[i][0] = this.itemSlots[j][0];
                            this.itemSlots[i][1] = this.itemSlots[j][1];
                            this.itemSlots[j][0] = -1;
                            break;
                        }
                    }
                }
            }
        }
        // Reset to 0 once removal and compaction are done.
        removeState = 0;
        // The type total falls by the full amount asked for, not by what the stacks actually held.
        typeTotals[type] -= amount;
        updateTotal(2, type, typeTotals[type]);
    }

    /**
     * Draws num as one sprite per digit, using frame frameBase + digit, so digit 7 in group 1 uses
     * frame 39. Groups outside 0 to 3 keep base 0 and width 0, which stacks every digit at x. num
     * must not be negative, because each character is parsed alone and '-' is not a digit.
     */
    private void drawNumber(int groupIndex, int num, int x, int y, int anchor) {
        int width = 0;
        int frameBase = 0;
        byte index = 0;
        String numStr = Integer.toString(num);

        switch (groupIndex) {
            case 0:
                frameBase = 21;
                width = 4;
                break;
            case 1:
                frameBase = 32;
                width = 6;
                break;
            case 2:
                frameBase = 42;
                width = 6;
                break;
            case 3:
                frameBase = 54;
                width = 6;
                break;
            case 5:
                break;
        }

        // Anchor 17 centres the number. With width 6, "1234" spans 24, so x moves back 12 and the
        // digits are drawn with anchor 20. Anchor 40 moves x back the full 24 and draws with 36.
        // Other anchors leave x as given.
        switch (anchor) {
            case 17:
                x -= (numStr.length() * width) >> 1;
                anchor = 20;
                break;
            case 40:
                x -= (numStr.length() * width);
                anchor = 36;
                break;
            case 36:

            case 24:

            case 272:

            case 20:
                break;
        }

        for (index = 0; index < numStr.length(); index++) {
            int digit = Integer.parseInt((new StringBuffer()).append(numStr.charAt(index)).toString());
            canvas.drawSprite(digit + frameBase, x, y, anchor);
            x += width;
        }
    }

    /**
     * Label and value start at x 106, each followed by a 10-pixel gap. "(+diff)" is added in
     * palette colour 4 only when value exceeds compareValue, so 120 against 100 shows "(+20)", and
     * an equal or lower value shows nothing.
     */
    private void drawLabelValue(int y, String label, int value, int compareValue) {
        String str;
        int xOffset = 106;
        str = (new StringBuffer()).append(label).append(":").toString();
        canvas.drawText(str, xOffset, y, 20, 0);
        int textWidth = GameCanvas.measureText(str);
        xOffset += textWidth + 10;
        str = (new StringBuffer()).append(value).toString();
        canvas.drawText(str, xOffset, y, 20, 0);
        textWidth = GameCanvas.measureText(str);
        xOffset += textWidth + 10;

        int diff = value - compareValue;
        if (diff > 0) {
            canvas.drawText((new StringBuffer("(+")).append(diff).append(")").toString(), xOffset, y, 20, canvas.colorPalette[4]);
        }
    }

    /**
     * Record 4 layout: the 13 flags, then equipCounts, then activeSlots, one byte each, then
     * mapType. No lengths are stored, so reading back relies on the same array sizes and order.
     * Any exception is printed and swallowed.
     */
    private void saveByteTable() {
        int i = 0;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream tmp = new DataOutputStream(byteOut);
            for (i = 0; i < flags.length; i++) {
                tmp.writeByte(flags[i]);
            }

            for (i = 0; i < equipCounts.length; i++) {
                tmp.writeByte(equipCounts[i]);
            }

            for (i = 0; i < activeSlots.length; i++) {
                tmp.writeByte(activeSlots[i]);
            }

            tmp.writeByte(mapType);
            canvas.writeRecord(byteOut.toByteArray(), 4);
            tmp.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
