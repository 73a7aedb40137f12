/*
 * Keeps two camera rectangles and turns one of them into the drawing origin. The focus rectangle
 * is 360 by 360 and tracks a PlayerSprite through resolveCollision or centerOn, which keep it
 * inside the world size. The view rectangle is 360 by 300 and only scrolls horizontally within the
 * screen size; follow moves it after a Fighter. restoreState(2) or restoreState(3) chooses which
 * rectangle supplies anchorX/anchorY, activeW/activeH and boundH. Each tracking call ends with
 * setAnchor and then updateDrawPosition, and overlaps tests against the resulting drawX/drawY
 * rectangle.
 */
package src;

/**
 * 屏幕相机，负责视野跟踪、镜头抖动和坐标转换。
 */
public final class Camera {

	short focusX;
	short focusY;
	short focusW;
	short focusH;
	short savedX;
	short savedY;
	byte shakeX;
	byte shakeY;
	private byte shakeFrames;
	int drawX;
	int drawY;
	private short viewX;
	private short viewY;

	private short worldW;
	private short worldH;
	short anchorX;
	short anchorY;
	short activeW;
	short activeH;
	private short viewW;
	private short viewH;
	private short screenW;
	private short screenH;
	short boundH;
	short offsetX;
	short offsetY;
	boolean shaking;

	private GameCanvas canvas;

	public Camera(GameCanvas gc) {

		canvas = gc;
	}

	/** 按方向平移视野 */
	private void adjustView(byte direction, short speed) {
		// Only viewX moves, clamped to [0, screenW - viewW]; for example screenW 720 allows 0 to
		// 360.
		viewX += direction * speed;
		viewX = viewX < 0 ? 0 : viewX;
		viewX = viewX > screenW - viewW ? (short) (screenW - viewW) : viewX;
	}

	/** 定位视野 */
	private void setAnchor(short x, short y) {
		anchorX = x;
		anchorY = y;
	}

	/** 计算加上抖动偏移后的绘制坐标 */
	private void updateDrawPosition() {
		drawX = anchorX + offsetX;
		// Clamping at 0 stops a shake offset from pushing the origin past the left or top edge.
		drawX = drawX < 0 ? 0 : drawX;
		drawY = anchorY + offsetY;
		drawY = drawY < 0 ? 0 : drawY;
	}

	public final void setWorldSize(int worldWidth, int worldHeight) {
		focusX = 0;
		focusY = 0;
		focusW = 360;
		focusH = 360;
		worldW = (short) worldWidth;
		worldH = (short) worldHeight;
	}

	public final void setViewSize(int screenWidth, int screenHeight) {
		viewX = 0;
		viewY = 0;
		viewW = 360;
		viewH = 300;
		screenW = (short) screenWidth;
		screenH = (short) screenHeight;
	}

	public final void saveState() {
		savedX = focusX;
		savedY = focusY;
	}

	/** 触发镜头晃动 */
	public final void setShake(byte hRange, byte vRange, byte frames) {
		offsetX = 0;
		offsetY = 0;
		shakeX = hRange;
		shakeY = vRange;
		shaking = true;
		// A frames value of 0 is never counted down by follow, so the shake lasts until
		// restoreState, reset or centerOn clears it.
		shakeFrames = frames;
	}

	/** 直接偏移相机视点 */
	public final void nudge(byte dirX, short hSpeed, byte dirY, short vSpeed) {
		// Codes 2/3 move the focus left/right and 0/1 up/down, and other codes leave that axis
		// alone. Nothing is clamped here, and the anchor only changes on the next tracking call.
		switch (dirX) {
		case 2:
			focusX -= hSpeed;

			break;
		case 3:
			focusX += hSpeed;

			break;
		}
		switch (dirY) {
		case 0:
			focusY -= vSpeed;

			break;
		case 1:
			focusY += vSpeed;

			break;
		}

	}

	public final void restoreState(int type) {
		shaking = false;
		switch (type) {
		case 2:
			anchorX = focusX;
			anchorY = focusY;
			activeW = focusW;
			activeH = focusH;
			boundH = worldH;
			break;
		case 3:
			anchorX = viewX;
			anchorY = viewY;
			activeW = viewW;
			activeH = viewH;
			boundH = screenH;
			break;
		}
	}

	public final void reset() {

		viewX = 0;
		viewY = 0;
		setAnchor(viewX, viewY);
		updateDrawPosition();
		shaking = false;
	}

	/** 跟踪目标单位 */
	public final void follow(Fighter target) {
		if (target.direction == 1) {
			// Facing right, the target is held near viewX + 150 with a 10-pixel dead zone. When it
			// is ahead, the view scrolls by the target's last speed plus 20 to catch up. Inside
			// the zone, the view moves with the target.
			if (target.originX > viewX + 150 + 10) {
				adjustView((byte) 1, (byte) (target.lastSpeed + 20));
			} else if (target.originX < viewX + 150 - 10) {
				adjustView((byte) -1, (short) 20);
				// Scrolling back is capped so viewX stays at or above originX - 140. With viewX
				// 100 and originX 200, the 20-pixel step gives 80. The next pass stops at 60,
				// which puts the target exactly 140 in.
				viewX = viewX < target.originX - 150 + 10 ? (short) (target.originX - 150 + 10)
						: viewX;
			} else {

				adjustView((byte) 1, (byte) target.lastSpeed);
			}
		} else if (target.direction == -1) {
			// Facing left mirrors this around viewX + viewW - 150, which is 210 pixels into a
			// 360-wide view.
			if (target.originX < viewX + viewW - 150 - 10) {
				adjustView((byte) -1, (byte) (target.lastSpeed + 20));
			} else if (target.originX > viewX + viewW - 150 + 10) {
				adjustView((byte) 1, (short) 20);
				viewX = viewX > target.originX - (viewW - 150 + 10) ? (short) (target.originX - (viewW - 150 + 10))
						: viewX;
			} else {

				adjustView((byte) -1, (byte) target.lastSpeed);
			}
		}

		offsetX = 0;
		offsetY = 0;
		if (shaking) {

			if (canvas.frameCount % 2 == 0) {

				offsetY = shakeY;
			}
			if (shakeFrames > 0) {
				shakeFrames--;
				if (shakeFrames == 0) {

					shaking = false;
				}
			}

		}
		setAnchor(viewX, viewY);
		updateDrawPosition();
		// lastSpeed is consumed, so each call reacts only to movement since the previous one.
		target.lastSpeed = 0;
	}

	/** 主角越过视野中线时推动相机 */
	public final void resolveCollision(PlayerSprite hero) {

		// The focus moves only when the hero is past the window centre in its direction of travel
		// (0 up, 1 down, 2 left, 3 right). It moves by the hero's last step and is clamped to the
		// world.
		switch (hero.direction) {
		case 0:
			if (hero.baseY < focusY + (focusH >> 1)) {
				focusY -= hero.prevStep;
				focusY = focusY < 0 ? 0 : focusY;
			}
			break;
		case 1:

			if (hero.baseY > focusY + (focusH >> 1)) {
				focusY += hero.prevStep;
				focusY = focusY + focusH > worldH ? (short) (worldH - focusH) : focusY;
			}
			break;
		case 2:
			if (hero.posX < focusX + (focusW >> 1)) {
				focusX -= hero.prevSpeed;
				focusX = focusX < 0 ? 0 : focusX;
			}
			break;
		case 3:

			if (hero.posX > focusX + (focusW >> 1)) {
				focusX += hero.prevSpeed;
				focusX = focusX + focusW > worldW ? (short) (worldW - focusW) : focusX;
			}
			break;

		}

		offsetX = 0;
		offsetY = 0;
		if (shaking) {

			if (shakeX > 0) {
				offsetX = (short) DataTables.randomMod(shakeX);
			}
			if (shakeY > 0) {
				offsetY = (short) DataTables.randomMod(shakeY);
			}
		}
		setAnchor(focusX, focusY);
		updateDrawPosition();
		hero.prevSpeed = 0;
		hero.prevStep = 0;
		// If saveState ran just before, savedX/savedY end as the old focus minus the new one; a
		// 12-pixel scroll right from 100 leaves -12.
		savedX -= focusX;
		savedY -= focusY;
	}

	/** 居中在 hero 周围，不能超越游戏世界边界 */
	public final void centerOn(PlayerSprite hero) {
		focusX = (short) (hero.posX - (focusW >> 1));
		focusX = focusX > worldW - focusW ? (short) (worldW - focusW) : focusX;
		focusX = focusX < 0 ? 0 : focusX;
		focusY = (short) (hero.baseY - (focusH >> 1));
		focusY = focusY > worldH - focusH ? (short) (worldH - focusH) : focusY;
		focusY = focusY < 0 ? 0 : focusY;
		setAnchor(focusX, focusY);
		updateDrawPosition();
		shaking = false;
	}

	/**
	 * 检测传入的矩形是否与相机矩形重叠
	 */
	public final boolean overlaps(int x, int y, int w, int h) {
		int viewCenterX = drawX + (activeW >> 1);
		int viewCenterY = drawY + (activeH >> 1);
		int rectCenterX = x + (w >> 1);
		int rectCenterY = y + (h >> 1);
		int dx = Math.abs(viewCenterX - rectCenterX);
		int dy = Math.abs(viewCenterY - rectCenterY);
		// + binds tighter than >>, so the limit is half the summed sizes, and touching edges count
		// as overlapping. With drawX 0 and activeW 360 the centre is 180. A rect at x 500 with
		// width 40 has centre 520, and 340 > 200 gives false.
		return dx <= activeW + w >> 1 && dy <= activeH + h >> 1;
	}
}
