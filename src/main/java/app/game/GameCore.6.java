package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore implements MapData, FontHolder2, MenuText {
	public int stage = 1;
	public int delayTime = 400;
	public Vector pendingEvents;
	public Vector activeQueue;
	public StyledText[] buttons;
	public int pageIndex;
	public int pageCount;
	public boolean paused;
	public int coins;
	public int itemCursor2;
	public int state;
	public int cameraMode;
	public int selected = -1;
	public PageStack overlay;
	public PlayerActor player;
	public int counter;
	public MainCanvas canvas;
	public int activeScene = -1;
	public MapRunner mapRunner;
	public long enterTime = 0L;
	public MapNode currentPanel;
	public QteEvent activeDialog;
	public long dialogStartTime = 0L;
	public GameData gameData;
	public Spawner[] spawners;
	public Camera audio;
	public Actor2[] sprites;
	public Actor2[] extraSprites;
	public Effect[] effectList;
	public boolean loaded;
	public boolean dirty;
	public boolean failed;
	public int frame2 = 0;
	public Image effectImage;
	public boolean autoBattle = false;
	public int spriteCount = 0;
	public static Animation iconSheet;
	public static Animation headSprites;
	public static FrameAnimator dialogSkin;
	/**
	 * Lines of panel text shown per page.
	 */
	public static int pageSize = 3;
	public int cameraX;
	public int cameraY;
	public byte borderStyle;
	public int lastVisible;
	public int jumpCount;
	public int hintCounter;
	public int maxCount;
	public int stalledHints;
	public int updateTimer;
	public int barWidth;
	public int lastDamage;
	public int counter2;
	public int lastTick;
	private int cheatTapCount;
	public int stalledRune;
	public int bagState;
	public int equipState;
	public String[] bonusLabels;
	public static int globalFrames = 0;
	public static SmsPaymentScreen nextScene;
	/**
	 * One flag per entry. Saved together with savedCounts by saveProgress.
	 */
	public static boolean[] unlockFlags = new boolean[] { false, false, false, false, false, false };
	public static int[] savedCounts = new int[] { 0, 0, 0, 0, 0, 0 };
	private Vector messageQueue;
	public Trigger backgroundFx;
	public boolean autoFire;
	public long lastBeatTime;
	public long currentFrameTime;
	public boolean autoPlay;

	private void drawItemList(Graphics g) {
		drawFrame(g, 10, 37, 220, (buttons.length + 2) * 20);
		g.setColor(-1);
		int itemX = 10;
		// Centers the first button's text on x = 120, using lineHeight as the width of one
		// character. Six characters at lineHeight 16 give 120 - 48 = 72. Every button uses this
		// same x.
		if (buttons.length > 0) itemX = 120 - buttons[0].text.length() * MainCanvas.font.lineHeight / 2;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].draw(MainCanvas.font, g, itemX, 37 + (i + 1) * 20, 0);
		}
		// Reads buttons[0], so the array must not be empty.
		if (buttons[0].style == 1 && dialogSkin != null) {
			dialogSkin.draw(g, 6, 0L, 10, 37 + (buttons.length + 2) * 20, false);
			dialogSkin.draw(g, 6, 0L, 165, 37 + (buttons.length + 2) * 20, false);
		}
	}

	private void drawMinimap(Graphics g) {
		if (audio.image == null) {
			return;
		}
		int ox = 240 - audio.image.getWidth() - 10;
		g.drawImage(audio.image, ox, 10, 0);
		// Scales the world position to minimap pixels. x = 600 in a 1200-wide world on a 60px
		// image gives 30. worldWidth and worldHeight must be nonzero.
		int px = player.attributes[22] * audio.image.getWidth() / audio.worldWidth;
		int py = player.attributes[23] * audio.image.getHeight() / audio.worldHeight;
		g.setColor(0x00FF00);
		g.fillRect(ox + px, 10 + py, 4, 4);
		g.setColor(0x000000);
		g.drawRect(ox, 10, audio.image.getWidth(), audio.image.getHeight());
	}

	// Fills the box and surrounds it with border pieces taken from the "ui" sheet.
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xFFE3AD);
		g.fillRect(x + 1, y - 1, width - 2, height - 2);
		// The border is laid 1px left of and 3px above the fill, and grows by 2 and 3, so the
		// pieces overlap the fill's edges.
		y -= 3;
		x -= 1;
		width += 2;
		height += 3;
		if (iconSheet == null) iconSheet = ResourceCache.getScript("ui");
		// Tiles per horizontal edge: the width left after two corner pieces and two edge pieces,
		// divided by the tile width, plus one. For example, width 222 with corners 8, edges 6 and
		// tile 10 gives (222 - 16 - 12) / 10 + 1 = 20.
		int count = (width - iconSheet.widthOf(3) * 2 - iconSheet.widthOf(4) * 2) / iconSheet.widthOf(6) + 1;
		for (int i = 0; i < count; i++) {
			Painter.drawObject(g, iconSheet, 6, x + iconSheet.widthOf(3) + i * iconSheet.widthOf(3) + iconSheet.widthOf(6), y + 2, 0);
			Painter.drawObject(g, iconSheet, 6, x + iconSheet.widthOf(3) + i * iconSheet.widthOf(3) + iconSheet.widthOf(6), y + height - 2 - iconSheet.heightOf(6), 0);
		}
		// Vertical count uses the same formula on the height, with the corner height in place of
		// the corner width.
		count = (height - iconSheet.heightOf(3) * 2 - iconSheet.widthOf(4) * 2) / iconSheet.widthOf(6) + 1;
		for (int i = 0; i < count; i++) {
			Painter.drawObject(g, iconSheet, 6, x + 2, y + iconSheet.heightOf(3) * 2 + i * iconSheet.widthOf(6), 5);
			Painter.drawObject(g, iconSheet, 6, x + width - 2 - iconSheet.heightOf(6), y + iconSheet.heightOf(3) * 2 + i * iconSheet.widthOf(6), 5);
		}
		Painter.drawObject(g, iconSheet, 3, x, y, 0);
		Painter.drawObject(g, iconSheet, 4, x + iconSheet.widthOf(3), y + 2, 0);
		Painter.drawObject(g, iconSheet, 4, x + 2, y + iconSheet.heightOf(3), 5);
		Painter.drawObject(g, iconSheet, 3, x, y + height - iconSheet.heightOf(3), 6);
		Painter.drawObject(g, iconSheet, 4, x + iconSheet.widthOf(3), y + height - 2 - iconSheet.heightOf(4), 0);
		Painter.drawObject(g, iconSheet, 4, x + 2, y + height - iconSheet.heightOf(3) * 2, 5);
		Painter.drawObject(g, iconSheet, 3, x + width - iconSheet.widthOf(3), y + height - iconSheet.heightOf(3), 3);
		Painter.drawObject(g, iconSheet, 4, x + width - iconSheet.widthOf(3) * 2, y + height - 2 - iconSheet.heightOf(4), 0);
		Painter.drawObject(g, iconSheet, 4, x + width - 2 - iconSheet.heightOf(4), y + height - iconSheet.heightOf(3) * 2, 5);
		Painter.drawObject(g, iconSheet, 3, x + width - iconSheet.widthOf(3), y, 5);
		Painter.drawObject(g, iconSheet, 4, x + width - iconSheet.widthOf(3) * 2, y + 2, 0);
		Painter.drawObject(g, iconSheet, 4, x + width - 2 - iconSheet.heightOf(4), y + iconSheet.widthOf(3), 5);
	}

	private void drawPageItems(BitmapFont f, Graphics g) {
		if (currentPanel == null) return;
		g.setFont(FontHolder2.smallFont);
		drawFrame(g, 0, 260, 240, 60);
		g.setColor(-1);
		if (!paused) {
			for (int i = 0; i < pageSize; i++) {
				// Item index on the current page. With pageSize 3, page 2 covers items 6 to 8.
				int index = pageIndex * pageSize + i;
				if (currentPanel != null && currentPanel.children != null && currentPanel.children[selected].items != null && index < currentPanel.children[selected].items.length) {
					currentPanel.children[selected].items[index].draw(MainCanvas.font, g, 10, 269 + i * (f == null ? 18 : f.lineHeight), 0);
				}
			}
		} else {
			// During the reveal, lines before itemCursor2 are drawn whole and the line at
			// itemCursor2 only up to coins characters.
			for (int i = 0; i < itemCursor2 + 1; i++) {
				int index = pageIndex * pageSize + i;
				if (index < currentPanel.children[selected].items.length) {
					if (i == itemCursor2) {
						currentPanel.children[selected].items[index].drawRange(MainCanvas.font, g, 0, coins, 10, 269 + i * (f == null ? 18 : f.lineHeight), 0);
					} else {
						currentPanel.children[selected].items[index].draw(MainCanvas.font, g, 10, 269 + i * (f == null ? 18 : f.lineHeight), 0);
					}
				}
			}
		}
		if (currentPanel.children[selected].y != -1 && headSprites != null) {
			headSprites.drawAt(g, currentPanel.children[selected].y, 240 - headSprites.widthOf(currentPanel.children[selected].y), 158, 0);
		}
		if (currentPanel.children[selected].x != -1) {
			drawFrame(g, 0, 220, 100, 40);
			MainCanvas.font.setColor(-256);
			// Centered in the 100x40 box drawn above: x = 50, and y around 240, the box's middle.
			MainCanvas.font.drawText(g, gameData.strings[currentPanel.children[selected].x], 50, 240 - MainCanvas.font.lineHeight / 2, 17);
			MainCanvas.font.setColor(-1);
		}
	}

	private void drawGameWorld(Graphics g) {
		audio.paint(g);
		g.setClip(0, 0, 240, 320);
		if (mapRunner == null) {
			if (state == 0) {
				for (int i = 0; i < 3; i++) {
					if (effectList[i] != null && effectList[i].kind != -1) effectList[i].draw(g);
				}
			}
			if (state != 6) {
				lastBeatTime = GameUtil.currentTime();
				drawSprites(g);
				if (activeDialog != null) {
					activeDialog.animator.draw(g, activeDialog.frameId, GameUtil.currentTime(), 120, 110, true);
				}
			}
		}
	}

	private void drawOverlay(Graphics g, Actor2 sprite, int x, int y) {
		if (sprite.invincible && effectImage != null) g.drawImage(effectImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	private int getScreenX(Actor2 sprite) {
		return sprite.attributes[22] - Camera.viewX;
	}

	private int getScreenY(Actor2 sprite) {
		return sprite.attributes[23] - Camera.viewY;
	}

	private void drawSprites(Graphics g) {
		autoBattle = false;
		for (int i = 0; i < spriteCount; i++) {
			try {
				// Draws live sprites that canActOn accepts. Kinds 12 and 24 are drawn even while
				// dying.
				if (sprites[i] != null && ((!sprites[i].dying && canActOn(sprites[i])) || sprites[i].kind == 12 || sprites[i].kind == 24)) {
					int x = getScreenX(sprites[i]);
					int y = getScreenY(sprites[i]);
					drawOverlay(g, sprites[i], x, y);
					sprites[i].render(g, x, y);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restarts the character-by-character reveal from the first line of the page.
	 */
	private void resetPageState() {
		paused = true;
		itemCursor2 = 0;
		coins = 0;
	}

	private void updateDialogs() {
		for (int i = 0; i < sprites.length; i++) {
			if (activeDialog == null) {
				// A kind-7 sprite touching the player becomes the active dialog, and its timeLimit
				// counts from now in ms.
				if (sprites[i] != null && sprites[i].kind == 7 && player.getHitRect().intersects(sprites[i].getCollisionRect())) {
					activeDialog = (QteEvent) sprites[i];
					dialogStartTime = GameUtil.currentTime();
				}
			} else if (GameUtil.currentTime() - dialogStartTime > activeDialog.timeLimit) {
				// When the dialog times out, every object queued by a type-1 trigger is marked
				// dying and the queue is emptied.
				for (int j = 0; j < messageQueue.size(); j++) {
					((Actor) World.sceneObjects.elementAt(Integer.parseInt((String) messageQueue.elementAt(j)))).dying = true;
					autoFire = false;
				}
				messageQueue.removeAllElements();
				activeDialog = null;
			}
			// A trigger fires once when touched. It stays active until the actor that fired it
			// leaves, then it is cleared and can fire again.
			if (sprites[i] != null && sprites[i].kind == 8) {
				if (!((Trigger) sprites[i]).active) {
					if (player.getHitRect().intersects(sprites[i].getCollisionRect())) {
						runTrigger((Trigger) sprites[i], player);
					}
					if (player.selectedIndex >= 0 && player.target != null && player.target.getHitRect().intersects(sprites[i].getCollisionRect())) {
						runTrigger((Trigger) sprites[i], player.target);
					}
				} else {
					if (!player.getHitRect().intersects(sprites[i].getCollisionRect())) {
						clearTrigger((Trigger) sprites[i], player);
					}
					if (player.selectedIndex >= 0 && player.target != null && player.target.getHitRect() != null && !player.target.getHitRect().intersects(sprites[i].getCollisionRect())) {
						clearTrigger((Trigger) sprites[i], player.target);
					}
				}
			}
		}
	}

	public final void restoreTriggers() {
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].kind == 8
					&& PlayerActor.effectCache.containsKey("" + ((Trigger) sprites[i]).triggerId)) {
				((Trigger) sprites[i]).dying = false;
			}
		}
	}

	public final void updateCharacters() {
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].kind == 14) {
				((ItemPickup) sprites[i]).checkCollected();
			}
		}
	}

	private static void clearTrigger(Trigger trigger, Actor2 actor) {
		// Only the actor recorded as the trigger's region can clear it.
		if (trigger.region.equals(actor)) {
			if (trigger.type == 6) {
				for (int i = 0; i < trigger.targets.length; i++) {
					if (trigger.targets[i] >= 0) ((HideableSprite) World.sceneObjects.elementAt(trigger.targets[i])).hidden = false;
				}
			}
			trigger.active = false;
		}
	}

	private void runTrigger(Trigger trigger, Actor2 actor) {
		if (trigger.dying) return;
		// A locked trigger applies its effect only once per triggerId, recorded in imageCache
		// below. An unlocked one applies it on every activation.
		if (!trigger.locked || !PlayerActor.imageCache.containsKey(trigger.triggerId)) {
			switch (trigger.type) {
				case 1: {
					for (int i = 0; i < trigger.targets.length; i++) {
						// Target indices are queued as strings. updateDialogs parses them back to
						// kill these objects when the dialog times out.
						messageQueue.addElement("" + trigger.targets[i]);
						((Actor) World.sceneObjects.elementAt(trigger.targets[i])).attributes[23] = Camera.viewY + 320;
						((Actor) World.sceneObjects.elementAt(trigger.targets[i])).attributes[24] = 20;
						((Actor) World.sceneObjects.elementAt(trigger.targets[i])).dying = false;
						((Actor) World.sceneObjects.elementAt(trigger.targets[i])).layer = 1;
						audio.viewZoom = 20;
					}
					autoFire = true;
					break;
				}
				case 2: {
					((Actor) World.sceneObjects.elementAt(trigger.targets[0])).frameIndex = 0;
					World.sceneObjects.elementAt(trigger.targets[0]);
					break;
				}
				case 3: {
					activeScene = trigger.delay;
					break;
				}
				case 4: {
					gameData.pendingTaskId = trigger.delay;
					gameData.retryTask();
					break;
				}
				case 5: {
					audio.cache = new Hashtable();
					for (int i = 0; i < trigger.targets.length; i++) {
						((Spawner) World.sceneObjects.elementAt(trigger.targets[i])).dying = false;
						audio.cache.put("" + ((Spawner) World.sceneObjects.elementAt(trigger.targets[i])).index, "");
					}
					audio.setScrollBounds(true, 0, 0, 0, 0);
					backgroundFx = trigger;
					break;
				}
				case 6: {
					for (int i = 0; i < trigger.targets.length; i++) {
						if (trigger.targets[i] >= 0) ((HideableSprite) World.sceneObjects.elementAt(trigger.targets[i])).hidden = true;
					}
					break;
				}
				case 7: {
					if (trigger.targets != null) {
						for (int i = 0; i < trigger.targets.length; i++) {
							if (trigger.targets[i] >= 0) ((Actor) World.sceneObjects.elementAt(trigger.targets[i])).dying = true;
						}
					}
					break;
				}
				case 8: {
					for (int i = 0; i < trigger.targets.length; i++) {
						if (trigger.targets[i] >= 0) ((Actor) World.sceneObjects.elementAt(trigger.targets[i])).dying = false;
					}
					break;
				}
				// Returns without marking the trigger active, so it is checked again every frame
				// while the actor overlaps it, until key 8 is pressed.
				case 10: {
					if (MainCanvas.isKeyDown(8)) {
						player.attributes[0] = player.getMaxHp();
						player.attributes[2] = player.getMaxMp();
						canvas.resetToTitle();
						MainCanvas.clearKey(8);
					}
					return;
				}
				default:
					break;
			}
			if (trigger.locked) PlayerActor.imageCache.put(trigger.triggerId, "");
		}
		trigger.active = true;
		trigger.region = actor;
	}

	private boolean updatePanel() {
		updateDialogs();
		if (currentPanel == null) {
			if (gameData.panelId != -1) {
				currentPanel = (MapNode) GameData.panels.get(String.valueOf(gameData.panelId));
				selected = 0;
				pageIndex = 0;
				// Page count is the item count divided by pageSize, rounded up. With pageSize 3, 7
				// items give 6 / 3 + 1 = 3 pages. An empty list still gives 1, because -1 / 3 is 0
				// in Java.
				pageCount = (currentPanel.children[selected].items.length - 1) / pageSize + 1;
				resetPageState();
				MainCanvas.clearKey(8);
			}
			return false;
		}
		// Keys 8 and 512 step forward: first finish the text reveal, then go to the next page,
		// then the next child, then close the panel. Key 16384 closes it at once.
		if (!MainCanvas.isKeyDown(8) && !MainCanvas.isKeyDown(512)) {
			if (MainCanvas.isKeyDown(16384)) {
				paused = false;
				if (mapRunner != null) {
					currentPanel = null;
					mapRunner.panelId = -1;
				} else {
					currentPanel = null;
					gameData.panelId = -1;
					// Closing a script-driven panel moves the script on by one action.
					gameData.actionIndex++;
					gameData.runCurrentStep();
				}
				MainCanvas.clearKeys();
			}
		} else {
			if (paused) {
				paused = false;
			} else if (pageIndex < pageCount - 1) {
				pageIndex++;
				resetPageState();
			} else if (selected < currentPanel.children.length - 1) {
				selected++;
				pageIndex = 0;
				pageCount = (currentPanel.children[selected].items.length - 1) / pageSize + 1;
				resetPageState();
			} else if (mapRunner != null) {
				currentPanel = null;
				mapRunner.panelId = -1;
			} else {
				currentPanel = null;
				gameData.panelId = -1;
				gameData.actionIndex++;
				gameData.runCurrentStep();
			}
			MainCanvas.clearKeys();
		}
		return true;
	}

	private void updateCursorAnimation() {
		try {
			currentFrameTime = GameUtil.currentTime();
			// Reveals one more character of the current line whenever more than 10ms have passed.
			if (currentFrameTime - lastBeatTime > 10L) {
				coins++;
				if (coins == currentPanel.children[selected].items[pageIndex * pageSize + itemCursor2].length()) {
					// When the line is fully shown, move to the next line on this page if there is
					// one, otherwise end the reveal.
					if (itemCursor2 < pageSize - 1 && pageIndex * pageSize + itemCursor2 + 1 < currentPanel.children[selected].items.length - 1) {
						itemCursor2++;
					} else {
						paused = false;
					}
					coins = 0;
				}
				lastBeatTime = currentFrameTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void centerOn(Actor2 actor) {
		centerOn(actor, false);
	}

	private void centerOn(Actor2 actor, boolean force) {
		// Unless forced, the camera follows only in cameraMode 0 and only a tracked actor with
		// life above 0. Subtracting 120 and 160 puts the actor at the middle of the 240x320
		// screen.
		if (force || cameraMode == 0 && actor.tracked && actor.life > 0) {
			audio.scrollTo(actor.attributes[22] - 120, actor.attributes[23] - 160);
		}
	}

	private void enterScene() {
		setState(0);
	}

	public final void showFailure() {
		failed = true;
		showNotice("游戏失败", 1);
	}

	/**
	 * Checked in priority order: payment screen, message box, autoPlay, state 6, then overlay
	 * modes picked by counter % 10.
	 */
	public final void updateFrame() {
		if (nextScene != null) {
			nextScene.update();
			return;
		}
		if (canvas.showMessage) {
			if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512)) {
				canvas.showMessage = false;
			}
			MainCanvas.clearKeys();
			return;
		}
		if (autoPlay) {
			return;
		}
		if (state == 6) {
			enterScene();
			return;
		}
		// Set on the first frame that gets this far and kept afterwards.
		if (enterTime == 0L) enterTime = GameUtil.currentTime();
		if (state == -1) return;
		if (counter % 10 == 1) {
			overlay.handlePageKeys();
			return;
		}
		if (counter % 10 == 2) {
			overlay.handleOverlayKeys();
			return;
		}
		// Popups are shown one at a time, taking the oldest queued entry.
		if (buttons == null && pendingEvents.size() > 0) {
			buttons = (StyledText[]) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
		}
		if (buttons != null) {
			// On the failure popup, key 32768 opens the payment screen for entry 5. Key 16384
			// returns to the main menu and tears the stage down.
			if (failed) {
				if (MainCanvas.isKeyDown(32768)) {
					buttons = null;
					failed = false;
					globalFrames = 5;
					canvas.spareHandler = PaymentCodes.build("143", "001", "0" + globalFrames, "000", "2");
					canvas.labelBuffer = canvas.spareHandler.primaryCode;
					canvas.nameBuffer = canvas.spareHandler.backupCode;
					canvas.infoText = canvas.spareHandler.sendCode;
					canvas.hintText = canvas.spareHandler.countryCode;
					canvas.statusText = canvas.spareHandler.operatorCode;
					canvas.cursorY = canvas.spareHandler.shortCode;
					canvas.cursorX = canvas.spareHandler.serviceCode;
					nextScene = new SmsPaymentScreen(canvas);
					MainCanvas.clearKeys();
				}
				if (MainCanvas.isKeyDown(16384)) {
					buttons = null;
					canvas.showMainMenu();
					canvas.setMenu((byte) 0, (byte) 5);
					canvas.recordCursor = -1;
					canvas.setScreen((byte) 2);
					clearStage();
					clearGameState();
					releaseResources();
					failed = false;
					MainCanvas.clearKeys();
				}
			}
			if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512)) {
				// The failure popup ignores the plain confirm keys. Only the two keys above leave
				// it.
				if (failed) return;
				if ((!failed || buttons[0].style == 0)) {
					buttons = null;
					// The script moves on only after the last queued popup has been dismissed.
					if (pendingEvents.size() == 0 && gameData.stepIndex != -1) {
						gameData.actionIndex++;
						gameData.runCurrentStep();
					}
				}
				MainCanvas.clearKeys();
			}
			return;
		}
		switch (state) {
			case 0: {
				update();
				return;
			}
			case 1: {
				updateShopInput();
				return;
			}
			case 2: {
				updateMain();
				return;
			}
			case 3: {
				updateMenuChoice();
				return;
			}
			case 4: {
				updateListInput();
				break;
			}
			default:
				break;
		}
	}

	private void updateMenuChoice() {
		if (!MainCanvas.isKeyDown(2) && !MainCanvas.isKeyDown(4096)) {
			if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
				// Cycles the choice through 0..2 with wraparound in both directions.
				lastTick = (lastTick > 0) ? (lastTick - 1) : 2;
			}
		} else {
			lastTick = (lastTick < 2) ? (lastTick + 1) : 0;
		}
		if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
			applyChoice(lastTick);
			setState(0);
		}
		if (MainCanvas.isKeyDown(16384)) {
			setState(0);
		}
		MainCanvas.clearKeys();
	}

	private void updateListInput() {
		if (MainCanvas.isKeyDown(16384)) {
			setState(0);
			MainCanvas.clearKeys();
		}
		if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
			canvas.spareHandler = PaymentCodes.build("143", "001", "0" + globalFrames, "000", "2");
			canvas.labelBuffer = canvas.spareHandler.primaryCode;
			canvas.nameBuffer = canvas.spareHandler.backupCode;
			canvas.infoText = canvas.spareHandler.sendCode;
			canvas.hintText = canvas.spareHandler.countryCode;
			canvas.statusText = canvas.spareHandler.operatorCode;
			canvas.cursorY = canvas.spareHandler.shortCode;
			canvas.cursorX = canvas.spareHandler.serviceCode;
			nextScene = new SmsPaymentScreen(canvas);
			MainCanvas.clearKeys();
		}
		if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
			// Wraps the selected entry within bonusLabels, in both directions.
			if (--globalFrames < 0) globalFrames = bonusLabels.length - 1;
			MainCanvas.clearKeys();
		}
		if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
			if (++globalFrames > bonusLabels.length - 1) globalFrames = 0;
			MainCanvas.clearKeys();
		}
	}

	/**
	 * Record layout: every savedCounts int (4 bytes each), then every unlockFlags boolean (1 byte
	 * each). With six of each that is 30 bytes, and any reader must use the same order.
	 */
	private static void saveProgress() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		try {
			for (int i = 0; i < savedCounts.length; i++) {
				dos.writeInt(savedCounts[i]);
			}
			for (int i = 0; i < unlockFlags.length; i++) {
				dos.writeBoolean(unlockFlags[i]);
			}
			// DataOutputStream writes straight through to byteStream, so the record is complete
			// before the streams are closed.
			GameUtil.saveRecord("savefee", byteStream);
			dos.close();
			byteStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
