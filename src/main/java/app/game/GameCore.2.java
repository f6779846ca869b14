package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements MapData, FontHolder2, MenuText {
   /**
    * comboCount picks the overlay drawn over the main menu: 1 and 4 share the text box whose
    * message setScreen fills in.
    */
   private void paintScreen(Graphics graphics) {
      this.drawMainMenu(graphics);
      switch(this.comboCount) {
      case 0:
         return;
      case 1:
      case 4:
         this.drawTextBox(graphics);
         return;
      case 2:
      default:
         break;
      case 3:
         this.canvas.drawHelpScreen(graphics);
      }

   }

   private void drawMainMenu(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.panelStyle);

      for(int row = 0; row < MenuText.menuLabels.length; ++row) {
         drawRaisedPanel(graphics, 74, 105 + 35 * row, 88, 25);
         // costCursor is 1-based, so cursor 1 marks row 0.
         if (this.costCursor - 1 == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         if (row == 1) {
            if (OptionToggle.enabled) {
               // 44 is half the 88-wide panel at x 74, so this centres the label, e.g. charWidth
               // 12 and 4 characters give x 74 + 20 = 94. onOffLabels[0] is shown while the option
               // is on.
               MainCanvas.textFont.drawString(graphics, MenuText.menuLabels[row] + MenuText.onOffLabels[0], 74 + (44 - MainCanvas.textFont.charWidth * (MenuText.menuLabels[row] + MenuText.onOffLabels[0]).length() / 2), 124 + 35 * row, 0);
            } else {
               MainCanvas.textFont.drawString(graphics, MenuText.menuLabels[row] + MenuText.onOffLabels[1], 74 + (44 - MainCanvas.textFont.charWidth * (MenuText.menuLabels[row] + MenuText.onOffLabels[1]).length() / 2), 124 + 35 * row, 0);
            }
         } else {
            MainCanvas.textFont.drawString(graphics, MenuText.menuLabels[row], 74 + (44 - MainCanvas.textFont.charWidth * MenuText.menuLabels[row].length() / 2), 124 + 35 * row, 0);
         }

         // Reset to white after every row so only the cursor row stays red.
         MainCanvas.textFont.setColor(-1);
      }

   }

   private void setScreen(int screen) {
      this.comboCount = screen;
      switch(this.comboCount) {
      case 0:
         // Returning to screen 0 puts the cursor back on the first row; falls through to the
         // break.
         this.lastTick = 0;
         this.costCursor = 1;
      case 2:
      default:
         break;
      case 1:
         this.message = "退出游戏？";
         break;
      case 3:
         if (MainCanvas.helpLines.length % MainCanvas.selectionCount == 0) {
         }
         break;
      case 4:
         this.message = "回到主菜单？";
      }

   }

   private void paintSubScreen(Graphics graphics) {
      this.drawSlotMenu(graphics);
      switch(this.bagState) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.upgradeLabels);
         return;
      case 2:
         this.drawEquipMenu(graphics);
         return;
      case 3:
         this.drawDetailMenu(graphics);
         return;
      case 4:
         this.drawHelpList(graphics);
      default:
         return;
      case 5:
         this.drawMessage(graphics);
      }
   }

   private void drawSlotMenu(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.panelStyle);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      graphics.setColor(0);
      if (this.detailOpen) {
         MainCanvas.textFont.drawString(graphics, Constants.skillNames[cardSel], 120 - MainCanvas.textFont.charWidth * Constants.skillNames[cardSel].length() / 17, 86, 17);
      }

      int slot;
      // 3x3 grid of the first nine entries, the tenth sits below it
      for(slot = 0; slot < 9; ++slot) {
         // The first nine entries form a 3x3 grid, 27 pixels across and 22 down; sprite frames
         // start at 39, so entry 9 below the grid is frame 48.
         drawTitleBar(graphics, 113 + slot % 3 * 27, 122 + slot / 3 * 22, 20);
         cardSprites.paintFrame(graphics, slot + 39, 114 + slot % 3 * 27, 123 + slot / 3 * 22, 0);
         if (slot == cardSel && this.bagState == 0) {
            drawFocusFrame(graphics, 113 + slot % 3 * 27, 122 + slot / 3 * 22, 18, 18);
         }
      }

      drawTitleBar(graphics, 139, 190, 20);
      cardSprites.paintFrame(graphics, 48, 140, 191, 0);
      if (cardSel == 9 && this.bagState == 0) {
         drawFocusFrame(graphics, 139, 190, 18, 18);
      }

      iconSheet.paintFrame(graphics, 55, 54, 112, 0);

      for(slot = 0; slot < 4; ++slot) {
         drawTitleBar(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 20);
         // -1 marks an empty equip slot; the four slots form a 2x2 grid.
         if (this.equipSlots[slot] != -1) {
            cardSprites.paintFrame(graphics, this.equipSlots[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         iconSheet.paintFrame(graphics, slot + 61, 51 + slot % 2 * 26, 150 + slot / 2 * 38, 0);
      }

      drawRaisedPanel(graphics, 38, 212, 165, 46);
      // The skill's current level indexes its description row, so each level must have a
      // description.
      String levelText = "等级" + this.palette.skillLevels[cardSel] + "|" + Constants.skillDescriptions[cardSel][this.palette.skillLevels[cardSel]];
      String[] lines = TextUtils.splitByWidth(levelText, 160);
      if (this.detailOpen) {
         this.drawScrollTextFont(graphics, lines, 40, 211, 165, 46);
      }

      iconSheet.paintFrame(graphics, 69, 120 - iconSheet.frameWidth(46) / 2, 259, 0);
      this.drawText(graphics, 120 - iconSheet.frameWidth(46) / 2 + 40, 259, "" + Constants.skillPoints, 3);
   }

   private void drawEquipMenu(Graphics graphics) {
      for(int slot = 0; slot < 4; ++slot) {
         if (this.equipSlots[slot] != -1) {
            cardSprites.paintFrame(graphics, this.equipSlots[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         // While choosing a slot, the selected card is drawn over whatever that slot holds, as a
         // preview.
         if (this.equipIndex == slot && this.bagState == 2) {
            cardSprites.paintFrame(graphics, cardSel + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
            drawFocusFrame(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 18, 18);
         }
      }

   }

   private void drawDetailMenu(Graphics graphics) {
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 212, 165, 46);
      // equipIndex must be 0 to 3; an empty slot shows no name or description.
      if (this.equipSlots[this.equipIndex] != -1) {
         MainCanvas.textFont.drawString(graphics, Constants.skillNames[this.equipSlots[this.equipIndex]], 120 - graphics.getFont().stringWidth(Constants.skillNames[this.equipSlots[this.equipIndex]]) / 2, 99, 0);
         String levelText = "等级" + this.palette.skillLevels[this.equipSlots[this.equipIndex]] + "|" + Constants.skillDescriptions[this.equipSlots[this.equipIndex]][this.palette.skillLevels[this.equipSlots[this.equipIndex]]];
         String[] lines = TextUtils.splitByWidth(levelText, 160);
         this.drawScrollTextFont(graphics, lines, 40, 211, 165, 46);
      }

      for(int slot = 0; slot < 4; ++slot) {
         if (this.equipSlots[slot] != -1) {
            cardSprites.paintFrame(graphics, this.equipSlots[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         if (this.equipIndex == slot) {
            drawFocusFrame(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 18, 18);
         }
      }

   }

   /**
    * Each colour is drawn as two rectangles offset by one pixel, which cuts the corners off. The
    * order matters: dark outline first, then lighter layers inset over it. The first pass is one
    * pixel taller, leaving a dark line under the panel.
    */
   private static void drawRaisedPanel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(394761);
      graphics.fillRect(x + 1, y, width - 2, height + 1);
      graphics.fillRect(x, y + 1, width, height - 1);
      graphics.setColor(6970974);
      graphics.fillRect(x + 1, y, width - 2, height);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.setColor(14593660);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(16707534);
      graphics.fillRect(x + 4, y + 3, width - 8, height - 6);
      graphics.fillRect(x + 3, y + 4, width - 6, height - 8);
   }

   /**
    * The two rectangles one pixel apart leave the four corner pixels unpainted, giving a rounded
    * look.
    */
   private static void drawLitFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(13408627);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.fillRect(x + 1, y, width - 2, height);
   }

   /**
    * Same rounded shape as drawLitFrame, in the other colour.
    */
   private static void drawDimFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(15783050);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.fillRect(x + 1, y, width - 2, height);
   }

   private void drawCardDetail(Graphics graphics) {
      this.drawCardPagerFrame(graphics);
      switch(this.itemCount) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.equipSlotLabels);
         return;
      case 2:
         this.drawCardList(graphics);
         return;
      case 3:
         this.drawMessage(graphics);
      default:
         return;
      }
   }

   private void drawCardPagerFrame(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.panelStyle);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 198, 165, 61);
      // Index 3 is the button below the three card slots and has no card, so it gets no title or
      // description.
      if (this.cardIndex < 3 && this.cards[this.cardIndex] != null) {
         String title = "";

         // Prefixes are added in a fixed order, one for each non-zero buff timer.
         for(int affix = 0; affix < 3; ++affix) {
            if (this.cards[this.cardIndex].buffTimers[affix] != 0) {
               switch(affix) {
               case 0:
                  title = title + "富有的";
                  break;
               case 1:
                  title = title + "老练的";
                  break;
               case 2:
                  title = title + "幸运的";
               }
            }
         }

         title = title + this.cards[this.cardIndex].name;
         // Tiers above 2 use the small font's current colour; lower tiers are tinted by
         // extraCount, which must index MenuText.colors.
         if (this.cards[this.cardIndex].tier > 2) {
            MainCanvas.smallFont.drawString(graphics, title, 120 - MainCanvas.smallFont.charWidth * title.length() / 2, 99, 0);
         } else {
            drawCenteredText(graphics, title, MenuText.colors[this.cards[this.cardIndex].extraCount], 120 - MainCanvas.smallFont.charWidth * title.length() / 2, 99);
         }

         if (this.cards[this.cardIndex].label != null) {
            String attributes = this.cards[this.cardIndex].describeAttributes();
            String description = attributes + "|" + this.cards[this.cardIndex].label;
            String[] lines = TextUtils.splitByWidth(description, 160);
            this.drawScrollText(graphics, lines, 40, 198, 165, 61);
         }
      }

      int cell;
      for(cell = 0; cell < 20; ++cell) {
         drawTitleBar(graphics, 98 + 19 * (cell % 5), 112 + 20 * (cell / 5), 20);
      }

      graphics.setColor(-1);
      iconSheet.paintFrame(graphics, 45, 45, 114, 0);
      drawTitleBar(graphics, 50, 175, 47);
      graphics.setColor(-1);
      iconSheet.paintFrame(graphics, 50, 58, 177, 0);
      // Focus frames on this panel are drawn only while no submenu is open, that is itemCount 0.
      if (this.cardIndex == 3 && this.itemCount == 0) {
         drawFocusFrame(graphics, 50, 175, 40, 18);
      }

      drawTitleBar(graphics, 62, 130, 20);
      if (this.cards[0] != null) {
         cardSprites.paintFrame(graphics, ((Actor2)this.cards[0]).state, 62, 130, 0);
      }

      if (this.cardIndex == 0 && this.itemCount == 0) {
         drawFocusFrame(graphics, 62, 130, 18, 18);
      }

      for(cell = 0; cell < 2; ++cell) {
         drawTitleBar(graphics, 48 + 25 * (cell % 2), 152, 20);
         if (this.cards[cell + 1] != null) {
            cardSprites.paintFrame(graphics, ((Actor2)this.cards[cell + 1]).state, 48 + 25 * (cell % 2), 152, 0);
         }

         if (this.cardIndex == cell + 1 && this.itemCount == 0) {
            drawFocusFrame(graphics, 48 + 25 * (cell % 2), 152, 18, 18);
         }
      }

      this.drawCardPager(graphics);
   }

   private void drawCardList(Graphics graphics) {
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 198, 165, 61);
      // The length check comes first so an empty list is never indexed; cursorIndex must still be
      // below the length.
      if (this.cardList.length > 0 && this.cardList[this.cursorIndex] != null) {
         String title = "";

         for(int affix = 0; affix < 3; ++affix) {
            if (this.cardList[this.cursorIndex].buffTimers[affix] != 0) {
               switch(affix) {
               case 0:
                  title = title + "富有的";
                  break;
               case 1:
                  title = title + "老练的";
                  break;
               case 2:
                  title = title + "幸运的";
               }
            }
         }

         title = title + this.cardList[this.cursorIndex].name;
         if (this.cardList[this.cursorIndex].tier > 2) {
            MainCanvas.smallFont.drawString(graphics, title, 120 - MainCanvas.smallFont.charWidth * title.length() / 2, 99, 0);
         } else {
            drawCenteredText(graphics, title, MenuText.colors[this.cardList[this.cursorIndex].extraCount], 120 - MainCanvas.smallFont.charWidth * title.length() / 2, 99);
         }

         graphics.setColor(-65536);
         if (this.cardList[this.cursorIndex].label != null) {
            String attributes = this.cardList[this.cursorIndex].describeAttributes();
            String description = attributes + "|" + this.cardList[this.cursorIndex].label;
            String[] lines = TextUtils.splitByWidth(description, 160);
            this.drawScrollText(graphics, lines, 40, 198, 165, 61);
         }
      }

      for(int cell = 0; cell < 20; ++cell) {
         drawTitleBar(graphics, 98 + 19 * (cell % 5), 112 + 20 * (cell / 5), 20);
      }

      graphics.setColor(-1);
      iconSheet.paintFrame(graphics, 45, 45, 114, 0);
      this.drawCardPager(graphics);
   }

   // Scroll bar on the right, then the 5x4 grid of the visible rows
   private void drawCardPager(Graphics graphics) {
      // Integer division, so pageCount is 0 while there are fewer cards than columnCount; the else
      // branch below then pins the knob at the top and avoids dividing 70 by zero.
      this.pageCount = this.cardList.length / this.columnCount;
      this.pageIndex = this.cursorIndex / 5;
      graphics.setColor(13421772);
      graphics.fillRect(194, 116, 5, 70);
      iconSheet.paintFrame(graphics, 5, 194, 109, 0);
      iconSheet.paintFrame(graphics, 5, 194, 185, 1);
      graphics.setColor(0);
      if (this.pageCount != 0) {
         // The 70-pixel track is split evenly per page, e.g. pageCount 7 gives 10 pixels per step;
         // pageIndex counts rows of five, not pages.
         iconSheet.paintFrame(graphics, 66, 194, 116 + this.pageIndex * (70 / this.pageCount), 0);
      } else {
         iconSheet.paintFrame(graphics, 66, 194, 116, 0);
      }

      this.drawIndex = 0;
      this.lastIndex = 0;
      // Twenty cells show four rows of five. Up to index 19 the window starts at 0; past that it
      // ends on the cursor's row, e.g. cursorIndex 23 gives drawIndex 5 and shows cards 5 to 24.
      if (this.cursorIndex < 20) {
         this.drawIndex = 0;
         this.lastIndex = 19;
      } else {
         this.drawIndex = 5 * (this.cursorIndex / 5 + 1) - 20;
         this.lastIndex = 5 * (this.cursorIndex / 5 + 1);
      }

      for(int cell = 0; cell < 20; ++cell) {
         // Cells past the end of cardList stay empty, so a short list is not read out of bounds.
         if (this.drawIndex < this.cardList.length) {
            cardSprites.paintFrame(graphics, ((Actor2)this.cardList[this.drawIndex]).state, 98 + 19 * (cell % 5), 114 + 20 * (cell / 5), 0);
            if (this.cursorIndex == this.drawIndex && this.itemCount == 2) {
               drawFocusFrame(graphics, 98 + 19 * (cell % 5) - 1, 112 + 20 * (cell / 5), 18, 18);
            }

            // Only types 62, 63 and 64 show a stack count over their icon.
            if (((Actor2)this.cardList[this.drawIndex]).type == 62 || ((Actor2)this.cardList[this.drawIndex]).type == 63 || ((Actor2)this.cardList[this.drawIndex]).type == 64) {
               this.drawText(graphics, 98 + 19 * (cell % 5) + 6, 112 + 20 * (cell / 5) + 8, "" + this.cardList[this.drawIndex].stackCount, 2);
            }
         }

         // The loop never runs more than 20 cells, whatever lastIndex holds.
         if (this.drawIndex == this.lastIndex) {
            break;
         }

         ++this.drawIndex;
      }

   }

   private void paintStatusScreen(Graphics graphics) {
      this.drawStatusPanel(graphics);
      switch(this.bagIndex) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.settingsLabels);
         return;
      case 2:
         this.drawHotkeys(graphics);
         return;
      case 3:
         this.drawMessage(graphics);
         return;
      case 4:
         this.drawItemMenu(graphics);
      default:
      }
   }

   private void drawStatusPanel(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.panelStyle);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      iconSheet.paintFrame(graphics, 55, 47, 126, 0);
      drawTitleBar(graphics, 40, 143, 18);
      drawTitleBar(graphics, 75, 143, 18);
      // Checking itemCursor against itemCount first keeps an empty inventory from indexing items.
      if (this.itemCursor < this.player.itemCount && this.detailOpen) {
         drawCenteredText(graphics, this.player.items[this.itemCursor].name, MenuText.colors[0], 120 - MainCanvas.smallFont.charWidth * this.player.items[this.itemCursor].name.length() / 2, 99);
      }

      // Each quick slot shows its item only when the id is set, the player holds it and the stack
      // is above zero.
      if (this.player.findItemIndex(this.bonusTicks) != -1 && this.bonusTicks != -1 && this.player.items[this.player.findItemIndex(this.bonusTicks)].stackCount > 0) {
         cardSprites.paintFrame(graphics, ((Actor2)this.player.items[this.player.findItemIndex(this.bonusTicks)]).state, 40, 143, 0);
      }

      if (this.player.findItemIndex(this.hintCounter) != -1 && this.hintCounter != -1 && this.player.items[this.player.findItemIndex(this.hintCounter)].stackCount > 0) {
         cardSprites.paintFrame(graphics, ((Actor2)this.player.items[this.player.findItemIndex(this.hintCounter)]).state, 75, 143, 0);
      }

      iconSheet.paintFrame(graphics, 59, 41, 168, 0);
      iconSheet.paintFrame(graphics, 60, 73, 168, 0);
      this.drawItemGrid(graphics, this.itemCursor, this.player.items);
   }

   private void drawOptionList(Graphics graphics, String[] options) {
      drawFrame(graphics, 60, 148, 120, 70);

      for(int row = 0; row < options.length; ++row) {
         // The selected row is drawn red; rows are 20 pixels apart.
         if (this.selected == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawString(graphics, options[row], 120 - MainCanvas.textFont.charWidth * options[row].length() / 2, 148 + row * 20 + 20, 0);
         MainCanvas.textFont.setColor(-1);
      }

   }

   /**
    * Does not centre by itself; callers pass an x already centred on 120. The colour goes back to
    * white afterwards so later small-font text is not tinted.
    */
   private static void drawCenteredText(Graphics graphics, String text, int color, int x, int y) {
      MainCanvas.smallFont.setColor(color);
      MainCanvas.smallFont.drawString(graphics, text, x, y, 0);
      MainCanvas.smallFont.setColor(-1);
   }

   private void requestScrollReset() {
      // Only sets the flag; the next scroll draw resets cameraX to 0 and clears it.
      this.isDead = true;
   }

   // Scrolls the lines upward inside the clip, starting over once they have left it
   private void drawScrollText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
      int textHeight = lines.length * 14;
      graphics.setClip(x, y + 4, width, height - 6);
      // The lines start at the bottom of the box and rise one pixel per paint, so they have left
      // it after textHeight plus height pixels, e.g. 3 lines in a 61-high box restart after 103
      // paints; isDead forces an immediate restart.
      if (this.cameraX <= -(textHeight + height) || this.isDead) {
         this.cameraX = 0;
         this.isDead = false;
      }

      for(int line = 0; line < lines.length; ++line) {
         MainCanvas.smallFont.drawString(graphics, lines[line], x + 1, y + height + this.cameraX - 3 + line * 15, 0);
      }

      // cameraX is shared with drawScrollTextFont, so only one scrolling text should be drawn per
      // frame or both advance twice as fast.
      --this.cameraX;
      // Restores the full 240x320 clip so later drawing is not cut to the text box.
      graphics.setClip(0, 0, 240, 320);
   }

   private void drawScrollTextFont(Graphics graphics, String[] lines, int x, int y, int width, int height) {
      int textHeight = lines.length * graphics.getFont().getHeight();
      graphics.setClip(x, y + 4, width, height - 6);
      if (this.cameraX <= -(textHeight + height) || this.isDead) {
         this.cameraX = 0;
         this.isDead = false;
      }

      for(int line = 0; line < lines.length; ++line) {
         MainCanvas.textFont.drawString(graphics, lines[line], x + 1, y + height + this.cameraX - 3 + line * (graphics.getFont().getHeight() + 1), 0);
      }

      --this.cameraX;
      graphics.setClip(0, 0, 240, 320);
   }

   private void drawHelpList(Graphics graphics) {
      drawFrame(graphics, 60, 148, 120, 70);

      for(int row = 0; row < MenuText.unloadLabels.length; ++row) {
         // activeScene marks the highlighted row here.
         if (this.activeScene == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawString(graphics, MenuText.unloadLabels[row], 120 - MainCanvas.textFont.charWidth * MenuText.unloadLabels[row].length() / 2, 163 + row * 20 + 20, 0);
         MainCanvas.textFont.setColor(-1);
      }

   }

   public static void drawStorageScreen(Graphics graphics, int selectedSlot, int mode) {
      String[] titles = new String[]{"存储进度", "读取进度"};
      String[] slotTexts = new String[]{"无", "无", "无"};

      // slotTexts has three entries, so recordTimes must hold at most three slots. A time of 0 or
      // less shows a level-0 placeholder.
      for(int slot = 0; slot < MainCanvas.recordTimes.length; ++slot) {
         if (MainCanvas.recordTimes[slot] > 0L) {
            slotTexts[slot] = "等级" + MainCanvas.recordScores[slot] + " " + formatTime(MainCanvas.recordTimes[slot]);
         } else {
            slotTexts[slot] = "等级0 00时00分";
         }

         // Makes every slot text end with '分' whether or not the formatted time already does.
         if (slotTexts[slot].charAt(slotTexts[slot].length() - 1) != '分') {
            slotTexts[slot] = slotTexts[slot] + "分";
         }
      }

      drawFrame(graphics, 40, 97, 160, 150);
      // mode picks the title: 0 for save, 1 for load; any other value throws.
      MainCanvas.textFont.drawString(graphics, titles[mode], 120 - MainCanvas.textFont.charWidth * titles[mode].length() / 17, 112, 17);

      for(int row = 0; row < slotTexts.length; ++row) {
         drawRaisedPanel(graphics, 61, 102 + 35 * (row + 1), 118, 25);
         if (selectedSlot == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawString(graphics, slotTexts[row], 64, 109 + 35 * (row + 1), 16);
         MainCanvas.textFont.setColor(-1);
      }

   }

   public int stage = 1;
   public StyledText[] buttons;
   public int state;
   public int frame;
   public boolean paused;
   public int coinCount;
   public int frameCounter;
   public int counter;
   public int cameraY;
   public int pendingScreen = -1;
   public PageStack overlay;
   public PlayerActor player;
   public int coins = 0;
   public int duration = 1000;
   public int spriteCount;
   public MainCanvas canvas;
   public int critRate = -1;
   public int barY = -1;
   public int lastDamage = 0;
   public Image image;
   public int step = 0;
   public static SpriteSheet iconSheet;
   public static SpriteSheet cardSprites;
   public boolean detailOpen;
   public Constants palette;
   public int bonusTicks;
   public int hintCounter;
   public int[] equipSlots;
   public byte panelStyle;
   public int mode;
   public int bagIndex;
   public int itemCount;
   public int costCursor;
   public int comboCount;
   public int equipIndex;
   public Creature[] cards;
   public int cardIndex;
   public int cursorIndex;
   public int pageIndex;
   public int pageCount;
   public int columnCount;
   public int drawIndex;
   public int lastIndex;
   public int selected;
   public int cameraX;
   public boolean isDead;
   public int activeScene;
   public int lastTick;
   public String message;
   private int itemCursor;
   public int phase;
   /**
    * Static, so the selected skill survives across GameCore instances.
    */
   public static int cardSel = 0;
   public int bagState;
   public Creature[] cardList;
}
