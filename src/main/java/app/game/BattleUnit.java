package app.game;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Actor
{
  public static int noMark = -1;
  public boolean isFriendly = false;
  public int mode;
  public Quest[] tasks;
  public GameCore world;
  public int questMark;
  public long lastActionTime;
  public Rect hitArea;
  public int targetIndex;
  public int actionDelay = 3000;
  public int altActionDelay = 2000;
  public boolean hostile;
  public int slot;
  public int aiState;
  // Values of questMark besides noMark; they also index world.numberImages.
  private static final int markOffer = 0;
  private static final int markActive = 1;
  private static final int markReady = 2;
  private static final int markDone = 3;

  /**
   * Reads mode, template, slot and an optional quest id from extraData[0..3]; extraData[3] == -1
   * means no quest.
   */
  public BattleUnit(GameCore core, Actor source, boolean friendly)
  {
    world = core;
    copyFrom(source);
    kind = 5;
    mode = extraData[0];
    type = extraData[1];
    questMark = noMark;
    stats[24] = 2;
    isFriendly = friendly;
    if (!isFriendly) {
      hostile = true;
    }
    slot = extraData[2];
    // The HUD draws a locked unit's HP bar by stats[1], so the scene gives every unit its HP.
    stats[0] = stats[1] = extraData[4];

    if ((extraData[3] != -1) && (ScriptManager.getQuest(extraData[3]) != null)) {
      setTasks(new Quest[] { ScriptManager.getQuest(extraData[3]) });
    }
    animIndex = source.animIndex;
    setSize(source.spriteWidth, source.spriteHeight);
    setPosition(source.stats[22], source.stats[23]);
    // Leash box of 80x80 centred on the spawn point; probeFloor uses it.
    hitArea = new Rect(stats[22] - 40, stats[23] - 40, 80, 80);
    // Must follow setPosition and the hitArea line, which read the source's centre before it is
    // reset to 50,50.
    setSize(50, 50);
  }

  private void setTasks(Quest[] newTasks)
  {
    tasks = newTasks;
    questMark = markOffer;
  }

  public final void update()
  {
    updateBehavior();
    if (getCollisionRect() == null) {
      return;
    }
    if (!isFriendly) {
      if (world.gameData.taskOwner == null) {
        // Clears a pending slot that matches this unit, so the claim below can set it again from a
        // clean state.
        if ((world.gameData.pendingTaskId != -1) && (world.gameData.pendingTaskId == slot)) {
          world.gameData.pendingTaskId = -1;
        }
        // Claims the battle only when the unit has an owner, is alive, has a slot and overlaps the
        // player's skill area.
        if ((getHitRect() != null) && (!dead) && (getCollisionRect().intersects(world.player.getCollisionRect())) && (slot != -1))
        {
          if (world.gameData.pendingTaskId == -1) {
            world.gameData.pendingTaskId = slot;
          }
          world.gameData.taskOwner = this;
          world.player.lockTarget(this);
        }

        if (questMark != noMark)
          checkTasks();
      }
    }
    else if (getCollisionRect().intersects(world.player.getCollisionRect()))
      world.player.lockTarget(this);
  }

  public final void renderOverlay(Graphics gr, int x, int y)
  {
    if (!isFriendly) {
      switch (mode) {
      case 0:
        // Frame rounded down to a multiple of 12, plus 4 per sprite, plus facing; e.g. frame 27,
        // sprite 1, facing 2 gives 24+4+2 = 30.
        animator.draw(gr, animIndex / 12 * 12 + super.state * 4 + facing, 
          GameUtil.currentTime(), x, y, true);
        break;
      case 1:
        animator.draw(gr, animIndex, GameUtil.currentTime(), x, y, true);
      }

      // questMark indexes world.numberImages, so noMark (-1) must be excluded; markDone shows no icon
      // either.
      if ((questMark != noMark) && (questMark != markDone) && (!dead) && (world.numberImages[questMark] != null)) {
        gr.drawImage(world.numberImages[questMark], x, y - spriteHeight, 33);
      }
    }
    gr.setColor(16711680);

    getCollisionRect();

  }

  private void updateBehavior()
  {
    if (isFriendly) return;
    int action;
    switch (mode) {
    case 0:
      switch (aiState) {
        case 0:
          // AI state 0: once every actionDelay ms, picks action 1 with 70% odds (else 0) and a
          // random direction 0..3.
          if ((dead) || (GameUtil.currentTime() - lastActionTime <= actionDelay)) break ;
          setState(TextUtils.randomBelow(10000) / 100 < 70 ? 1 : 0, TextUtils.randomBelow(4));
          lastActionTime = GameUtil.currentTime();
          break;
        case 1:
          if (GameUtil.currentTime() - lastActionTime <= altActionDelay || dead) break;
          // AI state 1: every altActionDelay ms, 60% odds of action 0; otherwise -1 and turns to
          // the next of 4 facings.
          setState(action = TextUtils.randomBelow(10000) / 100 < 60 ? 0 : -1, action == -1 ? (facing + 1) % 4 : -1);
          lastActionTime = GameUtil.currentTime();
      }
    }
  }

  /**
   * A unit outside its leash box returns priority 100 instead of the inherited value.
   */
  public final int probeFloor()
  {
    if ((stats[22] < hitArea.x) || (stats[23] < hitArea.y) || (stats[22] > hitArea.x + hitArea.width) || (stats[23] > hitArea.y + hitArea.height))
    {
      return 100;
    }
    return super.probeFloor();
  }

  /**
   * Syncs task states from the player's quests; a task in state 2 wins at once and sets markReady,
   * state 3 removes it, any other match sets markActive.
   */
  private void checkTasks()
  {
    questMark = markOffer;
    if (tasks == null) return;

    int j;
    for (int i = 0; i < tasks.length; i++) {
      if (tasks[i].minLevel <= world.player.stats[4]) {
        questMark = markOffer;
        break;
      }
    }
    for (int i = 0; i < world.player.taskCount; i++) {
      for (j = 0; j < tasks.length; j++) {
        if (world.player.tasks[i].id == tasks[j].id) {
          tasks[j].state = world.player.tasks[i].state;
          if (tasks[j].state == 2) {
            targetIndex = j;
            questMark = markReady;

            return;
          }

          if (tasks[j].state == 3)
            removeCurrentTask();
          else
            questMark = markActive;
        }
      }
    }
  }

  /**
   * With one task left the list empties and questMark becomes noMark; otherwise the task at
   * targetIndex is marked 3 and shifted out.
   */
  private void removeCurrentTask()
  {
    if (tasks.length == 1) {
      tasks = new Quest[0];
      questMark = noMark;
    } else {
      Quest[] remaining = new Quest[tasks.length - 1];
      tasks[targetIndex].state = 3;
      for (int i = targetIndex; i < tasks.length - 1; i++) tasks[i] = tasks[(i + 1)];
      System.arraycopy(tasks, 0, remaining, 0, remaining.length);
      tasks = remaining;
    }
  }

  /**
   * Returns -1 when no task has the given quest id.
   */
  public final int getTaskState(int questId) {
    if (tasks == null) return -1;
    for (int i = 0; i < tasks.length; i++) {
      if (tasks[i].id == questId) {
        return tasks[i].state;
      }
    }
    return -1;
  }

  /**
   * Blocking needs the player's hit rect, a living hostile unit, an unpaused world and overlap
   * with the unit's bounds.
   */
  public final boolean isBlocking()
  {
    if (world.player.getHitRect() == null)
      return false;
    if (dead)
      return false;
    if (isFriendly)
      return false;
    if (world.state != 0)
      return false;
    if (world.player.getHitRect().intersects(getHitRect())) {
      return true;
    }
    return false;
  }
}
