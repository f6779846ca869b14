/*
 * Plays a scripted scene made of tracks, each a list of keyframes with a start frame and a
 * position. Each call to advance converts wall time, minus paused time, into 80 ms frames and
 * moves each track to its next keyframe when reached. It builds the straight line of points to the
 * following keyframe and lets updateSegment pick the current point; draw then renders those points
 * relative to the camera. Tracks of actor type 70 move the camera and set caption text instead of
 * being drawn, and pause and resume must be called in pairs.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class PathAnimator {
    public AnimData path;
    public int elapsedFrames;
    public int totalFrames;
    public int[] pointsPerFrame;
    public short[][][] segmentPoints;
    public byte[] segmentStep;
    public short[] pointIndex;
    public int[] segmentLength;
    public long startTime;
    public long pauseStart;
    public long pausedTotal;
    /**
     * Caption, dialog, portrait frame and speaking actor are outputs updated as keyframes are
     * reached; -1 means none yet.
     */
    public int captionTextId = -1;
    public int dialogTextId = -1;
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
        // path.totalFrames holds the total length in 80 ms frames; advance returns false once it is
        // reached.
        totalFrames = this.path.totalFrames;
        elapsedFrames = -1;
        pointsPerFrame = new int[this.path.tracks.length];
        segmentPoints = new short[this.path.tracks.length][][];
        segmentStep = new byte[this.path.tracks.length];
        pointIndex = new short[this.path.tracks.length];
        segmentLength = new int[this.path.tracks.length];
        // segmentStep -1 marks a track whose first keyframe has not been reached.
        for (int i = 0; i < segmentStep.length; i++) {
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
        for (int i = 0; i < path.tracks.length; i++) {
            // At most one keyframe is passed per track per call; if several are skipped, the track
            // catches up over later calls.
            if (segmentStep[i] < path.tracks[i].items.length - 1 && elapsedFrames >= path.tracks[i].items[segmentStep[i] + 1].startFrame) {
                segmentStep[i]++;
                // A scene object of kind 5 supplies its type as the speaker; otherwise actor type
                // 0 means the main role.
                if (ObjectList.sceneObjects != null && ((Actor) ObjectList.sceneObjects.elementAt(path.tracks[i].actorIndex)).kind == 5) {
                    actorId = ((BattleUnit) ObjectList.sceneObjects.elementAt(path.tracks[i].actorIndex)).type;
                } else if (path.tracks[i].actorType == 0) {
                    actorId = ScriptManager.mainRoleIndex;
                }
                if (path.tracks[i].actorType == 70) {
                    captionTextId = path.tracks[i].items[segmentStep[i]].textId;
                } else {
                    dialogTextId = path.tracks[i].items[segmentStep[i]].textId;
                    frameParam = path.tracks[i].items[segmentStep[i]].portraitFrame;
                }
                if (segmentStep[i] < path.tracks[i].items.length - 1) {
                    segmentPoints[i] = TextUtils.bresenhamLine(path.tracks[i].items[segmentStep[i]].sourceX, path.tracks[i].items[segmentStep[i]].sourceY, path.tracks[i].items[segmentStep[i] + 1].sourceX, path.tracks[i].items[segmentStep[i] + 1].sourceY);
                    // Keyframe start frames must strictly increase, since this gap is a divisor
                    // here and in updateSegment.
                    segmentLength[i] = path.tracks[i].items[segmentStep[i] + 1].startFrame - path.tracks[i].items[segmentStep[i]].startFrame;
                    pointsPerFrame[i] = segmentPoints[i].length / (path.tracks[i].items[segmentStep[i] + 1].startFrame - path.tracks[i].items[segmentStep[i]].startFrame);
                } else {
                    // The last keyframe holds a single point, so the track stays there.
                    segmentPoints[i] = new short[1][2];
                    segmentPoints[i][0][0] = (short) path.tracks[i].items[segmentStep[i]].sourceX;
                    segmentPoints[i][0][1] = (short) path.tracks[i].items[segmentStep[i]].sourceY;
                    pointsPerFrame[i] = 0;
                }
                pointIndex[i] = 0;
            }
            updateSegment(path.tracks[i], i);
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
        if (segmentStep[i] == segment.items.length - 1) {
            pointIndex[i] = 0;
        } else {
            // Linear interpolation along the line: keyframes at frames 10 and 20 with a 31-point
            // line give, at frame 15, (15 - 10) * 30 / 10 = point 15. Past the next keyframe's
            // start the index can run beyond the line, which the bounds checks below and in draw
            // skip.
            pointIndex[i] = (short) ((elapsedFrames - segment.items[segmentStep[i]].startFrame) * (segmentPoints[i].length - 1) / segmentLength[i]);
        }
        // track 70 moves the camera instead of drawing
        if (segment.actorType == 70 && pointIndex[i] >= 0 && pointIndex[i] < segmentPoints[i].length) {
            // Subtracting 120 and 160 centres the point in the 240x320 view.
            Camera.viewX = segmentPoints[i][pointIndex[i]][0] - 120;
            Camera.viewY = segmentPoints[i][pointIndex[i]][1] - 160;
            world.camera.dirty = true;
        }
    }

    public final void draw(Graphics graphics) {
        for (int i = 0; i < path.tracks.length; i++) {
            if (path.tracks[i].actorType != 70 && segmentStep[i] > -1 && path.animators[i] != null && pointIndex[i] >= 0 && pointIndex[i] < segmentPoints[i].length) {
                // Draws the keyframe's kind as the frame, mirrored with transform 2 when flipped.
                path.animators[i].drawFrame(graphics, path.tracks[i].items[segmentStep[i]].kind, GameUtil.currentTime(), segmentPoints[i][pointIndex[i]][0] - Camera.viewX, segmentPoints[i][pointIndex[i]][1] - Camera.viewY, path.tracks[i].items[segmentStep[i]].flipped ? 2 : 0, true);
            }
        }
    }

    public final void pause() {
        pauseStart = GameUtil.currentTime();
        paused = true;
    }

    public final void resume() {
        // Must follow pause: the gap is added to pausedTotal so the frame count in advance skips
        // the paused time.
        pausedTotal += GameUtil.currentTime() - pauseStart;
        paused = false;
    }
}
