/*
 * Tracks key and touch input as bitmasks held in static state. Events from press, release, pressAt
 * and releaseAt gather into the live masks heldMask, pressedMask and releasedMask. commitFrame
 * copies these into the last* snapshots and clears the two edge masks. The query methods read only
 * the snapshots, so an event becomes visible to them after the next commitFrame. Touch points
 * become key bits by looking them up in a set of rectangles in regionTable.
 */
package src;

public final class InputState {
    static int depth;

    private static int heldMask = 0; // Bitmask of keys currently held down. Set by press(), cleared by release().
    private static int pressedMask = 0; // Keys that went down since the last commit. Set by press(), cleared by commitFrame()
    private static int releasedMask = 0; // Keys that went up since the last commit. Set by release(), cleared by commitFrame()
    private static int lastHeldMask = 0; // Keys held at the last commit. Mirrored from heldMask at commitFrame()
    private static int lastPressedMask = 0; // Keys that went down during the previous frame. Copied from pressedMask at commitFrame()
    private static int lastReleasedMask = 0; // Keys that went up during the previous frame. Copied from releasedMask at commitFrame()

    /**
     * When false, press, release, pressAt and releaseAt clear the live masks instead of recording
     * the event; releaseAll does not check it.
     */
    static boolean enabled = true;
    /**
     * Counts isHeldRepeat calls since the last key or touch event. Every event resets it to 0, and
     * isHeldRepeat caps it at 10.
     */
    private static int repeatCounter = 0;
    
    /**
     * Clears only the live masks and leaves repeatCounter as it is. The last* snapshots keep their
     * values until the next commitFrame copies the cleared masks over them.
     */
    public static final void resetMasks() {
        InputState.heldMask = 0;
        InputState.pressedMask = 0;
        InputState.releasedMask = 0;
    }

    /**
     * Still true for a key that went down and came up again within that frame, because release
     * never clears pressedMask.
     */
    public static final boolean wasPressed(int keyBit) {
        return (InputState.lastPressedMask & keyBit) != 0;
    }

    /**
     * Reads lastReleasedMask, so this is true for keys released during the previous frame.
     */
    public static final boolean wasReleased(int keyBit) {
        return (InputState.lastReleasedMask & keyBit) != 0;
    }

    /**
     * Reads the held state as it was at the last commitFrame, not the live heldMask.
     */
    public static final boolean isPrevDown(int keyBit) {
        return (InputState.lastHeldMask & keyBit) != 0;
    }

    // True once more than ten calls have passed since the last key event and the key is still held.
    public static final boolean isHeldRepeat(int keyBit) {
        boolean result = false;
        // Worked example: after a press the counter is 0. Calls 1 to 10 return false. Call 11
        // reaches 11 and is set back to 10, so call 11 and every later call check the key again,
        // as long as it was held at the last commit.
        if(++InputState.repeatCounter > 10) {
            InputState.repeatCounter = 10;
            if((InputState.lastHeldMask & keyBit) != 0) result = true;
        }
        return result;
    }

    /**
     * Call this once per frame, after events are gathered and before the queries. The edge masks
     * are copied before they are cleared. heldMask is kept, so a key that stays down still reads
     * as held next frame.
     */
    public static final void commitFrame() {
        lastHeldMask     = heldMask;
        lastReleasedMask = releasedMask;
        lastPressedMask  = pressedMask;
        pressedMask  = 0;
        releasedMask = 0;
    }

    // Maps a key code to its bit in the key masks.
    private static final int keyToMask(int keyCode) {
        // Several codes share one bit: -7, -22 and 22 all give bit 17, so they count as the same
        // key. An unknown code gives 0, so press and release then change nothing except
        // repeatCounter.
        int mask;
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                mask = 1 << 17;
                return mask;
            case -21:
            case -6:
            case 21:
                mask = 1 << 16;
                return mask;
            case -20:
            case -5:
            case 20:
                mask = 1 << 18;
                return mask;
            case -4:
            case 5:
                mask = 1 << 15;
                return mask;
            case -3:
            case 2:
                mask = 1 << 14;
                return mask;
            case -2:
            case 6:
                mask = 1 << 13;
                return mask;
            case -1:
            case 1:
                mask = 1 << 12;
                return mask;
            // Character codes '0' to '9' take bits 0 to 9, '#' takes bit 10 and '*' takes bit 11;
            // the other codes use bits 12 to 18.
            case '#':
                mask = 1 << 10;
                return mask;
            case '*':
                mask = 1 << 11;
                return mask;
            case '0':
                mask = 1 << 0;
                return mask;
            case '1':
                mask = 1 << 1;
                return mask;
            case '2':
                mask = 1 << 2;
                return mask;
            case '3':
                mask = 1 << 3;
                return mask;
            case '4':
                mask = 1 << 4;
                return mask;
            case '5':
                mask = 1 << 5;
                return mask;
            case '6':
                mask = 1 << 6;
                return mask;
            case '7':
                mask = 1 << 7;
                return mask;
            case '8':
                mask = 1 << 8;
                return mask;
            case '9':
                mask = 1 << 9;
                return mask;
            default:
                mask = 0;
                return mask;
        }
    }

    /**
     * Sets the key's bit in both the edge mask and the held mask, and restarts the repeat count.
     */
    public static final void press(int keyCode) {
        if (!InputState.enabled) {
            InputState.resetMasks();
        } else {
            int bit = InputState.keyToMask(keyCode);
            InputState.pressedMask  |= bit;
            InputState.heldMask     |= bit;
            InputState.repeatCounter = 0;
        }
    }

    /**
     * If a key goes down and up before a single commitFrame, its bit ends up in both pressedMask
     * and releasedMask but not in heldMask.
     */
    public static final void release(int keyCode) {
        if (!InputState.enabled) {
            InputState.resetMasks();
        } else {
            int bit = InputState.keyToMask(keyCode);
            InputState.releasedMask |= bit;
            InputState.heldMask     &= ~bit;
            InputState.repeatCounter = 0;
        }
    }

    /**
     * Moves every held bit into releasedMask, so the next commit reports all of them as released.
     */
    public static final void releaseAll() {
        int allHeld = InputState.heldMask;
        InputState.releasedMask |= allHeld;
        InputState.heldMask &= ~allHeld;
        InputState.repeatCounter = 0;
    }

    /**
     * Releases only the bits of the region under the point. A release that lands outside every
     * region of the set gives 0, so bits set by an earlier pressAt stay held.
     */
    public static void releaseAt(int touchX, int touchY, int regionSet) {
        if (!InputState.enabled) {
            InputState.resetMasks();
        } else {
            int hit = InputState.regionMask(touchX, touchY, regionSet);
            InputState.releasedMask |= hit;
            InputState.heldMask     &= ~hit;
            InputState.repeatCounter = 0;
        }
    }

    /**
     * regionSet must index into regionTable (0 to 8). Sets 6 and 7 are empty, so they never
     * produce bits.
     */
    public static void pressAt(int touchX, int touchY, int regionSet) {
        if (!InputState.enabled) {
            InputState.resetMasks();
        } else {
            int hit = InputState.regionMask(touchX, touchY, regionSet);
            InputState.pressedMask  |= hit;
            InputState.heldMask     |= hit;
            InputState.repeatCounter = 0;
        }
    }

    /**
     * Each entry is {x, y, width, height, mask}. A mask can join two bits, as in 1 << 14 | 1 << 4,
     * so one touch sets both of them. Because regionMask stops at the first match, earlier entries
     * win where regions overlap.
     */
    private static int[/* 3d: mode */][/* 2d: hotspot */][/* 1d: x, y, w, h, mask */] regionTable = {
        {
            {140, 300, 60, 60, 1 << 16},    // set[0] - 0
            {440, 300, 60, 60, 1 << 17},    // set[0] - 1
            {10, 272, 129, 76, 1 << 16},    // set[0] - 2: bottom-left portion
            {501, 272, 129, 76, 1 << 17},   // set[0] - 3: bottom-right portion
        },
        {
            {140, 0, 360, 360, 1},          // 1 - 0
        },
        {
            {0, 127, 65, 75, 1 << 14 | 1 << 4},      // set[2] - 0
            {74, 127, 65, 75, 1 << 15 | 1 << 6},     // set[2] - 1
            {538, 96, 70, 70, 1 << 18 | 1 << 5},     // set[2] - 2
            {210, 160, 56, 27, 1 << 16},    // set[2] - 3
            {375, 160, 56, 27, 1 << 17},    // set[2] - 4
            {10, 272, 129, 76, 1 << 16},    // set[2] - 5: bottom-left portion
            {501, 272, 129, 76, 1 << 17},   // set[2] - 6: bottom-right part

        },
        {
            {10, 10, 120, 84, 1 << 12 | 1 << 2},     // 3 - 0
            {10, 180, 120, 84, 1 << 13 | 1 << 8},    // 3 - 1
            {0, 95, 70, 85, 1 << 14 | 1 << 4},       // 3 - 2
            {70, 95, 70, 85, 1 << 15 | 1 << 6},      // 3 - 3
            {506, 22, 65, 65, 1 << 1},      // 3 - 4
            {572, 22, 65, 65, 1 << 3},      // 3 - 5
            {537, 94, 70, 66, 1 << 18 | 1 << 5},     // 3 - 6
            {506, 169, 65, 65, 1 << 7},     // 3 - 7
            {572, 169, 65, 65, 1},          // 3 - 8
            {10, 272, 129, 76, 1 << 16},    // 3 - 9
            {501, 272, 129, 76, 1 << 17},   // 3 - 10
            {140, 300, 60, 60, 1 << 16},    // 3 - 11
            {440, 300, 60, 60, 1 << 17},    // 3 - 12
            {216, 250, 63, 50, 1 << 16},    // 3 - 13
            {329, 250, 63, 50, 1 << 17},    // 3 - 14
            {210, 160, 56, 27, 1 << 16},    // 3 - 15
            {375, 160, 56, 27, 1 << 17},    // 3 - 16
        },
        {
            {537, 94, 70, 66, 1 << 18 | 1 << 5},     // 4 - 0
            {140, 0, 360, 360, 1 << 18 | 1 << 5},    // 4 - 1
        },
        {
            {0, 95, 70, 85, 1 << 14 | 1 << 4},       // 5 - 0
            {70, 95, 70, 85, 1 << 15 | 1 << 6},      // 5 - 1
            {537, 94, 70, 66, 1 << 18 | 1 << 5},     // 5 - 2
            {249, 270, 143, 43, 1 << 18 | 1 << 5},   // 5 - 3
            {10, 272, 129, 76, 1 << 16},    // 5 - 4
            {501, 272, 129, 76, 1 << 17},   // 5 - 5
            {426, 320, 74, 40, 1 << 17},    // 5 - 6
        },
        {},
        {},
        {
            {10, 10, 120, 84, 1 << 12 | 1 << 2},     // 8 - 0
            {10, 180, 120, 84, 1 << 13 | 1 << 8},    // 8 - 1
            {0, 95, 70, 85, 1 << 14 | 1 << 4},       // 8 - 2
            {70, 95, 70, 85, 1 << 15 | 1 << 6},      // 8 - 3
            {506, 22, 65, 65, 1 << 1},      // 8 - 4
            {572, 22, 65, 65, 1 << 3},      // 8 - 5
            {537, 94, 70, 66, 1 << 18 | 1 << 5},     // 8 - 6
            {506, 169, 65, 65, 1 << 7},     // 8 - 7
            {572, 169, 65, 65, 1},          // 8 - 8
            {10, 272, 129, 76, 1 << 16},    // 8 - 9
            {501, 272, 129, 76, 1 << 17},   // 8 - 10
            {140, 300, 60, 60, 1 << 16},    // 8 - 11
            {440, 300, 60, 60, 1 << 17},    // 8 - 12
        },
    };

    // Mask of the first region in the set that contains the point, or 0.
    private static int regionMask(int touchX, int touchY, int regionSet) {
        // Both bounds are strict. For {140, 300, 60, 60}, x must be 141 to 199 and y must be 301
        // to 359, so a point exactly on an edge such as x = 140 misses.
        int result = 0;
        for (int i = 0; i < InputState.regionTable[regionSet].length; i++) {
            boolean hit = (
                touchX > InputState.regionTable[regionSet][i][0]
                &&
                touchX < InputState.regionTable[regionSet][i][0] + InputState.regionTable[regionSet][i][2]
                &&
                touchY > InputState.regionTable[regionSet][i][1]
                &&
                touchY < InputState.regionTable[regionSet][i][1] + InputState.regionTable[regionSet][i][3]
            );
            if (hit) {
                result = InputState.regionTable[regionSet][i][4];
                break;
            }
        }
        return result;
    }
}
