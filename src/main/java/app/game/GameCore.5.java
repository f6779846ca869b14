package app.game;

import game.main.Mid;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements MapData, FontHolder2, MenuText {

    public int stage = 1;
    public int baseDelay = 400;
    public Vector pendingEvents;
    public Vector activeQueue;
    public Vector inventoryItems;
    public StyledText[] buttons;
    public int pageIndex;
    public int pageCount;
    public boolean paused;
    public int counter;
    public int state;
    public int cursorIndex;
    /**
     * -1 means nothing is selected.
     */
    public int selected = -1;
    public PlayerActor player;
    public Image barImage = null;
    public int cardIndex;
    public MainCanvas canvas;
    /**
     * -1 means no story scene is running, and drawScene shows the world instead.
     */
    public int activeScene = -1;
    public PathAnimator mapRunner;
    public long lastInputTime = 0L;
    public boolean showPanel;
    public MapNode currentPanel;
    public ScriptManager gameData;
    public byte flashTimer = (byte) -1;
    public ObjectList mapInfo;
    public Camera audio;
    public boolean shopOpen = false;
    public int frameCounter = 0;
    public int counterY = 0;
    public TileSheet musicPlayer;
    public static Animation iconSheet;
    public static Animation cardSprites;
    public static Animation buttonSkin;
    public static Animation fontSheet;
    public static FrameAnimator dialogSkin;
    public boolean detailOpen;
    public static int pageSize = 3;
    public int bonus;
    public int hintCounter;
    public int[] equipSlots;
    public int barX;
    public int barY;
    public int barWidth;
    public int cameraX;
    public int cameraY;
    public int cameraOffsetY;
    public int climbTimer;
    public int equipIndex;
    public int coins;
    public int spriteCount;
    public String[] bonusLabels;
    public String[] labels;
    public static int globalFrames = 0;
    public static boolean inputMode = false;
    public static int sessionCount = 0;
    public static SmsPaymentScreen nextScene;
    public static boolean[] unlockFlags = new boolean[]{false, false, false, false, false, false};
    private int lastTouchTime;
    public String[][] levelNames;
    public int linePage;
    public byte[] flags;

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int state) {
        g.setColor(16769965);
        g.fillRect(x + 1, y - 1, w - 2, h - 2);
        Painter.drawObject(g, iconSheet, 6, 39, 62, 0);
        // The header strip is drawn at a fixed place, not from x, y, w, h. For a frame width of
        // 10, it gets 146/10 + 3 = 17 middle tiles.
        int num = ((166 - iconSheet.getFrameWidth(6) * 2) / iconSheet.getFrameWidth(6)) + 3;
        for (int i = 0; i < num; i++) {
            Painter.drawObject(g, iconSheet, 9, (iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * i), 62, 0);
        }
        Painter.drawObject(g, iconSheet, 8, (iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * num), 62, 2);
        int offsetX = 37;
        int i = 37;
        for (int j = 0; j < 7; j++) {
            Painter.drawObject(g, iconSheet, j + 19, offsetX + 39, 63, 0);
            offsetX += iconSheet.getFrameWidth(j + 19);
            // i keeps the right edge of the segments before index state, so the state marker sits
            // after them. With state 0, i stays 37 and the marker lands at x 76.
            if (j < state) {
                i = offsetX;
            }
        }
        Painter.drawObject(g, iconSheet, state + 12, 49, 64, 0);
        Painter.drawObject(g, iconSheet, state + 26, i + 39, 63, 0);
        iconSheet.drawAnimated(g, 2, GameUtil.currentTime(), 37, 65, 0, true);
        iconSheet.drawAnimated(g, 3, GameUtil.currentTime(), ((iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * num)) - 2, 65, 0, true);
        // The border is laid 1 px left and 3 px above the filled area and grows by 2 and 3 px, so
        // it wraps the fill drawn above.
        y -= 3;
        x -= 1;
        w += 2;
        h += 3;
        int num1 = (((w - (iconSheet.getFrameWidth(4) * 2)) - (iconSheet.getFrameWidth(4) * 2)) / iconSheet.getFrameWidth(4)) + 1;
        int i1 = 0;
        while (i1 < num1) {
            Painter.drawObject(g, iconSheet, 6, ((x + iconSheet.getFrameWidth(3)) + (i1 * iconSheet.getFrameWidth(3))) + iconSheet.getFrameWidth(6), y + 2, 0);
            Painter.drawObject(g, iconSheet, 6, ((x + iconSheet.getFrameWidth(3)) + (i1 * iconSheet.getFrameWidth(3))) + iconSheet.getFrameWidth(6), (y + h) - 2 - iconSheet.getFrameHeight(6), 0);
            i1 = i1 + 1;
        }
        int num2 = (((h - (iconSheet.getFrameHeight(3) * 2)) - (iconSheet.getFrameWidth(4) * 2)) / iconSheet.getFrameWidth(6)) + 1;
        int i2 = 0;
        while (i2 < num2) {
            Painter.drawObject(g, iconSheet, 6, x + 2, (y + (iconSheet.getFrameHeight(3) * 2)) + (i2 * iconSheet.getFrameWidth(6)), 5);
            Painter.drawObject(g, iconSheet, 6, (x + w) - 2 - iconSheet.getFrameHeight(6), (y + (iconSheet.getFrameHeight(3) * 2)) + (i2 * iconSheet.getFrameWidth(6)), 5);
            i2 = i2 + 1;
        }
        Painter.drawObject(g, iconSheet, 3, x, y, 0);
        Painter.drawObject(g, iconSheet, 4, iconSheet.getFrameWidth(3) + x, y + 2, 0);
        Painter.drawObject(g, iconSheet, 4, x + 2, iconSheet.getFrameHeight(3) + y, 5);
        Painter.drawObject(g, iconSheet, 3, x, (y + h) - iconSheet.getFrameHeight(3), 6);
        Painter.drawObject(g, iconSheet, 4, iconSheet.getFrameWidth(3) + x, ((y + h) - 2) - iconSheet.getFrameHeight(4), 0);
        Painter.drawObject(g, iconSheet, 4, x + 2, (y + h) - (iconSheet.getFrameHeight(3) * 2), 5);
        Painter.drawObject(g, iconSheet, 3, (x + w) - iconSheet.getFrameWidth(3), (y + h) - iconSheet.getFrameHeight(3), 3);
        Painter.drawObject(g, iconSheet, 4, (x + w) - (iconSheet.getFrameWidth(3) * 2), ((y + h) - 2) - iconSheet.getFrameHeight(4), 0);
        Painter.drawObject(g, iconSheet, 4, ((x + w) - 2) - iconSheet.getFrameHeight(4), (y + h) - (iconSheet.getFrameHeight(3) * 2), 5);
        Painter.drawObject(g, iconSheet, 3, (x + w) - iconSheet.getFrameWidth(3), y, 5);
        Painter.drawObject(g, iconSheet, 4, (x + w) - (iconSheet.getFrameWidth(3) * 2), y + 2, 0);
        Painter.drawObject(g, iconSheet, 4, ((x + w) - 2) - iconSheet.getFrameHeight(4), y + iconSheet.getFrameWidth(3), 5);
    }

    private void drawFocusFrame(Graphics g, int x, int y, int w, int h) {
        if (this.detailOpen) {
            g.setColor(0);
            g.fillRect(x, y + 2, 4, h - 4);
            g.fillRect(x + 1, y + 1, 3, h - 2);
            g.fillRect(x + 2, y - 0, 2, h);
            g.fillRect((x + w) - 2, y - 0, 2, h);
            g.fillRect((x + w) - 2, y + 1, 3, h - 2);
            g.fillRect((x + w) - 2, y + 2, 4, h - 4);
            g.fillRect(x + 2, y - 0, w - 4, 3);
            g.fillRect(x + 2, (y + h) - 3, w - 4, 3);
            g.setColor(16709385);
            g.fillRect(x + 1, y + 2, 2, h - 4);
            g.fillRect((x + w) - 1, y + 2, 2, h - 4);
            g.fillRect(x + 2, y + 1, w - 2, 1);
            g.fillRect(x + 2, (y + h) - 2, w - 2, 1);
            dialogSkin.drawFrame(g, 0, GameUtil.currentTime(), x - 3, (y + (h / 2)) - 3, 0, true);
            dialogSkin.drawFrame(g, 1, GameUtil.currentTime(), (x + w) - 3, (y + (h / 2)) - 3, 0, true);
        }
    }

    private static void drawTitleBar(Graphics g, int x, int y, int w) {
        // Integer division leaves under one tile uncovered. For w = 100 with 10 px caps and 8 px
        // middles, there are 10 middle tiles. If w is smaller than the caps, no middles are drawn.
        int num = ((w - iconSheet.getFrameWidth(0)) - iconSheet.getFrameWidth(2)) / iconSheet.getFrameWidth(1);
        Painter.drawObject(g, iconSheet, 0, x, y, 0);
        int i = 0;
        while (i < num) {
            Painter.drawObject(g, iconSheet, 1, x + iconSheet.getFrameWidth(0) + (iconSheet.getFrameWidth(1) * i), y, 0);
            i = i + 1;
        }
        Painter.drawObject(g, iconSheet, 2, x + iconSheet.getFrameWidth(0) + (num * iconSheet.getFrameWidth(1)), y, 0);
    }

    private void drawCounter(Graphics g) {
        // flashTimer counts down once per draw, and once it passes zero it rests at -1 (idle).
        if (flashTimer >= 0 && (flashTimer -= 1) < 0) {
            flashTimer = (byte) -1;
        }
        drawDigits(g, 220, 60, "?", 0);
        if (((GameObject) player).ammo != 0 && ((GameObject) player).ammo % 5 != 0 && ((GameObject) player).ammo % 10 != 0 && (player.waitFrames % 5 == 0 || player.waitFrames % 10 == 0)) {
            flashTimer = (byte) 6;
        }
        int num = 1;
        if (player.waitFrames % 5 == 0 || player.waitFrames % 10 == 0) {
            // The x position uses counterY from the previous call.
            drawDigits(g, 240 - counterY, 45, new StringBuffer().append("").append(((GameObject) player).ammo).toString(), 0);
            num = 2;
        } else {
            drawDigits(g, 240 - counterY, 58, new StringBuffer().append("").append(((GameObject) player).ammo).toString(), 1);
        }
        if (((GameObject) player).ammo < 10) {
            // The drawn value is replaced by waitFrames, so the next call shows this frame's
            // waitFrames. counterY shifts the next call's x left by digit count.
            counterY = 40;
            ((GameObject) player).ammo = player.waitFrames;
            return;
        }
        if (((GameObject) player).ammo >= 10 && ((GameObject) player).ammo < 100) {
            ((GameObject) player).ammo = player.waitFrames;
            // Here num is 2 when waitFrames is a multiple of 5, so two digits shift by 56 instead
            // of 48.
            counterY = 40 + (num * 8);
            return;
        }
        if (((GameObject) player).ammo >= 100) {
            ((GameObject) player).ammo = player.waitFrames;
            // Three or more digits shift by 56 or 72.
            counterY = 40 + (num * 16);
        }
    }

    private void drawScene(Graphics g) {
        // State 6 shows the world alone, with no overlays or HUD.
        if (state == 6) {
            drawGameWorld(g);
            return;
        }
        if (activeScene >= 0) {
            drawStory(g);
            return;
        }
        drawGameWorld(g);
        if (shopOpen) {
            drawMinimap(g);
        }
        if (showPanel) {
            drawShade(g);
        }
        drawActors(g);
        if (currentPanel != null) {
            drawPageItems(MainCanvas.instance, g);
        }
        gameData.draw(g);
        // The HUD is shown only when the script waits on nothing and state is 0.
        if (gameData.waitTarget == -1 && state == 0) {
            drawHud(g);
        }
    }

    private void drawActors(Graphics g) {
        if (activeQueue.size() == 0) {
            return;
        }
        int i = 0;
        int size = 0;
        while (i < activeQueue.size()) {
            // Only fixed entries are restacked, 20 px apart from y = 240, in queue order. Others
            // keep their own y.
            if (((FloatingText) activeQueue.elementAt(i)).fixed) {
                ((FloatingText) activeQueue.elementAt(i)).y = 240 + (size * 20);
                size++;
            }
            ((FloatingText) activeQueue.elementAt(i)).draw(g);
            i++;
        }
    }

    private void drawStory(Graphics g) {
        drawGameWorld(g);
        if (mapRunner != null) {
            if (mapRunner.animId >= 0) {
                // The dialog is built only while the runner is not paused, and the runner is
                // paused before the build, so later frames only redraw it.
                if (!mapRunner.paused) {
                    mapRunner.pause();
                    currentPanel = new MapNode((short) 0);
                    currentPanel.children = new MapNode[1];
                    int num = mapRunner.frameParam;
                    // The longer placeholder ends with the same two characters as the shorter one,
                    // so it is replaced first (inner call); doing the shorter one first would
                    // consume the tail of the longer one.
                    StyledText text = new StyledText(TextUtils.replaceAll(TextUtils.replaceAll(mapInfo.langTexts[mapRunner.animId], "\u5973\u4e3b\u89d2", Mid.gameCanvas.lastInput), "\u4e3b\u89d2", Mid.gameCanvas.inputBuffer));
                    currentPanel.children[0] = new MapNode(mapRunner.actorId, num, TextUtils.wrapRich(text, Font.getFont(0, 0, 8), 210, 0));
                    selected = 0;
                    pageIndex = 0;
                    // This is ceiling division by pageSize: 7 items give 6/3 + 1 = 3 pages. Zero
                    // items still give 1 page, because -1/3 truncates to 0.
                    pageCount = (((currentPanel.children[selected].items.length - 1) / pageSize) + 1);
                    resetPageState();
                }
                mapRunner.draw(g);
                g.setColor(0);
                // A 60 px black strip (y 260..320) lies behind the dialog text.
                g.fillRect(0, 260, 240, 60);
                g.setColor(-1);
                if (currentPanel != null) {
                    drawPageItems(MainCanvas.instance, g);
                }
            } else if (mapRunner.effectId >= 0) {
                if (!mapRunner.paused) {
                    lastInputTime = GameUtil.currentTime();
                    // lastTouchTime holds the text colour here, and it starts at the fade-in value
                    // for 0 ms.
                    lastTouchTime = 0x222222;
                    mapRunner.pause();
                    String[] text = TextUtils.split(mapInfo.langTexts[mapRunner.effectId], '@');
                    levelNames = new String[text.length][];
                    int i = 0;
                    while (i < text.length) {
                        levelNames[i] = TextUtils.wrapLines(text[i], smallFont, 220);
                        i++;
                    }
                    linePage = 0;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(lastTouchTime);
                int i = 0;
                while (i < levelNames[linePage].length) {
                    // Lines are centred at x = 120 (anchor 17 is TOP|HCENTER), 20 px apart from y
                    // = 106.
                    MainCanvas.instance.drawString(g, levelNames[linePage][i], 120, 106 + (i * 20), 17);
                    i++;
                }
                // each page fades in for 1.2 s, fades out for 1.2 s, then the next page follows
                int num = (int) (GameUtil.currentTime() - lastInputTime);
                // After 2400 ms, the overlay moves to the next page with a fresh timer and colour.
                // After the last page, effectId = -1 ends the overlay, and the next frame falls
                // through to the resume branch.
                if (num > 2400) {
                    if (linePage >= levelNames.length - 1) {
                        mapRunner.effectId = -1;
                    } else {
                        linePage++;
                        lastInputTime = GameUtil.currentTime();
                        lastTouchTime = 0x222222;
                    }
                } else {
                    if (num < 1200) {
                        int i2 = ((num * 10000) / 1200);
                        // Fade-in: i2 scales 0..1200 ms to 0..10000, and each grey channel runs
                        // from 34 (0x22) to 255. At 600 ms, i2 = 5000 and the channel is 34 + 110
                        // = 144, giving 0x909090.
                        lastTouchTime = (((34 + (((221 * i2) / 10000))) << 16) | ((34 + (((221 * i2) / 10000))) << 8) | (34 + (((i2 * 221) / 10000))));
                    } else {
                        int i3 = ((((num - 1200) * 10000) / 1200));
                        // Fade-out mirrors the fade-in, from 255 down to 34. At 1800 ms, i3 = 5000
                        // and -221*5000/10000 truncates to -110, so the channel is 145.
                        lastTouchTime = (((0xff + (((-221 * i3) / 10000))) << 16) | ((0xff + (((-221 * i3) / 10000))) << 8) | (0xff + (((i3 * -221) / 10000))));
                    }
                }
            } else {
                if (mapRunner.paused) {
                    mapRunner.resume();
                }
                mapRunner.draw(g);
                g.setColor(0);
                g.fillRect(23, 0, 0, 290);
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                g.setColor(-1);
            }
        }
        g.setColor(0);
        // The top 35 px band is drawn last, so it covers every story branch.
        g.fillRect(0, 0, 240, 35);
    }

    private void drawPaymentDialog(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (inputMode) {
            // When the per-message price is 1, the shown message count is cursorX + 1. Otherwise
            // it is cursorX.
            if (this.canvas.cursorY == 1) {
                MainCanvas.drawWrappedText(g, new StringBuffer().append(labels[globalFrames]).append("\n").append("需支付信息费2元，发送").append(this.canvas.cursorX + 1).append("条短信，").append(this.canvas.cursorY).append("元/条（不含通信费）.").append("\n").append(this.canvas.infoText).toString(), 5, 10, 230, 300, sessionCount);
            } else {
                MainCanvas.drawWrappedText(g, new StringBuffer().append(labels[globalFrames]).append("\n").append("需支付信息费2元，发送").append(this.canvas.cursorX).append("条短信，").append(this.canvas.cursorY).append("元/条（不含通信费）.").append("\n").append(this.canvas.infoText).toString(), 5, 10, 230, 300, sessionCount);
            }
        } else {
            g.setColor(16711680);
            // The highlight row follows globalFrames, one bold-font line per row from y = 10.
            g.fillRect(0, 10 + (globalFrames * boldFont.getHeight()), 240, boldFont.getHeight());
            g.setFont(boldFont);
            g.setColor(-1);
            for (int i = 0; i < bonusLabels.length; i++) {
                g.drawString(bonusLabels[i], 120, 10 + (i * boldFont.getHeight()), 17);
            }
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which put the soft-key labels in the
        // screen corners.
        g.drawString("确定", 0, 320, 36);
        g.drawString("返回", 240, 320, 40);
    }

    private void drawHud(Graphics g) {
        buttonSkin.drawFrame(g, 1, 40, 289, 0);
        if (player.findItemIndex(this.bonus) != -1) {
            cardSprites.drawFrame(g, ((GameObject) player.bagItems[player.findItemIndex(this.bonus)]).state, 45, 293, 0);
        }
        if (player.findItemIndex(this.hintCounter) != -1) {
            cardSprites.drawFrame(g, ((GameObject) player.bagItems[player.findItemIndex(this.hintCounter)]).state, 25, 293, 0);
        }
        int i = 0;
        while (i < equipSlots.length) {
            if (equipSlots[i] != -1) {
                cardSprites.drawFrame(g, 39 + equipSlots[i], 85 + (i * 20), 293, 0);
            }
            i++;
        }
        // The clip width is proportional to attributes[5] out of attributes[6], which must be
        // non-zero: 50 of 200 gives 31 of 124 px.
        g.setClip(42, 316, (player.attributes[5] * 124) / player.attributes[6], 3);
        g.drawImage(barImage, 42, 276, 0);
        g.drawImage(barImage, 97, 276, 0);
        g.drawImage(barImage, 153, 276, 0);
        g.setClip(0, 0, 240, 320);
        buttonSkin.drawFrame(g, 10, 38, 5, 0);
        buttonSkin.drawFrame(g, 10, 38, 16, 0);
        buttonSkin.drawFrame(g, 11, 38, 27, 0);
        buttonSkin.drawFrame(g, 0, 2, 5, 0);
        // HP bar: 30 of max 120 gives 30*66/120 = 16 px. The getMaxHp() result must be non-zero.
        g.setClip(39, 6, (player.attributes[0] * 66) / player.getMaxHp(), 6);
        g.drawImage(barImage, 39, -18, 0);
        g.setClip(0, 0, 240, 320);
        g.setClip(39, 17, (player.attributes[2] * 66) / player.getMaxMp(), 6);
        g.drawImage(barImage, 39, -13, 0);
        g.setClip(0, 0, 240, 320);
        if (player.attributes[27] != 100) {
            // The gauge is 60 px wide at 100. At exactly 100 the animation is drawn instead of the
            // bar.
            g.setClip(38, 28, (player.attributes[27] * 60) / 100, 4);
            g.drawImage(barImage, 38, -8, 0);
            g.setClip(0, 0, 240, 320);
        } else {
            buttonSkin.drawAnimated(g, 0, GameUtil.currentTime(), 38, 26, 0, true);
        }
        g.setColor(-1);
        drawDigits(g, 2 + iconSheet.getFrameWidth(39), 39, new StringBuffer().append("").append(player.attributes[4]).toString(), 3);
        iconSheet.drawFrame(g, 39, 2, 37, 0);
        g.drawString(Mid.gameCanvas.inputBuffer, 4, 15, 0);
        if (player.lockedTarget != null) {
            g.setColor(-1);
            if (player.lockedTarget.name != null) {
                g.drawString(player.lockedTarget.name, 171, 6, 0);
            }
            buttonSkin.drawFrame(g, 11, 183, 27, 0);
            iconSheet.drawFrame(g, 39, 191, 27 - iconSheet.getFrameHeight(39), 0);
            drawDigits(g, 191 + iconSheet.getFrameWidth(39), 29 - iconSheet.getFrameHeight(39), new StringBuffer().append("").append(player.lockedTarget.attributes[4]).toString(), 3);
            // attributes[1] of the locked target must be non-zero.
            g.setClip(184, 27, (player.lockedTarget.attributes[0] * 49) / player.lockedTarget.attributes[1], 6);
            g.drawImage(barImage, 184, 27, 0);
            g.setClip(0, 0, 240, 320);
        }
        drawDigits(g, 55, 302, "1", 2);
        drawDigits(g, 76, 302, "3", 2);
        drawDigits(g, 96, 302, "7", 2);
        drawDigits(g, 115, 302, "9", 2);
        drawDigits(g, 135, 302, "*", 2);
        drawDigits(g, 154, 302, "#", 2);
        MainCanvas.instance.setColor(0xFFFFFFFF);
        // The label is right-aligned by its character count times a fixed charWidth.
        MainCanvas.instance.drawString(g, confirmLabels[2], 240 - (MainCanvas.instance.charWidth * confirmLabels[2].length()), 320, 0);
        MainCanvas.instance.setColor(0xFFFFFFFF);
        MainCanvas.instance.drawString(g, "商城", 0, 320, 0);
    }

    private void drawShade(Graphics g) {
        // Screen position of the hole's top-left, centred on the player using the camera offset.
        int num = (player.attributes[22] - this.musicPlayer.frameWidth) - Camera.viewX;
        int num1 = ((player.attributes[23] - (this.musicPlayer.frameHeight / 2)) - 70) - Camera.viewY;
        g.setColor(0);
        g.fillRect(0, 0, num, 320);
        g.fillRect(num + (2 * this.musicPlayer.frameWidth), 0, 240, 320);
        // The top and bottom fills reach 5 px into the hole. The corner frames drawn next cover
        // that overlap.
        g.fillRect(0, 0, 240, num1 + 5);
        g.fillRect(0, (num1 + (2 * this.musicPlayer.frameHeight)) - 5, 240, 320);
        // One frame is reused for four quarters, with transforms 2, 1 and 3 mirroring it. It
        // alternates between frames 0 and 1 each tick.
        this.musicPlayer.drawFrame(g, MainCanvas.frameIndex % 2, num, num1, 0);
        this.musicPlayer.drawFrameAt(g, MainCanvas.frameIndex % 2, num + this.musicPlayer.frameWidth, num1, 0, 2);
        this.musicPlayer.drawFrameAt(g, MainCanvas.frameIndex % 2, num, num1 + this.musicPlayer.frameHeight, 0, 1);
        this.musicPlayer.drawFrameAt(g, MainCanvas.frameIndex % 2, num + this.musicPlayer.frameWidth, num1 + this.musicPlayer.frameHeight, 0, 3);
    }

    private void resetAfterScene() {
        audio.firstDraw = true;
        if (mapRunner != null) {
            // The camera is restored from the runner before mapRunner is cleared, because the
            // runner supplies the origin.
            Camera.viewX = mapRunner.originX;
            Camera.viewY = mapRunner.originY;
        }
        activeScene = -1;
        paused = false;
        mapRunner = null;
        if (gameData.pendingTaskId > -1) {
            // Task 10 with unlockFlags[4] unset opens the payment screen, and the script is not
            // advanced.
            if (gameData.pendingTaskId == 10 && !unlockFlags[4]) {
                globalFrames = 4;
                // globalFrames is also the row into labels in the payment dialog, and it yields
                // the code "04" here.
                this.canvas.spareHandler = PaymentCodes.create("143", "001", new StringBuffer().append("0").append(globalFrames).toString(), "000", "2");
                this.canvas.labelBuffer = this.canvas.spareHandler.label;
                this.canvas.nameBuffer = this.canvas.spareHandler.name;
                this.canvas.infoText = this.canvas.spareHandler.info;
                this.canvas.hintText = this.canvas.spareHandler.hint;
                this.canvas.statusText = this.canvas.spareHandler.status;
                this.canvas.cursorY = this.canvas.spareHandler.pricePerMessage;
                this.canvas.cursorX = this.canvas.spareHandler.messageCount;
                nextScene = new SmsPaymentScreen(this.canvas);
            } else {
                currentPanel = null;
                gameData.waitTarget = -1;
                ScriptManager scriptManager = gameData;
                // actionIndex must advance before runNext, or the same action would run again.
                scriptManager.actionIndex += 1;
                gameData.runNext();
            }
        }
        player.setMode((byte) 0);
    }

    public final void addText(String s, int w) {
        // Wrapped to 156 px with the small font. The StyledText[] is queued in pendingEvents for
        // later display.
        StyledText[] text = TextUtils.wrapRich(new StyledText(s), smallFont, 156, w);
        pendingEvents.addElement(text);
    }
}
