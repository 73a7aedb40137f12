package src;

public final class ItemMenu {
    short[][] itemCosts; // [slot][0]=x, [1]=y, [2]=speed
    private String[] buttonLabels;
    private byte[] buttonTypes;  // icon indices
    private byte[] animKinds;  // animation kind per item
    byte[][][] animFrames;

    byte[][] animState; // [index][0]=animation row, [1]=variant

    // Each entry: [itemIndex][0]=column, [1]=row (grid position)
    private byte[][] buttonGrid;

    short[][] buffValues;

    private byte actionState;
    byte rank;
    byte level;
    boolean actionPending;
    private byte animState2;
    private byte frameIndex;
    private byte focusIndex;
    private short cursorX2;
    private short cursorY;

    private DialogPanel canvas2;
    com.game.engine.graphics.Sprite image;
    GameCanvas canvas;
    String label;
    private String message; // confirmation text

    /**
     * Render the item/companion panel.
     */
    public final void render2() {
        canvas.fillRect(15924943, 0, 0, 360, 360);
        canvas.fillRect(12905611, 0, 335, 360, 25);
        canvas.fillRect(7047511, 0, 334, 360, 1);
        canvas.fillRect(12905611, 0, 332, 360, 2);
        switch (animState2) {
            case 0: // button grid with icons and labels
                for (int i = 0; i < buttonGrid.length; i++) {
                    if (i == focusIndex) {
                        // A cell sits at column * 100 + 98, row * 35 + 38; column 1, row 2 gives
                        // (198, 108). The focused cell uses panel 13 and the others use panel 14.
                        canvas.drawPanel(13, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38, 20);
                    } else {
                        canvas.drawPanel(14, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38, 20);
                    }
                    // Only tiers 1 and 2 draw an icon; for any other tier the cell shows just its
                    // label.
                    if (getTier((byte) (buttonTypes[i] + rank)) == 1) {
                        drawSprite(buttonTypes[i] + rank, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38);
                    } else if (getTier((byte) (buttonTypes[i] + rank)) == 2) {
                        drawIcon(buttonTypes[i] + rank, buttonGrid[i][0] * 100 + 98, buttonGrid[i][1] * 35 + 38);
                    }
                    // The label starts 30 pixels right of the icon position.
                    canvas.drawString(buttonLabels[i], buttonGrid[i][0] * 100 + 98 + 30, buttonGrid[i][1] * 35 + 38, 20, 0);
                }
                canvas.drawLeftSoftKey();
                canvas.drawRightSoftKey();
                break;
            case 1:
                drawHeader();
                drawGridCells();
                canvas2.draw();
                canvas.drawLeftSoftKey();
                canvas.drawRightSoftKey();
                // Drawn after the grid and soft keys so the dialog overlays them.
                if (actionPending) {
                    switch (actionState) {
                        case 0: // confirmation dialog
                            canvas.drawDialogBox();
                            canvas.drawString(message, 180, 103, 17, 0);
                            canvas.drawString("\u786e\u5b9a\u5f00\u59cb\u5417\uff1f", 180, 127, 17, 0);
                            break;
                        case 1: // progress
                            canvas.drawProgress(6, 40, 100);
                            advanceAnim(200);
                            canvas.drawString(message, 180, 103, 17, 0);
                            break;
                    }
                }
                break;
            case 2:
                drawHeader();
                drawGridCells();
                canvas2.draw();
                break;
            case 3:
                drawHeader();
                drawGridCells();
                canvas2.draw();
                canvas.drawPanel(14, cursorX2 + 60, cursorY, 20);
                drawEntry(frameIndex, cursorX2 + 60, cursorY);
                break;
            case 4: {
                // Alternates 0 and 1 on successive frames, so the layers switch between
                // buffValues[0] and buffValues[1]; buffValues needs at least two rows.
                int frameTick = canvas.frameCount % 2;
                canvas.graphics.setColor(12451014);
                canvas.graphics.fillRect(0, 0, 360, 360);

                // ---- 4 decorative layers ----
                canvas.drawLayer(image, 180, 180, 40, 0, buffValues[frameTick]);
                canvas.drawLayer(image, 180, 180, 24, 1, buffValues[frameTick]);
                canvas.drawLayer(image, 180, 180, 36, 2, buffValues[frameTick]);
                canvas.drawLayer(image, 180, 180, 20, 3, buffValues[frameTick]);

                // Kinds other than 0, 1 and 2 draw only the background layers and the entry below.
                switch (animKinds[frameIndex]) {
                    case 0:
                        // kind 0 = one sprite scrolling left, wrapping to the right edge
                        drawPetSprites(animFrames[animState[0][0]][animState[0][1]][0],
                                itemCosts[0][0],
                                itemCosts[0][1]);
                        advanceAnimation(0);
                        // Scrolls left by the speed in [2] each frame. With x starting at 360 and
                        // speed 5, x first drops below -150 after 103 frames (at -155) and then
                        // wraps back to 360.
                        itemCosts[0][0] -= itemCosts[0][2];
                        if (itemCosts[0][0] < -150) {
                            itemCosts[0][0] = 360;
                        }
                        break;
                    case 1:
                        // kind 1 = sprites rising, new random speed on wrap
                        for (int i = 0; i < animState.length; i++) {
                            drawPetSprites(animFrames[animState[i][0]][animState[i][1]][0],
                                    itemCosts[i][0],
                                    itemCosts[i][1]);
                            advanceAnimation(i);
                            itemCosts[i][1] -= itemCosts[i][2];
                            if (itemCosts[i][1] < -60) {
                                itemCosts[i][1] = 360;
                                // Each sprite that wraps gets a fresh rise speed between 10 and
                                // 20, so sprites drift out of step with each other.
                                itemCosts[i][2] = (short) DataTables.randomBetween(10, 20);
                            }
                        }
                        break;
                    case 2:
                        // kind 2 = same as kind 1, but also picks a new animation row on wrap
                        for (int i = 0; i < animState.length; i++) {
                            drawPetSprites(animFrames[animState[i][0]][animState[i][1]][0],
                                    itemCosts[i][0],
                                    itemCosts[i][1]);
                            advanceAnimation(i);
                            itemCosts[i][1] -= itemCosts[i][2];
                            if (itemCosts[i][1] < -60) {
                                itemCosts[i][1] = 360;
                                itemCosts[i][2] = (short) DataTables.randomBetween(10, 20);
                                // The new row is used directly as the first index into animFrames,
                                // so animFrames must hold rows up to 6.
                                animState[i][0] = (byte) DataTables.randomBetween(2, 6);
                            }
                        }
                        break;
                }

                // Sits 30 pixels lower than the same entry in state 3.
                canvas.drawPanel(14, cursorX2 + 60, cursorY + 30, 20);
                drawEntry(frameIndex, cursorX2 + 60, cursorY + 30);

                // ---- confirmation ----
                if (actionPending) {
                    canvas.drawDialogBox();
                    canvas.drawString(message, 180, 103, 17, 0);
                    canvas.drawString("\u73b0\u5728\u6e05\u7406\u5417\uff1f", 180, 127, 17, 0);
                }
                break;
            }
        }
    }
}
