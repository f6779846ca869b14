package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Actor extends Actor2 {

    public short hp = 0;

    public byte direction = 0;

    public byte flagBits = 0;

    public short[] extraData;
    public int animMode = 0;
    public int counter = 0;


    public Actor(String s, int i) {
        super(s, i);
    }

    public Actor() {
        actorType = 2;
    }


    // 复制方法
    public final void copyFrom(Actor source) {
        hp = source.hp;
        direction = source.direction;
        flagBits = source.flagBits;
        // Must run after flagBits is copied so the flip and draw mode match the source.
        decodeFlags();
        viewBox = source.viewBox;
        extraData = source.extraData;
        scene = source.scene;
        onInit();
        if (source.sprite == null) {
            System.out.println("没有player" + hp);
        }
        sprite = source.sprite;
        props[22] = source.props[22];
        props[23] = source.props[23];
        flagBit7 = source.flagBit7;
    }

    public void onInit() {
    } //子类初始化方法

    // 按位解析标志, 并据翻转标志确定绘制模式
    public final void decodeFlags() {
        // Bits 0, 1, 3 and 7 are decoded; the other bits are ignored here.
        flipH = ((flagBits & 1) == 1);
        flipV = (((flagBits >> 1) & 1) == 1);
        flagBit3 = (((flagBits >> 3) & 1) == 1);
        flagBit7 = (((flagBits >> 7) & 1) == 1);
        animMode = 0;
        // Draw mode is 0 for no flip or both flips, 2 for horizontal only, 1 for vertical only.
        if (flipH || flipV) if (flipH && !flipV) {
            animMode = 2;
        } else if (!flipH && flipV) {
            animMode = 1;
        }
    }

    //从数据流读取
    public static Actor readFrom(DataInputStream in) throws Exception {
        // The leading byte is read and discarded to keep the stream aligned.
        in.readByte();
        Actor actor = new Actor();
        actor.hp = in.readShort();
        actor.direction = in.readByte();
        actor.flagBits = in.readByte();
        byte reflen = in.readByte();
        actor.props[22] = in.readShort();
        actor.props[23] = in.readShort();
        actor.viewBox = new short[4];
        actor.viewBox[0] = in.readShort();
        actor.viewBox[1] = in.readShort();
        actor.viewBox[2] = in.readShort();
        actor.viewBox[3] = in.readShort();
        // The collision box is optional; if it is missing, the partly built array stays and
        // extraData reading continues from wherever the stream stopped.
        try {
            actor.collisionBox = new short[4];
            actor.collisionBox[0] = in.readShort();
            actor.collisionBox[1] = in.readShort();
            actor.collisionBox[2] = in.readShort();
            actor.collisionBox[3] = in.readShort();
        } catch (Exception e) {
            GameUtil.log("该Actor没有编辑物理碰撞框");
        }
        // reflen is a signed byte; a value above 127 reads as negative and the array allocation
        // throws.
        actor.extraData = new short[reflen];
        for (int i = 0; i < reflen; i++) {
            actor.extraData[i] = in.readShort();
        }
        return actor;
    }

    public void update() {
        switch (behavior) {
            case 1:
                props[23] -= props[24]; //上移
                // getBounds is called twice, and it returns a shared rectangle, so it must not be
                // kept across updates.
                if (getBounds() != null && getBounds().intersects(scene.player.getBodyBox())) {
                    scene.onPlayerCollide();
                }
                break;
            default:
                break;
        }


    }

    public void draw(Graphics gr, int u, int v) {
        if (actorType == 6 || actorType == 25) {
            scene.specialActorVisible = true;
        }

        if (sprite != null) {
            sprite.drawFrame(gr, direction, GameUtil.currentTime(), u, v, animMode, true);
            gr.setColor(0xFF0000);
            drawDebug();
        }
    }

    /**
     * Function:是否可以交互 <BR>
     */
    public boolean canInteract() {
        if (scene.player.getInteractBox() == null) return false;
        if (scene.busyState != 0) return false;
        if (scene.player.getInteractBox().intersects(getBounds())) return true;
        return false;
    }

    public final Rect getBounds() {
        if (collisionBox == null) return super.getBounds();
        if (boundsRect == null) {
            // One Rect is reused and moved each call to avoid allocation; callers share this
            // instance.
            boundsRect = new Rect(props[22] + collisionBox[0], props[23] + collisionBox[1], collisionBox[2] - collisionBox[0], collisionBox[3] - collisionBox[1]);
        } else {
            boundsRect.set(props[22] + collisionBox[0], props[23] + collisionBox[1], collisionBox[2] - collisionBox[0], collisionBox[3] - collisionBox[1]);
        }
        return boundsRect;
    }
}
