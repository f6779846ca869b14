package app.game;
import javax.microedition.lcdui.Graphics;

// This part draws the item detail, hotkey, bag grid and dialog screens, and formats elapsed time as text.
public final class GameCore implements MapData, FontHolder2, MenuText {

	public int stage = 1;
	public StyledText[] buttons;
	public int bkid;
	public int messageId;
	public int selectId;
	public int selected = -1;
	public PlayerActor player;
	public int frame = 0;
	public int rank;
	public boolean gamePaused;
	public byte descStep = -1;
	public int spriteCount = 0;

	public static Animation iconSheet;
	public static Animation cardSprites;
	public static Animation fontSheet;

	public boolean detailOpen;
	public static int pageSize = 3;
	public int bonus;
	public int hintCounter;
	public byte borderStyle;
	public int score;
	public int bagState;
	public int equipState;
	public int column;
	public int danmakuType;
	public int dmg;
	public int menuMode;
	public String message;
	public int cursor;
	public int confirmChoice;
	public int rageLevel;

	private int rowCount; // 背包行数
	private int rowIndex; // 当前所在行
	private int bagIndex;
	public int cursor2;
	public int bonus2;
	public byte[] flags;

	// 将毫秒转换为 "时/分" 文本
	private static String formatTime(long millis) {
		String v = "";
		long seconds = (millis / 1000);
		long minutes = seconds / 60;
		if (minutes / 60 > 0) {
			v = (new StringBuffer()).append(v).append(minutes / 60).append("时").toString();
			if (minutes % 60 > 9) {
				v = (new StringBuffer()).append(v).append(minutes % 60).append("分").toString();
			} else {
				v = (new StringBuffer()).append(v).append("0").append(minutes % 60).append("分").toString();
			}
		} else {
			v = (new StringBuffer()).append(v).append("00时").toString();
			if (minutes % 60 > 9) {
				v = (new StringBuffer()).append(v).append(minutes % 60).append("分").toString();
			} else {
				v = (new StringBuffer()).append(v).append("0").append(minutes % 60).append("分").toString();
			}
		}
		if (minutes / 60 <= 0 && (minutes % 60) == 0) {
			v = "00时01分";
		}

		return v;
	}

	private static void drawConfirm(Graphics w) {
		drawFrame(w, 60, 125, 120, 70);
		w.setColor(0xffffff);
		// The string is centred on x=120 by its character count times charWidth. This assumes
		// every glyph, including the two-character prefix, has the same width.
		Fonts.bitmapFont.drawString(w, "是否" + settingsLabels[1], 120 - (Fonts.tileSheet.charWidth * (settingsLabels[1].length() + "是否".length()) / 2), 160 - Fonts.tileSheet.charWidth / 2 + 13, 0);

	}

	private void drawMessage(Graphics w) {
		drawFrame(w, 50, 130, 140, 70);
		Fonts.bitmapFont.drawString(w, message, 120 - ((Fonts.tileSheet.charWidth * message.length()) / 2), 160 - Fonts.tileSheet.charWidth / 2 + 20, 0);
	}

	private void drawDetail(Graphics w) {

		drawTitleBar(w, 36, 110, 18);
		drawTitleBar(w, 36, 131, 18);
		drawTitleBar(w, 36, 152, 18);
		drawTitleBar(w, 92, 118, 18);
		drawTitleBar(w, 92, 137, 18);
		drawTitleBar(w, 92, 118, 18);
		// Each item's sprite position is chosen by its variant, but the focus frame is chosen by
		// the slot index i. The two must agree for the frame to surround the icon.
		for (int i = 0; i < player.equippedItems.length; i++) {
			if (player.equippedItems[i] != null) {

				switch (player.equippedItems[i].variant) {
					case 0:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 93, 138, 0);
					}
					break;
					case 1:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 93, 119, 0);
					}
					break;
					case 2:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 37, 132, 0);
					}
					break;
					case 3:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 93, 119, 0);
					}
					break;
					case 4:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 37, 153, 0);
					}
					break;
					case 5:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(w, ((Actor2) player.equippedItems[i]).state, 37, 111, 0);
					}
					break;
					default:
				}

			}
			switch (i) {
				case 0:

				if (cursor == i) {
					drawFocusFrame(w, 91, 137, 18, 18);

				}
				break;
				case 2:
				if (cursor == i) {

					drawFocusFrame(w, 35, 131, 18, 18);
				}
				break;
				case 4:
				if (cursor == i) {

					drawFocusFrame(w, 35, 152, 18, 18);
				}
				break;
				case 5:
				if (cursor == i) {

					drawFocusFrame(w, 35, 110, 18, 18);
				}
				break;
				case 1:
				if (cursor == i) {

					drawFocusFrame(w, 91, 118, 18, 18);
				}
				break;
				case 3:
				if (cursor == i) {

					drawFocusFrame(w, 91, 118, 18, 18);
				}
				break;
				default:
			}

		}

		drawRaisedPanel(w, 37, 80, 165, 23);
		drawRaisedPanel(w, 38, 212, 165, 46);
		// Six stat cells in two rows of three, placed 55 px apart across and 18 px apart down.
		for (int ttttt = 0; ttttt < 6; ttttt++) {
			drawLitFrame(w, 38 + 1 + ((ttttt % 3) * 55), 175 + 1 + ((ttttt / 3) * (17 + 1)), 53, 16);
		}
		// cursor must be a valid index into equippedItems here, because it is read without a range
		// check.
		if (player.equippedItems[cursor] != null) {
			String f2 = "";
			// The prefixes are added in buff order 0, 1, 2, whatever order the switch cases appear
			// in. Only timers that are non-zero add a prefix.
			for (int j = 0; j < 3; j++) {
				if (player.equippedItems[cursor].buffTimers[j]!= 0) {
					switch (j) {
						case 0:
						f2 += "富有的";
						break;
						case 2:
						f2 += "幸运的";
						break;
						case 1:
						f2 += "老练的";
						break;
					}
				}
			}
			f2 += player.equippedItems[cursor].displayName;

			drawCenteredText(w, f2, MenuText.colors[player.equippedItems[cursor].extraCount], 120 - Fonts.tileSheet.charWidth * f2.length() / 2, 99);
			int a[] = new int[6];
			a[0] = player.equippedItems[cursor].baseStats[0];
			a[1] = player.equippedItems[cursor].baseStats[1];
			a[2] = player.equippedItems[cursor].baseStats[2];
			a[3] = player.equippedItems[cursor].baseStats[3];
			a[4] = player.equippedItems[cursor].baseStats[4];
			a[5] = player.equippedItems[cursor].baseStats[5];

			w.setColor(0xff0000);
			// Only stats of zero or more are labelled, with a leading "+". Negative stats leave
			// their cell blank.
			for (int i = 0; i < 6; i++) {
				if (a[i] >= 0) {
					drawText(w, 38 + 13 + ((i % 3) * 60) + (1 - i % 3) * 4, 175 + 3 + (i / 3) * 20, "+" + a[i], 3);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				int xx = i % 3 != 0 ? 38 + 13 : 38 + 20;
				drawText(w, xx + ((i % 3) * 60), 175 - 1 + (i / 3) * (18 + 4), "--", 3);
			}
		}

		iconSheet.drawSprite(w, 67, 41, 177, 0);
		iconSheet.drawSprite(w, 58, 95, 177, 0);
		iconSheet.drawSprite(w, 53, 150, 177, 0);
		iconSheet.drawSprite(w, 54, 41, 195, 0);
		iconSheet.drawSprite(w, 56, 95, 195, 0);
		iconSheet.drawSprite(w, 57, 150, 195, 0);
		w.setColor(0xff0000);
		String str = null;

		// The description box is filled only when the focused item has a description. The
		// attribute text and the description are joined with "|".
		if ((player.equippedItems[cursor] != null) && (player.equippedItems[cursor].description != null)) {

			str = player.equippedItems[cursor].describeAttributes();

			str = (new StringBuffer()).append(str).append("|").append(player.equippedItems[cursor].description).toString();

			drawWrappedText(w, TextUtils.splitByWidth(str, 160), 40, 211, 165, 46);
		}

	}

	private void drawUnloadChoice(Graphics w) {
		drawFrame(w, 60, 130, 120, 70);
		for (int i = 0; i < MenuText.unloadDestroyLabels.length; i++) {
			// The selected entry is drawn in opaque red, -65536 being 0xFFFF0000. The colour is
			// reset to white (-1) after every label so only the chosen one stays red.
			if (confirmChoice == i) {
				Fonts.bitmapFont.setColor(-65536);
			}
			Fonts.bitmapFont.drawString(w, MenuText.unloadDestroyLabels[i], 120 - (MenuText.equipOptionLabels[i].length() * Fonts.bitmapFont.charWidth / 2),

			160 + i * 25, 0);
			Fonts.bitmapFont.setColor(-1);
		}
	}

	private void drawTextBox(Graphics w) {
		drawFrame(w, 60, 130, 120, 70);
		Fonts.bitmapFont.drawString(w, message, 120 - (message.length() * Fonts.bitmapFont.charWidth / 2) + 6, 160 - w.getFont().getHeight() / 2 + 20, 0);
	}

	private void drawHotkeys(Graphics w) {
drawPanel(w, 30, 57, 180, 220, borderStyle);

		drawRaisedPanel(w, 37, 80, 165, 23);
		w.setColor(0xffffff);
				w.drawString("快捷键", 37 + 10, 123 + 3, Graphics.TOP | Graphics.LEFT);
		iconSheet.drawSprite(w, 55, 47, 123 + 3, 0);
		// rageLevel picks which of the two slots has focus. The item at bagIndex is drawn in the
		// focused slot, and the stored one (hintCounter or bonus) in the other slot. The stored
		// one is drawn only if findItemIndex finds it and its stackCount is above zero.
		if (rageLevel == 0) {
						drawTitleBar(w, 40, 143, 18);
			drawTitleBar(w, 74 + 1, 143, 18);
			if (player.findItemIndex(hintCounter) != -1 && hintCounter != -1 && player.bagItems[player.findItemIndex(hintCounter)].stackCount > 0) {

				cardSprites.drawSprite(w, ((Actor2)this.player.bagItems[this.player.findItemIndex(hintCounter)]).state , 74 + 1, 143, 0);
			}
			if (this.player.bagItems[this.bagIndex] != null) {

				cardSprites.drawSprite(w, ((Actor2)this.player.bagItems[this.bagIndex]).state , 40, 143, 0);
			}

			drawFocusFrame(w, 40 - 1, 143, 18, 18);

		} else {
			drawTitleBar(w, 40, 143, 18);
			drawTitleBar(w, 74 + 1, 143, 18);
			if (player.findItemIndex(bonus) != -1 && bonus != -1 && player.bagItems[player.findItemIndex(bonus)].stackCount > 0) {

				cardSprites.drawSprite(w, ((Actor2)this.player.bagItems[this.player.findItemIndex(bonus)]).state , 40, 143, 0);

			}
			if (this.player.bagItems[this.bagIndex] != null) {

				cardSprites.drawSprite(w, ((Actor2)this.player.bagItems[this.bagIndex]).state , 74 + 1, 143, 0);

			}

			drawFocusFrame(w, 74, 143, 18, 18);
		}
		w.setColor(16777215);
		w.drawString("1", 41, 168, Graphics.TOP | Graphics.LEFT);
		w.drawString("3", 41 + 31 + 1, 168, Graphics.TOP | Graphics.LEFT);
		iconSheet.drawSprite(w, 59, 41, 168, 0);
		iconSheet.drawSprite(w, 60, 41 + 31 + 1, 168, 0);

		drawItemGrid(w, this.bagIndex, this.player.bagItems);
	}

	public static void drawText(final Graphics w, final int x, final int y, final String d, final int c) {
		int xoffset = 0;

		// Each colour c owns a block of ten digit frames starting at 10*c, with '0' at the block's
		// first frame. Symbols use fixed frames whatever c is. Any other character draws nothing
		// and does not move the pen.
		final int index = 10 * c;
		for (int i = 0; i < d.length(); i++) {
			switch (d.charAt(i)) {
				case '1':
				fontSheet.drawSprite(w, index + 1, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 1);
				break;
				case '2':
				fontSheet.drawSprite(w, index + 2, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 2);
				break;
				case '3':
				fontSheet.drawSprite(w, index + 3, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 3);
				break;
				case '4':
				fontSheet.drawSprite(w, index + 4, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 4);
				break;
				case '5':
				fontSheet.drawSprite(w, index + 5, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 5);
				break;
				case '6':
				fontSheet.drawSprite(w, index + 6, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 6);
				break;
				case '7':
				fontSheet.drawSprite(w, index + 7, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 7);
				break;
				case '8':
				fontSheet.drawSprite(w, index + 8, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 8);
				break;
				case '9':
				fontSheet.drawSprite(w, index + 9, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index + 9);
				break;
				case '0':
				fontSheet.drawSprite(w, index, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(index);
				break;
				case '?':
				// '?' and '-' are drawn 4 px lower than the other glyphs.
				fontSheet.drawSprite(w, 45, x + xoffset, y + 4, 0);
				xoffset += fontSheet.charWidth(45);
				break;
				case '/':
				fontSheet.drawSprite(w, 42, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(42);
				break;
				case '+':
				fontSheet.drawSprite(w, 43, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(43);
				break;
				case '-':
				fontSheet.drawSprite(w, 44, x + xoffset, y + 4, 0);
				xoffset += fontSheet.charWidth(43);
				break;
				case '#':
				fontSheet.drawSprite(w, 41, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(31);
				break;
				case '*':
				fontSheet.drawSprite(w, 40, x + xoffset, y, 0);
				xoffset += fontSheet.charWidth(30);
				break;
				default:
				break;
			}
		}
	}

	private void setState2(int v) {
		bagState = v;
		switch (v) {
			case 0:
			resetPage();
			break;
			case 1:
			dmg = 0;
			break;
			case 2:
			menuMode = 1;
			break;
		}
	}

	private void setSubMenu(int n) {
		equipState = n;
		switch (n) {
			case 0:
			// Entering state 0 puts the cursor on slot 5, which drawDetail shows at the top of the
			// left column (35,110).
			cursor = 5;
			cursor2 = 0;
			break;
			case 1:
			dmg = 0;
			break;
			case 2:
			menuMode = 1;
			break;
			case 3:
			break;
			case 4:
			break;
			case 5: // 选项重置
			confirmChoice = 0;
			break;
		}
	}

	private void drawItemGrid(Graphics w, int index, Creature[] items) {
		// The grid has five columns, so rowCount and rowIndex are whole rows of five.
		rowCount = items.length / 5;
		rowIndex = index / 5;

		w.setColor(0xcccccc);
		w.fillRect(194, 116, 5, 70);

		iconSheet.drawSprite(w, 5, 194, 109, 0);
		iconSheet.drawSprite(w, 5, 194, 185, 1);

		// 滚动条滑块，最后一行时下移
		if (rowCount-1 == rowIndex) {
			iconSheet.drawSprite(w, 66, 194, 119 + (( 70 / rowCount) * (rowIndex)), 0);
		} else {
			iconSheet.drawSprite(w, 66, 194, 116 + (( 70 / rowCount) * (rowIndex)), 0);
		}

		for (int i = 0; i < 20; i++) {
			drawTitleBar(w, 95 + ((i % 5) * (18 + 1)) , 115 + ((i / 5) * (19 + 1)) , 18);
		}

		// Shows the first four rows until index reaches 20. After that, the window is scrolled so
		// the cursor's row is the bottom one. For example, index 23 gives raw 5, start 5 and end
		// 25, so slots 5 to 24 are shown.
		int raw = 0, start = 0, end = 19;
		if (index < 20) {
			start = 0;
			end = 19;
		} else {
			raw = index / 5;
			raw += 1;
			start = raw * 5 - 20;
			end = raw * 5;
		}
		int i = start;
		// Walks 20 cells from start, so slots from start to start+19 are drawn. Slots at or past
		// player.stackCount get no sprite or count, but can still take the focus frame.
		for (int i2 = 0; i2 < 20; i2++) {
			if (i < player.stackCount) {
				cardSprites.drawSprite(w, ((Actor2)player.bagItems[i]).state, 96 + ((i2 % 5) * 18) + (i2 % 5) * 1, 116 + ((i2 / 5) * 20), 0);

				drawText(w, 96 + ((i2 % 5) * 18) + (i2 % 5) * 1 + 18 - 13, 116 + ((i2 / 5) * 20) + 18 - 10,
						(new StringBuffer()).append("").append(player.bagItems[i].stackCount).toString(), 2);
			}
			if (index == i) {
				drawFocusFrame(w, 96 - 1 + ((i2 % 5) * 18) + (i2 % 5) - 1, 115 + ((i2 / 5) * 20), 18, 18);

			}
			if (i == end) {
				break;
			}
			i++;
		}

		drawRaisedPanel(w, 38, 198, 165, 60 + 1);
		w.setColor(0xff0000);
		w.setClip(42, 224, 157, 62);
		if (detailOpen) {

			if (player.bagItems[index] != null) {

				drawWrappedText(w, TextUtils.splitByWidth(player.bagItems[index].description, 160), 40, 198, 165, 61);
			}
		}
	}

	private void resetPage() {
		rowCount = 0;
		rowIndex = 0;
	}

	private void drawState(Graphics w) {
		paintDeck(w);
		// States 0 and 4 draw only the deck. States 3 and 7 both show the message box.
		switch (equipState) {
		case 0:
		break;
		case 1:
			drawOptionList(w, MenuText.equipOptionLabels);
		break;
		case 2:
			drawConfirm(w);
		break;
		case 3:
			drawMessage(w);
		break;
		case 4:
		break;
		case 5:
			drawDetail(w);
		break;
		case 6:
			drawUnloadChoice(w);
		break;
		case 7:
			drawMessage(w);
		break;
		}
	}
}
