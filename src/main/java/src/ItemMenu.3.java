package src;

/**
 * Menu screen that swaps equipment entries between a hero and a list, keeps the hero's stats in
 * step with what is worn, and draws stat panels, tooltips and reward messages.
 */
public final class ItemMenu {
   String label;
   private String message;
   /**
    * The index is the stat code 0–6, the same codes as the switch cases in handleInput.
    */
   private String[] statNames = new String[] {"生命", "法力", "物攻", "法攻", "暴击", "防御", "闪避"};
   /**
    * Each row gives the stat codes for entries whose amounts sit at positions 1–4. handleInput
    * picks a row by hero id; drawStatComparison and describeSkill pick one by item group.
    */
   private byte[][] equipRules = new byte[][] {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
   /**
    * Stat codes for positions 2–8 of full-stat entries, in order.
    */
   private byte[] allStatOrder = new byte[] {5, 0, 1, 2, 3, 4, 6};
   private int gold = 500;
   boolean dirty;
   byte lastAction;
   byte busy = 0;
   byte[] slotCounts;
   byte[][][] animFrames;
   String[][] itemNames;
   com.a.a.d.i image;
   short[][] buffValues;
   short[][][] bossStats;
   private short[][] actionParams;
   private boolean actionReady;
   private byte[] cellTypes;
   private byte[] animKinds;
   private String[] failMessages;
   private byte frameIndex;
   byte[][] animState;
   private byte actionsLeft;
   byte cursor;
   private byte columnIndex2;
   private byte bestCombo;
   private byte subIndex;
   private byte hintLevel;
   int[] colors = new int[] {0, 0};
   private short[][] activeList;
   private byte comboCount;
   private byte[] availableIndexes;
   GameCanvas canvas;
   private TextScroller canvas2;

   private void handleInput() {
      int maxCol = 6;
      if (InputState.isStableDown(327712)) {
         if (this.activeList != null) {
            if (this.subIndex == 0) {
               // The selected entry is columnIndex2 + bestCombo. With fewer than six entries the
               // cursor can sit past the end, and confirm then does nothing.
               if (this.columnIndex2 + this.bestCombo < this.activeList.length) {
                  // Take off the bonuses of the currently worn entry before swapping
                  if (this.canvas.gameMap.hpTable[this.availableIndexes[this.hintLevel]][0] >= 0) {
                     // Bonuses must be removed before the swap, while the hero's row still holds
                     // the old values. The apply step below reads the same row after the swap.
                     BattleScene battle = this.canvas.gameMap;
                     byte heroId = this.availableIndexes[this.hintLevel];
                     // The op list is picked by hero id, so hero ids must be 0 to 3 to index
                     // equipRules. ops[k] is a stat code, and its amount sits at entry position k
                     // + 1.
                     byte[] ops = this.equipRules[this.availableIndexes[this.hintLevel]];

                     for (int k = 0; k < ops.length; k++) {
                        switch (ops[k]) {
                           case 0:
                              battle.heroes[heroId].maxHp[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].maxHp[1] -= battle.hpTable[heroId][k + 1];
                              // Lowering a maximum can leave the current value above it, so the
                              // current value is clamped. Raising the maximum in the apply step
                              // needs no clamp.
                              battle.heroes[heroId].hp[0] = battle.heroes[heroId].hp[0] > battle.heroes[heroId].maxHp[0]
                                 ? battle.heroes[heroId].maxHp[0]
                                 : battle.heroes[heroId].hp[0];
                              break;
                           case 1:
                              battle.heroes[heroId].maxMp[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].maxMp[1] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].mp[0] = battle.heroes[heroId].mp[0] > battle.heroes[heroId].maxMp[0]
                                 ? battle.heroes[heroId].maxMp[0]
                                 : battle.heroes[heroId].mp[0];
                              break;
                           case 2:
                              battle.heroes[heroId].atk[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].atk[1] -= battle.hpTable[heroId][k + 1];
                              // The shown copy follows index 0 so that displays pick up the
                              // changed value.
                              battle.heroes[heroId].atkShown[0] = battle.heroes[heroId].atk[0];
                              break;
                           case 3:
                              battle.heroes[heroId].def[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].def[1] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].defShown[0] = battle.heroes[heroId].def[0];
                              break;
                           case 4:
                              battle.heroes[heroId].spd[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].spd[1] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].spdShown[0] = battle.heroes[heroId].spd[0];
                              break;
                           case 5:
                              battle.heroes[heroId].mag[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].mag[1] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].magShown[0] = battle.heroes[heroId].mag[0];
                              break;
                           case 6:
                              battle.heroes[heroId].luck[0] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].luck[1] -= battle.hpTable[heroId][k + 1];
                              battle.heroes[heroId].luckShown[0] = battle.heroes[heroId].luck[0];
                              break;
                           default:
                              break;
                        }
                     }
                  }

                  // The hero's slot and the list entry swap places element by element. The loop
                  // runs over the hero's row length, so list entries must be at least that long.
                  for (int k = 0; k < this.canvas.gameMap.hpTable[this.availableIndexes[this.hintLevel]].length; k++) {
                     short tmp = this.canvas.gameMap.hpTable[this.availableIndexes[this.hintLevel]][k];
                     this.canvas.gameMap.hpTable[this.availableIndexes[this.hintLevel]][k] = this.activeList[this.columnIndex2 + this.bestCombo][k];
                     this.activeList[this.columnIndex2 + this.bestCombo][k] = tmp;
                  }

                  // Apply the bonuses of the newly worn entry
                  BattleScene battle = this.canvas.gameMap;
                  byte heroId = this.availableIndexes[this.hintLevel];
                  byte[] ops = this.equipRules[this.availableIndexes[this.hintLevel]];

                  for (int k = 0; k < ops.length; k++) {
                     switch (ops[k]) {
                        case 0:
                           battle.heroes[heroId].maxHp[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].maxHp[1] += battle.hpTable[heroId][k + 1];
                           break;
                        case 1:
                           battle.heroes[heroId].maxMp[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].maxMp[1] += battle.hpTable[heroId][k + 1];
                           break;
                        case 2:
                           battle.heroes[heroId].atk[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].atk[1] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].atkShown[0] = battle.heroes[heroId].atk[0];
                           break;
                        case 3:
                           battle.heroes[heroId].def[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].def[1] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].defShown[0] = battle.heroes[heroId].def[0];
                           break;
                        case 4:
                           battle.heroes[heroId].spd[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].spd[1] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].spdShown[0] = battle.heroes[heroId].spd[0];
                           break;
                        case 5:
                           battle.heroes[heroId].mag[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].mag[1] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].magShown[0] = battle.heroes[heroId].mag[0];
                           break;
                        case 6:
                           battle.heroes[heroId].luck[0] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].luck[1] += battle.hpTable[heroId][k + 1];
                           battle.heroes[heroId].luckShown[0] = battle.heroes[heroId].luck[0];
                           break;
                        default:
                           break;
                     }
                  }

                  // An id of -1 after the swap means the hero had nothing worn, so the list now
                  // holds an empty entry. That entry is removed and slotCounts[1] drops by one.
                  if (this.activeList[this.columnIndex2 + this.bestCombo][0] == -1) {
                     this.slotCounts[1]--;
                     this.compactMapList();
                  }
               }
            } else if (this.columnIndex2 + this.bestCombo < this.activeList.length) {
               // Take off the bonuses of the currently worn entry before swapping
               if (this.canvas.gameMap.spriteFrames3[this.availableIndexes[this.hintLevel]][this.subIndex - 1][0] >= 0) {
                  BattleScene battle = this.canvas.gameMap;
                  byte heroId = this.availableIndexes[this.hintLevel];
                  byte[] statOrder = this.allStatOrder;
                  // subIndex 0 selects the hpTable slot, so later slots index spriteFrames3 from
                  // 1.
                  int sub = this.subIndex - 1;

                  // These entries use the full-stat layout. Position 0 packs id and level,
                  // position 1 packs two more bytes, and stat amounts start at position 2. For
                  // example, position 2 goes to stat code 5 via allStatOrder.
                  for (int k = 0; k < statOrder.length; k++) {
                     switch (statOrder[k]) {
                        case 0:
                           battle.heroes[heroId].maxHp[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].maxHp[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].hp[0] = battle.heroes[heroId].hp[0] > battle.heroes[heroId].maxHp[0]
                              ? battle.heroes[heroId].maxHp[0]
                              : battle.heroes[heroId].hp[0];
                           break;
                        case 1:
                           battle.heroes[heroId].maxMp[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].maxMp[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].mp[0] = battle.heroes[heroId].mp[0] > battle.heroes[heroId].maxMp[0]
                              ? battle.heroes[heroId].maxMp[0]
                              : battle.heroes[heroId].mp[0];
                           break;
                        case 2:
                           battle.heroes[heroId].atk[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].atk[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].atkShown[0] = battle.heroes[heroId].atk[0];
                           break;
                        case 3:
                           battle.heroes[heroId].def[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].def[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].defShown[0] = battle.heroes[heroId].def[0];
                           break;
                        case 4:
                           battle.heroes[heroId].spd[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].spd[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].spdShown[0] = battle.heroes[heroId].spd[0];
                           break;
                        case 5:
                           battle.heroes[heroId].mag[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].mag[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].magShown[0] = battle.heroes[heroId].mag[0];
                           break;
                        case 6:
                           battle.heroes[heroId].luck[0] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].luck[1] -= battle.spriteFrames3[heroId][sub][k + 2];
                           battle.heroes[heroId].luckShown[0] = battle.heroes[heroId].luck[0];
                           break;
                        default:
                           break;
                     }
                  }
               }

               for (int k = 0; k < this.canvas.gameMap.spriteFrames3[this.availableIndexes[this.hintLevel]][this.subIndex - 1].length; k++) {
                  short tmp = this.canvas.gameMap.spriteFrames3[this.availableIndexes[this.hintLevel]][this.subIndex - 1][k];
                  this.canvas.gameMap
                     .spriteFrames3[this.availableIndexes[this.hintLevel]][this.subIndex - 1][k]
                     = this.activeList[this.columnIndex2 + this.bestCombo][k];
                  this.activeList[this.columnIndex2 + this.bestCombo][k] = tmp;
               }

               // Apply the bonuses of the newly worn entry
               BattleScene battle = this.canvas.gameMap;
               byte heroId = this.availableIndexes[this.hintLevel];
               byte[] statOrder = this.allStatOrder;
               int sub = this.subIndex - 1;

               for (int k = 0; k < statOrder.length; k++) {
                  switch (statOrder[k]) {
                     case 0:
                        battle.heroes[heroId].maxHp[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].maxHp[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        break;
                     case 1:
                        battle.heroes[heroId].maxMp[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].maxMp[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        break;
                     case 2:
                        battle.heroes[heroId].atk[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].atk[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].atkShown[0] = battle.heroes[heroId].atk[0];
                        break;
                     case 3:
                        battle.heroes[heroId].def[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].def[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].defShown[0] = battle.heroes[heroId].def[0];
                        break;
                     case 4:
                        battle.heroes[heroId].spd[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].spd[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].spdShown[0] = battle.heroes[heroId].spd[0];
                        break;
                     case 5:
                        battle.heroes[heroId].mag[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].mag[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].magShown[0] = battle.heroes[heroId].mag[0];
                        break;
                     case 6:
                        battle.heroes[heroId].luck[0] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].luck[1] += battle.spriteFrames3[heroId][sub][k + 2];
                        battle.heroes[heroId].luckShown[0] = battle.heroes[heroId].luck[0];
                        break;
                     default:
                        break;
                  }
               }

               // Same as the hpTable case, but empties are counted in slotCounts[2] and removed by
               // compactSkillList.
               if (this.activeList[this.columnIndex2 + this.bestCombo][0] == -1) {
                  this.slotCounts[2]--;
                  this.compactSkillList();
               }
            }
         }

         this.lastAction = 2;
      } else if (InputState.isStableDown(16400)) {
         // columnIndex2 is the visible column, 0 to 5, and bestCombo is the scroll offset. Moving
         // off either edge scrolls instead of moving the column.
         this.columnIndex2--;
         if (this.columnIndex2 < 0) {
            this.columnIndex2 = 0;
            this.bestCombo--;
            if (this.activeList != null) {
               if (this.activeList.length >= 6) {
                  maxCol = this.activeList.length;
               }

               // maxCol is now the list length when there are at least six entries, otherwise 6.
               // It is also 6 when there is no list.
               maxCol = (byte)maxCol;
            }

            // Scrolling back past the start wraps to the last entry: column 5 with offset maxCol -
            // 6. For example, 10 entries give offset 4, which selects entry 9.
            if (this.bestCombo < 0) {
               this.columnIndex2 = 5;
               maxCol -= 6;
               this.bestCombo = (byte)maxCol;
            }
         }
      } else if (InputState.isStableDown(32832)) {
         this.columnIndex2++;
         if (this.columnIndex2 > 5) {
            this.columnIndex2 = 5;
            this.bestCombo++;
            if (this.activeList != null) {
               if (this.activeList.length >= 6) {
                  maxCol = this.activeList.length;
               }

               maxCol = (byte)maxCol;
            }

            byte row = this.bestCombo;
            maxCol -= 6;
            // Scrolling past the last full page wraps to the first entry. With 10 entries the
            // offset may reach 4, and reaching 5 wraps to 0.
            if (row > maxCol) {
               this.bestCombo = 0;
               this.columnIndex2 = 0;
            }
         }
      } else if (!InputState.isStableDown(4100) && !InputState.isStableDown(8448) && InputState.isStableDown(131072)) {
         this.lastAction = 2;
      }
   }

   private void drawHeader() {
      this.canvas.fillRect(7047511, 0, 247, 360, 1);
      this.canvas.fillRect(12905611, 0, 245, 360, 2);
      this.canvas.drawSprite(8, 160, 20, 36);
      this.drawNumber(2, this.gold, 180, 20, 36);
   }

   private void showRewardMessage(int mode) {
      String text = "观音：";
      if (mode == 0) {
         if (this.actionReady) {
            String reward = text + "恭喜获得：";
            switch (this.cellTypes[this.frameIndex]) {
               case 0:
                  reward = reward
                     + this.itemNames[this.actionParams[this.frameIndex][0]][0]
                     + "x"
                     + this.actionParams[this.frameIndex][1];
                  break;
               case 1:
                  // The packed short holds the item id in the high byte and the level in the low
                  // byte, as in describeItem.
                  byte idHi = (byte)(this.actionParams[this.frameIndex][0] >> 8);
                  byte idLo = (byte)this.actionParams[this.frameIndex][0];
                  reward = reward + this.buildSimpleLabel(idHi, idLo);
                  break;
               case 2:
                  idHi = (byte)(this.actionParams[this.frameIndex][0] >> 8);
                  idLo = (byte)this.actionParams[this.frameIndex][0];
                  byte valHi = (byte)(this.actionParams[this.frameIndex][1] >> 8);
                  byte valLo = (byte)this.actionParams[this.frameIndex][1];
                  reward = reward + this.buildLabel(idHi, idLo, valHi, valLo);
                  break;
               case 3:
                  // Gold is added while the text is built, so each call for a type-3 cell grants
                  // it again.
                  this.addGold(this.actionParams[this.frameIndex][1]);
                  reward = reward + "金币x" + this.actionParams[this.frameIndex][1];
            }

            text = reward + "。";
         } else {
            text = text + "背包空间不足，无法获得物品。";
            // A full bag still uses up one of actionsLeft.
            this.actionsLeft--;
         }
      } else if (mode == 1) {
         text = text + this.failMessages[this.animKinds[this.frameIndex]];
      }

      // Modes other than 0 and 1 arrive here with only the speaker prefix as text.
      this.loadCharacter(text);
      this.canvas.setGameState(11);
   }

   private void advanceAnimation(int anim) {
      // animState[anim] holds the animation, the frame and a tick counter. animFrames[..][..][1]
      // is the frame's length in ticks. The counter is a pre-incremented byte, so lengths must be
      // 1 to 127 to match before it wraps.
      if (++this.animState[anim][2] == this.animFrames[this.animState[anim][0]][this.animState[anim][1]][1]) {
         this.animState[anim][2] = 0;
         // After the last frame the animation loops back to frame 0.
         if (++this.animState[anim][1] == this.animFrames[this.animState[anim][0]].length) {
            this.animState[anim][1] = 0;
         }
      }
   }

   private void drawHpBar(byte id, int y) {
      this.canvas.drawSprite(14, 120, y - 10, 20);
      this.drawItemAt(id, 120, y - 10);
      this.drawNumber(2, this.comboCount, 220, y, 17);
      this.canvas.drawArrow(0, 220, y - 2, 33);
      this.canvas.drawArrow(1, 220, y + 14, 17);
   }

   private void drawPetSprites(byte id, int x, int y) {
      // Each part is drawn with the buffValues row chosen by the part's first value.
      for (int i = 0; i < this.bossStats[id].length; i++) {
         short key = this.bossStats[id][i][0];
         this.canvas
            .drawSpriteAligned(
               this.image,
               this.bossStats[id][i][2],
               this.bossStats[id][i][3],
               this.bossStats[id][i][1],
               x,
               y,
               1,
               this.buffValues[key]
            );
      }
   }

   private void showSkillTooltip(short[] stats) {
      // Clearing first means an empty entry (id below 0) shows no tooltip instead of the previous
      // one's text.
      this.canvas2.lines = null;
      if (stats[0] >= 0) {
         this.canvas2.configure(this.describeSkill(stats), 102, 216, 102, 236, 156, 44, -2);
      }
   }

   private void drawStatComparison(short[] stats, short[] base) {
      if (stats != null) {
         // High byte: item id, low byte: quality level
         byte id = (byte)(stats[0] >> 8);
         byte lvl = (byte)stats[0];
         int group;
         // Ids come in blocks of five: 11–15 give group 0, 16–20 give 1, 21–25 give 2 and 26–30
         // give 3. Any other id falls back to group 0.
         if (id >= 11 && id <= 15) {
            group = 0;
         } else if (id >= 16 && id <= 20) {
            group = 1;
         } else if (id >= 21 && id <= 25) {
            group = 2;
         } else if (id >= 26 && id <= 30) {
            group = 3;
         } else {
            group = 0;
         }

         // The palette index is level + 3, so lvl + 3 must stay within colorPalette.
         this.canvas.drawText(this.itemNames[id][0], 180, 80, 17, this.canvas.colorPalette[lvl + 3]);

         for (int i = 0; i < this.equipRules[group].length; i++) {
            String rowLabel = this.statNames[this.equipRules[group][i]] + ":";
            this.canvas.drawText(rowLabel, 110, 110 + i * 24, 20, 0);
            int x = 110 + GameCanvas.measureText(rowLabel) + 10;
            int delta;
            int color;
            // With no base, the value itself counts as the delta. Any nonzero stat is then
            // highlighted and followed by its own value in brackets.
            if (base == null) {
               delta = stats[i + 1];
               if (delta != 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            } else {
               // For example, 30 against a base of 25 shows "30 (+5)" in palette colour 4, and 20
               // against 25 shows "20 (-5)" in colour 2. Equal values show no bracket.
               delta = stats[i + 1] - base[i + 1];
               if (delta < 0) {
                  color = this.canvas.colorPalette[2];
               } else if (delta > 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            }

            String valueText = String.valueOf(stats[i + 1]);
            this.canvas.graphics.setColor(color);
            this.canvas.graphics.drawString(valueText, x, 110 + i * 24, 20);
            int deltaX = x + GameCanvas.measureText(valueText) + 10;
            if (delta < 0) {
               // Negative numbers already print their minus sign, so only positive deltas need a
               // "+".
               String deltaText = "(" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            } else if (delta > 0) {
               String deltaText = "(+" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            }
         }
      }
   }

   private String describeSkill(short[] stats) {
      byte id = (byte)(stats[0] >> 8);
      byte lvl = (byte)stats[0];
      // These are the same blocks of five as in drawStatComparison, e.g. id 23 gives (23 - 11) / 5
      // = 2. Only ids 11 to 30 give a row of equipRules; there is no fallback here.
      byte group = (byte)((id - 11) / 5);
      String text = this.buildSimpleLabel(id, lvl) + "：" + this.itemNames[id][1];

      for (int i = 0; i < this.equipRules[group].length; i++) {
         text = text + this.statNames[this.equipRules[group][i]] + stats[i + 1] + " ";
      }

      return text;
   }

   private void drawPetStats(short[] stats, short[] base) {
      if (stats != null) {
         byte id = (byte)(stats[0] >> 8);
         byte lvl = (byte)stats[0];
         byte kind = (byte)(stats[1] >> 8);
         byte sub = (byte)stats[1];
         String name = this.itemNames[id][0];
         // Level 0 items get no prefix. sub counts from 1 into factionNames[kind].
         if (lvl > 0) {
            name = this.factionNames[kind][sub - 1] + name;
         }

         this.canvas.drawText(name, 180, 80, 17, this.canvas.colorPalette[lvl + 3]);

         // This is the same layout handleInput uses for spriteFrames3 entries: stats start at
         // position 2, in allStatOrder order.
         for (int i = 0; i < this.allStatOrder.length; i++) {
            String rowLabel = this.statNames[this.allStatOrder[i]] + ":";
            this.canvas.drawText(rowLabel, 110, 110 + i * 24, 20, 0);
            int x = 110 + GameCanvas.measureText(rowLabel) + 10;
            int delta;
            int color;
            if (base == null) {
               delta = stats[i + 2];
               if (delta != 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            } else {
               delta = stats[i + 2] - base[i + 2];
               if (delta < 0) {
                  color = this.canvas.colorPalette[2];
               } else if (delta > 0) {
                  color = this.canvas.colorPalette[4];
               } else {
                  color = this.canvas.colorPalette[0];
               }
            }

            String valueText = String.valueOf(stats[i + 2]);
            this.canvas.graphics.setColor(color);
            this.canvas.graphics.drawString(valueText, x, 110 + i * 24, 20);
            int deltaX = x + GameCanvas.measureText(valueText) + 10;
            if (delta < 0) {
               String deltaText = "(" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            } else if (delta > 0) {
               String deltaText = "(+" + delta + ")";
               this.canvas.graphics.drawString(deltaText, deltaX, 110 + i * 24, 20);
            }
         }
      }
   }

   private void showItemTooltip(short[] stats) {
      this.canvas2.lines = null;
      if (stats[0] >= 0) {
         this.canvas2.configure(this.describeItem(stats), 102, 216, 102, 236, 156, 44, -2);
      }
   }

   private boolean isBusy() {
      return this.busy != 0;
   }

   private String describeItem(short[] stats) {
      byte id = (byte)(stats[0] >> 8);
      byte lvl = (byte)stats[0];
      byte kind = (byte)(stats[1] >> 8);
      byte sub = (byte)stats[1];
      String text = this.buildLabel(id, lvl, kind, sub) + "：" + this.itemNames[id][1];

      for (int i = 0; i < this.allStatOrder.length; i++) {
         // Unlike describeSkill, stats of zero or below are left out of the text.
         if (stats[i + 2] > 0) {
            text = text + this.statNames[this.allStatOrder[i]] + stats[i + 2] + " ";
         }
      }

      return text;
   }
}
