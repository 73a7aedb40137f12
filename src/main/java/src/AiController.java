/*
 * Decides what computer-controlled fighters and wandering map actors do on each tick, and spends
 * items from the shared item bag. updateAi and chooseAction run the same phase machine on a
 * Fighter: aiPhase selects the behavior, and aiPhaseTicks counts ticks against the first entry of
 * aiPhaseParams[aiPhase]. Phase 0 picks a target and rolls the next phase, and every other phase
 * returns to 0 through resetCounters when its tick budget ends or its goal is met. updateMonster
 * runs a separate three-state machine on PlayerActor.aiState, driven by monsterStateTable. The
 * fields target, stateParams and rollValue are rewritten by each call and read by the private
 * helpers, so those helpers only make sense inside the call that set them.
 */
package src;

public final class AiController {
    /**
     * Every method reaches the battle scene (gameMap), the stage bounds (stage.stageRects) and the
     * item menu through this canvas.
     */
    GameCanvas game;
    /**
     * Bag slot found for the current item in useItems, or -1 when the id is not in the bag. The
     * (byte) cast keeps -1 as -1.
     */
    private byte slotIndex;
    /**
     * Position in the itemIds list that useItems is trying. Because it is a field, it still holds
     * the index just past the last tried item once the call returns.
     */
    private byte itemIndex;
    /**
     * itemUseResult is the last value read from itemMenu.useResult, or -1 when no listed id was
     * found; useItems treats 0 as success. useItems sets the two cooldowns to 10 when no HP or MP
     * item could be used.
     */
    byte itemUseResult, hpItemCooldown, mpItemCooldown;
    /**
     * Last roll from rollRandom. Callers ignore the return value and read this field, so each new
     * rollRandom call replaces the value that every later comparison in the same branch sees.
     */
    private int rollValue;
    /**
     * Rows are indexed by actor.aiState. In row 0, [0] is the chance to start wandering, [2]/[3] are
     * the up/down weights and [4]/[5] the left/right weights. In row 2, [0] is the number of ticks
     * to keep moving.
     */
    private byte[][] monsterStateTable = new byte[][]{new byte[]{80, 20, 45, 45, 45, 45}, new byte[]{10}, new byte[]{10}, new byte[]{10}};
    byte[][] itemChoices = new byte[][]{new byte[]{3, 4, 5, 6, 7}, new byte[]{2, 1, 0, 7, 6}, new byte[]{5, 4, 3, 7, 6}, new byte[]{0, 1, 2, 6, 7}};
    /**
     * Cached at the start of updateAi and chooseAction and re-read after phase 0 picks a new
     * target. The movement helpers read it, so they only work during those calls.
     */
    private Fighter target;
    /**
     * The row aiPhaseParams[aiPhase] taken at entry. While phase 0 changes aiPhase it stays the
     * phase-0 row, so the new phase's row is first read on the next tick.
     */
    private short[] stateParams;

    public AiController(GameCanvas canvas) {
        this.game = canvas;
    }

    /**
     * The effect check reads anchorX and anchorY after startAction, so it depends on the
     * values startAction leaves behind.
     */
    private void stepUnit(Fighter fighter, short actionRow) {
        fighter.startAction(actionRow);
        // Only an effect of type 0 with a positive anchorX and a zero anchorY passes anchorX to
        // consumeSkillMp for this fighter's layer and group. Any other outcome of startAction
        // charges nothing here.
        if (fighter.actionType == 0 && fighter.anchorX > 0 && fighter.anchorY == 0) {
            this.game.gameMap.consumeSkillMp(fighter.layer, fighter.groupId, fighter.anchorX);
        }
    }

    /**
     * Runs phases 1 to 6. stateParams[0] is the tick budget, [1] the action row fired, [2] the
     * closest and [3] the farthest horizontal distance allowed, [4] the vertical tolerance, and
     * [5] the value stored in skillCooldowns[aiPhase - 1]. The action fires only when all three
     * distance checks pass.
     */
    private void chaseTarget(Fighter fighter, short[] stateParams) {
        // With no target the action fires at once, the cooldown is still set and the phase ends.
        if (this.target == null) {
            this.stepUnit(fighter, stateParams[1]);
            fighter.skillCooldowns[fighter.aiPhase - 1] = stateParams[5];
            AiController.resetCounters(fighter);
        } else if (fighter.aiPhaseTicks < stateParams[0]) {
            // The vertical gap is checked before horizontal spacing, so a fighter already in range
            // on x keeps changing rows until it is within stateParams[4].
            if (Math.abs(fighter.baseY - this.target.baseY) > stateParams[4]) {
                this.alignToTargetY(fighter);
                this.faceTargetX(fighter);
            } else if (Math.abs(fighter.originX - this.target.originX) < stateParams[2]) {
                if (fighter.weight != 1) {
                    fighter.setState((byte)1, (byte)0, (byte)0, 0);
                }
                if (this.target.originX >= this.game.stage.stageRects[0][0] + stateParams[2]) {
                    if (this.target.originX > this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2] - stateParams[2]) {
                        fighter.move((byte)-1, (byte)0);
                    } else if (fighter.originX < this.target.originX) {
                        fighter.move((byte)-1, (byte)0);
                    } else {
                        fighter.move((byte)1, (byte)0);
                    }
                } else {
                    fighter.move((byte)1, (byte)0);
                }
                this.faceTargetX(fighter);
            } else if (Math.abs(fighter.originX - this.target.originX) > stateParams[3]) {
                this.alignToTargetX(fighter);
                this.faceTargetX(fighter);
            } else {
                this.faceTargetX(fighter);
                this.stepUnit(fighter, stateParams[1]);
                fighter.skillCooldowns[fighter.aiPhase - 1] = stateParams[5];
                // Firing ends the phase. The aiPhaseTicks++ below then leaves aiPhaseTicks at 1 with aiPhase
                // 0.
                AiController.resetCounters(fighter);
            }
            fighter.aiPhaseTicks++;
        } else {
            AiController.resetCounters(fighter);
        }
    }

    /**
     * Returns a map actor to state 0 with its step counter cleared. Both callers set the action to
     * 0 first.
     */
    private static void resetMonsterState(PlayerActor actor) {
        actor.aiState = 0;
        actor.stateSteps = 0;
    }

    /**
     * Vertical counterpart of the too-close step in chaseTarget, used by phase 12 when the fighter
     * is level with the target. It moves away from the target on y, unless the target is within
     * stateParams[2] of the top or bottom edge; in that case it moves away from that edge.
     */
    private void backOffY(Fighter fighter, short[] stateParams) {
        if (fighter.weight != 1) {
            fighter.setState((byte)1, (byte)0, (byte)0, 0);
        }
        // stageRects[0] is used as left, top, width and height: [0][0] + [0][2] is the right edge
        // and [0][1] + [0][3] is the bottom edge.
        if (this.target.baseY >= this.game.stage.stageRects[0][1] + stateParams[2]) {
            // With top 0, height 160 and stateParams[2] 30, a target at baseY 10 sends the fighter
            // down, a target at 150 sends it up, and a target at 80 with the fighter at 70 sends
            // it up.
            if (this.target.baseY > this.game.stage.stageRects[0][1] + this.game.stage.stageRects[0][3] - stateParams[2]) {
                fighter.move((byte)0, (byte)-1);
                return;
            }
            if (fighter.baseY < this.target.baseY) {
                fighter.move((byte)0, (byte)-1);
                return;
            }
        }
        fighter.move((byte)0, (byte)1);
    }

    /**
     * Points a map actor at heroes[0] on both axes. It only calls setDirection and sets direction,
     * and moves nothing itself.
     */
    private void approachLeader(PlayerActor actor) {
        // Horizontal tracking compares posX while vertical tracking compares baseY. direction is set
        // alongside the horizontal direction in the same way as in the wandering code.
        if (actor.posX < this.game.gameMap.heroes[0].posX) {
            actor.setDirection((byte)1, actor.facingY);
            actor.direction = 3;
        } else if (actor.posX > this.game.gameMap.heroes[0].posX) {
            actor.setDirection((byte)-1, actor.facingY);
            actor.direction = 2;
        } else {
            // Same column as the leader: the horizontal component becomes 0 and direction keeps
            // its previous value.
            actor.setDirection((byte)0, actor.facingY);
        }
        if (actor.baseY < this.game.gameMap.heroes[0].baseY) {
            actor.setDirection(actor.dirX, (byte)1);
        } else if (actor.baseY > this.game.gameMap.heroes[0].baseY) {
            actor.setDirection(actor.dirX, (byte)-1);
        } else {
            actor.setDirection(actor.dirX, (byte)0);
        }
    }

    /**
     * With aiPhase back at 0, the next tick makes a new decision.
     */
    private static void resetCounters(Fighter fighter) {
        fighter.aiPhase = 0;
        fighter.aiPhaseTicks = 0;
    }

    /**
     * When both originX values are equal the difference is 0, so the fighter faces -1.
     */
    private void faceTargetX(Fighter fighter) {
        fighter.setDirection((byte)(this.target.originX - fighter.originX > 0 ? 1 : -1));
    }

    /**
     * Takes one vertical move toward the target's baseY, or a zero move when already level.
     * setState(1, ...) is called only when weight is not already 1.
     */
    private void alignToTargetY(Fighter fighter) {
        if (fighter.weight != 1) {
            fighter.setState((byte)1, (byte)0, (byte)0, 0);
        }
        if (fighter.baseY < this.target.baseY) {
            fighter.move((byte)0, (byte)1);
        } else if (fighter.baseY > this.target.baseY) {
            fighter.move((byte)0, (byte)-1);
        } else {
            fighter.move((byte)0, (byte)0);
        }
    }

    /**
     * Draws from DataTables.randomIndex(100) and keeps the result in rollValue. The thresholds in
     * aiPhaseParams and monsterStateTable are compared against it as chances out of 100.
     */
    private int rollRandom() {
        this.rollValue = DataTables.randomIndex(100);
        return this.rollValue;
    }

    /**
     * Horizontal twin of alignToTargetY, comparing originX instead of baseY.
     */
    private void alignToTargetX(Fighter fighter) {
        if (fighter.weight != 1) {
            fighter.setState((byte)1, (byte)0, (byte)0, 0);
        }
        if (fighter.originX < this.target.originX) {
            fighter.move((byte)1, (byte)0);
        } else if (fighter.originX > this.target.originX) {
            fighter.move((byte)-1, (byte)0);
        } else {
            fighter.move((byte)0, (byte)0);
        }
    }


    /**
     * Tries itemIds in order and applies the first one that itemMenu.useItem reports as 0 to the
     * target's layer; fighter only supplies the user's name and the popup position. When none
     * succeeds, kind 0 or 1 posts a fixed notice and sets the matching cooldown. An empty itemIds
     * list skips the loop and goes straight to that failure path, because itemUseResult starts at
     * -1.
     */
    public final void useItems(Fighter fighter, Fighter target, byte[] itemIds, int kind) {
        this.itemUseResult = -1;
        itemIndex = 0;
        String message = "";
        // A 0 result ends the search, so later ids are never tried once one item works.
        while (this.itemUseResult != 0 && itemIndex < itemIds.length) {
            ItemMenu itemMenu = this.game.itemMenu;
            byte itemId = itemIds[itemIndex];
            int slot = -1;
            byte i = 0;
            // Linear search for the first bag slot whose [0] entry equals the id. The >= 0 test
            // means a negative id is never found.
            while (i < itemMenu.itemBag.length) {
                if (itemMenu.itemBag[i][0] >= 0 && itemMenu.itemBag[i][0] == itemId) {
                    slot = i;
                    break;
                }
                ++i;
            }
            this.slotIndex = (byte)slot;
            // An id missing from the bag leaves itemUseResult as it was, and the loop moves on to
            // the next id.
            if (this.slotIndex >= 0) {
                this.game.itemMenu.useItem(this.slotIndex, target.layer);
                this.itemUseResult = this.game.itemMenu.useResult;
                if (this.itemUseResult == 0) {
                    // show the used item's effect above the user
                    BattleScene scene = this.game.gameMap;
                    scene.itemPopupActive = true;
                    scene.itemPopupId = (short)itemIds[itemIndex];
                    scene.itemPopupX = fighter.originX;
                    scene.itemPopupY = (short)(fighter.baseY - fighter.originY - fighter.popupHeight);
                    scene.itemPopupTarget = target.layer;
                    scene.itemPopupPhase = 0;
                    // The chat line joins the user's name from heroNames[groupId], fixed text and
                    // the item's first name entry. When the target is on another layer, the
                    // target's name and a fixed connector are added.
                    String usedText = "\u4f7f\u7528\u4e86" + this.game.itemMenu.itemNames[itemIds[itemIndex]][0];
                    message = fighter.layer == target.layer ? this.game.gameMap.heroNames[fighter.groupId] + usedText : this.game.gameMap.heroNames[fighter.groupId] + "\u5bf9" + this.game.gameMap.heroNames[target.groupId] + usedText;
                    this.game.gameMap.pushChatLine(message);
                }
            }
            ++itemIndex;
        }
        // Reached when no id was found or the last tried item returned a non-zero result.
        if (this.itemUseResult != 0) {
            // Kind 0 sets hpItemCooldown and kind 1 sets mpItemCooldown. Any other kind sets
            // neither.
            switch (kind) {
                case 0: {
                    message = "\u6ca1\u6709\u6062\u590d\u751f\u547d\u9053\u5177";
                    this.hpItemCooldown = 10;
                    break;
                }
                case 1: {
                    message = "\u6ca1\u6709\u6062\u590d\u6cd5\u529b\u9053\u5177";
                    this.mpItemCooldown = 10;
                    break;
                }
            }
            this.game.gameMap.pushChatLine(message);
        }
    }


    /**
     * Only weight 0 or 1 runs the AI. Any other value leaves the fighter untouched this tick.
     */
    public final void updateAi(Fighter fighter) {
        if (fighter.weight == 0 || fighter.weight == 1) {
            this.target = fighter.target;
            // aiPhase indexes aiPhaseParams and selects the case, so it must stay within the rows
            // the fighter defines.
            this.stateParams = fighter.aiPhaseParams[fighter.aiPhase];
            switch (fighter.aiPhase) {
                case 0: {
                    // The first roll is drawn before the target is chosen and decides the behavior
                    // band below. The random target pick uses its own draw through
                    // DataTables.randomIndex and does not change rollValue.
                    this.rollRandom();
                    // Collects the indexes of playerUnits whose mode is 1. candidates is sized for
                    // all units, but only the first count entries are filled.
                    byte[] candidates = new byte[fighter.game.gameMap.playerUnits.length];
                    byte count = 0;
                    byte i = 0;
                    while (i < fighter.game.gameMap.playerUnits.length) {
                        if (fighter.game.gameMap.playerUnits[i].mode == 1) {
                            candidates[count] = i;
                            ++count;
                        }
                        i = (byte)(i + 1);
                    }
                    if (count == 0) {
                        fighter.target = null;
                    } else {
                        // Status flag 0x20 forces unit 1 as the target whenever that unit has mode
                        // 1. Otherwise a random candidate is drawn.
                        byte pick = (fighter.statusFlags & 0x20) != 0 && fighter.game.gameMap.playerUnits[1].mode == 1 ? 1 : candidates[DataTables.randomIndex(count)];
                        fighter.target = fighter.game.gameMap.playerUnits[pick];
                    }
                    // target is re-read because target was just replaced.
                    this.target = fighter.target;
                    // With no unit in mode 1 the fighter idles in phase 7, then tries again when
                    // that phase ends.
                    if (fighter.target == null) {
                        fighter.aiPhase = 7;
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    // The phase-0 row splits the roll into bands: [0] skill, [1] idle, [2] align,
                    // [3] no change, and the rest crossing. With 30, 20, 20, 10: rolls 0–29 pick a
                    // skill, 30–49 idle, 50–69 align, 70–79 leave aiPhase at 0 for another
                    // decision next tick, and 80–99 cross.
                    if (this.rollValue < this.stateParams[0]) {
                        this.rollRandom();
                        // Skill weights stateParams[5..10] are cumulative. With 30, 30, 40, rolls
                        // 0–29 give phase 1, 30–59 phase 2 and 60–99 phase 3. The weights must
                        // cover every roll so that aiPhase is 1..6 before skillCooldowns is
                        // indexed with aiPhase - 1.
                        if (this.rollValue < this.stateParams[5]) {
                            fighter.aiPhase = 1;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6]) {
                            fighter.aiPhase = 2;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7]) {
                            fighter.aiPhase = 3;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8]) {
                            fighter.aiPhase = 4;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8] + this.stateParams[9]) {
                            fighter.aiPhase = 5;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8] + this.stateParams[9] + this.stateParams[10]) {
                            fighter.aiPhase = 6;
                        }
                        // A skill that is still cooling down falls back to phase 1. Phase 1's own
                        // cooldown is not checked.
                        if (fighter.skillCooldowns[fighter.aiPhase - 1] > 0) {
                            fighter.aiPhase = 1;
                        }
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue < this.stateParams[0] + this.stateParams[1]) {
                        fighter.aiPhase = 7;
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue < this.stateParams[0] + this.stateParams[1] + this.stateParams[2]) {
                        this.rollRandom();
                        // A third roll against [11] picks x-first alignment (phase 8) or y-first
                        // alignment (phase 9).
                        if (this.rollValue < this.stateParams[11]) {
                            fighter.aiPhase = 8;
                        } else {
                            fighter.aiPhase = 9;
                        }
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue >= this.stateParams[0] + this.stateParams[1] + this.stateParams[2] + this.stateParams[3]) {
                        fighter.aiPhase = 12;
                        fighter.aiPhaseTicks = 0;
                        // The fighter crosses to the far side of the target only when the target
                        // has at least aiPhaseParams[12][1] of room toward that edge. Otherwise the
                        // counters reset and the next tick decides again.
                        if (fighter.originX > this.target.originX && this.target.originX > this.game.stage.stageRects[0][0] + fighter.aiPhaseParams[12][1]) {
                            fighter.runsNegative = true;
                            break;
                        }
                        if (fighter.originX <= this.target.originX && this.target.originX < this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2] - fighter.aiPhaseParams[12][1]) {
                            fighter.runsNegative = false;
                            break;
                        }
                        AiController.resetCounters(fighter);
                    }
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: {
                    // All skill phases share one routine. The phase number only selects the params
                    // row and the cooldown slot.
                    this.chaseTarget(fighter, this.stateParams);
                    break;
                }
                case 7: {
                    // Idle phase: setState(0, ...) is called unless weight is already 0. With
                    // stateParams[0] 10, ticks 0 to 9 count up and the eleventh call returns the
                    // fighter to phase 0.
                    if (fighter.weight != 0) {
                        fighter.setState((byte)0, (byte)0, (byte)0, 0);
                    }
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 8: {
                    // X-first alignment: close the horizontal gap to within stateParams[1], then
                    // the vertical gap to within stateParams[2]. Once both fit, the fighter stops
                    // and the phase ends before its budget.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (Math.abs(fighter.originX - this.target.originX) > this.stateParams[1]) {
                            this.alignToTargetX(fighter);
                            this.faceTargetX(fighter);
                        } else if (Math.abs(fighter.baseY - this.target.baseY) > this.stateParams[2]) {
                            this.alignToTargetY(fighter);
                        } else {
                            fighter.setState((byte)0, (byte)0, (byte)0, 0);
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 9: {
                    // Same as phase 8 with the axis order swapped: the vertical gap first, then
                    // the horizontal one.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (Math.abs(fighter.baseY - this.target.baseY) > this.stateParams[2]) {
                            this.alignToTargetY(fighter);
                        } else if (Math.abs(fighter.originX - this.target.originX) > this.stateParams[1]) {
                            this.alignToTargetX(fighter);
                            this.faceTargetX(fighter);
                        } else {
                            fighter.setState((byte)0, (byte)0, (byte)0, 0);
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 10: {
                    // Horizontal run toward the edge chosen by runsNegative. Reaching that edge
                    // switches to phase 11 and picks the vertical direction: down when the fighter
                    // is above the target, up otherwise.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (fighter.weight != 1) {
                            fighter.setState((byte)1, (byte)0, (byte)0, 0);
                        }
                        if (fighter.runsNegative) {
                            fighter.move((byte)-1, (byte)0);
                            fighter.setDirection((byte)-1);
                            // The switch fires only when originX equals the edge exactly, which means
                            // move must stop right on it. Otherwise the run lasts until the
                            // stateParams[0] budget ends.
                            if (fighter.originX == this.game.stage.stageRects[0][0]) {
                                // aiPhaseTicks is not reset on the switch, so the run keeps
                                // counting against the new phase's stateParams[0] from the next
                                // tick.
                                fighter.aiPhase = 11;
                                if (fighter.baseY < this.target.baseY) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)0, (byte)1);
                                } else {
                                    fighter.move((byte)-1, (byte)-1);
                                    fighter.runsNegative = true;
                                }
                            }
                        } else if (!fighter.runsNegative) {
                            fighter.move((byte)1, (byte)0);
                            fighter.setDirection((byte)1);
                            if (fighter.originX == this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]) {
                                fighter.aiPhase = 11;
                                if (fighter.baseY < this.target.baseY) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)0, (byte)1);
                                } else {
                                    fighter.move((byte)-1, (byte)-1);
                                    fighter.runsNegative = true;
                                }
                            }
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 11: {
                    // Vertical run, up when runsNegative is set and down otherwise. An exact hit
                    // on the top or bottom edge turns it back into phase 10, running right when
                    // the fighter is left of the target and left otherwise.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (fighter.weight != 1) {
                            fighter.setState((byte)1, (byte)0, (byte)0, 0);
                        }
                        if (fighter.runsNegative) {
                            fighter.move((byte)0, (byte)-1);
                            if (fighter.baseY == this.game.stage.stageRects[0][1]) {
                                fighter.aiPhase = 10;
                                if (fighter.originX < this.target.originX) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)1, (byte)0);
                                    fighter.setDirection((byte)1);
                                } else {
                                    fighter.runsNegative = true;
                                    fighter.move((byte)-1, (byte)0);
                                    fighter.setDirection((byte)-1);
                                }
                            }
                        } else if (!fighter.runsNegative) {
                            fighter.move((byte)0, (byte)1);
                            if (fighter.baseY == this.game.stage.stageRects[0][1] + this.game.stage.stageRects[0][3]) {
                                fighter.aiPhase = 10;
                                if (fighter.originX < this.target.originX) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)1, (byte)0);
                                    fighter.setDirection((byte)1);
                                } else {
                                    fighter.runsNegative = true;
                                    fighter.move((byte)-1, (byte)0);
                                    fighter.setDirection((byte)-1);
                                }
                            }
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 12: {
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        // When the fighter is level with the target within stateParams[2], it
                        // first gains vertical separation. After that it slides to stateParams[1]
                        // past the target on the side given by runsNegative, and it stops at the stage
                        // edge.
                        if (Math.abs(fighter.baseY - this.target.baseY) < this.stateParams[2]) {
                            this.backOffY(fighter, this.stateParams);
                        } else if (fighter.originX < this.target.originX + this.stateParams[1] && !fighter.runsNegative && fighter.originX < this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]) {
                            if (fighter.weight != 1) {
                                fighter.setState((byte)1, (byte)0, (byte)0, 0);
                            }
                            fighter.move((byte)1, (byte)0);
                            this.faceTargetX(fighter);
                        } else if (fighter.originX > this.target.originX - this.stateParams[1] && fighter.runsNegative && fighter.originX > this.game.stage.stageRects[0][0]) {
                            if (fighter.weight != 1) {
                                fighter.setState((byte)1, (byte)0, (byte)0, 0);
                            }
                            fighter.move((byte)-1, (byte)0);
                            this.faceTargetX(fighter);
                        } else {
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
            }
        }
    }

    /**
     * Per-tick behavior of a map actor. monsterStateTable rows are indexed by aiState: state 0 may
     * start a random wander, state 2 counts the wander down, and state 3 follows heroes[0] while
     * hitsPlayer holds. One roll is drawn on every call, even when the chase branch ignores it.
     */
    public final void updateMonster(PlayerActor actor) {
        this.rollRandom();
        // Contact with the player overrides every state except 3. The setup (action 1, speed 4 and
        // 4, cleared steps) therefore runs once on entry instead of on every tick of the chase.
        if (actor.aiState != 3 && actor.hitsPlayer()) {
            actor.aiState = 3;
            actor.stateSteps = 0;
            actor.setAction((byte)1, (byte)0, (byte)0);
            actor.setSpeed(4, 4);
            this.approachLeader(actor);
        } else {
            switch (actor.aiState) {
                case 0: {
                    // With row 0's value 80, a roll of 0–79 starts a wander and a roll of 80–99
                    // leaves the actor still for this tick.
                    if (this.rollValue < this.monsterStateTable[actor.aiState][0]) {
                        actor.setAction((byte)1, (byte)0, (byte)0);
                        this.rollRandom();
                        // Each axis gets its own roll. With weights 45 and 45, rolls 0–44 set up
                        // (-1), 45–89 set down (1), and 90–99 keep the stored component.
                        if (this.rollValue < this.monsterStateTable[actor.aiState][2]) {
                            actor.setDirection(actor.dirX, (byte)-1);
                        } else if (this.rollValue < this.monsterStateTable[actor.aiState][2] + this.monsterStateTable[actor.aiState][3]) {
                            actor.setDirection(actor.dirX, (byte)1);
                        }
                        this.rollRandom();
                        // Left also sets direction 2 and right sets direction 3, the same values
                        // approachLeader uses.
                        if (this.rollValue < this.monsterStateTable[actor.aiState][4]) {
                            actor.setDirection((byte)-1, actor.facingY);
                            actor.direction = 2;
                        } else if (this.rollValue < this.monsterStateTable[actor.aiState][4] + this.monsterStateTable[actor.aiState][5]) {
                            actor.setDirection((byte)1, actor.facingY);
                            actor.direction = 3;
                        }
                        // The state becomes 2 even when both axis rolls left the direction
                        // unchanged. Row 2 of the table is first read on the next call.
                        actor.aiState = 2;
                        break;
                    }
                    break;
                }
                case 2: {
                    // In state 2, stateSteps is the tick counter, and resetMonsterState clears it
                    // together with aiState.
                    if (actor.stateSteps < this.monsterStateTable[actor.aiState][0]) {
                        actor.stateSteps++;
                        break;
                    }
                    // With row 2's value 10, steps 0 to 9 count up, and the eleventh call in state
                    // 2 stops the actor and returns it to state 0.
                    actor.setAction((byte)0, (byte)0, (byte)0);
                    AiController.resetMonsterState(actor);
                    break;
                }
                case 3: {
                    // The chase continues while hitsPlayer holds. Once contact is lost the actor
                    // stops and returns to state 0.
                    if (actor.hitsPlayer()) {
                        this.approachLeader(actor);
                        break;
                    }
                    actor.setAction((byte)0, (byte)0, (byte)0);
                    AiController.resetMonsterState(actor);
                    break;
                }
            }
        }
    }

    /**
     * Same phase machine as updateAi, with three differences in phase 0. groupId 1, 2 and 3 may
     * pick a support skill first, and the target is the nearest living unit among enemyUnits and
     * bossUnits. The random skill choice also checks learning and cost, and the fourth band leads
     * to the edge runs of phases 10 and 11.
     */
    public final void chooseAction(Fighter fighter) {
        if (fighter.weight == 0 || fighter.weight == 1) {
            this.target = fighter.target;
            this.stateParams = fighter.aiPhaseParams[fighter.aiPhase];
            switch (fighter.aiPhase) {
                case 0: {
                    // role-specific support skills take priority over the random choice
                    switch (fighter.groupId) {
                        // Group 1 checks in order: phase 4 aimed at playerUnits[0] while that unit
                        // has mode 0, phase 5 when anyHpBelow(30), then phase 2 or phase 3. Each
                        // check needs the skill learned and skillCooldowns[phase - 1] at 0. A
                        // failed cost check puts that slot on a cooldown of 50 and leaves aiPhase
                        // at 0.
                        case 1: {
                            if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[4][1] - 1) && fighter.skillCooldowns[3] == 0 && this.game.gameMap.playerUnits[0].mode == 0) {
                                // hasLearnedSkill gets aiPhaseParams[n][1] - 1, while checkSkillCost gets
                                // aiPhaseParams[n][1] itself.
                                if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[4][1])) {
                                    fighter.target = this.game.gameMap.playerUnits[0];
                                    fighter.aiPhase = 4;
                                    fighter.aiPhaseTicks = 0;
                                } else {
                                    fighter.skillCooldowns[3] = 50;
                                }
                            } else if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[5][1] - 1) && fighter.skillCooldowns[4] == 0 && this.game.gameMap.anyHpBelow(30)) {
                                if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[5][1])) {
                                    fighter.target = null;
                                    fighter.aiPhase = 5;
                                    fighter.aiPhaseTicks = 0;
                                } else {
                                    fighter.skillCooldowns[4] = 50;
                                }
                            } else {
                                // Phase 2 is chosen on anyHpBelow(60), or else when a living unit
                                // carries status bit 1, 2 or 4. Phase 3 is tried only when
                                // castSecondSkill stayed false, which includes phase 2 being
                                // unlearned or cooling down.
                                boolean castSecondSkill = false;
                                if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[2][1] - 1) && fighter.skillCooldowns[1] == 0) {
                                    castSecondSkill = this.game.gameMap.anyHpBelow(60);
                                    if (!castSecondSkill) {
                                        BattleScene scene = this.game.gameMap;
                                        int i = 0;
                                        while (i < scene.playerUnits.length) {
                                            // a living unit carrying any of the first three status flags
                                            if (scene.playerUnits[i].hp[0] > 0 && ((scene.playerUnits[i].statusFlags & 1) != 0 || (scene.playerUnits[i].statusFlags & 2) != 0 || (scene.playerUnits[i].statusFlags & 4) != 0)) {
                                                castSecondSkill = true;
                                                break;
                                            }
                                            ++i;
                                        }
                                    }
                                }
                                if (castSecondSkill) {
                                    if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[2][1])) {
                                        fighter.target = null;
                                        fighter.aiPhase = 2;
                                        fighter.aiPhaseTicks = 0;
                                    } else {
                                        fighter.skillCooldowns[1] = 50;
                                    }
                                } else if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[3][1] - 1) && fighter.skillCooldowns[2] == 0) {
                                    if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[3][1])) {
                                        fighter.target = null;
                                        fighter.aiPhase = 3;
                                        fighter.aiPhaseTicks = 0;
                                    } else {
                                        fighter.skillCooldowns[2] = 50;
                                    }
                                }
                            }
                            break;
                        }
                        // Group 2 tries phase 2 and then phase 4, with no condition on the battle,
                        // only learning, cooldown and cost.
                        case 2: {
                            if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[2][1] - 1) && fighter.skillCooldowns[1] == 0) {
                                if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[2][1])) {
                                    fighter.target = null;
                                    fighter.aiPhase = 2;
                                    fighter.aiPhaseTicks = 0;
                                } else {
                                    fighter.skillCooldowns[1] = 50;
                                }
                            } else if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[4][1] - 1) && fighter.skillCooldowns[3] == 0) {
                                if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[4][1])) {
                                    fighter.target = null;
                                    fighter.aiPhase = 4;
                                    fighter.aiPhaseTicks = 0;
                                } else {
                                    fighter.skillCooldowns[3] = 50;
                                }
                            }
                            break;
                        }
                        // Group 3 uses phase 4 when any living unit's mp is below 70 percent of
                        // maxMp, with integer division: mp 139 of 200 gives 13900 / 200 = 69,
                        // which counts.
                        case 3: {
                            if (this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[4][1] - 1) && fighter.skillCooldowns[3] == 0) {
                                boolean found = false;
                                BattleScene scene = this.game.gameMap;
                                int i = 0;
                                while (true) {
                                    if (i >= scene.playerUnits.length) {
                                        break;
                                    }
                                    if (scene.playerUnits[i].hp[0] > 0 && scene.playerUnits[i].mp[0] * 100 / scene.playerUnits[i].maxMp[0] < 70) {
                                        found = true;
                                        break;
                                    }
                                    ++i;
                                }
                                if (found) {
                                    if (this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[4][1])) {
                                        fighter.target = null;
                                        fighter.aiPhase = 4;
                                    } else {
                                        fighter.skillCooldowns[3] = 50;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // A role branch that already chose a phase skips the random choice. A failed
                    // cost check leaves aiPhase at 0, so the random choice still runs this tick.
                    if (fighter.aiPhase != 0) break;
                    this.rollRandom();
                    fighter.target = null;
                    int bestIndex = -1;
                    int bestDistance = 10000000;
                    int i = 0;
                    while (i < fighter.game.gameMap.enemyUnits.length) {
                        // Nearness is judged on originX alone; baseY plays no part.
                        if (!fighter.game.gameMap.enemyUnits[i].isDead()) {
                            int distance = Math.abs(fighter.originX - fighter.game.gameMap.enemyUnits[i].originX);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                bestIndex = i;
                            }
                        }
                        ++i;
                    }
                    int bestGroup = 0;
                    i = 0;
                    // Bosses are scanned after enemies with a strict <, so on a tie the enemy
                    // stays chosen. bestGroup records which array bestIndex refers to.
                    while (i < fighter.game.gameMap.bossUnits.length) {
                        if (!fighter.game.gameMap.bossUnits[i].isDead()) {
                            int distance = Math.abs(fighter.originX - fighter.game.gameMap.bossUnits[i].originX);
                            if (distance < bestDistance) {
                                bestGroup = 1;
                                bestDistance = distance;
                                bestIndex = i;
                            }
                        }
                        ++i;
                    }
                    if (bestIndex >= 0) {
                        switch (bestGroup) {
                            case 0: {
                                fighter.target = fighter.game.gameMap.enemyUnits[bestIndex];
                                break;
                            }
                            case 1: {
                                fighter.target = fighter.game.gameMap.bossUnits[bestIndex];
                                break;
                            }
                        }
                    }
                    this.target = fighter.target;
                    // With no living enemy or boss, the fighter idles in phase 7.
                    if (fighter.target == null) {
                        fighter.aiPhase = 7;
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue < this.stateParams[0]) {
                        this.rollRandom();
                        if (this.rollValue < this.stateParams[5]) {
                            fighter.aiPhase = 1;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6]) {
                            fighter.aiPhase = 2;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7]) {
                            fighter.aiPhase = 3;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8]) {
                            fighter.aiPhase = 4;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8] + this.stateParams[9]) {
                            fighter.aiPhase = 5;
                        } else if (this.rollValue < this.stateParams[5] + this.stateParams[6] + this.stateParams[7] + this.stateParams[8] + this.stateParams[9] + this.stateParams[10]) {
                            fighter.aiPhase = 6;
                        }
                        // Besides the cooldown, a phase whose aiPhaseParams[phase][1] is positive
                        // needs its learned skill and its cost to pass. Otherwise the fighter falls
                        // back to phase 1, which gets none of these checks.
                        if (fighter.skillCooldowns[fighter.aiPhase - 1] > 0 || fighter.aiPhaseParams[fighter.aiPhase][1] > 0 && (!this.game.gameMap.hasLearnedSkill(fighter.groupId, fighter.aiPhaseParams[fighter.aiPhase][1] - 1) || !this.game.gameMap.checkSkillCost(fighter.layer, fighter.groupId, fighter.aiPhaseParams[fighter.aiPhase][1]))) {
                            fighter.aiPhase = 1;
                        }
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    // The bands follow updateAi's phase-0 row, except that [3] now leads to an
                    // edge run instead of no change.
                    if (this.rollValue < this.stateParams[0] + this.stateParams[1]) {
                        fighter.aiPhase = 7;
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue < this.stateParams[0] + this.stateParams[1] + this.stateParams[2]) {
                        this.rollRandom();
                        if (this.rollValue < this.stateParams[11]) {
                            fighter.aiPhase = 8;
                        } else {
                            fighter.aiPhase = 9;
                        }
                        fighter.aiPhaseTicks = 0;
                        break;
                    }
                    if (this.rollValue < this.stateParams[0] + this.stateParams[1] + this.stateParams[2] + this.stateParams[3]) {
                        // A second roll against [12] picks the horizontal run of phase 10 or the
                        // vertical run of phase 11. With [12] 50, rolls 0–49 run horizontally and
                        // 50–99 vertically.
                        this.rollRandom();
                        if (this.rollValue < this.stateParams[12]) {
                            fighter.aiPhase = 10;
                            // The run heads away from the target. A fighter left of the target
                            // gets runsNegative set and runs toward the left edge.
                            if (fighter.originX < this.target.originX) {
                                fighter.runsNegative = true;
                                break;
                            }
                            fighter.runsNegative = false;
                            break;
                        }
                        fighter.aiPhase = 11;
                        // In phase 11, runsNegative means moving up (decreasing baseY), so a fighter
                        // above the target runs toward the top edge.
                        if (fighter.baseY < this.target.baseY) {
                            fighter.runsNegative = true;
                            break;
                        }
                        fighter.runsNegative = false;
                        break;
                    }
                    // The remaining rolls choose crossing. With weights 30, 20, 20, 10 that is
                    // 80–99, because 70–79 went to the edge runs.
                    fighter.aiPhase = 12;
                    // Same room check as in updateAi. Without room the counters reset, and the
                    // aiPhaseTicks is cleared either way.
                    if (fighter.originX > this.target.originX && this.target.originX > this.game.stage.stageRects[0][0] + fighter.aiPhaseParams[12][1]) {
                        fighter.runsNegative = true;
                    } else if (fighter.originX <= this.target.originX && this.target.originX < this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2] - fighter.aiPhaseParams[12][1]) {
                        fighter.runsNegative = false;
                    } else {
                        AiController.resetCounters(fighter);
                    }
                    fighter.aiPhaseTicks = 0;
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: {
                    // Here a skill phase may also come from a role branch with fighter.target set
                    // to null or to playerUnits[0]. chaseTarget then fires at once, or moves
                    // toward that unit.
                    this.chaseTarget(fighter, this.stateParams);
                    break;
                }
                case 7: {
                    // Idle also follows a failed target search. The decision after it repeats the
                    // whole role check and nearest-target search.
                    if (fighter.weight != 0) {
                        fighter.setState((byte)0, (byte)0, (byte)0, 0);
                    }
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 8: {
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (Math.abs(fighter.originX - this.target.originX) > this.stateParams[1]) {
                            this.alignToTargetX(fighter);
                            this.faceTargetX(fighter);
                        } else if (Math.abs(fighter.baseY - this.target.baseY) > this.stateParams[2]) {
                            this.alignToTargetY(fighter);
                        } else {
                            fighter.setState((byte)0, (byte)0, (byte)0, 0);
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 9: {
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (Math.abs(fighter.baseY - this.target.baseY) > this.stateParams[2]) {
                            this.alignToTargetY(fighter);
                        } else if (Math.abs(fighter.originX - this.target.originX) > this.stateParams[1]) {
                            this.alignToTargetX(fighter);
                            this.faceTargetX(fighter);
                        } else {
                            fighter.setState((byte)0, (byte)0, (byte)0, 0);
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 10: {
                    // This run was started by phase 0 with runsNegative pointing away from the
                    // target. It can alternate with phase 11 until the tick budget ends.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (fighter.weight != 1) {
                            fighter.setState((byte)1, (byte)0, (byte)0, 0);
                        }
                        if (fighter.runsNegative) {
                            fighter.move((byte)-1, (byte)0);
                            fighter.setDirection((byte)-1);
                            if (fighter.originX == this.game.stage.stageRects[0][0]) {
                                fighter.aiPhase = 11;
                                if (fighter.baseY < this.target.baseY) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)0, (byte)1);
                                } else {
                                    // At an edge, a fighter that is level with or below the target
                                    // gets runsNegative set, so phase 11 runs up next.
                                    fighter.move((byte)-1, (byte)-1);
                                    fighter.runsNegative = true;
                                }
                            }
                        } else if (!fighter.runsNegative) {
                            fighter.move((byte)1, (byte)0);
                            fighter.setDirection((byte)1);
                            if (fighter.originX == this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]) {
                                fighter.aiPhase = 11;
                                if (fighter.baseY < this.target.baseY) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)0, (byte)1);
                                } else {
                                    fighter.move((byte)-1, (byte)-1);
                                    fighter.runsNegative = true;
                                }
                            }
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 11: {
                    // When reached from phase 0, phase 11 starts away from the target on y. At the
                    // top or bottom edge it turns into a horizontal run toward the target's side.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (fighter.weight != 1) {
                            fighter.setState((byte)1, (byte)0, (byte)0, 0);
                        }
                        if (fighter.runsNegative) {
                            fighter.move((byte)0, (byte)-1);
                            if (fighter.baseY == this.game.stage.stageRects[0][1]) {
                                fighter.aiPhase = 10;
                                if (fighter.originX < this.target.originX) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)1, (byte)0);
                                    fighter.setDirection((byte)1);
                                } else {
                                    fighter.runsNegative = true;
                                    fighter.move((byte)-1, (byte)0);
                                    fighter.setDirection((byte)-1);
                                }
                            }
                        } else if (!fighter.runsNegative) {
                            fighter.move((byte)0, (byte)1);
                            if (fighter.baseY == this.game.stage.stageRects[0][1] + this.game.stage.stageRects[0][3]) {
                                fighter.aiPhase = 10;
                                if (fighter.originX < this.target.originX) {
                                    fighter.runsNegative = false;
                                    fighter.move((byte)1, (byte)0);
                                    fighter.setDirection((byte)1);
                                } else {
                                    fighter.runsNegative = true;
                                    fighter.move((byte)-1, (byte)0);
                                    fighter.setDirection((byte)-1);
                                }
                            }
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
                case 12: {
                    // runsNegative was set in phase 0 by the same room check as in updateAi, so
                    // the slide ends on the far side of the target. With the fighter at 200, the
                    // target at 120 and stateParams[1] 50, the fighter moves left until originX is
                    // 70 or less.
                    if (fighter.aiPhaseTicks < this.stateParams[0]) {
                        if (Math.abs(fighter.baseY - this.target.baseY) < this.stateParams[2]) {
                            this.backOffY(fighter, this.stateParams);
                        } else if (fighter.originX < this.target.originX + this.stateParams[1] && !fighter.runsNegative && fighter.originX < this.game.stage.stageRects[0][0] + this.game.stage.stageRects[0][2]) {
                            if (fighter.weight != 1) {
                                fighter.setState((byte)1, (byte)0, (byte)0, 0);
                            }
                            fighter.move((byte)1, (byte)0);
                            this.faceTargetX(fighter);
                        } else if (fighter.originX > this.target.originX - this.stateParams[1] && fighter.runsNegative && fighter.originX > this.game.stage.stageRects[0][0]) {
                            if (fighter.weight != 1) {
                                fighter.setState((byte)1, (byte)0, (byte)0, 0);
                            }
                            fighter.move((byte)-1, (byte)0);
                            this.faceTargetX(fighter);
                        } else {
                            AiController.resetCounters(fighter);
                        }
                        fighter.aiPhaseTicks++;
                        break;
                    }
                    AiController.resetCounters(fighter);
                    break;
                }
            }
        }
    }
}
