/*
 * Game object built from a binary record. readFrom parses the type, animation index, flag byte,
 * position (into stats[22] and stats[23]), a view box, an optional collision box and extra shorts.
 * copyFrom clones such a template into a live actor that shares the template's arrays and
 * animator. decodeFlags turns the flag byte into the flip booleans and the animMode that rendering
 * passes to the animator. getHitRect offsets the collision box by the position, and update and
 * isBlocking test that rectangle against the player on the shared stage.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor extends BaseActor {

    public short objectType = 0;

    public byte animIndex = 0;

    /**
     * Bit 0 is flipH, bit 1 is flipV, bit 3 is flagBit3 and bit 7 is flagBit7; they take effect
     * only after decodeFlags runs.
     */
    public byte flagBits = 0;

    public short[] extraData;
    /**
     * Drawing mode passed to drawFrame: 2 when only flipH is set, 1 when only flipV is set, and 0
     * when neither or both are set.
     */
    public int animMode = 0;
    public int animSet = 0;
    public boolean flipH;
    public boolean flipV;
    public boolean flagBit3;
    public boolean flagBit7;
    public boolean hidden;


    public Actor(String script, int typeId) {
        super(script, typeId);
    }

    /**
     * Used by readFrom; sets kind to 2.
     */
    public Actor() {
        kind = 2;
    }


    // 复制方法
    public final void copyFrom(Actor source) {
        // viewBox, collisionBox, extraData and animator are assigned by reference, so the copy
        // shares them with the source and edits to the arrays affect both. onInit runs before
        // animator is assigned, so a subclass onInit still sees this actor's previous animator.
        objectType = source.objectType;
        animIndex = source.animIndex;
        flagBits = source.flagBits;
        decodeFlags();
        viewBox = source.viewBox;
        collisionBox = source.collisionBox;
        extraData = source.extraData;
        stage = source.stage;
        onInit();
        if (source.animator == null) {
            System.out.println("没有player" + objectType);
        }
        animator = source.animator;
        stats[22] = source.stats[22];
        stats[23] = source.stats[23];
        // Overrides the flagBit7 value that decodeFlags derived from the copied flagBits.
        flagBit7 = source.flagBit7;
    }

    public void onInit() {
    } //子类初始化方法

    // 按位解析标志, 并据翻转标志确定绘制模式
    public final void decodeFlags() {
        flipH = ((flagBits & 1) == 1);
        flipV = (((flagBits >> 1) & 1) == 1);
        flagBit3 = (((flagBits >> 3) & 1) == 1);
        flagBit7 = (((flagBits >> 7) & 1) == 1);
        animMode = 0;
        // Example: flagBits 0x01 gives flipH only and animMode 2, while 0x03 sets both flips and
        // leaves animMode 0.
        if (flipH || flipV) if (flipH && !flipV) {
            animMode = 2;
        } else if (!flipH && flipV) {
            animMode = 1;
        }
    }

    //从数据流读取
    public static Actor readFrom(DataInputStream in) throws Exception {
        // Record layout: one skipped byte, type short, animation byte, flag byte, extra count
        // byte, x and y shorts, four view-box shorts, four optional collision shorts, then
        // extraCount shorts.
        in.readByte();
        Actor actor = new Actor();
        actor.objectType = in.readShort();
        actor.animIndex = in.readByte();
        actor.flagBits = in.readByte();
        byte extraCount = in.readByte();
        actor.stats[22] = in.readShort();
        actor.stats[23] = in.readShort();
        actor.viewBox = new short[4];
        actor.viewBox[0] = in.readShort();
        actor.viewBox[1] = in.readShort();
        actor.viewBox[2] = in.readShort();
        actor.viewBox[3] = in.readShort();
        // The collision box is optional; if it is missing, the actor keeps no box (the default
        // bounds) and extraData reading continues from wherever the stream stopped.
        try {
            actor.collisionBox = new short[4];
            actor.collisionBox[0] = in.readShort();
            actor.collisionBox[1] = in.readShort();
            actor.collisionBox[2] = in.readShort();
            actor.collisionBox[3] = in.readShort();
        } catch (Exception e) {
            actor.collisionBox = null;
            GameUtil.log("该Actor没有编辑物理碰撞框");
        }
        // extraCount is a signed byte; a value above 127 reads as negative and the array allocation
        // throws.
        actor.extraData = new short[extraCount];
        for (int i = 0; i < extraCount; i++) {
            actor.extraData[i] = in.readShort();
        }
        return actor;
    }

    /**
     * Only layer 1 acts: each call moves the actor up by stats[24], then calls showFailure if it
     * overlaps the player's body.
     */
    public void update() {
        switch (layer) {
            case 1:
                stats[23] -= stats[24]; //上移
                // getHitRect is called twice, and it returns a shared rectangle, so it must not be
                // kept across updates.
                if (getHitRect() != null && getHitRect().intersects(stage.player.getBodyRect())) {
                    stage.showFailure();
                }
                break;
            default:
                break;
        }


    }

    public void renderOverlay(Graphics gr, int x, int y) {
        // Kinds 6 and 25 turn on stage.autoBattle every time they are drawn, not only once.
        if (kind == 6 || kind == 25) {
            stage.autoBattle = true;
        }

        if (animator != null) {
            animator.drawFrame(gr, animIndex, GameUtil.currentTime(), x, y, animMode, true);
            gr.setColor(0xFF0000);
        }
    }

    /**
     * Function:是否可以交互 <BR>
     */
    public boolean isBlocking() {
        // Returns true only when the player has a hit rectangle, stage.state is 0 and the two
        // rectangles overlap.
        if (stage.player.getHitRect() == null) return false;
        if (stage.state != 0) return false;
        if (stage.player.getHitRect().intersects(getHitRect())) return true;
        return false;
    }

    public final Rect getHitRect() {
        if (collisionBox == null) return super.getHitRect();
        if (hitRect == null) {
            // The box holds left, top, right, bottom relative to the position. Example: position
            // (100,50) and box {-8,-16,8,0} give a 16×16 rectangle at (92,34). The single hitRect
            // object is reused and overwritten on every call.
            hitRect = new Rect(stats[22] + collisionBox[0], stats[23] + collisionBox[1], collisionBox[2] - collisionBox[0], collisionBox[3] - collisionBox[1]);
        } else {
            hitRect.set(stats[22] + collisionBox[0], stats[23] + collisionBox[1], collisionBox[2] - collisionBox[0], collisionBox[3] - collisionBox[1]);
        }
        return hitRect;
    }
}
