/*
 * Holds one sprite's animation tables and motion values, and draws and advances its current
 * animation. setRenderData installs the images and frame tables, and setOrigin places the sprite.
 * Each update draws every part of the current frame through GameCanvas.drawSpriteAligned, then
 * counts ticks and steps frameIndex once the frame's duration has passed. getFrameRect turns the
 * current frame's box into screen coordinates, and drawShadow uses that box. update reads
 * game.gameMap and game.gameState, so the GameCanvas must be set up before update runs.
 */
package src;

import javax.microedition.lcdui.Image;

public class SpriteAnimator {
    byte actionType;
    byte layer;
    /**
     * update sets this when the sequence wraps back to frame 0; no code here clears it.
     */
    boolean finished;
    boolean animating;
    byte groupId;
    Image[] sprites;
    byte anchorX;
    byte anchorY;
    /**
     * Element 0 of each row is an index into sprites, and the whole row is passed on to
     * drawSpriteAligned.
     */
    short[][] spriteIndex;
    /**
     * Indexed by frame slot. Each row holds two corners, x1, y1, x2, y2, which getFrameRect turns
     * into a width and height.
     */
    short[][] frameRectsA;
    short originX;
    short originY;
    byte hitRange;
    byte phaseB;
    byte frameCode;
    byte hFlip;
    boolean paused;
    short[][] frameRectsB;
    byte[][][] actionRows;
    byte[][][] frameEvents;
    short baseY;
    short clipWidth;
    short clipHeight;
    short velocityX;
    short accelerationX;
    short velocityUp;
    short accelerationUp;
    short velocityY;
    short accelerationY;
    /**
     * A value of -1 mirrors the frame box in getFrameRect. setDirection ignores 0, so this keeps
     * its last non-zero value.
     */
    byte direction;
    byte vFlip;
    Fighter owner;
    Fighter target;
    GameCanvas game;
    /**
     * frameSlots[slot][part]: element 0 picks a spriteIndex row, and elements 2, 3 and 1 are
     * passed in that order to drawSpriteAligned after the image.
     */
    short[][][] frameSlots;
    /**
     * frameSequences[animation][frame] holds the frame slot at [0] and the frame's duration in
     * update ticks at [1].
     */
    byte[][][] frameSequences;
    byte mode;
    byte sync;
    byte weight;
    byte cycle;
    byte extra;
    byte offsetX;
    byte offsetY;
    byte delay;
    byte phase;
    byte tick;
    byte frameIndex;
    byte frameTicks;
    /**
     * Extra ticks added to the current frame's duration; this is reset to 0 whenever the frame
     * advances.
     */
    byte holdTicks;
    // Render order after baseY. Nothing sets it, so units at the same depth keep insertion order.
    byte sortOrder;
    byte animation;
    
    public SpriteAnimator(GameCanvas gc) {
        this.game = gc;
    }

    // Sets the animation tables and sprite images used for drawing.
    public final void setRenderData(byte actionType, byte groupId, int layer, Image[] sprites, short[][] spriteIndex, short[][] frameRectsA, short[][] frameRectsB, short[][][] frameSlots, byte[][][] sequenceTable, byte[][][] shadowFrames, byte[][][] overlayFrames) {
        this.actionType = actionType;
        this.groupId = groupId;
        this.layer = (byte)layer;
        this.sprites = sprites;
        this.spriteIndex = spriteIndex;
        this.frameRectsA = frameRectsA;
        this.frameRectsB = frameRectsB;
        this.frameSlots = frameSlots;
        this.frameSequences = sequenceTable;
        this.actionRows = shadowFrames;
        this.frameEvents = overlayFrames;
    }

    public final void move(byte offsetX, byte offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Each value is narrowed to short, so a value outside -32768 to 32767 wraps around.
     */
    public final void setBounds(int speedX, int accelX, int liftSpeed, int liftAccel, int speedY, int accelY) {
        this.velocityX = (short)speedX;
        this.accelerationX = (short)accelX;
        this.velocityUp = (short)liftSpeed;
        this.accelerationUp = (short)liftAccel;
        this.velocityY = (short)speedY;
        this.accelerationY = (short)accelY;
    }

    /**
     * Only modes 0 and 1 change animating; any other value is stored but leaves animating as it
     * was.
     */
    public final void setMode(int mode) {
        this.mode = (byte)mode;
        switch(this.mode) {
            case 0:
                this.animating = false;
                break;
            case 1:
                this.animating = true;
                break;
        }

    }

    public final void setOrigin(int x, int y, int baseY) {
        this.originX = (short)x;
        this.originY = (short)y;
        this.baseY = (short)baseY;
    }

    /**
     * Builds a new five-byte array on each call, so changing the result does not change the
     * sprite.
     */
    public final byte[] getState() {
        return new byte[]{this.actionType, this.layer, this.anchorX, this.anchorY, this.frameCode};
    }

    public final void setDirection(byte direction) {
        if(direction != 0) {
            this.direction = direction;
        }
    }

    public final void update() {
        if (this.animating) {
            // Each part of the frame is drawn at originX and baseY - originY, so a larger originY
            // lifts the sprite above its ground line.
            byte slot = this.frameSequences[this.animation][this.frameIndex][0];
            for (int i = 0; i < this.frameSlots[slot].length; i++) {
                short spriteRow = this.frameSlots[slot][i][0];
                this.game.drawSpriteAligned(this.sprites[this.spriteIndex[spriteRow][0]], this.frameSlots[slot][i][2], this.frameSlots[slot][i][3], this.frameSlots[slot][i][1], this.originX, this.baseY - this.originY, this.direction, this.spriteIndex[spriteRow]);
            }
        }
        
        // The frame clock stops while the map is engaged and this group is not the target (unless
        // actionType is 4), and whenever gameState is not 3. Because || short-circuits, frameTicks
        // only counts when those tests pass. Example: with a duration of 3 and holdTicks of 2, the
        // frame advances on the 5th counted tick.
        if((this.game.gameMap.roleEngaged && this.game.gameMap.targetMode != this.groupId && this.actionType != 4) 
            || this.game.gameState != 3 
            || (++this.frameTicks) != this.frameSequences[this.animation][frameIndex][1] + this.holdTicks) {
            return;
        }

        this.frameTicks = 0;
        this.holdTicks = 0;
        this.frameIndex++;
        // Wrapping to frame 0 marks the animation finished, and the next update keeps playing from
        // the start.
        if (this.frameIndex == this.frameSequences[this.animation].length) {
            this.frameIndex = 0;
            this.finished = true;
        }
    }
        
    /**
     * Draws a black ellipse 10 pixels tall, centred vertically on baseY and as wide as the
     * frameRectsB box.
     */
    public final void drawShadow() {
        short[] shadowBox = this.getFrameRect((byte)1);
        this.game.graphics.setColor(0);
        this.game.graphics.fillArc(shadowBox[0], this.baseY - 5, shadowBox[2], 10, 0, 360);
    }

    // Rectangle of the current frame as {x, y, w, h, baseY}, mirrored for direction -1 and moved to the sprite's position.
    public final short[] getFrameRect(byte setType) {
        short[] rectInBox, frame, result = null;

        try {
            short[][] allFrameRects;
            switch (setType) {
                case 0:
                    allFrameRects = this.frameRectsA;
                    break;
                case 1:
                    allFrameRects = this.frameRectsB;
                    break;
                default:
                    allFrameRects = null;
                    break;
            }
            // setType 0 reads frameRectsA and 1 reads frameRectsB. Any other value leaves the
            // table null, so the lookup throws and the method returns null.
            frame = allFrameRects[this.frameSequences[this.animation][frameIndex][0]];

            byte dir = this.direction;
            short x = this.originX, y = this.baseY, z = this.originY;
            
            // Example: frame {0, -40, 12, 0} gives width 12 and height 40. With direction -1, x
            // becomes -0 - 12 = -12, which mirrors the box around originX before originX is added.
            rectInBox = new short[]{frame[0], frame[1], frame[2], frame[3], y};
            rectInBox[2] -= rectInBox[0];
            rectInBox[3] -= rectInBox[1];
            
            if(dir == -1) {
                rectInBox[0] = (short)(-rectInBox[0] - rectInBox[2]);
                rectInBox[1] = rectInBox[1];
            }
            
            rectInBox[0] += x;
            rectInBox[1] += y - z;

            result = rectInBox;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
