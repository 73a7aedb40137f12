/*
 * Runs one battle unit: its stats, its state machine, the hits it takes and the status effects on
 * it. setup installs render data, and setStats sets the numbers; copyStatsFrom instead shares
 * another sprite's stat arrays. updateState and updateBuffs each advance the unit by one tick,
 * while setState and startAction change the state kept in weight. Action steps come from
 * actionRows through loadFrame and knockback motion from the map's battle table through
 * loadHitMotion, and both feed updatePhysics. takeHit resolves damage, blocks, reflection and hit
 * reactions, and floating damage numbers, block marks and texts share five popup slots.
 */
package src;

import javax.microedition.lcdui.Image;
import java.util.Vector;

public final class Fighter extends SpriteAnimator {
    boolean deathFlashDone;
    boolean runsNegative;
    /**
     * Set to 7, with aiPhaseTicks reset to 0, by effects 6 and 7 in applyBuff, and back to 0 when
     * bit 64 or 128 expires in updateBuffs.
     */
    byte aiPhase;
    byte aiPhaseTicks;
    /**
     * Decremented once per updateState until it reaches 0. It is set to 10 by phaseB 20 and 21 and
     * after a player's hit recovery, and forced to 100 or 0 on every player unit by phaseB 11, 15,
     * 10 and 16.
     */
    byte cooldown;
    /**
     * Loaded from stats[7]. takeHit compares it with the attacker's level to raise the block
     * chance of units that are not actionType 0.
     */
    byte tier;
    short[][] aiPhaseParams;

    /**
     * Five floating popup slots shared by damage numbers, the block popup and showText. A slot is
     * free when its life is 0 or less, and a popup is dropped when all five are busy.
     */
    MenuItem[] popups = new MenuItem[5];
    /**
     * Every stat array has two entries. Readers such as takeHit and prepareAttack add index 0 and
     * index 1 of the Cur arrays together, so index 1 works as a bonus on top of the value at index
     * 0.
     */
    short[] maxHp = new short[2];
    short[] hp = new short[2];
    short[] maxMp = new short[2];
    short[] mp = new short[2];
    short[] atk = new short[2];
    short[] atkCur = new short[2];
    short[] def = new short[2];
    short[] defCur = new short[2];
    short[] spd = new short[2];
    short[] spdCur = new short[2];
    short[] agi = new short[2];
    short[] agiCur = new short[2];
    short[] luk = new short[2];
    short[] lukCur = new short[2];
    /**
     * One countdown per status bit: index n belongs to bit 1 << n of statusFlags, except that
     * effect 7 on a player reuses index 1.
     */
    short[] buffTimers = new short[8];
    /**
     * Byte records of hits already taken, matched in registerHit by their first two bytes. The
     * list is emptied whenever the fighter enters state 0 and on every hit to an actionType 5
     * unit.
     */
    private Vector hitRecords;
    byte lastHitBlocked;
    /**
     * Six counters, each decremented once per updateState until it reaches 0; clearSkillCooldowns
     * zeroes them all.
     */
    short[] skillCooldowns;
    short lastSpeed;
    short popupHeight;
    /**
     * While positive it counts down once per updateState, and reaching 0 calls setMode(0).
     */
    short delayTimer;
    /**
     * Bit set of active effects from applyBuff. Bit 1 drains hp, bit 2 halves walking velocity,
     * bit 8 clears the spd and def bonuses on expiry, bit 16 reflects damage, and bit 64 keeps a
     * grounded hit reaction waiting in sync 8. Death clears all bits.
     */
    short statusFlags;
    /**
     * Combo window for the controlled player. It is set to 5 on each accepted setState(5) and
     * counted down outside actions, and at 0 the combo step anchorY returns to 0.
     */
    private byte idleTimer;
    private byte hitArmour;
    /**
     * Per-unit walking speeds from setup. They are handed to setBounds when a walk starts and when
     * the slow effect ends during a walk.
     */
    private byte walkSpeedX;
    private byte walkSpeedY;
    /**
     * Working copies of the last motion row loaded by loadHitMotion or loadFrame. Their speeds are
     * made non-negative, and the signs move into dirX and dirY.
     */
    private short speedX;
    private short accelX;
    private short riseSpeed;
    private short riseAccel;
    private short speedY;
    private short accelY;
    private byte dirX;
    private byte dirY;
    /**
     * Last damage computed by takeHit or updateBuffs. The reflection step overwrites it with the
     * reflected share.
     */
    private short damage;
    /**
     * Percent compared with DataTables.randomIndex(100) in takeHit. It can pass 100 after the
     * level-gap bonus.
     */
    private byte blockChance;

    /**
     * Creates the popup slots bound to canvas, an empty hitRecords list and six skill cooldowns.
     * Render data, walk speeds and the target come later from setup.
     */
    public Fighter(GameCanvas canvas) {
        super(canvas);
        byte i = 0;
        while (i < popups.length) {
            popups[i] = new MenuItem(canvas);
            i = (byte) (i + 1);
        }
        hitRecords = new Vector<>();
        skillCooldowns = new short[6];
    }

    /**
     * Uses the first free popup slot and writes amount modulo 10000 as four decimal digits, with
     * the ones in digits[0]. digitCount becomes one past the highest nonzero digit and is at least
     * 1. For example, 305 gives digits 5, 0, 3, 0 with count 3, and 12345 shows as 2345. The popup
     * starts popupHeight above the point baseY minus originY, and animated is set only for
     * critical hits. When all slots are busy nothing is shown.
     */
    private void showDamageNumber(int amount, boolean critical) {
        byte slot = 0;
        while (true) {
            if (slot < popups.length) {
                if (popups[slot].life <= 0) {
                    MenuItem popup = popups[slot];
                    short posX = originX;
                    int posY = baseY - originY - popupHeight;
                    popup.text = null;
                    popup.animated = critical;
                    popup.digitCount = 1;
                    int digits = amount % 10000;
                    popup.digits[3] = (byte) (digits / 1000);
                    popup.digits[2] = (byte) ((digits % 1000) / 100);
                    popup.digits[1] = (byte) ((digits % 100) / 10);
                    popup.digits[0] = (byte) (digits % 10);
                    byte d = 0;
                    while (d < popup.digits.length) {
                        if (popup.digits[d] > 0) {
                            popup.digitCount = (byte) (d + 1);
                        }
                        d = (byte) (d + 1);
                    }
                    popup.animId = 0;
                    popup.frame = 0;
                    popup.tick = 0;
                    popup.type = 1;
                    popup.place((byte) 6, (byte) 0, (byte) -3, posX, posY);
                    return;
                } else {
                    slot = (byte) (slot + 1);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Loads row i of the battle table. The signs of columns 0 and 4 become directions and the
     * magnitudes are kept. Only the horizontal sign is flipped by facing, so -3 while facing -1
     * gives speedX 3 and dirX 1.
     */
    private void loadHitMotion(int i) {
        this.speedX = (short) this.game.gameMap.battleTable[i][0];
        this.accelX = (short) this.game.gameMap.battleTable[i][1];
        this.riseSpeed = (short) this.game.gameMap.battleTable[i][2];
        this.riseAccel = (short) this.game.gameMap.battleTable[i][3];
        this.speedY = (short) this.game.gameMap.battleTable[i][4];
        this.accelY = (short) this.game.gameMap.battleTable[i][5];
        if (this.speedX < 0) {
            this.dirX = -1;
            this.speedX = (short) (-this.speedX);
        } else if (this.speedX > 0) {
            this.dirX = 1;
        } else {
            this.dirX = 0;
        }
        this.dirX = (byte) (this.dirX * this.direction);
        if (this.speedY < 0) {
            this.dirY = -1;
            this.speedY = (short) (-this.speedY);
        } else if (this.speedY > 0) {
            this.dirY = 1;
        } else {
            this.dirY = 0;
        }
        setBounds(this.speedX, this.accelX, this.riseSpeed, this.riseAccel, this.speedY, this.accelY);
        move(this.dirX, this.dirY);
    }

    /**
     * Fires the frame events of row row; a negative row fires none. An event fires only while
     * frameTicks is 0 and frameIndex equals its column 2. Column 0 picks the kind: 0 spawns a
     * skill effect, 1 spawns an effect on the targets chosen by column 12, and other kinds are
     * ignored.
     */
    private void applySkill(byte row) {
        if (row >= 0) {
            for (int i = 0; i < frameEvents[row].length; i++) {
                if (this.frameTicks == 0 && frameEvents[row][i][2] == this.frameIndex) {
                    switch (frameEvents[row][i][0]) {
                        case 0:
                            this.game.gameMap.spawnSkillEffect(this, frameEvents[row][i]);
                            break;
                        case 1:
                            // Column 12 picks targets: 0 is self, 1 is target, and 2 and 3 are
                            // units in mode 1 from the listed arrays. Case 3 from actionType 0
                            // skips units of actionType 5.
                            switch (frameEvents[row][i][12]) {
                                case 0:
                                    this.game.gameMap.spawnEffect(this, this, frameEvents[row][i]);
                                    break;
                                case 1:
                                    this.game.gameMap.spawnEffect(this, target, frameEvents[row][i]);
                                    break;
                                case 2:
                                    // For actionType 0, case 2 walks playerUnits and case 3 walks
                                    // enemyUnits and bossUnits. Any other actionType swaps the two
                                    // lists, and then case 3 does not skip actionType 5.
                                    if (actionType == 0) {
                                        for (int j = 0; j < this.game.gameMap.playerUnits.length; j++) {
                                            if (this.game.gameMap.playerUnits[j].mode == 1) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.playerUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                    } else {
                                        for (int j = 0; j < this.game.gameMap.enemyUnits.length; j++) {
                                            if (this.game.gameMap.enemyUnits[j].mode == 1) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.enemyUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                        for (int j = 0; j < this.game.gameMap.bossUnits.length; j++) {
                                            if (this.game.gameMap.bossUnits[j].mode == 1) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.bossUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    if (actionType == 0) {
                                        for (int j = 0; j < this.game.gameMap.enemyUnits.length; j++) {
                                            if (this.game.gameMap.enemyUnits[j].mode == 1 && this.game.gameMap.enemyUnits[j].actionType != 5) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.enemyUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                        for (int j = 0; j < this.game.gameMap.bossUnits.length; j++) {
                                            if (this.game.gameMap.bossUnits[j].mode == 1 && this.game.gameMap.bossUnits[j].actionType != 5) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.bossUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                    } else {
                                        for (int j = 0; j < this.game.gameMap.playerUnits.length; j++) {
                                            if (this.game.gameMap.playerUnits[j].mode == 1) {
                                                this.game.gameMap.spawnEffect(this, this.game.gameMap.playerUnits[j], frameEvents[row][i]);
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Horizontal and depth positions move by speed times direction, then the speed takes its
     * acceleration, then the position is clamped to the stage box in stage.stageRects[0]. lastSpeed
     * keeps the speed used this step, or 0 when not moving horizontally.
     */
    private void updatePhysics() {
        // Example: originX 100, offsetX -1, velocityX 8 and accelerationX -2 give originX 92 and
        // velocityX 6. The clamps to the stage box run after the speed has already changed.
        if (offsetX != 0) {
            this.lastSpeed = velocityX;
            this.originX = (short) (originX + (offsetX * velocityX));
            this.velocityX = (short) (velocityX + accelerationX);
            this.originX = originX > game.stage.stageRects[0][0] + game.stage.stageRects[0][2] ? (short) (game.stage.stageRects[0][0] + game.stage.stageRects[0][2]) : originX;
            this.originX = originX < game.stage.stageRects[0][0] ? game.stage.stageRects[0][0] : originX;
        } else {
            this.lastSpeed = 0;
        }
        if (offsetY != 0) {
            this.baseY = (short) (baseY + (offsetY * velocityY));
            this.velocityY = (short) (velocityY + accelerationY);
            this.baseY = baseY > game.stage.stageRects[0][1] + game.stage.stageRects[0][3] ? (short) (game.stage.stageRects[0][1] + game.stage.stageRects[0][3]) : baseY;
            this.baseY = baseY < game.stage.stageRects[0][1] ? game.stage.stageRects[0][1] : baseY;
        }
        // Vertical rise: originY adds velocityUp, and velocityUp then takes accelerationUp.
        // Dropping below 0 lands the fighter at 0 and clears rise speed and acceleration, which is
        // what the originY == 0 checks in takeHit and updateState rely on.
        this.originY = (short) (originY + velocityUp);
        // Only a negative acceleration clamps velocityX, so braking stops at 0 instead of
        // reversing. velocityY has no such clamp.
        if (accelerationX < 0) {
            this.velocityX = velocityX < 0 ? (short) 0 : velocityX;
        }
        this.velocityUp = (short) (velocityUp + accelerationUp);
        if (originY < 0) {
            this.originY = 0;
            this.velocityUp = 0;
            this.accelerationUp = 0;
        }
    }

    /**
     * Enters the action state and loads step `step` of action row `row`. Columns 2 to 7 have the
     * same layout as the battle table. Column 9 is the end-of-step phase, 14 is passed to
     * pickDrop, 15 selects the stat for prepareAttack, and 16 is hitArmour.
     */
    private void loadFrame(int row, int step) {
        // phase 2 and weight 5 mark the action state. anchorX and anchorY remember the row and
        // step, so updateState can continue with anchorY + 1.
        this.phase = 2;
        this.weight = 5;
        this.anchorX = (byte) row;
        this.anchorY = (byte) step;
        this.animation = actionRows[anchorX][anchorY][1];
        this.speedX = (short) actionRows[anchorX][anchorY][2];
        this.accelX = (short) actionRows[anchorX][anchorY][3];
        this.riseSpeed = (short) actionRows[anchorX][anchorY][4];
        this.riseAccel = (short) actionRows[anchorX][anchorY][5];
        this.speedY = (short) actionRows[anchorX][anchorY][6];
        this.accelY = (short) actionRows[anchorX][anchorY][7];
        if (speedX < 0) {
            this.dirX = -1;
            this.speedX = (short) (-speedX);
        } else if (speedX > 0) {
            this.dirX = 1;
        } else {
            this.dirX = 0;
        }
        this.dirX = (byte) (dirX * direction);
        if (speedY < 0) {
            this.dirY = -1;
            this.speedY = (short) (-speedY);
        } else if (speedY > 0) {
            this.dirY = 1;
        } else {
            this.dirY = 0;
        }
        setBounds(speedX, accelX, riseSpeed, riseAccel, speedY, accelY);
        move(dirX, dirY);
        // hFlip and vFlip become the hit type and hit effect that takeHit reads from this fighter
        // when it is the attacker.
        this.hitRange = actionRows[anchorX][anchorY][8];
        this.phaseB = actionRows[anchorX][anchorY][9];
        this.hFlip = actionRows[anchorX][anchorY][10];
        this.vFlip = actionRows[anchorX][anchorY][11];
        this.frameCode = actionRows[anchorX][anchorY][12];
        // Column 13 is stored times ten as clipWidth, which prepareAttack uses as a percentage: 12
        // becomes 120.
        this.clipWidth = (short) (actionRows[anchorX][anchorY][13] * 10);
        this.extra = actionRows[anchorX][anchorY][14];
        this.tick = actionRows[anchorX][anchorY][15];
        this.hitArmour = actionRows[anchorX][anchorY][16];
        // With cycle at -1, a phaseB 0 step of a unit that is not the controlled player ends the
        // action in updateState.
        this.cycle = -1;
        switch (phaseB) {
            case 20:
                this.cooldown = 10;
                return;
            case 21:
                this.cooldown = 10;
                // Face away from the nearer stage edge before jumping next to the target
                switch (target.direction) {
                    case -1:
                        if (target.originX <= game.stage.currentWidth - 120) {
                            setDirection((byte) -1);
                            break;
                        } else {
                            setDirection((byte) 1);
                            break;
                        }
                    case 1:
                        if (target.originX < 120) {
                            setDirection((byte) -1);
                            break;
                        } else {
                            setDirection((byte) 1);
                            break;
                        }
                }
                // Lands 100 units from the target on the side opposite the new facing, so the
                // fighter faces the target: direction -1 puts it at target.originX + 100. If the
                // target's direction is neither -1 nor 1, the current facing is kept.
                setOrigin(target.originX - (direction * 100), target.originY, target.baseY);
                return;
            default:
                return;
        }
    }

    public final void clearSkillCooldowns() {
        for (byte i = 0; i < skillCooldowns.length; i = (byte) (i + 1)) {
            this.skillCooldowns[i] = 0;
        }
    }

    /**
     * The state code goes into weight and drives updateState. States 1 and 5 are refused while
     * weight is 5 (action) or 3 (hit reaction), so neither can cut into those. Every accepted
     * state ends by restarting the frame counters and clearing finished, except a walk that
     * follows a walk, which returns early so its animation keeps running. Codes without a case
     * leave weight alone but still restart the frame counters. skill is read only by state 5.
     */
    public final void setState(byte state, byte dx, byte dy, int skill) {
        switch (state) {
            case 0:
                this.weight = 0;
                this.animation = 0;
                move(dx, dy);
                this.phase = 0;
                // Emptying hitRecords makes registerHit treat later hits as new. The controlled
                // player (actionType 0, layer 0) then rechecks movement input through
                // tryMoveInput.
                this.hitRecords.removeAllElements();
                if (this.actionType == 0 && this.layer == 0) {
                    this.game.gameMap.tryMoveInput(this);
                    break;
                }
                break;
            case 1:
                if (this.weight != 5 && this.weight != 3) {
                    byte previous = this.weight;
                    this.weight = 1;
                    this.animation = 1;
                    move(dx, dy);
                    setDirection(dx);
                    setBounds(this.walkSpeedX, 0, 0, 0, this.walkSpeedY, 0);
                    // Bit 2 halves both velocities after setBounds has loaded the walk speeds:
                    // velocityX 6 becomes 3.
                    if ((this.statusFlags & 2) != 0) {
                        this.velocityX = (short) ((velocityX * 50) / 100);
                        this.velocityY = (short) ((velocityY * 50) / 100);
                    }
                    this.phase = 1;
                    if (previous == 1) {
                        return;
                    }
                } else {
                    return;
                }
                break;
            case 3:
                this.weight = 3;
                this.animation = 3;
                break;
            case 4:
                move(dx, dy);
                this.weight = 4;
                this.animation = 7;
                break;
            case 5:
                if (this.weight != 5 && this.weight != 3) {
                    this.idleTimer = 5;
                    // Resumes at the stored step anchorY of row skill, so repeated presses inside
                    // the idleTimer window move through a combo; idleTimer restarts that window at
                    // 5.
                    loadFrame(skill, anchorY);
                    this.game.gameMap.showSkillName(this);
                    break;
                } else {
                    return;
                }
            case 17:
                this.weight = 17;
                this.animation = 17;
                move(dx, dy);
                break;
            case 25:
                this.weight = 25;
                // States 25 to 27 use three animations per groupId counted from 31: groupId 32
                // uses 13, 14 and 15.
                this.animation = (byte) (((groupId - 31) * 3) + 10);
                break;
            case 26:
                this.weight = 26;
                this.animation = (byte) (((groupId - 31) * 3) + 11);
                break;
            case 27:
                this.weight = 27;
                this.animation = (byte) (((groupId - 31) * 3) + 12);
                break;
        }
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.holdTicks = 0;
        this.finished = false;
    }

    /**
     * Prepares the fighter for a battle. It installs the render tables through setRenderData,
     * keeps the walk speeds and frameData as aiPhaseParams, sets mode 1, frees every popup slot
     * and resets the AI phase. Stats are set separately through setStats or copyStatsFrom.
     */
    public final void setup(byte kind, byte layerId, int id, Image[] images, short[][] frames, short[][] modules, short[][] rects, short[][][] actions, byte[][][] sequences, byte[][][] sequenceTimes, byte[][][] sequenceFlags, short[][] frameData, byte xWalkSpeed, byte yWalkSpeed) {
        setRenderData(kind, layerId, id, images, frames, modules, rects, actions, sequences, sequenceTimes, sequenceFlags);
        this.walkSpeedX = xWalkSpeed;
        this.walkSpeedY = yWalkSpeed;
        this.aiPhaseParams = frameData;
        // popupHeight is 10 plus the distance above the baseline of the first rect's top. A top
        // at -60 gives 70, the popup height used above the sprite.
        this.popupHeight = (short) ((-rects[sequences[0][0][0]][1]) + 10);
        setMode(1);
        // The fighter targets itself until target is changed.
        this.target = this;
        for (int i = 0; i < popups.length; i++) {
            popups[i].life = 0;
        }
        this.aiPhase = 0;
        this.aiPhaseTicks = 0;
    }

    /**
     * Works in int and clamps to 0..maxHp[0] before narrowing to short. With hp 30 of 100, -50
     * gives 0 and +90 gives 100. Only hp[0] changes.
     */
    public final void addHp(int amount) {
        int value = hp[0] + amount;
        int clamped = value < 0 ? 0 : value;
        int result = clamped > maxHp[0] ? maxHp[0] : clamped;
        this.hp[0] = (short) result;
    }

    /**
     * Resolves one incoming hit. power is the attack value before defence, critical adds half
     * again, hitPos is where the hit effects spawn, and attackerLevel is compared with tier.
     * actionType 5 units only lose hp; other units may also get a reaction, a block or reflected
     * damage. The hit effects at the end spawn in every case, even after a block.
     */
    public final void takeHit(SpriteAnimator attacker, short power, boolean critical, int[] hitPos, byte attackerLevel) {
        byte hitType = attacker.hFlip;
        byte hitEffect = attacker.vFlip;
        // lastHitBlocked stays 0 unless the hit is blocked, so it tells whether the last hit was blocked.
        this.lastHitBlocked = 0;
        if (actionType == 5) {
            // Damage is power minus total current defence, raised by half on a critical and then
            // held at 1 or more. Power 50 against defence 20 + 5 gives 25, and 37 when critical,
            // since 25 * 50 / 100 is 12.
            this.damage = (short) (power - (defCur[0] + defCur[1]));
            if (critical) {
                this.damage += (damage * 50) / 100;
            }
            if (damage <= 0) {
                this.damage = 1;
            }
            addHp(-damage);
            showDamageNumber(damage, critical);
            this.hitRecords.removeAllElements();
            if (isDead()) {
                setState((byte) 4, (byte) 0, (byte) 0, 0);
                // For these units the death animation is picked by groupId: groupId 32 gives 25.
                this.animation = (byte) ((groupId - 31) + 24);
            }
        } else {
            switch (hitType) {
                case 0:
                    // Hit types 0, 1, 2, 6 and 7 do not interrupt an action step whose hitArmour
                    // is nonzero, or state 17. Types 3, 4 and 5 always interrupt. Turning toward
                    // the attacker keeps the current facing when both share one x.
                    if ((weight != 5 || hitArmour == 0) && weight != 17) {
                        if (attacker.originX < originX) {
                            this.direction = -1;
                        } else if (attacker.originX > originX) {
                            this.direction = 1;
                        }
                        // Ground flinch: animation 3 from state 3 plus DataTables.randomIndex(2).
                        // Row 0 of the battle table sets the push, and sync 4 returns to idle when
                        // the animation finishes.
                        if (originY == 0) {
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation += DataTables.randomIndex(2);
                            loadHitMotion(0);
                            this.sync = 4;
                            break;
                        } else {
                            // Airborne hits relaunch with row 1 and sync 5, the falling reaction
                            // that updateState turns into a landing.
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(1);
                            this.sync = 5;
                            break;
                        }
                    } else {
                        break;
                    }
                case 1:
                    if ((weight != 5 || hitArmour == 0) && weight != 17) {
                        if (attacker.originX < originX) {
                            this.direction = -1;
                        } else if (attacker.originX > originX) {
                            this.direction = 1;
                        }
                        // Type 1 always launches with row 1, even from the ground.
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(1);
                        this.sync = 5;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if ((weight != 5 || hitArmour == 0) && weight != 17) {
                        if (attacker.originX < originX) {
                            this.direction = -1;
                        } else if (attacker.originX > originX) {
                            this.direction = 1;
                        }
                        // Type 2 launches with row 4.
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(4);
                        this.sync = 5;
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (attacker.originX < originX) {
                        this.direction = -1;
                    } else if (attacker.originX > originX) {
                        this.direction = 1;
                    }
                    // On the ground, type 3 stops in place with sync 4. The overlay from the
                    // attacker's row 3 is spawned only when this fighter is not actionType 0. An
                    // attacker of actionType 4 sources it from its owner, and any other
                    // attacker is cast to Fighter.
                    if (originY == 0) {
                        if (actionType != 0) {
                            if (attacker.actionType == 4) {
                                this.game.gameMap.spawnEffect(attacker.owner, this, attacker.frameEvents[3][0]);
                            } else {
                                this.game.gameMap.spawnEffect((Fighter) attacker, this, attacker.frameEvents[3][0]);
                            }
                        }
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.sync = 4;
                        // move(0, 0) cancels the push so the fighter stays in place.
                        move((byte) 0, (byte) 0);
                        break;
                    } else {
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(1);
                        this.sync = 5;
                        break;
                    }
                case 4:
                    if (attacker.originX < originX) {
                        this.direction = -1;
                    } else if (attacker.originX > originX) {
                        this.direction = 1;
                    }
                    // Type 4 spawns the attacker's row 7 overlay in both branches whatever this
                    // fighter's actionType. On the ground it uses sync 8, which holds until status
                    // bit 64 is clear.
                    if (originY == 0) {
                        if (attacker.actionType == 4) {
                            this.game.gameMap.spawnEffect(attacker.owner, this, attacker.frameEvents[7][0]);
                        } else {
                            this.game.gameMap.spawnEffect((Fighter) attacker, this, attacker.frameEvents[7][0]);
                        }
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.sync = 8;
                        move((byte) 0, (byte) 0);
                        break;
                    } else {
                        if (attacker.actionType == 4) {
                            this.game.gameMap.spawnEffect(attacker.owner, this, attacker.frameEvents[7][0]);
                        } else {
                            this.game.gameMap.spawnEffect((Fighter) attacker, this, attacker.frameEvents[7][0]);
                        }
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(1);
                        this.sync = 5;
                        break;
                    }
                case 5:
                    if (attacker.originX < originX) {
                        this.direction = -1;
                    } else if (attacker.originX > originX) {
                        this.direction = 1;
                    }
                    // Type 5 launches with row 2 and never checks hitArmour.
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    this.animation = 5;
                    loadHitMotion(2);
                    this.sync = 5;
                    break;
                case 6:
                    if ((weight != 5 || hitArmour == 0) && weight != 17) {
                        if (attacker.originX < originX) {
                            this.direction = -1;
                        } else if (attacker.originX > originX) {
                            this.direction = 1;
                        }
                        // Types 6 and 7 launch with rows 5 and 6.
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(5);
                        this.sync = 5;
                        break;
                    } else {
                        break;
                    }
                case 7:
                    if ((weight != 5 || hitArmour == 0) && weight != 17) {
                        if (attacker.originX < originX) {
                            this.direction = -1;
                        } else if (attacker.originX > originX) {
                            this.direction = 1;
                        }
                        setState((byte) 3, (byte) 0, (byte) 0, 0);
                        this.animation = 5;
                        loadHitMotion(6);
                        this.sync = 5;
                        break;
                    } else {
                        break;
                    }
            }
            // A player fighter gets a block chance of 100 while itemMenu.currentErrand is 0. Otherwise the
            // chance comes from this fighter's own total attack when the attacker's frame has tick
            // 0: 180 gives 18, and 400 is capped at 25.
            if (this.game.itemMenu.currentErrand == 0 && actionType == 0) {
                this.blockChance = 100;
            } else {
                if (attacker.tick == 0) {
                    byte chance = (byte) ((atkCur[0] + atkCur[1]) / 10);
                    this.blockChance = chance > 25 ? (byte) 25 : chance;
                } else {
                    this.blockChance = 0;
                }
                if (actionType != 0) {
                    // tier minus attackerLevel is this unit's level lead: 12 adds 100, 7 adds 50,
                    // and 5 or less adds nothing.
                    byte levelGap = (byte) (tier - attackerLevel);
                    if (levelGap > 10) {
                        this.blockChance = (byte) (blockChance + 100);
                    } else if (levelGap > 5) {
                        this.blockChance = (byte) (blockChance + 50);
                    }
                }
            }
            // A block sets lastHitBlocked to 1, shows the block popup and deals no damage. The hit effects
            // below still spawn.
            if (DataTables.randomIndex(100) < blockChance) {
                this.lastHitBlocked = 1;
                for (int i = 0; i < popups.length; i++) {
                    if (popups[i].life <= 0) {
                        MenuItem popup = popups[i];
                        short posX = originX;
                        int posY = baseY - originY - popupHeight;
                        popup.text = null;
                        popup.animId = 1;
                        popup.frame = 0;
                        popup.tick = 0;
                        popup.type = 2;
                        popup.place((byte) 6, (byte) 0, (byte) -3, posX, posY);
                        break;
                    }
                }
            } else {
                // Same damage formula as the actionType 5 path.
                this.damage = (short) (power - (defCur[0] + defCur[1]));
                if (critical) {
                    this.damage += (damage * 50) / 100;
                }
                if (damage <= 0) {
                    this.damage = 1;
                }
                // While a script runs the number still appears, but hp is not lowered.
                if (!this.game.gameMap.scriptRunning) {
                    addHp(-damage);
                }
                showDamageNumber(this.damage, critical);
                if (isDead()) {
                    // A controlled player's death clears comboActive.
                    if (actionType == 0 && layer == 0) {
                        this.game.gameMap.comboActive = false;
                    } else if (actionType == 7 && !this.deathFlashDone) {
                        this.deathFlashDone = true;
                        this.game.flashActive = true;
                        this.game.flashTimer = 0;
                    }
                    // Death clears every status bit and the speed and defence bonuses.
                    this.statusFlags = 0;
                    this.spdCur[1] = 0;
                    this.defCur[1] = 0;
                    if (attacker.originX < originX) {
                        this.direction = -1;
                    } else if (attacker.originX > originX) {
                        this.direction = 1;
                    }
                    // A killing blow always plays a fall reaction, even through the hitArmour or
                    // state 17 guard above. Types 3 and 4 use row 1 here instead of their ground
                    // behaviour. The fall reaches state 4 through sync 6 in updateState.
                    switch (hitType) {
                        case 0:
                        case 3:
                        case 4:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(1);
                            this.sync = 5;
                            break;
                        case 1:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(1);
                            this.sync = 5;
                            break;
                        case 2:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(4);
                            this.sync = 5;
                            break;
                        case 5:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(2);
                            this.sync = 5;
                            break;
                        case 6:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(5);
                            this.sync = 5;
                            break;
                        case 7:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            this.animation = 5;
                            loadHitMotion(6);
                            this.sync = 5;
                            break;
                    }
                }
                // Reflect a fifth of the damage back to the attacker
                if ((statusFlags & 16) != 0) {
                    // Example: damage 37 reflects 7, and damage 3 gives 0, which is raised to 1.
                    this.damage = (short) ((damage * 20) / 100);
                    this.damage = damage <= 0 ? (short) 1 : damage;
                    // Attackers of actionType 0, 6 and 7 are treated as Fighter. Those of
                    // actionType 4 pass the damage to their owner. Any other type takes no
                    // reflection.
                    switch (attacker.actionType) {
                        // The reflected amount is shown above the attacker through showText with
                        // style 10 before its hp drops, and a fatal reflection plays the row 1
                        // fall reaction on the attacker.
                        case 0:
                        case 6:
                        case 7:
                            ((Fighter) attacker).showText(new StringBuffer("反伤").append(damage).toString(), 10);
                            ((Fighter) attacker).addHp(-damage);
                            if (((Fighter) attacker).isDead()) {
                                ((Fighter) attacker).statusFlags = 0;
                                ((Fighter) attacker).spdCur[1] = 0;
                                ((Fighter) attacker).defCur[1] = 0;
                                ((Fighter) attacker).setState((byte) 3, (byte) 0, (byte) 0, 0);
                                ((Fighter) attacker).animation = 5;
                                ((Fighter) attacker).loadHitMotion(1);
                                ((Fighter) attacker).sync = 5;
                            }
                            break;
                        case 4:
                            ((MapObject) attacker).owner.showText(new StringBuffer("反伤").append(damage).toString(), 10);
                            ((MapObject) attacker).owner.addHp(-damage);
                            if (((MapObject) attacker).owner.isDead()) {
                                ((MapObject) attacker).owner.statusFlags = 0;
                                ((MapObject) attacker).owner.spdCur[1] = 0;
                                ((MapObject) attacker).owner.defCur[1] = 0;
                                ((MapObject) attacker).owner.setState((byte) 3, (byte) 0, (byte) 0, 0);
                                ((MapObject) attacker).owner.animation = 5;
                                ((MapObject) attacker).owner.loadHitMotion(1);
                                ((MapObject) attacker).owner.sync = 5;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The attacker's vFlip picks effect kind 0, 1 or 2, and other values spawn none. Kind 4
        // always follows, with its y shifted by DataTables.randomMod(5).
        switch (hitEffect) {
            case 0:
                this.game.gameMap.spawnHitEffect(attacker, 0, hitPos[0], hitPos[1], hitPos[2]);
                break;
            case 1:
                this.game.gameMap.spawnHitEffect(attacker, 1, hitPos[0], hitPos[1], hitPos[2]);
                break;
            case 2:
                this.game.gameMap.spawnHitEffect(attacker, 2, hitPos[0], hitPos[1], hitPos[2]);
                break;
        }
        this.game.gameMap.spawnHitEffect(attacker, 4, hitPos[0], hitPos[1] + DataTables.randomMod(5), hitPos[2]);
    }

    /**
     * Reads stats in the order maxHp, maxMp, spd, agi, atk, def, luk, tier. Both entries of each
     * base array get the value, hp and mp start full, and each Cur array takes the base at index 0
     * and a zero bonus at index 1.
     */
    public final void setStats(short[] stats) {
        this.maxHp[0] = stats[0];
        this.maxMp[0] = stats[1];
        this.spd[0] = stats[2];
        this.agi[0] = stats[3];
        this.atk[0] = stats[4];
        this.def[0] = stats[5];
        this.luk[0] = stats[6];
        this.tier = (byte) stats[7];
        this.maxHp[1] = maxHp[0];
        this.maxMp[1] = maxMp[0];
        this.spd[1] = spd[0];
        this.agi[1] = agi[0];
        this.atk[1] = atk[0];
        this.def[1] = def[0];
        this.luk[1] = luk[0];
        this.hp[0] = maxHp[0];
        this.mp[0] = maxMp[0];
        this.spdCur[0] = spd[0];
        this.agiCur[0] = agi[0];
        this.atkCur[0] = atk[0];
        this.defCur[0] = def[0];
        this.lukCur[0] = luk[0];
        this.hp[1] = 0;
        this.mp[1] = 0;
        this.spdCur[1] = 0;
        this.agiCur[1] = 0;
        this.atkCur[1] = 0;
        this.defCur[1] = 0;
        this.lukCur[1] = 0;
    }

    /**
     * Unlike setState(5), this starts at step 0 of row with no check of the current state and
     * leaves idleTimer alone.
     */
    public final void startAction(int row) {
        loadFrame(row, 0);
        this.game.gameMap.showSkillName(this);
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.holdTicks = 0;
        this.finished = false;
    }

    /**
     * Advances the fighter one tick. It counts down delayTimer, cooldown and skillCooldowns, then
     * runs the handler for the current weight, then the combo window. Last it clears finished, so
     * each finished animation is acted on in one tick only.
     */
    public final void updateState() {
        if (this.delayTimer > 0) {
            this.delayTimer = (short) (this.delayTimer - 1);
            if (this.delayTimer == 0) {
                setMode(0);
            }
        }
        if (this.cooldown > 0) {
            this.cooldown = (byte) (this.cooldown - 1);
        }
        for (int i = 0; i < this.skillCooldowns.length; i++) {
            if (this.skillCooldowns[i] > 0) {
                this.skillCooldowns[i] = (short) (this.skillCooldowns[i] - 1);
            }
        }
        switch (this.weight) {
            case 0:
                // The controlled player is forced into state 17 while comboActive is set and
                // comboPhase is 1, 2 or 3.
                if (actionType == 0 && this.layer == 0) {
                    if (this.game.gameMap.comboActive) {
                        switch (this.game.gameMap.comboPhase) {
                            case 1:
                            case 2:
                            case 3:
                                setState((byte) 17, (byte) 0, (byte) 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 1:
                // Other units keep walking on physics alone. The controlled player walks only
                // while InputState.isPrevDown(61780) holds and an offset is nonzero, and otherwise
                // drops to idle.
                if (actionType != 0 || layer != 0 || (InputState.isPrevDown(61780) && (offsetX != 0 || offsetY != 0))) {
                    updatePhysics();
                } else {
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                }
                break;
            case 3:
                // A nonzero holdTicks freezes the whole reaction, physics included.
                if (this.holdTicks == 0) {
                    updatePhysics();
                    switch (this.sync) {
                        case 4:
                            if (this.finished) {
                                setState((byte) 0, (byte) 0, (byte) 0, 0);
                            }
                            break;
                        case 5:
                            // While falling, the last frame is held by resetting frameTicks. On
                            // touching ground the reaction switches to sync 6 with animation 6 and
                            // battle row 3, and restarts the animation.
                            if (this.frameIndex == frameSequences[this.animation].length - 1) {
                                this.frameTicks = 0;
                            }
                            if (originY == 0) {
                                this.sync = 6;
                                this.animation = 6;
                                loadHitMotion(3);
                                this.frameIndex = 0;
                                this.frameTicks = 0;
                            }
                            break;
                        case 6:
                            // After landing, a dead fighter goes to state 4 and bit 64 keeps it
                            // down in sync 8. Otherwise it stands up, and a player gets cooldown
                            // 10.
                            if (this.finished) {
                                if (isDead()) {
                                    setState((byte) 4, (byte) 0, (byte) 0, 0);
                                } else if ((statusFlags & 64) != 0) {
                                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                                    this.sync = 8;
                                } else {
                                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                                    if (actionType == 0) {
                                        this.cooldown = 10;
                                    }
                                }
                            }
                            break;
                        case 8:
                            if ((statusFlags & 64) == 0) {
                                setState((byte) 0, (byte) 0, (byte) 0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                // Runs once the death animation ends. For a player, a chat line is added with its
                // heroNames entry. If partyDefeated is true the shop menu opens with select(5, 2);
                // otherwise a layer 0 player makes playerUnits[1] the lastAttacker. actionType 6
                // and 7 report through onEnemyDefeated.
                if (this.finished) {
                    setMode(0);
                    if (actionType == 0) {
                        this.game.gameMap.pushChatLine(new StringBuffer().append(this.game.gameMap.heroNames[this.groupId]).append("死亡").toString());
                        if (this.game.gameMap.partyDefeated()) {
                            this.game.shopMenu.enterShop();
                            this.game.shopMenu.select(5, 2);
                        } else if (layer == 0) {
                            this.game.gameMap.lastAttacker = this.game.gameMap.playerUnits[1];
                        }
                    } else if (actionType == 6 || actionType == 7) {
                        this.game.gameMap.onEnemyDefeated(this);
                    }
                }
                break;
            case 5:
                if (this.finished) {
                    // phaseB, from column 9 of the finished step, picks what follows. Continuing
                    // steps call loadFrame with anchorY + 1, so that step must exist in
                    // actionRows. Values without a case leave the fighter in state 5.
                    switch (this.phaseB) {
                        case -1:
                            this.anchorY = 0;
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            break;
                        case 0:
                            // For the controlled player a 0 step ends the action but keeps the
                            // next step in anchorY, so the next setState(5) inside the idleTimer
                            // window goes on with the combo.
                            if (actionType == 0 && layer == 0) {
                                this.anchorY = (byte) (this.anchorY + 1);
                                setState((byte) 0, (byte) 0, (byte) 0, 0);
                            } else if (this.cycle == -1) {
                                setState((byte) 0, (byte) 0, (byte) 0, 0);
                            } else {
                                loadFrame(this.anchorX, this.anchorY + 1);
                            }
                            break;
                        case 1:
                            loadFrame(this.anchorX, this.anchorY + 1);
                            break;
                        case 10:
                            // Cases 10 and 16 clear overlayShown and roleEngaged, reset the step
                            // and strike all enemies. They set every player unit's cooldown to 0,
                            // undoing the 100 that cases 11 and 15 set.
                            this.game.overlayShown = false;
                            this.game.gameMap.roleEngaged = false;
                            this.anchorY = 0;
                            this.game.gameMap.hitAllEnemies(this);
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            for (int i = 0; i < this.game.gameMap.playerUnits.length; i++) {
                                this.game.gameMap.playerUnits[i].cooldown = 0;
                            }
                            break;
                        case 11:
                            this.game.showOverlay(0);
                            this.game.gameMap.setReady(this.groupId);
                            loadFrame(this.anchorX, this.anchorY + 1);
                            for (int i = 0; i < this.game.gameMap.playerUnits.length; i++) {
                                this.game.gameMap.playerUnits[i].cooldown = 100;
                            }
                            break;
                        case 12:
                            loadFrame(this.anchorX, this.anchorY + 1);
                            this.game.camera.setShake((byte) 1, (byte) 4, (byte) 6);
                            break;
                        case 13:
                            this.anchorY = 0;
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            break;
                        case 14:
                            this.anchorY = 0;
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            break;
                        case 15:
                            this.game.showOverlay(1808127);
                            this.game.gameMap.setReady(this.groupId);
                            loadFrame(this.anchorX, this.anchorY + 1);
                            for (int i = 0; i < this.game.gameMap.playerUnits.length; i++) {
                                this.game.gameMap.playerUnits[i].cooldown = 100;
                            }
                            break;
                        case 16:
                            this.game.overlayShown = false;
                            this.game.gameMap.roleEngaged = false;
                            this.anchorY = 0;
                            this.game.gameMap.strikeAllEnemies(this);
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            for (int i = 0; i < this.game.gameMap.playerUnits.length; i++) {
                                this.game.gameMap.playerUnits[i].cooldown = 0;
                            }
                            break;
                        case 20:
                            this.animating = true;
                            loadFrame(this.anchorX, this.anchorY + 1);
                            break;
                        case 21:
                            loadFrame(this.anchorX, this.anchorY + 1);
                            break;
                        case 30:
                            loadFrame(this.anchorX, this.anchorY + 1);
                            this.game.camera.setShake((byte) 2, (byte) 8, (byte) 4);
                            break;
                        case 31:
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            this.game.gameMap.spawnAllyAt(this, (byte) 31);
                            break;
                        case 32:
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            this.game.gameMap.spawnAllyAt(this, (byte) 32);
                            break;
                        case 33:
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                            this.game.gameMap.spawnAllyAt(this, (byte) 33);
                            break;
                        case 40:
                            setDirection((byte) (-this.direction));
                            loadFrame(this.anchorX, this.anchorY + 1);
                            break;
                    }
                }
                // Checked after the switch, because the step may have ended. Hits and frame events
                // use the current row and step, which may be the one loadFrame has just loaded.
                if (this.weight == 5) {
                    this.game.gameMap.checkHits(this);
                    applySkill(actionRows[anchorX][anchorY][0]);
                }
                if (this.holdTicks == 0) {
                    updatePhysics();
                }
                break;
            case 25:
                if (this.finished) {
                    setState((byte) 26, (byte) 0, (byte) 0, 0);
                    // frameTicks is set to column 1 of frame 0 minus 10, since setState has just
                    // reset frameIndex: a value of 30 gives 20.
                    this.frameTicks = (byte) (frameSequences[this.animation][this.frameIndex][1] - 10);
                }
                break;
            case 26:
                if (this.finished) {
                    setState((byte) 27, (byte) 0, (byte) 0, 0);
                }
                break;
            case 27:
                // States 26 and 27 alternate while nothing else changes the state, and each tick
                // in 27 passes row groupId - 30 to applySkill: row 2 for groupId 32.
                applySkill((byte) ((groupId - 31) + 1));
                if (this.finished) {
                    setState((byte) 26, (byte) 0, (byte) 0, 0);
                }
                break;
            default:
                break;
        }
        // Outside actions the controlled player's idleTimer runs down, and at 0 anchorY returns to
        // the first combo step.
        if (actionType == 0 && layer == 0 && weight != 5 && idleTimer > 0) {
            this.idleTimer = (byte) (idleTimer - 1);
            if (idleTimer == 0) {
                this.anchorY = 0;
            }
        }
        this.finished = false;
    }

    /**
     * Same clamping as addHp, against maxMp[0].
     */
    public final void addMp(int amount) {
        int value = mp[0] + amount;
        int clamped = value < 0 ? 0 : value;
        int result = clamped > maxMp[0] ? maxMp[0] : clamped;
        this.mp[0] = (short) result;
    }

    // Returns true while the given hit record may still deal damage to this fighter
    public final boolean registerHit(byte[] record) {
        // Records match on bytes 0 and 1, bytes 2 and 3 tell whether two matching records are the
        // same, and byte 4 counts the hits left. A new pair stores the record array itself and
        // spends one hit. A matching entry with equal bytes 2 and 3 spends from the stored entry.
        // Different bytes 2 and 3 replace the entry without spending. Example: byte 4 of 2 allows
        // two hits, then the third returns false with the count held at 0.
        byte[] found = null;
        int i = 0;
        while (true) {
            if (i >= hitRecords.size()) {
                break;
            }
            byte[] entry = (byte[]) hitRecords.elementAt(i);
            if (entry[0] == record[0] && entry[1] == record[1]) {
                found = entry;
                break;
            }
            i++;
        }
        if (found == null) {
            hitRecords.addElement(record);
            record[4] = (byte) (record[4] - 1);
            if (record[4] < 0) {
                record[4] = 0;
                return false;
            }
            return true;
        } else if (found[2] == record[2] && found[3] == record[3]) {
            found[4] = (byte) (found[4] - 1);
            if (found[4] < 0) {
                found[4] = 0;
                return false;
            }
            return true;
        } else {
            hitRecords.setElementAt(record, i);
            return true;
        }
    }

    /**
     * tick chooses the stat: 0 uses total speed and 1 total agility, while other values scale
     * whatever clipHeight already holds. The value is scaled by clipWidth as a percentage, then
     * DataTables.randomMod(6) is added: speed 50 with clipWidth 120 gives 60 plus that. delay
     * comes from pickDrop(extra), and paused is set when DataTables.randomIndex(100) falls below
     * total luck.
     */
    public final void prepareAttack() {
        switch (this.tick) {
            case 0:
                this.clipHeight = (short) (this.spdCur[0] + this.spdCur[1]);
                break;
            case 1:
                this.clipHeight = (short) (this.agiCur[0] + this.agiCur[1]);
                break;
        }
        this.clipHeight = (short) ((clipHeight * clipWidth) / 100);
        this.clipHeight += DataTables.randomMod(6);
        this.delay = this.game.gameMap.pickDrop(extra);
        if (DataTables.randomIndex(100) < this.lukCur[0] + this.lukCur[1]) {
            this.paused = true;
        } else {
            this.paused = false;
        }
    }

    /**
     * Takes the source's arrays by reference, not as copies, so hp, mp and stat changes made
     * through either object are seen by both. luk comes from source.luck.
     */
    public final void copyStatsFrom(PlayerSprite source) {
        this.maxHp = source.maxHp;
        this.hp = source.hp;
        this.maxMp = source.maxMp;
        this.mp = source.mp;
        this.spd = source.spd;
        this.spdCur = source.spdCur;
        this.agi = source.agi;
        this.agiCur = source.agiCur;
        this.atk = source.atk;
        this.atkCur = source.atkCur;
        this.def = source.def;
        this.defCur = source.defCur;
        this.luk = source.luck;
        this.lukCur = source.lukCur;
    }

    /**
     * Puts text in the first free popup as type 0 with the given style, and does nothing when all
     * five slots are busy.
     */
    public final void showText(String text, int style) {
        byte slot = 0;
        while (true) {
            if (slot < popups.length) {
                if (popups[slot].life <= 0) {
                    MenuItem popup = popups[slot];
                    short posX = originX;
                    int posY = baseY - originY - popupHeight;
                    popup.text = text;
                    popup.type = 0;
                    popup.place((byte) style, (byte) 0, (byte) -1, posX, posY);
                    // Keep consecutive texts at least 24 pixels apart
                    if (slot > 0 && popups[slot].posY - popups[slot - 1].posY < 24) {
                        // Only the slot just before is moved. A new popup at 100 with the previous
                        // one at 110 moves the previous one to 76.
                        popups[slot - 1].posY = (short) (popups[slot].posY - 24);
                    }
                    return;
                } else {
                    slot = (byte) (slot + 1);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Each effect sets its bit and takes its duration from buffDurations at the same index. A dead
     * fighter instead loses all flags.
     */
    public final void applyBuff(byte effect) {
        if (isDead()) {
            this.statusFlags = 0;
            return;
        }
        switch (effect) {
            // -1 stands for no effect and changes nothing.
            case -1:
                return;
            case 0:
                this.statusFlags = (short) (statusFlags | (1 << effect));
                this.buffTimers[effect] = game.gameMap.buffDurations[effect];
                return;
            case 1:
                this.statusFlags = (short) (statusFlags | (1 << effect));
                this.buffTimers[effect] = game.gameMap.buffDurations[effect];
                // Only a fighter that is walking now is slowed at once; a later walk is slowed by
                // setState while bit 2 is set.
                if ((statusFlags & 2) != 0 && weight == 1) {
                    this.velocityX = (short) ((velocityX * 50) / 100);
                    this.velocityY = (short) ((velocityY * 50) / 100);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                this.statusFlags = (short) (statusFlags | (1 << effect));
                this.buffTimers[effect] = game.gameMap.buffDurations[effect];
                return;
            case 6:
                this.statusFlags = (short) (statusFlags | (1 << effect));
                this.buffTimers[effect] = game.gameMap.buffDurations[effect];
                this.aiPhase = 7;
                this.aiPhaseTicks = 0;
                return;
            case 7:
                // For a player, effect 7 acts as effect 1: it sets bit 2 and buffTimers[1]. Other
                // units get bit 128 only on the ground, where they are stopped with move(0, 0) and
                // enter AI phase 7; in the air the effect is ignored.
                if (actionType == 0) {
                    this.statusFlags = (short) (statusFlags | 2);
                    this.buffTimers[1] = game.gameMap.buffDurations[1];
                    if ((statusFlags & 2) != 0 && weight == 1) {
                        this.velocityX = (short) ((velocityX * 50) / 100);
                        this.velocityY = (short) ((velocityY * 50) / 100);
                        return;
                    }
                    return;
                } else if (originY == 0) {
                    this.statusFlags = (short) (statusFlags | (1 << effect));
                    this.buffTimers[effect] = game.gameMap.buffDurations[effect];
                    move((byte) 0, (byte) 0);
                    this.aiPhase = 7;
                    this.aiPhaseTicks = 0;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    public final boolean isDead() {
        return hp[0] <= 0;
    }

    /**
     * Runs the status timers for one tick. Each set bit counts down its buffTimers entry, and
     * reaching 0 clears the bit with XOR, which acts as a clear because the bit is known to be
     * set.
     */
    public final void updateBuffs() {
        if ((statusFlags & 1) != 0) {
            // Damage lands on ticks where the timer is a multiple of 10, before the decrement: 1%
            // of maxHp, at least 1. A timer of 30 hits at 30, 20 and 10, three times in all, and
            // maxHp 250 loses 2 each time.
            if (buffTimers[0] % 10 == 0) {
                this.damage = (short) (maxHp[0] / 100);
                this.damage = damage <= 0 ? (short) 1 : damage;
                addHp(-damage);
                showDamageNumber(damage, false);
                if (isDead()) {
                    this.statusFlags = 0;
                    this.spdCur[1] = 0;
                    // A fatal tick plays the same fall reaction as a killing blow.
                    this.defCur[1] = 0;
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    this.animation = 5;
                    loadHitMotion(1);
                    this.sync = 5;
                }
            }
            this.buffTimers[0] = (short) (buffTimers[0] - 1);
            if (buffTimers[0] == 0) {
                this.statusFlags = (short) (statusFlags ^ 1);
            }
        }
        if ((statusFlags & 2) != 0) {
            this.buffTimers[1] = (short) (buffTimers[1] - 1);
            if (buffTimers[1] == 0) {
                this.statusFlags = (short) (statusFlags ^ 2);
                // A walk in progress gets its full walk speed back when the slow ends.
                if (weight == 1) {
                    setBounds(walkSpeedX, 0, 0, 0, walkSpeedY, 0);
                }
            }
        }
        if ((statusFlags & 4) != 0) {
            this.buffTimers[2] = (short) (buffTimers[2] - 1);
            if (buffTimers[2] == 0) {
                this.statusFlags = (short) (statusFlags ^ 4);
                // When bit 4 ends, movement input is rechecked through tryMoveInput.
                this.game.gameMap.tryMoveInput(this);
            }
        }
        if ((statusFlags & 8) != 0) {
            this.buffTimers[3] = (short) (buffTimers[3] - 1);
            if (buffTimers[3] == 0) {
                // When bit 8 ends, the speed and defence bonuses are removed.
                this.spdCur[1] = 0;
                this.defCur[1] = 0;
                this.statusFlags = (short) (statusFlags ^ 8);
            }
        }
        if ((statusFlags & 16) != 0) {
            this.buffTimers[4] = (short) (buffTimers[4] - 1);
            if (buffTimers[4] == 0) {
                this.statusFlags = (short) (statusFlags ^ 16);
            }
        }
        if ((statusFlags & 32) != 0) {
            this.buffTimers[5] = (short) (buffTimers[5] - 1);
            if (buffTimers[5] == 0) {
                this.statusFlags = (short) (statusFlags ^ 32);
            }
        }
        // Bits 64 and 128 pin aiPhaseTicks at 0 on every update, and reset aiPhase on expiry.
        if ((statusFlags & 64) != 0) {
            this.aiPhaseTicks = 0;
            this.buffTimers[6] = (short) (buffTimers[6] - 1);
            if (buffTimers[6] == 0) {
                this.statusFlags = (short) (statusFlags ^ 64);
                this.aiPhase = 0;
            }
        }
        if ((statusFlags & 128) != 0) {
            this.aiPhaseTicks = 0;
            this.buffTimers[7] = (short) (buffTimers[7] - 1);
            if (buffTimers[7] == 0) {
                this.statusFlags = (short) (statusFlags ^ 128);
                this.aiPhase = 0;
            }
        }
    }
}
