/*
 * A chest or pickup keyed by a string in the shared PlayerActor.effectCache, which records opened
 * keys. The constructor and checkCollected hide it once its key is recorded. grantReward checks
 * bag space, hands out the item and gold, then records the key. renderOverlay picks the closed,
 * opened or alternate animation from collected and pickupMode, and isBlocking reports overlap with
 * the player only in mode 0.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class ItemPickup extends Actor {
    public boolean collected;
    public int itemId;
    public String itemKey;
    public int goldReward;
    public byte pickupMode;

    public ItemPickup(Actor source, String key) {
        copyFrom(source);
        kind = 14;
        itemKey = key;
        // The item id is read from the first extra data value; a negative id means no item, only
        // gold.
        itemId = extraData[0];
        if (PlayerActor.effectCache.containsKey(key)) {
            hidden = true;
        }
    }

    public final void checkCollected() {
        if (PlayerActor.effectCache.containsKey(itemKey)) {
            hidden = true;
            collected = true;
        }
    }

    public final void renderOverlay(Graphics graphics, int x, int y) {
        if (!collected) {
            if (pickupMode == 0) {
                // Drawing an unopened mode 0 pickup sets stage.autoBattle on every frame it is
                // drawn.
                stage.autoBattle = true;
                animator.draw(graphics, 0, GameUtil.currentTime(), x, y, true);
            } else {
                animator.draw(graphics, 2, GameUtil.currentTime(), x, y, true);
            }
        } else {
            animator.draw(graphics, 1, GameUtil.currentTime(), x, y, false);
        }
    }

    /**
     * Returning early on a full bag leaves the key unrecorded and collected false, so the same
     * pickup can be opened again once space is freed.
     */
    public final void grantReward() {
        if (itemId >= 0) {
            Creature item;
            FloatingText notice;
            // tiers above 2 go to the item bag, the rest to the equipment bag
            if ((item = ScriptManager.getItem(itemId)) == null || item.tier <= 2) {
                if (item != null) {
                    // Only a negative free count blocks; with 0 to 4 free slots the remaining
                    // count is shown and the pickup goes on.
                    if (stage.player.getFreeBagSlots() < 0) {
                        FloatingText fullNotice = new FloatingText("您的装备背包已满", 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
                        fullNotice.start();
                        stage.addNotice(fullNotice);
                        return;
                    } else if (stage.player.getFreeBagSlots() < 5) {
                        notice = new FloatingText(new StringBuffer().append("装备背包还有").append(stage.player.getFreeBagSlots()).append("空间").toString(), 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
                        notice.start();
                        stage.addNotice(notice);
                    }
                }
            } else if (stage.player.countSpaceFor(item.type, item.stackCount) < 0) {
                FloatingText fullNotice = new FloatingText("您的物品背包已满", 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
                fullNotice.start();
                stage.addNotice(fullNotice);
                return;
            } else if (stage.player.countSpaceFor(item.type, item.stackCount) <= 50) {
                notice = new FloatingText(new StringBuffer().append("物品背包还有").append(stage.player.countSpaceFor(item.type, item.stackCount)).append("空间").toString(), 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
                notice.start();
                stage.addNotice(notice);
            }
            collected = true;
            // An item id the script does not list opens the chest empty.
            if (item != null) {
                stage.player.addItemToBag(new Creature(item, 1, stage));
                String str = new StringBuffer().append("获得").append(item.name).toString();
                FloatingText gained = new FloatingText(str, 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
                gained.start();
                stage.addNotice(gained);
            }
        }
        // Gold is added to stats[7] even when itemId is negative.
        if (goldReward > 0) {
            stage.player.stats[7] += goldReward;
            FloatingText goldNotice = new FloatingText(new StringBuffer().append("获得金钱").append(goldReward).toString(), 1000L, Camera.viewX + 120, Camera.viewY + 160, 0, -1, false, -1, true);
            goldNotice.start();
            stage.addNotice(goldNotice);
        }
        // The constructor and checkCollected test only for the key, so the value is just a marker.
        PlayerActor.effectCache.put(itemKey, "");
    }

    public final boolean isBlocking() {
        if (stage.player.getHitRect() == null) {
            return false;
        }
        if (pickupMode == 0) {
            if (stage.player.getHitRect().intersects(getHitRect())) {
                return true;
            }
            return false;
        }
        return false;
    }
}
