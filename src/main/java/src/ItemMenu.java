package src;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ItemMenu {
   boolean actionPending;
   String speakerName;
    private String message; // confirmation text
    private boolean armorBagFull;//armorBag 已满
    boolean hintVisible;//是否显示提示文字
    byte addResult;//加入背包结果：-1=失败，0=成功
    byte charIndex;//目前显示的字符数
    byte visibleChars;

    /** 当前菜单状态 */
   byte lastAction;
    byte pageIndex;
    byte listMode;
    byte heroTab;

    /** 当前标签状态 */
    byte heroFocus;
    byte heroOrigin;
   byte drainingCount;
   byte delayFrames;
    byte[] slotCounts;//各背包已用格数：0-道具，1-weaponBag，2-armorBag
    byte[][] itemBag;//背包物品[物品号,个数]
    String[] menuLabels;
    private Image missionIconImage;
   short[][] gainedWeapons;
    short[][][] statRanges;//装备属性表[类型][属性][等级下限,等级上限]
   byte[][][] animFrames;
    private boolean bagFullSpace;//道具背包已满
    String[][] itemNames;//[物品ID][0:名称]
    boolean slotUnlocked;
    private short barX;
    String[] lines;
   byte bagOrigin;
    private Image[] itemIconImages;
   Image image;
   byte[] learnHeroes;
    byte[] learnedSkills;
    byte systemState;
    byte gridRow;
    private short[] itemTotals;//各物品总数
    byte[][] questTable;//任务数据：[4]需求类型，[5]需求目标，[6]需求数量
   short[][] gainedArmors;
   short[][] buffValues;
	short[][][] weaponStatRanges;
	byte[][] errandTable;
   short[][][] bossStats;
	private short[][][] itemIconFrames;
    private short[][][] missionIconFrames;
   private short[][] armorBag;
   private boolean actionReady;
    private boolean goldShort;
    private short slideX;
    private short cursorY;

    // 使用结果：0 = 已使用，1 = 无法使用（追加提示后缀），2 = 仅显示提示
    byte useResult;//使用物品结果：0=成功，1=失败
   byte afterLearnAction;
   byte challengeScroll;
   byte cursorCol;
   private short[] shopPrices;
    private boolean weaponBagFull;//weaponBag 已满
    short[][] spriteMotion; // [slot][0]=x, [1]=y, [2]=speed
   private short[][] weaponBag;
    byte[][] gainedItems;
   byte learnPos;
	byte rank;
    private short optionSpacing;
    private short centreX;
    private short centreY;

    /** X移动速度 */
    private short slideStepX;
    private boolean tooltipShown;

    /** Y移动速度 */
    private short slideStepY;
    byte color;
   private byte panelPhase;
   private String[][] rewardInfo;
    private String[] hintLines;//提示文字
    private String[][] errandTexts;
   private byte panelFrame;

    /** 当前选中菜单项(菜单界面) */
    private byte mainCursor;

    /** 菜单滚动偏移(菜单界面) */
    private byte mainScroll;
    private byte listRows;
	private byte frameTick;
    private byte listCursor;
    private byte listScroll;
   byte currentZone;
   byte cursor;
	private byte assistHero;
    private byte saveStep;
    private byte rewardOrigin;
    private byte healState;
   private byte rewardStep;
	private String[] rewardLines;
    String[][] armorNames;
	private short[][] itemIconIds;
    private short[][] missionIconIds;
    private String[] messageLines;
   private byte quantity;
    private short[][] activeList;//筛选后的物品列表
   private byte equipColumn;
   private byte equipScroll;
   private byte[] shopStock;
   private byte cueBase;
   private byte cueCursor;
	private byte shopOrigin;
	private String[] questRewardLines;
    private byte rewardQuest;
    private byte challengeCursor;

    /**
     * Each row is {item id, index into that tier's own store, colour offset}. getTier of the id
     * decides whether the store is itemBag, weaponBag or armorBag.
     */
    private byte[][] inventory;
    private String[][] missionNames;
    private byte[] activeSlots;//已接取的任务序号，-1=空
    private byte[] questCounts;//n个任务当前数
    private String[] displayNames;//列表显示文字
    private byte[] listIndexes;//列表各行对应的序号
    private byte statusHero;
   private byte equipRow;
    private byte skillHero;
    private byte detailCursor;
    private byte detailScroll;
    private byte detailRows;
   private byte equipHero;
    private byte[] gridItems;
	private String[] eventNames;
   private byte bagTab;
    private byte bagFocus;
   private byte actionCursor;
    private byte popupStep;
    private byte[] actionIds;
    private byte bagCursor;
    private byte bagScroll;
    private byte targetHero;
    private byte systemCursor;
    private byte systemScroll;
    private byte[] availableIndexes;
   byte speakerPortrait;
    byte[][] animState; // [index][0]=animation row, [1]=variant
    private String[] itemNameList;
    private byte sellScroll;
    private byte cursorRow;
    private byte sellMax;
    private byte sellPage;
    private byte cursorIndex;
    private byte storeCursor;
    private byte storeScroll;
   private byte challengePage;

    /** 动画运行状态 */
	private byte wheelState;

    /** 帧索引 */
   private byte frameIndex;
	private byte spinSteps;
	private byte spinLength;
	private byte spinDelay;
    private byte animIndex;
    private byte animTick;
	private byte focusIndex;
    private byte spinTick;
    private byte spinDelayChange;
    private byte slideTicks;

    /** 剩余动作步数 */
   private byte wheelCountdown;
   private short[][] actionParams;

    /**
     * Gold a new menu starts with. showStatus draws it with digit group 2 from x 300, y 16.
     */
    /**
     * Starting gold; the heal page charges 500 per use.
     */
    private int gold = 500; // 金币

    /**
     * Bag slot count. The grid shows 3 rows of 4, so 24 slots allow scroll rows 0 to 3.
     */
    private byte bagCapacity = 24;//道具背包容量
    byte weaponBagCapacity = 24;//weaponBag 容量
    private byte armorBagCapacity = 24;//armorBag 容量
   byte rankLevel = 1;
    private byte[] categoryLevels = {1, 1, 1, 1};//每个分区已解锁格子的位掩码
    private byte[] recommendedLevels = {20, 30, 40, 50};

    /** 身体部位名称: 武,头,身,腿,脚 */
    private String[] bodyParts = {"武", "头", "身", "腿", "脚"};
   final String[] difficultyNames = new String[]{"初级挑战", "中级挑战", "高级挑战", "究级挑战"};

    /**
     * Row r, column c holds r * 8 + c, so the five rows of eight number slots 0 to 39 in reading
     * order.
     */
   /**
    * Maps zone and row to one index used for both rewardInfo and enhanceCosts; zone 1, row 3 gives
    * 11.
    */
    /**
     * Five zones of eight consecutive ids, so id = zone * 8 + column; zone 1, column 5 gives 13.
     * The id indexes enhanceCosts, pairTable and rewardInfo.
     */
    byte[][] gridIndexes = {{0,1,2,3,4,5,6,7},{8,9,10,11,12,13,14,15},
                                {16,17,18,19,20,21,22,23},{24,25,26,27,28,29,30,31},
                                {32,33,34,35,36,37,38,39}};//物品分格表

    /**
     * 32 prices in runs of four equal values, rising from 400 to 1400.
     */
   /**
    * Costs rise in groups of four equal values.
    */
    // 挑战花费的金币
    private short[] enhanceCosts = {400, 400, 400, 400, 500, 500, 500,
            500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000,
            1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    final byte[][] challengeStats = {{0, 1, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};

    /**
     * pairTable and comboCounts both hold 32 pairs, one for each row of comboEffects, so entry i
     * of all three lines up.
     */
    final byte[][] pairTable = {{12, 12}, {12, 16}, {12, 1}, {16, 16}, {2, 1}, {12, 2}, {2, 16}, {16, 1}, {13, 16}, {13, 1},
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
     * roundExp, questRewardItems and questRewardCounts each have 13 entries, the same count as flags.
     */
    /**
     * Indexed by rewardQuest in closeLoot, so rewardQuest must stay within 0..12.
     */
    private short[] roundExp = new short[]{200, 1000, 500, 200, 300,
            100, 100, 2000, 3000, 100, 5000, 4000, 200};
	private byte[] questRewardItems = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
	private short[] questRewardCounts = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private short[] amounts = {50, 100, 150, 50, 100, 150, 100, 250, 250, 100, 100, 50, 100, 150, 250, 500, 50, 100, 150,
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

    /**
     * Indexed by storeScroll + row for four rows, so with four entries storeScroll must be 0.
     */
    /**
     * Four entries, matching the four visible rows of page 12.
     */
    private byte[] storeEntries = {1, 6, 7, 10};

    /**
     * Five entries, matching the five visible rows of the system menu.
     */
    private byte[] systemEntries = {1, 69, 70, 71, 72};

    /**
     * Seven entries, matching the seven visible main-menu rows, so the scroll range is 0.
     */
    private byte[] mainEntries = {1, 6, 75, 76, 77, 78, 79};
    private byte[] heroTabs = {80, 18, 81, 12};
    private byte[] modeIcons = {82, 83};
    private byte[] activeIds = new byte[]{86, 84, 85};

    /**
     * Labels are picked through the indexes held in actionIds, not by position, so a bar can show
     * only some of them.
     */
    private String[] useLabels = {"使用", "丢弃"};
    private String[] discardLabels = {"装备", "丢弃"};

    /**
     * Drawn 50 px apart from x 130; challengeCursor 0..2 places the highlight at the same x as one label,
     * e.g. 1 gives 180.
     */
    private String[] buyLabels = {"购买", "出售", "离开"};

   /**
    * The index is the stat code 0–6, the same codes as the switch cases in handlePage14Input.
    */
    /**
     * Indexed by the values in equipRules and allStatOrder, which lie between 0 and 6.
     */
    private String[] statNames = {"\u751f\u547d", "\u6cd5\u529b", "\u7269\u653b", "\u6cd5\u653b", "\u66b4\u51fb",
            "\u9632\u5fa1", "\u95ea\u907f"};

   /**
    * Each row gives the stat codes for entries whose amounts sit at positions 1–4. handlePage14Input
    * picks a row by hero id; drawStatComparison and describeSkill pick one by item group.
    */
    /**
     * One row per hero id, naming stats[1] to stats[4] in order. A hero id must be 0 to 3 to index
     * it.
     */
   private byte[][] equipRules = new byte[][] {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};

    /**
     * Holds each of 0 to 6 exactly once, matching the seven entries of statNames.
     */
   /**
    * Stat codes for positions 2–8 of full-stat entries, in order.
    */
    /**
     * Names equipment fields 2 to 8, in that order.
     */
   private byte[] allStatOrder = new byte[] {5, 0, 1, 2, 3, 4, 6};
    private String[][] factionNames = {{"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d",
            "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u751f\u547d", "\u7075\u529b", "\u5f3a\u653b", "\u7eda\u70c2", "\u81f4\u547d", "\u75be\u98ce"},
            {"\u5929\u84ec", "\u91d1\u8749", "\u5927\u5723", "\u5377\u5e18", "\u9752\u9f99", "\u767d\u864e"}};
   byte currentErrand = 0;
    byte[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};//任务状态：1=进行中，2=完成

    /**
     * Starts at 1 because the assist list never offers index 0.
     */
    private byte assistCursor = 1;
   int[] expLeft = {0, 0};
   int[] expStep = {0, 0};
   byte[] prevLevels = new byte[4];
	private short[][] prevMaxHp;
	private short[][] prevMaxMp;
	private short[][] prevAtk;
	private short[][] prevDef;
	private short[][] prevSpd;
	private short[][] prevAgi;
	private short[][] prevLuck;
	final byte[][] equipGroups;
    private String[] menuItems;

    /** 路径点数组 */
    private byte[][] pathPoints;

    // Each entry: [itemIndex][0]=column, [1]=row (grid position)
	private byte[][] buttonGrid;
   private byte[] cellTypes;
    private short[][][] boardRewards;

    /** 动画类型数组 */
    private byte[] animKinds;  // animation kind per item
	private short[] tierCosts;
	private byte[] tierLevels;
	private byte[][] spawnTable;
    private byte[][] prizeOffsets;
    private byte[] buttonTypes;  // icon indices
    private String[] equipTypeNames;
    private String[] luckMessages;
    GameCanvas canvas;
   private TextScroller textPanel;

    public ItemMenu(GameCanvas mCanvas) {
        prevMaxHp = new short[4][2];
        prevMaxMp = new short[4][2];
        prevAtk = new short[4][2];
        prevDef = new short[4][2];
        prevSpd = new short[4][2];
        prevAgi = new short[4][2];
        prevLuck = new short[4][2];
        // equipGroups, difficultyNames, categoryLevels, recommendedLevels and
        // challengeStats all have four entries. challengeStats rows grow by one value per row,
        // from 3 to 6.
        equipGroups = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
        menuItems = new String[]{"\u51fa\u552e\u9053\u5177", "\u51fa\u552e\u6b66\u5668", "\u51fa\u552e\u9632\u5177"};
        // Sixteen (x, y) cells that walk the border of a 5 by 5 grid: along y = 0, down x = 4,
        // back along y = 4 and up x = 0. cellTypes, animKinds and each row of boardRewards also
        // have 16 entries, one per step.
        pathPoints = new byte[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
                {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
        buttonGrid = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
        cellTypes = new byte[]{3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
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
        animKinds = new byte[]{1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
        tierCosts = new short[]{300, 400, 500, 750, 1000};
        tierLevels = new byte[]{2, 5, 7, 10, 13, 15};
        // Five rows of six, the same width as tierLevels.
        spawnTable = new byte[][]{{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
                {4, 4, 3, 3, 4, 4}};
        // Eight rows, the same count as buttonTypes and equipTypeNames.
        prizeOffsets = new byte[][]{{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16}, {-33, -31, -32, -33, -32, 21},
                {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31}, {-78, -76, -77, -78, -77, 36},
                {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
        buttonTypes = new byte[]{11, 16, 21, 26, 31, 36, 41, 46};
        equipTypeNames = new String[]{"\u68d2\u5b50", "\u7985\u6756", "\u94af\u5b50", "\u6cd5\u6756", "\u5e3d\u5b50",
                "\u4e0a\u8863", "\u88e4\u5b50", "\u978b\u5b50"};
        luckMessages = new String[]{"\u5443\u2026\u2026\u4f60\u7684\u8fd0\u6c14\u592a\u5dee\u5566\uff0c\u8fd8\u4e0d\u5982\u732a\u516b\u6212\u90a3\u4e2a\u732a\u5934\u5462\uff01",
                "\u60a8\u7684\u8fd0\u6c14\u8fd8\u4e0d\u9519\u54e6\uff0c\u518d\u63a5\u518d\u5389\u5427~",
                "\u60a8\u7684\u8fd0\u6c14\u771f\u662f\u592a\u597d\u5566\uff0c\u662f\u5403\u4e86\u5929\u5bab\u7684\u5e78\u8fd0\u87e0\u6843\u561b\uff1f"};
        canvas = mCanvas;
        // The dialog panel is built after canvas is set, because it is handed that canvas.
        textPanel = new TextScroller(canvas);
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
        for (byte i = 0; i < canvas.gameMap.heroSlots.length; i++) {
            if (canvas.gameMap.heroSlots[i] >= 0) {
                validCount++;
            }
        }

        availableIndexes = new byte[validCount];

        byte idx = 0;
        for (byte i = 0; i < canvas.gameMap.heroSlots.length; i++) {
            if (canvas.gameMap.heroSlots[i] >= 0) {
                availableIndexes[idx++] = i;
            }
        }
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
            DataOutputStream out = new DataOutputStream(byteOut);
            for (i = 0; i < armorBag.length; i++) {
                for (j = 0; j < armorBag[i].length; j++) {
                    out.writeShort(armorBag[i][j]);
                }
            }
            canvas.writeRecord(byteOut.toByteArray(), 3);
            out.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Takes the amount off the stacks of the given type, moving on to the next stack when one runs out.
    private void removeItem(byte slot, byte type, byte amount) {
        addResult = -1;
        byte remaining = amount;
        // Each pass takes what is still owed from the current stack. A stack of 3 asked for 5
        // drops to -2, so 2 carry over to the next stack of that type, which findRowIndex supplies.
        while (remaining > 0) {
            this.itemBag[slot][1] -= remaining;
            if (this.itemBag[slot][1] <= 0) {
                // The overshoot becomes the amount still owed. The emptied stack is freed, and the
                // used-slot count drops by one.
                remaining = (byte) -this.itemBag[slot][1];
                this.itemBag[slot][0] = -1;
                slotCounts[0]--;
                addResult = -2;
                slot = findRowIndex(type);
                continue;
            }
            remaining = 0;
        }
        // addResult is -1 while removing and -2 once any stack has been emptied. Stacks are
        // compacted only in the second case.
        if (addResult == -2) {
            // Move the following stacks up into the emptied ones.
            for (int i = 0; i < this.itemBag.length - 1; i++) {
                if (this.itemBag[i][0] == -1) {
                    for (int j = i + 1; j < this.itemBag.length; j++) {
                        if (this.itemBag[j][0] != -1) {
                            this.itemBag[i][0] = this.itemBag[j][0];
                            this.itemBag[i][1] = this.itemBag[j][1];
                            this.itemBag[j][0] = -1;
                            break;
                        }
                    }
                }
            }
        }
        // Reset to 0 once removal and compaction are done.
        addResult = 0;
        // The type total falls by the full amount asked for, not by what the stacks actually held.
        itemTotals[type] -= amount;
        addProgress(2, type, itemTotals[type]);
    }

    /**
     * Draws num as one sprite per digit, using frame frameBase + digit, so digit 7 in group 1 uses
     * frame 39. Groups outside 0 to 3 keep base 0 and width 0, which stacks every digit at x. num
     * must not be negative, because each character is parsed alone and '-' is not a digit.
     */
    void drawNumber(int groupIndex, int num, int x, int y, int anchor) {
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
     * Record 4 layout: the 13 flags, then questCounts, then activeSlots, one byte each, then
     * currentErrand. No lengths are stored, so reading back relies on the same array sizes and order.
     * Any exception is printed and swallowed.
     */
    private void saveByteTable() {
        int i = 0;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            for (i = 0; i < flags.length; i++) {
                out.writeByte(flags[i]);
            }

            for (i = 0; i < questCounts.length; i++) {
                out.writeByte(questCounts[i]);
            }

            for (i = 0; i < activeSlots.length; i++) {
                out.writeByte(activeSlots[i]);
            }

            out.writeByte(currentErrand);
            canvas.writeRecord(byteOut.toByteArray(), 4);
            out.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   // Serializes the stage state into record 5.
   private void saveBasicData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The write order and field widths here set the layout of record 5, so a reader must take
         // the fields in exactly this order.
         out.writeByte(canvas.stage.currentMap);
         out.writeShort(canvas.stage.unlockedMask);

         for(int i = 0; i < canvas.stage.scriptDoneBits.length; ++i) {
            out.writeShort(canvas.stage.scriptDoneBits[i]);
         }

         for(int i = 0; i < canvas.stage.enemyShownBits.length; ++i) {
            out.writeInt(canvas.stage.enemyShownBits[i]);
         }

         for(int i = 0; i < canvas.stage.chestOpenedBits.length; ++i) {
            out.writeByte(canvas.stage.chestOpenedBits[i]);
         }

         // DataOutputStream writes straight through to the byte buffer, so the array is complete
         // before the streams are closed.
         canvas.writeRecord(bytes.toByteArray(), 5);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Serializes the map's item tables into record 6.
   private void saveItemData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(canvas.gameMap.unlockedHeroes);
         // Only the second equipment slot is stored.
         out.writeByte(canvas.gameMap.heroSlots[1]);

         int i;
         int j;
         for(i = 0; i < canvas.gameMap.equippedWeapons.length; ++i) {
            for(j = 0; j < canvas.gameMap.equippedWeapons[i].length; ++j) {
               out.writeShort(canvas.gameMap.equippedWeapons[i][j]);
            }
         }

         for(i = 0; i < canvas.gameMap.equippedArmor.length; ++i) {
            for(j = 0; j < canvas.gameMap.equippedArmor[i].length; ++j) {
               for(int k = 0; k < canvas.gameMap.equippedArmor[i][j].length; ++k) {
                  out.writeShort(canvas.gameMap.equippedArmor[i][j][k]);
               }
            }
         }

         canvas.writeRecord(bytes.toByteArray(), 6);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Serializes rank, challenge progress and sprite states into record 7.
   private void saveTierData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The layout per hero is stateCode, three shorts, direction, then its history shorts and
         // historyDir bytes, repeated for every hero in order.
         out.writeByte(rankLevel);
         out.writeByte(canvas.gameMap.clearedMask);

         int i;
         for(i = 0; i < categoryLevels.length; ++i) {
            out.writeByte(categoryLevels[i]);
         }

         for(i = 0; i < canvas.gameMap.heroes.length; ++i) {
            out.writeByte(canvas.gameMap.heroes[i].stateCode);
            out.writeShort(canvas.gameMap.heroes[i].posX);
            out.writeShort(canvas.gameMap.heroes[i].posY);
            out.writeShort(canvas.gameMap.heroes[i].baseY);
            out.writeByte(canvas.gameMap.heroes[i].direction);

            int j;
            int k;
            for(j = 0; j < canvas.gameMap.heroes[i].history.length; ++j) {
               for(k = 0; k < canvas.gameMap.heroes[i].history[j].length; ++k) {
                  out.writeShort(canvas.gameMap.heroes[i].history[j][k]);
               }
            }

            for(j = 0; j < canvas.gameMap.heroes[i].historyDir.length; ++j) {
               for(k = 0; k < canvas.gameMap.heroes[i].historyDir[j].length; ++k) {
                  out.writeByte(canvas.gameMap.heroes[i].historyDir[j][k]);
               }
            }
         }

         canvas.writeRecord(bytes.toByteArray(), 7);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private String buildSummary() {
      String summary = "";
      int i;
      if (gainedItems != null) {
         for(i = 0; i < gainedItems.length; ++i) {
            // A negative first element marks an empty entry, which is left out of the summary.
            if (gainedItems[i][0] >= 0) {
               summary = summary + itemNames[gainedItems[i][0]][0] + "X" + gainedItems[i][1] + "|";
            }
         }
      }

      if (gainedWeapons != null) {
         for(i = 0; i < gainedWeapons.length; ++i) {
            if (gainedWeapons[i][0] >= 0) {
               // high byte: item index, low byte: enhancement level
               byte itemIndex = (byte)(gainedWeapons[i][0] >> 8);
               byte enhance = (byte)gainedWeapons[i][0];
               summary = summary + "#" + (enhance + 3) + itemNames[itemIndex][0] + "X1" + "|";
            }
         }
      }

      if (gainedArmors != null) {
         for(i = 0; i < gainedArmors.length; ++i) {
            if (gainedArmors[i][0] >= 0) {
               byte itemIndex = (byte)(gainedArmors[i][0] >> 8);
               byte enhance = (byte)gainedArmors[i][0];
               byte faction = (byte)(gainedArmors[i][1] >> 8);
               byte factionRank = (byte)gainedArmors[i][1];
               String entry = summary + "#" + (enhance + 3);
               if (enhance > 0) {
                  // The faction rank is stored from 1, so rank 1 reads column 0. The faction
                  // prefix is added only to entries with an enhancement above zero.
                  entry = entry + factionNames[faction][factionRank - 1];
               }

               summary = entry + itemNames[itemIndex][0] + "X1" + "|";
            }
         }
      }

      return summary;
   }

   private void updateState() {
      switch(rewardStep) {
      case 0:
         if (InputState.wasPressed(327712)) {
            if (actionPending) {
               setStage(3);
               bagFocus = 1;
               bagTab = actionCursor;
               bagOrigin = 1;
               actionPending = false;
               actionCursor = 0;
               switch(bagTab) {
               case 0:
                  // Grid cells come in bands of four, so band 2 with cursor 1 reads entry 9.
                  showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                  break;
               case 1:
                  showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                  break;
               case 2:
                  showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
               }

               return;
            }

            applyPendingEffects();
            rebuildDescription();
            // Only one full bag is reported per press, checked in the order items, weapons, armor.
            // Each flag is cleared as it is shown, so the next press reports the next one.
            if (bagFullSpace) {
               bagFullSpace = false;
               actionPending = true;
               actionCursor = 0;
               message = "道具背包空间不足，";
            } else if (weaponBagFull) {
               weaponBagFull = false;
               actionPending = true;
               actionCursor = 1;
               message = "武器背包空间不足，";
            } else if (armorBagFull) {
               armorBagFull = false;
               actionPending = true;
               actionCursor = 2;
               message = "防具背包空间不足，";
            } else if (canvas.gameMap.arenaBattle) {
               canvas.gameMap.returnToMap();
            } else {
               rewardStep = 1;
            }
         } else if (InputState.wasPressed(131072)) {
            if (actionPending) {
               actionPending = false;
               if (canvas.gameMap.arenaBattle) {
                  canvas.gameMap.returnToMap();
               } else {
                  rewardStep = 1;
               }
            }
         }
         break;
      case 1:
         // drainingCount counts slots still draining. Each tick subtracts that slot's step until it
         // reaches zero; once delayFrames runs out, the rest is applied in one go.
         if (drainingCount > 0) {
            if (delayFrames > 0) {
               --delayFrames;

               for(int i = 0; i < canvas.gameMap.heroSlots.length; ++i) {
                  if (expLeft[i] > 0) {
                     expLeft[i] -= expStep[i];
                     canvas.gameMap.addExp(canvas.gameMap.heroSlots[i], expStep[i]);
                     if (expLeft[i] == 0) {
                        --drainingCount;
                     }
                  }
               }
            } else {
               // apply everything that is left at once
               for(int i = 0; i < canvas.gameMap.heroSlots.length; ++i) {
                  if (expLeft[i] > 0) {
                     expStep[i] = expLeft[i];
                     expLeft[i] -= expStep[i];
                     canvas.gameMap.addExp(canvas.gameMap.heroSlots[i], expStep[i]);
                  }
               }

               drainingCount = 0;
            }
         }

         if (InputState.wasPressed(327712)) {
            // This press skips the rest of the drain when slots are still draining; once all are
            // drained, the same press moves on.
            if (drainingCount == 0) {
               byte slot = 0;

               while(true) {
                  if (slot >= canvas.gameMap.heroSlots.length) {
                     // With extra data the screen moves to the learning stage; without it the map
                     // state is loaded instead.
                     if (learnHeroes != null) {
                        rewardStep = 2;
                        learnPos = 0;
                        afterLearnAction = 0;
                     } else {
                        canvas.gameMap.returnToMap();
                     }
                     break;
                  }

                  // A negative slot is empty. A slot is reserved only while its level here is
                  // below the map's cap for it.
                  if (canvas.gameMap.heroSlots[slot] >= 0 && prevLevels[canvas.gameMap.heroSlots[slot]] < canvas.gameMap.levelByRole[canvas.gameMap.heroSlots[slot]]) {
                     appendExtraId(canvas.gameMap.heroSlots[slot]);
                  }

                  ++slot;
               }
            } else {
               for(int i = 0; i < canvas.gameMap.heroSlots.length; ++i) {
                  if (expLeft[i] > 0) {
                     expStep[i] = expLeft[i];
                     expLeft[i] -= expStep[i];
                     canvas.gameMap.addExp(canvas.gameMap.heroSlots[i], expStep[i]);
                  }
               }

               drainingCount = 0;
            }
         }
         break;
      case 2:
         if (InputState.wasPressed(327712)) {
            learnSkills();
         }
      }

   }

   private void drawSlots() {
      canvas.drawSpriteGroup(panelPhase, panelFrame);
      showStatus();
      // At panelPhase 0 only the frame advances and nothing else is drawn.
      if (panelPhase == 0) {
         advanceFrame();
      } else {
         canvas.drawSpriteGroupAt(4, 81, 64);
         canvas.drawSpriteGroupAt(4, 81, 213);

         int row;
         for(row = 0; row < 4; ++row) {
            // Four rows show at once, 28 pixels apart, starting from cueBase; for example, row 2
            // is drawn at y 139.
            if (row == cueCursor) {
               canvas.drawSprite(13, 98, row * 28 + 83, 20);
            } else {
               canvas.drawSprite(14, 98, row * 28 + 83, 20);
            }

            if (getTier(shopStock[cueBase + row]) == 0) {
               drawImageGroupAt(shopStock[cueBase + row], 98, row * 28 + 83);
            } else if (getTier(shopStock[cueBase + row]) == 1) {
               drawSprite(shopStock[cueBase + row], 98, row * 28 + 83);
            } else {
               drawIcon(shopStock[cueBase + row], 98, row * 28 + 83);
            }

            canvas.drawText(itemNames[shopStock[cueBase + row]][0], 123, row * 28 + 83, 20, 0);
            canvas.drawSprite(8, 220, row * 28 + 88, 20);
            drawNumber(2, shopPrices[cueBase + row], 238, row * 28 + 88, 20);
         }

         if (actionPending) {
            canvas.drawSpriteGroupAt(6, 40, 95);
            switch(popupStep) {
            case 0:
               drawHpBar(shopStock[cueCursor + cueBase], 135);
               break;
            case 1:
            case 2:
               canvas.drawText(message, 180, 115, 17, 0);
            }
         } else {
            if (cueBase > 0) {
               canvas.drawArrow(0, 180, 83, 33);
            }

            // The down arrow shows while more than four entries remain from cueBase onward.
            if (shopStock != null && cueBase < shopStock.length - 4) {
               canvas.drawArrow(1, 180, 195, 17);
            }
         }

         textPanel.draw();
         canvas.drawMidButton();
         canvas.drawRightButton();
      }
   }

   private boolean hasFlag(int bit) {
      // Each zone keeps its flags as bits of one byte; for example, a value of 5 sets flags 0 and
      // 2. Every zone starts at 1, so flag 0 is set from the start.
      return (categoryLevels[currentZone] & 1 << bit) != 0;
   }

   private void runStep(int mode) {
      // Every flag is cleared first, so the checks below only see what this step's grant set.
      actionReady = false;
      bagFullSpace = false;
      weaponBagFull = false;
      armorBagFull = false;
      switch(cellTypes[frameIndex]) {
      case 0:
         addItem((byte)actionParams[frameIndex][0], (byte)actionParams[frameIndex][1]);
         break;
      case 1:
         addItemEntry(actionParams[frameIndex]);
         break;
      case 2:
         addMissionEntry(actionParams[frameIndex]);
         break;
      case 3:
         addGold(actionParams[frameIndex][1]);
      }

      if (mode == 0) {
         if (bagFullSpace) {
            bagFullSpace = false;
            actionPending = true;
            actionCursor = 0;
            message = "道具背包空间不足，";
            --wheelCountdown;
            return;
         }

         if (weaponBagFull) {
            weaponBagFull = false;
            actionPending = true;
            actionCursor = 1;
            message = "武器背包空间不足，";
            --wheelCountdown;
            return;
         }

         if (armorBagFull) {
            armorBagFull = false;
            actionPending = true;
            actionCursor = 2;
            message = "防具背包空间不足，";
            --wheelCountdown;
            return;
         }

         // With mode 0, a successful grant uses two actions and a full bag uses one. Any other
         // mode always uses one, and a full bag is dropped without a prompt.
         wheelCountdown = (byte)(wheelCountdown - 2);
      } else {
         --wheelCountdown;
         if (bagFullSpace) {
            bagFullSpace = false;
            return;
         }

         if (weaponBagFull) {
            weaponBagFull = false;
            return;
         }

         if (armorBagFull) {
            armorBagFull = false;
            return;
         }
      }

      // This is reached only when the grant found room in its bag.
      actionReady = true;
   }

   private void drawChallenge() {
      canvas.drawSpriteGroup(panelPhase, panelFrame);
      showStatus();
      if (panelPhase == 0) {
         advanceFrame();
      } else {
         canvas.drawSpriteGroupAt(4, 81, 64);
         int row;
         switch(challengePage) {
         case 0:
            canvas.drawSpriteGroupAt(4, 81, 98);
            canvas.drawText(difficultyNames[currentZone], 180, 73, 17, 0);
            for(row = 0; row < 6; ++row) {
               // selected: red, flagged: black, otherwise grey
               int color;
               if (row == cursorCol) {
                  color = 16711680;
               } else if (hasFlag(challengeScroll + row)) {
                  color = 0;
               } else {
                  color = 9803157;
               }

               // challengeScroll scrolls the six visible rows through the zone's entries and also selects
               // the flag bit to test.
               canvas.drawText(rewardInfo[gridIndexes[currentZone][challengeScroll + row]][0], 111, row * 24 + 113, 20, color);
               canvas.drawSprite(8, 211, row * 24 + 113, 20);
               drawNumber(2, enhanceCosts[gridIndexes[currentZone][challengeScroll + row]], 229, row * 24 + 113, 20);
            }

            canvas.drawArrow(0, 180, 113, 33);
            canvas.drawArrow(1, 180, 257, 17);
            canvas.drawArrow(2, 132, 83, 10);
            canvas.drawArrow(3, 228, 83, 6);
            if (actionPending) {
               canvas.drawSpriteGroupAt(6, 40, 120);
               switch(popupStep) {
               case 0:
               case 1:
                  canvas.drawText(message, 180, 140, 17, 0);
                  break;
               }
            }
            break;
         case 1:
            textPanel.draw();
            if (actionPending) {
               canvas.drawSpriteGroupAt(6, 40, 120);
               switch(popupStep) {
               case 0:
                  canvas.drawText(message, 180, 130, 17, 0);
                  canvas.drawText("开始挑战吗？", 180, 154, 17, 0);
                  break;
               case 1:
                  canvas.drawText(message, 180, 140, 17, 0);
               }
            }
         }

         canvas.drawMidButton();
         canvas.drawRightButton();
      }
   }

/**
 * Menu screen that swaps equipment entries between a hero and a list, keeps the hero's stats in
 * step with what is worn, and draws stat panels, tooltips and reward messages.
 */
   private void handlePage14Input() {
      int maxCol = 6;
      if (InputState.wasPressed(327712)) {
         if (this.activeList != null) {
            if (this.equipRow == 0) {
               // The selected entry is equipColumn + equipScroll. With fewer than six entries the
               // cursor can sit past the end, and confirm then does nothing.
               if (this.equipColumn + this.equipScroll < this.activeList.length) {
                  // Take off the bonuses of the currently worn entry before swapping
                  if (this.canvas.gameMap.equippedWeapons[this.availableIndexes[this.equipHero]][0] >= 0) {
                     // Bonuses must be removed before the swap, while the hero's row still holds
                     // the old values. The apply step below reads the same row after the swap.
                     BattleScene battle = this.canvas.gameMap;
                     byte heroId = this.availableIndexes[this.equipHero];
                     // The op list is picked by hero id, so hero ids must be 0 to 3 to index
                     // equipRules. ops[k] is a stat code, and its amount sits at entry position k
                     // + 1.
                     byte[] ops = this.equipRules[this.availableIndexes[this.equipHero]];

                     for (int k = 0; k < ops.length; k++) {
                        switch (ops[k]) {
                           case 0:
                              battle.heroes[heroId].maxHp[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].maxHp[1] -= battle.equippedWeapons[heroId][k + 1];
                              // Lowering a maximum can leave the current value above it, so the
                              // current value is clamped. Raising the maximum in the apply step
                              // needs no clamp.
                              battle.heroes[heroId].hp[0] = battle.heroes[heroId].hp[0] > battle.heroes[heroId].maxHp[0]
                                 ? battle.heroes[heroId].maxHp[0]
                                 : battle.heroes[heroId].hp[0];
                              break;
                           case 1:
                              battle.heroes[heroId].maxMp[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].maxMp[1] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].mp[0] = battle.heroes[heroId].mp[0] > battle.heroes[heroId].maxMp[0]
                                 ? battle.heroes[heroId].maxMp[0]
                                 : battle.heroes[heroId].mp[0];
                              break;
                           case 2:
                              battle.heroes[heroId].spd[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].spd[1] -= battle.equippedWeapons[heroId][k + 1];
                              // The shown copy follows index 0 so that displays pick up the
                              // changed value.
                              battle.heroes[heroId].spdCur[0] = battle.heroes[heroId].spd[0];
                              break;
                           case 3:
                              battle.heroes[heroId].agi[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].agi[1] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].agiCur[0] = battle.heroes[heroId].agi[0];
                              break;
                           case 4:
                              battle.heroes[heroId].luck[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].luck[1] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].lukCur[0] = battle.heroes[heroId].luck[0];
                              break;
                           case 5:
                              battle.heroes[heroId].def[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].def[1] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].defCur[0] = battle.heroes[heroId].def[0];
                              break;
                           case 6:
                              battle.heroes[heroId].atk[0] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].atk[1] -= battle.equippedWeapons[heroId][k + 1];
                              battle.heroes[heroId].atkCur[0] = battle.heroes[heroId].atk[0];
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The hero's slot and the list entry swap places element by element. The loop
                  // runs over the hero's row length, so list entries must be at least that long.
                  for (int k = 0; k < this.canvas.gameMap.equippedWeapons[this.availableIndexes[this.equipHero]].length; k++) {
                     short tmp = this.canvas.gameMap.equippedWeapons[this.availableIndexes[this.equipHero]][k];
                     this.canvas.gameMap.equippedWeapons[this.availableIndexes[this.equipHero]][k] = this.activeList[this.equipColumn + this.equipScroll][k];
                     this.activeList[this.equipColumn + this.equipScroll][k] = tmp;
                  }

                  // Apply the bonuses of the newly worn entry
                  BattleScene battle = this.canvas.gameMap;
                  byte heroId = this.availableIndexes[this.equipHero];
                  byte[] ops = this.equipRules[this.availableIndexes[this.equipHero]];

                  for (int k = 0; k < ops.length; k++) {
                     switch (ops[k]) {
                        case 0:
                           battle.heroes[heroId].maxHp[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].maxHp[1] += battle.equippedWeapons[heroId][k + 1];
                           break;
                        case 1:
                           battle.heroes[heroId].maxMp[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].maxMp[1] += battle.equippedWeapons[heroId][k + 1];
                           break;
                        case 2:
                           battle.heroes[heroId].spd[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].spd[1] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].spdCur[0] = battle.heroes[heroId].spd[0];
                           break;
                        case 3:
                           battle.heroes[heroId].agi[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].agi[1] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].agiCur[0] = battle.heroes[heroId].agi[0];
                           break;
                        case 4:
                           battle.heroes[heroId].luck[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].luck[1] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].lukCur[0] = battle.heroes[heroId].luck[0];
                           break;
                        case 5:
                           battle.heroes[heroId].def[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].def[1] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].defCur[0] = battle.heroes[heroId].def[0];
                           break;
                        case 6:
                           battle.heroes[heroId].atk[0] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].atk[1] += battle.equippedWeapons[heroId][k + 1];
                           battle.heroes[heroId].atkCur[0] = battle.heroes[heroId].atk[0];
                           break;
                        default:
                           break;
                     }
                  }

                  // An id of -1 after the swap means the hero had nothing worn, so the list now
                  // holds an empty entry. That entry is removed and slotCounts[1] drops by one.
                  if (this.activeList[this.equipColumn + this.equipScroll][0] == -1) {
                     this.slotCounts[1]--;
                     this.compactMapList();
                  }
               }
            } else if (this.equipColumn + this.equipScroll < this.activeList.length) {
               // Take off the bonuses of the currently worn entry before swapping
               if (this.canvas.gameMap.equippedArmor[this.availableIndexes[this.equipHero]][this.equipRow - 1][0] >= 0) {
                  BattleScene battle = this.canvas.gameMap;
                  byte heroId = this.availableIndexes[this.equipHero];
                  byte[] statOrder = this.allStatOrder;
                  // equipRow 0 selects the equippedWeapons slot, so later slots index equippedArmor from
                  // 1.
                  int sub = this.equipRow - 1;

                  // These entries use the full-stat layout. Position 0 packs id and level,
                  // position 1 packs two more bytes, and stat amounts start at position 2. For
                  // example, position 2 goes to stat code 5 via allStatOrder.
                  for (int k = 0; k < statOrder.length; k++) {
                     switch (statOrder[k]) {
                        case 0:
                           battle.heroes[heroId].maxHp[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].maxHp[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].hp[0] = battle.heroes[heroId].hp[0] > battle.heroes[heroId].maxHp[0]
                              ? battle.heroes[heroId].maxHp[0]
                              : battle.heroes[heroId].hp[0];
                           break;
                        case 1:
                           battle.heroes[heroId].maxMp[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].maxMp[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].mp[0] = battle.heroes[heroId].mp[0] > battle.heroes[heroId].maxMp[0]
                              ? battle.heroes[heroId].maxMp[0]
                              : battle.heroes[heroId].mp[0];
                           break;
                        case 2:
                           battle.heroes[heroId].spd[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].spd[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].spdCur[0] = battle.heroes[heroId].spd[0];
                           break;
                        case 3:
                           battle.heroes[heroId].agi[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].agi[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].agiCur[0] = battle.heroes[heroId].agi[0];
                           break;
                        case 4:
                           battle.heroes[heroId].luck[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].luck[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].lukCur[0] = battle.heroes[heroId].luck[0];
                           break;
                        case 5:
                           battle.heroes[heroId].def[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].def[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].defCur[0] = battle.heroes[heroId].def[0];
                           break;
                        case 6:
                           battle.heroes[heroId].atk[0] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].atk[1] -= battle.equippedArmor[heroId][sub][k + 2];
                           battle.heroes[heroId].atkCur[0] = battle.heroes[heroId].atk[0];
                           break;
                        default:
                           break;
                     }
                  }
               }

               for (int k = 0; k < this.canvas.gameMap.equippedArmor[this.availableIndexes[this.equipHero]][this.equipRow - 1].length; k++) {
                  short tmp = this.canvas.gameMap.equippedArmor[this.availableIndexes[this.equipHero]][this.equipRow - 1][k];
                  this.canvas.gameMap
                     .equippedArmor[this.availableIndexes[this.equipHero]][this.equipRow - 1][k]
                     = this.activeList[this.equipColumn + this.equipScroll][k];
                  this.activeList[this.equipColumn + this.equipScroll][k] = tmp;
               }

               // Apply the bonuses of the newly worn entry
               BattleScene battle = this.canvas.gameMap;
               byte heroId = this.availableIndexes[this.equipHero];
               byte[] statOrder = this.allStatOrder;
               int sub = this.equipRow - 1;

               for (int k = 0; k < statOrder.length; k++) {
                  switch (statOrder[k]) {
                     case 0:
                        battle.heroes[heroId].maxHp[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].maxHp[1] += battle.equippedArmor[heroId][sub][k + 2];
                        break;
                     case 1:
                        battle.heroes[heroId].maxMp[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].maxMp[1] += battle.equippedArmor[heroId][sub][k + 2];
                        break;
                     case 2:
                        battle.heroes[heroId].spd[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].spd[1] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].spdCur[0] = battle.heroes[heroId].spd[0];
                        break;
                     case 3:
                        battle.heroes[heroId].agi[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].agi[1] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].agiCur[0] = battle.heroes[heroId].agi[0];
                        break;
                     case 4:
                        battle.heroes[heroId].luck[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].luck[1] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].lukCur[0] = battle.heroes[heroId].luck[0];
                        break;
                     case 5:
                        battle.heroes[heroId].def[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].def[1] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].defCur[0] = battle.heroes[heroId].def[0];
                        break;
                     case 6:
                        battle.heroes[heroId].atk[0] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].atk[1] += battle.equippedArmor[heroId][sub][k + 2];
                        battle.heroes[heroId].atkCur[0] = battle.heroes[heroId].atk[0];
                        break;
                     default:
                        break;
                  }
               }

               // Same as the equippedWeapons case, but empties are counted in slotCounts[2] and removed by
               // compactSkillList.
               if (this.activeList[this.equipColumn + this.equipScroll][0] == -1) {
                  this.slotCounts[2]--;
                  this.compactSkillList();
               }
            }
         }

         this.lastAction = 2;
      } else if (InputState.wasPressed(16400)) {
         // equipColumn is the visible column, 0 to 5, and equipScroll is the scroll offset. Moving
         // off either edge scrolls instead of moving the column.
         this.equipColumn--;
         if (this.equipColumn < 0) {
            this.equipColumn = 0;
            this.equipScroll--;
            if (this.activeList != null) {
               if (this.activeList.length >= 6) {
                  maxCol = this.activeList.length;
               }

               // maxCol is now the list length when there are at least six entries, otherwise 6.
               // It is also 6 when there is no list.
               maxCol = (byte)maxCol;
            }

            // Scrolling back past the start wraps to the last entry: column 5 with offset maxCol -
            // 6. For example, 10 entries give offset 4, which selects entry 9.
            if (this.equipScroll < 0) {
               this.equipColumn = 5;
               maxCol -= 6;
               this.equipScroll = (byte)maxCol;
            }
         }
      } else if (InputState.wasPressed(32832)) {
         this.equipColumn++;
         if (this.equipColumn > 5) {
            this.equipColumn = 5;
            this.equipScroll++;
            if (this.activeList != null) {
               if (this.activeList.length >= 6) {
                  maxCol = this.activeList.length;
               }

               maxCol = (byte)maxCol;
            }

            maxCol -= 6;
            // Scrolling past the last full page wraps to the first entry. With 10 entries the
            // offset may reach 4, and reaching 5 wraps to 0.
            if (this.equipScroll > maxCol) {
               this.equipScroll = 0;
               this.equipColumn = 0;
            }
         }
      } else if (!InputState.wasPressed(4100) && !InputState.wasPressed(8448) && InputState.wasPressed(131072)) {
         this.lastAction = 2;
      }
   }

   private void drawHeader() {
      this.canvas.fillRect(7047511, 0, 247, 360, 1);
      this.canvas.fillRect(12905611, 0, 245, 360, 2);
      this.canvas.drawSprite(8, 160, 20, 36);
      this.drawNumber(2, this.gold, 180, 20, 36);
   }

   private void showRewardMessage(int mode) {
      String text = "观音：";
      if (mode == 0) {
         if (this.actionReady) {
            String reward = text + "恭喜获得：";
            switch (this.cellTypes[this.frameIndex]) {
               case 0:
                  reward = reward
                     + this.itemNames[this.actionParams[this.frameIndex][0]][0]
                     + "x"
                     + this.actionParams[this.frameIndex][1];
                  break;
               case 1:
                  // The packed short holds the item id in the high byte and the level in the low
                  // byte, as in describeItem.
                  byte itemId = (byte)(this.actionParams[this.frameIndex][0] >> 8);
                  byte quality = (byte)this.actionParams[this.frameIndex][0];
                  reward = reward + this.buildSimpleLabel(itemId, quality);
                  break;
               case 2:
                  itemId = (byte)(this.actionParams[this.frameIndex][0] >> 8);
                  quality = (byte)this.actionParams[this.frameIndex][0];
                  byte faction = (byte)(this.actionParams[this.frameIndex][1] >> 8);
                  byte factionRank = (byte)this.actionParams[this.frameIndex][1];
                  reward = reward + this.buildLabel(itemId, quality, faction, factionRank);
                  break;
               case 3:
                  reward = reward + "金币x" + this.actionParams[this.frameIndex][1];
            }

            text = reward + "。";
         } else {
            text = text + "背包空间不足，无法获得物品。";
            // A full bag still uses up one of wheelCountdown.
            this.wheelCountdown--;
         }
      } else if (mode == 1) {
         text = text + this.luckMessages[this.animKinds[this.frameIndex]];
      }

      // Modes other than 0 and 1 arrive here with only the speaker prefix as text.
      this.loadCharacter(text);
      this.canvas.setGameState(11);
   }

   private void advanceAnimation(int anim) {
      // animState[anim] holds the animation, the frame and a tick counter. animFrames[..][..][1]
      // is the frame's length in ticks. The counter is a pre-incremented byte, so lengths must be
      // 1 to 127 to match before it wraps.
      if (++this.animState[anim][2] == this.animFrames[this.animState[anim][0]][this.animState[anim][1]][1]) {
         this.animState[anim][2] = 0;
         // After the last frame the animation loops back to frame 0.
         if (++this.animState[anim][1] == this.animFrames[this.animState[anim][0]].length) {
            this.animState[anim][1] = 0;
         }
      }
   }

   private void drawHpBar(byte id, int y) {
      this.canvas.drawSprite(14, 120, y - 10, 20);
      this.drawImageGroupAt(id, 120, y - 10);
      this.drawNumber(2, this.quantity, 220, y, 17);
      this.canvas.drawArrow(0, 220, y - 2, 33);
      this.canvas.drawArrow(1, 220, y + 14, 17);
   }

   private void drawPetSprites(byte id, int x, int y) {
      // Each part is drawn with the buffValues row chosen by the part's first value.
      for (int i = 0; i < this.bossStats[id].length; i++) {
         short key = this.bossStats[id][i][0];
         this.canvas
            .drawSpriteAligned(
               this.image,
               this.bossStats[id][i][2],
               this.bossStats[id][i][3],
               this.bossStats[id][i][1],
               x,
               y,
               1,
               this.buffValues[key]
            );
      }
   }

   private void showSkillTooltip(short[] stats) {
      // Clearing first means an empty entry (id below 0) shows no tooltip instead of the previous
      // one's text.
      this.textPanel.lines = null;
      if (stats[0] >= 0) {
         this.textPanel.configure(this.describeSkill(stats), 102, 216, 102, 236, 156, 44, -2);
      }
   }

   private void drawStatComparison(short[] stats, short[] base) {
      if (stats != null) {
         // High byte: item id, low byte: quality level
         byte id = (byte)(stats[0] >> 8);
         byte lvl = (byte)stats[0];
         int group;
         // Ids come in blocks of five: 11–15 give group 0, 16–20 give 1, 21–25 give 2 and 26–30
         // give 3. Any other id falls back to group 0.
         if (id >= 11 && id <= 15) {
            group = 0;
         } else if (id >= 16 && id <= 20) {
            group = 1;
         } else if (id >= 21 && id <= 25) {
            group = 2;
         } else if (id >= 26 && id <= 30) {
            group = 3;
         } else {
            group = 0;
         }

         // The palette index is level + 3, so lvl + 3 must stay within colorPalette.
         this.canvas.drawText(this.itemNames[id][0], 180, 80, 17, this.canvas.colorPalette[lvl + 3]);

         for (int i = 0; i < this.equipRules[group].length; i++) {
            String rowLabel = this.statNames[this.equipRules[group][i]] + ":";
            this.canvas.drawText(rowLabel, 110, 110 + i * 24, 20, 0);
            int x = 110 + GameCanvas.measureText(rowLabel) + 10;
            int delta;
            int color;
            // With no base, the value itself counts as the delta. Any nonzero stat is then
            // highlighted and followed by its own value in brackets.
            if (base == null) {
               delta = stats[i + 1];
               if (delta != 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            } else {
               // For example, 30 against a base of 25 shows "30 (+5)" in palette colour 4, and 20
               // against 25 shows "20 (-5)" in colour 2. Equal values show no bracket.
               delta = stats[i + 1] - base[i + 1];
               if (delta < 0) {
                  color = this.canvas.colorPalette[2];
               } else if (delta > 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            }

            String valueText = String.valueOf(stats[i + 1]);
            this.canvas.graphics.setColor(color);
            this.canvas.graphics.drawString(valueText, x, 110 + i * 24, 20);
            int deltaX = x + GameCanvas.measureText(valueText) + 10;
            if (delta < 0) {
               // Negative numbers already print their minus sign, so only positive deltas need a
               // "+".
               String deltaText = "(" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            } else if (delta > 0) {
               String deltaText = "(+" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            }
         }
      }
   }

   private String describeSkill(short[] stats) {
      byte id = (byte)(stats[0] >> 8);
      byte lvl = (byte)stats[0];
      // These are the same blocks of five as in drawStatComparison, e.g. id 23 gives (23 - 11) / 5
      // = 2. Only ids 11 to 30 give a row of equipRules; there is no fallback here.
      byte group = (byte)((id - 11) / 5);
      String text = this.buildSimpleLabel(id, lvl) + "：" + this.itemNames[id][1];

      for (int i = 0; i < this.equipRules[group].length; i++) {
         text = text + this.statNames[this.equipRules[group][i]] + stats[i + 1] + " ";
      }

      return text;
   }

   private void drawPetStats(short[] stats, short[] base) {
      if (stats != null) {
         byte id = (byte)(stats[0] >> 8);
         byte lvl = (byte)stats[0];
         byte faction = (byte)(stats[1] >> 8);
         byte factionRank = (byte)stats[1];
         String name = this.itemNames[id][0];
         // Level 0 items get no prefix. factionRank counts from 1 into factionNames[faction].
         if (lvl > 0) {
            name = this.factionNames[faction][factionRank - 1] + name;
         }

         this.canvas.drawText(name, 180, 80, 17, this.canvas.colorPalette[lvl + 3]);

         // This is the same layout handlePage14Input uses for equippedArmor entries: stats start at
         // position 2, in allStatOrder order.
         for (int i = 0; i < this.allStatOrder.length; i++) {
            String rowLabel = this.statNames[this.allStatOrder[i]] + ":";
            this.canvas.drawText(rowLabel, 110, 110 + i * 24, 20, 0);
            int x = 110 + GameCanvas.measureText(rowLabel) + 10;
            int delta;
            int color;
            if (base == null) {
               delta = stats[i + 2];
               if (delta != 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            } else {
               delta = stats[i + 2] - base[i + 2];
               if (delta < 0) {
                  color = this.canvas.colorPalette[2];
               } else if (delta > 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            }

            String valueText = String.valueOf(stats[i + 2]);
            this.canvas.graphics.setColor(color);
            this.canvas.graphics.drawString(valueText, x, 110 + i * 24, 20);
            int deltaX = x + GameCanvas.measureText(valueText) + 10;
            if (delta < 0) {
               String deltaText = "(" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            } else if (delta > 0) {
               String deltaText = "(+" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            }
         }
      }
   }

   private void showItemTooltip(short[] stats) {
      this.textPanel.lines = null;
      if (stats[0] >= 0) {
         this.textPanel.configure(this.describeItem(stats), 102, 216, 102, 236, 156, 44, -2);
      }
   }

   private boolean isMallOpen() {
      return this.currentErrand != 0;
   }

   private String describeItem(short[] stats) {
      byte id = (byte)(stats[0] >> 8);
      byte lvl = (byte)stats[0];
      byte faction = (byte)(stats[1] >> 8);
      byte factionRank = (byte)stats[1];
      String text = this.buildLabel(id, lvl, faction, factionRank) + "：" + this.itemNames[id][1];

      for (int i = 0; i < this.allStatOrder.length; i++) {
         // Unlike describeSkill, stats of zero or below are left out of the text.
         if (stats[i + 2] > 0) {
            text = text + this.statNames[this.allStatOrder[i]] + stats[i + 2] + " ";
         }
      }

      return text;
   }

/**
 * Menu state and drawing for the sell list, the challenge grid, the equipment tabs and the retreat
 * prompt. Each page is a small state machine: sellPage, challengePage and bagFocus pick the page,
 * actionPending opens a popup, and popupStep picks the popup step.
 */
    private void drawItemDetail(int index) {
        // Cleared first so a null inventory or an out-of-range index leaves the box empty instead
        // of showing the previous item.
        this.textPanel.lines = null;

        if ((this.inventory == null) || (index >= this.inventory.length)) {
            return;
        }

        byte tier = getTier(this.inventory[index][0]);
        String text = "";
        // A tier outside 0..2 configures an empty string.
        switch (tier) {
            case 0:
                text = this.itemNames[this.inventory[index][0]][0] + "：" + this.itemNames[this.inventory[index][0]][1];
                break;
            case 1:
                text = describeSkill(this.weaponBag[this.inventory[index][1]]);
                break;
            case 2:
                text = describeItem(this.armorBag[this.inventory[index][1]]);
                break;
            default:
                break;
        }

        this.textPanel.configure(text, 102, 216, 102, 236, 156, 44, -2);
    }

    /**
     * Gives every available member the exp for the current round. The level-up check runs right
     * after each addExp, so it sees that member's new value.
     */
    private void closeLoot() {
        for (int i = 0; i < this.availableIndexes.length; i++) {
            this.canvas.gameMap.addExp(this.availableIndexes[i], this.roundExp[this.rewardQuest]);
            if (this.prevLevels[this.availableIndexes[i]] < this.canvas.gameMap.levelByRole[this.availableIndexes[i]]) {
                appendExtraId(this.availableIndexes[i]);
            }
        }
        // When learnHeroes is present the flow moves on to stage 7 instead of returning to game
        // state 2.
        if (this.learnHeroes != null) {
            setStage(7);
            this.rewardStep = 2;
            this.learnPos = 0;
            this.afterLearnAction = 1;
        } else {
            this.canvas.setGameState(2);
        }
    }

    private void drawTradeMenu() {
        this.canvas.drawSpriteGroupAt(6, 40, 92);
        this.canvas.drawSpriteGroupAt(12, this.challengeCursor * 50 + 130, 117);
        for (int i = 0; i < this.buyLabels.length; i++) {
            this.canvas.drawText(this.buyLabels[i], i * 50 + 130, 120, 17, 0);
        }
    }

    private void handleSellInput() {

        switch (this.sellPage) {
            case 0:
                // 确认键
                if (!InputState.wasPressed(327712)) {

                    if (InputState.wasPressed(4100) || InputState.isHeldRepeat(4100)) {
                        // Wraps from the first entry to the last.
                        this.cursorIndex = (byte) (cursorIndex <= 0 ? menuItems.length - 1 : cursorIndex - 1);
                    } else {

                        if (InputState.wasPressed(8448) || InputState.isHeldRepeat(8448)) {
                            // Pre-increments, then wraps to 0 past the last entry.
                            this.cursorIndex = (++this.cursorIndex <= this.menuItems.length - 1 ? this.cursorIndex : 0);
                        } else {
                            // 返回键
                            if (InputState.wasPressed(131072)) {
                                this.lastAction = 10;
                            }
                        }
                    }
                } else {
                    // The list is rebuilt for the chosen category before the detail is drawn,
                    // because drawItemDetail reads the new inventory.
                    buildTargetList(cursorIndex);
                    drawItemDetail(this.cursorRow + this.sellScroll);
                    this.sellPage = 1;

                }
                break;


            // Case 1 is a four-row window: cursorRow 0..3 is the row on screen, sellScroll the
            // first visible index, and the selected item is cursorRow + sellScroll.
            case 1:
                if (!InputState.wasPressed(327712)) {
                    if (InputState.wasPressed(4100) || InputState.isHeldRepeat(4100)) {
                        // While the popup is open, the vertical keys go to cycleCursor with
                        // sellMax instead of moving the list.
                        if (this.actionPending) {
                            cycleCursor(-1, this.sellMax);
                        } else {
                            this.cursorRow -= 1;
                            if (this.cursorRow < 0) {
                                this.cursorRow = 0;
                                this.sellScroll -= 1;
                                if (this.sellScroll < 0) {
                                    if (this.inventory == null) {
                                        this.sellScroll = 0;
                                    } else {
                                        // Wraps to the last window at max(length, 4) - 4, so 6
                                        // items give sellScroll 2, and with cursorRow 3 this
                                        // selects index 5. With fewer than 4 items sellScroll is 0
                                        // and cursorRow 3 may point past the end; drawItemDetail
                                        // ignores such an index.
                                        this.sellScroll = (byte) ((byte) (this.inventory.length > 4 ? this.inventory.length : 4) - 4);
                                    }
                                    this.cursorRow = 3;
                                }
                            }
                            drawItemDetail(this.cursorRow + this.sellScroll);
                        }
                    } else if (InputState.wasPressed(8448) || InputState.isHeldRepeat(8448)) {
                        if (this.actionPending) {
                            cycleCursor(1, this.sellMax);
                        } else {
                            this.cursorRow += 1;
                            if (this.cursorRow > 3) {
                                this.cursorRow = 3;
                                this.sellScroll += 1;
                                if (this.inventory == null) {
                                    this.sellScroll = 0;
                                    this.cursorRow = 0;
                                } else {
                                    byte paddedLength = (byte) (this.inventory.length > 4 ? this.inventory.length : 4);
                                    // Past the last window the list wraps to the top.
                                    if (this.sellScroll > (byte) (paddedLength - 4)) {
                                        this.sellScroll = 0;
                                        this.cursorRow = 0;
                                    }
                                }
                            }
                            drawItemDetail(this.cursorRow + this.sellScroll);
                        }
                    } else if (InputState.wasPressed(131072)) {
                        if (this.actionPending) {
                            switch (this.popupStep) {
                                case 0:
                                case 2:
                                    this.actionPending = false;
                                    break;
                                // Backing out of the confirm step returns a tier 0 item to the
                                // quantity step. Other tiers never had that step, so the popup
                                // closes.
                                case 1:
                                    if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 0) {
                                        this.popupStep = 0;
                                    } else {
                                        this.actionPending = false;
                                    }
                                    break;
                            }
                        } else {
                            this.sellPage = 0;
                        }

                    }

                } else if (this.actionPending) {
                    switch (this.popupStep) {
                        case 0:
                            this.popupStep = 1;
                            this.message = "确定出售吗？";
                            break;
                        case 1:
                            // The sale reads the row's id, tier and store index before
                            // buildTargetList replaces inventory, so these steps must stay ahead
                            // of it. The gold paid is amounts[id] times quantity.
                            addGold(this.amounts[this.inventory[(this.cursorRow + this.sellScroll)][0]] * this.quantity);
                            if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 0) {
                                removeItem(this.inventory[(this.cursorRow + this.sellScroll)][1],
                                        this.inventory[(this.cursorRow + this.sellScroll)][0], this.quantity);
                            } else if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 1) {
                                removeMapEntry(this.inventory[(this.cursorRow + this.sellScroll)][1]);
                            } else if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 2) {
                                removeSkill(this.inventory[(this.cursorRow + this.sellScroll)][1]);
                            }
                            buildTargetList(this.cursorIndex);
                            this.popupStep = 2;
                            this.message = "已出售。";
                            // If the sold row was the last one, the window steps back: it scrolls
                            // up first, and only at the top does the row cursor move up.
                            if ((this.inventory != null) && (this.cursorRow + this.sellScroll > this.inventory.length - 1)) {
                                if (this.sellScroll > 0) {
                                    this.sellScroll = (byte) (this.sellScroll - 1);
                                } else if (this.cursorRow > 0) {
                                    this.cursorRow = (byte) (this.cursorRow - 1);
                                }
                            }
                            drawItemDetail(this.cursorRow + this.sellScroll);
                            break;
                        case 2:
                            this.actionPending = false;
                            break;
                    }
                } else if ((this.inventory != null) && (this.cursorRow + this.sellScroll < this.inventory.length)) {
                    // Opens only on an existing row. quantity restarts at 1. Tier 0 starts at
                    // the quantity step, with sellMax set to the count drawCard shows for that
                    // slot. Other tiers go straight to the confirm step with a quantity of 1.
                    this.actionPending = true;
                    this.quantity = 1;
                    if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 0) {
                        this.popupStep = 0;
                        this.sellMax = this.itemBag[this.inventory[(this.cursorRow + this.sellScroll)][1]][1];
                    } else if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 1) {
                        this.popupStep = 1;
                        this.message = "确定出售吗？";
                        this.sellMax = 1;
                    } else if (getTier(this.inventory[(this.cursorRow + this.sellScroll)][0]) == 2) {
                        this.popupStep = 1;
                        this.message = "确定出售吗？";
                        this.sellMax = 1;
                    }
                }
        }
    }


    /**
     * While panelPhase is 0, only the header, status and advanceFrame are drawn. The page itself
     * is drawn once it is nonzero.
     */
    private void drawInventoryScreen() {
        this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
        showStatus();

        if (this.panelPhase == 0) {
            advanceFrame();
        } else {
            switch (this.sellPage) {
                case 0:
                    this.canvas.drawSpriteGroupAt(4, 81, 51 + 13 * 1);
                    for (int i = 0; i < this.menuItems.length; i++) {
                        // The selected entry gets a colour; the others are drawn with 0.
                        int textColor = i == this.cursorIndex ? 0xff0000 : 0;
                        this.canvas.drawText(this.menuItems[i], 180, 80 + 23 * 1 + i * 25, 17, textColor);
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

                        if ((this.inventory != null) && (this.sellScroll + i < this.inventory.length)) {
                            if (getTier(this.inventory[(this.sellScroll + i)][0]) == 0) {
                                drawCard(this.inventory[(this.sellScroll + i)][0],
                                        this.itemBag[this.inventory[(this.sellScroll + i)][1]][1], 98, 64 + 19 * 1 + i * 28);
                            } else if (getTier(this.inventory[(this.sellScroll + i)][0]) == 1) {
                                drawSprite(this.inventory[(this.sellScroll + i)][0], 98, 64 + 19 * 1 + i * 28);
                            } else {
                                drawIcon(this.inventory[(this.sellScroll + i)][0], 98, 64 + 19 * 1 + i * 28);
                            }
                            this.canvas.drawText(this.itemNameList[(this.sellScroll + i)], 25 * 1 + 98, 64 + 19 * 1 + i * 28, 20,
                                    this.canvas.colorPalette[(this.inventory[(this.sellScroll + i)][2] + 3)]);
                            this.canvas.drawSprite(8, 220, i * 28 + 88, 20);

                            drawNumber(2, this.amounts[this.inventory[(this.sellScroll + i)][0]],
                                    238, i * 28 + 88, 20);
                        }
                    }
                    if (this.actionPending) {
                        this.canvas.drawSpriteGroupAt(6, 40, 77 + 18 * 1);
                        switch (this.popupStep) {
                            case 0:
                                // Reads cursorRow + sellScroll without a bound check; the popup
                                // only opens when that index lies inside the inventory.
                                drawHpBar(this.inventory[(this.cursorRow + this.sellScroll)][0], 78 + 18 * 1 + 39);
                                break;
                            case 1:
                                this.canvas.drawText(this.message, 180, 115, 17, 0);
                                break;
                            case 2:
                                this.canvas.drawText(this.message, 180, 115, 17, 0);
                        }
                    } else {

                        if (this.sellScroll > 0) {
                            this.canvas.drawArrow(0, 180, 83, 33);
                        }
                        // The down arrow appears only while rows remain below the window, that is
                        // while sellScroll < length - 4.
                        if ((this.inventory != null) && (this.sellScroll < this.inventory.length - 4)) {
                            this.canvas.drawArrow(1, 180, 195, 17);
                        }
                    }
                    textPanel.draw();
                    break;

            }

            this.canvas.drawMidButton();
            this.canvas.drawRightButton();
        }
    }

    private void drawRetreatPrompt() {
        this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
        showStatus();

        if (this.panelPhase == 0) {
            advanceFrame();
        } else {
            this.canvas.drawSpriteGroupAt(4, 81, 51 + 13 * 1);

            for (int i = 0; i < 4; i++) {
                if (i == this.storeCursor) {
                    // The highlight for row i is drawn 3 px above that row's icon.
                    this.canvas.drawSpriteGroupAt(5, 180, i * 25 + 85 - 3);
                }
                this.canvas.drawSprite(this.storeEntries[(this.storeScroll + i)], 180, i * 25 + 85, 17);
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
     * challengePage 0 browses a six-column window over the zone's eight ids (column = challengeScroll +
     * cursorCol, with challengeScroll 0..2). challengePage 1 shows the chosen challenge. Only one key is
     * handled per call, checked in the order written.
     */
    private void handleChallengeInput() {
        if (InputState.wasPressed(327712)) {
            switch (this.challengePage) {
                case 0:
                    if (this.actionPending) {
                        this.actionPending = false;
                    } else if (hasFlag(this.cursorCol + this.challengeScroll)) {
                        String str = "挑战敌人：|";

                        // The text lists each enemy name from pairTable, then the reward text and
                        // the zone's recommended level.
                        for (int i = 0; i < this.pairTable[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]].length; i++) {
                            str = str + "  " + this.canvas.gameMap.heroNames[this.pairTable[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]][i]] + " ";
                        }
                        str = str + "|";
                        str = str + "奖励：|";
                        str = str + "  " + this.rewardInfo[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]][1] + "|";
                        str = str + "推荐等级:" + this.recommendedLevels[this.currentZone];

                        this.textPanel.configure(str, 102, 80, 102, 80, 156, 160, -2);
                        this.challengePage = 1;
                    } else {
                        this.actionPending = true;
                        this.message = "未开启。";

                        this.popupStep = 0;
                    }

                    break;
                case 1:
                    if (this.actionPending) {
                        // openShopIfGoldShort(1) runs on every confirm and back press while the cost
                        // popup is open, before the state is handled.
                        openShopIfGoldShort(1);
                        switch (this.popupStep) {
                            case 0:
                                // Gold is checked before anything is charged. When it is short,
                                // the popup switches to the message step, goldShort is set and no
                                // gold is taken.
                                if (this.gold < this.enhanceCosts[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]]) {
                                    this.popupStep = 1;
                                    this.message = "金币不足。";
                                    this.goldShort = true;
                                } else {
                                    // Charges the same enhanceCosts entry quoted in the popup.
                                    addGold(-this.enhanceCosts[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]]);

                                    this.canvas.startLoading(3, 5);
                                    this.canvas.gameMap.arenaBattle = true;
                                    this.actionPending = false;
                                }

                                break;
                            case 1:
                                this.actionPending = false;
                                break;
                        }
                    } else {
                        this.actionPending = true;
                        this.message = ("花费金币" + this.enhanceCosts[this.gridIndexes[this.currentZone][this.challengeScroll + this.cursorCol]] + "，");
                        this.popupStep = 0;
                    }
                    break;
            }
        } else if (InputState.wasPressed(4100)) {
            switch (this.challengePage) {
                case 0:
                    this.cursorCol -= 1;
                    if (this.cursorCol < 0) {
                        this.cursorCol = 0;
                        // Stepping back past the first column scrolls the window. Past the first
                        // window it wraps to the last one, length - 6 = 2 for eight ids, with
                        // cursorCol 5.
                        this.challengeScroll = (byte) (this.challengeScroll - 1);
                        if (this.challengeScroll < 0) {
                            this.challengeScroll = (byte) (this.gridIndexes[this.currentZone].length - 6);
                            this.cursorCol = 5;
                        }
                    }
                    break;
            }
        } else if (InputState.wasPressed(8448)) {
            switch (this.challengePage) {
                case 0:
                    this.cursorCol += 1;
                    if (this.cursorCol > 5) {
                        this.cursorCol = 5;
                        this.challengeScroll = (byte) (this.challengeScroll + 1);
                        // Past the last window it wraps to the first column.
                        if (this.challengeScroll > (byte) (this.gridIndexes[this.currentZone].length - 6)) {
                            this.challengeScroll = 0;
                            this.cursorCol = 0;
                        }
                    }
                    break;
            }
        } else if (InputState.wasPressed(16400)) {
            switch (this.challengePage) {
                case 0:
                    if (this.currentZone > 0) {
                        // Changing zone resets the window to the first column.
                        this.currentZone = (byte) (this.currentZone - 1);
                        this.challengeScroll = 0;
                        this.cursorCol = 0;
                    }
                    break;
            }
        } else if (InputState.wasPressed(32832)) {
            switch (this.challengePage) {
                case 0:
                    // Zones above rankLevel - 1 cannot be entered, so rankLevel 1 keeps
                    // currentZone at 0.
                    if (this.currentZone < this.rankLevel - 1) {
                        this.currentZone = (byte) (this.currentZone + 1);
                        this.challengeScroll = 0;
                        this.cursorCol = 0;
                    }
                    break;
            }
        } else if (InputState.wasPressed(131072)) {
            if (this.actionPending) {
                switch (this.challengePage) {
                    case 0:
                        // In challengePage 0 the only popup is the locked notice, which always uses
                        // state 0.
                        switch (this.popupStep) {
                            case 0:
                                this.actionPending = false;
                        }
                        break;
                    case 1:
                        openShopIfGoldShort(1);
                        switch (this.popupStep) {
                            case 0:
                            case 1:
                                this.actionPending = false;
                        }
                        break;
                }
            } else {
                switch (this.challengePage) {
                    case 0:
                        this.canvas.setGameState(2);
                        break;
                    case 1:
                        this.challengePage = 0;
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
        this.textPanel.lines = null;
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
        this.textPanel.configure(str, 10, 252, 10, 315, 320 + 20, 55 + 22 * 1, -2);
    }

    private void refreshDetailEntry() {
        this.textPanel.lines = null;
        // Cleared first so a null list shows nothing.
        if (this.gridItems == null) {
            return;
        }
        // Uses the same window scheme as the sell list: the visible row plus the page offset.
        int index = this.detailCursor + this.detailScroll;
        String str = this.armorNames[this.gridItems[index]][1];
        this.textPanel.configure(str, 102, 216, 102, 236, 156, 44, -2);
    }

    private void drawEquipScreen() {
        this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
        showStatus();


        if (this.panelPhase == 0) {
            advanceFrame();
        } else {

            // 标签页
            for (byte tab = 0; tab < this.activeIds.length; tab = (byte) (tab + 1)) {
                // The selected tab uses sprite 73 and the rest use 74. Tabs are 41 px apart from x
                // 98.
                byte tabSprite = bagTab == tab ? (byte) 73 : 74;
                this.canvas.drawSprite(tabSprite, 98 + tab * 41, 50, 20);
                this.canvas.drawSprite(this.activeIds[tab], 98 + tab * 41 + 20, 50 + 11, 3);
            }
            // bagFocus 0 shows only the hint text; 1 shows the grid of the selected tab.
            switch (this.bagFocus) {
                case 0:
                    this.canvas.drawText("左,右键", 180, 48 + 13 * 1 + 39, 17, 16711680);
                    this.canvas.drawText("选择标签", 180, 48 + 13 * 1 + 63, 17, 16711680);
                    this.canvas.drawText("确定键进入", 180, 48 + 13 * 1 + 87, 17, 16711680);
                    break;
                case 1:
                    switch (this.bagTab) {
                        case 0:
                            drawGrid();
                            // bagCursor 0..11 is a cell in the 4 x 3 view: column bagCursor % 4,
                            // row bagCursor / 4. So 7 lands at (213, 128).
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.bagCursor % 4),
                                    98 + 30 * (this.bagCursor / 4), 20);
                            // The count is shown against the tab's own capacity: bagCapacity,
                            // weaponBagCapacity or armorBagCapacity.
                            drawBar(2, this.slotCounts[0], this.bagCapacity, 205, 205, 36);
                            for (byte row = 0; row < 3; row = (byte) (row + 1)) {
                                for (byte col = 0; col < 4; col = (byte) (col + 1)) {
                                    // bagScroll + row << 2 parses as (bagScroll + row) * 4, because +
                                    // binds tighter than <<. bagScroll 2, row 1, column 3 gives
                                    // index 15.
                                    drawCard(this.itemBag[((this.bagScroll + row << 2) + col)][0], this.itemBag[((this.bagScroll + row << 2) + col)][1],
                                            123 + 30 * 1 * col, 98 + row * 30);
                                }

                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.popupStep) {
                                    case 0:
                                        // Options sit optionSpacing apart from barX, and the highlight
                                        // sits at slot actionCursor.
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.actionCursor * this.optionSpacing, 121);
                                        for (byte option = 0; option < this.actionIds.length; option = (byte) (option + 1)) {
                                            this.canvas.drawText(this.useLabels[this.actionIds[option]], this.barX + this.optionSpacing * option, 124, 17, 0);
                                        }
                                        break;
                                    case 1:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 2:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 3:
                                        // (bagScroll << 2) + bagCursor is the same entry the grid
                                        // loop draws under the cursor.
                                        drawHpBar(this.itemBag[((this.bagScroll << 2) + this.bagCursor)][0], 130);
                                        break;
                                    case 4:
                                        this.canvas.drawText(this.message, 180, 124, 17, 0);
                                        break;
                                    case 5:
                                        // In bagOrigin 3 the member is looked up through
                                        // gameMap.heroSlots and read from playerUnits. Otherwise
                                        // availableIndexes is used directly with heroes.
                                        if (this.bagOrigin == 3) {
                                            drawCardFrame(0, this.canvas.gameMap.heroSlots[this.availableIndexes[this.targetHero]], 117, 113);
                                            drawAt(this.canvas.gameMap.heroSlots[this.availableIndexes[this.targetHero]],
                                                    205, 114, 20);
                                            this.canvas.drawArrow(2, 116, 134, 10);
                                            this.canvas.drawArrow(3, 180, 134, 6);
                                            this.canvas.gameMap.drawExpBar(16748932, 205, 134,
                                                    this.canvas.gameMap.playerUnits[this.availableIndexes[this.targetHero]].hp[0],
                                                    this.canvas.gameMap.playerUnits[this.availableIndexes[this.targetHero]].maxHp[0]);
                                            this.canvas.gameMap.drawExpBar(7320815, 205, 145,
                                                    this.canvas.gameMap.playerUnits[this.availableIndexes[this.targetHero]].mp[0],
                                                    this.canvas.gameMap.playerUnits[this.availableIndexes[this.targetHero]].maxMp[0]);
                                        } else {
                                            drawCardFrame(0, this.availableIndexes[this.targetHero], 117, 113);
                                            drawAt(this.availableIndexes[this.targetHero], 205, 114, 20);
                                            this.canvas.drawArrow(2, 116, 134, 10);
                                            this.canvas.drawArrow(3, 180, 134, 6);
                                            this.canvas.gameMap.drawExpBar(16748932, 205, 134,
                                                    this.canvas.gameMap.heroes[this.availableIndexes[this.targetHero]].hp[0],
                                                    this.canvas.gameMap.heroes[this.availableIndexes[this.targetHero]].maxHp[0]);
                                            this.canvas.gameMap.drawExpBar(7320815, 205, 145,
                                                    this.canvas.gameMap.heroes[this.availableIndexes[this.targetHero]].mp[0],
                                                    this.canvas.gameMap.heroes[this.availableIndexes[this.targetHero]].maxMp[0]);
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
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.bagCursor % 4),
                                    98 + 30 * (this.bagCursor / 4), 20);
                            drawBar(2, this.slotCounts[1], this.weaponBagCapacity, 206, 205, 36);
                            for (byte row = 0; row < 3; row = (byte) (row + 1)) {
                                for (byte col = 0; col < 4; col = (byte) (col + 1)) {
                                    // The high byte of the first value holds the icon id; 0x0305
                                    // gives 3.
                                    drawSprite((byte) (this.weaponBag[((this.bagScroll + row << 2) + col)][0] >> 8), 123 + 30 * 1 * col,
                                            98 + row * 30);
                                }
                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.popupStep) {
                                    case 0:
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.actionCursor * this.optionSpacing, 121);
                                        for (byte option = 0; option < this.actionIds.length; option = (byte) (option + 1)) {
                                            this.canvas.drawText(this.discardLabels[this.actionIds[option]], this.barX + this.optionSpacing * option, 124, 17, 0);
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
                            this.canvas.drawSprite(13, 123 + 30 * 1 * (this.bagCursor % 4),
                                    98 + 30 * 1 * (this.bagCursor / 4), 20);
                            drawBar(2, this.slotCounts[2], this.armorBagCapacity, 205, 205, 36);
                            for (byte row = 0; row < 3; row = (byte) (row + 1)) {
                                for (byte col = 0; col < 4; col = (byte) (col + 1)) {
                                    drawIcon((byte) (this.armorBag[((this.bagScroll + row << 2) + col)][0] >> 8), 123 + 30 * 1 * col,
                                            98 + row * 30);
                                }
                            }
                            if (this.actionPending) {
                                this.canvas.drawSpriteGroupAt(6, 40, 96);
                                switch (this.popupStep) {
                                    case 0:
                                        this.canvas.drawSpriteGroupAt(12, this.barX + this.actionCursor * this.optionSpacing, 121);
                                        for (byte option = 0; option < this.actionIds.length; option = (byte) (option + 1)) {
                                            this.canvas.drawText(this.discardLabels[this.actionIds[option]], this.barX + this.optionSpacing * option, 124, 17, 0);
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

                    this.textPanel.draw();
                    break;

            }

            this.canvas.drawMidButton();
            this.canvas.drawRightButton();

        }
    }

	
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
		this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
		showStatus();
		if (this.panelPhase == 0) {
			advanceFrame();
		} else {
			switch (this.systemState) {
			case 0:
				this.canvas.drawSpriteGroupAt(4, 81, 64);
				for (int i = 0; i < 5; i++) {
					if (i == this.systemCursor) {
						this.canvas.drawSpriteGroupAt(5, 180, 85 + i * 25 - 3);
					}

					// systemEntries has five entries, so systemScroll plus the row index must stay
					// below 5.
					this.canvas.drawSprite(this.systemEntries[this.systemScroll + i], 180, 85 + i * 25, 17);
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
			if (this.equipRow == 0) {
				for (int i = 0; i < 6; i++) {
					// equipScroll is the first entry of the six-slot window; slots past the end of
					// the list stay empty.
					if (this.equipScroll + i < this.activeList.length) {
						// The id is the high byte of slot 0 cast to byte. A row whose slot 0 is -1
						// gives -1, which drawSprite skips.
						drawSprite((byte) (this.activeList[this.equipScroll + i][0] >> 8), 92 + i * 30, 32);
					}
				}
			} else {
				for (int i = 0; i < 6; i++) {
					if (this.equipScroll + i < this.activeList.length) {
						drawIcon((byte) (this.activeList[this.equipScroll + i][0] >> 8), 92 + i * 30, 32);
					}
				}
			}
		}
	}

	
	private void advanceFrame() {
		this.frameTick++;
		// Slot 1 of a frame entry is its length in ticks. After the last frame the phase becomes 1
		// and stays there.
		if (this.frameTick == this.canvas.frameTable[this.panelPhase][this.panelFrame][1]) {
			this.frameTick = 0;
			this.panelFrame++;
			if (this.panelFrame == this.canvas.frameTable[this.panelPhase].length) {
				this.panelFrame = 0;
				this.panelPhase = 1;
			}
		}
	}

	// 商店界面的按键处理
	private void handleShopInput() {
		if (InputState.wasPressed(327712)) {
			if (this.actionPending) {
				// After a "not enough gold" message, the next confirm or back press clears
				// goldShort and calls the intro screen's shop entry.
				openShopIfGoldShort(1);
				switch (this.popupStep) {
				case 0:
					this.popupStep = 1;
					this.message = "确定购买吗？";
					break;
				case 1:
					this.popupStep = 2;
					// The price is the unit price times quantity, and it is checked before
					// anything is added. Gold is only deducted further down when addResult is 0,
					// so a full bag never costs gold.
					if (this.gold < this.shopPrices[this.cueCursor + this.cueBase] * this.quantity) {
						this.message = "金币不足。";
						this.goldShort = true;
					} else if (getTier(this.shopStock[this.cueCursor + this.cueBase]) == 0) {
						this.addItem(this.shopStock[this.cueCursor + this.cueBase], this.quantity);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.shopPrices[this.cueCursor + this.cueBase] * this.quantity));
						} else {
							this.message = "道具背包空间不足。";
						}
					} else if (getTier(this.shopStock[this.cueCursor + this.cueBase]) == 1) {
						byte itemId = this.shopStock[this.cueCursor + this.cueBase];
						// Weapon ids start at 11 and come in groups of five. For example, id 23
						// gives 12, which is passed as 2 and 2.
						byte offset = (byte) (itemId - 11);
						short[] rolled = this.rollWeaponStats((byte) (offset / 5), (byte) (offset % 5), (byte) 0);
						// The entry has room for at most four rolled values after the id slot.
						short[] entry = new short[5];
						// The item id goes in the high byte of slot 0. drawItemList and drawEntry
						// read it back with >> 8.
						entry[0] = (short) (itemId << 8);
						for (int i = 0; i < rolled.length; i++) {
							entry[i + 1] = rolled[i];
						}
						this.addItemEntry(entry);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.shopPrices[this.cueCursor + this.cueBase] * this.quantity));
						} else {
							this.message = "武器背包空间不足。";
						}
					} else {
						short[] entry = new short[9];
						byte itemId = this.shopStock[this.cueCursor + this.cueBase];
						// Armor ids start at 31 and also come in groups of five. For example, id
						// 38 gives 7, so type is 1 and grade is 2.
						byte offset = (byte) (itemId - 31);
						byte type = (byte) (offset / 5);
						byte grade = (byte) (offset % 5);
						short[] rolled = this.rollStats(type, grade, (byte) 0);
						entry[0] = (short) (itemId << 8);
						// Keeps the low byte of the first rolled value and puts grade in the high
						// byte. The remaining rolled values shift one slot right.
						entry[1] = (short) (rolled[0] & 0xFF | grade << 8);
						for (int i = 1; i < rolled.length; i++) {
							entry[i + 1] = rolled[i];
						}
						this.addMissionEntry(entry);
						if (this.addResult == 0) {
							this.message = "购买成功。";
							this.addGold(-(this.shopPrices[this.cueCursor + this.cueBase] * this.quantity));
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
				this.quantity = 1;
				// Tier 0 items open at state 0 to pick a count first. Other tiers skip straight to
				// the confirm prompt with a count of 1.
				if (getTier(this.shopStock[this.cueCursor + this.cueBase]) == 0) {
					this.popupStep = 0;
				} else {
					this.popupStep = 1;
					this.message = "确定购买吗？";
				}
			}
		} else if (InputState.wasPressed(4100) || InputState.isHeldRepeat(4100)) {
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
						this.cueBase = (byte) (this.shopStock.length - 4);
						this.cueCursor = 3;
					}
				}
				showInfo(this.shopStock[this.cueCursor + this.cueBase]);
			}
		} else if (InputState.wasPressed(8448) || InputState.isHeldRepeat(8448)) {
			if (this.actionPending) {
				cycleCursor(1, 99);
			} else {
				++this.cueCursor;
				if (this.cueCursor > 3) {
					this.cueCursor = (byte) 3;
					++this.cueBase;
					// Moving past the bottom of the last window wraps back to entry 0.
					if (this.cueBase > (byte) (this.shopStock.length - 4)) {
						this.cueBase = 0;
						this.cueCursor = 0;
					}
				}
				showInfo(this.shopStock[this.cueCursor + this.cueBase]);
			}
		} else if (InputState.wasPressed(131072)) {
			if (this.actionPending) {
				openShopIfGoldShort(1);
				switch (this.popupStep) {
				case 0:
				case 2:
					this.actionPending = false;
					break;
				case 1:
					// Backing out of the confirm prompt returns tier 0 items to the count step.
					// For other tiers it closes the dialog, since they have no count step.
					if (getTier(this.shopStock[this.cueCursor + this.cueBase]) == 0) {
						this.popupStep = 0;
					} else {
						this.actionPending = false;
					}
					break;
				}
			} else {				
				switch (this.shopOrigin) {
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
			this.canvas.drawImageGroup(this.itemIconImages, this.itemIconIds, this.itemIconFrames, id, x, y);
		}
	}
	
	private void drawIcon(int id, int x, int y) {
		if (id >= 0) {
			this.canvas.drawImageGroup(this.itemIconImages, this.itemIconIds, this.itemIconFrames, id, x, y);
		}
	}

	private void removeMapEntry(byte index) {
		// Slot 0 set to -1 marks a free row. The count drops and compaction closes the gap.
		this.weaponBag[index][0] = -1;
		this.slotCounts[1]--;
		compactMapList();
	}

	/** 按格子类型绘制对应内容 */
	private void drawEntry(int cell, int x, int y) {
		switch (this.cellTypes[cell]) {
		case 0:
			drawCard(this.actionParams[cell][0], this.actionParams[cell][1], x, y);
			break;
		case 1:
			drawSprite((byte) (this.actionParams[cell][0] >> 8), x, y);
			break;
		case 2:
			drawIcon((byte) (this.actionParams[cell][0] >> 8), x, y);
			break;
		case 3:
			this.canvas.drawSprite(8, x + 5, y + 5, 20);
			break;
		}
	}
	
	private void drawCard(int itemId, int count, int x, int y) {
		// A negative id draws neither the image nor the count.
		if (itemId >= 0) {
			this.canvas.drawImageGroup(this.itemIconImages, this.itemIconIds, this.itemIconFrames, itemId, x, y);
			drawNumber(1, count, x + 24, y + 24, 40);
		}
	}

	private void openActions(byte[] options) {
		this.actionIds = options;
		// One entry is centered at 180. Two entries are 64 apart starting at 148 (180 - 32). Other
		// lengths leave barX and optionSpacing unchanged.
		switch(this.actionIds.length) {
		case 1:
			barX = 180;
			optionSpacing = 0;
			break;
		case 2:
			optionSpacing = 64;
			barX = (short) (180 - ((optionSpacing >> 1)));
			break;
		}
	}

	private void removeSkill(byte index) {
		this.armorBag[index][0] = -1;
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
			if (canvas.gameMap.hasLearnedSkill(this.availableIndexes[equipSet], i)) {
				count++;
			}
		}
		if (count > 0) {
			this.gridItems = new byte[count];
			byte k = 0;
			for (int j = 0; j < this.equipGroups[this.availableIndexes[equipSet]].length; j++) {
				if (this.canvas.gameMap.hasLearnedSkill(this.availableIndexes[equipSet], j)) {
					this.gridItems[k] = this.equipGroups[this.availableIndexes[equipSet]][j];
					k++;
				}
			}
			// 从 gridItems 中提取名称（armorNames[id][0]）到 eventNames
			this.eventNames = new String[this.gridItems.length];
			for (int i = 0; i < this.eventNames.length; i++) {
				this.eventNames[i] = this.armorNames[this.gridItems[i]][0];
			}
			this.detailRows = 3;
			// Shows at most three rows, or fewer if there are fewer names; for example, two names
			// give two rows.
			this.detailRows = (byte) (this.detailRows > this.eventNames.length ? this.eventNames.length : this.detailRows);
			this.detailCursor = 0;
			this.detailScroll = 0;
			refreshDetailEntry();
		}
	}

	private void saveMapData() {
		
		try {
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Rows are written row-major as shorts, so loading must use the same table dimensions.
			for (int i = 0; i < this.weaponBag.length; i++) {
				for (int j = 0; j < this.weaponBag[i].length; j++) {
					dataOutputStream.writeShort(this.weaponBag[i][j]);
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
			for (int i = 0; i < canvas.gameMap.levelByRole.length; i++) {
				dataStream.writeByte(canvas.gameMap.levelByRole[i]);
			}
			for (int i = 0; i < canvas.gameMap.expByRole.length; i++) {
				dataStream.writeInt(canvas.gameMap.expByRole[i]);
			}
			for (int i = 0; i < canvas.gameMap.expNeeded.length; i++) {
				dataStream.writeShort(canvas.gameMap.expNeeded[i]);
			}
			for (int i = 0; i < canvas.gameMap.skillBits.length; i++) {
				dataStream.writeByte(canvas.gameMap.skillBits[i]);
			}
			for (int i = 0; i < canvas.gameMap.heroes.length; i++) {
				for (int j = 0; j < canvas.gameMap.heroes[i].maxHp.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].maxHp[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].maxMp.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].maxMp[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].atk.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].atk[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].def.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].def[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].spd.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].spd[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].agi.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].agi[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].luck.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].luck[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].hp.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].hp[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].mp.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].mp[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].atkCur.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].atkCur[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].defCur.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].defCur[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].spdCur.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].spdCur[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].agiCur.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].agiCur[j]);
				}
				for (int j = 0; j < canvas.gameMap.heroes[i].lukCur.length; j++) {
					dataStream.writeShort(canvas.gameMap.heroes[i].lukCur[j]);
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
		if (this.gainedItems != null) {
			for (int i = 0; i < this.gainedItems.length; i++) {
				// Entries that were added are marked -1, so calling this again only retries the
				// ones that did not fit.
				if (this.gainedItems[i][0] >= 0) {
					addItem(this.gainedItems[i][0], this.gainedItems[i][1]);
					if (this.addResult == 0) {
						this.gainedItems[i][0] = -1;
					}
				}
			}
		}
		if (this.gainedWeapons != null) {
			for (int i = 0; i < this.gainedWeapons.length; i++) {
				if (this.gainedWeapons[i][0] >= 0) {
					addItemEntry(this.gainedWeapons[i]);
					if (this.addResult == 0) {
						this.gainedWeapons[i][0] = -1;
					}
				}
			}
		}
		if (this.gainedArmors != null) {
			for (int i = 0; i < this.gainedArmors.length; i++) {
				if (this.gainedArmors[i][0] >= 0) {
					addMissionEntry(this.gainedArmors[i]);
					if (this.addResult == 0) {
						this.gainedArmors[i][0] = -1;
					}
				}
			}
		}
	}

	private void drawRewardDialog() {
		this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
		showStatus();
		if (this.panelPhase == 0) {
			advanceFrame();
		} else {
			this.canvas.drawSpriteGroupAt(4, 81, 64);
			switch (this.rewardStep) {
			case 0:
				this.canvas.drawText("获得物品", 180, 75, 17, 0);
				int goldY = 103;
				if (this.rewardLines != null) {
					this.canvas.drawTextLineList(this.rewardLines, 111, 103, 24 - 4, 0, this.rewardLines.length);
					// The gold line goes 5px below the item lines, 24px each; for example, two
					// names put it at 156.
					goldY = 103 + this.rewardLines.length * 24 + 5;
				}
				if (!this.canvas.gameMap.arenaBattle) {
					this.canvas.drawSprite(8, 153, goldY, 20);
					drawNumber(2, this.canvas.gameMap.goldReward, 171, goldY, 20);
				}
				if (this.actionPending) {
					this.canvas.drawConfirmDialog();
					this.canvas.drawText(this.message, 180, 103, 17, 0);
					this.canvas.drawText("现在清理吗？", 180, 127, 17, 0);
				}
				break;
			case 1:
				this.canvas.drawText("获得经验", 180, 75, 17, 0);
				int rowY = 103;
				for (int i = 0; i < this.canvas.gameMap.heroSlots.length; i++) {
					if (this.canvas.gameMap.heroSlots[i] >= 0) {
						drawCardFrame(0, this.canvas.gameMap.heroSlots[i], 111, rowY);
						this.canvas.drawText("+" + this.canvas.gameMap.expCounters[i], 191, rowY, 20, 0);
						drawBar(2, this.canvas.gameMap.expByRole[this.canvas.gameMap.heroSlots[i]],
								this.canvas.gameMap.expNeeded[this.canvas.gameMap.heroSlots[i]], 186, rowY + 42, 36);
						// Each member with a slot of 0 or more takes a 50px row; empty slots leave
						// no gap.
						rowY += 50;
					}
				}
				ShopMenu intro = this.canvas.shopMenu;
				if (intro.mode == 2) {
					intro.game.drawText("双倍经验效果", 180, 255, 33, 255 << 16);
				}
				break;
			case 2:
				drawLevelUp(37);
				break;
			}
			this.canvas.drawMidButton();
		}
	}

	private void addItem(short[] item) {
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
		for (byte i = (byte) (this.itemBag.length - 1); i >= 0; i--) {
			if (this.itemBag[i][0] == targetId) {
				return i;
			}
		}
		return -1;
	}

	private void openShopIfGoldShort(int actionType) {
		if (this.goldShort) {
			this.goldShort = false;
			this.canvas.shopMenu.enterShop();
			this.canvas.shopMenu.select(0, actionType);
		}
	}
	
	private void buildEquipIndexes() {
		this.availableIndexes = null;
		this.assistHero = 0;
		int count = 0;
		for (byte bit = 0; bit < 4; bit++) {
			// Only the low four bits of unlockedHeroes are used; for example, 0b1011 gives {0, 1, 3}.
			if ((this.canvas.gameMap.unlockedHeroes & 1 << bit) != 0) {
				count++;
			}
		}
		this.availableIndexes = new byte[count];
		byte pos = 0;
		for (byte hero = 0; hero < 4; hero++) {
			if ((this.canvas.gameMap.unlockedHeroes & 1 << hero) != 0) {
				this.availableIndexes[pos] = hero;
				// assistHero is the position of heroSlots[1] in that list, e.g. 3 gives 2. It
				// stays 0 if it is not found.
				if (this.canvas.gameMap.heroSlots[1] == hero) {
					this.assistHero = pos;
				}
				pos++;
			}
		}
	}

	private void compactMapList() {
		
		// Each free row takes the values of the next live row below it, and that row is then
		// marked free. The order of live rows is kept, and the row arrays themselves are not
		// swapped.
		for (int i = 0; i < this.weaponBag.length - 1; i++) {
			if (this.weaponBag[i][0] == -1) {
				for (int j = i + 1; j < this.weaponBag.length; j++) {
					if (this.weaponBag[j][0] != -1) {
						for (int k = 0; k < this.weaponBag[i].length; k++) {
							this.weaponBag[i][k] = this.weaponBag[j][k];
						}
						this.weaponBag[j][0] = -1;
						break;
					}
				}
			}
		}

	}

	private void showHint(byte itemId) {
		this.textPanel.lines = null;
		// A negative id only clears the hint text.
		if (itemId < 0) {
			return;
		}
		this.textPanel.configure(itemNames[itemId][0] + "：" + itemNames[itemId][1], 102, 216, 102, 236, 156, 44, -2);
	}

	private void compactSkillList() {
		
		for (int i = 0; i < this.armorBag.length - 1; i++) {
			if (this.armorBag[i][0] == -1) {
				for (int j = i + 1; j < this.armorBag.length; j++) {
					if (this.armorBag[j][0] != -1) {
						for (int k = 0; k < this.armorBag[i].length; k++) {
							this.armorBag[i][k] = this.armorBag[j][k];
						}
						this.armorBag[j][0] = -1;
						break;
					}
				}
			}
		}

	}

    /**
     * 对当前选中的角色使用物品栏第 slot 格的物品，并生成提示文字。
     */
    private void useItem(byte slot) {
        // Reset so an earlier result does not carry over. A successful use keeps 0 and an empty
        // message.
        useResult = 0;
        messageLines = null;
        String text = "";
        switch (itemBag[slot][0]) {
            case 0: // 恢复0.3倍生命
                // bagOrigin 3 is the in-battle path, which acts on playerUnits through
                // Fighter.addHp/addMp. Otherwise the hero records in heroes are changed through
                // PlayerSprite.addHp/addMp.
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitHpFull(availableIndexes[targetHero])) {
                        text = "生命已满，";
                        useResult = 1;
                        break;
                    } else {
                        // Restores 30% of max HP plus a flat 50, truncated. Max HP 200 gives
                        // 200*30/100+50 = 110.
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0] * 30 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isHpFull(availableIndexes[targetHero])) {
                    text = "生命已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxHp[0] * 30 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addHp(amount);
                    break;
                }
            case 1: // 恢复0.6倍生命
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitHpFull(availableIndexes[targetHero])) {
                        text = "生命已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0] * 60 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isHpFull(availableIndexes[targetHero])) {
                    text = "生命已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxHp[0] * 60 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addHp(amount);
                    break;
                }
            case 2: // 全回满生命
                if (bagOrigin == 3) {
                    short amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitHpFull(availableIndexes[targetHero])) {
                        text = "生命已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0];
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isHpFull(availableIndexes[targetHero])) {
                    text = "生命已满，";
                    useResult = 1;
                    break;
                } else {
                    short amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxHp[0];
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addHp(amount);
                    break;
                }
            case 3: // MP +30% +50
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitMpFull(availableIndexes[targetHero])) {
                        text = "法力已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0] * 30 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isMpFull(availableIndexes[targetHero])) {
                    text = "法力已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxMp[0] * 30 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addMp(amount);
                    break;
                }
            case 4: // MP +60% +50
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitMpFull(availableIndexes[targetHero])) {
                        text = "法力已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0] * 60 / 100 + 50;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        break;
                    }
                } else if (canvas.gameMap.heroes[availableIndexes[targetHero]].hp[0] <= 0) {
                    text = "角色已死亡，";
                    useResult = 1;
                    break;
                } else if (canvas.gameMap.isMpFull(availableIndexes[targetHero])) {
                    text = "法力已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxMp[0] * 60 / 100 + 50;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addMp(amount);
                    break;
                }
            case 5: // MP +full
                if (bagOrigin == 3) {
                    short amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitMpFull(availableIndexes[targetHero])) {
                        text = "法力已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0];
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isMpFull(availableIndexes[targetHero])) {
                    text = "法力已满，";
                    useResult = 1;
                    break;
                } else {
                    short amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxMp[0];
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addMp(amount);
                    break;
                }
            case 6: // 生命 + mana 0.2
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitHpFull(availableIndexes[targetHero]) && canvas.gameMap.unitMpFull(availableIndexes[targetHero])) {
                        text = "生命和法力已满，";
                        useResult = 1;
                        break;
                    } else {
                        // There is no flat bonus here, and integer division truncates. Max HP 95
                        // gives 19 and max MP 9 gives 1.
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isHpFull(availableIndexes[targetHero]) && canvas.gameMap.isMpFull(availableIndexes[targetHero])) {
                    text = "生命和法力已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxHp[0] * 20 / 100;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addHp(amount);
                    amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxMp[0] * 20 / 100;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addMp(amount);
                    break;
                }
            case 7: // 生命 + 魔法 0.5
                if (bagOrigin == 3) {
                    int amount;
                    if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].isDead()) {
                        text = "角色已死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.unitHpFull(availableIndexes[targetHero]) && canvas.gameMap.unitMpFull(availableIndexes[targetHero])) {
                        text = "生命和法力已满，";
                        useResult = 1;
                        break;
                    } else {
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0] * 50 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0] * 50 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        break;
                    }
                } else if (canvas.gameMap.isHpFull(availableIndexes[targetHero]) && canvas.gameMap.isMpFull(availableIndexes[targetHero])) {
                    text = "生命和法力已满，";
                    useResult = 1;
                    break;
                } else {
                    int amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxHp[0] * 50 / 100;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addHp(amount);
                    amount = canvas.gameMap.heroes[availableIndexes[targetHero]].maxMp[0] * 50 / 100;
                    canvas.gameMap.heroes[availableIndexes[targetHero]].addMp(amount);
                    break;
                }
            case 8: // 复活
                if (bagOrigin == 3) {
                    // Rejected when the whole side is dead, and this is checked before the chosen
                    // unit's own state.
                    if (canvas.gameMap.allUnitsDead()) {
                        text = "角色全部死亡，";
                        useResult = 1;
                        break;
                    } else if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].mode == 0) {
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].setMode(1);
                        int amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxHp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addHp(amount);
                        amount = canvas.gameMap.playerUnits[availableIndexes[targetHero]].maxMp[0] * 20 / 100;
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].addMp(amount);
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].cooldown = 10;
                        canvas.gameMap.announceRevive(canvas.gameMap.playerUnits[availableIndexes[targetHero]].groupId);
                        if (canvas.gameMap.playerUnits[availableIndexes[targetHero]].layer == 0) {
                            canvas.gameMap.lastAttacker = canvas.gameMap.playerUnits[availableIndexes[targetHero]];
                        }
                        break;
                    } else {
                        text = "角色没有死亡，";
                        useResult = 1;
                        break;
                    }
                } else {
                    // Outside battle this item sets useResult 2, so the text is shown without the
                    // 无法使用 suffix.
                    text = "只能在战斗中使用。";
                    useResult = 2;
                    break;
                }
            case 9: // 解除异常状态
                if (bagOrigin == 3) {
                    BattleScene battle = canvas.gameMap;
                    byte unit = availableIndexes[targetHero];
                    boolean hasStatus = (battle.playerUnits[unit].statusFlags & 1) != 0 ||
                               (battle.playerUnits[unit].statusFlags & 2) != 0 ||
                               (battle.playerUnits[unit].statusFlags & 4) != 0;
                    if (hasStatus) {
                        // Clears the three status bits tested above and also bit 15, keeping every
                        // other bit. For example, flags 0x0015 become 0x0010.
                        canvas.gameMap.playerUnits[availableIndexes[targetHero]].statusFlags &= 0x7ff8;
                        break;
                    } else {
                        text = "角色状态正常，";
                        useResult = 2;
                        break;
                    }
                } else {
                    text = "只能在战斗中使用。";
                    useResult = 2;
                    break;
                }
            case 10: // 仅能在战斗外使用
                if (bagOrigin == 3) {
                    text = "战斗中无法使用。";
                    useResult = 2;
                    break;
                } else if ((canvas.stage.fieldZoneByMap[canvas.stage.currentMap]) >= 0) {
                    actionPending = false;
                    canvas.stage.requestMapChange((byte) 46, (byte) 0);
                    break;
                } else {
                    text = "此处无法使用。";
                    useResult = 2;
                    break;
                }
            // An unknown item type leaves useResult at 0, so the item is still removed and an empty
            // message is shown.
            default:
                break;
        }
        // Only a successful use consumes one item, of the type stored in that slot.
        if (useResult == 0) {
            removeItem(slot, itemBag[slot][0], (byte) 1);
        } else if (useResult == 1) {
            text = text + "无法使用。";
        }
        // 按宽度把提示拆成多行
        messageLines = GameCanvas.wrapText(text, 156);
    }

    /**
     * 按数值区间返回 0-3 档
     */
    private static byte getTier(byte itemId) {
        // Bands: up to 10 gives 0, 11 to 30 gives 1, 31 to 50 gives 2, and 51 and up gives 3.
        // Negative values fall in band 0.
        return itemId < 11 ? (byte)0 : itemId < 31 ? (byte)1 : itemId < 51 ? (byte)2 : (byte)3;
    }

    private void buildTargetList(byte bag) {
        // Starts from no list, so a category whose count is zero, or an unknown category, leaves
        // inventory null.
        inventory = null;
        cursorRow = (byte)0;
        sellScroll = (byte)0;
        switch (bag) {
            case 0: {
                if (slotCounts[0] > 0) {
                    // The array is sized from slotCounts, so the number of non-negative entries
                    // must not exceed it. Fewer entries leave trailing rows zeroed and their names
                    // null. Each row holds the item id, the source slot index and the packed low
                    // value, which is 0 for consumables.
                    inventory = new byte[slotCounts[0]][3];
                    itemNameList = new String[inventory.length];
                    int row = 0;
                    // The counter is kept in byte range, so a table longer than 127 entries would
                    // wrap it negative.
                    for (int slot = 0; slot < itemBag.length; slot = (byte)(slot + 1)) {
                        if (itemBag[slot][0] >= 0) {
                            inventory[row][0] = itemBag[slot][0];
                            inventory[row][1] = (byte)slot;
                            inventory[row][2] = (byte)0;
                            itemNameList[row] = itemNames[itemBag[slot][0]][0];
                            row = (byte)(row + 1);
                        }
                    }
                }
                break;
            }
            case 1: {
                if (slotCounts[1] > 0) {
                    inventory = new byte[slotCounts[1]][3];
                    itemNameList = new String[inventory.length];
                    byte row = 0;
                    int slot = 0;
                    while (slot < weaponBag.length) {
                        if (weaponBag[slot][0] >= 0) {
                            // Each occupied entry packs the item id in the high byte and a second
                            // value in the low byte, so 0x0305 gives item 3 with value 5. A
                            // negative entry marks an empty slot, which keeps occupied ids within
                            // 0..127.
                            byte itemId = (byte)(weaponBag[slot][0] >> 8);
                            byte quality = (byte)weaponBag[slot][0];
                            inventory[row][0] = itemId;
                            inventory[row][1] = (byte)slot;
                            inventory[row][2] = quality;
                            itemNameList[row] = itemNames[itemId][0];
                            row = (byte)(row + 1);
                        }
                        slot = (byte)(slot + 1);
                    }
                }
                break;
            }
            case 2: {
                if (slotCounts[2] > 0) {
                    inventory = new byte[slotCounts[2]][3];
                    itemNameList = new String[inventory.length];
                    byte row = 0;
                    for (int slot = 0; slot < armorBag.length; slot = (byte)(slot + 1)) {
                        if (armorBag[slot][0] >= 0) {
                            byte itemId = (byte)(armorBag[slot][0] >> 8);
                            byte quality = (byte)armorBag[slot][0];
                            // The second short packs a prefix table row in its high byte and a
                            // 1-based column in its low byte. The prefix is looked up only when
                            // the first entry's low byte is above zero.
                            byte faction = (byte)(armorBag[slot][1] >> 8);
                            byte factionRank = (byte)armorBag[slot][1];
                            inventory[row][0] = itemId;
                            inventory[row][1] = (byte)slot;
                            inventory[row][2] = quality;
                            String prefix = "";
                            if (quality > 0) {
                                prefix += factionNames[faction][factionRank - 1];
                            }
                            String displayName = prefix + itemNames[itemId][0];
                            itemNameList[row] = displayName;
                            row = (byte)(row + 1);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void showInfo(byte itemId) {
        textPanel.lines = null;
        // A negative id clears the text without setting new lines.
        if (itemId >= 0) {
            // The text is the name, a full-width colon, then the two description parts joined.
            String text = itemNames[itemId][0] + "：" + itemNames[itemId][1] + itemNames[itemId][2];
            textPanel.configure(text, 102, 216, 102, 236, 156, 44, -2);
        }
    }

    private void cycleCursor(int step, int max) {
        // Keeps quantity within 1..max with wraparound. With max = 4, stepping +1 from 4 gives 1
        // and stepping -1 from 1 gives 4.
        quantity = (byte)(quantity + step);
        if (quantity <= max) {
            if (quantity <= 0) {
                quantity = (byte)max;
            }
        } else {
            quantity = (byte)1;
        }
    }

    public final void loadState() {
        byte[] data = canvas.readRecord(5);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        try {
            // Fields are read in the exact order record 5 was written. Counts come from the
            // current array lengths, so those must match the saved layout.
            canvas.stage.currentMap = in.readByte();
            canvas.stage.unlockedMask = in.readShort();
            int i = 0;
            int flagCount = canvas.stage.scriptDoneBits.length;
            while (i < flagCount) {
                canvas.stage.scriptDoneBits[i] = in.readShort();
                i++;
            }
            int j = 0;
            int soldCount = canvas.stage.enemyShownBits.length;
            while (j < soldCount) {
                canvas.stage.enemyShownBits[j] = in.readInt();
                j++;
            }
            int k = 0;
            int clearCount = canvas.stage.chestOpenedBits.length;
            while (k < clearCount) {
                canvas.stage.chestOpenedBits[k] = in.readByte();
                k++;
            }
            in.close();
            byteIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadSetup() {
        byte[] data = canvas.readRecord(6);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        try {
            // Record 6 layout: HUD flags, heroSlots[1], then equippedWeapons and equippedArmor as shorts
            // in row-major order. A failure partway leaves earlier fields updated.
            canvas.gameMap.unlockedHeroes = in.readByte();
            canvas.gameMap.heroSlots[1] = in.readByte();
            for (int i = 0; i < canvas.gameMap.equippedWeapons.length; i++) {
                for (int j = 0; j < canvas.gameMap.equippedWeapons[i].length; j++) {
                    canvas.gameMap.equippedWeapons[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < canvas.gameMap.equippedArmor.length; i++) {
                for (int j = 0; j < canvas.gameMap.equippedArmor[i].length; j++) {
                    for (int k = 0; k < canvas.gameMap.equippedArmor[i][j].length; k++) {
                        canvas.gameMap.equippedArmor[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
            byteIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadParty() {
        byte[] data = canvas.readRecord(7);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        try {
            // Record 7 layout: rank, cleared mask, one byte per category, then for each hero its
            // state, posX, posY, baseY, direction, the history shorts and the historyDir
            // bytes.
            rankLevel = in.readByte();
            canvas.gameMap.clearedMask = in.readByte();
            int zoneCount = categoryLevels.length;
            for (byte zone = 0; zone < zoneCount; zone = (byte)(zone + 1)) {
                categoryLevels[zone] = in.readByte();
            }
            for (int i = 0; i < canvas.gameMap.heroes.length; i++) {
                canvas.gameMap.heroes[i].setState(in.readByte());
                canvas.gameMap.heroes[i].posX = in.readShort();
                canvas.gameMap.heroes[i].posY = in.readShort();
                canvas.gameMap.heroes[i].baseY = in.readShort();
                canvas.gameMap.heroes[i].direction = in.readByte();
                for (int j = 0; j < canvas.gameMap.heroes[i].history.length; j++) {
                    for (int k = 0; k < canvas.gameMap.heroes[i].history[j].length; k++) {
                        canvas.gameMap.heroes[i].history[j][k] = in.readShort();
                    }
                }
                for (int j = 0; j < canvas.gameMap.heroes[i].historyDir.length; j++) {
                    for (int k = 0; k < canvas.gameMap.heroes[i].historyDir[j].length; k++) {
                        canvas.gameMap.heroes[i].historyDir[j][k] = in.readByte();
                    }
                }
                // Runs only after all of this hero's fields have been read from the stream.
                canvas.gameMap.heroes[i].setAction((byte) 0, (byte) 0, (byte) 0);
            }
            in.close();
            byteIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void learnSkills() {
        // learnHeroes lists hero ids and learnPos is the position in it. Skills are scanned only while
        // the hero's prevLevels value is below its level.
        if (prevLevels[learnHeroes[learnPos]] < canvas.gameMap.levelByRole[learnHeroes[learnPos]]) {
            learnedSkills = null;
            BattleScene battle = canvas.gameMap;
            byte heroId = learnHeroes[learnPos];
            byte i = 0;
            int skillCount = battle.skillTable[heroId].length;
            for (; i < skillCount; i = (byte)(i + 1)) {
                // Bit i of skillBits marks skill i as learned. A skill is learned when it is still
                // unlearned and its required level, the first value of skillTable, is at most
                // the hero's level.
                if ((battle.skillBits[heroId] & (1 << i)) == 0 &&
                    battle.skillTable[heroId][i][0] <= battle.levelByRole[heroId]) {
                    battle.skillBits[heroId] |= (1 << i);
                    // 把新学会的技能追加到列表末尾
                    if (this.learnedSkills == null) {
                        this.learnedSkills = new byte[1];
                        this.learnedSkills[0] = i;
                    } else {
                        // Grows the list by one copy per learned skill, keeping the order in which
                        // they were learned.
                        byte[] grown = new byte[this.learnedSkills.length + 1];
                        int j;
                        for (j = 0; j < this.learnedSkills.length; j = (byte)(j + 1)) {
                            grown[j] = this.learnedSkills[j];
                        }
                        grown[j] = i;
                        this.learnedSkills = grown;
                    }
                }
            }
        }
        // When skills were learned the hint is shown and learnPos stays put, so the same hero remains
        // current. Otherwise learnPos moves on to the next hero.
        if (learnedSkills != null) {
            String text = canvas.gameMap.heroNames[learnHeroes[learnPos]] + "学会技能：";
            for (byte i = 0; i < learnedSkills.length; i = (byte)(i + 1)) {
                if (i > 0) {
                    text += "，";
                }
                byte heroId = learnHeroes[learnPos];
                byte skillIndex = learnedSkills[i];
                // 使用技能索引映射找到真实技能ID
                byte realSkillId = equipGroups[heroId][skillIndex];
                // The per-hero skill index is mapped through equipGroups before its name is
                // taken from armorNames.
                text += armorNames[realSkillId][0];
            }
            showNotice(text); // 显示学习提示
        } else {
            learnPos = (byte)(learnPos + 1);
            if (learnPos == learnHeroes.length) {
                // Stepping back keeps learnPos a valid index after the last hero. afterLearnAction
                // then picks the follow-up: return to the map, switch to game state 2, or refresh
                // the board.
                learnPos = (byte)(learnPos - 1);
                switch (afterLearnAction) {
                    case 0:
                        canvas.gameMap.returnToMap();
                        break;
                    case 1:
                        canvas.setGameState(2);
                        break;
                    case 2:
                        canvas.shopMenu.state = 1;
                        refresh();
                        break;
                    default:
                        break;
                }
            }
        }
    }

/**
 * Holds the three bags (items, weaponBag, armorBag), quest progress, gold and the menu
 * cursors. In every bag, column 0 set to -1 marks an empty slot.
 */
    /**
     * ResourceUtil returns its tables through shared static fields that the next load overwrites.
     * Each table must therefore be read straight after its own load and before clearSetC.
     */
    public final void loadIconSheets(){
        DataTables.loadShortGroups("/data/itemicon.data");
        itemIconIds = DataTables.shortTableB;
        itemIconFrames = DataTables.shortCubes;
        DataTables.loadShortGroups("/data/missionicon.data");
        missionIconIds = DataTables.shortTableB;
        missionIconFrames = DataTables.shortCubes;
        DataTables.clearSetC();
        itemIconImages = new Image[3];
        for(int i = 0; i < itemIconImages.length; i++){
            itemIconImages[i] = DataTables.loadPrefixedImage(new StringBuffer("/ui/itemicon").append(i).append(".png").toString());
        }
        missionIconImage = DataTables.loadPrefixedImage("/ui/missionicon.png");
    }

    /**
     * Each zone keeps a bitmask of open slots in categoryLevels. Opening a slot sets bit
     * cursorCol + challengeScroll + 1, and only when that slot exists in the zone and is still closed.
     */
    public final void unlockNextSlot() {
        slotUnlocked = false;
        if (cursorCol + challengeScroll < gridIndexes[currentZone].length - 1 && !hasFlag(cursorCol + challengeScroll + 1)) {
            categoryLevels[currentZone] |= 1 << cursorCol + challengeScroll + 1;
            slotUnlocked = true;
            cursorCol++;
            //光标最多停在第6格，之后滚动
            if (cursorCol > 5) {
                cursorCol = 5;
                challengeScroll++;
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
     * Capacities are 24 slots each, matching bagCapacity, weaponBagCapacity and armorBagCapacity. An item slot is
     * [id, count], a weaponBag entry has 5 shorts and an accessory entry has 9.
     */
    public final void initInventory() {
        itemBag = new byte[24][2];
        for (int i = 0; i < 24; i++) {
            itemBag[i][0] = -1;
        }
        itemTotals = new short[11];
        for (int i = 0; i < itemTotals.length; i++) {
            itemTotals[i] = 0;
        }
        weaponBag = new short[24][5];
        for (int i = 0; i < 24; i++) {
            weaponBag[i][0] = -1;
        }
        armorBag = new short[24][9];
        for (int i = 0; i < 24; i++) {
            armorBag[i][0] = -1;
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
                refreshListEntry();
                break;
            case 2:
                heroFocus = 0;
                equipHero = 0;
                skillHero = 0;
                statusHero = 0;
                assistCursor = 1;
                buildEquipIndexes();
                break;
            case 3:
                bagFocus = 0;
                bagOrigin = 0;
                buildEquipIndexes();
                break;
            case 4:
                systemState = 0;
                break;
            case 5:
                saveStep = 0;
                break;
            case 6:
                healState = 0;
                break;
            case 7:
                rewardStep = 0;
                break;
            case 8:
                shopOrigin = 0;
                // cueCursor + cueBase must index inside shopStock.
                showInfo(shopStock[cueCursor + cueBase]);
                break;
            case 11:
                sellPage = 0;
                break;
            case 13:
                challengePage = 0;
                canvas.drawRightButton();
                break;
            case 14:
                equipColumn = 0;
                equipScroll = 0;
                // equipRow 0 lists weaponBag entries filtered by availableIndexes[equipHero]. Any
                // other equipRow lists armorBag entries.
                if (equipRow == 0) {
                    activeList = null;
                    // The item type is the high byte of column 0. An empty slot gives -1 >> 8 = -1
                    // and so never falls in a range. Each filter accepts five consecutive types.
                    for (byte i = 0; i < weaponBag.length; i = (byte) ((i + 1))) {
                        byte itemType = (byte) (weaponBag[i][0] >> 8);
                        switch (availableIndexes[equipHero]) {
                            case 0:
                                if (itemType >= 11 && itemType <= 15) {
                                    addItem(weaponBag[i]);
                                }
                                break;
                            case 1:
                                if (itemType >= 16 && itemType <= 20) {
                                    addItem(weaponBag[i]);
                                }
                                break;
                            case 2:
                                if (itemType >= 21 && itemType <= 25) {
                                    addItem(weaponBag[i]);
                                }
                                break;
                            case 3:
                                if (itemType >= 26 && itemType <= 30) {
                                    addItem(weaponBag[i]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                activeList = null;
                for (byte j = 0; j < armorBag.length; j = (byte) ((j + 1))) {
                    byte itemType = (byte) (armorBag[j][0] >> 8);
                    switch (equipRow) {
                        case 1:
                            if (itemType >= 31 && itemType <= 35) {
                                addItem(armorBag[j]);
                            }
                            break;
                        case 2:
                            if (itemType >= 36 && itemType <= 40) {
                                addItem(armorBag[j]);
                            }
                            break;
                        case 3:
                            if (itemType >= 41 && itemType <= 45) {
                                addItem(armorBag[j]);
                            }
                            break;
                        case 4:
                            if (itemType >= 46 && itemType <= 50) {
                                addItem(armorBag[j]);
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
     * requirementType selects the quest requirement type. Type 1 adds amount to the count, and only
     * for quests already in progress (flag 1). Type 2 replaces the count with amount and can move
     * a quest back to state 1. An activeSlots entry below 0 is empty. Quests with flag 3 or more
     * are never touched.
     */
    public final void addProgress(int requirementType, byte targetId, short amount){
        for(int i = 0; i < activeSlots.length; i++){
            if(activeSlots[i] < 0 || flags[activeSlots[i]] >= 3){
                continue;
            }
            switch(requirementType){
                case 1:
                    if(flags[activeSlots[i]] == 1 &&
                            requirementType == questTable[activeSlots[i]][4] &&
                            targetId == questTable[activeSlots[i]][5]){
                        // The count is a byte. A sum above 127 wraps before the comparison with
                        // the target.
                        questCounts[activeSlots[i]] = (byte) ((short) (questCounts[activeSlots[i]] + amount));
                        // Reaching the target clamps the count to it and marks the quest done (2).
                        if(questCounts[activeSlots[i]] >= questTable[activeSlots[i]][6]){
                            questCounts[activeSlots[i]] = questTable[activeSlots[i]][6];
                            flags[activeSlots[i]] = 2;
                        }
                    }
                    break;
                case 2:
                    if(requirementType == questTable[activeSlots[i]][4] &&
                            targetId == questTable[activeSlots[i]][5]){
                        // Clamped to 127 so the byte cast below keeps a positive count.
                        if(amount > 127)
                            amount = 127;
                        questCounts[activeSlots[i]] = (byte) amount;
                        if(questCounts[activeSlots[i]] < questTable[activeSlots[i]][6]){
                            flags[activeSlots[i]] = 1;
                        }else{
                            questCounts[activeSlots[i]] = questTable[activeSlots[i]][6];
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
        speakerName = text.substring(0, colonIndex);
        lines = GameCanvas.wrapText(text.substring(colonIndex + 1), 340);

        if (speakerName.equals("孙悟空")) {
            speakerPortrait = 0;
        }
        else if (speakerName.equals("唐三藏")) {
            speakerPortrait = 1;
        }
        else if (speakerName.equals("猪八戒")) {
            speakerPortrait = 2;
        }
        else if (speakerName.equals("沙悟净")) {
            speakerPortrait = 3;
        }
        else if (speakerName.equals("猴子")) {
            speakerPortrait = 0;
        }
        else if (speakerName.equals("猪妖")) {
            speakerPortrait = 2;
        }
        else if (speakerName.equals("观音")) {
            speakerPortrait = 4;
        }
        else {
            // Any speaker name not listed gives -1.
            speakerPortrait = -1;
        }

        // The cursor is reset before counting so the count starts from the first two lines.
        cursor = 0;
        countVisibleChars();
    }

    public final void drawMissionIcon(AnimatedSprite entity, int frame) {
        // Subtracting frameCount % 2 moves the icon up one pixel on every other frame.
        canvas.drawImageGroup(missionIconImage, missionIconIds, missionIconFrames, frame,
                canvas.camera.anchorX + entity.posX,
                entity.posY - canvas.camera.anchorY - canvas.frameCount % 2);
    }

    /**
     * newEntry needs at least 5 values, since all 5 columns are copied into the first empty slot.
     * When no slot is free, the bag is left unchanged and weaponBagFull is set.
     */
    public final void addItemEntry(short[] newEntry){
        addResult = -1;
        int i = 0;
        while(i < weaponBagCapacity){
            if(weaponBag[i][0] != -1){
                i++;
                continue;
            }
            for(int j = 0; j < weaponBag[i].length; j++){
                weaponBag[i][j] = newEntry[j];
            }
            slotCounts[1]++;
            addResult = 0;
            break;
        }
        if(addResult == -1){
            weaponBagFull = true;
        }
    }

    /**
     * gameMap.effectSeqs[1] holds [frame, ticks] pairs. Each frame is shown for its tick count, and the
     * animation loops back to the first pair after the last.
     */
    public final void advanceAnim(int y) {
        canvas.drawImageGroup(canvas.gameMap.effectImages, canvas.gameMap.effectShapes, canvas.gameMap.effectFrames,
                canvas.gameMap.effectSeqs[1][animIndex][0], 180, y);
        if (++animTick == canvas.gameMap.effectSeqs[1][animIndex][1]) {
            animTick = 0;
            if (++animIndex == canvas.gameMap.effectSeqs[1].length) {
                animIndex = 0;
            }
        }
    }

    /**
     * Sums the displayable characters of the two lines at cursor into visibleChars. Each '#' and
     * the character after it are skipped, so "#3ab" counts 2. Lines past the end add nothing.
     */
    public final void countVisibleChars() {
        charIndex = 0;
        this.visibleChars = 0;

        for (int row = this.cursor; row < this.cursor + 2; row++) {
            if (row < lines.length) {
                final String line = lines[row];
                int visible = 0;

                //'#' 后跟一个格式字符，不计入显示字数
                for (int i = 0; i < line.length(); ++i) {
                    if (line.charAt(i) == '#') {
                        ++i;
                    }
                    else {
                        ++visible;
                    }
                }

                this.visibleChars = (byte)(this.visibleChars + visible);
            }
        }
    }

    /**
     * The add works on a copy of the item bag and is kept only if the whole count fits. A partial
     * fit leaves itemBag and slotCounts[0] untouched, keeps addResult at -1 and sets
     * bagFullSpace.
     */
    public final void addItem(byte itemId, byte count) {
        byte total = slotCounts[0];
        byte[][] bag = new byte[itemBag.length][];
        for (byte i = 0; i < itemBag.length; i++) {
            bag[i] = new byte[2];
            bag[i][0] = itemBag[i][0];
            bag[i][1] = itemBag[i][1];
        }
        addResult = -1;
        byte remaining = count;
        byte slot = 0;
        while (slot < bagCapacity) {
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
                for (; remaining > 0 && slot < bagCapacity; slot++) {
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
            itemBag = bag;
            slotCounts[0] = total;
            addProgress(2, itemId, itemTotals[itemId]);
        } else {
            bagFullSpace = true;
        }
    }

    /**
     * The result is clamped to 0..99999999, at most eight digits.
     */
    public final void addGold(int amount) {
        gold = gold + amount;
        gold = (gold < 0) ? 0 : gold;
        gold = (gold > 99999999) ? 99999999 : gold;
    }

    /**
     * Draws "value/maxValue" with glyph = glyphBase + digit and the separator at glyphBase + 10.
     * For example, style 1 with 12/30 draws glyphs 33, 34, 42, 35, 32. Unknown styles use base 0
     * and spacing 0, so all glyphs overlap at x.
     */
    public final void drawBar(int style, int value, int maxValue, int x, int y, int anchor) {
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
            canvas.drawSprite(digit + glyphBase, x, y, anchor);
            x += spacing;
        }
        //分隔符
        canvas.drawSprite(glyphBase + 10, x, y, anchor);
        String maxDigits = Integer.toString(maxValue);
        int drawX = x + spacing;
        for (int i = 0; i < maxDigits.length(); i++) {
            int digit = Integer.parseInt(new StringBuffer().append(maxDigits.charAt(i)).toString());
            canvas.drawSprite(digit + glyphBase, drawX, y, anchor);
            drawX += spacing;
        }
    }

    /**
     * Same rule as addItemEntry, but newEntry needs at least 9 values, and a full bag sets
     * armorBagFull.
     */
    public final void addMissionEntry(short[] newEntry){
        addResult = -1;
        int i = 0;
        while(i < armorBagCapacity){
            if(armorBag[i][0] != -1){
                i++;
                continue;
            }
            for(int j = 0; j < armorBag[i].length; j++){
                armorBag[i][j] = newEntry[j];
            }
            slotCounts[2]++;
            addResult = 0;
            break;
        }
        if(addResult == -1){
            armorBagFull = true;
        }
    }

    public final void hideHint(){
        if(InputState.wasPressed(262176)){
            hintVisible = false;
        }
    }

    /**
     * A dead hero makes useResult 1 and the item is kept. Otherwise one unit is removed. Restores
     * are a share of maxHp[0] or maxMp[0]: for example, item 0 with maxHp[0] = 200 restores 200 * 30 / 100
     * + 50 = 110.
     */
    public final void useItem(byte slot, byte heroIndex) {
        useResult = 0;
        switch (itemBag[slot][0]) {
            case 0: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.gameMap.playerUnits[heroIndex].maxHp[0] * 30 / 100 + 50;
                canvas.gameMap.playerUnits[heroIndex].addHp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 1: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.gameMap.playerUnits[heroIndex].maxHp[0] * 60 / 100 + 50;
                canvas.gameMap.playerUnits[heroIndex].addHp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 2: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                short amount = canvas.gameMap.playerUnits[heroIndex].maxHp[0];
                canvas.gameMap.playerUnits[heroIndex].addHp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(amount).toString(), 8);
                break;
            }
            case 3: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.gameMap.playerUnits[heroIndex].maxMp[0] * 30 / 100 + 50;
                canvas.gameMap.playerUnits[heroIndex].addMp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 4: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int amount = canvas.gameMap.playerUnits[heroIndex].maxMp[0] * 60 / 100 + 50;
                canvas.gameMap.playerUnits[heroIndex].addMp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 5: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                short amount = canvas.gameMap.playerUnits[heroIndex].maxMp[0];
                canvas.gameMap.playerUnits[heroIndex].addMp(amount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(amount).toString(), 8);
                break;
            }
            case 6: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int hpAmount = canvas.gameMap.playerUnits[heroIndex].maxHp[0] * 20 / 100;
                canvas.gameMap.playerUnits[heroIndex].addHp(hpAmount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(hpAmount).toString(), 8);
                int mpAmount = canvas.gameMap.playerUnits[heroIndex].maxMp[0] * 20 / 100;
                canvas.gameMap.playerUnits[heroIndex].addMp(mpAmount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(mpAmount).toString(), 8);
                break;
            }
            case 7: {
                if (canvas.gameMap.playerUnits[heroIndex].isDead()) {
                    useResult = 1;
                    break;
                }
                int hpAmount = canvas.gameMap.playerUnits[heroIndex].maxHp[0] * 50 / 100;
                canvas.gameMap.playerUnits[heroIndex].addHp(hpAmount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u751f\u547d+").append(hpAmount).toString(), 8);
                int mpAmount = canvas.gameMap.playerUnits[heroIndex].maxMp[0] * 50 / 100;
                canvas.gameMap.playerUnits[heroIndex].addMp(mpAmount);
                canvas.gameMap.playerUnits[heroIndex].showText(new StringBuffer("\u6cd5\u529b+").append(mpAmount).toString(), 8);
                break;
            }
            default:
                break;
        }
        // Ids with no case leave useResult 0, so they are removed as well.
        if (useResult == 0) {
            removeItem(slot, itemBag[slot][0], (byte) 1);
        }
    }

    public final void showNotice(String text) {
        hintLines = GameCanvas.wrapText(text, 340);
        hintVisible = true;
    }

    /**
     * Returns 8 shorts. result[0] is the stat that took its upper bound, or -1 if none, and
     * result[1..7] are the seven stat values. Stat 0 is always rolled. extraCount more distinct
     * stats are rolled on top, so extraCount must not exceed the number of distinct values
     * randomBetween(1, 7) can return, or the loop never ends.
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
            maxedStat = (byte) DataTables.randomBetween(1, 7);
            mask = (byte) (1 << maxedStat | 1);
            picked = 1;
        } else {
            picked = 0;
            mask = 1;
            maxedStat = -1;
        }
        while (picked < extraCount) {
            byte stat = (byte) DataTables.randomBetween(1, 7);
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
                    stats[stat] = statRanges[type][stat][(grade << 1) + 1];
                } else {
                    short min = statRanges[type][stat][grade << 1];
                    short max = statRanges[type][stat][(grade << 1) + 1];
                    if (stat > 0) {
                        // For stats other than 0, lowering max by one and adding 1 to the roll
                        // shifts the whole roll range up by one.
                        max--;
                    }
                    stats[stat] = (short) (DataTables.randomBetween(min, max) + 1);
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
     * listIndexes maps each list row to its quest or item index. listMode 1 compacts the non-empty
     * activeSlots in order. listMode 0 shows the single entry currentErrand, only when it is 0 or more.
     * With no rows, displayNames stays null and the cursor fields keep their old values.
     */
    public final void refreshNames() {
        displayNames = null;
        listIndexes = null;
        switch (listMode) {
            case 1: {//1-激活任务
                int length = 0;
                for (int i = 0; i < activeSlots.length; i++) {
                    if (activeSlots[i] >= 0) {
                        length++;
                    }
                }
                if (length > 0) {
                    listIndexes = new byte[length];
                    int pos = 0;
                    for (int j = 0; j < activeSlots.length; j++) {
                        if (activeSlots[j] >= 0) {
                            listIndexes[pos] = activeSlots[j];
                            pos++;
                        }
                    }
                    displayNames = new String[listIndexes.length];
                    for (int k = 0; k < listIndexes.length; k++) {
                        displayNames[k] = missionNames[listIndexes[k]][0];
                    }
                }
                break;
            }
            case 0: {
                if (currentErrand >= 0) {
                    listIndexes = new byte[1];
                    listIndexes[0] = currentErrand;
                    displayNames = new String[listIndexes.length];
                    for (int i = 0; i < listIndexes.length; i++) {
                        displayNames[i] = errandTexts[listIndexes[i]][0];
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
            listCursor = 0;
            listScroll = 0;
        }
    }

	/**
	 * Each row pairs a current gameMap.heroes value with the snapshot that syncStats copied from the
	 * same field. For example, maxMp[0] is paired with prevMaxMp.
	 */
	public final void drawLevelUp(int y) {
		if (learnHeroes != null) {
			canvas.drawText(canvas.gameMap.heroNames[learnHeroes[learnPos]] + "升级", 180, y, 17, 0);
			y += 27;
			drawLabelValue(y, "等级", canvas.gameMap.levelByRole[learnHeroes[learnPos]], prevLevels[learnHeroes[learnPos]]);
			y += 24;
			drawLabelValue(y, "生命", canvas.gameMap.heroes[learnHeroes[learnPos]].maxHp[0], prevMaxHp[learnHeroes[learnPos]][0]);
			y += 24;
			drawLabelValue(y, "法力", canvas.gameMap.heroes[learnHeroes[learnPos]].maxMp[0], prevMaxMp[learnHeroes[learnPos]][0]);
			y += 24;
			drawLabelValue(y, "物攻", canvas.gameMap.heroes[learnHeroes[learnPos]].spd[0], prevSpd[learnHeroes[learnPos]][0]);
			y += 24;
			drawLabelValue(y, "法攻", canvas.gameMap.heroes[learnHeroes[learnPos]].agi[0], prevAgi[learnHeroes[learnPos]][0]);
			y += 24;
			drawLabelValue(y, "暴击", canvas.gameMap.heroes[learnHeroes[learnPos]].luck[0], prevLuck[learnHeroes[learnPos]][0]);
			y += 24;
			drawLabelValue(y, "防御", canvas.gameMap.heroes[learnHeroes[learnPos]].def[0], prevDef[learnHeroes[learnPos]][0]);
			drawLabelValue(y + 24, "闪避", canvas.gameMap.heroes[learnHeroes[learnPos]].atk[0], prevAtk[learnHeroes[learnPos]][0]);
		}
	}

	public final short[] rollWeaponStats(byte memberIndex, byte diffLevel, byte statCount) {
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
				stats[i] = (short) (DataTables.randomBetween(weaponStatRanges[memberIndex][i][diffLevel << 1], weaponStatRanges[memberIndex][i][(diffLevel << 1) + 1]) + 1);
			}
		}
		return stats;
	}

	public final void refreshListEntry() {
		textPanel.lines = null;
		if (listIndexes != null) {
			// listCursor is the cursor row within the visible window, and listScroll is the scroll
			// offset.
			int row = listCursor + listScroll;
			String desc = "";
			switch (listMode) {
				case 0:
					desc = errandTexts[listIndexes[row]][1];
					break;
				case 1:
					desc = missionNames[listIndexes[row]][1];
					switch (questTable[listIndexes[row]][4]) {
						case 1:
							// The count shown is the member's questCounts against the target in
							// column 6.
							desc = desc + "|" + canvas.gameMap.heroNames[questTable[listIndexes[row]][5]] + "：" + questCounts[listIndexes[row]] + "/" + questTable[listIndexes[row]][6];
							break;
						case 2:
							desc = desc + "|" + itemNames[questTable[listIndexes[row]][5]][0] + "：" + questCounts[listIndexes[row]] + "/" + questTable[listIndexes[row]][6];
							break;
					}
					break;
			}
			textPanel.configure(desc, 102, 150, 102, 170, 156, 110, -2);
		}
	}

	public final void acceptQuest(byte questIndex) {
		// Only the first free slot (-1) is taken. If none is free, the quest is not placed, but
		// its flag below is still set.
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i] == -1) {
				activeSlots[i] = questIndex;
				questCounts[questIndex] = 0;
				break;
			}
		}
		flags[questIndex] = 1;
		// Column 4 selects how the quest is tracked: kind 0 sets flag 2, and kinds 1 and 2 set
		// flag 1. Kind 2 also passes the current count of the item in column 5 to addProgress.
		switch (questTable[questIndex][4]) {
			case 0:
				flags[questIndex] = 2;
				break;
			case 1:
				flags[questIndex] = 1;
				break;
			case 2:
				flags[questIndex] = 1;
				addProgress(2, questTable[questIndex][5], itemTotals[questTable[questIndex][5]]);
				break;
		}
		setStage(1);
		reset();
		pageIndex = 1;
		listMode = 1;
		refreshNames();
		byte row = 0;
		// The quest's row is found in the visible list. If the quest is not listed, questIndex
		// itself is used as the row.
		while (row < listIndexes.length && listIndexes[row] != questIndex) {
			row++;
		}
		if (row >= listIndexes.length) {
			row = questIndex;
		}
		listCursor = row;
		// The cursor is kept at row 2 or above by scrolling the list; row 5 gives listScroll 3 and
		// listCursor 2.
		if (listCursor > 2) {
			listScroll = (byte) (listCursor - 2);
			listCursor = 2;
		}
		refreshListEntry();
		canvas.setGameState(12);
	}

	public final void reset() {
		panelPhase = 0;
		panelFrame = 0;
		frameTick = 0;
	}

	public final void drawImageGroupAt(int groupIndex, int x, int y) {
		// A negative group index draws nothing.
		if (groupIndex >= 0) {
			canvas.drawImageGroup(itemIconImages, itemIconIds, itemIconFrames, groupIndex, x, y);
		}
	}

	public final void loadStats() {
		byte[] data = canvas.readRecord(8);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			for (int i = 0; i < canvas.gameMap.levelByRole.length; ++i) {
				canvas.gameMap.levelByRole[i] = in.readByte();
			}

			for (int i = 0; i < canvas.gameMap.expByRole.length; ++i) {
				canvas.gameMap.expByRole[i] = in.readInt();
			}

			for (int i = 0; i < canvas.gameMap.expNeeded.length; ++i) {
				canvas.gameMap.expNeeded[i] = in.readShort();
			}

			for (int i = 0; i < canvas.gameMap.skillBits.length; ++i) {
				canvas.gameMap.skillBits[i] = in.readByte();
			}

			// The read order per entry must match the order in which the record was written. A
			// short record stops the load part way, leaving the earlier fields updated and the
			// rest unchanged.
			for (int i = 0; i < canvas.gameMap.heroes.length; ++i) {
				for (int j = 0; j < canvas.gameMap.heroes[i].maxHp.length; ++j) {
					canvas.gameMap.heroes[i].maxHp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].maxMp.length; ++j) {
					canvas.gameMap.heroes[i].maxMp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].atk.length; ++j) {
					canvas.gameMap.heroes[i].atk[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].def.length; ++j) {
					canvas.gameMap.heroes[i].def[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].spd.length; ++j) {
					canvas.gameMap.heroes[i].spd[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].agi.length; ++j) {
					canvas.gameMap.heroes[i].agi[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].luck.length; ++j) {
					canvas.gameMap.heroes[i].luck[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].hp.length; ++j) {
					canvas.gameMap.heroes[i].hp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].mp.length; ++j) {
					canvas.gameMap.heroes[i].mp[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].atkCur.length; ++j) {
					canvas.gameMap.heroes[i].atkCur[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].defCur.length; ++j) {
					canvas.gameMap.heroes[i].defCur[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].spdCur.length; ++j) {
					canvas.gameMap.heroes[i].spdCur[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].agiCur.length; ++j) {
					canvas.gameMap.heroes[i].agiCur[j] = in.readShort();
				}

				for (int j = 0; j < canvas.gameMap.heroes[i].lukCur.length; ++j) {
					canvas.gameMap.heroes[i].lukCur[j] = in.readShort();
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
		rewardLines = GameCanvas.wrapText(desc, 156);
	}

	/**
	 * This snapshots the current level and stats so that drawLevelUp can show them beside the
	 * values after a level-up. Call it again after a level-up is shown.
	 */
	public final void syncStats() {
		for (int i = 0; i < prevMaxHp.length; ++i) {
			prevLevels[i] = canvas.gameMap.levelByRole[i];

			for (int j = 0; j < prevMaxHp[i].length; ++j) {
				prevMaxHp[i][j] = canvas.gameMap.heroes[i].maxHp[j];
				prevMaxMp[i][j] = canvas.gameMap.heroes[i].maxMp[j];
				prevAtk[i][j] = canvas.gameMap.heroes[i].atk[j];
				prevDef[i][j] = canvas.gameMap.heroes[i].def[j];
				prevSpd[i][j] = canvas.gameMap.heroes[i].spd[j];
				prevAgi[i][j] = canvas.gameMap.heroes[i].agi[j];
				prevLuck[i][j] = canvas.gameMap.heroes[i].luck[j];
			}
		}

	}

	public final void handleInputMenu() {
		switch (wheelState) {
			case 0:
				if (InputState.wasPressed(327712)) {
					frameIndex = 2;
					// This holds the same array as boardRewards[rank], so the writes below change
					// that table's rows directly.
					actionParams = boardRewards[rank];

					for (int i = 0; i < tierLevels.length; ++i) {
						byte offset = prizeOffsets[focusIndex][i];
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
					wheelState = 1;
				} else if (InputState.wasPressed(4100)) {
					if (focusIndex < 4) {
						--focusIndex;
						focusIndex = (byte) (focusIndex >= 0 ? focusIndex : 0);
					} else {
						--focusIndex;
						focusIndex = (byte) (focusIndex < 4 ? 4 : focusIndex);
					}
				} else if (InputState.wasPressed(8448)) {
					if (focusIndex < 4) {
						++focusIndex;
						focusIndex = (byte) (focusIndex > 3 ? 3 : focusIndex);
					} else {
						++focusIndex;
						focusIndex = (byte) (focusIndex > buttonGrid.length - 1 ? buttonGrid.length - 1 : focusIndex);
					}
				} else if (InputState.wasPressed(16400)) {
					// Up and down move by four, which keeps the column between rows.
					if (focusIndex > 3) {
						focusIndex -= 4;
					}
				} else if (InputState.wasPressed(32832)) {
					if (focusIndex < 4) {
						focusIndex += 4;
					}
				} else if (InputState.wasPressed(131072)) {
					canvas.setGameState(2);
				}
				break;
			case 1:
				// The first confirm only arms the purchase and shows the price. The second confirm
				// charges it or reports missing gold.
				if (InputState.wasPressed(327712)) {
					if (actionPending) {
						openShopIfGoldShort(5);
						switch (popupStep) {
							case 0:
								// Gold is checked before it is deducted, so this path cannot drive
								// gold negative. popupStep 1 makes the next confirm just cancel.
								if (gold < tierCosts[rank]) {
									goldShort = true;
									message = "金币不足。";
									popupStep = 1;
									return;
								}

								addGold(-tierCosts[rank]);
								actionPending = false;
								spinDelay = 5;
								spinSteps = 0;
								spinLength = (byte) (DataTables.randomIndex(30) + 20);
								wheelState = 2;
								return;
							case 1:
								actionPending = false;
								return;
							default:
								return;
						}
					}

					actionPending = true;
					popupStep = 0;
					message = new StringBuffer().append("花费金币").append(tierCosts[rank]).toString();
				} else {
					if (InputState.wasPressed(4100)) {
						if (!actionPending) {
							--frameIndex;
							// The selection wraps across pathPoints in both directions.
							frameIndex = (byte) (frameIndex < 0 ? pathPoints.length - 1 : frameIndex);
							drawSelectedDetail();
						}
					} else if (InputState.wasPressed(8448)) {
						if (!actionPending) {
							++frameIndex;
							frameIndex = (byte) (frameIndex <= pathPoints.length - 1 ? frameIndex : 0);
							drawSelectedDetail();
						}
					} else if (InputState.wasPressed(16400)) {
						if (!actionPending) {
							--frameIndex;
							frameIndex = (byte) (frameIndex < 0 ? pathPoints.length - 1 : frameIndex);
							drawSelectedDetail();
						}
					} else if (InputState.wasPressed(32832)) {
						if (!actionPending) {
							++frameIndex;
							frameIndex = (byte) (frameIndex <= pathPoints.length - 1 ? frameIndex : 0);
							drawSelectedDetail();
						}
					} else if (InputState.wasPressed(131072)) {
						if (actionPending) {
							actionPending = false;
						} else {
							wheelState = 0;
						}
					}
				}
				break;
			case 4:
				if (InputState.wasPressed(327712)) {
					if (actionPending) {
						setStage(3);
						bagFocus = 1;
						// bagTab is taken from actionCursor before actionCursor is reset below.
						bagTab = actionCursor;
						bagOrigin = 5;
						actionPending = false;
						actionCursor = 0;
						switch (bagTab) {
							case 0:
								// Rows are grouped in bands of four; band 2 with cursor 1 selects
								// row 9.
								showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
								break;
							case 1:
								showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
								break;
							case 2:
								showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
						}

						canvas.setGameState(12);
					}
				} else if (InputState.wasPressed(131072)) {
					if (actionPending) {
						actionPending = false;
					}
				}
		}

	}

	public final void drawPanel() {
		if (hintVisible) {
			canvas.fillRect(15924943, 0, 118, 360, 82);
			canvas.drawSpriteGroupAt(3, 0, 118);
			canvas.drawTextLineList(hintLines, 10, 126, 20, 0, hintLines.length);
			advanceAnim(220);
		}
	}

	public final void storeWeapon(short[] entry) {
		// A byte index limits the table to 127 entries before an append. Each append copies the
		// whole array into one that is one entry longer.
		byte i;
		if (gainedWeapons == null) {
			gainedWeapons = new short[1][];
			gainedWeapons[0] = entry;
		} else {
			short[][] grown = new short[gainedWeapons.length + 1][];

			for (i = 0; i < gainedWeapons.length; ++i) {
				grown[i] = gainedWeapons[i];
			}

			grown[i] = entry;
			gainedWeapons = grown;
		}

	}

	public final void saveAll() {
		canvas.dataStore.open();
		// When the store does not hold exactly 10 records, ten one-byte records are written so
		// that the indexed record writes below have slots.
		if (canvas.dataStore.size() != 10) {
			byte[] empty = new byte[]{0};

			for (int i = 0; i < 10; ++i) {
				canvas.dataStore.addRecord(empty);
			}
		}

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);

			// Record 1 is written row by row, one byte per cell, in the order loadProgress reads
			// it back.
			for (int i = 0; i < itemBag.length; ++i) {
				for (int j = 0; j < itemBag[i].length; ++j) {
					out.writeByte(itemBag[i][j]);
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
		canvas.shopMenu.saveSpent();
		canvas.dataStore.close();
	}

	public final void handInQuest(byte questIndex) {
		rewardQuest = questIndex;
		flags[questIndex] = 3;
		switch (questTable[questIndex][4]) {
			case 2:
				removeItem(findRowIndex(questTable[questIndex][5]), questTable[questIndex][5], questTable[questIndex][6]);
				break;
		}

		// The quest must occupy an active slot; otherwise idx stays -1 and the slot write below
		// fails.
		int idx = 0;
		while (idx < activeSlots.length && activeSlots[idx] != questIndex) {
			idx++;
		}
		if (idx >= activeSlots.length) {
			idx = -1;
		}
		activeSlots[idx] = -1;
		buildEquipIndexes();
		questRewardLines = null;
		gainedItems = null;
		gainedWeapons = null;
		gainedArmors = null;
		// roundExp, questRewardCounts and questRewardItems are per-quest tables indexed like activeSlots
		// (13 entries). questRewardCounts gives how many times the item is added.
		String summary = "经验：" + roundExp[rewardQuest] + "|";

		for (int i = 0; i < questRewardCounts[rewardQuest]; ++i) {
			canvas.gameMap.grantDrop(questRewardItems[rewardQuest]);
		}

		summary = summary + "物品：" + buildSummary();
		questRewardLines = GameCanvas.wrapText(summary, 156);
		learnHeroes = null;
		// The stats are re-snapshotted so the next level-up compares against the values after
		// the quest is handed in.
		syncStats();
		setStage(9);
		canvas.setGameState(12);
	}

	public final void storeArmor(short[] entry) {
		byte i;
		if (gainedArmors == null) {
			gainedArmors = new short[1][];
			gainedArmors[0] = entry;
		} else {
			short[][] grown = new short[gainedArmors.length + 1][];

			for (i = 0; i < gainedArmors.length; ++i) {
				grown[i] = gainedArmors[i];
			}

			grown[i] = entry;
			gainedArmors = grown;
		}

	}

	public final void sync() {
		canvas.dataStore.open();
		saveCoins();
		canvas.shopMenu.saveSpent();
		canvas.dataStore.close();
	}

	public final void appendExtraId(byte id) {
		byte i;
		if (learnHeroes == null) {
			learnHeroes = new byte[1];
			learnHeroes[0] = id;
		} else {
			byte[] grown = new byte[learnHeroes.length + 1];

			for (i = 0; i < learnHeroes.length; ++i) {
				grown[i] = learnHeroes[i];
			}

			grown[i] = id;
			learnHeroes = grown;
		}

	}

	public final void refresh() {
		canvas.dataStore.open();
		canvas.shopMenu.saveSpent();
		canvas.dataStore.close();
	}

	public final void loadTables() {
		DataTables.loadStringTable("/data/mission0.data");
		errandTexts = DataTables.stringTable;
		DataTables.loadStringTable("/data/mission1.data");
		missionNames = DataTables.stringTable;
		DataTables.loadStringTable("/data/wdhinfo.data");
		rewardInfo = DataTables.stringTable;
		DataTables.clearStringTable();
		DataTables.loadByteTable("/data/missionnpc0.data");
		errandTable = DataTables.byteTable;
		DataTables.loadByteTable("/data/missionnpc1.data");
		questTable = DataTables.byteTable;
		DataTables.clearByteD();
		// Thirteen slots match the 13-entry per-quest tables such as flags and roundExp. -1
		// marks a free slot.
		activeSlots = new byte[13];
		questCounts = new byte[13];

		for (int i = 0; i < activeSlots.length; ++i) {
			activeSlots[i] = -1;
			questCounts[i] = 0;
		}

	}

	public final void commitMap() {
		canvas.dataStore.open();
		saveMapData();
		canvas.shopMenu.saveSpent();
		canvas.dataStore.close();
	}

	public final void drawCardFrame(int frame, int member, int x, int y) {
		canvas.drawSprite(frame + 99, x, y, 20);
		canvas.drawSpriteGroupAt(member + 13, x, y);
		drawNumber(1, canvas.gameMap.levelByRole[member], x + 61, y + 41, 40);
	}

	public final void loadProgress() {
		byte[] data = canvas.readRecord(1);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			// Column 0 holds an id, and a negative value marks an empty row. Column 1 is added
			// onto itemTotals, so this assumes itemTotals and slotCounts[0] start from their reset
			// values; loading twice would count the rows twice.
			for (int i = 0; i < itemBag.length; ++i) {
				for (int j = 0; j < itemBag[i].length; ++j) {
					itemBag[i][j] = in.readByte();
				}

				if (itemBag[i][0] >= 0) {
					itemTotals[itemBag[i][0]] += itemBag[i][1];
					slotCounts[0]++;
				}
			}

			in.close();
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

/**
 * Input handling for the in-game menu. page picks the screen, and each screen keeps its own
 * cursor, scroll and sub-state fields. While hintVisible is set, hideHint gets all input
 * instead.
 */
    // Key masks: 327712 select, 4100 up, 8448 down, 16400 left, 32832 right, 131072 back.
    public final void handleInput() {
        // Stays 0 wherever it is used as a reset or clamp value. Only the tooltip loops in the
        // equipment tab advance it, and that path does nothing more in the same call, so every
        // "(byte) i" elsewhere reads 0.
        int i = 0;
        if (hintVisible) {
            hideHint();
        } else {
            switch (lastAction) {
                case 0:
                    if (InputState.wasPressed(327712)) {
                        // The chosen entry is cursor plus scroll.
                        switch (mainCursor + mainScroll) {
                            case 0:
                                // The mall opens only when isMallOpen returns true; otherwise a
                                // message is shown instead.
                                if (isMallOpen()) {
                                    canvas.shopMenu.enterShop();
                                    canvas.shopMenu.state = 0;
                                    canvas.shopMenu.showCategoryDescription();
                                    break;
                                }
                                showNotice("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                break;
                            case 1:
                                preparePage((byte) 5);
                                setStage(8);
                                // shopOrigin records which menu opened stage 8: 2 here, 1 from
                                // page 12.
                                shopOrigin = 2;
                                break;
                            case 2:
                                setStage(5);
                                // rewardOrigin 0 makes the reward page return to stage 0.
                                rewardOrigin = 0;
                                break;
                            case 3:
                                setStage(2);
                                break;
                            case 4:
                                setStage(3);
                                break;
                            case 5:
                                setStage(1);
                                break;
                            case 6:
                                canvas.openHelp();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (InputState.wasPressed(4100)) {
                        // Seven rows are visible. Up from the top row scrolls, and past scroll 0
                        // it wraps to the last row at the largest scroll, mainEntries.length - 7,
                        // which is 0 with seven entries.
                        mainCursor--;
                        if (mainCursor < 0) {
                            mainCursor = 0;
                            mainScroll--;
                            if (mainScroll < 0) {
                                mainScroll = (byte) (mainEntries.length - 7);
                                mainCursor = 6;
                            }
                        }
                        break;
                    }
                    if (InputState.wasPressed(8448)) {
                        // Down mirrors up: past the largest scroll it wraps to the top entry.
                        mainCursor++;
                        if (mainCursor > 6) {
                            mainCursor = 6;
                            mainScroll++;
                            if (mainScroll > (byte) (mainEntries.length - 7)) {
                                mainScroll = 0;
                                mainCursor = 0;
                            }
                        }
                        break;
                    }
                    if (InputState.wasPressed(131072)) {
                        canvas.setGameState(2);
                    }
                    break;
                case 1:
                    if (InputState.wasPressed(327712)) {
                        // pageIndex 0 returns to stage 0, and 1 and 2 leave to game state 2.
                        // Select and back act the same.
                        switch (pageIndex) {
                            case 0:
                                setStage(0);
                                break;
                            case 1:
                            case 2:
                                canvas.setGameState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (InputState.wasPressed(16400)) {
                        // List tabs stop at the ends instead of wrapping. The tab is reloaded and
                        // the entry refreshed even when the value did not change.
                        listMode = --listMode >= 0 ? listMode : (byte) i;
                        refreshNames();
                        refreshListEntry();
                        break;
                    }
                    if (InputState.wasPressed(32832)) {
                        listMode = (byte) (++listMode > modeIcons.length - 1 ? modeIcons.length - 1 : (int) listMode);
                        refreshNames();
                        refreshListEntry();
                        break;
                    }
                    if (InputState.wasPressed(4100)) {
                        if (listIndexes != null) {
                            // listRows rows are visible, and nothing moves while listIndexes is
                            // null. With 10 entries and 4 rows, up at cursor 0 and scroll 0 wraps
                            // to scroll 6 and cursor 3, showing entries 6 to 9.
                            listCursor--;
                            if (listCursor < 0) {
                                listCursor = 0;
                                listScroll--;
                                if (listScroll < 0) {
                                    listScroll = (byte) (listIndexes.length - listRows);
                                    listCursor = (byte) (listRows - 1);
                                }
                            }
                            refreshListEntry();
                        }
                        break;
                    }
                    if (InputState.wasPressed(8448)) {
                        if (listIndexes != null) {
                            listCursor++;
                            if (listCursor > listRows - 1) {
                                listCursor = (byte) (listRows - 1);
                                listScroll++;
                                if (listScroll > (byte) (listIndexes.length - listRows)) {
                                    listScroll = 0;
                                    listCursor = 0;
                                }
                            }
                            refreshListEntry();
                        }
                        break;
                    }
                    if (InputState.wasPressed(131072)) {
                        switch (pageIndex) {
                            case 0:
                                setStage(0);
                                break;
                            case 1:
                            case 2:
                                canvas.setGameState(2);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    // heroFocus 0 means the tab bar has the keys; 1 means the chosen tab's content
                    // does.
                    switch (heroFocus) {
                        case 0:
                            if (InputState.wasPressed(327712)) {
                                heroFocus = 1;
                                // Entering the equipment tab from the bar sets heroOrigin 0 so
                                // back returns here. The detail tab reloads the current skillHero
                                // first.
                                switch (heroTab) {
                                    case 1:
                                        heroOrigin = 0;
                                        break;
                                    case 3:
                                        buildOptions(skillHero);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (InputState.wasPressed(16400)) {
                                // Tabs wrap both ways: with four tabs, left from 0 goes to 3.
                                heroTab = (byte) (--heroTab < 0 ? heroTabs.length - 1 : (int) heroTab);
                                break;
                            }
                            if (InputState.wasPressed(32832)) {
                                heroTab = ++heroTab <= heroTabs.length - 1 ? heroTab : (byte) i;
                                break;
                            }
                            if (InputState.wasPressed(131072)) {
                                setStage(0);
                            }
                            break;
                        case 1:
                            switch (heroTab) {
                                case 0:
                                    if (InputState.wasPressed(327712)) {
                                        heroFocus = 0;
                                        break;
                                    }
                                    if (InputState.wasPressed(16400)) {
                                        // The status hero wraps both ways over heroes.
                                        statusHero = (byte) (--statusHero < 0 ? availableIndexes.length - 1 : (int) statusHero);
                                        break;
                                    }
                                    if (InputState.wasPressed(32832)) {
                                        statusHero = ++statusHero <= availableIndexes.length - 1 ? statusHero : (byte) i;
                                        break;
                                    }
                                    if (InputState.wasPressed(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                case 1:
                                    if (InputState.wasPressed(327712)) {
                                        // While a tooltip is up, any key first just dismisses it
                                        // and does nothing else.
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Select without a tooltip moves to stage 14.
                                        setStage(14);
                                        break;
                                    }
                                    if (InputState.wasPressed(16400)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Changing hero wraps both ways and resets the row to 0,
                                        // the hero's base values.
                                        equipHero = (byte) (--equipHero < 0 ? availableIndexes.length - 1 : (int) equipHero);
                                        equipRow = 0;
                                        break;
                                    }
                                    if (InputState.wasPressed(32832)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        equipHero = ++equipHero > availableIndexes.length - 1 ? (byte) 0 : equipHero;
                                        equipRow = 0;
                                        break;
                                    }
                                    if (InputState.wasPressed(4100)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // Rows run 0 to 4 and wrap. Row 0 is the hero itself, and
                                        // rows 1 to 4 read equipment entry equipRow - 1.
                                        equipRow--;
                                        if (equipRow < 0) {
                                            equipRow = 4;
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(8448)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        equipRow++;
                                        if (equipRow > 4) {
                                            equipRow = 0;
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(131072)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                            break;
                                        }
                                        // heroOrigin decides where back leads: 0 returns to the
                                        // tab bar, which is what entering from the bar sets; 1
                                        // leaves to game state 2.
                                        switch (heroOrigin) {
                                            case 0:
                                                heroFocus = 0;
                                                break;
                                            case 1:
                                                canvas.setGameState(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Mask 1 toggles a tooltip for the selected row. The text box
                                    // is cleared first, so an empty row (negative field 0) leaves
                                    // it blank with tooltipShown false.
                                    if (InputState.wasPressed(1)) {
                                        if (tooltipShown) {
                                            tooltipShown = false;
                                        } else {
                                            textPanel.lines = null;
                                            if (equipRow == 0) {
                                                // Base stats of the hero: the first value packs the name
                                                short[] stats = canvas.gameMap.equippedWeapons[availableIndexes[equipHero]];
                                                if (stats[0] >= 0) {
                                                    // Field 0 splits into a high and a low byte for
                                                    // buildSimpleLabel: 0x0305 gives 3 and 5.
                                                    byte itemType = (byte) (stats[0] >> 8);
                                                    byte quality = (byte) stats[0];
                                                    String text = new StringBuffer().append("").append(buildSimpleLabel(itemType, quality))
                                                            .append("\uff1a").toString();
                                                    // Base values start at index 1 and are named in the
                                                    // hero's own order from equipRules. With row {2,
                                                    // 1, 4, 6}, stats[1] is named by statNames[2] and
                                                    // stats[2] by statNames[1]. Values of 0 or below are
                                                    // left out.
                                                    for (; i < equipRules[availableIndexes[equipHero]].length; i++) {
                                                        if (stats[i + 1] > 0) {
                                                            text = new StringBuffer().append(text).append(statNames[equipRules[availableIndexes[equipHero]][i]])
                                                                    .append(stats[i + 1]).append(" ").toString();
                                                        }
                                                    }
                                                    textPanel.configure(text, 102, 111, 102, 191, 156, 80, -4);
                                                    tooltipShown = true;
                                                }
                                            } else {
                                                // Equipped piece: the first two values pack its label
                                                short[] stats = canvas.gameMap.equippedArmor[availableIndexes[equipHero]][equipRow - 1];
                                                if (stats[0] >= 0) {
                                                    // Fields 0 and 1 give four bytes for buildLabel,
                                                    // high byte first: 0x0102 and 0x0304 give 1, 2, 3,
                                                    // 4.
                                                    byte itemType = (byte) (stats[0] >> 8);
                                                    byte quality = (byte) stats[0];
                                                    byte prefixRow = (byte) (stats[1] >> 8);
                                                    byte prefixColumn = (byte) stats[1];
                                                    String text = new StringBuffer().append("").append(buildLabel(itemType, quality, prefixRow, prefixColumn))
                                                            .append("\uff1a").toString();
                                                    // Equipment values start at index 2 and follow
                                                    // allStatOrder, so stats[2] is named by
                                                    // statNames[5] and stats[3] by statNames[0].
                                                    // Non-positive values are skipped.
                                                    for (; i < allStatOrder.length; i++) {
                                                        if (stats[i + 2] > 0) {
                                                            text = new StringBuffer().append(text).append(statNames[allStatOrder[i]])
                                                                    .append(stats[i + 2]).append(" ").toString();
                                                        }
                                                    }
                                                    textPanel.configure(text, 102, 111, 102, 191, 156, 80, -4);
                                                    tooltipShown = true;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    if (InputState.wasPressed(327712)) {
                                        // The assist tab acts only with at least two heroes.
                                        // Selecting the row already chosen clears party slot 1 to
                                        // -1; any other row puts that hero's id there.
                                        if (availableIndexes.length > 1) {
                                            if (assistHero == assistCursor) {
                                                canvas.gameMap.heroSlots[1] = -1;
                                                assistHero = -1;
                                            } else {
                                                canvas.gameMap.heroSlots[1] = availableIndexes[assistCursor];
                                                assistHero = assistCursor;
                                            }
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(4100)) {
                                        if (availableIndexes.length > 1) {
                                            // The assist cursor skips index 0 and cycles through 1
                                            // to heroes.length - 1. With 3 heroes, up from 1 goes
                                            // to 2 and down from 2 goes to 1.
                                            assistCursor = (byte) (--assistCursor <= 0 ? availableIndexes.length - 1 : (int) assistCursor);
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(8448)) {
                                        if (availableIndexes.length > 1) {
                                            assistCursor = ++assistCursor > availableIndexes.length - 1 ? (byte) 1 : assistCursor;
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                case 3:
                                    if (InputState.wasPressed(327712)) {
                                        heroFocus = 0;
                                        break;
                                    }
                                    if (InputState.wasPressed(4100)) {
                                        if (gridItems != null) {
                                            // Same windowed scrolling as the list page, over
                                            // detailRows visible rows.
                                            detailCursor--;
                                            if (detailCursor < 0) {
                                                detailCursor = 0;
                                                detailScroll--;
                                                if (detailScroll < 0) {
                                                    detailScroll = (byte) (gridItems.length - detailRows);
                                                    detailCursor = (byte) (detailRows - 1);
                                                }
                                            }
                                            refreshDetailEntry();
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(8448)) {
                                        if (gridItems != null) {
                                            detailCursor++;
                                            if (detailCursor > detailRows - 1) {
                                                detailCursor = (byte) (detailRows - 1);
                                                detailScroll++;
                                                if (detailScroll > (byte) (gridItems.length - detailRows)) {
                                                    detailScroll = 0;
                                                    detailCursor = 0;
                                                }
                                            }
                                            refreshDetailEntry();
                                        }
                                        break;
                                    }
                                    if (InputState.wasPressed(16400)) {
                                        // Changing hero on the detail tab wraps and reloads that
                                        // hero's entries.
                                        skillHero = (byte) (--skillHero < 0 ? availableIndexes.length - 1 : (int) skillHero);
                                        buildOptions(skillHero);
                                        break;
                                    }
                                    if (InputState.wasPressed(32832)) {
                                        skillHero = ++skillHero <= availableIndexes.length - 1 ? skillHero : (byte) i;
                                        buildOptions(skillHero);
                                        break;
                                    }
                                    if (InputState.wasPressed(131072)) {
                                        heroFocus = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (bagFocus) {
                        case 0:
                            if (InputState.wasPressed(327712)) {
                                // Entering a tab resets the action cursor, closes any popup and
                                // puts the cursor on slot 0.
                                actionCursor = 0;
                                actionPending = false;
                                bagFocus = 1;
                                bagScroll = 0;
                                bagCursor = 0;
                                switch (bagTab) {
                                    case 0:
                                        // A bag slot index is bagScroll * 4 + bagCursor: four
                                        // columns per row, with bagCursor covering the three
                                        // visible rows (0 to 11). Scroll and cursor were just
                                        // reset, so this shows slot 0.
                                        showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                        break;
                                    case 1:
                                        showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    case 2:
                                        showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (InputState.wasPressed(16400)) {
                                bagTab = (byte) (--bagTab < 0 ? activeIds.length - 1 : (int) bagTab);
                                break;
                            }
                            if (InputState.wasPressed(32832)) {
                                bagTab = ++bagTab <= activeIds.length - 1 ? bagTab : (byte) i;
                                break;
                            }
                            if (InputState.wasPressed(131072)) {
                                // From the tab bar, back follows bagOrigin: 0 to stage 0, 3 to
                                // stage 12 (the page that sets origin 3), 4 to game state 2.
                                // Origins 1, 2 and 5 are handled only from inside a tab.
                                switch (bagOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 3:
                                        setStage(12);
                                        break;
                                    case 4:
                                        canvas.setGameState(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            switch (bagTab) {
                                case 0:
                                    if (InputState.wasPressed(327712)) {
                                        if (actionPending) {
                                            // Item popup steps: 0 action list, 1 confirm use, 2
                                            // result message, 3 choose discard count, 4 confirm
                                            // discard, 5 choose a target hero, 6 closing after a
                                            // use whose useResult is not 0.
                                            switch (popupStep) {
                                                case 0:
                                                    // actionIds holds the ids passed to openActions, 0
                                                    // (use) and 1 (discard) for this tab. A slot whose
                                                    // field 0 is below 10 goes to target selection (step
                                                    // 5) before the confirmation.
                                                    switch (actionIds[actionCursor]) {
                                                        case 0:
                                                            if (itemBag[(bagScroll << 2) + bagCursor][0] < 10) {
                                                                popupStep = 5;
                                                                break;
                                                            }
                                                            popupStep = 1;
                                                            message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
                                                            break;
                                                        case 1:
                                                            popupStep = 3;
                                                            // A discard always starts from a count of 1.
                                                            quantity = 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 1:
                                                    // Step 6 is set before useItem. If useResult is not
                                                    // 0, the popup stays at a step where select or back
                                                    // only closes it. A result of 0 moves on to the
                                                    // message step 2.
                                                    popupStep = 6;
                                                    useItem((byte) ((bagScroll << 2) + bagCursor));
                                                    if (useResult == 0) {
                                                        popupStep = 2;
                                                        message = "\u5df2\u4f7f\u7528";
                                                    }
                                                    break;
                                                case 2:
                                                    // Closing the message re-reads the slot, since the
                                                    // use or discard may have changed its contents.
                                                    actionPending = false;
                                                    showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                    break;
                                                case 3:
                                                    popupStep = 4;
                                                    message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    // The slot is reduced by quantity as adjusted
                                                    // with up and down during step 3.
                                                    removeItem((byte) ((bagScroll << 2) + bagCursor), itemBag[(bagScroll << 2) + bagCursor][0], quantity);
                                                    message = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                case 5:
                                                    popupStep = 1;
                                                    message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
                                                    break;
                                                case 6:
                                                    actionPending = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 marks an empty slot. The popup opens
                                        // only for occupied slots, starting on the first action
                                        // with the target cursor reset.
                                        if (itemBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            actionPending = true;
                                            popupStep = 0;
                                            targetHero = 0;
                                            openActions(new byte[]{0, 1});
                                        }
                                        break;
                                    }
                                    // Up and down also react to held-key repeat, so holding them
                                    // keeps moving. Left, right, select and back react only to a
                                    // stable press. This block runs only when neither up nor down
                                    // fired; the down handling follows it and the up handling
                                    // comes last.
                                    if (!InputState.wasPressed(4100) && !InputState.isHeldRepeat(4100)) {
                                        if (!InputState.wasPressed(8448) && !InputState.isHeldRepeat(8448)) {
                                            if (InputState.wasPressed(16400)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            // In step 0 left moves through the actions and in
                                                            // step 5 through the heroes. Both stop at 0 rather
                                                            // than wrapping.
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        case 5:
                                                            targetHero = --targetHero >= 0 ? targetHero : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // Left on column 0 wraps to column 3 of the same
                                                // row. Left and right never change the scroll.
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                break;
                                            }
                                            if (InputState.wasPressed(32832)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            // Right stops at the last action.
                                                            actionCursor = (byte) (++actionCursor > actionIds.length - 1 ? actionIds.length - 1 : (int) actionCursor);
                                                            break;
                                                        case 5:
                                                            // Right stops at the last hero.
                                                            targetHero = (byte) (++targetHero > availableIndexes.length - 1 ? availableIndexes.length - 1 : (int) targetHero);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // Right on column 3 wraps to column 0 of the same
                                                // row.
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                                break;
                                            }
                                            if (InputState.wasPressed(131072)) {
                                                if (actionPending) {
                                                    // Back steps the popup backwards: 3 and 5 return to
                                                    // the action list, 4 returns to the count choice,
                                                    // and 0, 2 and 6 close it.
                                                    switch (popupStep) {
                                                        case 0:
                                                        case 6:
                                                            actionPending = false;
                                                            break;
                                                        case 1:
                                                            // Back from the use confirmation returns to the step
                                                            // that led there: target selection when field 0 is
                                                            // below 10, otherwise the action list.
                                                            if (itemBag[(bagScroll << 2) + bagCursor][0] < 10) {
                                                                popupStep = 5;
                                                                break;
                                                            }
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            actionPending = false;
                                                            break;
                                                        case 3:
                                                            popupStep = 0;
                                                            break;
                                                        case 4:
                                                            popupStep = 3;
                                                            break;
                                                        case 5:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                // With no popup, back leaves the grid according to
                                                // bagOrigin. Origins 0, 3 and 4 return to the tab
                                                // bar, and 1 and 2 go to stages 7 and 9. Origin 5
                                                // calls drawSelectedDetail before switching to game
                                                // state 18.
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        drawSelectedDetail();
                                                        canvas.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        // While step 3 is open, down raises the discard count by 1
                                        // instead of moving the cursor. The call also receives
                                        // field 1 of the selected item slot.
                                        if (actionPending) {
                                            switch (popupStep) {
                                                case 3:
                                                    cycleCursor(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // Down first moves through the three visible rows, then
                                        // scrolls one row at a time. The scroll limit is
                                        // bagCapacity / 4 - 3, which is 3 for 24 slots. Scroll 3
                                        // with cursor 11 gives 3 * 4 + 11 = 23, the last slot. At
                                        // that point the key only refreshes the info.
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                        break;
                                    }
                                    // While step 3 is open, up lowers the discard count by 1
                                    // instead of moving the cursor.
                                    if (actionPending) {
                                        switch (popupStep) {
                                            case 3:
                                                cycleCursor(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Up mirrors down: it leaves the top visible row first, then
                                    // scrolls back, stopping at scroll 0.
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                    break;
                                case 1:
                                    if (InputState.wasPressed(327712)) {
                                        if (actionPending) {
                                            switch (popupStep) {
                                                case 0:
                                                    switch (actionIds[actionCursor]) {
                                                        case 0:
                                                            actionPending = false;
                                                            setStage(2);
                                                            heroFocus = 1;
                                                            heroTab = 1;
                                                            textPanel.lines = null;
                                                            break;
                                                        case 1:
                                                            popupStep = 4;
                                                            message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    actionPending = false;
                                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    // After discarding, step 2 shows the message, and
                                                    // closing it re-reads the slot.
                                                    removeMapEntry((byte) ((bagScroll << 2) + bagCursor));
                                                    message = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 also marks an empty weapon slot. The
                                        // action list offered here holds only 1, which leads to
                                        // the discard confirmation (step 4).
                                        if (weaponBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            actionPending = true;
                                            popupStep = 0;
                                            openActions(new byte[]{0, 1});
                                        }
                                        break;
                                    }
                                    if (!InputState.wasPressed(4100) && !InputState.isHeldRepeat(4100)) {
                                        if (!InputState.wasPressed(8448) && !InputState.isHeldRepeat(8448)) {
                                            if (InputState.wasPressed(16400)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (InputState.wasPressed(32832)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = (byte) (++actionCursor > actionIds.length - 1 ? actionIds.length - 1 : (int) actionCursor);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (InputState.wasPressed(131072)) {
                                                if (actionPending) {
                                                    // Back in the weapon popup closes it from the action
                                                    // list or the message, and returns to the action
                                                    // list from the confirmation.
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionPending = false;
                                                            break;
                                                        case 1:
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            actionPending = false;
                                                            break;
                                                        case 4:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        drawSelectedDetail();
                                                        canvas.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        if (actionPending) {
                                            switch (popupStep) {
                                                case 3:
                                                    cycleCursor(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    }
                                    if (actionPending) {
                                        switch (popupStep) {
                                            case 3:
                                                cycleCursor(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                case 2:
                                    if (InputState.wasPressed(327712)) {
                                        if (actionPending) {
                                            switch (popupStep) {
                                                case 0:
                                                    switch (actionIds[actionCursor]) {
                                                        case 0:
                                                            actionPending = false;
                                                            setStage(2);
                                                            heroFocus = 1;
                                                            heroTab = 1;
                                                            textPanel.lines = null;
                                                            break;
                                                        case 1:
                                                            popupStep = 4;
                                                            message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 2:
                                                    actionPending = false;
                                                    showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                                    break;
                                                case 4:
                                                    popupStep = 2;
                                                    removeSkill((byte) ((bagScroll << 2) + bagCursor));
                                                    message = "\u5df2\u4e22\u5f03\u3002";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // A negative field 0 marks an empty armor slot. As with
                                        // weapons, only action 1 is offered.
                                        if (armorBag[(bagScroll << 2) + bagCursor][0] >= 0) {
                                            actionPending = true;
                                            popupStep = 0;
                                            openActions(new byte[]{0, 1});
                                        }
                                        break;
                                    }
                                    if (!InputState.wasPressed(4100) && !InputState.isHeldRepeat(4100)) {
                                        if (!InputState.wasPressed(8448) && !InputState.isHeldRepeat(8448)) {
                                            if (InputState.wasPressed(16400)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = --actionCursor >= 0 ? actionCursor : (byte) i;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 0) {
                                                    bagCursor += 3;
                                                } else {
                                                    bagCursor--;
                                                }
                                                showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (InputState.wasPressed(32832)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionCursor = (byte) (++actionCursor > actionIds.length - 1 ? actionIds.length - 1 : (int) actionCursor);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                if (bagCursor % 4 == 3) {
                                                    bagCursor -= 3;
                                                } else {
                                                    bagCursor++;
                                                }
                                                showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                                break;
                                            }
                                            if (InputState.wasPressed(131072)) {
                                                if (actionPending) {
                                                    switch (popupStep) {
                                                        case 0:
                                                            actionPending = false;
                                                            break;
                                                        case 1:
                                                            popupStep = 0;
                                                            break;
                                                        case 2:
                                                            actionPending = false;
                                                            break;
                                                        case 4:
                                                            popupStep = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                                switch (bagOrigin) {
                                                    case 0:
                                                    case 3:
                                                    case 4:
                                                        bagFocus = 0;
                                                        break;
                                                    case 1:
                                                        setStage(7);
                                                        break;
                                                    case 2:
                                                        setStage(9);
                                                        break;
                                                    case 5:
                                                        drawSelectedDetail();
                                                        canvas.setGameState(18);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        if (actionPending) {
                                            switch (popupStep) {
                                                case 3:
                                                    cycleCursor(1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (bagCursor / 4 < 2) {
                                            bagCursor += 4;
                                        } else if (bagScroll < bagCapacity / 4 - 3) {
                                            bagScroll++;
                                        }
                                        showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                        break;
                                    }
                                    if (actionPending) {
                                        switch (popupStep) {
                                            case 3:
                                                cycleCursor(-1, itemBag[(bagScroll << 2) + bagCursor][1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (bagCursor / 4 > 0) {
                                        bagCursor -= 4;
                                    } else if (bagScroll > 0) {
                                        bagScroll--;
                                    }
                                    showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // systemState 0 is this menu. States 1 and 2 hand every key to the save and
                    // options handlers.
                    switch (systemState) {
                        case 0:
                            if (InputState.wasPressed(327712)) {
                                // Entry 4 opens a popup. Select while it is shown calls
                                // canvas.startLoading(1, 4) and closes it.
                                if (actionPending) {
                                    canvas.startLoading(1, 4);
                                    actionPending = false;
                                    break;
                                }
                                switch (systemCursor + systemScroll) {
                                    case 0:
                                        if (isMallOpen()) {
                                            canvas.shopMenu.enterShop();
                                            canvas.shopMenu.state = 0;
                                            canvas.shopMenu.showCategoryDescription();
                                            break;
                                        }
                                        showNotice("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                        break;
                                    case 1:
                                        canvas.setGameState(canvas.previousState);
                                        break;
                                    case 2:
                                        systemState = 1;
                                        break;
                                    case 3:
                                        systemState = 2;
                                        canvas.resetHelpPage();
                                        break;
                                    case 4:
                                        actionPending = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (InputState.wasPressed(4100)) {
                                // The cursor stays put while the popup is shown. Five entries with
                                // five visible rows give a scroll range of 0.
                                if (!actionPending) {
                                    systemCursor--;
                                    if (systemCursor < 0) {
                                        systemCursor = 0;
                                        systemScroll--;
                                        if (systemScroll < 0) {
                                            systemScroll = (byte) (systemEntries.length - 5);
                                            systemCursor = 4;
                                        }
                                    }
                                }
                                break;
                            }
                            if (InputState.wasPressed(8448)) {
                                if (!actionPending) {
                                    systemCursor++;
                                    if (systemCursor > 4) {
                                        systemCursor = 4;
                                        systemScroll++;
                                        if (systemScroll > systemEntries.length - 5) {
                                            systemScroll = 0;
                                            systemCursor = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            if (InputState.wasPressed(131072)) {
                                // Back closes the popup first; otherwise it returns to
                                // game.previousState, as entry 1 does.
                                if (actionPending) {
                                    actionPending = false;
                                } else {
                                    canvas.setGameState(canvas.previousState);
                                }
                            }
                            break;
                        case 1:
                            canvas.handleVolumeInput();
                            break;
                        case 2:
                            canvas.handleHelpInput();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (saveStep) {
                        // saveStep 0 waits for select. State 1 applies the reward on the next
                        // call without any key. State 2 waits for mask 262176 to leave.
                        case 0:
                            if (InputState.wasPressed(327712)) {
                                saveStep = 1;
                                break;
                            }
                            if (InputState.wasPressed(131072)) {
                                switch (rewardOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 1:
                                        canvas.setGameState(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            // Moving to state 2 in the same call makes saveAll run exactly
                            // once.
                            saveAll();
                            saveStep = 2;
                            break;
                        case 2:
                            if (InputState.wasPressed(262176)) {
                                // rewardOrigin 0 returns to stage 0, 1 to game state 2 and 2 to
                                // game state 18. Back from state 0 handles only 0 and 1.
                                switch (rewardOrigin) {
                                    case 0:
                                        setStage(0);
                                        break;
                                    case 1:
                                        canvas.setGameState(2);
                                        break;
                                    case 2:
                                        canvas.setGameState(18);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (healState) {
                        case 0:
                            if (InputState.wasPressed(327712)) {
                                // Healing costs 500 and needs at least 500, so this path never
                                // makes gold negative; 500 gold goes to 0. Gold is taken before
                                // refreshHeroStats.
                                if (gold >= 500) {
                                    addGold(-500);
                                    healState = 1;
                                    canvas.gameMap.refreshHeroStats();
                                    break;
                                }
                                // With too little gold, healState 2 and goldShort are set and gold
                                // is left unchanged.
                                healState = 2;
                                goldShort = true;
                                break;
                            }
                            if (InputState.wasPressed(131072)) {
                                setStage(5);
                                rewardOrigin = 1;
                            }
                            break;
                        case 1:
                        case 2:
                            if (InputState.wasPressed(262176)) {
                                // Dismissing either result refreshes page 3 and returns to the
                                // reward stage with rewardOrigin 1.
                                openShopIfGoldShort(3);
                                setStage(5);
                                rewardOrigin = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    updateState();
                    break;
                case 8:
                    handleShopInput();
                    break;
                case 9:
                    if (InputState.wasPressed(327712)) {
                        // Select on the full-bag popup opens the matching bag tab directly with
                        // bagOrigin 2, so back from the grid returns to stage 9. The slot shown is
                        // the one at the current bagScroll and bagCursor, which are not reset
                        // here.
                        if (actionPending) {
                            setStage(3);
                            bagFocus = 1;
                            bagTab = actionCursor;
                            bagOrigin = 2;
                            actionPending = false;
                            actionCursor = 0;
                            switch (bagTab) {
                                case 0:
                                    showHint(itemBag[(bagScroll << 2) + bagCursor][0]);
                                    break;
                                case 1:
                                    showSkillTooltip(weaponBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                case 2:
                                    showItemTooltip(armorBag[(bagScroll << 2) + bagCursor]);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // applyPendingEffects may set any of the full flags. They are checked in the order
                        // item, weapon, armor, and only the first one set is reported and cleared.
                        // actionCursor keeps the matching bag tab (0, 1 or 2) for the select
                        // above.
                        applyPendingEffects();
                        if (bagFullSpace) {
                            bagFullSpace = false;
                            actionPending = true;
                            actionCursor = 0;
                            message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        if (weaponBagFull) {
                            weaponBagFull = false;
                            actionPending = true;
                            actionCursor = 1;
                            message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        if (armorBagFull) {
                            armorBagFull = false;
                            actionPending = true;
                            actionCursor = 2;
                            message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                            break;
                        }
                        // The loot closes only when no bag was reported full.
                        closeLoot();
                        break;
                    }
                    // Back acts only while the popup is shown; it closes both the popup and the
                    // loot.
                    if (InputState.wasPressed(131072) && actionPending) {
                        actionPending = false;
                        closeLoot();
                    }
                    break;
                case 10:
                    if (InputState.wasPressed(327712)) {
                        // Entries 0 and 1 pick stages 8 and 11 and then call reset;
                        // entry 2 leaves to game state 2.
                        switch (challengeCursor) {
                            case 0:
                                setStage(8);
                                reset();
                                break;
                            case 1:
                                setStage(11);
                                reset();
                                break;
                            case 2:
                                canvas.setGameState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (InputState.wasPressed(16400)) {
                        // The challenge cursor stays within 0 to 2 without wrapping.
                        challengeCursor = --challengeCursor >= 0 ? challengeCursor : (byte) i;
                        break;
                    }
                    if (InputState.wasPressed(32832)) {
                        challengeCursor = ++challengeCursor > 2 ? (byte) 2 : challengeCursor;
                        break;
                    }
                    if (InputState.wasPressed(131072)) {
                        canvas.setGameState(2);
                    }
                    break;
                case 11:
                    handleSellInput();
                    break;
                case 12:
                    if (InputState.wasPressed(327712)) {
                        // Entry 3 opens a popup. Select while it is shown calls gameMap.tryEscape and
                        // closes it.
                        if (actionPending) {
                            canvas.gameMap.tryEscape();
                            actionPending = false;
                            break;
                        }
                        switch (storeCursor + storeScroll) {
                            case 0:
                                if (isMallOpen()) {
                                    canvas.shopMenu.enterShop();
                                    canvas.shopMenu.state = 0;
                                    canvas.shopMenu.showCategoryDescription();
                                    break;
                                }
                                showNotice("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u542f\u3002");
                                break;
                            case 1:
                                preparePage((byte) 5);
                                setStage(8);
                                shopOrigin = 1;
                                break;
                            case 2:
                                setStage(3);
                                buildIndexList();
                                // bagOrigin 3 makes back from the bag's tab bar return to stage
                                // 12.
                                bagOrigin = 3;
                                break;
                            case 3:
                                actionPending = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (InputState.wasPressed(4100)) {
                        // Four entries with four visible rows give a scroll range of 0.
                        if (!actionPending) {
                            storeCursor--;
                            if (storeCursor < 0) {
                                storeCursor = 0;
                                storeScroll--;
                                if (storeScroll < 0) {
                                    storeScroll = (byte) (storeEntries.length - 4);
                                    storeCursor = 3;
                                }
                            }
                        }
                        break;
                    }
                    if (InputState.wasPressed(8448)) {
                        if (!actionPending) {
                            storeCursor++;
                            if (storeCursor > 3) {
                                storeCursor = 3;
                                storeScroll++;
                                if (storeScroll > (byte) (storeEntries.length - 4)) {
                                    storeScroll = 0;
                                    storeCursor = 0;
                                }
                            }
                        }
                        break;
                    }
                    if (InputState.wasPressed(131072)) {
                        // Back closes the popup first; otherwise it leaves to game state 3.
                        if (actionPending) {
                            actionPending = false;
                            break;
                        }
                        canvas.setGameState(3);
                    }
                    break;
                case 13:
                    handleChallengeInput();
                    break;
                case 14:
                    handlePage14Input();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sprite ids here are relative and are shifted by 88 into the canvas sprite range.
     */
    public final void drawAt(int sprite, int x, int y, int anchor) {
      this.canvas.drawSprite(sprite + 88, x, y, anchor);
   }
    public final void render() {
        switch (this.lastAction) {
            case 0:
                this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
                this.showStatus();
                // Difficulty 0 only advances the loading frame and skips drawing the menu body.
                // drawPanel still runs after the switch.
                if (this.panelPhase == 0) {
                    this.advanceFrame();
                    break;
                }
                this.canvas.drawSpriteGroupAt(4, 81, 64);
                // Always draws seven rows starting at mainScroll, which together with the
                // seven-entry mainEntries keeps mainScroll at 0.
                for (int index = 0; index < 7; ++index) {
                    if (index == this.mainCursor) {
                        this.canvas.drawSpriteGroupAt(5, 180, index * 25 + 77);
                    }
                    this.canvas.drawSprite(this.mainEntries[this.mainScroll + index], 180, index * 25 + 80, 17);
                }
                this.canvas.drawMidButton();
                this.canvas.drawRightButton();
                break;
            case 1:
                this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
                this.showStatus();
                if (this.panelPhase == 0) {
                    this.advanceFrame();
                    break;
                }
                for (int index = 0; index < this.modeIcons.length; ++index) {
                    int tabSprite = this.listMode == index ? 73 : 74;
                    this.canvas.drawSprite(tabSprite, index * 41 + 98, 50, 20);
                    this.canvas.drawSprite(this.modeIcons[index], index * 41 + 98 + 20, 61, 3);
                }
                this.canvas.drawSpriteGroupAt(4, 81, 147);
                if (this.displayNames != null) {
                    // listScroll + listRows must not exceed displayNames.length.
                    for (int row = 0; row < this.listRows; ++row) {
                        int textColor = row == this.listCursor ? 16711680 : 0;
                        this.canvas.drawText(this.displayNames[this.listScroll + row], 180, row * 24 + 78, 17, textColor);
                    }
                    textPanel.draw();
                }
                this.canvas.drawMidButton();
                this.canvas.drawRightButton();
                break;
            case 2:
                this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
                this.showStatus();
                if (this.panelPhase == 0) {
                    this.advanceFrame();
                    break;
                }
                for (int index = 0; index < this.heroTabs.length; ++index) {
                    int tabSprite = this.heroTab == index ? 73 : 74;
                    this.canvas.drawSprite(tabSprite, index * 41 + 98, 50, 20);
                    this.canvas.drawSprite(this.heroTabs[index], index * 41 + 98 + 20, 61, 3);
                }
                switch (this.heroFocus) {
                    case 0:
                        this.canvas.drawText("左,右键", 180, 100, 17, 16711680);
                        this.canvas.drawText("选择标签", 180, 124, 17, 16711680);
                        this.canvas.drawText("确定键进入", 180, 148, 17, 16711680);
                        break;
                    case 1:
                        switch (this.heroTab) {
                            case 0: {
                                this.canvas.drawSpriteGroupAt(10, 81, 13);

                                drawCardFrame(0, availableIndexes[statusHero], 117, 73);

                                drawAt(availableIndexes[statusHero], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.gameMap.drawExpBar(0xFF9184, 201, 93, canvas.gameMap.heroes[availableIndexes[statusHero]].hp[0], canvas.gameMap.heroes[availableIndexes[statusHero]].maxHp[0]);
                                canvas.gameMap.drawExpBar(0x6FB4EF, 201, 104, canvas.gameMap.heroes[availableIndexes[statusHero]].mp[0], canvas.gameMap.heroes[availableIndexes[statusHero]].maxMp[0]);

                                drawNumber(2, canvas.gameMap.levelByRole[availableIndexes[statusHero]], 153, 138, 36);
                                drawBar(2, canvas.gameMap.expByRole[availableIndexes[statusHero]], canvas.gameMap.expNeeded[availableIndexes[statusHero]], 153, 165, 36);
                                drawNumber(2, canvas.gameMap.heroes[availableIndexes[statusHero]].spdCur[0], 153, 192, 36);
                                drawNumber(2, canvas.gameMap.heroes[availableIndexes[statusHero]].defCur[0], 153, 219, 36);
                                drawNumber(2, canvas.gameMap.heroes[availableIndexes[statusHero]].agiCur[0], 153, 246, 36);

                                drawNumber(2, canvas.gameMap.heroes[availableIndexes[statusHero]].lukCur[0], 221, 219, 36);
                                drawNumber(2, canvas.gameMap.heroes[availableIndexes[statusHero]].atkCur[0], 221, 246, 36);
                            }
                            break;
                            case 1: {
                                byte heroId;
                                byte itemId;
                                byte grade;
                                int y;
                                this.canvas.drawSpriteGroupAt(11, 81, 13);

                                drawCardFrame(0, availableIndexes[equipHero], 117, 73);

                                drawAt(availableIndexes[equipHero], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.gameMap.drawExpBar(0xFF9184, 201, 93, canvas.gameMap.heroes[availableIndexes[equipHero]].hp[0], canvas.gameMap.heroes[availableIndexes[equipHero]].maxHp[0]);
                                canvas.gameMap.drawExpBar(0x6FB4EF, 201, 104, canvas.gameMap.heroes[availableIndexes[equipHero]].mp[0], canvas.gameMap.heroes[availableIndexes[equipHero]].maxMp[0]);

                                // Row 0 is the weapon and rows 1 to 4 map to equippedArmor[hero][i-1], matching
                                // the order of bodyParts.
                                for (int i = 0; i < 5; i++) {
                                    if (i == equipRow) {
                                        canvas.drawSprite(13, 106, i * 28 + 120, 20);
                                    } else {
                                        canvas.drawSprite(14, 106, i * 28 + 120, 20);
                                    }
                                    heroId = availableIndexes[equipHero];
                                    y = i * 28 + 120;
                                    if (i == 0) {
                                        if (canvas.gameMap.equippedWeapons[heroId][0] >= 0) {
                                            // Equipment words hold the item id in the high byte
                                            // and the grade in the low byte. A negative word means
                                            // the slot is empty, so the body-part name is drawn
                                            // instead. The grade picks the text colour from
                                            // colorPalette starting at index 3.
                                            itemId = (byte) (canvas.gameMap.equippedWeapons[heroId][0] >> 8);
                                            grade = (byte) (canvas.gameMap.equippedWeapons[heroId][0]);

                                            drawSprite(itemId, 106, y);
                                            canvas.drawText(itemNames[itemId][0], 141, y, 20, canvas.colorPalette[grade + 3]);
                                        } else {
                                            canvas.drawText(bodyParts[i], 118, y + 1, 17, 0);
                                        }
                                    } else {
                                        if (canvas.gameMap.equippedArmor[heroId][i - 1][0] >= 0) {
                                            itemId = (byte) (canvas.gameMap.equippedArmor[heroId][i - 1][0] >> 8);
                                            grade = (byte) (canvas.gameMap.equippedArmor[heroId][i - 1][0]);
                                            // The second armor word holds the faction in the high
                                            // byte and the enhancement level in the low byte. The
                                            // faction prefix is only added when the grade is above
                                            // zero, and then the level must be at least 1 because
                                            // it indexes level-1.
                                            byte faction = (byte) (canvas.gameMap.equippedArmor[heroId][i - 1][1] >> 8);
                                            byte enhancementLevel = (byte) (canvas.gameMap.equippedArmor[heroId][i - 1][1]);

                                            String itemText = "";
                                            if (grade > 0) {
                                                itemText += factionNames[faction][enhancementLevel - 1];
                                            }
                                            itemText += itemNames[itemId][0];

                                            drawIcon(itemId, 106, y);
                                            canvas.drawText(itemText, 141, y, 20, canvas.colorPalette[grade + 3]);
                                        } else {
                                            canvas.drawText(bodyParts[i], 118, y + 1, 17, 0);
                                        }
                                    }
                                }

                                this.canvas.drawText("按0查看", 180, 290, 33, 16711680);

                                if (this.tooltipShown) {
                                    this.canvas.drawSpriteGroupAt(6, 40, 108);
                                    textPanel.draw();
                                }
                            }
                            break;
                            case 2:
                                // Starts at 1, so availableIndexes[0] gets no card here. Cards sit
                                // 52 pixels apart, and the assistHero marker uses the same row
                                // spacing.
                                for (int index = 1; index < this.availableIndexes.length; ++index) {
                                    int cardFrame = index == this.assistCursor ? 1 : 0;
                                    drawCardFrame(cardFrame, this.availableIndexes[index], 116, index * 52 + 41);
                                }
                                if (this.assistHero > 0) {
                                    this.canvas.drawSprite(87, 211, this.assistHero * 52 + 41 + 12, 20);
                                }
                                break;
                            case 3:
                                this.canvas.drawSpriteGroupAt(11, 81, 13);

                                drawCardFrame(0, availableIndexes[skillHero], 117, 73);

                                drawAt(availableIndexes[skillHero], 201, 75, 20);

                                canvas.drawArrow(2, 116, 95, 10);
                                canvas.drawArrow(3, 180, 95, 6);

                                canvas.gameMap.drawExpBar(0xFF9184, 201, 93, canvas.gameMap.heroes[availableIndexes[skillHero]].hp[0], canvas.gameMap.heroes[availableIndexes[skillHero]].maxHp[0]);
                                canvas.gameMap.drawExpBar(0x6FB4EF, 201, 104, canvas.gameMap.heroes[availableIndexes[skillHero]].mp[0], canvas.gameMap.heroes[availableIndexes[skillHero]].maxMp[0]);
                                this.canvas.drawSpriteGroupAt(4, 81, 213);
                                if (this.eventNames != null) {
                                    for (int i = 0; i < this.detailRows; ++i) {
                                        int textColor = i == this.detailCursor ? 16711680 : 0;
                                        this.canvas.drawText(this.eventNames[this.detailScroll + i], 180, i * 24 + 126, 17, textColor);
                                    }
                                    // Up arrow shows when scrolled, and down arrow shows while
                                    // more rows remain below the visible detailRows.
                                    if (this.detailScroll > 0) {
                                        this.canvas.drawArrow(0, 120, 140, 3);
                                    }
                                    if (this.gridItems != null && this.detailScroll < this.gridItems.length - this.detailRows) {
                                        this.canvas.drawArrow(1, 120, 190, 3);
                                    }
                                    textPanel.draw();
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
                switch (this.saveStep) {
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
                switch (this.healState) {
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
                this.canvas.drawSpriteGroup(this.panelPhase, this.panelFrame);
                this.showStatus();
                if (this.panelPhase == 0) {
                    this.advanceFrame();
                    break;
                }
                this.canvas.drawSpriteGroupAt(4, 81, 64);
                this.canvas.drawText("任务奖励", 180, 75, 17, 0);
                this.canvas.drawTextLineList(this.questRewardLines, 180, 99, 17, 0, this.questRewardLines.length);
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

                this.canvas.drawSprite(13, this.equipColumn * 30 + 92, 32, 20);
                this.drawItemList();
                short[] candidate = null;
                short[] equipped = null;
                // candidate stays null when the scrolled index runs past the end of activeList.
                if (this.activeList != null && this.equipColumn + this.equipScroll < this.activeList.length) {
                    candidate = this.activeList[this.equipColumn + this.equipScroll];
                }
                // equipRow 0 compares weapons and any other value compares equippedArmor[hero][equipRow-1].
                // equipped stays null when that slot is empty.
                if (this.equipRow == 0) {
                    if (this.canvas.gameMap.equippedWeapons[availableIndexes[equipHero]][0] >= 0) {
                        equipped = this.canvas.gameMap.equippedWeapons[availableIndexes[equipHero]];
                    }
                } else if (this.canvas.gameMap.equippedArmor[availableIndexes[equipHero]][this.equipRow - 1][0] >= 0) {
                    equipped = this.canvas.gameMap.equippedArmor[availableIndexes[equipHero]][this.equipRow - 1];
                }
                if (this.equipRow == 0) {
                    this.drawStatComparison(candidate, equipped);
                } else {
                    this.drawPetStats(candidate, equipped);
                }
                break;
        }
        this.drawPanel();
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
            while(row < this.weaponBag.length) {
                for(int col = 0; col < this.weaponBag[row].length; ++col) {
                    this.weaponBag[row][col] = input.readShort();
                }
                if (this.weaponBag[row][0] >= 0) {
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
    public final void preparePage(byte page) {
        this.shopStock = this.shopItemIds[page];
        this.shopPrices = this.shopItemPrices[page];
        this.cueBase = 0;
        this.cueCursor = 0;
    }
    /**
     * Same layout as loadFirstTable, reading record 3 into armorBag and counting rows in
     * slotCounts[2].
     */
    public final void loadSecondTable() {
        byte[] data = this.canvas.readRecord(3);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        int row = 0;
        try {
            while(row < this.armorBag.length) {
                for(int col = 0; col < this.armorBag[row].length; ++col) {
                    this.armorBag[row][col] = input.readShort();
                }
                if (this.armorBag[row][0] >= 0) {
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
        short[] entry = this.rollWeaponStats(group, slot, grade);
        // High byte holds the base id and low byte the grade, so the example above packs to 2 |
        // 12<<8 = 3074. The result has five slots, so rollWeaponStats must return at most four values.
        result[0] = (short) (grade | id << 8);
        while(index < entry.length) {
            result[index + 1] = entry[index];
            ++index;
        }
        return result;
    }

    /**
     * Field order must match the record layout: 13 flags, questCounts, activeSlots, then currentErrand. A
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
            for(int j = 0; j < this.questCounts.length; ++j) {
                this.questCounts[j] = input.readByte();
            }
            for(int k = 0; k < this.activeSlots.length; ++k) {
                this.activeSlots[k] = input.readByte();
            }
            this.currentErrand = input.readByte();
            input.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * State 2 spins along pathPoints, state 3 slides the cursor to the fixed centre, and state 4
     * plays out the results one per tick. wheelCountdown is reused as a countdown in every state.
     */
    public final void updateAnimation() {
        switch (this.wheelState) {
            case 2:
                if (this.wheelCountdown > 0) {
                    --this.wheelCountdown;
                    if (this.wheelCountdown == 0) {
                        this.slideTicks = 4;
                        // Grid cells are 35 pixels apart from a 38 pixel margin, so point (2,1)
                        // lands at (108,73). The per-step deltas below then become 0 and
                        // (108-73)/4 = 8.
                        this.slideX = (short)(38 + this.pathPoints[this.frameIndex][0] * 35);
                        this.cursorY = (short)(38 + this.pathPoints[this.frameIndex][1] * 35);
                        centreX = 108;
                        centreY = 108;
                        // slideStepX and slideStepY are used as the X and Y step per tick over
                        // slideTicks = 4 ticks. Integer division can fall short, so state 3 snaps to
                        // centreX/centreY once slideTicks reaches 0.
                        this.slideStepX = (short)((centreX - this.slideX) / this.slideTicks);
                        this.slideStepY = (short)((centreY - this.cursorY) / this.slideTicks);
                        this.wheelState = 3;
                    }
                } else {
                    // spinTick counts ticks within one step, and a step fires when it reaches
                    // spinDelay. Because spinTick is raised before the compare, spinDelay must stay
                    // at least 1 or steps stop firing.
                    ++this.spinTick;
                    if (this.spinTick == this.spinDelay) {
                        this.spinTick = 0;
                        ++this.spinSteps;
                        ++this.frameIndex;
                        // Wraps the frame back to 0 after the last path point.
                        this.frameIndex = (byte)(this.frameIndex > this.pathPoints.length - 1 ? 0 : this.frameIndex);
                        // Reaching spinLength steps starts the five-tick stop countdown handled at
                        // the top of this state.
                        if (this.spinSteps == this.spinLength) {
                            this.wheelCountdown = 5;
                        }
                        // spinDelay shrinks by one per step during the first five steps, which
                        // speeds the spin up. It grows during the last five, which slows it down,
                        // and it holds steady in between.
                        if (this.spinSteps < 5) {
                            this.spinDelayChange = -1;
                        } else if (this.spinSteps > this.spinLength - 5) {
                            this.spinDelayChange = 1;
                        } else {
                            this.spinDelayChange = 0;
                        }
                        this.spinDelay += this.spinDelayChange;
                        drawSelectedDetail();
                    }
                }
                break;
            case 3:
                if (this.wheelCountdown > 0) {
                    --this.wheelCountdown;
                    if (this.wheelCountdown == 0) {
                        // Moves one grid cell down before the result animation starts.
                        this.cursorY = (short)(this.cursorY + 35);
                        this.wheelState = 4;
                        this.wheelCountdown = 5;
                        runStep(0);
                        // Kind 0 uses only row 0 of spriteMotion and animState. Kinds 1 and 2 fill
                        // every row, so spriteMotion needs at least as many rows as animState.
                        switch (this.animKinds[this.frameIndex]) {
                            case 0:
                                this.spriteMotion[0][0] = 360;
                                this.spriteMotion[0][1] = 100;
                                this.spriteMotion[0][2] = 10;
                                this.animState[0][0] = 0;
                                this.animState[0][1] = 0;
                                this.animState[0][2] = 0;
                                break;
                            case 1:
                                for (int i = 0; i < this.animState.length; ++i) {
                                    // Rows are spread 36 pixels apart from x = 18, so row 2 starts
                                    // at 90. Each row starts at y = 360 with a speed from 10 to
                                    // 20.
                                    this.spriteMotion[i][0] = (short)(18 + i * 36);
                                    this.spriteMotion[i][1] = 360;
                                    this.spriteMotion[i][2] = (short)DataTables.randomBetween(10, 20);
                                    this.animState[i][0] = 1;
                                    this.animState[i][1] = 0;
                                    this.animState[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < this.animState.length; ++i) {
                                    this.spriteMotion[i][0] = (short)(18 + i * 36);
                                    this.spriteMotion[i][1] = 360;
                                    this.spriteMotion[i][2] = (short)DataTables.randomBetween(10, 20);
                                    this.animState[i][0] = (byte)DataTables.randomBetween(2, 6);
                                    this.animState[i][1] = 0;
                                    this.animState[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (this.slideTicks > 0) {
                    --this.slideTicks;
                    this.slideX = (short)(this.slideX + this.slideStepX);
                    this.cursorY = (short)(this.cursorY + this.slideStepY);
                } else if (this.slideTicks == 0) {
                    this.slideX = centreX;
                    this.cursorY = centreY;
                    this.wheelCountdown = 5;
                }
                break;
            case 4:
                // Nothing advances while a confirmation is pending. At 4 the step is handed to
                // runStep, which does not decrement here. At 3 and 2 reward messages show, at 1
                // the save sequence begins, and at 0 the spin returns to state 1.
                if (!this.actionPending) {
                    switch (this.wheelCountdown) {
                        case 0:
                            this.wheelState = 1;
                            break;
                        case 1:
                            setStage(5);
                            this.canvas.setGameState(12);
                            // saveStep 1 is the "保存中……" step drawn by render state 5.
                            this.saveStep = 1;
                            this.rewardOrigin = 2;
                            --this.wheelCountdown;
                            break;
                        case 2:
                            --this.wheelCountdown;
                            showRewardMessage(1);
                            break;
                        case 3:
                            --this.wheelCountdown;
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
        result[1] = (short) (stats[0] & 0xFF | slot << 8);
        for (int i = 1; i < stats.length; ++i) {
            result[i + 1] = stats[i];
        }
        return result;
    }

    /**
     * Render the item/companion panel.
     */
    public final void render2() {
        canvas.fillRect(15924943, 0, 0, 360, 360);
        canvas.fillRect(12905611, 0, 335, 360, 25);
        canvas.fillRect(7047511, 0, 334, 360, 1);
        canvas.fillRect(12905611, 0, 332, 360, 2);
        switch (wheelState) {
            case 0: // button grid with icons and labels
                for (int i = 0; i < buttonGrid.length; i++) {
                    if (i == focusIndex) {
                        // A cell sits at column * 100 + 98, row * 35 + 38; column 1, row 2 gives
                        // (198, 108). The focused cell uses panel 13 and the others use panel 14.
                        canvas.drawSprite(13, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38, 20);
                    } else {
                        canvas.drawSprite(14, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38, 20);
                    }
                    // Only tiers 1 and 2 draw an icon; for any other tier the cell shows just its
                    // label.
                    if (getTier((byte) (buttonTypes[i] + rank)) == 1) {
                        drawSprite(buttonTypes[i] + rank, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38);
                    } else if (getTier((byte) (buttonTypes[i] + rank)) == 2) {
                        drawIcon(buttonTypes[i] + rank, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38);
                    }
                    // The label starts 30 pixels right of the icon position.
                    canvas.drawText(equipTypeNames[i], buttonGrid[i][0] * 100 + 98 + 30, buttonGrid[i][1] * 35 + 38, 20, 0);
                }
                canvas.drawMidButton();
                canvas.drawRightButton();
                break;
            case 1:
                drawHeader();
                drawGridCells();
                textPanel.draw();
                canvas.drawMidButton();
                canvas.drawRightButton();
                // Drawn after the grid and soft keys so the dialog overlays them.
                if (actionPending) {
                    switch (popupStep) {
                        case 0: // confirmation dialog
                            canvas.drawConfirmDialog();
                            canvas.drawText(message, 180, 103, 17, 0);
                            canvas.drawText("\u786e\u5b9a\u5f00\u59cb\u5417\uff1f", 180, 127, 17, 0);
                            break;
                        case 1: // progress
                            canvas.drawSpriteGroupAt(6, 40, 100);
                            advanceAnim(200);
                            canvas.drawText(message, 180, 103, 17, 0);
                            break;
                    }
                }
                break;
            case 2:
                drawHeader();
                drawGridCells();
                textPanel.draw();
                break;
            case 3:
                drawHeader();
                drawGridCells();
                textPanel.draw();
                canvas.drawSprite(14, slideX + 60, cursorY, 20);
                drawEntry(frameIndex, slideX + 60, cursorY);
                break;
            case 4: {
                // Alternates 0 and 1 on successive frames, so the layers switch between
                // buffValues[0] and buffValues[1]; buffValues needs at least two rows.
                int phase = canvas.frameCount % 2;
                canvas.graphics.setColor(12451014);
                canvas.graphics.fillRect(0, 0, 360, 360);

                // ---- 4 decorative layers ----
                canvas.drawLayer(image, 180, 180, 40, 0, buffValues[phase]);
                canvas.drawLayer(image, 180, 180, 24, 1, buffValues[phase]);
                canvas.drawLayer(image, 180, 180, 36, 2, buffValues[phase]);
                canvas.drawLayer(image, 180, 180, 20, 3, buffValues[phase]);

                // Kinds other than 0, 1 and 2 draw only the background layers and the entry below.
                switch (animKinds[frameIndex]) {
                    case 0:
                        // kind 0 = one sprite scrolling left, wrapping to the right edge
                        drawPetSprites(animFrames[animState[0][0]][animState[0][1]][0],
                                spriteMotion[0][0],
                                spriteMotion[0][1]);
                        advanceAnimation(0);
                        // Scrolls left by the speed in [2] each frame. With x starting at 360 and
                        // speed 5, x first drops below -150 after 103 frames (at -155) and then
                        // wraps back to 360.
                        spriteMotion[0][0] -= spriteMotion[0][2];
                        if (spriteMotion[0][0] < -150) {
                            spriteMotion[0][0] = 360;
                        }
                        break;
                    case 1:
                        // kind 1 = sprites rising, new random speed on wrap
                        for (int i = 0; i < animState.length; i++) {
                            drawPetSprites(animFrames[animState[i][0]][animState[i][1]][0],
                                    spriteMotion[i][0],
                                    spriteMotion[i][1]);
                            advanceAnimation(i);
                            spriteMotion[i][1] -= spriteMotion[i][2];
                            if (spriteMotion[i][1] < -60) {
                                spriteMotion[i][1] = 360;
                                // Each sprite that wraps gets a fresh rise speed between 10 and
                                // 20, so sprites drift out of step with each other.
                                spriteMotion[i][2] = (short) DataTables.randomBetween(10, 20);
                            }
                        }
                        break;
                    case 2:
                        // kind 2 = same as kind 1, but also picks a new animation row on wrap
                        for (int i = 0; i < animState.length; i++) {
                            drawPetSprites(animFrames[animState[i][0]][animState[i][1]][0],
                                    spriteMotion[i][0],
                                    spriteMotion[i][1]);
                            advanceAnimation(i);
                            spriteMotion[i][1] -= spriteMotion[i][2];
                            if (spriteMotion[i][1] < -60) {
                                spriteMotion[i][1] = 360;
                                spriteMotion[i][2] = (short) DataTables.randomBetween(10, 20);
                                // The new row is used directly as the first index into animFrames,
                                // so animFrames must hold rows up to 6.
                                animState[i][0] = (byte) DataTables.randomBetween(2, 6);
                            }
                        }
                        break;
                }

                // Sits 30 pixels lower than the same entry in state 3.
                canvas.drawSprite(14, slideX + 60, cursorY + 30, 20);
                drawEntry(frameIndex, slideX + 60, cursorY + 30);

                // ---- confirmation ----
                if (actionPending) {
                    canvas.drawConfirmDialog();
                    canvas.drawText(message, 180, 103, 17, 0);
                    canvas.drawText("\u73b0\u5728\u6e05\u7406\u5417\uff1f", 180, 127, 17, 0);
                }
                break;
            }
        }
    }
}
