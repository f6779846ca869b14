/*
 * Runs a pay-by-text-message purchase screen: it shows a scrollable fee notice, sends one text
 * message per confirmation, and applies the bought effect once the last message succeeds. The
 * static state selects the page: 1–3 are confirmation pages, 0 is sending, 4 failure, 5 success
 * and 6 already bought. update drives transitions from key presses and send results, paint draws
 * the page for the current state, and setState records progress in
 * GameCore.savedCounts[GameCore.globalFrames] so a reopened purchase resumes at the right page.
 * GameCore.globalFrames selects which item is being bought and so which reward setState applies.
 */
package app.game;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPaymentScreen implements GameScreen {

  public MainCanvas engine;
  /**
   * Static, so it persists across instances; each constructor overwrites it.
   */
  private static int state = 0;
  /**
   * Set by every setState; state 0 waits until a second has passed since then before sending.
   */
  public static long lastSendTime = 0L;
  public static long now = 0L;
  public String primaryAddress = "sms://100000000";
  public String primaryNumber = "10000000000";
  public String backupAddress = "sms://100000000";
  public String backupNumber = "10000000000";
  /**
   * The confirmation page (1–3) that started the current send; it decides which page follows
   * success.
   */
  public int sendStep = 0;
  /**
   * Guards state 0 so only one send starts; retrySend clears it.
   */
  public boolean sending = false;
  /**
   * Written by the sender thread and read after join.
   */
  public static boolean sendDone = false;

  public SmsPaymentScreen() {
    setState(0);
  }

  public SmsPaymentScreen(MainCanvas engine) {
    this.engine = engine;
    // Addresses and payload texts come from the engine's text buffers.
    primaryAddress = this.engine.labelBuffer;
    primaryNumber = this.engine.nameBuffer;
    backupAddress = this.engine.hintText;
    backupNumber = this.engine.promptText;
    MainCanvas.helpScroll = 0;
    // With cursorY == 1, savedCounts 0, 1 and 2 open pages 1, 2 and 3, and any other count opens
    // page 6; otherwise page 3 opens directly, leaving one message to send.
    setState(this.engine.cursorY == 1 ? (GameCore.savedCounts[GameCore.globalFrames] == 0
        ? 1 : GameCore.savedCounts[GameCore.globalFrames] == 1
            ? 2 : GameCore.savedCounts[GameCore.globalFrames] == 2
                ? 3 : 6) : 3);
  }

  public final void paint(Graphics graphics) {
    clearScreen(graphics);
    switch (state) {
      case 0:
        drawSending(graphics);
        return;
      case 1:
      case 2:
      case 3:
        drawConfirm(graphics);
        return;
      case 4:
        drawSendFailed(graphics);
        return;
      case 5:
        drawSendSuccess(graphics);
        return;
      case 6:
        drawAlreadyBought(graphics);
        return;
      default:
        return;
    }
  }

  public final void update() {
    now = GameUtil.currentTime();
    switch (state) {
      case 0:
        // Keys pressed while waiting are discarded.
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768))
          MainCanvas.clearKeys();
        // The send blocks update, because the send methods join the sender thread before
        // returning.
        if (now - lastSendTime > 1000L && !sending) {
          sending = true;
          switch (sendStep) {
            case 1:
              // Page 1 success leads to page 2, page 2 to page 3, page 3 to the success page; any
              // failure goes to state 4.
              setState(sendSmsUnchecked() ? 2 : 4);
              break;
            case 2:
              setState(sendSmsChecked() ? 3 : 4);
              break;
            case 3:
              setState(sendSmsChecked() ? 5 : 4);
              break;
          }
        }
        break;
      case 1:
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768))
          if (MainCanvas.helpScroll >= MainCanvas.scrollMax) {
            // An item already unlocked skips sending.
            if (GameCore.unlockFlags[GameCore.globalFrames])
              setState(6);
            else
              retrySend();
            MainCanvas.clearKeys();
          }
        if (MainCanvas.isKeyDown(16384)) {
          // Back: item 4 returns to the main menu and releases the game; other items resume play
          // by setting the game state to 0.
          if (GameCore.globalFrames == 4) {
            engine.showMainMenu();
            engine.setMenu((byte) 0, (byte) 5);
            engine.recordCursor = -1;
            engine.setScreen((byte) 2);
            engine.gameCore.clearStage();
            engine.gameCore.clearGameState();
            engine.gameCore.releaseResources();
            MainCanvas.clearKeys();
            break;
          }
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
      case 2:
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768))
          if (MainCanvas.helpScroll >= MainCanvas.scrollMax) {
            if (GameCore.unlockFlags[GameCore.globalFrames])
              setState(6);
            else
              retrySend();
            MainCanvas.clearKeys();
          }
        if (MainCanvas.isKeyDown(16384)) {
          // Same back handling as page 1.
          if (GameCore.globalFrames == 4) {
            engine.showMainMenu();
            engine.setMenu((byte) 0, (byte) 5);
            engine.recordCursor = -1;
            engine.setScreen((byte) 2);
            engine.gameCore.clearStage();
            engine.gameCore.clearGameState();
            engine.gameCore.releaseResources();
            MainCanvas.clearKeys();
            break;
          }
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
      case 3:
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768))
          if (MainCanvas.helpScroll >= MainCanvas.scrollMax) {
            if (GameCore.unlockFlags[GameCore.globalFrames])
              setState(6);
            else
              retrySend();
            MainCanvas.clearKeys();
          }
        if (MainCanvas.isKeyDown(16384)) {
          // Same back handling as page 1.
          if (GameCore.globalFrames == 4) {
            engine.showMainMenu();
            engine.setMenu((byte) 0, (byte) 5);
            engine.recordCursor = -1;
            engine.setScreen((byte) 2);
            engine.gameCore.clearStage();
            engine.gameCore.clearGameState();
            engine.gameCore.releaseResources();
            MainCanvas.clearKeys();
            break;
          }
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
      case 4:
        if (MainCanvas.isKeyDown(16384)) {
          // From the failure page only back is accepted, with the same handling.
          if (GameCore.globalFrames == 4) {
            engine.showMainMenu();
            engine.setMenu((byte) 0, (byte) 5);
            engine.recordCursor = -1;
            engine.setScreen((byte) 2);
            engine.gameCore.clearStage();
            engine.gameCore.clearGameState();
            engine.gameCore.releaseResources();
            MainCanvas.clearKeys();
            break;
          }
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
      case 5:
        // Success and already-bought pages only return to play.
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768)) {
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
      case 6:
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768)) {
          GameCore.nextScene = null;
          engine.gameCore.setState(0);
          MainCanvas.clearKeys();
          break;
        }
        break;
    }

    // Scrolling of the confirmation text
    switch (state) {
      case 1:
      case 2:
      case 3:
        // Keys 1/64 scroll up and 2/4096 scroll down, bounded to 0..scrollMax; clearing keys makes
        // each press move one step.
        if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
          if (MainCanvas.helpScroll > 0)
            MainCanvas.helpScroll--;
          MainCanvas.clearKeys();
        }
        if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
          if (MainCanvas.helpScroll < MainCanvas.scrollMax)
            MainCanvas.helpScroll++;
          MainCanvas.clearKeys();
        }
        break;
    }
  }

  private void setState(int newState) {
    // Every state change restarts the one-second delay used by state 0.
    lastSendTime = GameUtil.currentTime();
    state = newState;
    switch (state) {
      case 0:
        break;
      case 1:
        break;
      case 2:
        // Progress is stored on entering pages 2 and 3 so the constructor can resume there.
        GameCore.savedCounts[GameCore.globalFrames] = 1;
        break;
      case 3:
        GameCore.savedCounts[GameCore.globalFrames] = 2;
        break;
      case 4:
        break;
      case 5:
        // Value 3 marks completion; items 1, 2 and 5 reset it to 0 below so they can be bought
        // again, while items 0, 3 and 4 keep it.
        GameCore.savedCounts[GameCore.globalFrames] = 3;
        switch (GameCore.globalFrames) {
          case 0:
            // Already unlocked: switches to state 6 instead; the nested setState also resets
            // lastSendTime.
            if (GameCore.unlockFlags[0]) {
              setState(6);
              break;
            }
            GameCore.unlockFlags[0] = true;
            break;
          case 2:
            Constants.skillPoints += 5;
            GameCore.savedCounts[2] = 0;
            break;
          case 3:
            if (GameCore.unlockFlags[3]) {
              setState(6);
              break;
            }
            GameCore.unlockFlags[3] = true;
            break;
          case 4:
            GameCore.unlockFlags[4] = true;
            // Clears the current panel, stops waiting, advances the game data's action index and
            // runs that step.
            engine.gameCore.currentPanel = null;
            engine.gameCore.gameData.waitTarget = -1;
            engine.gameCore.gameData.actionIndex++;
            engine.gameCore.gameData.runCurrentStep();
            break;
          case 1:
            engine.gameCore.player.stats[7] += 99999;
            GameCore.savedCounts[1] = 0;
            break;
          case 5:
            GameCore.savedCounts[5] = 0;
            engine.gameCore.player.setAction((byte) 0);
            // Restores HP and MP to their maxima and clears the failed flag.
            engine.gameCore.player.stats[0] = engine.gameCore.player.getMaxHp();
            engine.gameCore.player.stats[2] = engine.gameCore.player.getMaxMp();
            engine.gameCore.buttons = null;
            engine.gameCore.failed = false;
            break;
        }
        break;
    }
  }

  private static void clearScreen(Graphics graphics) {
    graphics.setColor(0);
    // Fills a fixed 240x320 area; all layout here assumes that size.
    graphics.fillRect(0, 0, 240, 320);
  }

  private void drawConfirm(Graphics graphics) {
    graphics.setColor(0xffffff);
    drawMessage(graphics,
      (state == 1 ? engine.gameCore.labels[GameCore.globalFrames] + "\n" + "需支付信息费2元，一共需要发送"
          + (engine.cursorX + 1) + "条短信，" + "第一条短信是免费的,用来接收免费游戏信息。其余" + engine.cursorY
          + "元/条（不含通信费）." + "您还需要发送" : engine.gameCore.labels[GameCore.globalFrames] + "\n"
          + "需支付信息费2元，发送" + engine.cursorX + "条短信，" + engine.cursorY
          + "元/条（不含通信费）." + "还需要发送") + (4 - state) + "条" + "\n" + engine.infoText
      , 5, 0, 230);
    graphics.setColor(0xffffff);
    if (MainCanvas.helpScroll >= MainCanvas.scrollMax)
      graphics.drawString("确定", 0, 320, 36);
    graphics.drawString("返回", 240, 320, 40);
  }

  private void drawSendFailed(Graphics graphics) {
    drawMessage(graphics, "发送短信失败", 5, 160, 230);
    graphics.drawString("返回", 240, 320, 40);
  }

  private void drawSendSuccess(Graphics graphics) {
    drawMessage(graphics, "发送短信成功,请储存游戏以保证购买业务生效", 5, 160, 230);
    graphics.drawString("确定", 0, 320, 36);
  }

  private void drawSending(Graphics graphics) {
    drawMessage(graphics, "短信发送中,请稍候...", 5, 160, 230);
  }

  private void drawAlreadyBought(Graphics graphics) {
    drawMessage(graphics, "您已购买过此项业务", 5, 160, 230);
    graphics.drawString("确定", 0, 320, 36);
  }

  /**
   * Direction 0 draws rows widening downward from the apex (x, y), an up arrow; otherwise rows
   * narrow to a point, a down arrow. With size 5 the down arrow's first row spans x to x+8 and its
   * last is the single pixel x+4.
   */
  private static void drawTriangle(Graphics graphics, int x, int y, int size, int color, int direction) {
    graphics.setColor(color);
    if (direction == 0) {
      for (int i = 0; i < size; i++)
        graphics.drawLine(x - i, y + i, x + i, y + i);
    } else {
      for (int i = 0; i < size; i++)
        graphics.drawLine(x + i, y + i, x + (size - 1) * 2 - i, y + i);
    }
  }

  private void drawMessage(Graphics graphics, String message, int x, int y, int width) {
    // Text is clipped to the screen height minus two font lines, leaving room for the bottom
    // labels, and offset by helpScroll.
    MainCanvas.drawWrappedText(graphics, message, x, y, width,
        320 - FontHolder.secondaryFont.getHeight() * 2, MainCanvas.helpScroll);
    // Arrows show when there is more text above or below.
    if (MainCanvas.helpScroll != 0)
      drawTriangle(graphics, 230, 5, 5, 0xff0000, 0);
    if (MainCanvas.helpScroll < MainCanvas.scrollMax)
      drawTriangle(graphics, 230, 320 - FontHolder.secondaryFont.getHeight() * 2, 5, 0xff0000, 1);
  }

  // Sends primaryNumber as a text message to primaryAddress; sendDone is true only once send()
  // has returned, so any failure (no SMS host) ends in state 4.
  private void sendPrimary() {
    // Stays null if open fails, which the finally block checks before closing.
    MessageConnection connection = null;
    try {
      connection = (MessageConnection) Connector.open(primaryAddress);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(primaryNumber);
      connection.send(message);
      sendDone = true;
    } catch (Exception e) {
      // sendDone stays false
    } finally {
      try {
        if (connection != null)
          connection.close();
      } catch (Exception ignore) {
      }
    }
  }

  // The sender thread runs sendPrimary.
  private boolean sendSmsChecked() {
    // Reset first so a result from an earlier send cannot leak into this one.
    sendDone = false;
    try {
      Thread sender = new Thread() {
        public MessageConnection connection;
        public TextMessage message;

        public final void run() {
          sendPrimary();
        }
      };
      sender.start();
      // join waits for the send to finish, so the returned sendDone reflects this attempt.
      sender.join();
      System.gc();
    } catch (Exception ignore) {
      // A failure to start or join the thread counts as a failed send.
      sendDone = false;
    }
    return sendDone;
  }

  // The sender thread runs sendPrimary.
  private boolean sendSmsUnchecked() {
    // Same steps as sendSmsChecked; update uses this one for page 1.
    sendDone = false;
    try {
      Thread sender = new Thread() {
        public MessageConnection connection;
        public TextMessage message;

        public final void run() {
          sendPrimary();
        }
      };
      sender.start();
      sender.join();
      System.gc();
    } catch (Exception ignore) {
      sendDone = false;
    }
    return sendDone;
  }

  private void retrySend() {
    // Remembers which page confirmed so update knows where to go on success; sending is cleared
    // after setState so state 0 can start the send.
    sendStep = state;
    setState(0);
    sending = false;
  }
}
