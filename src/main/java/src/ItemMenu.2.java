package src;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ItemMenu {
   private boolean actionReady;
   private boolean bagFullSpace;
   private boolean weaponBagFull;
   private boolean armorBagFull;
   private byte frameIndex;
   private byte actionsLeft;
   private short[] currentRow;
   private byte cursorPos;
   private byte category;
   private byte actionState;
   private String message;
   private byte headerY;
   private byte[] cueOrder;
   private short[][] firstTable;
   private short[][] accessorySlots;
   short[][] damageTable;
   short[][] queue;
   private byte cueCursor;
   private byte cueBase;
   byte[][] actionTargets;
   private byte counterI;
   private byte counterK;
   byte[][] actions;
   private short[][] actionParams;
   String label;
   boolean actionPending;
   byte level;
   String[][] itemNames;
   private String[][] rewardInfo;
   byte rankLevel = 1;
   byte minLevel;
   byte delayFrames;
   private byte gridCursor;
   private byte gridBand;
   byte[] extraData;
   byte ammo;
   byte battleMode;
   private byte charmLevel;
   byte currentZone;
   private byte[] categoryLevels = {1, 1, 1, 1};
   byte afterLearnAction;
   byte cursorCol;
   byte defBonus;
   private byte difficulty;
   final String[] difficultyNames = new String[]{"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
   /**
    * Maps zone and row to one index used for both rewardInfo and enhanceCosts; zone 1, row 3 gives
    * 11.
    */
   byte[][] gridIndexes = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
   /**
    * Costs rise in groups of four equal values.
    */
   private short[] enhanceCosts = new short[]{400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
   int[] colors = {0, 0};
   int[] appliedDamage = {0, 0};
   byte[] equipSlots = new byte[4];
   boolean canJumpSeq;
   private byte[] cellTypes;
   GameCanvas canvas;
   private DialogPanel canvas2;

   // Serializes the stage state into record 5.
   private void saveBasicData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The write order and field widths here set the layout of record 5, so a reader must take
         // the fields in exactly this order.
         out.writeByte(canvas.stage.mode);
         out.writeShort(canvas.stage.offsetY);

         for(int i = 0; i < canvas.stage.enemyHp.length; ++i) {
            out.writeShort(canvas.stage.enemyHp[i]);
         }

         for(int i = 0; i < canvas.stage.colors.length; ++i) {
            out.writeInt(canvas.stage.colors[i]);
         }

         for(int i = 0; i < canvas.stage.extraData.length; ++i) {
            out.writeByte(canvas.stage.extraData[i]);
         }

         // DataOutputStream writes straight through to the byte buffer, so the array is complete
         // before the streams are closed.
         canvas.writeRecord(bytes.toByteArray(), 5);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Serializes the map's item tables into record 6.
   private void saveItemData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(canvas.gameMap.type);
         // Only the second equipment slot is stored.
         out.writeByte(canvas.gameMap.equipSlots[1]);

         int i;
         int j;
         for(i = 0; i < canvas.gameMap.damageTable.length; ++i) {
            for(j = 0; j < canvas.gameMap.damageTable[i].length; ++j) {
               out.writeShort(canvas.gameMap.damageTable[i][j]);
            }
         }

         for(i = 0; i < canvas.gameMap.frameData.length; ++i) {
            for(j = 0; j < canvas.gameMap.frameData[i].length; ++j) {
               for(int k = 0; k < canvas.gameMap.frameData[i][j].length; ++k) {
                  out.writeShort(canvas.gameMap.frameData[i][j][k]);
               }
            }
         }

         canvas.writeRecord(bytes.toByteArray(), 6);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Serializes rank, challenge progress and sprite states into record 7.
   private void saveTierData() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The layout per sprite is kind, three shorts, rank, then its queue shorts and target
         // bytes, repeated for every sprite in order.
         out.writeByte(rankLevel);
         out.writeByte(canvas.gameMap.busy);

         int i;
         for(i = 0; i < categoryLevels.length; ++i) {
            out.writeByte(categoryLevels[i]);
         }

         for(i = 0; i < canvas.gameMap.sprites.length; ++i) {
            out.writeByte(canvas.gameMap.sprites[i].kind);
            out.writeShort(canvas.gameMap.sprites[i].barX);
            out.writeShort(canvas.gameMap.sprites[i].cursorX);
            out.writeShort(canvas.gameMap.sprites[i].cursorX2);
            out.writeByte(canvas.gameMap.sprites[i].rankLevel);

            int j;
            int k;
            for(j = 0; j < canvas.gameMap.sprites[i].queue.length; ++j) {
               for(k = 0; k < canvas.gameMap.sprites[i].queue[j].length; ++k) {
                  out.writeShort(canvas.gameMap.sprites[i].queue[j][k]);
               }
            }

            for(j = 0; j < canvas.gameMap.sprites[i].actionTargets.length; ++j) {
               for(k = 0; k < canvas.gameMap.sprites[i].actionTargets[j].length; ++k) {
                  out.writeByte(canvas.gameMap.sprites[i].actionTargets[j][k]);
               }
            }
         }

         canvas.writeRecord(bytes.toByteArray(), 7);
         out.close();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private String buildSummary() {
      String summary = "";
      int i;
      if (actions != null) {
         for(i = 0; i < actions.length; ++i) {
            // A negative first element marks an empty entry, which is left out of the summary.
            if (actions[i][0] >= 0) {
               summary = summary + itemNames[actions[i][0]][0] + "X" + actions[i][1] + "|";
            }
         }
      }

      if (damageTable != null) {
         for(i = 0; i < damageTable.length; ++i) {
            if (damageTable[i][0] >= 0) {
               // high byte: item index, low byte: enhancement level
               byte itemIndex = (byte)(damageTable[i][0] >> 8);
               byte enhance = (byte)damageTable[i][0];
               summary = summary + "#" + (enhance + 3) + itemNames[itemIndex][0] + "X1" + "|";
            }
         }
      }

      if (queue != null) {
         for(i = 0; i < queue.length; ++i) {
            if (queue[i][0] >= 0) {
               byte itemIndex = (byte)(queue[i][0] >> 8);
               byte enhance = (byte)queue[i][0];
               byte faction = (byte)(queue[i][1] >> 8);
               byte factionRank = (byte)queue[i][1];
               String entry = summary + "#" + (enhance + 3);
               if (enhance > 0) {
                  // The faction rank is stored from 1, so rank 1 reads column 0. The faction
                  // prefix is added only to entries with an enhancement above zero.
                  entry = entry + factionNames[faction][factionRank - 1];
               }

               summary = entry + itemNames[itemIndex][0] + "X1" + "|";
            }
         }
      }

      return summary;
   }

   private void updateState() {
      switch(charmLevel) {
      case 0:
         if (InputState.isStableDown(327712)) {
            if (actionPending) {
               setStage(3);
               counterI = 1;
               category = cursorPos;
               battleMode = 1;
               actionPending = false;
               cursorPos = 0;
               switch(category) {
               case 0:
                  // Grid cells come in bands of four, so band 2 with cursor 1 reads entry 9.
                  showHint(actionTargets[(gridBand << 2) + gridCursor][0]);
                  break;
               case 1:
                  showSkillTooltip(firstTable[(gridBand << 2) + gridCursor]);
                  break;
               case 2:
                  showItemTooltip(accessorySlots[(gridBand << 2) + gridCursor]);
               }

               return;
            }

            applyPendingEffects();
            flushFlash();
            // Only one full bag is reported per press, checked in the order items, weapons, armor.
            // Each flag is cleared as it is shown, so the next press reports the next one.
            if (bagFullSpace) {
               bagFullSpace = false;
               actionPending = true;
               cursorPos = 0;
               message = "道具背包空间不足，";
            } else if (weaponBagFull) {
               weaponBagFull = false;
               actionPending = true;
               cursorPos = 1;
               message = "武器背包空间不足，";
            } else if (armorBagFull) {
               armorBagFull = false;
               actionPending = true;
               cursorPos = 2;
               message = "防具背包空间不足，";
            } else if (canvas.gameMap.weaponBagFull) {
               canvas.gameMap.loadState();
            } else {
               charmLevel = 1;
            }
         } else if (InputState.isStableDown(131072)) {
            if (actionPending) {
               actionPending = false;
               if (canvas.gameMap.weaponBagFull) {
                  canvas.gameMap.loadState();
               } else {
                  charmLevel = 1;
               }
            }
         }
         break;
      case 1:
         // minLevel counts slots still draining. Each tick subtracts that slot's step until it
         // reaches zero; once delayFrames runs out, the rest is applied in one go.
         if (minLevel > 0) {
            if (delayFrames > 0) {
               --delayFrames;

               for(int i = 0; i < canvas.gameMap.slots.length; ++i) {
                  if (colors[i] > 0) {
                     colors[i] -= appliedDamage[i];
                     canvas.gameMap.applyDamage(canvas.gameMap.equipSlots[i], appliedDamage[i]);
                     if (colors[i] == 0) {
                        --minLevel;
                     }
                  }
               }
            } else {
               // apply everything that is left at once
               for(int i = 0; i < canvas.gameMap.slots.length; ++i) {
                  if (colors[i] > 0) {
                     appliedDamage[i] = colors[i];
                     colors[i] -= appliedDamage[i];
                     canvas.gameMap.applyDamage(canvas.gameMap.equipSlots[i], appliedDamage[i]);
                  }
               }

               minLevel = 0;
            }
         }

         if (InputState.isStableDown(327712)) {
            // This press skips the rest of the drain when slots are still draining; once all are
            // drained, the same press moves on.
            if (minLevel == 0) {
               byte slot = 0;

               while(true) {
                  if (slot >= canvas.gameMap.equipSlots.length) {
                     // With extra data the screen moves to the learning stage; without it the map
                     // state is loaded instead.
                     if (extraData != null) {
                        charmLevel = 2;
                        ammo = 0;
                        afterLearnAction = 0;
                     } else {
                        canvas.gameMap.loadState();
                     }
                     break;
                  }

                  // A negative slot is empty. A slot is reserved only while its level here is
                  // below the map's cap for it.
                  if (canvas.gameMap.equipSlots[slot] >= 0 && equipSlots[canvas.gameMap.equipSlots[slot]] < canvas.gameMap.difficulty[canvas.gameMap.equipSlots[slot]]) {
                     reserveSlot(canvas.gameMap.equipSlots[slot]);
                  }

                  ++slot;
               }
            } else {
               for(int i = 0; i < canvas.gameMap.slots.length; ++i) {
                  if (colors[i] > 0) {
                     appliedDamage[i] = colors[i];
                     colors[i] -= appliedDamage[i];
                     canvas.gameMap.applyDamage(canvas.gameMap.equipSlots[i], appliedDamage[i]);
                  }
               }

               minLevel = 0;
            }
         }
         break;
      case 2:
         if (InputState.isStableDown(327712)) {
            learnSkills();
         }
      }

   }

   private void drawSlots() {
      canvas.startLoading(difficulty, headerY);
      showStatus();
      // At difficulty 0 only the frame advances and nothing else is drawn.
      if (difficulty == 0) {
         advanceFrame();
      } else {
         canvas.drawSpriteGroupAt(4, 81, 64);
         canvas.drawSpriteGroupAt(4, 81, 213);

         int row;
         for(row = 0; row < 4; ++row) {
            // Four rows show at once, 28 pixels apart, starting from cueBase; for example, row 2
            // is drawn at y 139.
            if (row == cueCursor) {
               canvas.drawSprite(13, 98, row * 28 + 83, 20);
            } else {
               canvas.drawSprite(14, 98, row * 28 + 83, 20);
            }

            if (getTier(cueOrder[cueBase + row]) == 0) {
               drawItemIcon(cueOrder[cueBase + row], 98, row * 28 + 83);
            } else if (getTier(cueOrder[cueBase + row]) == 1) {
               drawSprite(cueOrder[cueBase + row], 98, row * 28 + 83);
            } else {
               drawIcon(cueOrder[cueBase + row], 98, row * 28 + 83);
            }

            canvas.drawText(itemNames[cueOrder[cueBase + row]][0], 123, row * 28 + 83, 20, 0);
            canvas.drawSprite(8, 220, row * 28 + 88, 20);
            drawNumber(2, currentRow[cueBase + row], 238, row * 28 + 88, 20);
         }

         if (actionPending) {
            canvas.drawSpriteGroupAt(6, 40, 95);
            switch(actionState) {
            case 0:
               drawHpBar(cueOrder[cueCursor + cueBase], 135);
               break;
            case 1:
            case 2:
               canvas.drawText(message, 180, 115, 17, 0);
            }
         } else {
            if (cueBase > 0) {
               canvas.drawArrow(0, 180, 83, 33);
            }

            // The down arrow shows while more than four entries remain from cueBase onward.
            if (cueOrder != null && cueBase < cueOrder.length - 4) {
               canvas.drawArrow(1, 180, 195, 17);
            }
         }

         canvas2.draw();
         canvas.drawMidButton();
         canvas.drawRightButton();
      }
   }

   private boolean hasFlag(int bit) {
      // Each zone keeps its flags as bits of one byte; for example, a value of 5 sets flags 0 and
      // 2. Every zone starts at 1, so flag 0 is set from the start.
      return (categoryLevels[currentZone] & 1 << bit) != 0;
   }

   private void runStep(int mode) {
      // Every flag is cleared first, so the checks below only see what this step's grant set.
      actionReady = false;
      bagFullSpace = false;
      weaponBagFull = false;
      armorBagFull = false;
      switch(cellTypes[frameIndex]) {
      case 0:
         addItem((byte)actionParams[frameIndex][0], (byte)actionParams[frameIndex][1]);
         break;
      case 1:
         addItemEntry(actionParams[frameIndex]);
         break;
      case 2:
         addMissionEntry(actionParams[frameIndex]);
         break;
      case 3:
         addGold(actionParams[frameIndex][1]);
      }

      if (mode == 0) {
         if (bagFullSpace) {
            bagFullSpace = false;
            actionPending = true;
            cursorPos = 0;
            message = "道具背包空间不足，";
            --actionsLeft;
            return;
         }

         if (weaponBagFull) {
            weaponBagFull = false;
            actionPending = true;
            cursorPos = 1;
            message = "武器背包空间不足，";
            --actionsLeft;
            return;
         }

         if (armorBagFull) {
            armorBagFull = false;
            actionPending = true;
            cursorPos = 2;
            message = "防具背包空间不足，";
            --actionsLeft;
            return;
         }

         // With mode 0, a successful grant uses two actions and a full bag uses one. Any other
         // mode always uses one, and a full bag is dropped without a prompt.
         actionsLeft = (byte)(actionsLeft - 2);
      } else {
         --actionsLeft;
         if (bagFullSpace) {
            bagFullSpace = false;
            return;
         }

         if (weaponBagFull) {
            weaponBagFull = false;
            return;
         }

         if (armorBagFull) {
            armorBagFull = false;
            return;
         }
      }

      // This is reached only when the grant found room in its bag.
      actionReady = true;
   }

   private void drawChallenge() {
      canvas.startLoading(difficulty, headerY);
      showStatus();
      if (difficulty == 0) {
         advanceFrame();
      } else {
         canvas.drawSpriteGroupAt(4, 81, 64);
         int row;
         switch(counterK) {
         case 0:
            canvas.drawSpriteGroupAt(4, 81, 98);
            canvas.drawText(difficultyNames[currentZone], 180, 73, 17, 0);
            for(row = 0; row < 6; ++row) {
               // selected: red, flagged: black, otherwise grey
               int color;
               if (row == cursorCol) {
                  color = 16711680;
               } else if (hasFlag(defBonus + row)) {
                  color = 0;
               } else {
                  color = 9803157;
               }

               // defBonus scrolls the six visible rows through the zone's entries and also selects
               // the flag bit to test.
               canvas.drawText(rewardInfo[gridIndexes[currentZone][defBonus + row]][0], 111, row * 24 + 113, 20, color);
               canvas.drawSprite(8, 211, row * 24 + 113, 20);
               drawNumber(2, enhanceCosts[gridIndexes[currentZone][defBonus + row]], 229, row * 24 + 113, 20);
            }

            canvas.drawArrow(0, 180, 113, 33);
            canvas.drawArrow(1, 180, 257, 17);
            canvas.drawArrow(2, 132, 83, 10);
            canvas.drawArrow(3, 228, 83, 6);
            if (actionPending) {
               canvas.drawSpriteGroupAt(6, 40, 120);
               switch(actionState) {
               case 0:
               case 1:
                  canvas.drawTextCentered(message, 180, 140, 17);
                  break;
               }
            }
            break;
         case 1:
            canvas2.draw();
            if (actionPending) {
               canvas.drawSpriteGroupAt(6, 40, 120);
               switch(actionState) {
               case 0:
                  canvas.drawTextCentered(message, 180, 130, 17);
                  canvas.drawTextCentered("开始挑战吗？", 180, 154, 17);
                  break;
               case 1:
                  canvas.drawTextCentered(message, 180, 140, 17);
               }
            }
         }

         canvas.drawMidButton();
         canvas.drawRightButton();
      }
   }
}
