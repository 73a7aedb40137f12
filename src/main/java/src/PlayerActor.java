/*
 * Actor whose action, facing and speed are set together. setAction stores the movement vector,
 * picks kind and animRow, derives the direction code and speed, and resets the frame counters.
 * While kind is 0, updateAnimation maps direction to an animation row. hitsPlayer tests this
 * actor's box against the first hero.
 */
package src;

public final class PlayerActor extends AnimatedSprite {

	byte aiState;

	byte dirX;

	byte facingY;

	byte stateSteps;

	byte messageIndex;

	byte moveMode;

	short homeX;

	short speedX;

	byte chaseDelay;

	byte destMap;

	short homeY;

	short accelX;

	short maxX;

	short maxY;

	short riseSpeed;

	short riseAccel;

	short speedY;

	short delayTimer;

	short accelY;

	short boxLeft;

	short boxTop;

	public PlayerActor(GameCanvas engine) {
		super(engine);
	}

	public final void setSpeed(int horizontalSpeed, int verticalSpeed) {
		speedX = (short) horizontalSpeed;
		accelX = 0;
		riseSpeed = 0;
		riseAccel = 0;
		speedY = (short) verticalSpeed;
		accelY = 0;

	}

	public final void setAction(byte act, byte dx, byte dy) {
		switch (act) {
		case 0:

			setDirection(dx, dy);
			kind = 0;
			animRow = 0;
			break;
		case 1:

			setDirection(dx, dy);
			kind = 1;
			animRow = 3;

			// x wins over y: dx -1 gives direction 2 and dx 1 gives 3; otherwise dy -1 gives 0 and
			// dy 1 gives 1. When both are zero the previous direction stays.
			if (dx == -1) {
				direction = 2;
			} else if (dx == 1) {
				direction = 3;
			} else if (dy == -1) {
				direction = 0;
			} else if (dy == 1) {
				direction = 1;
			}

			// moveMode 2 gives speed 2 on both axes; any other mode gives 12.
			if (moveMode == 2) {

				setSpeed(2, 2);
			} else {

				setSpeed(12, 12);
			}
			break;

		case 24:

			kind = 24;
			animRow = 2;
			destMap = 3;
			break;
		}
		frameIndex = 0;
		tick = 0;
		finished = false;

	}

	public final void updateAnimation() {
		switch (kind) {
		case 0:

			switch (direction) {
			case 0:

				animRow = 0;
				break;
			case 1:

				animRow = 1;
				break;
			// Left and right share row 2.
			case 2:
				animRow = 2;
				break;
			case 3:
				animRow = 2;
				break;
			}
			break; 

		}
	}

	public final void setDirection(byte dx, byte dy) {
		// The first argument goes to dirX and the second to facingY; setAction passes dx, then dy.
		facingY = dy;
		dirX = dx;
	}

	public final boolean hitsPlayer() {

		// boxLeft..maxX and boxTop..maxY bound this actor. The comparisons are strict, so boxes
		// that only share an edge do not count as touching.
		if (engine.gameMap.heroes[0].posX + engine.gameMap.heroes[0].boxW > boxLeft
		        && engine.gameMap.heroes[0].posX < maxX
		        && engine.gameMap.heroes[0].baseY + engine.gameMap.heroes[0].boxH > boxTop
		        && engine.gameMap.heroes[0].baseY < maxY) {
			return true;
		}

		return false;
	}
}
