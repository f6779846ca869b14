/*
 * Turns key presses and releases into a 60-slot ring queue of (code, char) pairs that the game
 * reads one at a time with readKey, with a multi-tap mode that instead builds text in inputBuffer.
 * onKeyPress and onKeyRelease map digit, star and pound keys to the characters of "0123456789*#"
 * and other keys through MainCanvas.toActionChar, then enqueue them with code 0 for a press or 1
 * for a release. In multi-tap mode, digit presses cycle through the letters loaded from the
 * '^'-separated table instead of being queued. Every public method is synchronized, so the event
 * thread and the game thread share the queue under the object lock.
 */
package app.game;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput {

  /**
   * Ten rows, one per digit key 0–9, each holding the characters that key cycles through in
   * multi-tap mode; a row may be empty.
   */
  private char[][] keyTable;
  /**
   * Parallel to keyCharQueue: 0 marks a press, 1 a release.
   */
  private byte[] keyCodeQueue;
  private char[] keyCharQueue;
  /**
   * readPos == writePos means empty only while hasKey is false; after a full wrap the positions
   * also meet with hasKey true.
   */
  private short readPos;
  private short writePos;
  /**
   * keyCode and keyChar hold the entry last returned by readKey.
   */
  public byte keyCode;
  public char keyChar;
  public boolean enabled;
  public boolean releaseEnabled;
  public boolean hasKey;
  private boolean multiTapActive;
  /**
   * Starts at -1, so the first tap never counts as a repeat.
   */
  private int lastIndex;
  private int maxLength;
  public StringBuffer inputBuffer;
  private int tapIndex;
  private long lastTapTime;

  public MultiTapInput(String table) {
    lastIndex = -1;
    enabled = true;
    releaseEnabled = true;
    hasKey = false;
    multiTapActive = false;
    maxLength = 0;
    tapIndex = 0;
    loadKeyTable(table);
  }

  private void loadKeyTable(String table) {
    char[][] keys = new char[10][];
    // Expects at least ten '^'-separated parts; a null part leaves that key with no characters.
    String[] parts = TextUtils.split(table, '^');
    for (int i = 0; i < keys.length; i++) {
      String entry;
      if ((entry = parts[i]) != null) {
        keys[i] = new char[entry.length()];
        for (int j = 0; j < entry.length(); j++)
          keys[i][j] = entry.charAt(j);
      } else {
        keys[i] = new char[0];
      }
    }
    initBuffers(keys, 60);
    multiTapActive = false;
    tapIndex = 0;
    inputBuffer = null;
  }

  public final synchronized void reset() {
    // Discards every queued entry by moving the read position onto the write position.
    readPos = writePos;
    hasKey = false;
  }

  private void initBuffers(char[][] keys, int size) {
    keyTable = keys;
    readPos = writePos = 0;
    keyCodeQueue = new byte[size];
    keyCharQueue = new char[size];
    hasKey = false;
  }

  public final synchronized char readKey() {
    // An empty queue yields '\b', the same character toActionChar gives for unmapped keys, so
    // callers treat it as no key.
    if (!hasKey)
      return '\b';
    keyCode = keyCodeQueue[readPos];
    keyChar = keyCharQueue[readPos];
    advanceRead();
    return keyChar;
  }

  public final synchronized void onKeyPress(int keyCode) {
    if (!enabled)
      return;
    if (multiTapActive) {
      onMultiTapKey(keyCode);
      return;
    }
    int index;
    if ((index = mapKeyToIndex(keyCode)) != -1) {
      // Index 10 and 11 select '*' and '#'.
      enqueue((byte) 0, "0123456789*#".charAt(index));
    } else {
      char c;
      // Keys with no action character are dropped.
      if ((c = MainCanvas.toActionChar(keyCode)) == '\b')
        return;
      enqueue((byte) 0, c);
    }
  }

  public final synchronized void onKeyRelease(int keyCode) {
    // Releases are not queued in multi-tap mode.
    if (!releaseEnabled | multiTapActive)
      return;
    int index;
    if ((index = mapKeyToIndex(keyCode)) != -1) {
      enqueue((byte) 1, "0123456789*#".charAt(index));
    } else {
      char c;
      if ((c = MainCanvas.toActionChar(keyCode)) == '\b')
        return;
      enqueue((byte) 1, c);
    }
  }

  private synchronized void onMultiTapKey(int keyCode) {
    int index;
    // Keypad keys go to appendTapChar; star and pound fall outside the ten-row table and add
    // nothing there.
    if ((index = mapKeyToIndex(keyCode)) != -1) {
      appendTapChar(index);
      return;
    }
    char c;
    if ((c = MainCanvas.toActionChar(keyCode)) != '\b')
      enqueue((byte) 0, c);
  }

  // Repeated taps on the same key within a second cycle through its characters.
  private void appendTapChar(int index) {
    long now = System.currentTimeMillis();
    if (index >= 0 && index < keyTable.length && keyTable[index].length > 0) {
      // Example with row "abc": the first tap appends 'a'; a tap 400 ms later deletes it and
      // appends 'b' (tapIndex 1); a third gives 'c' and a fourth wraps to 'a'. A tap after 1000
      // ms, or on another key, starts a new character at tapIndex 0.
      if (index == lastIndex && lastTapTime + 1000L > now && keyTable[index].length > 1) {
        deleteLastChar();
        tapIndex = (tapIndex + 1) % keyTable[index].length;
      } else {
        tapIndex = 0;
        // When the buffer already holds maxLength characters, its last one is removed so the new
        // character replaces it and the length stays at maxLength.
        if (inputBuffer.length() >= maxLength)
          inputBuffer.deleteCharAt(maxLength - 1);
      }
      inputBuffer.append(keyTable[index][tapIndex]);
      lastTapTime = now;
      lastIndex = index;
    }
  }

  private static int mapKeyToIndex(int keyCode) {
    switch (keyCode) {
    case Canvas.KEY_NUM0:
      return 0;
    case Canvas.KEY_NUM1:
      return 1;
    case Canvas.KEY_NUM2:
      return 2;
    case Canvas.KEY_NUM3:
      return 3;
    case Canvas.KEY_NUM4:
      return 4;
    case Canvas.KEY_NUM5:
      return 5;
    case Canvas.KEY_NUM6:
      return 6;
    case Canvas.KEY_NUM7:
      return 7;
    case Canvas.KEY_NUM8:
      return 8;
    case Canvas.KEY_NUM9:
      return 9;
    case Canvas.KEY_STAR:
      return 10;
    case Canvas.KEY_POUND:
      return 11;
    default:
      return -1;
    }
  }

  private void deleteLastChar() {
    if (inputBuffer.length() > 0)
      inputBuffer.deleteCharAt(inputBuffer.length() - 1);
  }

  private void enqueue(byte keyCode, char keyChar) {
    keyCodeQueue[writePos] = keyCode;
    keyCharQueue[writePos] = keyChar;
    // Nothing checks readPos here: once 60 entries are unread, further writes overwrite the oldest
    // slots.
    if (++writePos == keyCharQueue.length)
      writePos = 0;
    hasKey = true;
  }

  private void advanceRead() {
    if (++readPos == keyCharQueue.length)
      readPos = 0;
    // The queue is empty when the read position catches up with the write position.
    hasKey = readPos != writePos;
  }
}
