/*
 * Builds a hidden trigger actor from another actor's data and gives it kind 8. When no type is
 * passed in, the type and delay come from extraData. applyType then unpacks the fields each type
 * needs, and marks the trigger dying if its id is already in PlayerActor.effectCache. Type 10 acts
 * as a barrier: isBlocking is true only while the player's hit rectangle overlaps this one.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Trigger extends Actor {

	public int type;  //信号类型
	public boolean active = false;
	public int delay;  //计时的类型的延迟时间
	public String triggerId;  //触发器ID
	public String ownerId;
	public boolean locked;  //=false-没锁上
	public BaseActor region;
	public short[] shortParams;

	/**
	 * copyFrom must run first, because extraData is read right after it and in applyType.
	 */
	public Trigger(Actor source, int originalType) {
		visible = false;
		copyFrom(source);
		kind = 8;
		// An originalType of zero means the type is taken from the copied data.
		if (originalType == 0) {
			type = this.extraData[0];  //type
			delay = this.extraData[1];  //delay
		} else {
			type = originalType;
		}
		applyType();
	}

	private void applyType() {
		switch (type) {
			case 3:
				delay = extraData[0];
				break;
			case 5: //锁和连接锁的东西
				locked = true;
				triggerId = "" + extraData[1];
				ownerId = "" + extraData[0];
				GameUtil.log("锁屏触发器ID:" + triggerId);
				if (PlayerActor.effectCache.containsKey("" + triggerId)) {
					GameUtil.log("载入的锁屏触发器被激活");
					dying = true;
				}
				// Takes extraData from index 3 up to, but not including, the last element; a
				// length of 7 gives 3 values, indices 3 to 5.
				shortParams = new short[extraData.length - 4];
				System.arraycopy(extraData, 3, shortParams, 0, shortParams.length);
				break;
			case 6:
				visible = true;
				if (PlayerActor.effectCache.containsKey("" + triggerId)) {
					GameUtil.log("载入的触发器被激活");
					dying = true;
				}
				// Skips the first and last entries; a length of 5 copies indices 1 to 3.
				shortParams = new short[extraData.length - 2];
				System.arraycopy(extraData, 1, shortParams, 0, shortParams.length);
				break;
			case 10:
				locked = false;
				visible = true;
				break;
			case 11:
				delay = extraData[1];
				dying = false;
				break;
			default:
				locked = extraData[3] != 1;
				triggerId = "" + extraData[2];
				break;
		}
		// Type 10 is exempt, so a barrier stays in place after loading.
		if (type != 10 && PlayerActor.effectCache.containsKey("" + triggerId)) {
			GameUtil.log("载入的触发器被激活，类型为:" + type);
			dying = true;
		}
	}

	public final void onInit() {
		try {
			// Copies entries from index 4 onward only when there are more than 4, and replaces any
			// array applyType built.
			if (extraData.length > 4) {
				shortParams = new short[extraData.length - 4];
				System.arraycopy(extraData, 4, shortParams, 0, shortParams.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void renderOverlay(Graphics g, int x, int y) {
		if (visible) {
			super.renderOverlay(g, x, y);
		}
		g.setColor(0xff0000);
	}

	public final boolean isBlocking() {
		// Without a player hit rectangle, nothing can block.
		if (stage.player.getHitRect() == null) {
			return false;
		}
		if (type != 10) {
			return false;
		}
		if (stage.player.getHitRect().intersects(getHitRect())) {
			return true;
		}
		return false;
	}
}
