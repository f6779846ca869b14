package app.game;

import javax.microedition.lcdui.Graphics;

public final class PathAnimator {
    public AnimData path;
    public int elapsedFrames;
    public int totalFrames;
    public int[] segmentFrame;
    public short[][][] segmentPoints;
    public byte[] segmentStep;
    public short[] pointIndex;
    public int[] segmentLength;
    public long startTime;
    public long pauseStart;
    public long pausedTotal;
    public int effectId = -1;
    public int animId = -1;
    public int frameParam = -1;
    public int actorId = -1;
    public int originX;
    public int originY;
    public boolean paused;
    public GameCore world;

    public PathAnimator(AnimData path, GameCore world) {
        this.world = world;
        this.path = path;
        startTime = -1L;
        // path.type holds the total length in 80 ms frames; advance returns false once it is
        // reached.
        totalFrames = this.path.type;
        elapsedFrames = -1;
        segmentFrame = new int[this.path.parts.length];
        segmentPoints = new short[this.path.parts.length][][];
        segmentStep = new byte[this.path.parts.length];
        pointIndex = new short[this.path.parts.length];
        segmentLength = new int[this.path.parts.length];
        for (int i = 0; i < segmentStep.length; i++) {
            // -1 means this track has not reached its first keyframe; draw and updateSegment skip
            // it.
            segmentStep[i] = -1;
        }
        pausedTotal = 0L;
        originX = Camera.viewX;
        originY = Camera.viewY;
    }

    public final boolean advance() {
        if (paused) {
            return true;
        }
        if (startTime == -1L) {
            startTime = GameUtil.currentTime();
        }
        // one frame every 80 ms, not counting paused time
        elapsedFrames = (int) ((GameUtil.currentTime() - (startTime + pausedTotal)) / 80L);
        for (int i = 0; i < path.parts.length; i++) {
            // At most one keyframe is advanced per track per call, so a long stall moves forward
            // one keyframe per call.
            if (segmentStep[i] < path.parts[i].items.length - 1 && elapsedFrames >= path.parts[i].items[segmentStep[i] + 1].regionId) {
                segmentStep[i]++;
                PathAnimator self;
                int id;
                if (ObjectList.sceneObjects != null && ((Actor) ObjectList.sceneObjects.elementAt(path.parts[i].itemCount)).kind == 5) {
                    self = this;
                    id = ((BattleUnit) ObjectList.sceneObjects.elementAt(path.parts[i].itemCount)).type;
                    self.actorId = id;
                } else if (path.parts[i].itemIndex == 0) {
                    self = this;
                    id = ScriptManager.mainRoleIndex;
                    self.actorId = id;
                }
                if (path.parts[i].itemIndex == 70) {
                    effectId = path.parts[i].items[segmentStep[i]].offsetX;
                } else {
                    animId = path.parts[i].items[segmentStep[i]].offsetX;
                    frameParam = path.parts[i].items[segmentStep[i]].frameDelay;
                }
                int[] frameArr;
                int idx;
                int count;
                if (segmentStep[i] < path.parts[i].items.length - 1) {
                    segmentPoints[i] = TextUtils.bresenhamLine(path.parts[i].items[segmentStep[i]].sourceX, path.parts[i].items[segmentStep[i]].sourceY, path.parts[i].items[segmentStep[i] + 1].sourceX, path.parts[i].items[segmentStep[i] + 1].sourceY);
                    segmentLength[i] = path.parts[i].items[segmentStep[i] + 1].regionId - path.parts[i].items[segmentStep[i]].regionId;
                    frameArr = this.segmentFrame;
                    idx = i;
                    // Integer division; when the segment lasts longer than its point count this is
                    // 0.
                    count = segmentPoints[i].length / (path.parts[i].items[segmentStep[i] + 1].regionId - path.parts[i].items[segmentStep[i]].regionId);
                } else {
                    // The final keyframe holds its single point.
                    segmentPoints[i] = new short[1][2];
                    segmentPoints[i][0][0] = (short) path.parts[i].items[segmentStep[i]].sourceX;
                    segmentPoints[i][0][1] = (short) path.parts[i].items[segmentStep[i]].sourceY;
                    frameArr = this.segmentFrame;
                    idx = i;
                    count = 0;
                }
                frameArr[idx] = count;
                pointIndex[i] = 0;
            }
            updateSegment(path.parts[i], i);
        }
        if (elapsedFrames >= totalFrames) {
            return false;
        }
        return true;
    }

    private void updateSegment(ShopData segment, int i) {
        if (segmentStep[i] == -1) {
            return;
        }
        short[] pointArr;
        int index;
        short value;
        if (segmentStep[i] == segment.items.length - 1) {
            pointArr = this.pointIndex;
            index = i;
            value = 0;
        } else {
            pointArr = this.pointIndex;
            index = i;
            // The point is interpolated across the segment: with 11 points over 20 frames, 10
            // frames in gives 10*10/20 = point 5.
            value = (short) ((elapsedFrames - segment.items[segmentStep[i]].regionId) * (segmentPoints[i].length - 1) / segmentLength[i]);
        }
        pointArr[index] = value;
        // track 70 moves the camera instead of drawing
        if (segment.itemIndex == 70 && pointIndex[i] >= 0 && pointIndex[i] < segmentPoints[i].length) {
            // Centres the 240x320 view on the point, giving offsets of 120 and 160.
            Camera.viewX = segmentPoints[i][pointIndex[i]][0] - 120;
            Camera.viewY = segmentPoints[i][pointIndex[i]][1] - 160;
            world.camera.dirty = true;
        }
    }

    public final void draw(Graphics graphics) {
        for (int i = 0; i < path.parts.length; i++) {
            if (path.parts[i].itemIndex != 70 && segmentStep[i] > -1 && path.blocks[i] != null && pointIndex[i] >= 0 && pointIndex[i] < segmentPoints[i].length) {
                path.blocks[i].drawFrame(graphics, path.parts[i].items[segmentStep[i]].kind, GameUtil.currentTime(), segmentPoints[i][pointIndex[i]][0] - Camera.viewX, segmentPoints[i][pointIndex[i]][1] - Camera.viewY, path.parts[i].items[segmentStep[i]].flipped ? 2 : 0, true);
            }
        }
    }

    public final void pause() {
        pauseStart = GameUtil.currentTime();
        paused = true;
    }

    public final void resume() {
        // Calling resume without an earlier pause would add time measured from a stale or zero
        // pauseStart.
        pausedTotal += GameUtil.currentTime() - pauseStart;
        paused = false;
    }
}
