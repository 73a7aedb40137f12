/*
 * Draws one short-lived screen item per paint call: type 0 is red text, type 1 a number made of
 * digit glyphs from skillShapes, and type 2 only a looping skillFlags animation. place sets the
 * position, the vertical velocity and the life. Each paint then draws the item, counts life down
 * by one and moves the item by its velocity.
 */
package src;

final class MenuItem {

	byte type;

	byte animId;

	byte digits[];

	byte digitCount;

	String text;

	private short frameSet;

	private short shapeIndex;

	private short posX;

	short posY;

	private byte velocityX;

	private byte velocityY;

	byte life;

	byte frame;

	byte tick;

	boolean animated;

	private GameCanvas canvas;

	public MenuItem(GameCanvas gc) {
		digits = new byte[4];
		shapeIndex = 0;
		frameSet = 0;

		canvas = gc;
	}

	private void drawFrames() {

		// skillFlags[animId] rows are {frame set, duration in ticks}. Unlike the menu intro,
		// this animation loops back to frame 0.
		frameSet = (short) canvas.gameMap.skillFlags[animId][frame][0];

		for (int part = 0; part < canvas.gameMap.skillFrames[frameSet].length; part++) {

			shapeIndex = canvas.gameMap.skillFrames[frameSet][part][0];
			canvas.drawSpriteAt(canvas.gameMap.panelImage,
			        canvas.gameMap.skillFrames[frameSet][part][2],
			        canvas.gameMap.skillFrames[frameSet][part][3], 20,
			        canvas.gameMap.skillFrames[frameSet][part][1], posX, posY,
			        canvas.gameMap.skillShapes[shapeIndex]);
		}

		if (++tick == canvas.gameMap.skillFlags[animId][frame][1]) {
			tick = 0;
			if (++frame == canvas.gameMap.skillFlags[animId].length) {
				frame = 0;
			}
		}
	}

	public final void paint() {

		switch (type) {
		case 0:

			canvas.drawText(text, posX, posY, 33, 0xff0000);
			break;
		case 1:

			if (animated) {
				drawFrames();
				// frameSet is the value drawFrames just set, so the glyph set follows the
				// animation. Frame set 0 uses glyphs from index 31, any other frame set uses index
				// 21, and a non-animated number uses index 11.
				if (frameSet > 0) {

					// digits[0] sits rightmost and each later digit one glyph width (column 3 of
					// its shape row) further left, centred on posX. Three digits of width 10 land
					// at posX + 10, posX and posX - 10.
					for (byte i = 0; i < digitCount; i++) {
						canvas.drawLayer(canvas.gameMap.panelImage,
						        posX
						                + (digitCount - 1)
						                * (canvas.gameMap.skillShapes[digits[i] + 21][3] >> 1)
						                - canvas.gameMap.skillShapes[digits[i] + 21][3]
						                * i, posY, 33, 0,
						        canvas.gameMap.skillShapes[digits[i] + 21]);
					}
				} else { 

					for (byte i = 0; i < digitCount; i++) {
						canvas.drawLayer(canvas.gameMap.panelImage,
						        posX
						                + (digitCount - 1)
						                * (canvas.gameMap.skillShapes[digits[i] + 31][3] >> 1)
						                - canvas.gameMap.skillShapes[digits[i] + 31][3]
						                * i, posY, 33, 0,
						        canvas.gameMap.skillShapes[digits[i] + 31]);
					}
				}
			} else { 

				for (byte i = 0; i < digitCount; i++) {
					canvas.drawLayer(canvas.gameMap.panelImage,
					        posX
					                + (digitCount - 1)
					                * (canvas.gameMap.skillShapes[digits[i] + 11][3] >> 1)
					                - canvas.gameMap.skillShapes[digits[i] + 11][3]
					                * i, posY, 33, 0,
					        canvas.gameMap.skillShapes[digits[i] + 11]);
				}
			}
			break;

		case 2:

			drawFrames();
			break;
		}

		// life drops on every paint call, whatever the type.
		--life;
		posX += velocityX;
		posY += velocityY;
	}

	/**
	 * type, frame and tick are left as they were, so they must be set separately.
	 */
	final void place(byte life, byte animIndex, byte velY, int x, int y) {
		posX = (short) x;
		posY = (short) y;
		velocityX = 0;
		velocityY = velY;
		this.life = life;
	}
}
