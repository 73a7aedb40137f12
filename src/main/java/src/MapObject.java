/*
 * A map effect object whose behaviour is driven by rows of actionRows. setState either plays a
 * plain animation (kind 0) or loads an effect row through loadTile (kind 5). loadTile sets motion,
 * hit data and display flags from the row, then applies an immediate effect to target chosen by
 * phaseB. updateEffect runs once per tick: it counts down stateTimer, follows target, chains to
 * other rows when the animation finishes, moves and optionally clamps the object to the stage,
 * removes it by behaviorFlags rules, and fires hit checks and frame events. prepareAttack turns
 * owner's stats into the hit value and critical flag.
 */
package src;

import javax.microedition.lcdui.Image;

public final class MapObject extends SpriteAnimator {

	/**
	 * Bit 3 of followFlagA makes updateEffect copy target's direction and originX each tick. Bit 3
	 * of followFlagB does the same for originY, and bit 3 of followFlagC for baseY.
	 */
	byte followFlagA;
	byte followFlagB;
	byte followFlagC;
	/**
	 * Bits used by updateEffect: 0x01 removes the object 50 units past the camera view, 0x02 when
	 * originY is 0, 0x04 once cycle leaves -1, 0x08 when owner's weight is not 5, and 0x10 past
	 * the stage's vertical bounds. 0x20 clamps the position to stageRects[0].
	 */
	private byte behaviorFlags;
	/**
	 * Counts down once per updateEffect while positive, and expiry ends or advances the effect.
	 * Phase 22 also re-picks its wander direction whenever it is a multiple of 10.
	 */
	private byte stateTimer;
	/**
	 * The speed and accel fields hold magnitudes for setBounds; dirX and dirY carry the signs
	 * passed to move.
	 */
	private short speedX;
	private short accelX;
	private short liftSpeed;
	private short liftAccel;
	private byte dirX;
	private byte dirY;
	private short speedY;
	private short accelY;

	public MapObject(GameCanvas gameCanvas) {
		super(gameCanvas);
	}
	
	/**
	 * Loads row [effectIndex][step] of actionRows as this object's effect. Signed speeds become a
	 * magnitude plus a sign. Only the horizontal sign is multiplied by the facing direction. For
	 * example, a stored speedX of -3 with direction -1 gives speedX 3 and dirX 1.
	 */
	private void loadTile(int effectIndex, int step) {
		int amount;
		// weight 5 routes updateEffect into its row-driven branch; setState kind 0 uses weight 0
		// instead.
		phase = 12;
		weight = 5;
		anchorX = (byte) effectIndex;
		anchorY = (byte) step;
		animation = actionRows[anchorX][anchorY][1];
		speedX = actionRows[anchorX][anchorY][2];
		accelX = actionRows[anchorX][anchorY][3];
		liftSpeed = actionRows[anchorX][anchorY][4];
		liftAccel = actionRows[anchorX][anchorY][5];
		speedY = actionRows[anchorX][anchorY][6];
		accelY = actionRows[anchorX][anchorY][7];
		if(speedX < 0){
			dirX = -1;
			speedX = (short)(-speedX);
		}else if(speedX > 0){
			dirX = 1;
		}else{
			dirX = 0;
		}
		// Only horizontal motion is mirrored by facing; vertical direction stays as stored.
		dirX *= direction;
		if(speedY < 0){
			dirY = -1;
			speedY = (short)(-speedY);
		}else if(speedY > 0){
			dirY = 1;
		}else{
			dirY = 0;
		}
		setBounds(speedX, accelX, liftSpeed, liftAccel, speedY, accelY);
		move(dirX, dirY);
		hitRange = actionRows[anchorX][anchorY][8];
		phaseB = actionRows[anchorX][anchorY][9];
		hFlip = actionRows[anchorX][anchorY][10];
		vFlip = actionRows[anchorX][anchorY][11];
		frameCode = actionRows[anchorX][anchorY][12];
		// Stored as a percentage times 10. A row value of 15 gives 150, which prepareAttack
		// applies as 150% of the owner's stat.
		clipWidth = (short)(actionRows[anchorX][anchorY][13] * 10);
		extra = actionRows[anchorX][anchorY][14];
		tick = actionRows[anchorX][anchorY][15];
		// Reset to -1 so behaviour bit 0x04 waits for cycle to change again in the new row.
		cycle = -1;
		switch(phaseB){
		case 9:
			// These cases return after the row is already loaded, so only the effect on target
			// is skipped.
			if (target.isDead()) return;
			target.applyBuff((byte)1);
			break;
		case 10:
			if (target.isDead()) return;
			// 2% of base max HP, at least 1. With maxHp 40, 80/100 is 0, so 1 is healed.
			amount = (short)((target.maxHp[0] << 1) / 100);
			amount = (amount <= 0)?1:amount;
			target.showText("生命+" + amount, 10);
			target.addHp((short)amount);
			break;
		case 11:
			if (target.isDead()) return;
			// Keeps only bits 3 to 14 of statusFlags, clearing the three lowest flags before
			// healing 20%.
			target.statusFlags &= 32760;
			amount = (short)(target.maxHp[0] * 20 / 100);
			amount = (amount > 0)?amount:1;
			target.showText("生命+" + amount, 10);
			target.addHp((short)amount);
			break;
		case 12:
			if (target.isDead()) return;
			amount = (short)(target.maxHp[0] * 50 / 100);
			amount = (amount > 0)?amount:1;
			target.showText("生命+" + amount, 10);
			target.addHp((short)amount);
			break;
		case 13:
			// Revive has no isDead check. It puts target back into mode 1, restores 30% HP and MP,
			// and sets a cooldown of 10.
			target.showText("复活", 10);
			target.setMode(1);
			target.setState((byte)0, (byte)0, (byte)0, 0);
			amount = target.maxHp[0] * 30 / 100;
			target.addHp((short)amount);
			amount = target.maxMp[0] * 30 / 100;
			target.addMp((short)amount);
			target.cooldown = 10;
			game.gameMap.announceRevive(target.groupId);
			if (target.actionType == 0 && target.layer == 0)game.gameMap.lastAttacker = target;
			break;
		case 14:
			if (target.isDead()) return;
			target.showText("攻升", 10);
			target.applyBuff((byte)3);
			// Slot 1 holds a bonus on top of base slot 0; prepareAttack adds both. A base of 57
			// gives a bonus of 5.
			target.spdCur[1] = (short)(target.spdCur[0] * 10 / 100);
			target.agiCur[1] = (short)(target.agiCur[0] * 10 / 100);
			target.defCur[1] = (short)(target.defCur[0] * 10 / 100);
			break;
		case 16:
			if (target.isDead()) return;
			amount = (short)(target.maxMp[0] * 15 / 100);
			amount = (amount > 0)?amount:1;
			target.showText("法力+" + amount, 10);
			target.addMp((short)amount);
			break;
		case 17:
			if (target.isDead()) return;
			target.applyBuff((byte)6);
			break;
		case 18:
			target.applyBuff((byte)4);
			break;
		case 20:
			if (target.isDead()) return;
			target.applyBuff((byte)5);
			target.target = game.gameMap.playerUnits[1];
			break;
		case 22:
			// Wander step for phase 22: it only changes direction on ticks where stateTimer is a
			// multiple of 10, and facing follows the horizontal offset.
			if ((stateTimer % 10) != 0) return;
			offsetX = (byte)(DataTables.randomIndex(3) - 1);
			offsetY = (byte)(DataTables.randomIndex(3) - 1);
			direction = offsetX;
			break;
		}
	}

	public final void updateEffect() {
		int i;
		// On expiry, phase 22 jumps two rows ahead, phase 23 one row ahead, and any other phase
		// removes the object. The method then returns, so nothing moves that tick.
		if (stateTimer > 0 && --stateTimer == 0) {
			switch (phaseB) {
			case 22:
				loadTile(anchorX, anchorY + 2);
				// The animation is restarted so the newly loaded row plays from its first frame.
				frameIndex = 0;
	    		frameTicks = 0;
	    		finished = false;
				break;
			case 23:
				loadTile(anchorX, anchorY + 1);
				frameIndex = 0;
	    		frameTicks = 0;
	    		finished = false;
				break;
			default:
				setMode(0);
				break;
			}
			return;
		}
		//跟随目标
		if((followFlagA & (1 << 3)) != 0){
			setDirection(target.direction);
		    setOrigin(target.originX, originY, baseY);
		}
		if((followFlagB & (1 << 3)) != 0){
		    setOrigin(originX, target.originY, baseY);
		    switch (phaseB) {
		    case 20:
		    	// For phase 20, target's upward velocity is added so the effect rises with it.
		    	originY += target.velocityUp;
		    	break;
		    }
		}
		if((followFlagC & (1 << 3)) != 0){
		    setOrigin(originX, originY, target.baseY);
		}
		switch(weight){
		case 0:
			// A plain animation removes itself once it has played through.
			if(finished) setMode(0);
			break;
		case 5:
			if (finished) {
				// Chaining on finish: phase 0 loops through the rows, wrapping to row 0. Phases 1
				// and 9 step forward, 23 steps back, and -1 and 10 to 16 remove the object.
				switch(phaseB){
				case -1:
					setMode(0);
					break;
				case 0:
					anchorY = (anchorY < actionRows[anchorX].length - 1)?(byte)(anchorY + 1):0;
					loadTile(anchorX, anchorY);
					break;
				case 1:
					loadTile(anchorX, anchorY + 1);
					break;
				case 9:
					loadTile(anchorX, anchorY + 1);
					break;
				case 10:
					setMode(0);
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 16:
					setMode(0);
					break;
				case 23:
					loadTile(anchorX, anchorY - 1);
					break;
				}
			}
			//移动
			if (offsetX != 0) {	
				// The offset (-1, 0 or 1) scales the current velocity, and the velocity then grows
				// by its acceleration. With 0x20 set, x is clamped to [x, x + width] of
				// stageRects[0].
				originX += offsetX * velocityX;
				velocityX += accelerationX;
				if ((behaviorFlags & 0x20) != 0) {
					originX = (originX > (game.stage.stageRects[0][0] + game.stage.stageRects[0][2]))?(short)(game.stage.stageRects[0][0] + game.stage.stageRects[0][2]):originX;
					originX = (originX < game.stage.stageRects[0][0])?game.stage.stageRects[0][0]:originX;
				}
			}		
			if (offsetY != 0) {
				baseY += offsetY * velocityY;
				velocityY += accelerationY;
				if ((behaviorFlags & 0x20) != 0) {
					baseY = (baseY > (game.stage.stageRects[0][1] + game.stage.stageRects[0][3]))?(short)(game.stage.stageRects[0][1] + game.stage.stageRects[0][3]):baseY;
					baseY = (baseY < game.stage.stageRects[0][1])?game.stage.stageRects[0][1]:baseY;
				}
			}
			originY += velocityUp;
			// Negative acceleration slows the object to a stop but never reverses it.
			if (accelerationX < 0) velocityX = (velocityX < 0)?0:velocityX;
			velocityUp += accelerationUp;
			// Falling below ground pins the object at height 0 and stops all vertical motion.
			if (velocityUp < 0 && originY < 0) {
				originY = 0;
				velocityUp = 0;
				accelerationUp = 0;
			}
			if ((behaviorFlags & 0x01) != 0) {
				if (velocityX > 0 && originX > game.camera.anchorX + game.camera.activeW + 50) setMode(0);
				else if (velocityX < 0 && originX < game.camera.anchorX - 50) setMode(0);
			}
			if ((behaviorFlags & 0x02) != 0 && originY == 0) setMode(0);
			if ((behaviorFlags & 0x10) != 0) {
				if (velocityY > 0 && baseY > game.stage.stageRects[0][1] + game.stage.stageRects[0][3]) setMode(0);
				else if (velocityY < 0 && baseY < game.stage.stageRects[0][1]) setMode(0);
			}
			if (mode == 1) {
				if (weight == 5) {
					// Only an active row-driven effect checks hits and fires events.
					game.gameMap.checkHits(this);
					// Column 0 picks the event set, and a negative value means none. An event
					// fires on the first tick of the frame given in its column 2, and type 0
					// spawns a skill effect.
					byte eventSet = actionRows[anchorX][anchorY][0];
					if (eventSet >= 0) {
						for (i = 0; i < frameEvents[eventSet].length; i++) {
							if(frameTicks == 0 && frameEvents[eventSet][i][2] == frameIndex)
							switch (frameEvents[eventSet][i][0]) {
							case 0:
								game.gameMap.spawnSkillEffect(this, frameEvents[eventSet][i]);
								break;
							default:
								break;
							}
						}
					}
					if(cycle != -1 && (behaviorFlags & 0x04) != 0)setMode(0);
				}
				if((behaviorFlags & 0x08) != 0 && owner.weight != 5)setMode(0);
				// Buffs end as soon as the matching stateFlags bit of target is cleared.
				switch(phaseB){
				case 9:
					if((target.statusFlags & (1 << 1)) == 0) setMode(0);
					break;
				case 17:
					if((target.statusFlags & (1 << 6)) == 0) setMode(0);
					break;
				case 18:
					if((target.statusFlags & (1 << 4)) == 0) setMode(0);
					break;
				case 19:
					if((target.statusFlags & (1 << 7)) == 0) setMode(0);
					break;
				case 20:
					if((target.statusFlags & (1 << 5)) == 0) setMode(0);
					break;
				case 22:
					// Phase 22 advances to its next row as soon as faceTarget succeeds. Otherwise
					// it re-picks its wander direction every 10 timer ticks; with stateTimer at 0,
					// this happens every tick.
					if (game.gameMap.faceTarget(this, hitRange)) {loadTile(anchorX, anchorY + 1);
						frameIndex = 0;
			    		frameTicks = 0;
			    		finished = false;break;}
					if ((stateTimer % 10) != 0) break;
					offsetX = (byte)(DataTables.randomIndex(3) - 1);
					offsetY = (byte)(DataTables.randomIndex(3) - 1);
					direction = offsetX;
					break;
				case 24://在边界内往返移动
					// Bounces only when exactly on an edge, which the 0x20 clamping makes
					// possible.
					if (offsetX == 1 && originX == (game.stage.stageRects[0][0] + game.stage.stageRects[0][2]))offsetX = -1;
					else if (offsetX == -1 && originX == game.stage.stageRects[0][0])offsetX = 1;
					if (offsetY == -1 && baseY == game.stage.stageRects[0][1])offsetY = 1;
					else if(offsetY == 1 && baseY == (game.stage.stageRects[0][1] + game.stage.stageRects[0][3]))offsetY = -1;
					break;
				}
			}
			break;
		}
	    // Cleared every tick, so the finish handling above sees only a completion flagged since
	    // the previous call.
	    finished = false;
	}
	
	/**
	 * A timer of 0 disables the countdown in updateEffect.
	 */
	public final void setBehavior(byte flags, byte timer, byte followA, byte followB, byte followC) {
		behaviorFlags = flags;
		stateTimer = timer;//消失时间
		followFlagA = followA;
		followFlagB = followB;
		followFlagC = followC;
	}
	
	/**
	 * Any kind other than 0 or 5 only restarts the animation.
	 */
	public final void setState(byte kind, int id) {
		// Any kind other than 0 or 5 only restarts the animation.
		switch(kind){
		case 0:
			phase = 10;
			weight = 0;
			animation = (byte)id;
			break;
		case 5:
			loadTile(id, 0);
			break;
		}
		frameIndex = 0;
    	frameTicks = 0;
    	finished = false;
	}
	
	public final void spawn(byte groupId, int entry, Image[] mapImages, short[][] spriteExt, short[][] overlayData, short[][] sceneData, short[][][] frames, byte[][][] sequenceTable, byte[][][] effectTable, byte[][][] eventTable) {
		// Render data is set up first, and then mode 1 makes updateEffect treat the object as
		// active.
		setRenderData((byte)4, groupId, entry, mapImages, spriteExt, overlayData, sceneData, frames, sequenceTable, effectTable, eventTable);
		setMode(1);
	}
	
	public final void prepareAttack() {
		// tick selects attack (speed, base plus bonus) or defence (agility). Any other value
		// leaves clipHeight as it was.
		switch (tick) {
		case 0://攻击
			clipHeight = (short)(owner.spdCur[0] + owner.spdCur[1]);//攻击
			break;
		case 1://防御
			clipHeight = (short)(owner.agiCur[0] + owner.agiCur[1]);//防御
			break;
		}
		// With a speed sum of 50 and clipWidth 150, this gives 75, plus a random spread from
		// randomMod(6).
		clipHeight = (short)(clipHeight * clipWidth / 100);
		clipHeight += DataTables.randomMod(6);//攻防波动
		delay = game.gameMap.pickDrop(extra);
		// The luck sum acts as a percentage chance, and paused records whether this hit is
		// critical.
		if (DataTables.randomIndex(100) < owner.lukCur[0] + owner.lukCur[1]) {//暴击率
			paused = true;
		}else paused = false;
	}
}
