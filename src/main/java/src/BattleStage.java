/*
 * Runs the overworld side of the game: it keeps map, village and decoration data loaded from
 * DataTables, draws tile layers and decor sprites, answers tile passability checks, and interprets
 * the per-map scripts stored in scripts. Each call to update() first works out the player's tile
 * box. While a script runs, it then finishes the current waiting step and hands control back to
 * runScript. When no script runs, it updates zone markers, scans triggers with checkTriggers, and
 * handles zone entry, chests and doors. runScript and update share activeIndex, scriptStep and the
 * effect fields, so a step started in one is finished in the other. Per-map progress lives in
 * scriptDoneBits, enemyShownBits and chestOpenedBits, all indexed by currentMap.
 */
package src;

import javax.microedition.lcdui.Image;

// Script-driven overworld/village stage controller. Owned by GameCanvas.
// Loads map/trigger/collision/sprite data by category, runs the concrete
// script step interpreter, and resolves map-specific triggers.
public final class BattleStage {
    /**
     * Set by script step 27 together with armedMap and armedScript. A kind-28 trigger in
     * checkTriggers clears it, and only when currentMap equals armedMap.
     */
    private boolean triggerArmed;
    /**
     * Copied from the map or village color by selectLayer and painted by drawBackground. It stays
     * 0 until selectLayer is called with 2 or 3.
     */
    private int backgroundColor;
    /**
     * True while a script is active. update then advances the script instead of scanning triggers,
     * and checkTriggers stops its scan as soon as this becomes true.
     */
    boolean running;
    /**
     * Index into every per-map table here: scriptDoneBits, enemyShownBits, chestOpenedBits,
     * decorSetByMap and the rest, which have 47 entries each.
     */
    byte currentMap;
    byte sceneFlag;
    /**
     * openMapSelect sets both this and hereRouteIndex to the row of mapSelectPlaces whose first
     * byte equals currentMap. If no row matches, both keep their previous values.
     */
    byte routeIndex;
    byte hereRouteIndex;
    /**
     * Taken from sceneIdByMap or passed to loadScene. A value of 0 or more picks the fm data file
     * and the village tile set. -2 makes loadVillageImages load the minigame data, and -1 loads
     * nothing.
     */
    private byte sceneId;
    /**
     * Row of scripts that is running. endScript marks this same index as the done bit for the
     * current map.
     */
    private byte activeIndex;
    /**
     * Step within the running script. runScript pre-increments it, so startScript sets it to 0 and
     * step 0, which is the trigger row read by checkTriggers, is never executed.
     */
    private byte scriptStep;
    /**
     * Loaded by step 7 and counted down once per update call. The step ends on the call that finds
     * it already 0.
     */
    private byte waitCount;
    /**
     * The effect* fields hold the operands of step 4 (and of step 11 for direction and amount).
     * update reads them while the step-4 camera move repeats.
     */
    private byte effectRepeats;
    private byte effectHorizDir;
    byte targetEntrance;
    byte decorSet;
    byte[][] tileFlags;
    String[] messages;
    int mapBackgroundColor;
    private int villageBackgroundColor;
    /**
     * Drawn width and height of the clip being tiled in drawLayer, used as the spacing between
     * copies.
     */
    private int stepX;
    private int stepY;
    short[][] mapClips;
    short[][][] spriteData;
    byte[][][] animationData;
    /**
     * Set by step 11 and cleared by step 12 or startScript. While true, update nudges the camera
     * every call in addition to the current step.
     */
    private boolean nudgeActive;
    short mapWidth;
    String[] auxTexts;
    private byte effectVertDir;
    Image[] tileImages;
    short[][][][] frameData;
    /**
     * This array and decorAnimStates and playerCollision are sized by loadDecorSet to the slot
     * count of the decoration set (3, 6, 10 or 30).
     */
    byte[] playerStateBytes;
    private short[][] villageClips;
    private byte effectAmountX;
    private byte effectAmountY;
    private byte[][][] villageAnimations;
    byte[][] chestSpawns;
    short[][] stageRects;
    short[][] spriteSheetIndex;
    byte[][] enemySpawns;
    byte[][] doorSpawns;
    byte[][] decorAnimStates;
    byte[][] mapSelectPlaces;
    short[][][][] mapFrames;
    short[][] mapSelectMarks;
    byte[][][] frameOps;
    short villageWidth;
    short villageHeight;
    private byte liveVertDir;
    private byte liveAmountX;
    private byte liveAmountY;
    private byte armedMap;
    short[][] playerCollision;
    /**
     * Indexed [script][step][operand]. Byte 0 of each step is its kind. Step 0 is the trigger that
     * checkTriggers tests, and steps from 1 on are executed by runScript.
     */
    byte[][][] scripts;
    Image[] mapImages;
    short[][] clipData;
    byte[][][] frameDurations;
    /**
     * The live* fields are copies of step 4's operands that step 57 changes while it walks the
     * camera back. The effect* originals are not changed by this.
     */
    private byte liveRepeats;
    private byte liveHorizDir;
    short mapHeight;
    short tileSize;
    // Added to the x of every map sprite; nothing sets it, so it stays 0.
    short offsetX;
    /**
     * Passed to the BattleScene collision checks (units, rects, enemies, chests) as the reach
     * distance.
     */
    short moveStep;
    /**
     * The player* fields are the player's tile box computed at the start of update. checkTriggers,
     * the zone search and the door test all read them, so they must be computed before those run.
     */
    private short playerTop;
    private short playerRight;
    Image[] mapImagesCurrent;
    short currentWidth;
    short savedWidth;
    short savedHeight;
    private short playerBottom;
    /**
     * Scratch tile box filled by moveHeroToward, isOnTileLine and steps 34 and 35, each for
     * whatever sprite they test.
     */
    private short touchLeftTile;
    private short touchRightTile;
    private short touchTopTile;
    private short touchBottomTile;
    private short[][][][] villageFrames;
    private Image[] villageImages;
    /**
     * Holds the camera anchor when step 4 starts, then the distance covered once it ends, and step
     * 57 counts that distance down to 0.
     */
    private short scriptOffsetX;
    private short scriptOffsetY;
    private byte armedScript;
    private short playerLeft;
    byte spriteOriginRole;
    byte roleIndex;
    byte pendingAction;
    byte triggeredZone;
    /**
     * One bit per zone of mapBounds, checked on map 46 before entry is allowed. It starts as 2, so
     * only zone 1 is open, and step 51 sets more bits.
     */
    short unlockedMask;
    //以下为游戏地图名
    final String[] mapNames = new String[]{
            "五指山",
            "观音庙",
            "黑风山",
            "黄风岭",
            "黄风村",
            "高老庄",
            "清风城",
            "白骨洞",
            "火云洞",
            "陈家庄",
            "通天河"
    };
    /**
     * One entry per map index (47 in all), like the two tables below.
     */
    final byte[] teamLevel = new byte[]{5, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 5, 3, 3, 3, 5, 5, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5};
    final byte[] fieldZoneByMap = new byte[]{-1, 3, 3, 3, 3, 2, 2, 2, 7, 7, 7, 7, 7, 7, -1, 8, 8, 8, -1, -1, 10, 10, 10, 10, 10, -1, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    final byte[] teamSlot = new byte[]{6, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 3, 3, 3, 8, 9, 4, 4, 4, 4, 4, 5, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1};
    /**
     * Per-map scene id copied into sceneId by loadSceneForMap. See sceneId for what -1 and -2 do.
     */
    private byte[] sceneIdByMap;
    /**
     * Per-map zone used by requestMapChange to preset triggeredZone when action 46 is requested.
     */
    private byte[] zoneByMap;
    /**
     * One row per zone. update reads [0],[1],[2],[3] as the left, top, right and bottom tile
     * bounds of the zone, and map 46 reads [6] as the map to enter. The row count (11) matches
     * mapNames.
     */
    final byte[][] mapBounds;
    /**
     * One short per map. Bit i is set once script i of that map ends or step 60 marks it, and
     * checkTriggers then skips that script, so a map can track at most 16 scripts.
     */
    short[] scriptDoneBits;
    /**
     * One int per map with a bit per enemy slot, set or flipped by setEnemyVisible.
     */
    int[] enemyShownBits;
    /**
     * One byte per map with a bit per chest, read by isChestOpened.
     */
    byte[] chestOpenedBits;
    /**
     * Each row lists the numbers of /map/<n>.png images for one tile set. mapTileIndex and
     * villageMapIndex choose the row.
     */
    private byte[][] mapTiles;
    private byte[] mapTileIndex;
    /**
     * Indexed by sceneId, so only sceneIds 0 to 5 have a village tile set.
     */
    private byte[] villageMapIndex;
    /**
     * Per-map decoration set: -1 means none, and 4 shares set 0's files (see loadDecorSet).
     */
    private byte[] decorSetByMap;
    /**
     * Image numbers for each decoration set, loaded as /map/me<n>.png. There are only four rows,
     * so decorSet must be 0 to 3 by the time it is used here.
     */
    private byte[][] decorImageIds;
    final byte[] roleOrder;
    //引用当前游戏
    GameCanvas game;

    /**
     * Fills the lookup tables and the starting progress state. pendingAction starts at 45, so on
     * the first map any kind-13 trigger with operand 45 fires.
     */
    public BattleStage(GameCanvas canvas) {
        this.sceneIdByMap = new byte[]{-2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, -1, 3, 3, 3, -2, -2, 4, 4, 4, 4, 4, -2, 5, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1};
        this.zoneByMap = new byte[]{4, 3, 3, 3, 3, 2, 2, 2, 7, 7, 7, 7, 7, 7, 1, 8, 8, 8, 9, 6, 10, 10, 10, 10, 10, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.mapBounds = new byte[][]{{2, 25, 5, 27, 3, 25, 45, 50}, {10, 22, 13, 24, 11, 24, 14, -1}, {15, 19, 18, 21, 15, 21, 5, 5}, {7, 18, 10, 20, 7, 19, 1, 15}, {2, 16, 5, 18, 3, 17, 0, -1}, {15, 14, 18, 16, 16, 15, 25, 10}, {8, 11, 11, 13, 10, 12, 19, -1}, {2, 8, 5, 10, 4, 9, 8, 25}, {11, 4, 14, 6, 11, 5, 15, 35}, {15, 1, 18, 3, 16, 2, 18, -1}, {1, 0, 4, 2, 3, 1, 20, 45}};
        this.scriptDoneBits = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.enemyShownBits = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, 5, 37, 45, Integer.MAX_VALUE, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 188416, 4095, Integer.MAX_VALUE, Integer.MAX_VALUE, 1610612735, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 9, 0};
        this.chestOpenedBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.mapTiles = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9, 10}, {11, 10}, {11}, {12}, {13, 14}, {15}, {16}, {18, 19, 21}, {17}, {20}};
        this.mapTileIndex = new byte[]{0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5, 5, 5, 0, 6, 7, 7, 7, 7, 7, 6, 6, 6, 6, 8, 9, 9, 9, 9, 10, 10, 11, 11, 9, 9, 9, 9, 9, 9, 9, 2, 12};
        this.villageMapIndex = new byte[]{14, 13, 16, 15, 18, 17};
        this.decorSetByMap = new byte[]{0, 4, 4, 4, 4, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0};
        this.decorImageIds = new byte[][]{{0}, {10}, {20}, {30}};
        this.roleOrder = new byte[]{3, 2, 7, 8, 10, 5, 4, 1, 9, 6, 0};
        this.pendingAction = 45;
        this.triggeredZone = -1;
        this.unlockedMask = 2;
        //引用当前游戏类
        this.game = canvas;
    }

    // Walks a hero one step along the given axis towards a tile line; runs the next script step on arrival.
    private void moveHeroToward(PlayerSprite player, byte action, byte role, byte axis, byte target) {
        // The sprite is treated as a 20-pixel box inset by 1. For example, with posX 31 and
        // tileSize 16, the left tile is 32/16 = 2 and the right tile is 52/16 = 3. Axis 0 tracks
        // the bottom edge, 1 the top, 2 the right and 3 the left.
        this.touchLeftTile = (short)((this.game.gameMap.heroes[role].posX + 1) / this.tileSize);
        this.touchRightTile = (short)((this.game.gameMap.heroes[role].posX + 20 + 1) / this.tileSize);
        this.touchTopTile = (short)((this.game.gameMap.heroes[role].baseY + 1) / this.tileSize);
        this.touchBottomTile = (short)((this.game.gameMap.heroes[role].baseY + 20 + 1) / this.tileSize);
        switch (axis) {
            case 0:
                // On arrival the hero is stopped and the script goes straight on within this same
                // call, so a chain of moves can all start in one frame.
                if (this.touchBottomTile == target) {
                    this.game.gameMap.heroes[role].setAction((byte)0, (byte)0, (byte)0);
                    this.runScript(player);
                    return;
                }
                if (this.touchBottomTile < target) {
                    this.game.gameMap.heroes[role].setAction(action, (byte)0, (byte)1);
                    return;
                }
                this.game.gameMap.heroes[role].setAction(action, (byte)0, (byte)-1);
                return;
            case 1:
                if (this.touchTopTile == target) {
                    this.game.gameMap.heroes[role].setAction((byte)0, (byte)0, (byte)0);
                    this.runScript(player);
                    return;
                }
                if (this.touchTopTile > target) {
                    this.game.gameMap.heroes[role].setAction(action, (byte)0, (byte)-1);
                    return;
                }
                this.game.gameMap.heroes[role].setAction(action, (byte)0, (byte)1);
                return;
            case 2:
                if (this.touchRightTile == target) {
                    this.game.gameMap.heroes[role].setAction((byte)0, (byte)0, (byte)0);
                    this.runScript(player);
                    return;
                }
                // For axis 2 a right edge at or past the target moves left, and any other case
                // falls to the shared move-right at the end.
                if (this.touchRightTile >= target) {
                    this.game.gameMap.heroes[role].setAction(action, (byte)-1, (byte)0);
                    return;
                }
                break;
            case 3:
                if (this.touchLeftTile == target) {
                    this.game.gameMap.heroes[role].setAction((byte)0, (byte)0, (byte)0);
                    this.runScript(player);
                    return;
                }
                // For axis 3 a left edge past the target moves left. Otherwise the hero is left of
                // it and falls through to move right.
                if (this.touchLeftTile > target) {
                    this.game.gameMap.heroes[role].setAction(action, (byte)-1, (byte)0);
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only from axes 2 and 3 when the hero is still left of the target line.
        this.game.gameMap.heroes[role].setAction(action, (byte)1, (byte)0);
    }

    private void startScript(PlayerSprite player, final int index) {
        // scriptStep 0 is the trigger row, and runScript increments before it reads, so execution
        // starts at step 1. Any nudge left over from an earlier script is cleared.
        this.activeIndex = (byte)index;
        this.scriptStep = 0;
        this.running = true;
        this.nudgeActive = false;
        this.runScript(player);
    }

    private static boolean rectOverlaps(final int left, final int right, final int top, final int bottom, final int rectX, final int rectY, final int rectWidth, final int rectHeight) {
        // This is true only when the box lies wholly inside the rectangle at (rectX, rectY) with width
        // rectWidth and height rectHeight, in tile units. Near edges are inclusive and far edges exclusive.
        // Example: x 3, width 2 accepts columns 3 and 4.
        return left >= rectX && right < rectX + rectWidth && top >= rectY && bottom < rectY + rectHeight;
    }

    // True when the sprite lies fully on the given tile line along its facing axis.
    private boolean isOnTileLine(AnimatedSprite sprite, byte line) {
        // Only the axis the sprite faces is tested, and the whole box must sit in one tile on that
        // axis. For example, with tileSize 24 and posX 2, left is 3/24 = 0 and right is 23/24 = 0,
        // so the sprite is on column 0.
        this.touchLeftTile = (short)((sprite.posX + 1) / this.tileSize);
        this.touchRightTile = (short)((sprite.posX + 20 + 1) / this.tileSize);
        this.touchTopTile = (short)((sprite.baseY + 1) / this.tileSize);
        this.touchBottomTile = (short)((sprite.baseY + 20 + 1) / this.tileSize);
        switch (sprite.direction) {
            case 0: {
                return this.touchTopTile == this.touchBottomTile && this.touchTopTile == line;
            }
            case 1: {
                return this.touchTopTile == this.touchBottomTile && this.touchTopTile == line;
            }
            case 2: {
                return this.touchLeftTile == this.touchRightTile && this.touchLeftTile == line;
            }
            case 3: {
                return this.touchLeftTile == this.touchRightTile && this.touchLeftTile == line;
            }
            default: {
                return false;
            }
        }
    }

    private void markScriptDone(byte scriptIndex) {
        // Marks scripts of the current map, not of the map the script came from. An index of 15
        // sets the sign bit of the short, which the & test in checkTriggers still reads correctly.
        this.scriptDoneBits[this.currentMap] |= (short)(1 << scriptIndex);
    }

    // Executes script steps; steps that finish at once go straight on to the next one.
    private void runScript(PlayerSprite player) {
        // Steps that end with continue complete at once and the loop moves on. Steps that break
        // out of the switch reach the return below and leave the rest to update. Running past the
        // last step ends the script through endScript.
        while (++this.scriptStep != this.scripts[this.activeIndex].length) {
            switch (this.scripts[this.activeIndex][this.scriptStep][0]) {
                case 1: {
                    // Kind 1: operand 1 is the hero and operand 2 the action, set with no
                    // movement.
                    this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setAction(this.scripts[this.activeIndex][this.scriptStep][2], (byte) 0, (byte) 0);
                    continue;
                }
                case 2: {
                    // Kind 2 stops the script without marking it done, so its trigger can start it
                    // again later.
                    this.running = false;
                    break;
                }
                case 4: {
                    // Kind 4: operands 1 and 3 are the vertical and horizontal directions, 2 and 4
                    // the amounts, and 5 the repeat count. The live copies and the starting camera
                    // anchor are kept so step 57 can undo the move.
                    this.effectRepeats = this.scripts[this.activeIndex][this.scriptStep][5];
                    this.effectHorizDir = this.scripts[this.activeIndex][this.scriptStep][3];
                    this.effectVertDir = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.effectAmountX = this.scripts[this.activeIndex][this.scriptStep][4];
                    this.effectAmountY = this.scripts[this.activeIndex][this.scriptStep][2];
                    this.liveRepeats = this.effectRepeats;
                    this.liveHorizDir = this.effectHorizDir;
                    this.liveVertDir = this.effectVertDir;
                    this.liveAmountX = this.effectAmountX;
                    this.liveAmountY = this.effectAmountY;
                    this.scriptOffsetX = this.game.camera.anchorX;
                    this.scriptOffsetY = this.game.camera.anchorY;
                    break;
                }
                case 5: {
                    // Kinds 5 and 6 show or hide one or two enemies, and update resumes on the
                    // next call.
                    this.setEnemyVisible(this.scripts[this.activeIndex][this.scriptStep][1], this.scripts[this.activeIndex][this.scriptStep][2]);
                    break;
                }
                case 6: {
                    this.setEnemyVisible(this.scripts[this.activeIndex][this.scriptStep][1], this.scripts[this.activeIndex][this.scriptStep][3]);
                    this.setEnemyVisible(this.scripts[this.activeIndex][this.scriptStep][2], this.scripts[this.activeIndex][this.scriptStep][3]);
                    break;
                }
                case 7: {
                    // Kind 7: a wait of operand-1 frames, counted down in update.
                    this.waitCount = this.scripts[this.activeIndex][this.scriptStep][1];
                    break;
                }
                case 8: {
                    final Camera camera = this.game.camera;
                    final byte shakeX = this.scripts[this.activeIndex][this.scriptStep][1];
                    final byte shakeY = this.scripts[this.activeIndex][this.scriptStep][2];
                    // Kind 8 starts a camera shake from a zero offset with the given X and Y
                    // strengths. Kind 9 stops it.
                    camera.offsetX = 0;
                    camera.offsetY = 0;
                    camera.shakeX = shakeX;
                    camera.shakeY = shakeY;
                    camera.shaking = true;
                    break;
                }
                case 9: {
                    this.game.camera.shaking = false;
                    break;
                }
                case 10: {
                    // Kind 10 gives enemy operand-1 action 24.
                    this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]].setAction((byte) 24, (byte) 0, (byte) 0);
                    break;
                }
                case 11: {
                    // Kind 11 turns on the continuous nudge that update applies every call.
                    this.nudgeActive = true;
                    this.effectHorizDir = this.scripts[this.activeIndex][this.scriptStep][3];
                    this.effectVertDir = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.effectAmountX = this.scripts[this.activeIndex][this.scriptStep][4];
                    this.effectAmountY = this.scripts[this.activeIndex][this.scriptStep][2];
                    break;
                }
                case 12: {
                    this.nudgeActive = false;
                    break;
                }
                case 14: {
                    // Kind 14 loads character text from messages into the item menu and switches
                    // to game state 11.
                    this.game.itemMenu.loadCharacter(this.messages[this.scripts[this.activeIndex][this.scriptStep][1]]);
                    this.game.setGameState(11);
                    break;
                }
                case 15: {
                    // Kinds 15 and 30 only walk a hero whose state is 1. Any other hero is skipped
                    // at once. If the hero is already on the target line, moveHeroToward calls
                    // runScript itself.
                    if (this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].stateCode == 1) {
                        this.moveHeroToward(player, (byte)1, this.scripts[this.activeIndex][this.scriptStep][1], this.scripts[this.activeIndex][this.scriptStep][2], this.scripts[this.activeIndex][this.scriptStep][3]);
                        break;
                    }
                    continue;
                }
                case 16: {
                    this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = this.scripts[this.activeIndex][this.scriptStep][2];
                    this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimRow();
                    break;
                }
                case 17: {
                    final BattleScene gameMap = this.game.gameMap;
                    // Kind 17: operand 2 picks an enemy group and 3 a boss group, and a negative
                    // value means none. Both are cleared first, so a group from an earlier battle
                    // is never reused. Operand 1 goes to enterBattle.
                    final byte chancePoolIndex = this.scripts[this.activeIndex][this.scriptStep][2];
                    final byte rolePoolIndex = this.scripts[this.activeIndex][this.scriptStep][3];
                    gameMap.pendingEnemies = null;
                    gameMap.pendingBosses = null;
                    if (chancePoolIndex >= 0) {
                        gameMap.pendingEnemies = gameMap.scriptedGroups[chancePoolIndex];
                    }
                    if (rolePoolIndex >= 0) {
                        gameMap.pendingBosses = gameMap.scriptedBosses[rolePoolIndex];
                    }
                    this.game.gameMap.enterBattle(this.scripts[this.activeIndex][this.scriptStep][1], false);
                    break;
                }
                case 18: {
                    final int heroIndex = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.game.gameMap.heroes[heroIndex].startEffect(this.scripts[this.activeIndex][this.scriptStep][2]);
                    break;
                }
                case 19: {
                    this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]].direction = this.scripts[this.activeIndex][this.scriptStep][2];
                    this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimation();
                    break;
                }
                case 20: {
                    final BattleScene gameMap = this.game.gameMap;
                    final byte role = this.scripts[this.activeIndex][this.scriptStep][1];
                    final byte joins = this.scripts[this.activeIndex][this.scriptStep][2];
                    final String heroName = gameMap.heroNames[role];
                    String notice;
                    if (joins == 0) {
                        // Kind 20 with operand 2 equal to 0 removes the hero. The XOR clears the
                        // role's bit only if it was set, and slot 1 is emptied only when it holds
                        // this role. Any other value adds the hero and puts it into slot 1.
                        gameMap.unlockedHeroes ^= 1 << role;
                        gameMap.heroes[role].setState(0);
                        if (gameMap.heroSlots[1] == role) {
                            gameMap.heroSlots[1] = -1;
                        }
                        notice = new StringBuffer().append(heroName).append("离开队伍。").toString();
                    } else {
                        gameMap.unlockedHeroes |= 1 << role;
                        gameMap.heroes[role].setState(1);
                        gameMap.heroSlots[1] = role;
                        notice = new StringBuffer().append(heroName).append("加入队伍。").toString();
                    }
                    gameMap.game.itemMenu.showNotice(notice);
                    break;
                }
                case 21: {
                    final ItemMenu itemMenu = this.game.itemMenu;
                    // Kind 21 sets the current errand and opens the item menu at stage 1, page 1,
                    // then switches to game state 12.
                    itemMenu.currentErrand = this.scripts[this.activeIndex][this.scriptStep][1];
                    itemMenu.setStage(1);
                    itemMenu.reset();
                    itemMenu.pageIndex = 1;
                    itemMenu.listMode = 0;
                    itemMenu.refreshNames();
                    itemMenu.refreshListEntry();
                    itemMenu.canvas.setGameState(12);
                    break;
                }
                case 22: {
                    final int heroIndex = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.game.gameMap.heroes[heroIndex].direction = this.scripts[this.activeIndex][this.scriptStep][2];
                    this.game.gameMap.heroes[heroIndex].updateAnimRow();
                    // Kind 22 turns a hero and places it at tile column 3, row 4 (each times
                    // tileSize) in one step, then continues.
                    this.game.gameMap.heroes[heroIndex].setPosition(this.scripts[this.activeIndex][this.scriptStep][3] * this.tileSize, 0, this.scripts[this.activeIndex][this.scriptStep][4] * this.tileSize);
                    continue;
                }
                case 24: {
                    final ItemMenu itemMenu = this.game.itemMenu;
                    final String message = this.messages[this.scripts[this.activeIndex][this.scriptStep][1]];
                    // Kind 24 shows messages[operand 1] wrapped to 340 pixels in game state 10,
                    // and the script goes on at the next update.
                    itemMenu.menuLabels = GameCanvas.wrapText(message, 340);
                    itemMenu.gridRow = 1;
                    itemMenu.color = 0;
                    this.game.setGameState(10);
                    break;
                }
                case 25: {
                    // Kind 25 requests a map change with operand 1 as the pending action and
                    // entrance 0, then keeps executing the steps after it in this same call.
                    this.requestMapChange(this.scripts[this.activeIndex][this.scriptStep][1], (byte)0);
                    continue;
                }
                case 26: {
                    this.game.camera.centerOn(player);
                    continue;
                }
                case 27: {
                    this.triggerArmed = true;
                    // Kind 27 arms a later script: operand 1 is the map and operand 2 the script
                    // to start when a kind-28 trigger is checked on that map.
                    this.armedMap = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.armedScript = this.scripts[this.activeIndex][this.scriptStep][2];
                    continue;
                }
                case 29: {
                    // Kind 29 ends the script early, without marking it done, unless the current
                    // errand equals operand 1.
                    if (this.game.itemMenu.currentErrand != this.scripts[this.activeIndex][this.scriptStep][1]) {
                        this.running = false;
                        break;
                    }
                    continue;
                }
                case 30: {
                    if (this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].stateCode == 1) {
                        this.moveHeroToward(player, (byte)23, this.scripts[this.activeIndex][this.scriptStep][1], this.scripts[this.activeIndex][this.scriptStep][2], this.scripts[this.activeIndex][this.scriptStep][3]);
                        break;
                    }
                    continue;
                }
                case 31: {
                    // Kind 31 sets the same phase value on every hero.
                    for (int i = 0; i < this.game.gameMap.heroes.length; ++i) {
                        this.game.gameMap.heroes[i].phase = (byte)this.scripts[this.activeIndex][this.scriptStep][1];
                    }
                    continue;
                }
                case 32: {
                    // Kind 32 walks hero 0 with action 22 toward the line. While it waits, update
                    // keeps the other heroes and enemy operand 3 on hero 0's position.
                    this.moveHeroToward(player, (byte)22, (byte)0, this.scripts[this.activeIndex][this.scriptStep][1], this.scripts[this.activeIndex][this.scriptStep][2]);
                    break;
                }
                case 33: {
                    // Kind 33 hides the first enemy (its bit is flipped), shows the second, and
                    // puts the first back at its home position.
                    this.setEnemyVisible(this.scripts[this.activeIndex][this.scriptStep][1], (byte)0);
                    this.setEnemyVisible(this.scripts[this.activeIndex][this.scriptStep][2], (byte)1);
                    final PlayerActor enemy = this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]];
                    enemy.posX = enemy.homeX;
                    enemy.posY = 0;
                    enemy.baseY = enemy.homeY;
                    continue;
                }
                case 34: {
                    // Kind 34 skips a hero in state 0. Otherwise update walks the hero to the tile
                    // in operands 2 and 3.
                    if (this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].stateCode == 0) {
                        continue;
                    }
                    break;
                }
                case 35: {
                    final int enemyIndex = this.scripts[this.activeIndex][this.scriptStep][1];
                    final byte axis = this.scripts[this.activeIndex][this.scriptStep][2];
                    final byte target = this.scripts[this.activeIndex][this.scriptStep][3];
                    // Kind 35 is the enemy form of moveHeroToward, using action 1. On arrival it
                    // recurses into runScript and returns, and otherwise it waits for update to
                    // see the enemy on the line.
                    this.touchLeftTile = (short)((this.game.gameMap.enemies[enemyIndex].posX + 1) / this.tileSize);
                    this.touchRightTile = (short)((this.game.gameMap.enemies[enemyIndex].posX + 20 + 1) / this.tileSize);
                    this.touchTopTile = (short)((this.game.gameMap.enemies[enemyIndex].baseY + 1) / this.tileSize);
                    this.touchBottomTile = (short)((this.game.gameMap.enemies[enemyIndex].baseY + 20 + 1) / this.tileSize);
                    switch (axis) {
                        case 0: {
                            if (this.touchBottomTile == target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)0, (byte)0, (byte)0);
                                this.runScript(player);
                                return;
                            }
                            if (this.touchBottomTile < target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)0, (byte)1);
                                return;
                            }
                            this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)0, (byte)-1);
                            return;
                        }
                        case 1: {
                            if (this.touchTopTile == target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)0, (byte)0, (byte)0);
                                this.runScript(player);
                                return;
                            }
                            if (this.touchTopTile > target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)0, (byte)-1);
                                return;
                            }
                            this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)0, (byte)1);
                            return;
                        }
                        case 2: {
                            if (this.touchRightTile == target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)0, (byte)0, (byte)0);
                                this.runScript(player);
                                return;
                            }
                            if (this.touchRightTile >= target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)-1, (byte)0);
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (this.touchLeftTile == target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)0, (byte)0, (byte)0);
                                this.runScript(player);
                                return;
                            }
                            if (this.touchLeftTile > target) {
                                this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)-1, (byte)0);
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    this.game.gameMap.enemies[enemyIndex].setAction((byte)1, (byte)1, (byte)0);
                    break;
                }
                case 36: {
                    // Kinds 36 and 37 show and hide the canvas overlay. drawLayer draws nothing
                    // while it is shown.
                    this.game.showOverlay(0);
                    continue;
                }
                case 37: {
                    this.game.overlayShown = false;
                    continue;
                }
                case 38: {
                    this.game.gameMap.refreshHeroes();
                    continue;
                }
                case 39: {
                    final int enemyIndex = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.game.gameMap.enemies[enemyIndex].direction = this.scripts[this.activeIndex][this.scriptStep][2];
                    this.game.gameMap.enemies[enemyIndex].updateAnimation();
                    this.game.gameMap.enemies[enemyIndex].setPosition(this.scripts[this.activeIndex][this.scriptStep][3] * this.tileSize, 0, this.scripts[this.activeIndex][this.scriptStep][4] * this.tileSize);
                    continue;
                }
                case 40: {
                    // Kind 40 branches on item-menu flag operand 1. Values 0, 1 and 2 jump to the
                    // step in operand 2, 3 or 4, and a target of -1 ends the script without
                    // marking it done. The decrement offsets the loop's pre-increment. For
                    // example, a target of 5 becomes 4 and is incremented back to 5.
                    switch (this.game.itemMenu.flags[this.scripts[this.activeIndex][this.scriptStep][1]]) {
                        case 0: {
                            this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][2];
                            break;
                        }
                        case 1: {
                            this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][3];
                            break;
                        }
                        case 2: {
                            this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][4];
                            break;
                        }
                    }
                    if (this.scriptStep == -1) {
                        this.running = false;
                        break;
                    }
                    --this.scriptStep;
                    continue;
                }
                case 41: {
                    // Kinds 41 and 42 accept and hand in quest operand 1, then continue on the
                    // next update.
                    this.game.itemMenu.acceptQuest(this.scripts[this.activeIndex][this.scriptStep][1]);
                    break;
                }
                case 42: {
                    this.game.itemMenu.handInQuest(this.scripts[this.activeIndex][this.scriptStep][1]);
                    break;
                }
                case 44: {
                    // Kinds 44, 48 and 50 open item-menu stages 6, 10 and 13 in game state 12.
                    // Kind 48 first prepares page operand 1.
                    this.game.itemMenu.setStage(6);
                    this.game.setGameState(12);
                    break;
                }
                case 45: {
                    this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]].startEffect(this.scripts[this.activeIndex][this.scriptStep][2]);
                    break;
                }
                case 46: {
                    this.game.itemMenu.showNotice(this.messages[this.scripts[this.activeIndex][this.scriptStep][1]]);
                    break;
                }
                case 47: {
                    final BattleScene gameMap = this.game.gameMap;
                    final byte role = this.scripts[this.activeIndex][this.scriptStep][1];
                    // Kind 47 resets role operand 1 to its base stats at level 1 with no
                    // experience and no skills. It then sets skillBits[1] to 1 whatever the role,
                    // so for role 1 that is the value left.
                    gameMap.heroes[role].loadStats(gameMap.heroBaseStats[role]);
                    gameMap.levelByRole[role] = 1;
                    gameMap.expByRole[role] = 0;
                    gameMap.recalcExpNeeded(role);
                    gameMap.skillBits[role] = 0;
                    gameMap.skillBits[1] = 1;
                    continue;
                }
                case 48: {
                    this.game.itemMenu.preparePage(this.scripts[this.activeIndex][this.scriptStep][1]);
                    this.game.itemMenu.setStage(10);
                    this.game.setGameState(12);
                    break;
                }
                case 50: {
                    this.game.itemMenu.setStage(13);
                    this.game.setGameState(12);
                    break;
                }
                case 51: {
                    final byte zone = this.scripts[this.activeIndex][this.scriptStep][1];
                    this.unlockedMask |= (short)(1 << zone);
                    // Kind 51 opens zone operand 1 for map 46 and names it from mapNames, so the
                    // zone must be below 11.
                    this.game.itemMenu.showNotice(new StringBuffer("#2").append(this.mapNames[zone]).append("#0已开启。").toString());
                    break;
                }
                case 52: {
                    final ItemMenu itemMenu = this.game.itemMenu;
                    final byte rankLevel = this.scripts[this.activeIndex][this.scriptStep][1];
                    itemMenu.rankLevel = rankLevel;
                    // Kind 52 uses difficultyNames[rankLevel - 1], so rank levels count from 1.
                    itemMenu.showNotice(new StringBuffer("清风城武斗会").append(itemMenu.difficultyNames[rankLevel - 1]).append("已开启。").toString());
                    break;
                }
                case 53: {
                    this.game.itemMenu.currentErrand = -1;
                    break;
                }
                case 54: {
                    // Kind 54 continues only when the current errand lies within operands 1 to 2,
                    // inclusive. Otherwise the script stops without being marked done.
                    if (this.game.itemMenu.currentErrand >= this.scripts[this.activeIndex][this.scriptStep][1] && this.game.itemMenu.currentErrand <= this.scripts[this.activeIndex][this.scriptStep][2]) {
                        continue;
                    }
                    this.running = false;
                    break;
                }
                case 55: {
                    final ItemMenu itemMenu = this.game.itemMenu;
                    // Kind 55 sets the rank from hero 0's level in bands of ten: 0 to 9 gives rank
                    // 0, and 40 or more gives rank 4. For example, level 25 gives rank 2.
                    if (itemMenu.canvas.gameMap.levelByRole[0] < 10) {
                        itemMenu.rank = 0;
                    } else if (itemMenu.canvas.gameMap.levelByRole[0] < 20) {
                        itemMenu.rank = 1;
                    } else if (itemMenu.canvas.gameMap.levelByRole[0] < 30) {
                        itemMenu.rank = 2;
                    } else if (itemMenu.canvas.gameMap.levelByRole[0] < 40) {
                        itemMenu.rank = 3;
                    } else {
                        itemMenu.rank = 4;
                    }
                    this.game.setGameState(18);
                    break;
                }
                case 56: {
                    // Kind 56: with rewardFlag 0 the shop opens on choice operand 2 and the step
                    // waits. Otherwise the script jumps to step operand 1, and update makes the
                    // same jump once the flag is set.
                    if (this.game.shopMenu.rewardFlag == 0) {
                        this.game.shopMenu.enterShop();
                        this.game.shopMenu.choice = this.scripts[this.activeIndex][this.scriptStep][2];
                        this.game.shopMenu.select(4, 1);
                        break;
                    }
                    this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][1];
                    --this.scriptStep;
                    continue;
                }
                case 57: {
                    // Horizontal dir 2 and 3 are swapped, and vertical dir 0 and 1, so the nudges run opposite to the
                    // last step-4 move. Any other value is kept.
                    switch (this.liveHorizDir) {
                        case 2: {
                            this.liveHorizDir = 3;
                            break;
                        }
                        case 3: {
                            this.liveHorizDir = 2;
                            break;
                        }
                    }
                    switch (this.liveVertDir) {
                        case 0: {
                            this.liveVertDir = 1;
                            break;
                        }
                        case 1: {
                            this.liveVertDir = 0;
                            break;
                        }
                    }
                    break;
                }
                case 58: {
                    final ItemMenu itemMenu = this.game.itemMenu;
                    byte consumed;
                    // Kind 58 needs at least two free weapon slots. For example, with capacity 10
                    // and 9 used, no items are given and the script goes on to the next step. With
                    // room, two items are added and the script jumps to step operand 1.
                    if (itemMenu.weaponBagCapacity - itemMenu.slotCounts[1] < 2) {
                        consumed = 0;
                    } else {
                        itemMenu.addItemEntry(itemMenu.decodeItem((byte)(-6)));
                        itemMenu.addItemEntry(itemMenu.decodeItem((byte)(-21)));
                        consumed = 1;
                    }
                    if (consumed != 0) {
                        this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][1];
                        --this.scriptStep;
                    }
                    continue;
                }
                case 59: {
                    // Kind 59 marks the script done and stops it here, even if steps remain.
                    this.endScript();
                    break;
                }
                case 60: {
                    // Kind 60 marks another script of the current map as done, so its trigger will
                    // no longer fire.
                    this.markScriptDone(this.scripts[this.activeIndex][this.scriptStep][1]);
                    continue;
                }
                case 61: {
                    // Kind 61 saves and shows a notice, and the script goes on at the next update.
                    this.game.itemMenu.saveAll();
                    this.game.itemMenu.showNotice("游戏已自动保存！");
                    break;
                }
                default: {
                    // Any other kind returns here, and update's default case returns without
                    // advancing, so a script only moves past kinds that update handles.
                    break;
                }
            }
            return;
        }
        // Reached only by running past the last step, which marks the script done.
        this.endScript();
    }

    /**
     * Clip layout is [0] image, [1],[2] source position and [3],[4] size. transform is the draw transform, and
     * the width and height for the camera test are picked with it. Clips the camera cannot see are
     * not drawn.
     */
    private void drawClip(final int clipIndex, final int x, final int y, final int transform) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner of the
        // drawn region.
        if (this.game.camera.overlaps(x, y, GameCanvas.drawnWidth(transform, this.clipData[clipIndex][3], this.clipData[clipIndex][4]), GameCanvas.drawnHeight(transform, this.clipData[clipIndex][3], this.clipData[clipIndex][4]))) {
            final short[] clip = this.clipData[clipIndex];
            this.game.graphics.drawRegion(this.mapImagesCurrent[clip[0]], clip[1], clip[2], clip[3], clip[4], transform, x, y, 20);
        }
    }

    private void endScript() {
        // The done bit makes checkTriggers skip this script from now on for the current map.
        this.markScriptDone(this.activeIndex);
        this.running = false;
    }

    /**
     * A negative sceneId has no map file. Every DataTables field must be read before release().
     */
    private void loadMapData() {
        if ((this.sceneId >= 0)) {
            // The fm file supplies the village background, clips, animation ops and frames, stage
            // rectangles, and the width and height.
            DataTables.loadShortTables("/data/fm" + this.sceneId + ".data");
            villageBackgroundColor = DataTables.mainValue;
            villageClips = DataTables.mainEntries;
            villageAnimations = DataTables.segmentTypes;
            villageFrames = DataTables.segmentData;
            stageRects = DataTables.extraEntries;
            villageWidth = DataTables.mainHeader[0];
            villageHeight = DataTables.mainHeader[1];
            // The references are copied into fields before the shared set is cleared, so they
            // remain valid here.
            DataTables.clearFirstSet();
        }
    }

    public final void drawBackground() {
        // Fills a fixed 360 by 360 area with the color chosen by selectLayer.
        this.game.fillRect(this.backgroundColor, 0, 0, 360, 360);
    }

    public final void drawDecor(final byte group, final int x, final int y) {
        // Each decor entry gives a sprite id in [0] and draw arguments in [1] to [3]. The id's
        // spriteSheetIndex row names the image in [0] and is passed on whole.
        for (int i = 0; i < this.spriteData[group].length; ++i) {
            final short spriteId = this.spriteData[group][i][0];
            this.game.drawSpriteAligned(this.mapImages[this.spriteSheetIndex[spriteId][0]], this.spriteData[group][i][2], this.spriteData[group][i][3], this.spriteData[group][i][1], x, y, 1, this.spriteSheetIndex[spriteId]);
        }
    }

    public final void loadTileImages(final int mapIndex) {
        // Replaces tileImages with one image per tile id in the map's tile-set row. selectLayer(2)
        // must run afterwards for drawing to use them.
        final byte[] tileIds = this.mapTiles[this.mapTileIndex[mapIndex]];
        this.tileImages = new Image[tileIds.length];
        for (int i = 0; i < tileImages.length; ++i) {
            tileImages[i] = DataTables.loadPrefixedImage("/map/" + tileIds[i] + ".png");
        }
    }

    public final void drawFrameBox(final short centerX, final short centerY, final int color) {
        // Draws a 120 by 30 box centred on the point. The outline is 119 by 29 because drawRect
        // covers one extra pixel in each direction, so it lies on the filled area.
        this.game.fillRect(color, centerX - 60, centerY - 15, 120, 30);

        this.game.graphics.setColor(7047511);
        this.game.graphics.drawRect(centerX - 60, centerY - 15, 119, 29);
    }

    /**
     * Points outside 0..mapWidth by 0..mapHeight count as blocked. Inside, a tile is passable when
     * its flags share no bit with mask. tileFlags is indexed [row][column].
     */
    public final boolean canPass(final int x, final int y, final byte mask) {
        boolean passable = false;
        if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapHeight) {
            // For example, with tileSize 16 the point (40, 70) reads tileFlags[4][2].
            final int column = x / this.tileSize;
            final int row = y / this.tileSize;
            final byte[] rowFlags = tileFlags[row];
            final byte flags = rowFlags[column];
            boolean tilePassable;
            if ((flags & mask) == 0) {
                tilePassable = true;
            } else {
                tilePassable = false;
            }
            passable = tilePassable;
        }
        return passable;
    }

    public final void selectLayer(final int layer) {
        // Layer 2 points the drawing fields at the map data and layer 3 at the village data. Any
        // other value leaves the previous choice in place.
        switch (layer) {
            case 2: {
                this.backgroundColor = this.mapBackgroundColor;
                this.clipData = this.mapClips;
                this.frameOps = this.animationData;
                this.frameData = this.mapFrames;
                this.mapImagesCurrent = this.tileImages;
                this.currentWidth = this.mapWidth;
                break;
            }
            case 3: {
                this.backgroundColor = this.villageBackgroundColor;
                this.clipData = this.villageClips;
                this.frameOps = this.villageAnimations;
                this.frameData = this.villageFrames;
                this.mapImagesCurrent = this.villageImages;
                this.currentWidth = this.villageWidth;
                break;
            }
        }
    }

    public final void loadDecorSet() {
        // With -1 nothing is loaded and the decor arrays keep whatever they held before.
        this.decorSet = this.decorSetByMap[this.currentMap];
        if (this.decorSet == -1) {
            return;
        }
        switch (this.decorSet) {
            case 0:
            case 4: {
                // Sets 0 and 4 use 3 slots. Set 4 moves the role range from 1..5 to 5..10 and then
                // loads set 0's files.
                this.playerStateBytes = new byte[3];
                this.decorAnimStates = new byte[3][3];
                this.playerCollision = new short[3][3];
                this.spriteOriginRole = 1;
                this.roleIndex = 5;
                // Set 4 reuses set 0's files but keeps its own role range. The rewrite also keeps
                // decorSet within the four rows of decorImageIds.
                if (this.decorSet == 4) {
                    this.decorSet = 0;
                    this.spriteOriginRole = 5;
                    this.roleIndex = 10;
                    break;
                }
                break;
            }
            case 1: {
                this.playerStateBytes = new byte[10];
                this.decorAnimStates = new byte[10][3];
                this.playerCollision = new short[10][3];
                break;
            }
            case 2: {
                this.playerStateBytes = new byte[30];
                this.decorAnimStates = new byte[30][3];
                this.playerCollision = new short[30][3];
                break;
            }
            case 3: {
                this.playerStateBytes = new byte[6];
                this.decorAnimStates = new byte[6][3];
                this.playerCollision = new short[6][3];
                break;
            }
        }
        // The me file gives the sprite sheet index, the decor sprite entries and the frame
        // durations read by advanceAnimation.
        DataTables.loadShortGroups("/data/me" + this.decorSet + ".data");
        this.spriteSheetIndex = DataTables.shortTableB;
        this.spriteData = DataTables.shortCubes;
        this.frameDurations = DataTables.byteGroups;
        this.mapImages = new Image[decorImageIds[decorSet].length];
        for (int i = 0; i < this.mapImages.length; ++i) {
            this.mapImages[i] = DataTables.loadPrefixedImage("/map/me" + this.decorImageIds[this.decorSet][i] + ".png");
        }
    }

    /**
     * With action 46, the zone is preset from zoneByMap for the map being left, so the marker
     * logic in update() has a zone before the player moves.
     */
    public final void requestMapChange(final byte pendingAction, final byte targetEntrance) {
        this.pendingAction = pendingAction;
        this.targetEntrance = targetEntrance;
        if (this.pendingAction == 46) {
            this.triggeredZone = this.zoneByMap[this.currentMap];
        }
        this.game.startLoading(2, 1);
    }

    public final void drawLayer(final int layer) {
        // Nothing is drawn while the overlay is shown. Each op row of a layer is one draw command,
        // and its byte 0 chooses the kind: 0 static, 1 animated, 2 tiled and 3 scrolling tiled.
        if (!this.game.overlayShown) {
            for (int i = 0; i < this.frameOps[layer].length; ++i) {
                switch (this.frameOps[layer][i][0]) {
                    case 0: {
                        // Each clip row holds the clip index, the transform, then x and y.
                        final short[][] clips = this.frameData[layer][i];
                        for (int j = 0; j < clips.length; ++j) {
                            this.drawClip(clips[j][0], clips[j][2], clips[j][3], clips[j][1]);
                        }
                        break;
                    }
                    case 1: {
                        // op[1] is the current frame and op[2] its tick count, and frames[f][4] is
                        // how many calls a frame lasts. For example, with a duration of 3 the
                        // frame changes on the third call and wraps after the last frame.
                        final byte[] op = this.frameOps[layer][i];
                        final short[][] frames = this.frameData[layer][i];
                        this.drawClip(frames[op[1]][0], frames[op[1]][2], frames[op[1]][3], frames[op[1]][1]);
                        final byte tick = (byte)(op[2] + 1);
                        op[2] = tick;
                        if (tick == frames[op[1]][4]) {
                            op[2] = 0;
                            final byte frame = (byte)(op[1] + 1);
                            op[1] = frame;
                            if (frame > frames.length - 1) {
                                op[1] = 0;
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final byte[] op = this.frameOps[layer][i];
                        final short[][] clips = this.frameData[layer][i];
                        for (int k = 0; k < clips.length; ++k) {
                            this.stepX = GameCanvas.drawnWidth(clips[k][1], this.clipData[clips[k][0]][3], this.clipData[clips[k][0]][4]);
                            this.stepY = GameCanvas.drawnHeight(clips[k][1], this.clipData[clips[k][0]][3], this.clipData[clips[k][0]][4]);
                            // op[1] is the column count and op[2] the row count. For example, a 16
                            // by 8 clip with 3 columns and 2 rows is drawn six times, 16 pixels
                            // apart across and 8 down.
                            for (int row = 0; row < op[2]; ++row) {
                                for (int column = 0; column < op[1]; ++column) {
                                    this.drawClip(clips[k][0], clips[k][2] + this.stepX * column, clips[k][3] + this.stepY * row, clips[k][1]);
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        final byte[] op = this.frameOps[layer][i];
                        final short[][] clips = this.frameData[layer][i];
                        for (int k = 0; k < clips.length; ++k) {
                            this.stepX = GameCanvas.drawnWidth(clips[k][1], this.clipData[clips[k][0]][3], this.clipData[clips[k][0]][4]);
                            this.stepY = GameCanvas.drawnHeight(clips[k][1], this.clipData[clips[k][0]][3], this.clipData[clips[k][0]][4]);
                            // Each call moves the clip's x by op[3] and stored in the frame data,
                            // and wraps it to 0 after one clip width. For example, with speed -2
                            // and width 32, x runs 0, -2, ... until it reaches -32 and then
                            // returns to 0.
                            clips[k][2] += (short)op[3];
                            if (op[3] < 0) {
                                clips[k][2] = ((clips[k][2] <= -this.stepX) ? 0 : clips[k][2]);
                            }
                            else if (op[3] > 0) {
                                clips[k][2] = ((clips[k][2] >= this.stepX) ? 0 : clips[k][2]);
                            }
                            for (int row = 0; row < op[2]; ++row) {
                                for (int column = 0; column < op[1]; ++column) {
                                    this.drawClip(clips[k][0], clips[k][2] + this.stepX * column, clips[k][3] + this.stepY * row, clips[k][1]);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void loadVillageImages() {
        // A scene of 0 or more loads its village tile images. Scene -2 instead loads the minigame
        // tables and image into the item menu.
        if ((this.sceneId >= 0)) {
            final byte[] tileIds = this.mapTiles[this.villageMapIndex[this.sceneId]];
            this.villageImages = new Image[tileIds.length];
            for (int i = 0; i < this.villageImages.length; ++i) {
                this.villageImages[i] = DataTables.loadPrefixedImage("/map/" + tileIds[i] + ".png");
            }
        }
        else {
            if ((this.sceneId == -2)) {
                final ItemMenu itemMenu = game.itemMenu;
                DataTables.loadShortGroups("/data/minigame.data");
                itemMenu.buffValues = DataTables.shortTableB;
                itemMenu.bossStats = DataTables.shortCubes;
                itemMenu.animFrames = DataTables.byteGroups;
                DataTables.clearSetC();
                // The minigame motion and animation state arrays get 10 rows each.
                itemMenu.image = DataTables.loadPrefixedImage("/ui/minigame.png");
                itemMenu.spriteMotion = new short[10][3];
                itemMenu.animState = new byte[10][3];
            }
        }
    }

    /**
     * 0 flips the enemy's bit in enemyShownBits for this map, and 1 sets it. This is the same bit
     * numbering as 1 << enemy index.
     */
    public final void setEnemyVisible(final byte enemyIndex, final byte state) {
        // Any state other than 0 or 1 only changes the enemy's state and leaves the bits as they
        // are.
        this.game.gameMap.enemies[enemyIndex].setState(state);
        switch (state) {
            case 0: {
                enemyShownBits[this.currentMap] ^= 1 << enemyIndex;
                break;
            }
            case 1: {
                enemyShownBits[this.currentMap] |= 1 << enemyIndex;
                break;
            }
        }
    }

    public final void checkTriggers(final PlayerSprite player) {
        // Scripts are scanned in order, skipping those already done on this map and empty ones.
        // Only the first one that starts runs in this call.
        for (int i = 0; i < this.scripts.length; ++i) {
            if ((this.scriptDoneBits[this.currentMap] & 1 << i) == 0x0) {
                if (this.scripts[i].length > 0) {
                    switch (this.scripts[i][0][0]) {
                        case 0: {
                            // Kind 0 fires when the tile box lies inside the rectangle at [1],[2]
                            // of size [4],[5] and the player faces [3]. All heroes are stopped
                            // first.
                            if (rectOverlaps(this.playerLeft, this.playerRight, this.playerTop, this.playerBottom, this.scripts[i][0][1], this.scripts[i][0][2], this.scripts[i][0][4], this.scripts[i][0][5])) {
                                if (player.direction == this.scripts[i][0][3]) {
                                    for (int j = 0; j < this.game.gameMap.heroes.length; ++j) {
                                        this.game.gameMap.heroes[j].setAction((byte)0, (byte)0, (byte)0);
                                    }
                                    this.startScript(player, i);
                                }
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // Kinds 3 and 49 fire when the player touches unit [1] and select is
                            // pressed. setFocus is what sets gameMap.running.
                            if (this.game.gameMap.collideWithUnit(player, this.moveStep, this.scripts[i][0][1])) {
                                this.game.gameMap.setFocus(true, this.scripts[i][0][1]);
                                if (this.game.gameMap.running) {
                                    for (int j = 0; j < this.game.gameMap.heroes.length; ++j) {
                                        this.game.gameMap.heroes[j].setAction((byte)0, (byte)0, (byte)0);
                                    }
                                    this.startScript(player, i);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 13: {
                            // Kind 13 fires when pendingAction, the value last given to
                            // requestMapChange, equals operand 1. This is how a script starts on
                            // arrival at a map.
                            if (this.pendingAction == this.scripts[i][0][1]) {
                                this.startScript(player, i);
                                break;
                            }
                            break;
                        }
                        case 23: {
                            // Kind 23 fires on walking into the rectangle, whatever the player's
                            // facing.
                            if (rectOverlaps(this.playerLeft, this.playerRight, this.playerTop, this.playerBottom, this.scripts[i][0][1], this.scripts[i][0][2], this.scripts[i][0][3], this.scripts[i][0][4])) {
                                this.startScript(player, i);
                                break;
                            }
                            break;
                        }
                        case 28: {
                            // The arming is consumed here, so one step 27 starts at most one
                            // script. The script started is armedScript, not the type-28 script i.
                            if (this.triggerArmed && this.currentMap == this.armedMap) {
                                this.triggerArmed = false;
                                this.startScript(player, (int)this.armedScript);
                                break;
                            }
                            break;
                        }
                        case 43: {
                            // Kind 43 needs the facing in [3], a rect hit at [1],[2] and select,
                            // with focus on [4].
                            if ((player.direction == this.scripts[i][0][3]) && this.game.gameMap.collideRect(player, this.moveStep, this.tileSize, this.scripts[i][0][1], this.scripts[i][0][2])) {
                                this.game.gameMap.setFocus(true, this.scripts[i][0][4]);
                                if (this.game.gameMap.running) {
                                    for (int j = 0; j < this.game.gameMap.heroes.length; ++j) {
                                        this.game.gameMap.heroes[j].setAction((byte)0, (byte)0, (byte)0);
                                    }
                                    this.startScript(player, i);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 49: {
                            if (this.game.gameMap.collideWithUnit(player, this.moveStep, this.scripts[i][0][1])) {
                                this.game.gameMap.setFocus(true, this.scripts[i][0][1]);
                                if (this.game.gameMap.running) {
                                    for (int j = 0; j < this.game.gameMap.heroes.length; ++j) {
                                        this.game.gameMap.heroes[j].setAction((byte)0, (byte)0, (byte)0);
                                    }
                                    this.startScript(player, i);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    // startScript sets running, so the scan stops at the first script that
                    // started.
                    if (this.running) {
                        break;
                    }
                }
            }
        }
    }

    public final void advanceAnimation(final int slot) {
        // state[0] is the animation, state[1] the frame and state[2] the tick.
        // frameDurations[animation][frame][1] is how many calls a frame lasts before it wraps to
        // frame 0.
        final byte[] state = this.decorAnimStates[slot];
        final byte tick = (byte)(state[2] + 1);
        state[2] = tick;
        if (tick == this.frameDurations[state[0]][state[1]][1]) {
            state[2] = 0;
            final byte frame = (byte)(state[1] + 1);
            state[1] = frame;
            if (frame == this.frameDurations[state[0]].length) {
                state[1] = 0;
            }
        }
    }

    public final void update(PlayerSprite playerSprite) {
        boolean zoneOpen = true;
        // The same 20-pixel inset box as the other tile tests. Everything below in this method
        // reads these four values.
        this.playerLeft = (short)((playerSprite.posX + 1) / this.tileSize);
        this.playerRight = (short)((playerSprite.posX + 20 + 1) / this.tileSize);
        this.playerTop = (short)((playerSprite.baseY + 1) / this.tileSize);
        this.playerBottom = (short)((playerSprite.baseY + 20 + 1) / this.tileSize);
        // Cleared on every call, so its value lasts for one update only.
        this.game.gameMap.keyHeldB = false;
        if (this.running) {
            // While a hint is visible the script is paused entirely.
            if (this.game.itemMenu.hintVisible) {
                return;
            }
            // Step 11's nudge repeats every frame on top of the current step until step 12 clears
            // nudgeActive.
            if (this.nudgeActive) {
                this.game.camera.nudge(this.effectHorizDir, (short)this.effectAmountX, this.effectVertDir, (short)this.effectAmountY);
            }
            // Dispatches on the kind of the step runScript stopped at. Kinds that only need one
            // frame call runScript at once, timed kinds return until done and then break to the
            // runScript call at the end, and unknown kinds return.
            switch (this.scripts[this.activeIndex][this.scriptStep][0]) {
                // Each frame nudges the camera once. On the last repeat, effectHorizDir decides how
                // the X distance is measured and effectVertDir how the Y distance is. Horizontal 2 or vertical 0
                // gives start minus end, and 3/1 gives end minus start. Step 57 walks back the
                // resulting distance.
                case 4: {
                    this.game.camera.nudge(this.effectHorizDir, (short)this.effectAmountX, this.effectVertDir, (short)this.effectAmountY);
                    --this.effectRepeats;
                    if (this.effectRepeats == 0) {
                        switch (this.effectHorizDir) {
                            case 2: {
                                this.scriptOffsetX -= this.game.camera.anchorX;
                                break;
                            }
                            case 3: {
                                this.scriptOffsetX = (short)(this.game.camera.anchorX - this.scriptOffsetX);
                                break;
                            }
                        }
                        switch (this.effectVertDir) {
                            case 0: {
                                this.scriptOffsetY -= this.game.camera.anchorY;
                                break;
                            }
                            case 1: {
                                this.scriptOffsetY = (short)(this.game.camera.anchorY - this.scriptOffsetY);
                                break;
                            }
                        }
                        this.runScript(playerSprite);
                        return;
                    }
                    return;
                }
                case 5: {
                    this.runScript(playerSprite);
                    return;
                }
                case 6: {
                    this.runScript(playerSprite);
                    return;
                }
                case 7: {
                    // For example, with waitCount 2 the first two calls return and the third finds
                    // 0 and continues. A wait of n therefore takes n + 1 calls.
                    final byte countBefore = this.waitCount;
                    this.waitCount -= 1;
                    if (countBefore == 0) {
                        break;
                    }
                    return;
                }
                case 8: {
                    this.runScript(playerSprite);
                    return;
                }
                case 10: {
                    this.runScript(playerSprite);
                    return;
                }
                case 9: {
                    this.runScript(playerSprite);
                    return;
                }
                case 11: {
                    this.runScript(playerSprite);
                    return;
                }
                case 12: {
                    // Kind 12 lets one frame pass and then continues.
                    break;
                }
                case 15: {
                    // Kinds 15 and 30 wait until the hero is fully on line operand 3 along its
                    // facing axis, then stop it.
                    if (!this.isOnTileLine(this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]], this.scripts[this.activeIndex][this.scriptStep][3])) {
                        return;
                    }
                    this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setAction((byte) 0, (byte) 0, (byte) 0);
                    break;
                }
                case 14: {
                    this.runScript(playerSprite);
                    return;
                }
                case 16: {
                    this.runScript(playerSprite);
                    return;
                }
                case 17: {
                    this.runScript(playerSprite);
                    return;
                }
                case 18: {
                    // Kinds 18 and 45 wait until the hero's or enemy's effect timer reaches 0.
                    if (this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].timer == 0) {
                        break;
                    }
                    return;
                }
                case 21: {
                    this.runScript(playerSprite);
                    return;
                }
                case 20: {
                    this.runScript(playerSprite);
                    return;
                }
                case 19: {
                    this.runScript(playerSprite);
                    return;
                }
                case 24: {
                    this.runScript(playerSprite);
                    return;
                }
                case 30: {
                    if (!this.isOnTileLine(this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]], this.scripts[this.activeIndex][this.scriptStep][3])) {
                        return;
                    }
                    this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setAction((byte) 0, (byte) 0, (byte) 0);
                    break;
                }
                case 32: {
                    // While hero 0 walks, every other hero and enemy operand 3 are placed on it
                    // each call, so the group moves as one.
                    for (int i = 1; i < this.game.gameMap.heroes.length; ++i) {
                        this.game.gameMap.heroes[i].direction = this.game.gameMap.heroes[0].direction;
                        this.game.gameMap.heroes[i].updateAnimRow();
                        this.game.gameMap.heroes[i].setPosition(this.game.gameMap.heroes[0].posX, this.game.gameMap.heroes[0].posY, this.game.gameMap.heroes[0].baseY);
                    }
                    this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][3]].setPosition(this.game.gameMap.heroes[0].posX, this.game.gameMap.heroes[0].posY, this.game.gameMap.heroes[0].baseY);
                    if (!this.isOnTileLine(this.game.gameMap.heroes[0], this.scripts[this.activeIndex][this.scriptStep][2])) {
                        return;
                    }
                    this.game.gameMap.heroes[0].setAction((byte) 0, (byte) 0, (byte) 0);
                    break;
                }
                case 34: {
                    // Kind 34 walks the hero to column [2] and row [3]. Columns are settled before
                    // rows, each call moves one axis, and on arrival the hero faces [4].
                    if (this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].kind != 1) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setAction((byte) 1, (byte) 0, (byte) 0);
                    }
                    this.touchLeftTile = (short)((this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].posX + 1) / this.tileSize);
                    this.touchRightTile = (short)((this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].posX + 20 + 1) / this.tileSize);
                    this.touchTopTile = (short)((this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].baseY + 1) / this.tileSize);
                    this.touchBottomTile = (short)((this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].baseY + 20 + 1) / this.tileSize);
                    if (this.touchLeftTile == this.touchRightTile && this.touchLeftTile == this.scripts[this.activeIndex][this.scriptStep][2] && this.touchTopTile == this.touchBottomTile && this.touchTopTile == this.scripts[this.activeIndex][this.scriptStep][3]) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = this.scripts[this.activeIndex][this.scriptStep][4];
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setAction((byte) 0, (byte) 0, (byte) 0);
                        break;
                    }
                    if (this.touchLeftTile < this.scripts[this.activeIndex][this.scriptStep][2]) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setMoveDir((byte) 1, (byte) 0);
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = 3;
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimRow();
                        return;
                    }
                    if (this.touchRightTile > this.scripts[this.activeIndex][this.scriptStep][2]) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setMoveDir((byte) -1, (byte) 0);
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = 2;
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimRow();
                        return;
                    }
                    if (this.touchTopTile < this.scripts[this.activeIndex][this.scriptStep][3]) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setMoveDir((byte) 0, (byte) 1);
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = 1;
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimRow();
                        return;
                    }
                    if (this.touchBottomTile > this.scripts[this.activeIndex][this.scriptStep][3]) {
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].setMoveDir((byte) 0, (byte) -1);
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].direction = 0;
                        this.game.gameMap.heroes[this.scripts[this.activeIndex][this.scriptStep][1]].updateAnimRow();
                    }
                    return;
                }
                case 35: {
                    // Kind 35 only waits. The enemy was stopped by the runScript path once it
                    // arrived.
                    if (!this.isOnTileLine(this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]], this.scripts[this.activeIndex][this.scriptStep][3])) {
                        return;
                    }
                    break;
                }
                case 41: {
                    this.runScript(playerSprite);
                    return;
                }
                case 42: {
                    this.runScript(playerSprite);
                    return;
                }
                case 44: {
                    this.runScript(playerSprite);
                    return;
                }
                case 45: {
                    if (this.game.gameMap.enemies[this.scripts[this.activeIndex][this.scriptStep][1]].timer == 0) {
                        break;
                    }
                    return;
                }
                case 46: {
                    this.runScript(playerSprite);
                    return;
                }
                case 48: {
                    this.runScript(playerSprite);
                    return;
                }
                case 50: {
                    this.runScript(playerSprite);
                    return;
                }
                case 53: {
                    this.runScript(playerSprite);
                    return;
                }
                case 55: {
                    this.runScript(playerSprite);
                    return;
                }
                case 52: {
                    this.runScript(playerSprite);
                    return;
                }
                case 51: {
                    this.runScript(playerSprite);
                    return;
                }
                case 56: {
                    // Waits while rewardFlag is 0, then jumps to step operand 1. The decrement
                    // offsets the pre-increment in runScript.
                    if (this.game.shopMenu.rewardFlag != 0) {
                        this.scriptStep = this.scripts[this.activeIndex][this.scriptStep][1];
                        --this.scriptStep;
                        break;
                    }
                    break;
                }
                case 57: {
                    // Each move is clamped to the distance left. For example, with 40 to go at 6
                    // per call, six calls cover 36 and the seventh is cut to 4. The clamp stays in
                    // liveAmount for the rest of the step, and the step ends when step 4's repeat
                    // count runs out.
                    if (this.liveAmountX > this.scriptOffsetX) {
                        this.liveAmountX = (byte)this.scriptOffsetX;
                    }
                    if (this.liveAmountY > this.scriptOffsetY) {
                        this.liveAmountY = (byte)this.scriptOffsetY;
                    }
                    this.game.camera.nudge(this.liveHorizDir, (short)this.liveAmountX, this.liveVertDir, (short)this.liveAmountY);
                    this.scriptOffsetX -= this.liveAmountX;
                    this.scriptOffsetY -= this.liveAmountY;
                    --this.liveRepeats;
                    if (this.liveRepeats == 0) {
                        break;
                    }
                    return;
                }
                case 61: {
                    this.runScript(playerSprite);
                    return;
                }
                default: {
                    return;
                }
            }
            // Shared exit for timed steps that finished during this call.
            this.runScript(playerSprite);
            return;
        }
        // In this mode, triggeredZone follows the player. Each zone's marker sprite is enemy slot
        // zone, and the busy marker (busyMarker) is kept visible too.
        if (this.pendingAction == 46) {
            byte busyMarker = -1;
            // busyMarker is the marker enemy named in column 2 of the current errand's row. The
            // marker loops its animation by resetting tick on its last frame, and is started from
            // frame 0 if it was hidden.
            if (this.game.itemMenu.currentErrand >= 0) {
                busyMarker = this.game.itemMenu.errandTable[this.game.itemMenu.currentErrand][2];
                if (this.game.gameMap.enemies[busyMarker].stateCode == 1) {
                    if (this.game.gameMap.enemies[busyMarker].frameIndex == this.game.gameMap.enemies[busyMarker].sequence[this.game.gameMap.enemies[busyMarker].animRow].length - 1) {
                        this.game.gameMap.enemies[busyMarker].tick = 0;
                    }
                }
                else {
                    this.game.gameMap.enemies[busyMarker].setState(1);
                    this.game.gameMap.enemies[busyMarker].frameIndex = 0;
                    this.game.gameMap.enemies[busyMarker].tick = 0;
                }
            }
            final BattleScene gameMap = this.game.gameMap;
            final short left = this.playerLeft;
            final short right = this.playerRight;
            final short top = this.playerTop;
            final short bottom = this.playerBottom;
            int zone;
            int foundZone = zone = 0;
            while (true) {
                // Picks the first zone whose mapBounds box holds the whole tile box. Here right
                // and bottom bounds are inclusive. For example, zone 1 {10,22,13,24} takes left
                // 11, right 12, top 22, bottom 23. If no zone matches, foundZone is -1.
                if (zone >= gameMap.game.stage.mapBounds.length) {
                    foundZone = -1;
                    break;
                }
                if (left >= gameMap.game.stage.mapBounds[zone][0] && right <= gameMap.game.stage.mapBounds[zone][2] && top >= gameMap.game.stage.mapBounds[zone][1] && bottom <= gameMap.game.stage.mapBounds[zone][3]) {
                    break;
                }
                ++zone;
                zone = (byte)zone;
                foundZone = zone;
            }
            this.triggeredZone = (byte)foundZone;
            if (this.triggeredZone == -1) {
                int i = 0;
                // Outside every zone, every marker except the errand's is hidden.
                while (i < this.game.gameMap.enemies.length) {
                    if (i != busyMarker) {
                        this.game.gameMap.enemies[i].setState(0);
                    }
                    ++i;
                    i = (byte)i;
                }
            }
            else {
                // The marker of the zone the player is in is kept looping in the same way as
                // busyMarker, and all others apart from busyMarker are hidden.
                if (this.game.gameMap.enemies[this.triggeredZone].stateCode == 1) {
                    if (this.game.gameMap.enemies[this.triggeredZone].frameIndex == this.game.gameMap.enemies[this.triggeredZone].sequence[this.game.gameMap.enemies[this.triggeredZone].animRow].length - 1) {
                        this.game.gameMap.enemies[this.triggeredZone].tick = 0;
                    }
                }
                else {
                    this.game.gameMap.enemies[this.triggeredZone].setState(1);
                    this.game.gameMap.enemies[this.triggeredZone].frameIndex = 0;
                    this.game.gameMap.enemies[this.triggeredZone].tick = 0;
                }
                int j = 0;
                while (j < this.game.gameMap.enemies.length) {
                    if (j != this.triggeredZone && j != busyMarker) {
                        this.game.gameMap.enemies[j].setState(0);
                    }
                    ++j;
                    j = (byte)j;
                }
            }
        }
        // Triggers are scanned only when no script was running at the start of this call.
        this.checkTriggers(playerSprite);
        if (this.running) {
            // A script has just started, so the select press is dropped here and not used for a
            // chest or a zone.
            this.game.gameMap.running = false;
            return;
        }
        // On map 46, entering needs select (gameMap.running) inside the zone and the zone's bit set
        // in unlockedMask. The destination is mapBounds[zone][6].
        if (this.currentMap == 46) {
            if (this.triggeredZone >= 0) {
                this.game.gameMap.setFocus(true, this.triggeredZone);
                if (this.game.gameMap.running) {
                    if ((1 << this.triggeredZone & this.unlockedMask) == 0x0) {
                        zoneOpen = false;
                    }
                    if (zoneOpen) {
                        playerSprite.setAction((byte)0, (byte)0, (byte)0);
                        this.requestMapChange(this.mapBounds[this.triggeredZone][6], (byte)0);
                    }
                    else {
                        this.game.itemMenu.showNotice("区域未开启。");
                    }
                }
            }
        }
        else {
            // On maps other than 46, enemy hits are checked. On map 46 they are not.
            this.game.gameMap.checkEnemyHits(playerSprite, this.moveStep);
        }
        // A chest opens on select. running is cleared every frame after use, so a select never
        // carries over to the next frame.
        if (this.game.gameMap.running) {
            this.game.gameMap.pickupChests(playerSprite, this.moveStep);
        }
        this.game.gameMap.running = false;
        final BattleScene gameMap = this.game.gameMap;
        final byte facing = playerSprite.direction;
        final short left = this.playerLeft;
        final short right = this.playerRight;
        final short top = this.playerTop;
        final short bottom = this.playerBottom;
        final short tileSize = this.tileSize;
        // Doors are checked only while hero 0's kind is 1, and only doors whose direction matches
        // the player's facing.
        if (gameMap.heroes[0].kind != 1) {
            return;
        }
        for (int k = 0; k < gameMap.doors.length; ++k) {
            if (facing == gameMap.doors[k].direction) {
                switch (gameMap.doors[k].direction) {
                    case 0:
                    case 1: {
                        // Doors facing 0 or 1 need the player on the door's row and fully within
                        // the span of columns starting at the door's column. Doors facing 2 or 3
                        // use the same test with rows and columns swapped.
                        if (top != bottom || gameMap.doors[k].baseY / tileSize != top) {
                            break;
                        }
                        final int doorCol = gameMap.doors[k].posX / tileSize;
                        if (left >= doorCol && right < doorCol + gameMap.doors[k].span) {
                            // The first matching door requests the change and ends the call.
                            gameMap.game.stage.requestMapChange(gameMap.doors[k].destMap, gameMap.doors[k].destEntrance);
                            return;
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (left != right || gameMap.doors[k].posX / tileSize != left) {
                            break;
                        }
                        final int doorRow = gameMap.doors[k].baseY / tileSize;
                        if (top >= doorRow && bottom < doorRow + gameMap.doors[k].span) {
                            gameMap.game.stage.requestMapChange(gameMap.doors[k].destMap, gameMap.doors[k].destEntrance);
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void loadSceneForMap(final int mapIndex) {
        // Changes the scene by map index and loads its fm data at once. loadVillageImages and
        // selectLayer are separate calls.
        this.sceneId = this.sceneIdByMap[mapIndex];
        this.loadMapData();
    }

    public final void openMapSelect() {
        // With no map-select marks loaded there is no map select, and the game state is left
        // unchanged.
        if (this.mapSelectMarks == null) {
            return;
        }
        for (int i = 0; i < this.mapSelectPlaces.length; ++i, i = (byte)i) {
            if (this.currentMap == this.mapSelectPlaces[i][0]) {
                this.routeIndex = (byte)i;
                this.hereRouteIndex = (byte)i;
                break;
            }
        }
        this.game.setGameState(13);
    }

    public final void loadScene(final int scene) {
        // Same as loadSceneForMap but takes the scene id directly.
        this.sceneId = (byte)scene;
        this.loadMapData();
    }

    public final boolean isChestOpened(final byte bit) {
        // chestOpenedBits is one byte per map, so bit can be 0 to 7.
        return (this.chestOpenedBits[this.currentMap] & 1 << bit) != 0x0;
    }

    public final void releaseVillage() {
        // Drops the village references so the data can be collected. selectLayer(3) and drawing
        // after this would find nothing to use.
        this.villageClips = null;
        this.villageAnimations = null;
        this.villageFrames = null;
        this.stageRects = null;
        this.villageImages = null;
    }
}
