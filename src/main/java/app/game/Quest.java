/*
 * Holds one quest's progress and reward, and writes it to and reads it from a data stream. save
 * and load use one fixed field order, with each array preceded by a one-byte length, so the two
 * must change together. onEvent counts matching events while state is 1 and moves to state 2 once
 * every count is met. Any event in state 2 moves the quest to 3 through setState, whose
 * grantReward credits gold and experience to world.player.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Quest extends SaveRecord
{
  public byte state = 0;
  public byte kind = 0;
  public int startCount = 0;
  public int endCount = 0;

  public String title = "";
  public String description = "";
  public int[] requiredEvents;
  public int[] requiredCounts;
  public int[] progressCounts;
  public int minLevel = 0;
  public Creature[] rewardItems;
  public int rewardExp = 0;
  public int rewardGold = 0;
  public GameCore world;

  public Quest(GameCore core)
  {
    this.world = core;
  }

  public final void save(DataOutputStream out)
  {
    try
    {
      out.writeByte(kind);
      out.writeByte(state);
      out.writeInt(startCount);
      out.writeInt(endCount);
      out.writeUTF(title);
      out.writeUTF(description);
      out.writeInt(id);
      // load reads this length back with readByte, so this byte write and that read must stay
      // paired.
      out.writeByte(requiredEvents.length);

      for (int i = 0; i < requiredEvents.length; i++) {
        out.writeInt(requiredEvents[i]);
      }
      out.writeByte(requiredCounts.length);

      for (int i = 0; i < requiredCounts.length; i++) {
        out.writeInt(requiredCounts[i]);
      }
      out.writeByte(progressCounts.length);

      for (int i = 0; i < progressCounts.length; i++) {
        out.writeInt(progressCounts[i]);
      }
      out.writeInt(minLevel);
      out.writeByte(rewardItems.length);

      for (int i = 0; i < rewardItems.length; i++) {
        out.writeInt(rewardItems[i].type);
      }
      out.writeInt(rewardExp);
      out.writeInt(rewardGold);
    } catch (IOException e) {
      GameUtil.log("保存任务出错");
      e.printStackTrace();
    }
  }

  public final void load(DataInputStream in) throws IOException
  {
    try
    {
      kind = in.readByte();
      state = in.readByte();
      startCount = in.readInt();
      endCount = in.readInt();
      title = in.readUTF();
      description = in.readUTF();
      id = in.readInt();
      requiredEvents = new int[in.readByte()];

      for (int i = 0; i < requiredEvents.length; i++) {
        requiredEvents[i] = in.readInt();
      }
      requiredCounts = new int[in.readByte()];

      for (int i = 0; i < requiredCounts.length; i++) {
        requiredCounts[i] = in.readInt();
      }
      progressCounts = new int[in.readByte()];

      for (int i = 0; i < progressCounts.length; i++) {
        progressCounts[i] = in.readInt();
      }
      minLevel = in.readInt();
      // Only reward template ids are saved, so each reward item is rebuilt from its id.
      rewardItems = new Creature[in.readByte()];
      int[] rewardIds = new int[rewardItems.length];
      for (int i = 0; i < rewardItems.length; i++) {
        rewardIds[i] = in.readInt();
        rewardItems[i] = new Creature(rewardIds[i]);
      }
      rewardExp = in.readInt();
      rewardGold = in.readInt();
    } catch (IOException e) {
      e.printStackTrace();
      GameUtil.log("载入任务出错");
      throw e;
    }
  }

  /**
   * Entering state 3 pays the reward. Setting 3 again while already in state 3 does not pay again.
   */
  public final void setState(byte newState) {
    if (state == 3 && newState == 3) {
      return;
    }
    state = newState;
    if (state == 3) {
      grantReward();
    }
  }

  public final void setRequirements(int[] events, int[] counts) {
    requiredEvents = events;
    requiredCounts = counts;
    // Progress restarts at zero. onEvent indexes all three arrays by positions in requiredEvents,
    // so counts needs at least as many entries as events.
    progressCounts = new int[counts.length];
  }

  private void grantReward()
  {
    world.player.stats[7] += rewardGold;
    world.player.stats[5] += rewardExp;
    // levelUp runs at most once per reward, when stats[5] has reached stats[6].
    if (world.player.stats[5] >= world.player.stats[6]) {
      world.player.levelUp();
    }
    world.player.notifyTask(id);
  }

  public final void onEvent(int eventId)
  {
    // Example: events {5,7}, counts {2,1}, progress {1,1}. Event 5 raises progress[0] to 2, every
    // count is met, and state becomes 2. In states other than 1 and 2, events are ignored.
    if (state == 1) {
      int done = 1;
      for (int j = 0; j < requiredEvents.length; j++) {
        if ((requiredEvents[j] == eventId) && 
          (progressCounts[j] < requiredCounts[j]))
        {
          progressCounts[j] += 1;
        }if (progressCounts[j] < requiredCounts[j]) {
          done = 0;
        }
      }
      if (done != 0) setState((byte) 2); 
    }
    else if (state == 2) setState((byte) 3);
  }
}
