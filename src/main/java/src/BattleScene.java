/*
 * Runs both the overworld party layer and the side-view battle. It loads hero, monster, chest,
 * door and effect graphics through DataTables, keeps each hero's persistent level and stats, and
 * spawns battle Fighters from pendingEnemies, pendingBosses or the arena challenge tables. Each
 * battle copies hero stats into the two playerUnits and resolves hits between units and effects
 * every tick. On victory or escape it writes the units' stats back to the heroes and pays out
 * experience, gold and drops. Loaders must run in order: resetProgress before initHeroes,
 * setEncounterPool before loadMonsterTypes, and loadRoles, createUnits and loadMonsterTypes before
 * enterBattle or enterArena.
 */
package src;

import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.util.Vector;

public final class BattleScene {
    /**
     * True while the charge gauge runs. startCombo sets it. It is cleared on release
     * (handleMagicAttack), when tickCombo finds the MP short or the leader off the ground, and on
     * victory or escape.
     */
    boolean comboActive;
    /**
     * Last 0-99 roll, kept by rollDrop and by the chest quality roll in pickupChests.
     */
    private int rollResult;
    /**
     * Set when a chest's contents did not fit in the bag; pickupChests does nothing while it is
     * true.
     */
    boolean itemTaken;
    // Set on the map by select, to talk to or enter what the leader faces; the stage clears it.
    boolean running;
    /**
     * True while a tutorial script runs. The input methods then ignore keys, and checkSkillCost
     * and consumeSkillMp skip MP.
     */
    boolean paused;
    /**
     * On such a stage, touching a map enemy that has a message index opens that message
     * (checkEnemyHits).
     */
    boolean bossStage;
    /**
     * Charge gauge step used by tickCombo and drawPanel: 0 is startup, 1 is filling toward the
     * next level, 2 means a level was just reached, 3 means finished.
     */
    byte comboPhase;
    byte moveDirY;
    byte moveDirX;
    /**
     * One bit per tutorial script id, set when runScript reaches the script's end; triggerTutorial
     * never restarts a script whose bit is set.
     */
    byte clearedMask;
    /**
     * Set by script opcode 8 from the instruction's second value.
     */
    byte hintIndex;
    /**
     * Ticks spent in the current comboPhase; in phase 1 it also sets the gauge fill width in
     * drawPanel.
     */
    private byte comboTicks;
    /**
     * Charge level reached so far, 0 before the first; it becomes the skill level handed to
     * setState and consumeSkillMp.
     */
    private byte comboLevel;
    /**
     * Highest charge level allowed, taken from the learned bits in skillBits[0]; see startCombo.
     */
    private byte comboMax;
    private byte animFrame;
    /**
     * While roleEngaged is set, only the player unit whose groupId equals this value keeps
     * updating in updateBattle.
     */
    byte targetMode;
    /**
     * Index into enemies of the map enemy that started the current battle, used again on victory
     * and on escape.
     */
    byte mapEnemyIndex;
    /**
     * Ticks left to show the skill name; showSkillName sets 10 and drawSkillName counts down.
     */
    byte skillNameTimer;
    /**
     * Level per hero, starting at 1; addExp and levelUp keep it at most 50.
     */
    byte[] levelByRole;
    /**
     * Growth per level band, row (level - 1) / 10, so levels 2-10 use row 0 and level 50 uses row
     * 4. Column 0 is HP and 1 is MP. Column 2 goes to attack and agility each level. Columns 3-5
     * and 6-8 are chosen through roleStats, and column 9 goes to defence and speed every tenth
     * level.
     */
    byte[][] levelGrowth;
    /**
     * Experience carried toward the next level per hero; addExp subtracts expNeeded at each
     * level-up.
     */
    int[] expByRole;
    Image extraImage;
    Image panelImage;
    /**
     * Gold summed over all defeated monsters of the last won battle, paid at once by addGold.
     */
    int goldReward;
    /**
     * Centre distances from the last overlapsRect or overlapsRectWithZ call; overlapDz comes only
     * from the latter.
     */
    private int overlapDx;
    private int overlapDy;
    private int overlapDz;
    private Image jiqiImage;
    /**
     * One weapon record per hero; element 0 is -1 when no weapon is equipped (set by
     * resetProgress).
     */
    short[][] equippedWeapons;
    /**
     * Per hero, four armour records of nine shorts each; element 0 is -1 for an empty slot.
     */
    short[][][] equippedArmor;
    /**
     * Skill data per group and charge level; [group][level - 1][1] is the MP cost read by
     * checkSkillCost and consumeSkillMp.
     */
    byte[][][] skillTable;
    /**
     * True when the current battle began by touching a map enemy. Only such battles can be fled,
     * and that enemy is put to sleep or delayed afterwards.
     */
    boolean fromMapEnemy;
    /**
     * Set by setReady. It blocks input, stops enemies, bosses and buffs, and leaves only the unit
     * picked by targetMode running.
     */
    boolean roleEngaged;
    short itemPopupX;
    /**
     * The four persistent party members on the map. Between battles they also hold each hero's
     * stats, which enterBattle copies into playerUnits and which victory or escape copies back.
     */
    PlayerSprite[] heroes;
    /**
     * Map enemies and NPCs built by loadEnemies from the stage's spawn table.
     */
    PlayerActor[] enemies;
    TurnSprite[] chests;
    Actor[] doors;
    /**
     * The two battle fighters. Slot k plays hero heroSlots[k]; a slot whose heroSlots entry is
     * below 0 stays unused.
     */
    Fighter[] playerUnits;
    /**
     * Pool of ordinary battle foes. allocEnemyUnit reuses any unit whose mode is 0 and grows the
     * array when none is free.
     */
    Fighter[] enemyUnits;
    /**
     * Fixed pool of three boss fighters; allocBossUnit never grows it.
     */
    Fighter[] bossUnits;
    Fighter lastAttacker;
    /**
     * Pool of effect objects, grown one at a time by allocEffectUnit.
     */
    MapObject[] effectUnits;
    /**
     * Row of jiqiAnim that the gauge animation plays; tickCombo sets it and resets animStep and
     * animTick.
     */
    private byte animState;
    Image[] effectImages;
    Image frameImage;
    /**
     * Monster types available on this map. After loadMonsterTypes it is the same array as
     * encounterTypes, and the monster* arrays below are parallel to it, so index i of each belongs
     * to monsterTypes[i].
     */
    byte[] monsterTypes;
    Image[][] monsterImages;
    short[][][] monsterShapes;
    short[][][] monsterOffsets;
    short[][][] monsterMeta;
    short[][][][] monsterFrames;
    byte[][][][] monsterFlags;
    byte[][][][] monsterShadows;
    byte[][][][] monsterOverlays;
    short[][][] monsterSkills;
    /**
     * Shadow and overlay tables are picked per hero or monster type through
     * stageRoleTable[type][1].
     */
    byte[][][][] overlayTables;
    byte[][][][] shadowTables;
    /**
     * Types and percent weights for random map encounters, set together by setEncounterPool and
     * walked in parallel by updateMap.
     */
    byte[] encounterTypes;
    byte[] encounterWeights;
    /**
     * Monster types for the next enterBattle; onEnemyDefeated reads them again to pay experience,
     * gold and drops.
     */
    byte[] pendingEnemies;
    byte[] pendingBosses;
    private short[][] jiqiShapes;
    private short[][][] jiqiFrames;
    private byte[][][] jiqiAnim;
    private byte animStep;
    private byte animTick;
    short[][] effectShapes;
    /**
     * Experience each hero needs for its next level, from recalcExpNeeded.
     */
    short[] expNeeded;
    /**
     * Stat row per monster type, passed to setStats. Column 7 is the monster's level, 8 its base
     * experience, and 9 and 10 its gold range. Row 31 serves summoned clones.
     */
    short[][] monsterStats;
    /**
     * Points at roleOrder after loadRoles; index i of each role* array belongs to hero
     * activeRoles[i].
     */
    private byte[] activeRoles;
    Image[][] roleImages;
    short[][][] roleShapes;
    short[][][] roleOffsets;
    short[][][] roleMeta;
    short[][][][] roleFrames;
    byte[][][][] roleFlags;
    byte[][][][] roleShadows;
    byte[][][][] roleOverlays;
    short[][] skillShapes;
    short[][][] skillFrames;
    byte[][][] skillFlags;
    /**
     * keyHeldB is the focus flag from setFocus. keyHeldA copies it one step behind, so
     * updateKeyHeld can spot the tick on which focus turns on.
     */
    boolean keyHeldA;
    boolean keyHeldB;
    /**
     * Point one tile above the focused map enemy, centred on its box.
     */
    short focusX;
    short focusY;
    /**
     * The running tutorial script, the index of its current instruction (-1 before the first) and
     * the ticks left in a timed wait.
     */
    private byte scriptId;
    private byte scriptPos;
    private byte scriptWait;
    /**
     * Set by script opcode 6; cleared when a script ends or a battle starts.
     */
    boolean scriptRunning;
    /**
     * Set by script opcode 8; cleared by startScript and at the script's end.
     */
    boolean scriptPaused;
    /**
     * Ticks the chat lines stay on screen; pushChatLine sets 30 and drawPanel counts down.
     */
    private byte textTimer;
    private short[][] effectOffsets;
    short[][][] effectFrames;
    byte[][][] effectSeqs;
    /**
     * True for a challenge fight started by enterArena; escape and victory then take their own
     * paths.
     */
    boolean arenaBattle;
    short[][] uiShapes;
    short[][][] uiFrames;
    byte[][][] uiSeqs;
    private Image[] panelImages;
    private short[][] panelShapes;
    private short[][][] panelFrames;
    short[][] iconShapes;
    short[][][] iconFrames;
    byte[][][] iconSeqs;
    /**
     * Drops granted in the current payout; onEnemyDefeated stops rolling once two are granted.
     */
    private byte itemsGranted;
    private Image skillsNameImage;
    private short[][] skillsNameShapes;
    private short[][][] skillsNameFrames;
    /**
     * Frame group of skillsNameFrames that drawSkillName shows.
     */
    private byte skillNameIndex;
    short itemPopupY;
    short itemPopupId;
    /**
     * 0 while the popup moves to its unit, 1 while it holds there.
     */
    short itemPopupPhase;
    /**
     * Ticks left in the hold phase; drawUnits blinks the popup during the last ten.
     */
    private short popupHoldTicks;
    boolean itemPopupActive;
    /**
     * Index into playerUnits that the popup travels to.
     */
    byte itemPopupTarget;
    byte actionSub;
    /**
     * One bit per hero. Only bit 0 is set at start, so only hero 0 begins active.
     */
    byte unlockedHeroes = 1;
    /**
     * Learned-skill bits per group, read by hasLearnedSkill. Bits 0-3 of group 0 allow charge
     * levels 1-4 and tutorials 2-5; the value 15 sets all four.
     */
    byte[] skillBits = {15, 31, 1, 1};
    /**
     * Hero index in each of the two battle slots, -1 for empty; at start hero 0 fights alone.
     */
    byte[] heroSlots = {0, -1};
    /**
     * Names indexed by a fighter's groupId. There are 31 entries, so drawUnits shows names only
     * for groupId below 31.
     */
    final String[] heroNames = {"\u5b59\u609f\u7a7a", "\u5510\u4e09\u85cf", "\u732a\u516b\u6212", "\u6c99\u609f\u51c0",
            "\u6697\u9ed1\u55bd\u7f57", "\u9752\u82b1\u86c7", "\u72ec\u89d2\u602a", "\u72d7\u718a\u602a",
            "\u79c3\u9e6b\u602a", "\u767d\u9aa8\u602a", "\u706b\u7403\u602a", "\u9ca8\u9c7c\u602a",
            "\u9ed1\u98ce\u602a", "\u767d\u9aa8\u7cbe", "\u7ea2\u5b69\u513f", "\u7075\u611f\u5927\u738b",
            "\u9ec4\u98ce\u602a", "\u4ea1\u7075\u5934\u9aa8", "\u6697\u9ed1\u5996\u7cbe", "\u71c3\u70e7\u6218\u8f66",
            "\u98df\u4eba\u9c7c", "\u4e94\u6bd2\u86c7", "\u7eff\u4ed9\u86c7", "\u7f8e\u5973\u86c7",
            "\u68ee\u6797\u5996\u7cbe", "\u6c99\u6f20\u5996\u7cbe", "\u6d1e\u7a74\u5996\u7cbe",
            "\u70c8\u7130\u5996\u7cbe", "\u6df1\u6c34\u5996\u7cbe", "\u9633\u708e\u5934\u9aa8",
            "\u6028\u5ff5\u5934\u9aa8"};
    /**
     * One row per hero. levelUp reads columns 2 and 3 (plus 3) to pick the attack and agility
     * columns of levelGrowth every tenth level, and columns 4 and 5 (plus 6) to pick the defence
     * and speed columns each level.
     */
    private byte[][] roleStats = {{1, 1, 2, 0, 2, 1}, {0, 2, 0, 2, 1, 0}, {2, 0, 1, 0, 0, 2}, {1, 1, 1, 2, 0, 1}};
    byte[][] battleTable = {{-8, -4, 0, 0, 0, 0}, {-8, 0, 20, -6, 0, 0}, {0, 0, 60, -6, 0, 0}, {-8, -2, 0, 0, 0, 0},
            {-10, 0, 12, -6, 0, 0}, {-20, 0, 16, -6, 0, 0}, {-2, 0, 10, -7, 0, 0}};
    /**
     * One row per image set. The first array lists image numbers under /role/, the second one
     * palette per image: -1 for none, or -n for /data/c n .data. Row 4 loads 40.png with palette
     * c40, then 41.png and 43.png as they are.
     */
    private byte[][][] frameTable = {{{0, 1}, {-1, -1}}, {{10}, {-1}}, {{20, 21}, {-1, -1}}, {{30}, {-1}},
            {{40, 41, 43}, {-40, -1, -1}}, {{50, 51}, {-1, -1}}, {{40, 41, 44}, {-1, -1, -1}},
            {{40, 42, 45}, {-41, -1, -1}}, {{40, 42, 46}, {-42, -1, -1}}, {{40, 42, 47}, {-43, -1, -1}},
            {{40, 42, 48}, {-44, -1, -1}}, {{40, 42, 49}, {-45, -1, -1}}, {{60}, {-1}}, {{70}, {-1}}, {{80}, {-1}},
            {{90}, {-1}}, {{100}, {-1}}, {{110}, {-110}}, {{120}, {-120}}, {{121}, {-1}}, {{50, 51}, {-50, -1}},
            {{50, 51}, {-51, -1}}, {{50, 51}, {-52, -1}}, {{110}, {-111}}, {{110}, {-1}}, {{120}, {-121}},
            {{120}, {-1}}, {{120}, {-122}}, {{120}, {-123}}, {{120}, {-124}}, {{10}, {-10}}, {{20, 21}, {-20, -1}},
            {{30}, {-30}}, {{122}, {-1}}};
    /**
     * frameTable row for each monster type, and also the key for sharing graphics:
     * loadMonsterTypes reuses loaded data between two types with the same value.
     */
    private byte[] dropTypeMap = {0, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 33, 20, 21, 22, 25,
            26, 27, 28, 29, 23, 24};
    /**
     * One row per hero or monster type: [0] is the /data/r file number, [1] the shadow and overlay
     * table, [2] the monsterSkillData row, and [3] and [4] the last two arguments to setup.
     */
    final byte[][] stageRoleTable = {{0, 0, 0, 12, 6}, {1, 1, 12, 8, 4}, {2, 2, 11, 8, 4}, {3, 3, 13, 8, 4}, {4, 4, 0, 6, 3},
            {5, 5, 1, 0, 0}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3},
            {4, 4, 0, 6, 3}, {6, 6, 2, 6, 3}, {7, 7, 3, 6, 3}, {8, 8, 4, 20, 10}, {9, 9, 5, 10, 5}, {10, 10, 6, 6, 3},
            {11, 11, 7, 6, 3}, {12, 12, 8, 6, 3}, {13, 13, 9, 2, 1}, {14, 14, 10, 10, 5}, {5, 5, 1, 0, 0},
            {5, 5, 1, 0, 0}, {5, 5, 1, 0, 0}, {12, 12, 8, 6, 3}, {12, 12, 8, 6, 3}, {12, 12, 8, 6, 3},
            {12, 12, 8, 6, 3}, {12, 12, 8, 6, 3}, {11, 11, 7, 6, 3}, {11, 11, 7, 6, 3}};
    /**
     * Starting stats per hero, loaded with loadStats. Column 7 is the starting level, so
     * initHeroes takes hero 0 to 50, hero 2 to 15 and hero 3 to 20.
     */
    final short[][] heroBaseStats = {{300, 300, 20, 0, 0, 0, 10, 50, 10, 10, 20}, {200, 400, 0, 20, 0, 0, 5, 1, 10, 10, 20},
            {400, 200, 10, 0, 0, 10, 5, 15, 10, 10, 20}, {300, 300, 10, 20, 0, 0, 5, 20, 10, 10, 20}};
    /**
     * frameTable row per hero, used by loadRoles.
     */
    private byte[] roleImageIndex = {0, 1, 2, 3};
    /**
     * Battle skill data per hero, handed to setup; entry 0 is empty.
     */
    final short[][][] heroSkillData = {new short[0][],
            {{30, 5, 0, 40, 25, 60, 0, 0, 0, 0, 40, 50, 50}, {30, 0, 10, 70, 16, 0}, {30, 1, 0, 1000, 1000, 30},
            {30, 2, 0, 1000, 1000, 600}, {30, 3, 0, 1000, 1000, 600}, {30, 4, 0, 1000, 1000, 100},
            {30, 5, 0, 1000, 1000, 400}, {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{85, 5, 10, 0, 0, 50, 0, 30, 0, 20, 10, 50, 50}, {30, 0, 40, 120, 16, 0}, {30, 1, 0, 1000, 1000, 750},
            {30, 2, 40, 130, 16, 0}, {30, 3, 0, 1000, 1000, 400}, {30, 4, 40, 120, 16, 0}, new short[0], {10},
            {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{75, 5, 0, 10, 10, 20, 30, 35, 0, 15, 10, 50, 50}, {30, 0, 10, 70, 16, 0}, {30, 1, 0, 360, 360, 50},
            {30, 2, 0, 50, 10, 50}, {30, 3, 0, 1000, 1000, 600}, {30, 4, 0, 1000, 1000, 200}, new short[0], {10},
            {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}}};
    /**
     * Skill data per monster, chosen through stageRoleTable[type][2].
     */
    private short[][][] monsterSkillData = {{{40, 10, 30, 0, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, new short[0],
            new short[0], new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
            {30, 50, 16}},
            {{80, 20, 0, 0, 0, 60, 40, 0, 0, 0, 0, 50, 50}, {1, 0, 10, 130, 8, 0}, {1, 1, 0, 1000, 1000, 0},
            new short[0], new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
            {30, 50, 16}},
            {{40, 10, 30, 0, 20, 40, 40, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 10, 70, 8, 0},
            {30, 2, 10, 70, 8, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
            {30, 50, 16}},
            {{60, 10, 10, 0, 20, 50, 20, 15, 15, 0, 0, 50, 50}, {30, 0, 80, 360, 8, 0}, {30, 1, 0, 1000, 1000, 200},
            {30, 2, 0, 1000, 1000, 200}, {30, 3, 0, 1000, 1000, 200}, new short[0], new short[0], {10}, {30, 50, 8},
            {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{70, 5, 10, 0, 15, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 40, 100, 8, 0}, {30, 1, 0, 360, 8, 100},
            {30, 2, 35, 135, 8, 100}, {30, 3, 0, 360, 360, 200}, new short[0], new short[0], {10}, {30, 50, 8},
            {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{70, 5, 10, 5, 10, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 10, 100, 8, 0}, {30, 1, 0, 360, 8, 0},
            {30, 2, 120, 360, 8, 0}, {30, 3, 0, 360, 360, 200}, new short[0], new short[0], {10}, {30, 50, 8},
            {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{70, 5, 10, 5, 10, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 30, 90, 8, 0}, {30, 1, 50, 360, 8, 0},
            {30, 2, 0, 360, 360, 100}, {30, 3, 0, 360, 360, 200}, new short[0], new short[0], {10}, {30, 50, 8},
            {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{50, 10, 30, 0, 10, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 0, 100, 8, 0}, new short[0], new short[0],
            new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{60, 10, 0, 10, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 100, 360, 8, 0}, new short[0], new short[0],
            new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{50, 10, 30, 0, 10, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 50, 360, 8, 0}, new short[0], new short[0],
            new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{40, 10, 30, 0, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 0, 30, 8, 0}, new short[0], new short[0],
            new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
            {{60, 10, 10, 0, 20, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 38, 126, 8, 0}, {30, 2, 38, 126, 8, 0},
            {30, 4, 38, 126, 8, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30},
            {30}, {30, 50, 16}},
            {{75, 5, 0, 10, 10, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 0, 1000, 1000, 50},
            {30, 4, 0, 1000, 1000, 100}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30},
            {30}, {30, 50, 16}},
            {{75, 5, 0, 10, 10, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 0, 360, 360, 0},
            {30, 2, 0, 80, 20, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
            {30, 50, 16}}};
    /**
     * Map sprite per NPC kind: [0] is the /data/n file number, [1] the npcImages row, and [2] and
     * [3] the box width and height. Rows 22-25 are the heroes.
     */
    final byte[][] npcSprites = {{0, 0, 24, 24}, {1, 1, 24, 24}, {2, 2, 48, 24}, {3, 3, 24, 24}, {4, 4, 24, 24}, {4, 5, 24, 24},
            {6, 6, 24, 24}, {6, 7, 24, 24}, {8, 8, 24, 24}, {8, 9, 24, 24}, {10, 10, 24, 24}, {10, 11, 24, 24},
            {12, 12, 24, 24}, {13, 13, 24, 24}, {14, 14, 24, 24}, {15, 15, 24, 24}, {16, 16, 24, 24}, {17, 17, 24, 24},
            {18, 18, 24, 24}, {19, 19, 24, 24}, {20, 20, 24, 24}, {21, 21, 24, 24}, {22, 22, 24, 24}, {23, 23, 24, 24},
            {24, 24, 24, 24}, {25, 25, 24, 24}, {26, 26, 24, 24}, {27, 27, 24, 24}, {18, 28, 24, 24}, {29, 29, 24, 24}};
    /**
     * Image numbers for /role/n<k>.png; rows 22-25 add image 100 as a second sheet.
     */
    final byte[][] npcImages = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16},
            {17}, {18}, {19}, {20}, {21}, {22, 100}, {23, 100}, {24, 100}, {25, 100}, {26}, {27}, {28}, {29}};
    final short[] buffDurations = {100, 100, 100, 400, 300, 600, 100, 50};
    /**
     * Pairs of {item, percent} read by pickDrop, one row per index.
     */
    private byte[][] dropChances = {{7, 100}, {0, 20}, {0, 30}, {2, 30}, {1, 10}, {0, 10}, {0, 50}, {2, 20}, {2, 50}, {1, 50},
            {0, 50}, {2, 50}};
    final byte[][] scriptedGroups = {{4, 4, 4}, {7, 7, 7}, {22, 22}, {17, 17, 17}, {19, 19, 19}, {30, 30, 30}};
    final byte[][] scriptedBosses = {{12}, {2}, {16}, {13}, {14}, {15}};
    private byte[] roleOrder = {0, 1, 2, 3};
    /**
     * Shared result buffer of computeOverlapBox. Each call overwrites it, so a caller must use the
     * values before the next call.
     */
    private int[] tmpRect = new int[4];
    /**
     * Foes still standing in the current battle, counted from the spawn lists; onEnemyDefeated
     * ends the battle when it reaches 0.
     */
    private byte enemiesLeft = 0;
    /**
     * Colours for enemy health bars in drawUnits: entries 0-3 are the four bar rows, 4 the
     * background and 5 the outer frame.
     */
    final int[] palette = {42077, 10612893, 42077, 5883392, 9438977, 1976107};
    /**
     * Drop table per monster type as pairs of {item code, percent}, rolled by rollDrop and decoded
     * by grantDrop. Row 2 always yields item 22. A row whose percents sum to 5 gives nothing 95
     * times in 100.
     */
    private byte[][] dropTables = {new byte[0], new byte[0], {22, 100}, new byte[0], {-74, 4, -89, 4, -104, 4, -119, 4},
            {-2, 4, -17, 4, -62, 4, -77, 4, -92, 4, -107, 4, 6, 5},
            {12, 1, 17, 1, 32, 3, -77, 3, 37, 3, -92, 3, 42, 3, -107, 3, 47, 3},
            {31, 4, -61, 4, 36, 4, -76, 4, 41, 4, -91, 4, 46, 4, -106, 4},
            {-64, 1, -79, 3, -94, 3, -110, 3, -109, 3, 0, 10}, {-67, 1, -82, 2, -97, 2, -112, 1, 1, 5},
            {-70, 1, -85, 2, -100, 1, -115, 2, 1, 10},
            {35, 2, 40, 2, 45, 2, 50, 2, -73, 2, -88, 2, -103, 2, -118, 2, 2, 5},
            {-3, 20, -18, 20, -63, 15, -78, 15, -93, 15, -108, 15},
            {-9, 15, -24, 15, -39, 15, -54, 15, -69, 10, -84, 10, -99, 10, -114, 10},
            {-12, 5, -27, 5, -42, 5, -57, 5, -72, 20, -87, 20, -102, 20, -117, 20},
            {-15, 15, -30, 15, -45, 15, -60, 15, -75, 10, -90, 10, -105, 10, -120, 10},
            {-6, 20, -21, 20, -36, 20, -66, 10, -81, 10, -96, 10, -111, 10}, {-8, 1, -23, 1, -38, 1, -53, 2},
            {-14, 1, -29, 1, -44, 1, -59, 2}, {-71, 1, -86, 2, -101, 2, -116, 2}, {-73, 1, -88, 1, -103, 1, -118, 1},
            {-4, 1, -19, 1, -64, 1, -79, 1, -94, 1, -109, 1, 6, 5},
            {-5, 2, -20, 2, -35, 2, -65, 2, -80, 2, -95, 2, -110, 2}, {-68, 1, -83, 1, -98, 1, -113, 1},
            {11, 4, -1, 4, 16, 4, -16, 4}, {12, 3, -4, 3, 17, 3, -19, 3, 22, 3, -34, 3, 3, 10},
            {13, 2, -7, 1, 18, 2, -22, 1, 23, 2, -37, 1, 28, 2, -52, 3, 9, 5},
            {14, 2, -10, 1, 19, 2, -25, 1, 24, 2, -40, 1, 29, 3, -55, 1, 4, 5},
            {15, 2, 20, 2, 25, 2, 30, 2, -13, 2, -28, 2, -43, 2, -58, 2, 5, 5}, {-26, 1, -56, 1, 8, 5},
            {-14, 1, -44, 1, 7, 5}};
    /**
     * Experience earned per battle slot in the last won battle; the result screen reads it.
     */
    int[] expCounters = {0, 0};
    /**
     * Tutorial scripts, one instruction per row with the opcode first. 0 and 1 place a player or
     * enemy unit, 2 starts a charge, 3 waits, 4 shows a message line, 5 moves enemies toward lower
     * x, 6 sets scriptRunning, 7 empties enemy HP, 8 pauses with a hint and 9 shows a notice.
     */
    private short[][][] scriptTable = {{{6}, {0, 0, 120, 220, 1}, {1, 0, 180, 210, -1}, {1, 1, 200, 220, -1},
            {1, 2, 180, 240, -1}, {3, 5}, {4, 0}, {8, 1}, {2, 1}, {3, 50}, {5, -1, 220}, {2, 2}, {3, 50}, {5, -1, 280},
            {2, 3}, {3, 50}, {2, 4}, {3, 10}, {7}}, {{3, 5}, {9, 2}, {9, 8}}, {{3, 5}, {9, 3}, {8, 1}, {2, 1}, {3, 30}},
            {{3, 5}, {9, 4}, {8, 1}, {2, 2}, {3, 30}}, {{3, 5}, {9, 5}, {8, 1}, {2, 3}, {3, 30}},
            {{3, 5}, {9, 6}, {8, 1}, {2, 4}, {3, 30}}, {{9, 7}}};
    /**
     * Lines shown by script opcodes 4 and 9, indexed by the instruction's second value.
     */
    final String[] messages = {"\u7334\u5b50\uff1a\u770b\u6211\u7684\u5389\u5bb3\uff01", "\u81ea\u52a8\u6f14\u793a",
            "#2\u4e0a\uff0c\u4e0b\uff0c\u5de6\uff0c\u53f3#0\u952e\u79fb\u52a8\uff0c#25#0\u952e\u653b\u51fb\uff0c#2\u6309\u4f4f5\u952e#0\u84c4\u529b\u3002",
            "\u6309\u4f4f5\u952e\u84c4\u529b\u52301\u6bb5\u4f7f\u7528\u6280\u80fd#2\u767e\u88c2\u68cd#0\u3002",
            "\u6309\u4f4f5\u952e\u84c4\u529b\u52302\u6bb5\u4f7f\u7528\u6280\u80fd#2\u5347\u5929\u68cd#0\u3002",
            "\u6309\u4f4f5\u952e\u84c4\u529b\u52303\u6bb5\u4f7f\u7528\u6280\u80fd#2\u75be\u7a81\u731b\u8fdb#0\u3002",
            "\u6309\u4f4f5\u952e\u84c4\u529b\u52304\u6bb5\u4f7f\u7528\u6280\u80fd#2\u6a2a\u626b\u5343\u519b#0\u3002",
            "#2\u53f3\u8f6f\u952e#0\u9009\u62e9#2\u4eba\u7269\u5c5e\u6027#0\u53ef\u4ee5\u8fdb\u884c\u88c5\u5907\u3002",
            "#2\u5de6\u8f6f\u952e#0\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\uff0c#2\u53f3\u8f6f\u952e#0\u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002"};
    /**
     * Two chat lines, [0] the newest; drawPanel draws [0] lowest.
     */
    private String[] chatLines = {"", ""};
    GameCanvas game;
    AiController aiController;
    /**
     * Map sprites ordered by baseY, walked by updateActors.
     */
    Vector actorQueue;
    /**
     * Active battle units ordered by baseY, then by sortOrder, walked by drawUnits.
     */
    Vector renderQueue;

    /**
     * Creates the AI controller and the empty queues; every pool and all graphics come later from
     * the load and create methods.
     */
    public BattleScene(GameCanvas game) {
        this.game = game;
        this.aiController = new AiController(game);
        this.actorQueue = new Vector();
        this.renderQueue = new Vector();
    }

    /**
     * Moves the used item's popup toward player unit itemPopupTarget, 20 px per tick in x and 10 in y,
     * without overshooting. For example, x 0 to 50 goes 20, 40, 50. Once on target it holds for 30
     * ticks.
     */
    private void updateItemPopup() {
        if (this.itemPopupActive) {
            // The target height is the unit's screen-space top: baseY minus jump height (originY)
            // minus popupHeight.
            short targetY = (short) (this.playerUnits[this.itemPopupTarget].baseY - this.playerUnits[this.itemPopupTarget].originY - this.playerUnits[this.itemPopupTarget].popupHeight);
            switch (this.itemPopupPhase) {
                case 0:
                    if (this.itemPopupX < this.playerUnits[this.itemPopupTarget].originX) {
                        this.itemPopupX += 20;
                        this.itemPopupX = this.itemPopupX > this.playerUnits[this.itemPopupTarget].originX ? this.playerUnits[this.itemPopupTarget].originX : this.itemPopupX;
                    } else if (this.itemPopupX > this.playerUnits[this.itemPopupTarget].originX) {
                        this.itemPopupX -= 20;
                        this.itemPopupX = this.itemPopupX < this.playerUnits[this.itemPopupTarget].originX ? this.playerUnits[this.itemPopupTarget].originX : this.itemPopupX;
                    }
                    if (this.itemPopupY < targetY) {
                        this.itemPopupY += 10;
                        this.itemPopupY = this.itemPopupY > targetY ? targetY : this.itemPopupY;
                    } else if (this.itemPopupY > targetY) {
                        this.itemPopupY -= 10;
                        this.itemPopupY = this.itemPopupY < targetY ? targetY : this.itemPopupY;
                    }
                    // Phase 1 starts only when both axes sit exactly on target, which the clamps
                    // above reach within a few ticks.
                    if (this.itemPopupX == this.playerUnits[this.itemPopupTarget].originX && this.itemPopupY == targetY) {
                        this.itemPopupPhase = 1;
                        this.popupHoldTicks = 30;
                    }
                    break;
                case 1:
                    // In the hold phase the popup is pinned to the unit on every tick, so it
                    // follows a unit that moves.
                    this.itemPopupX = this.playerUnits[this.itemPopupTarget].originX;
                    this.itemPopupY = targetY;
                    if (--this.popupHoldTicks == 0) {
                        this.itemPopupActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends a charge. If at least one level was reached and the fighter is on the ground, it resets
     * the fighter's state, enters skill state 5 at comboLevel and charges that level's MP.
     * Otherwise a fighter whose weight is 17 drops back to state 0. In comboPhase 0 only the flag
     * is cleared.
     */
    private void handleMagicAttack(Fighter fighter) {
        if (this.comboActive) {
            this.comboActive = false;
            switch (this.comboPhase) {
                case 1:
                case 2:
                case 3:
                    if (this.comboLevel > 0 && fighter.originY == 0) {
                        fighter.setState((byte) 0, (byte) 0, (byte) 0, 0);
                        fighter.anchorY = 0;
                        fighter.setState((byte) 5, (byte) 0, (byte) 0, this.comboLevel);
                        this.consumeSkillMp(fighter.layer, fighter.groupId, fighter.anchorX);
                        break;
                    }
                    if (fighter.weight == 17) {
                        fighter.setState((byte) 0, (byte) 0, (byte) 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one panel icon per set bit among statusFlags bits 0-3, at y 292, each from panelShapes
     * row bit + 2. Anchor 36 steps right from x and 40 steps left, 17 px apart: flags 5 with
     * anchor 36 and x 200 put icons at 200 and 217.
     */
    private void drawStatusIcons(Fighter fighter, int x, int anchor) {
        int drawX = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((fighter.statusFlags & 1 << i) != 0) {
                // icons blink during their last 20 ticks
                if (fighter.buffTimers[i] > 20 || fighter.buffTimers[i] % 2 == 0) {
                    switch (anchor) {
                        case 36:
                            drawX = x + count * 17;
                            break;
                        case 40:
                            drawX = x - count * 17;
                            break;
                        default:
                            break;
                    }
                    this.game.drawSpriteAt(this.panelImages[this.panelShapes[i + 2][0]], 0, 0, anchor, 0, drawX, 292, this.panelShapes[i + 2]);
                }
                // count grows even for an icon blinked off, so the others keep their places.
                count++;
            }
        }
    }

    /**
     * Inserts by baseY before the first entry lower on screen, so a sprite with an equal baseY
     * lands after the ones already queued.
     */
    private void insertActorSorted(AnimatedSprite sprite) {
        if (this.actorQueue.size() > 0) {
            for (int i = 0; i < this.actorQueue.size(); i++) {
                AnimatedSprite other = (AnimatedSprite) this.actorQueue.elementAt(i);
                if (sprite.baseY < other.baseY) {
                    this.actorQueue.insertElementAt(sprite, i);
                    return;
                }
            }
        }
        this.actorQueue.addElement(sprite);
    }

    /**
     * Like insertActorSorted, but ties on baseY are broken by sortOrder, lower first. A full tie
     * goes after existing entries, so insertion order decides it.
     */
    private void insertRenderSorted(SpriteAnimator unit) {
        if (this.renderQueue.size() > 0) {
            for (int i = 0; i < this.renderQueue.size(); i++) {
                SpriteAnimator other = (SpriteAnimator) this.renderQueue.elementAt(i);
                if (unit.baseY < other.baseY) {
                    this.renderQueue.insertElementAt(unit, i);
                    return;
                }
                if (unit.baseY == other.baseY && unit.sortOrder < other.sortOrder) {
                    this.renderQueue.insertElementAt(unit, i);
                    return;
                }
            }
        }
        this.renderQueue.addElement(unit);
    }

    /**
     * Integer percent of a living player unit; a unit at 0 HP never counts. 29 of 300 HP is 9
     * percent, which is below 10. maxHp must not be 0.
     */
    private boolean heroHpBelow(int percent, byte index) {
        return this.playerUnits[index].hp[0] > 0 && this.playerUnits[index].hp[0] * 100 / this.playerUnits[index].maxHp[0] < percent;
    }

    /**
     * Rectangles are {x, y, w, h}, and any zero width or height means no overlap. Centres closer
     * than half the summed sizes overlap; touching edges do not. For example, {0,0,10,10} and
     * {10,0,10,10} have dx 10, equal to (10 + 10) / 2, so they miss.
     */
    private boolean overlapsRect(short[] first, short[] second) {
        boolean overlap = true;
        if (second[2] != 0 && second[3] != 0 && first[2] != 0 && first[3] != 0) {
            this.overlapDx = Math.abs(second[0] + second[2] / 2 - (first[0] + first[2] / 2));
            this.overlapDy = Math.abs(second[1] + second[3] / 2 - (first[1] + first[3] / 2));
            if (this.overlapDx >= (second[2] + first[2]) / 2 || this.overlapDy >= (second[3] + first[3]) / 2) {
                overlap = false;
            }
        } else {
            overlap = false;
        }
        return overlap;
    }

    /**
     * Same test with element 4 as depth and inclusive limits: touching edges overlap, and depths
     * may differ by up to depth.
     */
    private boolean overlapsRectWithZ(short[] first, short[] second, byte depth) {
        boolean overlap = true;
        if (second[2] != 0 && second[3] != 0 && first[2] != 0 && first[3] != 0) {
            this.overlapDx = Math.abs(second[0] + second[2] / 2 - (first[0] + first[2] / 2));
            this.overlapDy = Math.abs(second[1] + second[3] / 2 - (first[1] + first[3] / 2));
            this.overlapDz = Math.abs(second[4] - first[4]);
            if (this.overlapDx > (second[2] + first[2]) / 2 || this.overlapDy > (second[3] + first[3]) / 2 || this.overlapDz > depth) {
                overlap = false;
            }
        } else {
            overlap = false;
        }
        return overlap;
    }

    /**
     * Row 0 of table gives the image numbers and row 1 the palettes; an IOException from the
     * loaders passes to the caller.
     */
    private static Image[] loadFrames(byte[][] table) throws IOException {
        Image[] images = new Image[table[0].length];
        for (int i = 0; i < table[0].length; i++) {
            if (table[1][i] == -1) {
                images[i] = DataTables.loadPrefixedImage("/role/" + table[0][i] + ".png");
            } else {
                images[i] = DataTables.loadImageWithPalette("/role/" + table[0][i] + ".png",
                        "/data/c" + -table[1][i] + ".data");
            }
        }
        return images;
    }

    /**
     * Fill width is value as a percent of max, in pixels of a 100-px bar: 150 of 300 gives 50. A
     * darker box one pixel down and right sits under it.
     */
    private void drawHpBar(int color, int x, int y, int value, int max) {
        int width = value * 100 / max * 100 / 100;
        this.game.fillRect(7706973, x + 1, y + 1, 100, 19);
        this.game.fillRect(color, x, y, width, 19);
        this.game.itemMenu.drawBar(2, value, max, x + 22, y + 5, 20);
    }

    /**
     * Returns, in the shared tmpRect, the centre x of the two rectangles' intersection, second[4]
     * minus the intersection's centre y, and second[4]. For first {0,0,20,20} and second
     * {10,5,20,20,30}, the intersection spans x 10-20 and y 5-20, giving {15, 18, 30, 20}.
     */
    private int[] computeOverlapBox(short[] first, short[] second) {
        this.tmpRect[0] = first[0] >= second[0] ? first[0] : second[0];
        this.tmpRect[1] = first[1] >= second[1] ? first[1] : second[1];
        this.tmpRect[2] = first[1] + first[3] <= second[1] + second[3] ? first[1] + first[3] : second[1] + second[3];
        this.tmpRect[3] = first[0] + first[2] >= second[0] + second[2] ? second[0] + second[2] : first[0] + first[2];
        this.tmpRect[0] = this.tmpRect[0] + (this.tmpRect[3] - this.tmpRect[0]) / 2;
        this.tmpRect[1] = second[4] - (this.tmpRect[1] + (this.tmpRect[2] - this.tmpRect[1]) / 2);
        this.tmpRect[2] = second[4];
        return this.tmpRect;
    }

    /**
     * True for a living player unit under 30 percent MP; maxMp must not be 0.
     */
    private boolean mpLow(byte index) {
        return this.playerUnits[index].hp[0] > 0 && this.playerUnits[index].mp[0] * 100 / this.playerUnits[index].maxMp[0] < 30;
    }

    /**
     * Returns the first idle slot (mode 0), or grows the pool by one new Fighter and returns its
     * index, so it never returns -1.
     */
    private int allocEnemyUnit() {
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i].mode == 0) {
                return i;
            }
        }
        Fighter[] grown = new Fighter[this.enemyUnits.length + 1];
        int slot = 0;
        for (; slot < this.enemyUnits.length; slot++) {
            grown[slot] = this.enemyUnits[slot];
        }
        grown[slot] = new Fighter(this.game);
        this.enemyUnits = grown;
        return slot;
    }

    /**
     * Returns the first idle boss slot, or -1 when all three are busy.
     */
    private int allocBossUnit() {
        for (int i = 0; i < this.bossUnits.length; i++) {
            if (this.bossUnits[i].mode == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same growth rule as allocEnemyUnit, for effect objects.
     */
    private int allocEffectUnit() {
        for (int i = 0; i < this.effectUnits.length; i++) {
            if (this.effectUnits[i].mode == 0) {
                return i;
            }
        }
        MapObject[] grown = new MapObject[this.effectUnits.length + 1];
        int slot = 0;
        for (; slot < this.effectUnits.length; slot++) {
            grown[slot] = this.effectUnits[slot];
        }
        grown[slot] = new MapObject(this.game);
        this.effectUnits = grown;
        return slot;
    }

    /**
     * Executes instructions from the one after scriptPos. Opcodes that finish at once (0, 1, 6, 7,
     * 8) continue the loop. Any other returns with scriptPos on it, so updateScript can wait on
     * it. Reaching the end marks the script cleared and unpauses. Script 1, for example, waits 5
     * ticks, shows notices 2 and 8 on successive calls, then ends.
     */
    private void runScript() {
        while (++this.scriptPos != this.scriptTable[this.scriptId].length) {
            switch (this.scriptTable[this.scriptId][this.scriptPos][0]) {
                case 0:
                    this.playerUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                    // Opcode 0 is {0, unit, x, z, direction}. It places player unit `unit` at (x,
                    // 0, z). Opcode 1 does the same for enemyUnits.
                    this.playerUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setOrigin(this.scriptTable[this.scriptId][this.scriptPos][2], 0, this.scriptTable[this.scriptId][this.scriptPos][3]);
                    this.playerUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setDirection((byte) this.scriptTable[this.scriptId][this.scriptPos][4]);
                    continue;
                case 1:
                    this.enemyUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                    this.enemyUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setOrigin(this.scriptTable[this.scriptId][this.scriptPos][2], 0, this.scriptTable[this.scriptId][this.scriptPos][3]);
                    this.enemyUnits[this.scriptTable[this.scriptId][this.scriptPos][1]].setDirection((byte) this.scriptTable[this.scriptId][this.scriptPos][4]);
                    continue;
                case 2:
                    // Opcode 2 begins a charge; updateScript then ticks it until the level in the
                    // instruction is reached.
                    this.startCombo();
                    this.scriptWait = 10;
                    break;
                case 3:
                    // Opcode 3 {3, n} waits n ticks, counted down in updateScript.
                    this.scriptWait = (byte) this.scriptTable[this.scriptId][this.scriptPos][1];
                    break;
                case 4:
                    // Opcode 4 hands a message to the dialogue and switches to game state 11;
                    // updateScript moves on at its next call.
                    this.game.itemMenu.loadCharacter(this.messages[this.scriptTable[this.scriptId][this.scriptPos][1]]);
                    this.game.setGameState(11);
                    break;
                case 5:
                    // Opcode 5 starts enemies 0-2 moving toward lower x; updateScript stops them
                    // once one passes the x in the instruction's third value.
                    for (int i = 0; i < 3; i++) {
                        this.enemyUnits[i].setState((byte) 1, (byte) -1, (byte) 0, 0);
                    }
                    break;
                case 6:
                    this.scriptRunning = true;
                    continue;
                case 7:
                    // Opcode 7 subtracts each of enemies 0-2's own HP, leaving 0.
                    for (int i = 0; i < 3; i++) {
                        this.enemyUnits[i].addHp(-this.enemyUnits[i].hp[0]);
                    }
                    continue;
                case 8:
                    this.scriptPaused = true;
                    this.hintIndex = (byte) this.scriptTable[this.scriptId][this.scriptPos][1];
                    continue;
                case 9:
                    this.game.itemMenu.showNotice(this.messages[this.scriptTable[this.scriptId][this.scriptPos][1]]);
                    break;
                default:
                    break;
            }
            return;
        }
        // With script ids 0-6, a byte mask holds a bit for each.
        this.clearedMask |= 1 << this.scriptId;
        this.paused = false;
        this.scriptRunning = false;
        this.scriptPaused = false;
    }

    private void clearChatLines() {
        for (byte i = 0; i < this.chatLines.length; i++) {
            this.chatLines[i] = "";
        }
    }

    private void startScript(byte scriptId) {
        this.scriptId = scriptId;
        // Starts at -1 because runScript pre-increments before reading.
        this.scriptPos = -1;
        this.paused = true;
        this.scriptPaused = false;
        this.runScript();
    }

    /**
     * Cumulative percent roll: the pairs' percents add up in order until the roll falls below the
     * total. With {-3,20,-18,20,...}, a roll of 35 passes 20, stops at 40 and returns -18. A roll
     * at or beyond the summed percents returns -128.
     */
    private byte rollDrop(byte[] table) {
        this.rollResult = DataTables.randomIndex(100);
        byte total = 0;
        for (int i = 0; i < table.length; i += 2) {
            total += table[i + 1];
            if (this.rollResult < total) {
                return table[i];
            }
        }
        return -128;
    }

    /**
     * Idles both battle slots, then rebuilds each occupied slot as type 0 from its hero's sprites,
     * skill data and stageRoleTable values; an empty slot stays idle.
     */
    private void resetUnitSprites() {
        for (int i = 0; i < 2; i++) {
            this.playerUnits[i].setMode(0);
            if (this.heroSlots[i] >= 0) {
                this.playerUnits[i].setup((byte) 0, this.heroSlots[i], i, this.roleImages[this.heroSlots[i]], this.roleShapes[this.heroSlots[i]],
                        this.roleOffsets[this.heroSlots[i]], this.roleMeta[this.heroSlots[i]], this.roleFrames[this.heroSlots[i]],
                        this.roleFlags[this.heroSlots[i]], this.roleShadows[this.heroSlots[i]], this.roleOverlays[this.heroSlots[i]],
                        this.heroSkillData[this.heroSlots[i]], this.stageRoleTable[this.heroSlots[i]][3], this.stageRoleTable[this.heroSlots[i]][4]);
            }
        }
    }

    /**
     * comboMax is one more than the highest set bit among the first four bits of skillBits[0]. With
     * the initial value 15 that gives 4. If none of those bits is set, no charge starts.
     */
    private void startCombo() {
        // A leader with no HP cannot charge.
        if (this.playerUnits[0].hp[0] > 0) {
            this.comboPhase = 0;
            this.comboMax = 0;
            for (byte i = 0; i < 4; i++) {
                if (this.hasLearnedSkill(0, i)) {
                    this.comboMax = (byte) (i + 1);
                }
            }
            if (this.comboMax > 0) {
                this.comboActive = true;
                this.comboTicks = 0;
                this.comboLevel = 0;
            }
        }
    }

    /**
     * Advances the charge one tick. Phase 0 waits 5 ticks and checks MP for the first level. Phase
     * 1 fills for 5 ticks and raises comboLevel. Phase 2 holds 2 ticks, then returns to phase 1 if
     * a further level is allowed and affordable, or ends in phase 3. With comboMax 2 and enough
     * MP, level 1 arrives at tick 10, level 2 at tick 17 and phase 3 at tick 19.
     */
    private void tickCombo() {
        if (this.comboActive) {
            switch (this.comboPhase) {
                case 0:
                    if (++this.comboTicks == 5) {
                        // checkSkillCost shows its message when the MP is short, and the charge
                        // then stops with no level.
                        if (this.checkSkillCost(0, 0, this.comboLevel + 1)) {
                            this.comboTicks = 0;
                            this.comboPhase = 1;
                            this.animState = 0;
                            this.animStep = 0;
                            this.animTick = 0;
                            break;
                        }
                        this.comboActive = false;
                    }
                    break;
                case 1:
                    if (++this.comboTicks == 5) {
                        this.comboLevel++;
                        this.comboPhase = 2;
                        // Rows 4-7 of jiqiAnim play for levels 1-4 just reached; returning to
                        // phase 1 plays rows 0-3.
                        this.animState = (byte) (this.comboLevel + 3);
                        this.animStep = 0;
                        this.animTick = 0;
                        this.comboTicks = 0;
                    }
                    break;
                case 2:
                    if (++this.comboTicks == 2) {
                        this.comboTicks = 0;
                        if (this.comboLevel < this.comboMax && this.checkSkillCost(0, 0, this.comboLevel + 1)) {
                            this.comboPhase = 1;
                            this.animState = (byte) (this.comboLevel - 1);
                            this.animStep = 0;
                            this.animTick = 0;
                            break;
                        }
                        this.comboPhase = 3;
                        // A finished gauge uses rows 8-11, one per final level.
                        this.animState = (byte) (this.comboLevel + 8 - 1);
                        this.animStep = 0;
                        this.animTick = 0;
                    }
                    break;
                default:
                    break;
            }
            // The charge also ends whenever the leader is off the ground, whatever the phase.
            if (this.playerUnits[0].originY != 0) {
                this.comboActive = false;
            }
        }
    }

    /**
     * Frees every boss, enemy and effect unit and empties the draw queue; player units are left to
     * resetUnitSprites.
     */
    private void clearUnits() {
        for (int i = 0; i < this.bossUnits.length; i++) {
            this.bossUnits[i].setMode(0);
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i].setMode(0);
        }
        for (int i = 0; i < this.effectUnits.length; i++) {
            this.effectUnits[i].setMode(0);
        }
        this.renderQueue.removeAllElements();
    }

    public final void returnToMap() {
        // After an arena fight, the map's own monster types again.
        if (this.arenaBattle) {
            this.game.loadMapMonsters();
        }
        this.game.setGameState(3);
        this.game.sceneMode = 2;
        this.game.resetState();
    }

    /**
     * Loads panel, gauge, skill-name and skill graphics. DataTables leaves each load's tables in
     * its own fields, so they are stored right after each load, before clearSetC or the next load.
     */
    public final void loadPanelAssets() {
        DataTables.loadShortGroups("/data/panel.data");
        this.panelShapes = DataTables.shortTableB;
        this.panelFrames = DataTables.shortCubes;
        DataTables.clearSetC();
        this.panelImages = new Image[2];
        for (int i = 0; i < this.panelImages.length; i++) {
            this.panelImages[i] = DataTables.loadPrefixedImage("/ui/panel" + i + ".png");
        }
        DataTables.loadShortGroups("/data/jiqi.data");
        this.jiqiShapes = DataTables.shortTableB;
        this.jiqiFrames = DataTables.shortCubes;
        this.jiqiAnim = DataTables.byteGroups;
        DataTables.clearSetC();
        this.jiqiImage = DataTables.loadPrefixedImage("/ui/jiqi.png");
        DataTables.loadShortGroups("/data/skillsname.data");
        this.skillsNameShapes = DataTables.shortTableB;
        this.skillsNameFrames = DataTables.shortCubes;
        DataTables.clearSetC();
        this.skillsNameImage = DataTables.loadPrefixedImage("/ui/skillsname.png");
        DataTables.loadShortGroups("/data/5.data");
        this.skillShapes = DataTables.shortTableB;
        this.skillFrames = DataTables.shortCubes;
        this.skillFlags = DataTables.byteGroups;
        DataTables.clearSetC();
        this.panelImage = DataTables.loadPrefixedImage("/ui/5.png");
    }

    /**
     * Draws the battle HUD: the panel, slot 0's card with HP and MP bars at x 65, slot 1's at x
     * 245 when occupied, status icons, the charge gauge, the skill name and the chat lines.
     */
    public final void drawPanel() {
        for (int i = 0; i < this.panelFrames[0].length; i++) {
            this.game.drawSpriteAt(this.panelImages[this.panelShapes[this.panelFrames[0][i][0]][0]], this.panelFrames[0][i][2], this.panelFrames[0][i][3], 20, this.panelFrames[0][i][1], 0, 360, this.panelShapes[this.panelFrames[0][i][0]]);
        }
        this.game.itemMenu.drawCardFrame(0, this.heroSlots[0], 2, 315);
        this.game.itemMenu.drawAt(this.heroSlots[0], 110, 314, 33);
        this.drawHpBar(16748932, 65, 316, this.playerUnits[0].hp[0], this.playerUnits[0].maxHp[0]);
        this.drawHpBar(7320815, 65, 337, this.playerUnits[0].mp[0], this.playerUnits[0].maxMp[0]);
        this.drawStatusIcons(this.playerUnits[0], 160, 40);
        if (this.heroSlots[1] >= 0) {
            this.game.itemMenu.drawCardFrame(0, this.heroSlots[1], 182, 315);
            this.game.itemMenu.drawAt(this.heroSlots[1], 290, 314, 33);
            this.drawHpBar(16748932, 245, 316, this.playerUnits[1].hp[0], this.playerUnits[1].maxHp[0]);
            this.drawHpBar(7320815, 245, 337, this.playerUnits[1].mp[0], this.playerUnits[1].maxMp[0]);
            this.drawStatusIcons(this.playerUnits[1], 200, 36);
        }
        if (this.comboActive) {
            // The gauge sits above the leader's head, converted to screen coordinates by
            // subtracting the camera anchor.
            int x = this.playerUnits[0].originX - this.game.camera.anchorX;
            int y = this.playerUnits[0].baseY - this.playerUnits[0].popupHeight - 10 - this.game.camera.anchorY;
            switch (this.comboPhase) {
                case 1: {
                    this.game.drawSpriteAt(this.jiqiImage, -25, 0, 36, 0, x, y, this.jiqiShapes[0]);
                    // Clip width grows with comboTicks over the 5-tick fill: at 3 ticks, 3 * 100 /
                    // 5 = 60 percent of 42 px, which is 25 px.
                    this.game.graphics.setClip(x - 21, y - 12, this.comboTicks * 100 / 5 * 42 / 100, 12);
                    this.game.drawSpriteAt(this.jiqiImage, -21, 0, 36, 0, x, y - 2, this.jiqiShapes[2]);
                    // The clip returns to the full 360 x 360 screen before anything else is drawn.
                    this.game.graphics.setClip(0, 0, 360, 360);
                    if (this.comboLevel <= 0) {
                        break;
                    }
                }
                // fall through: a reached charge level is shown as well
                case 2:
                case 3: {
                    for (int j = 0; j < this.jiqiAnim[this.animState].length; j++) {
                        this.animFrame = this.jiqiAnim[this.animState][this.animStep][0];
                        for (int k = 0; k < this.jiqiFrames[this.animFrame].length; k++) {
                            this.game.drawSpriteAt(this.jiqiImage, this.jiqiFrames[this.animFrame][k][2], this.jiqiFrames[this.animFrame][k][3], 20, this.jiqiFrames[this.animFrame][k][1], x, y, this.jiqiShapes[this.jiqiFrames[this.animFrame][k][0]]);
                        }
                    }
                    // The gauge animation steps once per call, holding each frame of a row for the
                    // tick count in its second value and wrapping at the row's end.
                    if (++this.animTick == this.jiqiAnim[this.animState][this.animStep][1]) {
                        this.animTick = 0;
                        if (++this.animStep == this.jiqiAnim[this.animState].length) {
                            this.animStep = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        this.drawSkillName();
        if (this.textTimer > 0) {
            for (int line = 0; line < this.chatLines.length; line++) {
                this.game.drawOutlinedText(this.chatLines[line], 20, 295 - line * 24, 36, 16777215, 0);
            }
            this.textTimer--;
            if (this.textTimer == 0) {
                this.clearChatLines();
            }
        }
    }

    /**
     * Fleeing is impossible with the whole party down. An arena fight returns to the map at once,
     * without copying stats back to the heroes. Otherwise temporary bonuses are cleared, downed
     * units come back with 1 HP, and stats go back to the heroes before the map-enemy check
     * decides whether the party may leave.
     */
    public final void tryEscape() {
        if (this.allUnitsDead()) {
            this.game.itemMenu.showNotice("\u65e0\u6cd5\u9003\u8d70\u3002");
        } else if (this.arenaBattle) {
            this.returnToMap();
        } else {
            InputState.releaseAll();
            this.comboActive = false;
            this.game.overlayShown = false;
            this.roleEngaged = false;
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.heroSlots[i] >= 0) {
                    this.playerUnits[i].statusFlags = 0;
                    this.playerUnits[i].mp[1] = 0;
                    this.playerUnits[i].atkCur[1] = 0;
                    this.playerUnits[i].agiCur[1] = 0;
                    this.playerUnits[i].defCur[1] = 0;
                    this.playerUnits[i].spdCur[1] = 0;
                    this.playerUnits[i].lukCur[1] = 0;
                    if (this.playerUnits[i].mode == 0) {
                        this.playerUnits[i].hp[0] = 1;
                        this.playerUnits[i].setMode(1);
                    }
                    this.heroes[this.heroSlots[i]].copyStats(this.playerUnits[i]);
                    this.heroes[this.heroSlots[i]].setState(this.playerUnits[i].mode);
                }
            }
            if (this.fromMapEnemy) {
                // The map enemy waits 30 ticks before chasing again; updateMap counts the delay
                // down.
                this.enemies[this.mapEnemyIndex].chaseDelay = 30;
                this.returnToMap();
            } else {
                this.game.itemMenu.showNotice("\u6b64\u6218\u65e0\u6cd5\u9003\u8d70\u3002");
            }
        }
    }

    /**
     * When focus (keyHeldB) turns on, keyHeldA catches up and the action and movement directions
     * reset once; while focus stays on, nothing more happens.
     */
    public final void updateKeyHeld() {
        if (this.keyHeldB) {
            if (!this.keyHeldA) {
                this.keyHeldA = this.keyHeldB;
                this.actionSub = 0;
                this.moveDirY = 0;
                this.moveDirX = 0;
            }
        } else {
            this.keyHeldA = this.keyHeldB;
        }
    }

    /**
     * Every pending type must be in monsterTypes. Units spawned here get a fixed 1000 HP instead of
     * their table stats.
     */
    public final void spawnSummons() {
        for (int i = 0; i < this.pendingEnemies.length; i++) {
            byte type = this.pendingEnemies[i];
            byte index = 0;
            while (index < this.monsterTypes.length && this.monsterTypes[index] != type) {
                index++;
            }
            // allocEnemyUnit never returns -1, so this check always passes. enemiesLeft is not
            // raised here.
            int slot = this.allocEnemyUnit();
            if (slot >= 0) {
                this.enemyUnits[slot].setup((byte) 6, this.monsterTypes[index], slot, this.monsterImages[index], this.monsterShapes[index], this.monsterOffsets[index],
                        this.monsterMeta[index], this.monsterFrames[index], this.monsterFlags[index], this.monsterShadows[index], this.monsterOverlays[index],
                        this.monsterSkills[index], this.stageRoleTable[this.monsterTypes[index]][3], this.stageRoleTable[this.monsterTypes[index]][4]);
                this.enemyUnits[slot].maxHp[0] = 1000;
                this.enemyUnits[slot].maxHp[1] = this.enemyUnits[slot].maxHp[0];
                this.enemyUnits[slot].hp[0] = this.enemyUnits[slot].maxHp[0];
                this.enemyUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
            }
        }
    }

    /**
     * Builds the four map heroes from npcSprites rows 22-25. Hero 0 reads /data/n22.data and
     * images n22 and n100 (npcImages[22] is {22, 100}) with a 24 x 24 box. Each hero starts in
     * action 0, direction 3, phase 0.
     */
    public final void loadHeroes() {
        this.heroes = new PlayerSprite[4];
        for (byte i = 0; i < this.heroes.length; i++) {
            DataTables.loadShortGroups("/data/n" + (i + 22) + ".data");
            short[][] shapes = DataTables.shortTableB;
            short[][][] frames = DataTables.shortCubes;
            byte[][][] sequences = DataTables.byteGroups;
            DataTables.clearSetC();
            Image[] images = new Image[this.npcImages[this.npcSprites[i + 22][1]].length];
            for (int j = 0; j < images.length; j++) {
                images[j] = DataTables.loadPrefixedImage("/role/n" + this.npcImages[this.npcSprites[i + 22][1]][j] + ".png");
            }
            this.heroes[i] = new PlayerSprite(this.game);
            PlayerSprite hero = this.heroes[i];
            hero.setFrames((byte) 0, i, i, images, shapes, frames, sequences);
            hero.phase = 0;
            hero.direction = 3;
            hero.setAction((byte) 0, (byte) 0, (byte) 0);
            this.heroes[i].setBox(this.npcSprites[i + 22][2], this.npcSprites[i + 22][3]);
        }
    }

    /**
     * level is 1-based: level 1 charges skillTable[group][0][1]. No MP is taken during scripts
     * (paused) or when currentErrand is 0.
     */
    public final void consumeSkillMp(byte unit, byte group, byte level) {
        if (!this.paused && this.game.itemMenu.currentErrand != 0) {
            this.playerUnits[unit].addMp(-this.skillTable[group][(byte) (level - 1)][1]);
        }
    }

    /**
     * Adds experience and levels up while the total exceeds the need, carrying the rest. A level-1
     * hero needs 61, so gaining 100 leaves 39 at level 2, which needs 192, and the loop stops.
     * Reaching exactly the need does not level up. At level 50 the total is pinned to the need,
     * which ends the loop.
     */
    public final void addExp(byte role, int amount) {
        this.expByRole[role] += amount;
        while (this.expByRole[role] > this.expNeeded[role]) {
            if (this.levelByRole[role] == 50) {
                this.expByRole[role] = this.expNeeded[role];
                continue;
            }
            this.expByRole[role] -= this.expNeeded[role];
            this.levelUp(role);
            this.recalcExpNeeded(role);
        }
    }

    /**
     * Starts a battle from pendingEnemies and pendingBosses. It resets the scene and spawns each
     * type at a random point of stageRects[0], at least 150 px from its left edge and facing -1.
     * Each occupied player slot is set up from its hero at x 100, z 250 or 200, facing 1.
     */
    public final void enterBattle(byte enemyIndex, boolean fromMapEnemy) {
        this.game.resetFlash();
        InputState.releaseAll();
        this.scriptRunning = false;
        this.arenaBattle = false;
        this.itemPopupActive = false;
        this.fromMapEnemy = fromMapEnemy;
        this.mapEnemyIndex = enemyIndex;
        this.clearUnits();
        this.clearChatLines();
        this.resetUnitSprites();
        this.enemiesLeft = 0;
        // A null list means no foes of that kind.
        if (this.pendingEnemies != null) {
            for (int i = 0; i < this.pendingEnemies.length; i++) {
                byte type = this.pendingEnemies[i];
                byte index = 0;
                // Every pending type must be in monsterTypes (the pool loaded by loadMonsterTypes).
                // The search otherwise ends at monsterTypes.length and the reads below fail.
                while (index < this.monsterTypes.length && this.monsterTypes[index] != type) {
                    index++;
                }
                int slot = this.allocEnemyUnit();
                if (slot >= 0) {
                    this.enemyUnits[slot].setup((byte) 6, this.monsterTypes[index], slot, this.monsterImages[index], this.monsterShapes[index], this.monsterOffsets[index],
                            this.monsterMeta[index], this.monsterFrames[index], this.monsterFlags[index], this.monsterShadows[index], this.monsterOverlays[index],
                            this.monsterSkills[index], this.stageRoleTable[this.monsterTypes[index]][3], this.stageRoleTable[this.monsterTypes[index]][4]);
                    this.enemyUnits[slot].setStats(this.monsterStats[this.enemyUnits[slot].groupId]);
                    this.enemyUnits[slot].setDirection((byte) -1);
                    short x = (short) (this.game.stage.stageRects[0][0] + 150 + DataTables.randomIndex(this.game.stage.stageRects[0][2] - 150));
                    short z = (short) (this.game.stage.stageRects[0][1] + DataTables.randomIndex(this.game.stage.stageRects[0][3]));
                    this.enemyUnits[slot].setOrigin(x, 0, z);
                    this.enemyUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
                    this.enemyUnits[slot].delayTimer = 0;
                    this.enemyUnits[slot].deathFlashDone = false;
                }
            }
            // enemiesLeft counts every listed type, one per entry.
            this.enemiesLeft += this.pendingEnemies.length;
        }
        if (this.pendingBosses != null) {
            for (int i = 0; i < this.pendingBosses.length; i++) {
                byte type = this.pendingBosses[i];
                byte index = 0;
                while (index < this.monsterTypes.length && this.monsterTypes[index] != type) {
                    index++;
                }
                // allocBossUnit never grows the pool; with all 3 slots busy this entry gets no
                // unit.
                int slot = this.allocBossUnit();
                if (slot >= 0) {
                    this.bossUnits[slot].setup((byte) 7, this.monsterTypes[index], slot, this.monsterImages[index], this.monsterShapes[index], this.monsterOffsets[index],
                            this.monsterMeta[index], this.monsterFrames[index], this.monsterFlags[index], this.monsterShadows[index], this.monsterOverlays[index],
                            this.monsterSkills[index], this.stageRoleTable[this.monsterTypes[index]][3], this.stageRoleTable[this.monsterTypes[index]][4]);
                    this.bossUnits[slot].setStats(this.monsterStats[this.bossUnits[slot].groupId]);
                    this.bossUnits[slot].setDirection((byte) -1);
                    short x = (short) (this.game.stage.stageRects[0][0] + 150 + DataTables.randomIndex(this.game.stage.stageRects[0][2] - 150));
                    short z = (short) (this.game.stage.stageRects[0][1] + DataTables.randomIndex(this.game.stage.stageRects[0][3]));
                    this.bossUnits[slot].setOrigin(x, 0, z);
                    this.bossUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
                    this.bossUnits[slot].delayTimer = 0;
                    this.bossUnits[slot].deathFlashDone = false;
                }
            }
            this.enemiesLeft += this.pendingBosses.length;
        }
        for (int k = 0; k < this.playerUnits.length; k++) {
            if (this.heroSlots[k] >= 0) {
                this.playerUnits[k].clearSkillCooldowns();
                this.playerUnits[k].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.playerUnits[k].copyStatsFrom(this.heroes[this.heroSlots[k]]);
                // tier carries the hero's level into battle; drawUnits compares it with enemy
                // tiers.
                this.playerUnits[k].tier = this.levelByRole[this.heroSlots[k]];
                this.playerUnits[k].setDirection((byte) 1);
                this.playerUnits[k].setOrigin(100, 0, 250 - k * 50);
                // A hero with stateCode 0 gives its unit mode 0, which keeps it out of the fight.
                this.playerUnits[k].setMode(this.heroes[this.heroSlots[k]].stateCode);
                this.playerUnits[k].aiPhase = 0;
                this.playerUnits[k].phase = 0;
            }
        }
        this.game.sceneMode = 3;
        this.game.resetState();
    }

    /**
     * Updates, in actorQueue order, the map sprites of the given phase: heroes (layer 0), and map
     * enemies (layer 1), which also draw their effect.
     */
    public final void updateActors(int phase) {
        for (int i = 0; i < this.actorQueue.size(); i++) {
            AnimatedSprite sprite = (AnimatedSprite) this.actorQueue.elementAt(i);
            if (sprite.phase == phase) {
                switch (sprite.layer) {
                    case 0:
                        ((PlayerSprite) sprite).update();
                        break;
                    case 1: {
                        PlayerActor actor = (PlayerActor) sprite;
                        actor.update();
                        actor.drawEffect();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A 52-px bar: 30 of 120 is 25 percent, which gives 13 px.
     */
    public final void drawExpBar(int color, int x, int y, int value, int max) {
        int width = value * 100 / max * 52 / 100;
        this.game.fillRect(7706973, x + 1, y + 1, 52, 9);
        this.game.fillRect(color, x, y, width, 9);
        this.game.itemMenu.drawBar(0, value, max, x + 2, y + 2, 20);
    }

    /**
     * Shifts lines toward the end, dropping the oldest; the new line becomes [0] and all lines
     * stay for 30 ticks.
     */
    public final void pushChatLine(String line) {
        for (int i = this.chatLines.length - 1; i > 0; i--) {
            this.chatLines[i] = this.chatLines[i - 1];
        }
        this.chatLines[0] = line;
        this.textTimer = 30;
    }

    /**
     * allocEnemyUnit always returns a slot, growing the pool if needed. The clone reuses the
     * owner's sprite data but takes fixed stats from monsterStats[31].
     */
    public final void spawnAllyAt(Fighter owner, byte type) {
        int slot = this.allocEnemyUnit();
        this.enemyUnits[slot].setup((byte) 5, type, slot, owner.sprites, owner.spriteIndex, owner.frameRectsA, owner.frameRectsB, owner.frameSlots, owner.frameSequences, owner.actionRows, owner.frameEvents, null, (byte) 0, (byte) 0);
        // Head height comes from the top of the first frame of sequence 11, plus 10 px.
        this.enemyUnits[slot].popupHeight = (short) (-this.enemyUnits[slot].frameRectsB[this.enemyUnits[slot].frameSequences[11][0][0]][1] + 10);
        this.enemyUnits[slot].setStats(this.monsterStats[31]);
        // The x range is the part of stageRects[0] that the camera shows, from the larger left
        // edge to the smaller right edge.
        short minX = this.game.camera.anchorX < this.game.stage.stageRects[0][0] ? this.game.stage.stageRects[0][0] : this.game.camera.anchorX;
        int maxX = this.game.camera.anchorX + this.game.camera.activeW > this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]
                ? this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]
                : this.game.camera.anchorX + this.game.camera.activeW;
        this.enemyUnits[slot].setOrigin(DataTables.randomBetween(minX, maxX), owner.originY, DataTables.randomBetween(this.game.stage.stageRects[0][1], this.game.stage.stageRects[0][1] + this.game.stage.stageRects[0][3]));
        // Set up as type 5: checkHits has no branch for the clone's own frames, but effects it
        // owns strike playerUnits. enemiesLeft is left unchanged.
        this.enemyUnits[slot].setState((byte) 25, (byte) 0, (byte) 0, 0);
        this.enemyUnits[slot].target = owner;
        this.enemyUnits[slot].delayTimer = 200;
    }

    /**
     * Launches an owner's effect from a params row: [1] is the animation, [3] the x offset, [4] y,
     * [5] z, [6] a direction factor, and [7]-[11] go to setBehavior. For each axis the first
     * matching follow-flag bit decides. For x, 1 follows the owner, 2 the target, 4 a random point
     * inside the visible stage, and 0x10 the screen's left edge for direction 1 or its right edge
     * for -1.
     */
    public final void spawnEffect(Fighter owner, Fighter target, byte[] params) {
        int slot = this.allocEffectUnit();
        this.effectUnits[slot].spawn((byte) 1, slot, owner.sprites, owner.spriteIndex, owner.frameRectsA, owner.frameRectsB, owner.frameSlots, owner.frameSequences, owner.actionRows, owner.frameEvents);
        this.effectUnits[slot].setBehavior(params[7], params[8], params[9], params[10], params[11]);
        this.effectUnits[slot].owner = owner;
        this.effectUnits[slot].target = target;
        this.effectUnits[slot].setDirection((byte) (owner.direction * params[6]));
        this.effectUnits[slot].setState((byte) 5, params[1]);
        MapObject effect = this.effectUnits[slot];
        byte direction = effect.direction;
        // For direction -1 and params[3] = 30 the offset is -30; with follow bit 1 and an owner at
        // x 200, x becomes 170.
        int x = params[3] * direction;
        int y = params[4];
        byte z = params[5];
        // 127 stands for the camera height
        if (y == 127) {
            y = effect.game.camera.activeH;
        }
        if ((effect.followFlagA & 1) != 0) {
            x += effect.owner.originX;
        } else if ((effect.followFlagA & 2) != 0) {
            x += effect.target.originX;
        } else if ((effect.followFlagA & 4) != 0) {
            x = (short) DataTables.randomBetween(effect.game.camera.anchorX < effect.game.stage.stageRects[0][0] ? effect.game.stage.stageRects[0][0] : effect.game.camera.anchorX,
                    (short) (effect.game.camera.anchorX + effect.game.camera.activeW > effect.game.stage.stageRects[0][0] + effect.game.stage.stageRects[0][2]
                    ? effect.game.stage.stageRects[0][0] + effect.game.stage.stageRects[0][2] : effect.game.camera.anchorX + effect.game.camera.activeW));
        } else if ((effect.followFlagA & 0x10) != 0) {
            if (effect.direction == 1) {
                x = effect.game.camera.anchorX;
            } else if (effect.direction == -1) {
                x = effect.game.camera.anchorX + effect.game.camera.activeW;
            }
        }
        // y is raised by the owner's or the target's height when the matching bit is set.
        if ((effect.followFlagB & 1) != 0) {
            y += effect.owner.originY;
        } else if ((effect.followFlagB & 2) != 0) {
            y += effect.target.originY;
        }
        // z is the owner's or target's baseY plus z, a random depth within the stage, the stage
        // top plus z, or z alone.
        effect.setOrigin(x, y,
                (effect.followFlagC & 1) != 0 ? effect.owner.baseY + z
                : (effect.followFlagC & 2) != 0 ? effect.target.baseY + z
                : (effect.followFlagC & 4) != 0
                ? (short) DataTables.randomBetween(effect.game.stage.stageRects[0][1], (short) (effect.game.stage.stageRects[0][1] + effect.game.stage.stageRects[0][3]))
                : (effect.followFlagC & 0x10) != 0 ? effect.game.stage.stageRects[0][1] + z : z);
        // phaseB 15 puts the effect in the 40-px column params[3] counted from the camera's left
        // edge, plus up to 40, with height and depth from the camera's bounds. phaseB 20 lifts it
        // by the target's head height.
        switch (effect.phaseB) {
            case 15:
                effect.originX = (short) (effect.game.camera.anchorX + params[3] * 40 + DataTables.randomBetween(0, 40));
                effect.originY = (short) (effect.game.camera.boundH - (effect.game.camera.anchorY + effect.game.camera.activeH));
                effect.baseY = (short) (effect.game.camera.boundH + params[5]);
                break;
            case 20:
                effect.originY += effect.target.popupHeight;
                break;
            default:
                break;
        }
    }

    /**
     * Stops at the first enemy of moveMode 0 or 1 touched on a boss stage that carries a message.
     * It freezes every hero and opens the message state.
     */
    public final void checkEnemyHits(PlayerSprite hero, short reach) {
        for (byte i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].moveMode < 2 && this.collideWithUnit(hero, reach, i)) {
                // Each touched enemy takes the focus, so when none opens a message the last one
                // touched keeps it.
                this.setFocus(true, i);
                if (this.bossStage && this.enemies[i].messageIndex >= 0) {
                    for (int j = 0; j < this.heroes.length; j++) {
                        this.heroes[j].setAction((byte) 0, (byte) 0, (byte) 0);
                    }
                    this.game.itemMenu.loadCharacter(this.game.stage.messages[this.enemies[i].messageIndex]);
                    this.game.setGameState(11);
                    return;
                }
            }
        }
    }

    public final void spawnHitEffect(SpriteAnimator source, int frame, int x, int y, int z) {
        int slot = this.allocEffectUnit();
        // Plays an animation from the shared effect sheet (loadEffects) at a fixed point, with no
        // behaviour and no owner.
        this.effectUnits[slot].spawn((byte) 0, slot, this.effectImages, this.effectShapes, null, this.effectOffsets, this.effectFrames, this.effectSeqs, null, null);
        this.effectUnits[slot].setBehavior((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        this.effectUnits[slot].setDirection(source.direction);
        this.effectUnits[slot].setState((byte) 0, frame);
        this.effectUnits[slot].setOrigin(x, y, z);
    }

    public final void spawnSkillEffect(SpriteAnimator source, byte[] params) {
        int slot = this.allocEffectUnit();
        this.effectUnits[slot].spawn((byte) 0, slot, this.effectImages, this.effectShapes, null, this.effectOffsets, this.effectFrames, this.effectSeqs, null, null);
        this.effectUnits[slot].setBehavior(params[7], params[8], params[9], params[10], params[11]);
        this.effectUnits[slot].setDirection((byte) (source.direction * params[6]));
        this.effectUnits[slot].setState((byte) 0, params[1]);
        // The x offset is mirrored by the effect's direction: direction -1 with params[3] = 20
        // starts 20 px left of the source.
        this.effectUnits[slot].setOrigin(source.originX + this.effectUnits[slot].direction * params[3], source.originY + params[4], source.baseY + params[5]);
    }

    /**
     * Setting focus with an index moves the focus point; clearing focus keeps the old point.
     */
    public final void setFocus(boolean focused, byte index) {
        this.keyHeldB = focused;
        if (this.keyHeldB && index >= 0) {
            this.focusX = (short) (this.enemies[index].posX + (this.enemies[index].boxW >> 1));
            this.focusY = (short) (this.enemies[index].baseY - this.game.stage.tileSize);
        }
    }

    /**
     * Blocking depends on stateCode: 1 always blocks on overlap, 2 only while playing, 3 only
     * while not playing, and any other value never blocks.
     */
    public final boolean canMoveTo(PlayerSprite hero) {
        for (int i = 0; i < this.enemies.length; i++) {
            switch (this.enemies[i].stateCode) {
                case 1:
                    if (this.overlapsRect(this.enemies[i].getBounds(), hero.getBounds())) {
                        return false;
                    }
                    break;
                case 2:
                    if (this.enemies[i].playing && this.overlapsRect(this.enemies[i].getBounds(), hero.getBounds())) {
                        return false;
                    }
                    break;
                case 3:
                    if (!this.enemies[i].playing && this.overlapsRect(this.enemies[i].getBounds(), hero.getBounds())) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Only active enemies or moveMode-3 enemies can be touched. The hero's box is extended by `reach`
     * on the side it faces.
     */
    public final boolean collideWithUnit(PlayerSprite hero, short reach, byte index) {
        boolean hit = false;
        if (this.enemies[index].stateCode == 1 || this.enemies[index].moveMode == 3) {
            short[] bounds = hero.getBounds();
            short[] target = this.enemies[index].getBounds();
            // Direction 0 grows the box upward, 1 downward, 2 to the left and 3 to the right. For
            // direction 2, x moves left and w grows by the same reach, which keeps the right edge
            // in place.
            switch (hero.direction) {
                case 0:
                    bounds[1] -= reach;
                    bounds[3] += reach;
                    break;
                case 1:
                    bounds[3] += reach;
                    break;
                case 2:
                    bounds[0] -= reach;
                    // fall through
                case 3:
                    bounds[2] += reach;
                    break;
                default:
                    break;
            }
            if (this.overlapsRect(bounds, target) || this.overlapsRect(bounds, target) || this.overlapsRect(bounds, target) || this.overlapsRect(bounds, target)) {
                hit = true;
            }
        }
        return hit;
    }

    public final boolean collideRect(PlayerSprite hero, short reach, short size, byte column, byte row) {
        boolean hit = false;
        short[] bounds = hero.getBounds();
        // Grid cell of the given size: column 3 and row 2 at size 24 give {72, 48, 24, 24}.
        short[] cell = {column, row, size, size};
        cell[0] *= size;
        cell[1] *= size;
        switch (hero.direction) {
            case 0:
                bounds[1] -= reach;
                bounds[3] += reach;
                break;
            case 1:
                bounds[3] += reach;
                break;
            case 2:
                bounds[0] -= reach;
                // fall through
            case 3:
                bounds[2] += reach;
                break;
            default:
                break;
        }
        return this.overlapsRect(bounds, cell) || this.overlapsRect(bounds, cell) || this.overlapsRect(bounds, cell) || this.overlapsRect(bounds, cell) ? true : hit;
    }

    /**
     * Turns unit toward the first living player unit whose body overlaps its own within depth
     * range, and returns true; equal x faces 1.
     */
    public final boolean faceTarget(SpriteAnimator unit, byte range) {
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i].mode == 1 && this.overlapsRectWithZ(unit.getFrameRect((byte) 1), this.playerUnits[i].getFrameRect((byte) 1), range)) {
                unit.setDirection(unit.originX > this.playerUnits[i].originX ? (byte) -1 : (byte) 1);
                return true;
            }
        }
        return false;
    }

    /**
     * True when any living player unit is under percent of its max HP.
     */
    public final boolean anyHpBelow(int percent) {
        boolean found = false;
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i].hp[0] > 0 && this.playerUnits[i].hp[0] * 100 / this.playerUnits[i].maxHp[0] < percent) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Loads battle graphics for the four heroes in roleOrder: /data/r<n>.data from stageRoleTable,
     * the shadow and overlay tables, and the frameTable images. It then creates the two player
     * fighters. shadowTables and overlayTables must already be set.
     */
    public final void loadRoles() throws IOException {
        this.activeRoles = this.roleOrder;
        this.roleImages = new Image[this.activeRoles.length][];
        this.roleShapes = new short[this.activeRoles.length][][];
        this.roleOffsets = new short[this.activeRoles.length][][];
        this.roleMeta = new short[this.activeRoles.length][][];
        this.roleFrames = new short[this.activeRoles.length][][][];
        this.roleFlags = new byte[this.activeRoles.length][][][];
        this.roleShadows = new byte[this.activeRoles.length][][][];
        this.roleOverlays = new byte[this.activeRoles.length][][][];
        for (int i = 0; i < this.activeRoles.length; i++) {
            DataTables.loadShortGroups("/data/r" + this.stageRoleTable[this.activeRoles[i]][0] + ".data");
            this.roleShapes[i] = DataTables.shortTableB;
            this.roleOffsets[i] = DataTables.groupFirstRows;
            this.roleMeta[i] = DataTables.groupSecondRows;
            this.roleFrames[i] = DataTables.shortCubes;
            this.roleFlags[i] = DataTables.byteGroups;
            this.roleShadows[i] = this.shadowTables[this.stageRoleTable[this.activeRoles[i]][1]];
            this.roleOverlays[i] = this.overlayTables[this.stageRoleTable[this.activeRoles[i]][1]];
            this.roleImages[i] = loadFrames(this.frameTable[this.roleImageIndex[this.activeRoles[i]]]);
        }
        DataTables.clearSetC();
        this.playerUnits = new Fighter[2];
        for (int i = 0; i < this.playerUnits.length; i++) {
            this.playerUnits[i] = new Fighter(this.game);
        }
    }

    /**
     * The need is 10(L-1)^2 + 121(L-1) + 61: 61 at level 1, 192 at level 2 and 30000 at level 50,
     * which fits in a short.
     */
    public final void recalcExpNeeded(int role) {
        this.expNeeded[role] = (short) ((this.levelByRole[role] - 1) * 10 * (this.levelByRole[role] - 1) + (this.levelByRole[role] - 1) * 121 + 61);
    }

    /**
     * Reads the leader's keys once per tick, unless a script runs or a unit is engaged. Two masks
     * open menus (stages 4 and 12, in game state 12). Pressing 262176 starts a charge; once that
     * key is no longer held, handleMagicAttack releases it. tickCombo runs after movement.
     */
    public final void handleInput(Fighter fighter) {
        if (!this.paused && !this.roleEngaged) {
            if (InputState.wasPressed(65536)) {
                this.game.itemMenu.setStage(4);
                this.game.itemMenu.reset();
                this.game.setGameState(12);
            } else if (InputState.wasPressed(131072)) {
                this.game.itemMenu.setStage(12);
                this.game.itemMenu.reset();
                this.game.setGameState(12);
            } else if (!fighter.isDead()) {
                if (InputState.wasPressed(262176)) {
                    this.startCombo();
                    fighter.setState((byte) 5, (byte) 0, (byte) 0, 0);
                } else if (!InputState.isPrevDown(262176)) {
                    this.handleMagicAttack(fighter);
                }
                if (InputState.wasPressed(4100)) {
                    // Status bit 4 reverses the direction keys. Without it, mask 4100 sets the
                    // second movement value to -1 and 8448 sets it to +1; with it, the other way
                    // round.
                    if ((fighter.statusFlags & 4) != 0) {
                        fighter.setState((byte) 1, fighter.offsetX, (byte) 1, 0);
                    } else {
                        fighter.setState((byte) 1, fighter.offsetX, (byte) -1, 0);
                    }
                } else if (InputState.wasPressed(8448)) {
                    if ((fighter.statusFlags & 4) != 0) {
                        fighter.setState((byte) 1, fighter.offsetX, (byte) -1, 0);
                    } else {
                        fighter.setState((byte) 1, fighter.offsetX, (byte) 1, 0);
                    }
                } else if (InputState.wasReleased(12548) && fighter.weight == 1) {
                    // 12548 is 4100 | 8448: releasing either key while weight is 1 stops that axis
                    // and keeps the other.
                    fighter.move(fighter.offsetX, (byte) 0);
                }
                if (InputState.wasPressed(16400)) {
                    if ((fighter.statusFlags & 4) != 0) {
                        fighter.setState((byte) 1, (byte) 1, fighter.offsetY, 0);
                    } else {
                        fighter.setState((byte) 1, (byte) -1, fighter.offsetY, 0);
                    }
                } else if (InputState.wasPressed(32832)) {
                    if ((fighter.statusFlags & 4) != 0) {
                        fighter.setState((byte) 1, (byte) -1, fighter.offsetY, 0);
                    } else {
                        fighter.setState((byte) 1, (byte) 1, fighter.offsetY, 0);
                    }
                } else if (InputState.wasReleased(49232) && fighter.weight == 1) {
                    // 49232 is 16400 | 32832, so this does the same for the first movement value.
                    fighter.move((byte) 0, fighter.offsetY);
                }
                this.tickCombo();
            }
        }
    }

    /**
     * Opens the first unopened chest in reach, with the hero's box extended by reach toward where
     * it faces. stepX picks the content: below 0 is empty, 0-10 gives stepY stackable items, 11-30
     * a weapon, 31-50 armour, and above 50 gold worth stepY * 10.
     */
    public final void pickupChests(PlayerSprite hero, short reach) {
        int quality = 2;
        boolean found = false;
        if (!this.itemTaken) {
            short[] bounds = hero.getBounds();
            switch (hero.direction) {
                case 0:
                    bounds[1] -= reach;
                    bounds[3] += reach;
                    break;
                case 1:
                    bounds[3] += reach;
                    break;
                case 2:
                    bounds[0] -= reach;
                    // fall through
                case 3:
                    bounds[2] += reach;
                    break;
                default:
                    break;
            }
            for (byte i = 0; i < this.chests.length; i++) {
                if (!this.game.stage.isChestOpened(i) && this.overlapsRect(bounds, this.chests[i].getBounds())) {
                    if (this.chests[i].stepX < 0) {
                        this.game.itemMenu.showNotice("\u5b9d\u7bb1\u91cc\u4ec0\u4e48\u90fd\u6ca1\u6709\u3002");
                        found = true;
                    } else if (this.chests[i].stepX < 11) {
                        this.game.itemMenu.addItem(this.chests[i].stepX, this.chests[i].stepY);
                        if (this.game.itemMenu.addResult == 0) {
                            this.game.itemMenu.showNotice("\u83b7\u5f97\u9053\u5177\uff1a" + this.game.itemMenu.itemNames[this.chests[i].stepX][0] + "X" + this.chests[i].stepY);
                            found = true;
                        } else {
                            this.game.itemMenu.showNotice("\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002");
                        }
                    } else if (this.chests[i].stepX < 31) {
                        short[] record = new short[5];
                        byte itemId = this.chests[i].stepX;
                        byte offset = (byte) (itemId - 11);
                        // kind and grade come from the offset: item 23 gives offset 12, kind 2,
                        // grade 2.
                        byte kind = (byte) (offset / 5);
                        byte grade = (byte) (offset % 5);
                        // Quality from a 0-99 roll: below 50 gives 0, 50-79 gives 1, 80-94 keeps
                        // 2, and 95 and up gives 3.
                        this.rollResult = DataTables.randomIndex(100);
                        if (this.rollResult < 50) {
                            quality = 0;
                        } else if (this.rollResult < 80) {
                            quality = 1;
                        } else if (this.rollResult >= 95) {
                            quality = 3;
                        }
                        short[] stats = this.game.itemMenu.rollWeaponStats(kind, grade, (byte) quality);
                        // Quality is packed in the low byte under the item id: item 23 with
                        // quality 1 is 5889.
                        record[0] = (short) (itemId << 8 | quality);
                        for (int j = 0; j < stats.length; j++) {
                            record[j + 1] = stats[j];
                        }
                        this.game.itemMenu.addItemEntry(record);
                        if (this.game.itemMenu.addResult == 0) {
                            this.game.itemMenu.showNotice("\u83b7\u5f97\u6b66\u5668\uff1a" + this.game.itemMenu.buildSimpleLabel(itemId, (byte) quality) + "X" + this.chests[i].stepY);
                            found = true;
                        } else {
                            this.game.itemMenu.showNotice("\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002");
                        }
                    } else if (this.chests[i].stepX < 51) {
                        short[] record = new short[9];
                        byte itemId = this.chests[i].stepX;
                        byte offset = (byte) (itemId - 31);
                        byte kind = (byte) (offset / 5);
                        byte grade = (byte) (offset % 5);
                        this.rollResult = DataTables.randomIndex(100);
                        if (this.rollResult < 50) {
                            quality = 0;
                        } else if (this.rollResult < 80) {
                            quality = 1;
                        } else if (this.rollResult >= 95) {
                            quality = 3;
                        }
                        short[] stats = this.game.itemMenu.rollStats(kind, grade, (byte) quality);
                        record[0] = (short) (itemId << 8 | quality);
                        byte part = (byte) stats[0];
                        // grade goes in the high byte and the rolled part in the low byte.
                        record[1] = (short) (grade << 8 | part & 0xFF);
                        for (int j = 1; j < stats.length; j++) {
                            record[j + 1] = stats[j];
                        }
                        this.game.itemMenu.addMissionEntry(record);
                        if (this.game.itemMenu.addResult == 0) {
                            this.game.itemMenu.showNotice("\u83b7\u5f97\u9632\u5177\uff1a" + this.game.itemMenu.buildLabel(itemId, (byte) quality, grade, part) + "X" + this.chests[i].stepY);
                            found = true;
                        } else {
                            this.game.itemMenu.showNotice("\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002");
                        }
                    } else {
                        this.game.itemMenu.addGold(this.chests[i].stepY * 10);
                        this.game.itemMenu.showNotice("\u83b7\u5f97\u91d1\u5e01\uff1a" + this.chests[i].stepY * 10);
                        found = true;
                    }
                    // A chest is marked opened only when its contents were taken, with one bit per
                    // chest index in this map's byte; it then shows as opened (direction 30).
                    if (found) {
                        BattleStage stage = this.game.stage;
                        byte[] openedMask = stage.chestOpenedBits;
                        byte current = stage.currentMap;
                        openedMask[current] = (byte) (1 << i | openedMask[current]);
                        stage.game.gameMap.chests[i].setDirection((byte) 30);
                        return;
                    }
                    // The bag was full: the chest stays closed, and itemTaken stops further tries.
                    this.itemTaken = true;
                    return;
                }
            }
        }
    }

    /**
     * Hits are resolved only in game state 3. Player fighters (type 0) and their effects strike
     * enemyUnits and bossUnits. Fighters of types 6 and 7, and effects owned by types 5-7, strike
     * playerUnits.
     */
    public final void checkHits(SpriteAnimator attacker) {
        if (this.game.gameState == 3) {
            switch (attacker.actionType) {
                case 0: {
                    Fighter fighter = (Fighter) attacker;
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        // A target can be hit only when active, animating, not in animation 6, not
                        // at weight 4 and off cooldown; registerHit must then accept the
                        // attacker's state.
                        if (this.enemyUnits[i].mode == 1 && this.enemyUnits[i].animating && this.enemyUnits[i].animation != 6 && this.enemyUnits[i].weight != 4 && this.enemyUnits[i].cooldown == 0) {
                            short[] attackRect = attacker.getFrameRect((byte) 0);
                            short[] bodyRect = this.enemyUnits[i].getFrameRect((byte) 1);
                            if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.enemyUnits[i].registerHit(attacker.getState())) {
                                // prepareAttack fills the attacker fields that carry this hit:
                                // clipHeight holds the damage, paused the critical flag, delay the
                                // buff and tier the level.
                                fighter.prepareAttack();
                                short damage = fighter.clipHeight;
                                boolean critical = fighter.paused;
                                byte buff = fighter.delay;
                                byte level = fighter.tier;
                                this.enemyUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                // Both sides get holdTicks 1.
                                fighter.holdTicks = 1;
                                this.enemyUnits[i].holdTicks = 1;
                                // Flags 0x80 and 0x40 are cleared with XOR only when set, so a hit
                                // never turns them on. aiPhase restarts when either was set.
                                if ((this.enemyUnits[i].statusFlags & 0x80) != 0) {
                                    this.enemyUnits[i].aiPhase = 0;
                                    this.enemyUnits[i].statusFlags ^= 0x80;
                                }
                                if ((this.enemyUnits[i].statusFlags & 0x40) != 0) {
                                    this.enemyUnits[i].aiPhase = 0;
                                    this.enemyUnits[i].statusFlags ^= 0x40;
                                }
                                if (this.enemyUnits[i].lastHitBlocked == 0) {
                                    this.enemyUnits[i].applyBuff(buff);
                                }
                                // cycle keeps the layer of the last unit struck.
                                attacker.cycle = this.enemyUnits[i].layer;
                            }
                        }
                    }
                    for (int i = 0; i < this.bossUnits.length; i++) {
                        if (this.bossUnits[i].mode == 1 && this.bossUnits[i].animating && this.bossUnits[i].animation != 6 && this.bossUnits[i].weight != 4 && this.bossUnits[i].cooldown == 0) {
                            short[] attackRect = attacker.getFrameRect((byte) 0);
                            short[] bodyRect = this.bossUnits[i].getFrameRect((byte) 1);
                            if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.bossUnits[i].registerHit(attacker.getState())) {
                                fighter.prepareAttack();
                                short damage = fighter.clipHeight;
                                boolean critical = fighter.paused;
                                byte buff = fighter.delay;
                                byte level = fighter.tier;
                                this.bossUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                fighter.holdTicks = 1;
                                this.bossUnits[i].holdTicks = 1;
                                if ((this.bossUnits[i].statusFlags & 0x80) != 0) {
                                    this.bossUnits[i].aiPhase = 0;
                                    this.bossUnits[i].statusFlags ^= 0x80;
                                }
                                if ((this.bossUnits[i].statusFlags & 0x40) != 0) {
                                    this.bossUnits[i].aiPhase = 0;
                                    this.bossUnits[i].statusFlags ^= 0x40;
                                }
                                if (this.bossUnits[i].lastHitBlocked == 0) {
                                    this.bossUnits[i].applyBuff(buff);
                                }
                                attacker.cycle = this.bossUnits[i].layer;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // An effect's side follows its owner, and its level comes from the owner's
                    // tier.
                    MapObject effect = (MapObject) attacker;
                    switch (effect.owner.actionType) {
                        case 0:
                            for (int i = 0; i < this.enemyUnits.length; i++) {
                                if (this.enemyUnits[i].mode == 1 && this.enemyUnits[i].animating && this.enemyUnits[i].animation != 6 && this.enemyUnits[i].weight != 4 && this.enemyUnits[i].cooldown == 0) {
                                    short[] attackRect = attacker.getFrameRect((byte) 0);
                                    short[] bodyRect = this.enemyUnits[i].getFrameRect((byte) 1);
                                    if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.enemyUnits[i].registerHit(attacker.getState())) {
                                        effect.prepareAttack();
                                        short damage = effect.clipHeight;
                                        boolean critical = effect.paused;
                                        byte buff = effect.delay;
                                        byte level = effect.owner.tier;
                                        this.enemyUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                        effect.holdTicks = 1;
                                        this.enemyUnits[i].holdTicks = 1;
                                        // Unlike a fighter's direct hit, an effect's hit leaves
                                        // status bits 0x80 and 0x40 alone.
                                        if (this.enemyUnits[i].lastHitBlocked == 0) {
                                            this.enemyUnits[i].applyBuff(buff);
                                        }
                                        attacker.cycle = this.enemyUnits[i].layer;
                                    }
                                }
                            }
                            for (int i = 0; i < this.bossUnits.length; i++) {
                                if (this.bossUnits[i].mode == 1 && this.bossUnits[i].animating && this.bossUnits[i].animation != 6 && this.bossUnits[i].weight != 4 && this.bossUnits[i].cooldown == 0) {
                                    short[] attackRect = attacker.getFrameRect((byte) 0);
                                    short[] bodyRect = this.bossUnits[i].getFrameRect((byte) 1);
                                    if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.bossUnits[i].registerHit(attacker.getState())) {
                                        effect.prepareAttack();
                                        short damage = effect.clipHeight;
                                        boolean critical = effect.paused;
                                        byte buff = effect.delay;
                                        byte level = effect.owner.tier;
                                        this.bossUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                        effect.holdTicks = 1;
                                        this.bossUnits[i].holdTicks = 1;
                                        if (this.bossUnits[i].lastHitBlocked == 0) {
                                            this.bossUnits[i].applyBuff(buff);
                                        }
                                        attacker.cycle = this.bossUnits[i].layer;
                                    }
                                }
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            for (int i = 0; i < this.playerUnits.length; i++) {
                                if (this.playerUnits[i].mode == 1 && this.playerUnits[i].animating && this.playerUnits[i].animation != 6 && this.playerUnits[i].weight != 4 && this.playerUnits[i].cooldown == 0) {
                                    short[] attackRect = attacker.getFrameRect((byte) 0);
                                    short[] bodyRect = this.playerUnits[i].getFrameRect((byte) 1);
                                    if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.playerUnits[i].registerHit(attacker.getState())) {
                                        effect.prepareAttack();
                                        short damage = effect.clipHeight;
                                        boolean critical = effect.paused;
                                        byte buff = effect.delay;
                                        byte level = effect.owner.tier;
                                        this.playerUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                        effect.holdTicks = 1;
                                        this.playerUnits[i].holdTicks = 1;
                                        if (this.playerUnits[i].lastHitBlocked == 0) {
                                            this.playerUnits[i].applyBuff(buff);
                                        }
                                        attacker.cycle = this.playerUnits[i].layer;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 6:
                case 7: {
                    Fighter fighter = (Fighter) attacker;
                    for (int i = 0; i < this.playerUnits.length; i++) {
                        if (this.playerUnits[i].mode == 1 && this.playerUnits[i].animating && this.playerUnits[i].animation != 6 && this.playerUnits[i].weight != 4 && this.playerUnits[i].cooldown == 0) {
                            short[] attackRect = attacker.getFrameRect((byte) 0);
                            short[] bodyRect = this.playerUnits[i].getFrameRect((byte) 1);
                            if (this.overlapsRectWithZ(bodyRect, attackRect, attacker.hitRange) && this.playerUnits[i].registerHit(attacker.getState())) {
                                fighter.prepareAttack();
                                short damage = fighter.clipHeight;
                                boolean critical = fighter.paused;
                                byte buff = fighter.delay;
                                byte level = fighter.tier;
                                this.playerUnits[i].takeHit(attacker, damage, critical, this.computeOverlapBox(attackRect, bodyRect), level);
                                fighter.holdTicks = 1;
                                this.playerUnits[i].holdTicks = 1;
                                if (this.playerUnits[i].lastHitBlocked == 0) {
                                    this.playerUnits[i].applyBuff(buff);
                                }
                                attacker.cycle = this.playerUnits[i].layer;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final boolean clearOfChests(PlayerSprite hero) {
        for (int i = 0; i < this.chests.length; i++) {
            if (this.overlapsRect(this.chests[i].getBounds(), hero.getBounds())) {
                return false;
            }
        }
        return true;
    }

    /**
     * One map tick: hero 0 moves, active followers trail it, map enemies move, and chasing enemies
     * may start a battle.
     */
    public final void updateMap() {
        this.heroes[0].advance();
        for (byte i = 1; i < this.heroes.length; i++) {
            if (this.heroes[i].stateCode == 1) {
                // While the stage is running, followers skip the trailing below and advance on
                // their own.
                if (!this.game.stage.running) {
                    PlayerSprite follower = this.heroes[i];
                    // followers trail the nearest active hero in front of them
                    byte leaderIndex = (byte) (i - 1);
                    while (leaderIndex >= 0 && this.heroes[leaderIndex].stateCode != 1) {
                        leaderIndex--;
                    }
                    PlayerSprite leader = this.heroes[leaderIndex];
                    switch (leader.kind) {
                        case 0:
                            if (follower.kind != 0) {
                                follower.setAction((byte) 0, (byte) 0, (byte) 0);
                            }
                            continue;
                        case 1: {
                            if (follower.kind != 1) {
                                follower.kind = 1;
                                follower.frameIndex = 0;
                                follower.tick = 0;
                            }
                            follower.pushHistory(follower.posX, follower.posY, follower.baseY);
                            follower.pushDirHistory(follower.direction, follower.moveX, follower.moveY);
                            // The follower steps into the oldest entry of its leader's position
                            // history and takes that direction, after pushing its own old place
                            // for the follower behind it.
                            follower.setPosition(leader.history[leader.history.length - 1][0], leader.history[leader.history.length - 1][1], leader.history[leader.history.length - 1][2]);
                            follower.direction = leader.historyDir[leader.historyDir.length - 1][0];
                            byte animRow = follower.animRow;
                            follower.updateAnimRow();
                            if (animRow != follower.animRow) {
                                follower.frameIndex = 0;
                                follower.tick = 0;
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                this.heroes[i].advance();
            }
        }
        for (byte j = 0; j < this.enemies.length; j++) {
            if (this.enemies[j].stateCode == 1) {
                PlayerActor actor = this.enemies[j];
                switch (actor.kind) {
                    case 1:
                        // Kind 1 moves ballistically: each axis adds its speed, then the speed
                        // adds its acceleration.
                        actor.posX += actor.dirX * actor.speedX;
                        actor.speedX += actor.accelX;
                        actor.posY += actor.riseSpeed;
                        actor.riseSpeed += actor.riseAccel;
                        actor.baseY += actor.facingY * actor.speedY;
                        actor.speedY += actor.accelY;
                        // moveMode 2 keeps the enemy inside the home box set by loadEnemies.
                        if (actor.moveMode == 2) {
                            if (actor.baseY < actor.boxTop) {
                                actor.baseY = actor.boxTop;
                            }
                            if (actor.baseY + actor.boxH > actor.maxY) {
                                actor.baseY = (short) (actor.maxY - actor.boxH);
                            }
                            if (actor.posX < actor.boxLeft) {
                                actor.posX = actor.boxLeft;
                            }
                            if (actor.posX + actor.boxW > actor.maxX) {
                                actor.posX = (short) (actor.maxX - actor.boxW);
                            }
                        }
                        break;
                    case 24:
                        if (actor.finished) {
                            // Kind 24 asks for a map change once its animation reports finished.
                            actor.engine.stage.requestMapChange(actor.destMap, (byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                // finished is cleared every tick, so it holds only for the tick on which it was
                // set.
                actor.finished = false;
                if (this.enemies[j].moveMode == 2 && this.game.gameState == 3 && !this.game.stage.running) {
                    if (this.enemies[j].chaseDelay > 0) {
                        this.enemies[j].chaseDelay--;
                    } else {
                        this.aiController.updateMonster(this.enemies[j]);
                        AnimatedSprite sprite = this.enemies[j];
                        // The enemy's inner 16 x 16 box, 4 px in from its corner, is tested
                        // against hero 0's box.
                        if (this.overlapsRect(new short[]{(short) (sprite.posX + 4), (short) (sprite.baseY + 4), 16, 16},
                                new short[]{this.heroes[0].posX, this.heroes[0].baseY, this.heroes[0].boxW, this.heroes[0].boxH})) {
                            this.enemies[j].setAction((byte) 0, (byte) 0, (byte) 0);
                            // A group of randomBetween(3, 7) types drawn from the encounter pool.
                            byte[] group = new byte[DataTables.randomBetween(3, 7)];
                            for (int k = 0; k < group.length; k++) {
                                int total = 0;
                                int roll = DataTables.randomIndex(100);
                                // The loop runs over the type list but reads the weight list at
                                // the same position. Every non-empty weight row in setEncounterPool
                                // sums to 100. A roll below 100 therefore stops at or before the
                                // last weighted entry and never reads past the shorter weight
                                // list. For example, pool {9, 26, 23, 17, 13} has weights {10, 10,
                                // 40, 40}, so type 13 is never rolled here.
                                for (int entry = 0; entry < this.encounterTypes.length; entry++) {
                                    total += this.encounterWeights[entry];
                                    if (roll < total) {
                                        group[k] = this.encounterTypes[entry];
                                        break;
                                    }
                                }
                            }
                            this.pendingEnemies = group;
                            this.pendingBosses = null;
                            // The enemy index is stored as mapEnemyIndex. On victory or escape, that
                            // same map enemy is put to sleep or given a chase delay.
                            this.enterBattle(j, true);
                        }
                    }
                }
            } else if (this.enemies[j].moveMode == 2 && this.enemies[j].delayTimer > 0) {
                // A sleeping chaser counts delayTimer down (600 after a won battle) and wakes at
                // 0.
                this.enemies[j].delayTimer--;
                if (this.enemies[j].delayTimer == 0) {
                    this.enemies[j].setAction((byte) 0, (byte) 0, (byte) 0);
                    this.enemies[j].setState(1);
                }
            }
        }
    }

    /**
     * Keeps moving while keys stay down (isPrevDown), unless controlMode is 1, a script runs or a
     * unit is engaged.
     */
    public final void tryMoveInput(Fighter fighter) {
        if (this.game.controlMode != 1 && !this.paused && !this.roleEngaged) {
            if (InputState.isPrevDown(4100)) {
                if ((fighter.statusFlags & 4) == 0) {
                    fighter.setState((byte) 1, fighter.offsetX, (byte) -1, 0);
                } else {
                    fighter.setState((byte) 1, fighter.offsetX, (byte) 1, 0);
                }
            } else if (InputState.isPrevDown(8448)) {
                if ((fighter.statusFlags & 4) != 0) {
                    fighter.setState((byte) 1, fighter.offsetX, (byte) -1, 0);
                } else {
                    fighter.setState((byte) 1, fighter.offsetX, (byte) 1, 0);
                }
            }
            if (InputState.isPrevDown(16400)) {
                if ((fighter.statusFlags & 4) == 0) {
                    fighter.setState((byte) 1, (byte) -1, fighter.offsetY, 0);
                } else {
                    fighter.setState((byte) 1, (byte) 1, fighter.offsetY, 0);
                }
            } else if (InputState.isPrevDown(32832)) {
                if ((fighter.statusFlags & 4) != 0) {
                    fighter.setState((byte) 1, (byte) -1, fighter.offsetY, 0);
                } else {
                    fighter.setState((byte) 1, (byte) 1, fighter.offsetY, 0);
                }
            }
        }
    }

    /**
     * Puts every follower on hero 0's spot with hero 0's facing, all in action 0.
     */
    public final void resetPositions() {
        this.heroes[0].setAction((byte) 0, (byte) 0, (byte) 0);
        this.heroes[0].updateAnimRow();
        for (int i = 1; i < this.heroes.length; i++) {
            this.heroes[i].setPosition(this.heroes[0].posX, this.heroes[0].posY, this.heroes[0].baseY);
            this.heroes[i].direction = this.heroes[0].direction;
            this.heroes[i].setAction((byte) 0, (byte) 0, (byte) 0);
            this.heroes[i].updateAnimRow();
        }
    }

    /**
     * Raises a hero one level with growth from levelGrowth row (level - 1) / 10. HP rises on even
     * levels only. MP, attack and agility rise every level, and defence and speed by the columns
     * roleStats picks. Every tenth level adds extra attack, agility, defence and speed. For hero 0
     * (roleStats {1,1,2,0,2,1}), defence reads column 8 and speed column 7, and at level 10 attack
     * reads column 5 and agility column 3.
     */
    public final void levelUp(int role) {
        this.levelByRole[role]++;
        int tier = (this.levelByRole[role] - 1) / 10;
        if (this.levelByRole[role] % 2 == 0) {
            this.heroes[role].maxHp[0] += this.levelGrowth[tier][0];
            this.heroes[role].maxHp[1] += this.levelGrowth[tier][0];
        }
        this.heroes[role].maxMp[0] += this.levelGrowth[tier][1];
        this.heroes[role].maxMp[1] += this.levelGrowth[tier][1];
        this.heroes[role].atk[0] += this.levelGrowth[tier][2];
        this.heroes[role].agi[0] += this.levelGrowth[tier][2];
        this.heroes[role].atk[1] += this.levelGrowth[tier][2];
        this.heroes[role].agi[1] += this.levelGrowth[tier][2];
        this.heroes[role].def[0] += this.levelGrowth[tier][this.roleStats[role][4] + 6];
        this.heroes[role].spd[0] += this.levelGrowth[tier][this.roleStats[role][5] + 6];
        this.heroes[role].def[1] += this.levelGrowth[tier][this.roleStats[role][4] + 6];
        this.heroes[role].spd[1] += this.levelGrowth[tier][this.roleStats[role][5] + 6];
        if (this.levelByRole[role] % 10 == 0) {
            this.heroes[role].atk[0] += this.levelGrowth[tier][this.roleStats[role][2] + 3];
            this.heroes[role].agi[0] += this.levelGrowth[tier][this.roleStats[role][3] + 3];
            this.heroes[role].atk[1] += this.levelGrowth[tier][this.roleStats[role][2] + 3];
            this.heroes[role].agi[1] += this.levelGrowth[tier][this.roleStats[role][3] + 3];
            this.heroes[role].def[0] += this.levelGrowth[tier][9];
            this.heroes[role].spd[0] += this.levelGrowth[tier][9];
            this.heroes[role].def[1] += this.levelGrowth[tier][9];
            this.heroes[role].spd[1] += this.levelGrowth[tier][9];
        }
        this.heroes[role].resetCurrent();
    }

    /**
     * Strikes every hittable enemy and boss wherever it stands, using the target's own body box as
     * the hit point. prepareAttack runs again for each target. The buff applies even to a blocked
     * hit, and only status bit 0x40 is cleared.
     */
    public final void hitAllEnemies(Fighter fighter) {
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i].mode == 1 && this.enemyUnits[i].animating && this.enemyUnits[i].animation != 6 && this.enemyUnits[i].weight != 4 && this.enemyUnits[i].cooldown == 0) {
                short[] bodyRect = this.enemyUnits[i].getFrameRect((byte) 1);
                fighter.prepareAttack();
                short damage = fighter.clipHeight;
                boolean critical = fighter.paused;
                byte buff = fighter.delay;
                byte level = fighter.tier;
                this.enemyUnits[i].takeHit(fighter, damage, critical, this.computeOverlapBox(bodyRect, bodyRect), level);
                if ((this.enemyUnits[i].statusFlags & 0x40) != 0) {
                    this.enemyUnits[i].aiPhase = 0;
                    this.enemyUnits[i].statusFlags ^= 0x40;
                }
                this.enemyUnits[i].applyBuff(buff);
                fighter.cycle = this.enemyUnits[i].layer;
            }
        }
        for (int i = 0; i < this.bossUnits.length; i++) {
            if (this.bossUnits[i].mode == 1 && this.bossUnits[i].animating && this.bossUnits[i].animation != 6 && this.bossUnits[i].weight != 4 && this.bossUnits[i].cooldown == 0) {
                short[] bodyRect = this.bossUnits[i].getFrameRect((byte) 1);
                fighter.prepareAttack();
                short damage = fighter.clipHeight;
                boolean critical = fighter.paused;
                byte buff = fighter.delay;
                byte level = fighter.tier;
                this.bossUnits[i].takeHit(fighter, damage, critical, this.computeOverlapBox(bodyRect, bodyRect), level);
                if ((this.bossUnits[i].statusFlags & 0x40) != 0) {
                    this.bossUnits[i].aiPhase = 0;
                    this.bossUnits[i].statusFlags ^= 0x40;
                }
                this.bossUnits[i].applyBuff(buff);
                fighter.cycle = this.bossUnits[i].layer;
            }
        }
    }

    public final void refreshHeroes() {
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].updateAnimRow();
        }
    }

    public final void setReady(byte targetMode) {
        this.roleEngaged = true;
        this.targetMode = targetMode;
    }

    /**
     * Like hitAllEnemies, but targets in animation 6 are struck too, and no buff or status change
     * follows.
     */
    public final void strikeAllEnemies(Fighter fighter) {
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i].mode == 1 && this.enemyUnits[i].animating && this.enemyUnits[i].weight != 4 && this.enemyUnits[i].cooldown == 0) {
                short[] bodyRect = this.enemyUnits[i].getFrameRect((byte) 1);
                fighter.prepareAttack();
                short damage = fighter.clipHeight;
                boolean critical = fighter.paused;
                byte level = fighter.tier;
                this.enemyUnits[i].takeHit(fighter, damage, critical, this.computeOverlapBox(bodyRect, bodyRect), level);
                fighter.cycle = this.enemyUnits[i].layer;
            }
        }
        for (int i = 0; i < this.bossUnits.length; i++) {
            if (this.bossUnits[i].mode == 1 && this.bossUnits[i].animating && this.bossUnits[i].weight != 4 && this.bossUnits[i].cooldown == 0) {
                short[] bodyRect = this.bossUnits[i].getFrameRect((byte) 1);
                fighter.prepareAttack();
                short damage = fighter.clipHeight;
                boolean critical = fighter.paused;
                byte level = fighter.tier;
                this.bossUnits[i].takeHit(fighter, damage, critical, this.computeOverlapBox(bodyRect, bodyRect), level);
                fighter.cycle = this.bossUnits[i].layer;
            }
        }
    }

    public final boolean allUnitsDead() {
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (!this.playerUnits[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the map's monster data and empties every pool slot. createUnits and loadMonsterTypes
     * must run again before the next battle, since the pools then hold null.
     */
    public final void clearStageData() {
        this.renderQueue.removeAllElements();
        this.lastAttacker = null;
        this.monsterTypes = null;
        this.monsterImages = null;
        this.monsterShapes = null;
        this.monsterOffsets = null;
        this.monsterMeta = null;
        this.monsterFrames = null;
        this.monsterFlags = null;
        this.monsterShadows = null;
        this.monsterOverlays = null;
        this.monsterSkills = null;
        this.encounterTypes = null;
        this.encounterWeights = null;
        for (int i = 0; i < this.bossUnits.length; i++) {
            this.bossUnits[i] = null;
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i] = null;
        }
        for (int i = 0; i < this.effectUnits.length; i++) {
            this.effectUnits[i] = null;
        }
    }

    /**
     * Counts one foe down and records it for errand progress. The last foe ends the battle. Arena
     * wins roll the challenge's reward, and errand battles pay experience, gold and up to two
     * drops. Every occupied slot's stats then go back to its hero.
     */
    public final void onEnemyDefeated(Fighter fighter) {
        this.enemiesLeft--;
        this.game.itemMenu.addProgress(1, fighter.groupId, (short) 1);
        if (this.enemiesLeft == 0) {
            InputState.releaseAll();
            this.comboActive = false;
            this.game.overlayShown = false;
            this.roleEngaged = false;
            this.game.itemMenu.gainedItems = null;
            this.game.itemMenu.gainedWeapons = null;
            this.game.itemMenu.gainedArmors = null;
            if (this.arenaBattle) {
                ItemMenu menu = this.game.itemMenu;
                byte reward = menu.canvas.gameMap.rollDrop(menu.comboEffects[menu.gridIndexes[menu.currentZone][menu.challengeScroll + menu.cursorCol]]);
                menu.canvas.gameMap.grantDrop(reward);
                // The won challenge opens the next one of its rank.
                menu.unlockNextSlot();
                this.game.itemMenu.rebuildDescription();
            } else if (this.game.itemMenu.currentErrand != 0) {
                this.itemsGranted = 0;
                for (int i = 0; i < this.expCounters.length; i++) {
                    this.expCounters[i] = 0;
                }
                this.goldReward = 0;
                // Bosses are listed first, so their drops take the two drop places before ordinary
                // foes.
                int count = this.pendingBosses != null ? this.pendingBosses.length : 0;
                byte[] defeated = new byte[this.pendingEnemies != null ? count + this.pendingEnemies.length : count];
                byte index = 0;
                if (this.pendingBosses != null) {
                    for (byte j = 0; j < this.pendingBosses.length; j++) {
                        defeated[index++] = this.pendingBosses[j];
                    }
                }
                if (this.pendingEnemies != null) {
                    for (byte j = 0; j < this.pendingEnemies.length; j++) {
                        defeated[index++] = this.pendingEnemies[j];
                    }
                }
                for (byte j = 0; j < defeated.length; j++) {
                    for (int k = 0; k < this.expCounters.length; k++) {
                        // Only living, occupied slots earn experience, once per defeated type.
                        if (this.heroSlots[k] >= 0 && this.playerUnits[k].mode == 1) {
                            byte heroLevel = this.levelByRole[this.heroSlots[k]];
                            byte type = defeated[j];
                            short baseExp = this.monsterStats[type][8];
                            // experience shrinks by 10% per level above the monster, down to 10
                            int gap = heroLevel - this.monsterStats[type][7];
                            if (gap < 0) {
                                gap = 0;
                            }
                            if (gap > 10) {
                                gap = 10;
                            }
                            // A level-15 hero against a level-10 monster worth 80 has gap 5, which
                            // takes 5 * 80 * 10 / 100 = 40 and leaves 40.
                            int exp = baseExp - gap * baseExp * 10 / 100;
                            if (exp < 10) {
                                exp = 10;
                            }
                            // shopMenu.mode multiplies each share.
                            this.expCounters[k] = exp * this.game.shopMenu.mode + this.expCounters[k];
                        }
                    }
                    // Gold per foe comes from randomBetween over columns 9 and 10.
                    this.goldReward += DataTables.randomBetween(this.monsterStats[defeated[j]][9], this.monsterStats[defeated[j]][10]);
                    if (this.itemsGranted < 2) {
                        this.grantDrop(this.rollDrop(this.dropTables[defeated[j]]));
                    }
                }
                this.game.itemMenu.addGold(this.goldReward);
            }
            // Temporary bonuses are cleared, fallen heroes come back with 1 HP, and each hero is
            // marked active.
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.heroSlots[i] >= 0) {
                    this.playerUnits[i].statusFlags = 0;
                    this.playerUnits[i].mp[1] = 0;
                    this.playerUnits[i].atkCur[1] = 0;
                    this.playerUnits[i].agiCur[1] = 0;
                    this.playerUnits[i].defCur[1] = 0;
                    this.playerUnits[i].spdCur[1] = 0;
                    this.playerUnits[i].lukCur[1] = 0;
                    if (this.playerUnits[i].isDead()) {
                        this.playerUnits[i].hp[0] = 1;
                    }
                    this.heroes[this.heroSlots[i]].copyStats(this.playerUnits[i]);
                    this.heroes[this.heroSlots[i]].setState(1);
                }
            }
            if (this.fromMapEnemy) {
                // The map enemy sleeps, and updateMap wakes it after 600 ticks.
                this.enemies[this.mapEnemyIndex].setState(0);
                this.enemies[this.mapEnemyIndex].delayTimer = 600;
            }
            // An arena win shows its results, which hand its reward roll over to the bag.
            if (this.game.itemMenu.currentErrand == 0 && !this.arenaBattle) {
                this.returnToMap();
            } else {
                this.game.itemMenu.setStage(7);
                ItemMenu menu = this.game.itemMenu;
                menu.learnHeroes = null;
                menu.learnedSkills = null;
                menu.drainingCount = 0;
                menu.delayFrames = 100;
                for (int i = 0; i < menu.expLeft.length; i++) {
                    menu.expLeft[i] = menu.canvas.gameMap.expCounters[i];
                    // The result screen drains each slot's experience in steps of a hundredth, at
                    // least 1: 250 drains 2 per step and 50 drains 1.
                    menu.expStep[i] = menu.canvas.gameMap.expCounters[i] / 100;
                    menu.expStep[i] = menu.expStep[i] <= 0 ? 1 : menu.expStep[i];
                    if (menu.expLeft[i] > 0) {
                        menu.drainingCount++;
                    }
                }
                menu.syncStats();
                menu.rebuildDescription();
                this.game.itemMenu.reset();
                this.game.setGameState(12);
            }
        }
    }

    /**
     * Shows the skill name at (180, 40) for as many calls as skillNameTimer holds.
     */
    public final void drawSkillName() {
        if (this.skillNameTimer > 0) {
            this.skillNameTimer--;
            for (int i = 0; i < this.skillsNameFrames[this.skillNameIndex].length; i++) {
                this.game.drawSpriteAt(this.skillsNameImage, this.skillsNameFrames[this.skillNameIndex][i][2], this.skillsNameFrames[this.skillNameIndex][i][3], 0, this.skillsNameFrames[this.skillNameIndex][i][1], 180, 40, this.skillsNameShapes[this.skillsNameFrames[this.skillNameIndex][i][0]]);
            }
        }
    }

    /**
     * Loads every hero's base stats, activates the unlocked ones, levels each from 1 to its
     * starting level and sets its experience need. resetProgress must run first so levels start at
     * 1; hero 0 goes through 49 level-ups to reach 50.
     */
    public final void initHeroes() {
        for (byte i = 0; i < this.heroes.length; i++) {
            this.heroes[i].loadStats(this.heroBaseStats[i]);
            // Only heroes whose bit is set in unlockedHeroes start active. With the initial value 1,
            // that is hero 0 only.
            if (this.isUnlocked(i)) {
                this.heroes[i].setState(1);
            } else {
                this.heroes[i].setState(0);
            }
            for (int level = 1; level < this.heroBaseStats[i][7]; level++) {
                this.levelUp(i);
            }
            this.recalcExpNeeded(i);
        }
    }

    /**
     * Empties all equipment (element 0 = -1) and sets every hero to level 1 with no experience.
     */
    public final void resetProgress() {
        this.equippedWeapons = new short[4][5];
        this.equippedArmor = new short[4][4][9];
        for (int i = 0; i < this.equippedWeapons.length; i++) {
            this.equippedWeapons[i][0] = -1;
        }
        for (int i = 0; i < this.equippedArmor.length; i++) {
            for (int j = 0; j < this.equippedArmor[i].length; j++) {
                this.equippedArmor[i][j][0] = -1;
            }
        }
        this.levelByRole = new byte[4];
        this.expByRole = new int[4];
        this.expNeeded = new short[4];
        for (int i = 0; i < this.levelByRole.length; i++) {
            this.levelByRole[i] = 1;
            this.expByRole[i] = 0;
            this.expNeeded[i] = 0;
        }
    }

    public final void refreshHeroStats() {
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].resetCurrent();
        }
    }

    /**
     * True when no occupied slot still has an active unit.
     */
    public final boolean partyDefeated() {
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.heroSlots[i] >= 0 && this.playerUnits[i].mode == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each tick, waits on the instruction at scriptPos and calls runScript when it completes;
     * nothing moves while a hint is shown.
     */
    public final void updateScript() {
        if (!this.game.itemMenu.hintVisible) {
            switch (this.scriptTable[this.scriptId][this.scriptPos][0]) {
                case 2:
                    this.tickCombo();
                    // The charge is released once it reaches the level in the instruction, unless
                    // that level was only just reached (phase 2).
                    if (this.comboLevel == this.scriptTable[this.scriptId][this.scriptPos][1] && this.comboPhase != 2) {
                        this.handleMagicAttack(this.playerUnits[0]);
                        this.runScript();
                    }
                    break;
                case 3:
                    if (--this.scriptWait == 0) {
                        this.runScript();
                    }
                    break;
                case 4:
                    this.runScript();
                    break;
                case 5:
                    for (int i = 0; i < 3; i++) {
                        // As soon as any of enemies 0-2 reaches the x in the instruction, all
                        // three stop and the script continues.
                        if (this.enemyUnits[i].originX <= this.scriptTable[this.scriptId][this.scriptPos][2]) {
                            for (int j = 0; j < 3; j++) {
                                this.enemyUnits[j].setState((byte) 0, (byte) 0, (byte) 0, 0);
                            }
                            this.runScript();
                            break;
                        }
                    }
                    break;
                case 9:
                    this.runScript();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rolls the {item, percent} pairs of dropChances[index], with a new roll for each pair against
     * the running total. Row 0 {7, 100} always gives 7, and row 1 {0, 20} gives 0 one time in
     * five. A negative index, or no hit, gives -1.
     */
    public final byte pickDrop(byte index) {
        if (index >= 0) {
            int total = 0;
            for (int i = 0; i < this.dropChances[index].length; i += 2) {
                int roll = DataTables.randomIndex(100);
                total += this.dropChances[index][i + 1];
                if (roll < total) {
                    return this.dropChances[index][i];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Builds the map enemies from enemySpawns: [0] is the NPC kind, [1] and [2] the tile position,
     * [3] moveMode, [4] the message index, [5] the direction, [6] the animation row, [7] the phase
     * and [8] the stateCode.
     */
    public final void loadEnemies() {
        this.enemies = new PlayerActor[this.game.stage.enemySpawns.length];
        byte height = 0;
        byte width = 0;
        for (int i = 0; i < this.game.stage.enemySpawns.length; i++) {
            short[][] shapes = null;
            short[][][] frames = null;
            byte[][][] sequences = null;
            Image[] images = null;
            // enemies of the same kind share their loaded graphics
            for (int j = 0; j < i; j++) {
                // An earlier enemy whose spriteWidth equals this spawn's kind lends its graphics.
                if (this.game.stage.enemySpawns[i][0] == this.enemies[j].spriteWidth) {
                    shapes = this.enemies[j].frameTable;
                    frames = this.enemies[j].cells;
                    sequences = this.enemies[j].sequence;
                    images = this.enemies[j].images;
                    width = this.enemies[j].boxW;
                    height = this.enemies[j].boxH;
                    break;
                }
            }
            if (images == null) {
                DataTables.loadShortGroups("/data/n" + this.npcSprites[this.game.stage.enemySpawns[i][0]][0] + ".data");
                shapes = DataTables.shortTableB;
                frames = DataTables.shortCubes;
                sequences = DataTables.byteGroups;
                width = this.npcSprites[this.game.stage.enemySpawns[i][0]][2];
                height = this.npcSprites[this.game.stage.enemySpawns[i][0]][3];
                images = new Image[this.npcImages[this.npcSprites[this.game.stage.enemySpawns[i][0]][1]].length];
                for (int k = 0; k < images.length; k++) {
                    images[k] = DataTables.loadPrefixedImage("/role/n" + this.npcImages[this.npcSprites[this.game.stage.enemySpawns[i][0]][1]][k] + ".png");
                }
            }
            this.enemies[i] = new PlayerActor(this.game);
            PlayerActor actor = this.enemies[i];
            byte[] spawn = this.game.stage.enemySpawns[i];
            actor.setFrames((byte) 1, spawn[0], (byte) i, images, shapes, frames, sequences);
            actor.setPosition(spawn[1] * actor.engine.stage.tileSize, 0, spawn[2] * actor.engine.stage.tileSize);
            short startX = actor.posX;
            short startY = actor.baseY;
            actor.homeX = startX;
            actor.homeY = startY;
            // The home box runs from one tile before home to two tiles after it: with 24-px tiles
            // and home x 240, x stays between 216 and 288 minus the box width.
            actor.boxLeft = (short) (actor.homeX - actor.engine.stage.tileSize * 1);
            actor.boxTop = (short) (actor.homeY - actor.engine.stage.tileSize * 1);
            actor.maxX = (short) (actor.homeX + actor.engine.stage.tileSize * 1 + actor.engine.stage.tileSize);
            actor.maxY = (short) (actor.homeY + actor.engine.stage.tileSize * 1 + actor.engine.stage.tileSize);
            actor.moveMode = spawn[3];
            actor.messageIndex = spawn[4];
            actor.direction = spawn[5];
            actor.setAction((byte) 0, (byte) 0, (byte) 0);
            actor.animRow = spawn[6];
            actor.phase = spawn[7];
            actor.stateCode = spawn[8];
            this.enemies[i].setBox(width, height);
            // MoveMode-2 enemies are always active. Others follow their bit in enemyMask for the
            // current stage, so only indexes 0-7 can be marked there.
            if (this.enemies[i].moveMode == 2) {
                this.enemies[i].setState(1);
            } else if ((this.game.stage.enemyShownBits[this.game.stage.currentMap] & 1 << i) != 0) {
                this.enemies[i].setState(1);
            } else {
                this.enemies[i].setState(0);
            }
        }
        DataTables.clearSetC();
    }

    /**
     * Only player fighters with a skill level (anchorX above 0) show a name, looked up per hero
     * and level in equipGroups.
     */
    public final void showSkillName(Fighter fighter) {
        if (fighter.actionType == 0 && fighter.anchorX > 0) {
            this.skillNameIndex = this.game.itemMenu.equipGroups[fighter.groupId][fighter.anchorX - 1];
            this.skillNameTimer = 10;
        }
    }

    /**
     * During scripts every skill counts as affordable; otherwise short MP shows a message over the
     * unit and returns false.
     */
    public final boolean checkSkillCost(int unit, int group, int level) {
        boolean affordable = true;
        if (!this.paused && this.playerUnits[unit].mp[0] < this.skillTable[group][level - 1][1]) {
            this.playerUnits[unit].showText("\u6cd5\u529b\u4e0d\u8db3", 8);
            affordable = false;
        }
        return affordable;
    }

    /**
     * Loads battle graphics for every type in the encounter pool. monsterTypes becomes
     * encounterTypes itself, so setEncounterPool must run first. Skills, shadows and overlays are
     * always set per type.
     */
    public final void loadMonsterTypes() throws IOException {
        this.monsterTypes = this.encounterTypes;
        this.monsterImages = new Image[this.monsterTypes.length][];
        this.monsterShapes = new short[this.monsterTypes.length][][];
        this.monsterOffsets = new short[this.monsterTypes.length][][];
        this.monsterMeta = new short[this.monsterTypes.length][][];
        this.monsterFrames = new short[this.monsterTypes.length][][][];
        this.monsterFlags = new byte[this.monsterTypes.length][][][];
        this.monsterShadows = new byte[this.monsterTypes.length][][][];
        this.monsterOverlays = new byte[this.monsterTypes.length][][][];
        this.monsterSkills = new short[this.monsterTypes.length][][];
        for (int i = 0; i < this.monsterTypes.length; i++) {
            // types drawn from the same image set reuse the already loaded data
            for (int j = 0; j < i; j++) {
                if (this.dropTypeMap[this.monsterTypes[j]] == this.dropTypeMap[this.monsterTypes[i]]) {
                    this.monsterImages[i] = this.monsterImages[j];
                    this.monsterShapes[i] = this.monsterShapes[j];
                    this.monsterOffsets[i] = this.monsterOffsets[j];
                    this.monsterMeta[i] = this.monsterMeta[j];
                    this.monsterFrames[i] = this.monsterFrames[j];
                    this.monsterFlags[i] = this.monsterFlags[j];
                    break;
                }
            }
            if (this.monsterImages[i] == null) {
                DataTables.loadShortGroups("/data/r" + this.stageRoleTable[this.monsterTypes[i]][0] + ".data");
                this.monsterShapes[i] = DataTables.shortTableB;
                this.monsterOffsets[i] = DataTables.groupFirstRows;
                this.monsterMeta[i] = DataTables.groupSecondRows;
                this.monsterFrames[i] = DataTables.shortCubes;
                this.monsterFlags[i] = DataTables.byteGroups;
                this.monsterImages[i] = loadFrames(this.frameTable[this.dropTypeMap[this.monsterTypes[i]]]);
            }
            this.monsterSkills[i] = this.monsterSkillData[this.stageRoleTable[this.monsterTypes[i]][2]];
            this.monsterShadows[i] = this.shadowTables[this.stageRoleTable[this.monsterTypes[i]][1]];
            this.monsterOverlays[i] = this.overlayTables[this.stageRoleTable[this.monsterTypes[i]][1]];
        }
        DataTables.clearSetC();
    }

    /**
     * Sets the encounter pool for a map index from 0 to 46; an empty row means no random encounter
     * types and no weights.
     */
    public final void setEncounterPool(byte index) {
        byte[][] groups = {new byte[0], {8, 25}, {8, 25}, {8, 25, 22}, {8, 25, 22, 16}, {7, 24}, {7, 24, 5}, {7, 24, 5, 12},
                {9, 26}, {9, 26, 17}, {9, 26, 17}, {9, 26, 23, 17}, {9, 26, 23, 17}, {9, 26, 23, 17, 13}, new byte[0],
                {10, 27, 19}, {10, 27, 19, 29}, {10, 27, 19, 29, 14}, new byte[0], new byte[0], {11, 20}, {11, 28, 20},
                {11, 28, 30, 20}, {11, 28, 30, 20}, {11, 28, 30, 20, 15}, new byte[0], {6}, {6, 21}, {6, 21, 2},
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                {4, 18}, new byte[0]};
        byte[][] weights = {new byte[0], {50, 50}, {40, 60}, {30, 30, 40}, {20, 20, 60}, {50, 50}, {30, 30, 40},
                {20, 20, 60}, {60, 40}, {40, 40, 20}, {30, 30, 40}, {20, 20, 30, 30}, {10, 10, 40, 40},
                {10, 10, 40, 40}, new byte[0], {35, 35, 30}, {20, 20, 40, 20}, {10, 10, 30, 50}, new byte[0],
                new byte[0], {50, 50}, {40, 40, 20}, {25, 25, 30, 20}, {20, 20, 40, 20}, {15, 15, 50, 20}, new byte[0],
                {100}, {50, 50}, {30, 70}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], {50, 50}, new byte[0]};
        this.encounterTypes = groups[index];
        this.encounterWeights = weights[index];
    }

    /**
     * One battle tick. Player units update (only the engaged one while roleEngaged is set), and
     * companions first try items and pick an action. Buffs, bosses and enemies then update unless
     * a unit is engaged, followed by effects. The draw queue and item popup update even while a
     * hint is shown.
     */
    public final void updateBattle() {
        if (!this.game.itemMenu.hintVisible) {
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.playerUnits[i].mode == 1 && (!this.roleEngaged || this.targetMode == this.playerUnits[i].groupId)) {
                    if (i > 0 && !this.playerUnits[i].isDead()) {
                        AiController ai = this.aiController;
                        Fighter companion = this.playerUnits[i];
                        // Both item cooldowns drop by one per companion update and never go below
                        // 0.
                        ai.hpItemCooldown = --ai.hpItemCooldown < 0 ? (byte) 0 : ai.hpItemCooldown;
                        ai.mpItemCooldown = --ai.mpItemCooldown < 0 ? (byte) 0 : ai.mpItemCooldown;
                        // Each companion checks, in order, the leader's HP, the leader's MP, its
                        // own HP and its own MP; the first branch that sets a 10-tick cooldown
                        // ends the check. groupId 1 acts below 10 percent HP and groupIds 2 and 3
                        // below 30; all act below 30 percent MP.
                        switch (companion.groupId) {
                            case 1:
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(10, (byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[1], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow((byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[0], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(10, companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[3], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow(companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[0], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                    }
                                }
                                break;
                            case 2:
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(30, (byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[3], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow((byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[0], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(30, companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[1], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow(companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[2], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                    }
                                }
                                break;
                            case 3:
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(30, (byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[3], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow((byte) 0)) {
                                    ai.useItems(companion, ai.game.gameMap.playerUnits[0], ai.itemChoices[0], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.hpItemCooldown == 0 && ai.game.gameMap.heroHpBelow(30, companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[3], 0);
                                    if (ai.hpItemCooldown == 0) {
                                        ai.hpItemCooldown = 10;
                                        break;
                                    }
                                }
                                if (ai.mpItemCooldown == 0 && ai.game.gameMap.mpLow(companion.layer)) {
                                    ai.useItems(companion, companion, ai.itemChoices[0], 1);
                                    if (ai.itemUseResult == 0) {
                                        ai.mpItemCooldown = 10;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        this.aiController.chooseAction(this.playerUnits[i]);
                    }
                    this.playerUnits[i].updateState();
                }
            }
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.playerUnits[i].mode == 1 && !this.roleEngaged) {
                    this.playerUnits[i].updateBuffs();
                }
            }
            if (!this.roleEngaged) {
                for (int i = 0; i < this.bossUnits.length; i++) {
                    if (this.bossUnits[i].mode == 1) {
                        if (!this.bossUnits[i].isDead()) {
                            this.aiController.updateAi(this.bossUnits[i]);
                        }
                        this.bossUnits[i].updateState();
                        this.bossUnits[i].updateBuffs();
                    }
                }
                for (int i = 0; i < this.enemyUnits.length; i++) {
                    if (this.enemyUnits[i].mode == 1) {
                        if (!this.enemyUnits[i].isDead()) {
                            this.aiController.updateAi(this.enemyUnits[i]);
                        }
                        this.enemyUnits[i].updateState();
                        this.enemyUnits[i].updateBuffs();
                    }
                }
            }
            for (int i = 0; i < this.effectUnits.length; i++) {
                if (this.effectUnits[i].mode == 1) {
                    this.effectUnits[i].updateEffect();
                }
            }
        }
        this.rebuildRenderQueue();
        this.updateItemPopup();
    }

    /**
     * Routes a drop code. Codes -1 to -60 and 11-30 are weapons (decodeItem), and -61 and below or
     * 31 and up are armour (decodeSprite). Codes 0-10 are stackable items counted in gainedItems
     * as {id, count}. Every code except -128 counts toward itemsGranted.
     */
    public final void grantDrop(byte item) {
        // -128 means nothing was rolled
        if (item != -128) {
            this.itemsGranted++;
            if (item < 0) {
                if (item > -61) {
                    short[] weapon = this.game.itemMenu.decodeItem(item);
                    this.game.itemMenu.storeWeapon(weapon);
                } else {
                    short[] armor = this.game.itemMenu.decodeSprite(item);
                    this.game.itemMenu.storeArmor(armor);
                }
            } else if (item < 11) {
                ItemMenu menu = this.game.itemMenu;
                if (menu.gainedItems != null) {
                    for (byte i = 0; i < menu.gainedItems.length; i++) {
                        if (menu.gainedItems[i][0] == item) {
                            menu.gainedItems[i][1]++;
                            // Counts stop at 99.
                            if (menu.gainedItems[i][1] > 99) {
                                menu.gainedItems[i][1] = 99;
                            }
                            return;
                        }
                    }
                    // A new item id adds one row to the list.
                    byte[][] grown = new byte[menu.gainedItems.length + 1][];
                    byte i;
                    for (i = 0; i < menu.gainedItems.length; i++) {
                        grown[i] = menu.gainedItems[i];
                    }
                    grown[i] = new byte[2];
                    grown[i][0] = item;
                    grown[i][1] = 1;
                    menu.gainedItems = grown;
                    return;
                }
                menu.gainedItems = new byte[1][2];
                menu.gainedItems[0][0] = item;
                menu.gainedItems[0][1] = 1;
            } else if (item < 31) {
                short[] weapon = this.game.itemMenu.decodeItem(item);
                this.game.itemMenu.storeWeapon(weapon);
            } else {
                short[] armor = this.game.itemMenu.decodeSprite(item);
                this.game.itemMenu.storeArmor(armor);
            }
        }
    }

    /**
     * One bit per hero in unlockedHeroes.
     */
    public final boolean isUnlocked(byte hero) {
        return (this.unlockedHeroes & 1 << hero) != 0;
    }

    /**
     * Advances unit states and effects without AI, input or buffs, then refreshes the draw queue
     * and item popup.
     */
    public final void updateFrozen() {
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i].mode == 1) {
                this.playerUnits[i].updateState();
            }
        }
        for (int i = 0; i < this.bossUnits.length; i++) {
            if (this.bossUnits[i].mode == 1) {
                this.bossUnits[i].updateState();
            }
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i].mode == 1) {
                this.enemyUnits[i].updateState();
            }
        }
        for (int i = 0; i < this.effectUnits.length; i++) {
            if (this.effectUnits[i].mode == 1) {
                this.effectUnits[i].updateEffect();
            }
        }
        this.rebuildRenderQueue();
        this.updateItemPopup();
    }

    public final boolean isHpFull(byte hero) {
        return this.heroes[hero].hp[0] >= this.heroes[hero].maxHp[0];
    }

    /**
     * Builds chests from chestSpawns: [0] is the sprite id, [1] and [2] the tile position, [3] the
     * content code (stepX) and [4] the amount (stepY). Direction 29 shows a closed chest and 30 an
     * opened one, following the stage's opened bits.
     */
    public final void loadChests() {
        DataTables.loadShortGroups("/data/chest.data");
        short[][] shapes = DataTables.shortTableB;
        short[][][] frames = DataTables.shortCubes;
        byte[][][] sequences = DataTables.byteGroups;
        DataTables.clearSetC();
        Image[] images = {DataTables.loadPrefixedImage("/role/chest.png")};
        this.chests = new TurnSprite[this.game.stage.chestSpawns.length];
        for (byte i = 0; i < this.game.stage.chestSpawns.length; i++) {
            this.chests[i] = new TurnSprite(this.game);
            TurnSprite chest = this.chests[i];
            byte[] spawn = this.game.stage.chestSpawns[i];
            chest.setFrames((byte) 2, spawn[0], i, images, shapes, frames, sequences);
            chest.setPosition(spawn[1] * chest.engine.stage.tileSize, 0, spawn[2] * chest.engine.stage.tileSize);
            chest.stepX = spawn[3];
            chest.stepY = spawn[4];
            chest.setDirection((byte) 29);
            chest.setState(1);
            this.chests[i].setBox((byte) 24, (byte) 24);
            if (this.game.stage.isChestOpened(i)) {
                this.chests[i].setDirection((byte) 30);
            } else {
                this.chests[i].setDirection((byte) 29);
            }
        }
    }

    public final boolean isMpFull(byte hero) {
        return this.heroes[hero].mp[0] >= this.heroes[hero].maxMp[0];
    }

    /**
     * The insertion order of enemies, bosses, players, then effects decides full ties in
     * insertRenderSorted.
     */
    public final void rebuildRenderQueue() {
        this.renderQueue.removeAllElements();
        for (int i = 0; i < this.enemyUnits.length; i++) {
            if (this.enemyUnits[i].mode == 1) {
                this.insertRenderSorted(this.enemyUnits[i]);
            }
        }
        for (int i = 0; i < this.bossUnits.length; i++) {
            if (this.bossUnits[i].mode == 1) {
                this.insertRenderSorted(this.bossUnits[i]);
            }
        }
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (this.playerUnits[i].mode == 1) {
                this.insertRenderSorted(this.playerUnits[i]);
            }
        }
        for (int i = 0; i < this.effectUnits.length; i++) {
            if (this.effectUnits[i].mode == 1) {
                this.insertRenderSorted(this.effectUnits[i]);
            }
        }
    }

    public final boolean unitHpFull(byte unit) {
        return this.playerUnits[unit].hp[0] >= this.playerUnits[unit].maxHp[0];
    }

    /**
     * Draws all shadows first so no shadow covers a sprite, then each unit in depth order, then
     * the item popup on top.
     */
    public final void drawUnits() {
        for (int i = 0; i < this.renderQueue.size(); i++) {
            SpriteAnimator unit = (SpriteAnimator) this.renderQueue.elementAt(i);
            if (unit.mode == 1) {
                unit.drawShadow();
            }
        }
        for (int i = 0; i < this.renderQueue.size(); i++) {
            SpriteAnimator unit = (SpriteAnimator) this.renderQueue.elementAt(i);
            if (unit.mode == 1) {
                switch (unit.actionType) {
                    case 0:
                    case 5:
                    case 6:
                    case 7: {
                        Fighter fighter = (Fighter) unit;
                        fighter.update();
                        if (fighter.actionType != 0) {
                            // health bar and level-coloured name above enemies
                            BattleScene scene = fighter.game.gameMap;
                            // A 35 x 5 health bar under the feet, filled to hp * 34 / maxHp: 50 of
                            // 200 HP fills 8 px.
                            int barX = fighter.originX - 17;
                            int barY = fighter.baseY + 6;
                            short hp = fighter.hp[0];
                            short maxHp = fighter.maxHp[0];
                            scene.game.fillRect(scene.palette[4], barX, barY, 35, 5);
                            for (byte row = 0; row < 4; row++) {
                                scene.game.fillRect(scene.palette[row], barX + 1, barY + 1 + row, hp * 34 / maxHp, 1);
                            }
                            scene.game.graphics.setColor(0);
                            scene.game.graphics.drawRect(barX, barY, 35, 5);
                            scene.game.graphics.setColor(scene.palette[5]);
                            scene.game.graphics.drawRect(barX - 1, barY - 1, 37, 7);
                            if (fighter.groupId < 31) {
                                // Name colour follows the level gap to the leader: above 10 gives
                                // 3, 6-10 gives 2, -4 to 5 gives 1, and -5 and below gives 0, read
                                // from colorPalette at that index plus 7. A tier-20 foe facing a
                                // tier-12 leader gets colorPalette[9].
                                int gap = fighter.tier - scene.playerUnits[0].tier;
                                int colorIndex;
                                if (gap > 10) {
                                    colorIndex = 3;
                                } else if (gap > 5) {
                                    colorIndex = 2;
                                } else if (gap > -5) {
                                    colorIndex = 1;
                                } else {
                                    colorIndex = 0;
                                }
                                GameCanvas canvas = scene.game;
                                String name = scene.heroNames[fighter.groupId];
                                short nameX = fighter.originX;
                                int nameY = fighter.baseY - fighter.originY - fighter.popupHeight - 10;
                                int[] colors = scene.game.colorPalette;
                                colorIndex += 7;
                                canvas.drawOutlinedText(name, nameX, nameY, 33, colors[colorIndex], 14913);
                            }
                        }
                        // Damage popups are painted only while the fighter is animating.
                        if (fighter.animating) {
                            for (int j = 0; j < fighter.popups.length; j++) {
                                if (fighter.popups[j].life > 0) {
                                    fighter.popups[j].paint();
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                        ((MapObject) unit).update();
                        break;
                    default:
                        break;
                }
            }
        }
        if (this.itemPopupActive) {
            switch (this.itemPopupPhase) {
                case 0:
                    this.game.drawSprite(13, this.itemPopupX - 12, this.itemPopupY - 20, 20);
                    this.game.itemMenu.drawImageGroupAt(this.itemPopupId, this.itemPopupX - 12, this.itemPopupY - 20);
                    break;
                case 1:
                    // blinks during the last ticks
                    if (this.popupHoldTicks <= 10 && this.popupHoldTicks % 2 != 0) {
                        break;
                    }
                    this.game.drawSprite(13, this.itemPopupX - 12, this.itemPopupY - 20, 20);
                    this.game.itemMenu.drawImageGroupAt(this.itemPopupId, this.itemPopupX - 12, this.itemPopupY - 20);
                    break;
                default:
                    break;
            }
        }
    }

    public final boolean unitMpFull(byte unit) {
        return this.playerUnits[unit].mp[0] >= this.playerUnits[unit].maxMp[0];
    }

    /**
     * Builds doors from doorSpawns: [3] is the destination map, [4] the entrance, [5] the
     * direction and [6] the span; directions 2 and 3 share animation row 2.
     */
    public final void loadDoors() {
        DataTables.loadShortGroups("/data/door.data");
        short[][] shapes = DataTables.shortTableB;
        short[][][] frames = DataTables.shortCubes;
        byte[][][] sequences = DataTables.byteGroups;
        DataTables.clearSetC();
        Image[] images = {DataTables.loadPrefixedImage("/role/door.png")};
        this.doors = new Actor[this.game.stage.doorSpawns.length];
        for (int i = 0; i < this.game.stage.doorSpawns.length; i++) {
            this.doors[i] = new Actor(this.game);
            Actor door = this.doors[i];
            byte[] spawn = this.game.stage.doorSpawns[i];
            door.setFrames((byte) 3, spawn[0], (byte) i, images, shapes, frames, sequences);
            door.setPosition(spawn[1] * door.engine.stage.tileSize, 0, spawn[2] * door.engine.stage.tileSize);
            door.destMap = spawn[3];
            door.destEntrance = spawn[4];
            byte kind = spawn[5];
            door.kind = 0;
            door.direction = kind;
            switch (door.direction) {
                case 0:
                    door.animRow = 0;
                    break;
                case 1:
                    door.animRow = 1;
                    break;
                case 2:
                    door.animRow = 2;
                    break;
                case 3:
                    door.animRow = 2;
                    break;
                default:
                    break;
            }
            door.frameIndex = 0;
            door.tick = 0;
            door.finished = false;
            door.span = spawn[6];
            door.setState(1);
        }
    }

    /**
     * Returns paused, so the caller can tell a script is now running. Scripts 2-5 need the
     * matching charge bit in skillBits[0].
     */
    public final boolean triggerTutorial(byte id) {
        // A cleared script never starts again, and script 6 needs slotCounts[1] + slotCounts[2]
        // above 0. The result is also true when a script was already running.
        if ((this.clearedMask & 1 << id) == 0) {
            switch (id) {
                case 0:
                    this.startScript(id);
                    break;
                case 1:
                    this.startScript(id);
                    break;
                case 2:
                    if (this.game.itemMenu.currentErrand != 0 && this.hasLearnedSkill(0, 0)) {
                        this.startScript(id);
                    }
                    break;
                case 3:
                    if (this.game.itemMenu.currentErrand != 0 && this.hasLearnedSkill(0, 1)) {
                        this.startScript(id);
                    }
                    break;
                case 4:
                    if (this.game.itemMenu.currentErrand != 0 && this.hasLearnedSkill(0, 2)) {
                        this.startScript(id);
                    }
                    break;
                case 5:
                    if (this.game.itemMenu.currentErrand != 0 && this.hasLearnedSkill(0, 3)) {
                        this.startScript(id);
                    }
                    break;
                case 6:
                    if (this.game.itemMenu.slotCounts[1] + this.game.itemMenu.slotCounts[2] > 0) {
                        this.startScript(id);
                    }
                    break;
                default:
                    break;
            }
        }
        return this.paused;
    }

    /**
     * Heroes are inserted from last to first. Since ties go after existing entries, hero 0 ends up
     * after its followers when they share a baseY.
     */
    public final void rebuildActorQueue() {
        this.actorQueue.removeAllElements();
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].stateCode == 1) {
                this.insertActorSorted(this.enemies[i]);
            }
        }
        for (int i = this.heroes.length - 1; i >= 0; i--) {
            if (this.heroes[i].stateCode == 1) {
                this.insertActorSorted(this.heroes[i]);
            }
        }
    }

    /**
     * Starting pools: 3 bosses, 10 enemies and 20 effects; the enemy and effect pools grow when
     * full.
     */
    public final void createUnits() {
        this.bossUnits = new Fighter[3];
        for (int i = 0; i < this.bossUnits.length; i++) {
            this.bossUnits[i] = new Fighter(this.game);
        }
        this.enemyUnits = new Fighter[10];
        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i] = new Fighter(this.game);
        }
        this.effectUnits = new MapObject[20];
        for (int i = 0; i < this.effectUnits.length; i++) {
            this.effectUnits[i] = new MapObject(this.game);
        }
    }

    /**
     * Pushes a name from heroNames, with a fixed suffix, onto the chat lines.
     */
    public final void announceRevive(byte unit) {
        this.pushChatLine(this.heroNames[unit] + "\u590d\u6d3b");
    }

    /**
     * Loads the shared effect sheet and frames used by spawnHitEffect and spawnSkillEffect.
     */
    public final void loadEffects() {
        DataTables.loadShortGroups("/data/eff.data");
        this.effectShapes = DataTables.shortTableB;
        this.effectOffsets = DataTables.groupSecondRows;
        this.effectFrames = DataTables.shortCubes;
        this.effectSeqs = DataTables.byteGroups;
        DataTables.clearSetC();
        this.effectImages = new Image[2];
        for (int i = 0; i < this.effectImages.length; i++) {
            this.effectImages[i] = DataTables.loadPrefixedImage("/ui/eff" + i + ".png");
        }
    }

    /**
     * Starts a challenge fight. The types and stat multipliers come from the challenge at
     * gridIndexes[currentZone][cursorCol + challengeScroll], and all foes spawn as bosses, at most
     * three. The party is set up as in enterBattle.
     */
    public final void enterArena() {
        this.game.resetFlash();
        this.scriptRunning = false;
        this.arenaBattle = true;
        this.itemPopupActive = false;
        this.fromMapEnemy = false;
        this.clearUnits();
        this.clearChatLines();
        this.resetUnitSprites();
        this.enemiesLeft = 0;
        byte[] types = this.game.itemMenu.pairTable[this.game.itemMenu.gridIndexes[this.game.itemMenu.currentZone][this.game.itemMenu.cursorCol + this.game.itemMenu.challengeScroll]];
        byte[] multipliers = this.game.itemMenu.comboCounts[this.game.itemMenu.gridIndexes[this.game.itemMenu.currentZone][this.game.itemMenu.cursorCol + this.game.itemMenu.challengeScroll]];
        for (int i = 0; i < types.length; i++) {
            byte type = types[i];
            byte multiplier = multipliers[i];
            byte index = 0;
            while (index < this.monsterTypes.length && this.monsterTypes[index] != type) {
                index++;
            }
            int slot = this.allocBossUnit();
            if (slot >= 0) {
                this.bossUnits[slot].setup((byte) 7, this.monsterTypes[index], slot, this.monsterImages[index], this.monsterShapes[index], this.monsterOffsets[index],
                        this.monsterMeta[index], this.monsterFrames[index], this.monsterFlags[index], this.monsterShadows[index], this.monsterOverlays[index],
                        this.monsterSkills[index], this.stageRoleTable[this.monsterTypes[index]][3], this.stageRoleTable[this.monsterTypes[index]][4]);
                this.bossUnits[slot].setStats(this.monsterStats[this.bossUnits[slot].groupId]);
                Fighter unit = this.bossUnits[slot];
                int scaledHp = unit.maxHp[0] * multiplier;
                // HP is capped at 30000 to fit a short: 8000 base times 4 would be 32000, so it
                // becomes 30000.
                if (scaledHp > 30000) {
                    scaledHp = 30000;
                }
                unit.maxHp[0] = (short) scaledHp;
                unit.maxMp[0] *= multiplier;
                unit.atk[0] *= multiplier;
                unit.agi[0] *= multiplier;
                unit.def[0] *= multiplier;
                unit.spd[0] *= multiplier;
                unit.luk[0] *= multiplier;
                unit.maxHp[1] = unit.maxHp[0];
                unit.maxMp[1] = unit.maxMp[0];
                unit.atk[1] = unit.atk[0];
                unit.agi[1] = unit.agi[0];
                unit.def[1] = unit.def[0];
                unit.spd[1] = unit.spd[0];
                unit.luk[1] = unit.luk[0];
                // The unit starts at full HP and MP with no temporary bonus (every [1] entry is
                // 0).
                unit.hp[0] = unit.maxHp[0];
                unit.mp[0] = unit.maxMp[0];
                unit.atkCur[0] = unit.atk[0];
                unit.agiCur[0] = unit.agi[0];
                unit.defCur[0] = unit.def[0];
                unit.spdCur[0] = unit.spd[0];
                unit.lukCur[0] = unit.luk[0];
                unit.hp[1] = 0;
                unit.mp[1] = 0;
                unit.atkCur[1] = 0;
                unit.agiCur[1] = 0;
                unit.defCur[1] = 0;
                unit.spdCur[1] = 0;
                unit.lukCur[1] = 0;
                this.bossUnits[slot].setDirection((byte) -1);
                short x = (short) (this.game.stage.stageRects[0][0] + 150 + DataTables.randomIndex(this.game.stage.stageRects[0][2] - 150));
                short z = (short) (this.game.stage.stageRects[0][1] + DataTables.randomIndex(this.game.stage.stageRects[0][3]));
                this.bossUnits[slot].setOrigin(x, 0, z);
                this.bossUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.bossUnits[slot].delayTimer = 0;
                this.bossUnits[slot].deathFlashDone = false;
            }
        }
        this.enemiesLeft += types.length;
        for (int k = 0; k < this.playerUnits.length; k++) {
            if (this.heroSlots[k] >= 0) {
                this.playerUnits[k].clearSkillCooldowns();
                this.playerUnits[k].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.playerUnits[k].copyStatsFrom(this.heroes[this.heroSlots[k]]);
                this.playerUnits[k].tier = this.levelByRole[this.heroSlots[k]];
                this.playerUnits[k].setDirection((byte) 1);
                this.playerUnits[k].setOrigin(100, 0, 250 - k * 50);
                this.playerUnits[k].setMode(this.heroes[this.heroSlots[k]].stateCode);
                this.playerUnits[k].aiPhase = 0;
                this.playerUnits[k].phase = 0;
            }
        }
    }

    /**
     * True when bit `bit` of skillBits[group] is set.
     */
    public final boolean hasLearnedSkill(int group, int bit) {
        return (this.skillBits[group] & 1 << bit) != 0;
    }
}
