/*
 * An Actor made from a level template, tagged with kind 10 so that ObjectList collects it into
 * game.enemies. On each update, while it is not dying and more than respawnDelay has passed since
 * lastSpawnTime, it creates a Monster for every live slot. If the monster does not overlap the
 * player, it is placed at the spawner's position, added to the stage, and its slot is marked dead.
 * respawn revives a matching dead slot and restarts the timer, but only when respawnDelay is
 * positive.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Spawner extends Actor {
    /**
     * Starts at 0, so the first spawn comes as soon as currentTime() exceeds respawnDelay.
     */
    public long lastSpawnTime;
    public int respawnDelay;
    public int[] spawnTypes;
    public int[] spawnIds;
    public boolean[] alive;
    public int index;

    public Spawner(Actor template, int index) {
        copyFrom(template);
        this.index = index;
        super.kind = 10;
        // Reading index 15 needs a template extraData with at least 16 entries.
        this.respawnDelay = extraData[15];

        // Parse spawn configuration: extraData[0] = id, extraData[1] = type
        this.spawnTypes = new int[1];
        this.spawnIds = new int[1];
        this.spawnIds[0] = extraData[0];
        this.spawnTypes[0] = extraData[1];

        this.alive = new boolean[1];
        this.alive[0] = true;
    }

    public final void reset() {}

    public final void update() {
        if (!dying && GameUtil.currentTime() - lastSpawnTime > respawnDelay) {
            spawnMonsters();
        }
    }

    public final boolean isBlocking() { return false; }

    private void spawnMonsters() {
        Monster spawned = null;
        for (int i = 0; i < spawnTypes.length; i++) {
            if (alive[i]) {
                // Types 1 to 4 select AI modes 0, 1, 2 and 4; with the single slot, any other type
                // leaves spawned null and nothing spawns.
                switch (spawnTypes[i]) {
                    case 1: spawned = new Monster("e_npc03", 1, 0, extraData); spawned.setAiMode(0); spawned.setState(0, TextUtils.randomBelow(4)); break;
                    case 2: spawned = new Monster("e_npc03", 2, 0, extraData); spawned.setAiMode(1); spawned.setState(0, TextUtils.randomBelow(4)); break;
                    case 3: spawned = new Monster("e_npc03", 3, 0, extraData); spawned.setAiMode(2); spawned.setState(0, TextUtils.randomBelow(4)); break;
                    case 4: spawned = new Monster("e_npc03", 4, 0, extraData); spawned.setAiMode(4); spawned.setState(0, TextUtils.randomBelow(4)); break;
                }
                if (spawned == null) continue;
                spawned.animator = animator;
                TextUtils.randomBelow(20);  // result is discarded
                // If placement fails, the slot stays alive and lastSpawnTime is unchanged, so the
                // next update tries again.
                if (placeSprite(spawned)) {
                    spawned.collisionBox = collisionBox;
                    spawned.stage = stage;
                    spawned.type = spawnIds[0];
                    spawned.spawnerIndex = index;
                    // Integer division, e.g. animIndex 34 gives animSet 2.
                    spawned.animSet = animIndex / 17;
                    stage.addSprite(spawned);
                    alive[i] = false;
                }
            }
        }
    }

    private boolean placeSprite(Monster spawned) {
        // The copied hit rect is compared with the player's; true means there is no overlap and
        // the spawn may go ahead.
        if (spawned.getHitRect() == null) return false;
        spawned.stats[22] = stats[22];
        spawned.stats[23] = stats[23];
        if (!spawned.getHitRect().intersects(stage.player.getHitRect())) return true;
        return false;
    }

    public final void respawn(int spawnId) {
        for (int i = 0; i < spawnIds.length; i++) {
            // A slot that is still alive is skipped, and so is any slot when respawnDelay is 0 or
            // less.
            if (spawnIds[i] == spawnId && !alive[i] && respawnDelay > 0) {
                lastSpawnTime = GameUtil.currentTime();
                alive[i] = true;
                return;
            }
        }
    }

    public final void renderOverlay(Graphics g, int x, int y) {}
}
