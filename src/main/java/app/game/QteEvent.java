/*
 * Builds a quick-time event actor of kind 7. Its trigger key, event id and time limit come from
 * the source's extraData[0..2] and are logged on creation. It draws nothing.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class QteEvent extends Actor
{
  public int triggerKey = 0;

  public int eventId = 0;

  public long timeLimit = 0L;

  /**
   * kind is set before copyFrom, which does not copy it.
   */
  public QteEvent(Actor source) { super.kind = 7;
    copyFrom(source);
    this.triggerKey = extraData[0];
    eventId = extraData[1];
    timeLimit = extraData[2];
    GameUtil.log("增加了一个QTE:激活框是");
    GameUtil.log("qte对应的按键:" + triggerKey);
    GameUtil.log("QTE对应的事件:" + eventId);
    GameUtil.log("QTE对应的时间:" + timeLimit);
  }

  public final void renderOverlay(Graphics g, int x, int y)
  {
  }
}
