/*
 * Holds one record's data with no behaviour: id, category, arg, subType and a spawn position, a
 * label and description, a oneShot flag, and arrays of choice tags and child records.
 */
package app.game;

public class SaveRecord {
   public int id;
   public byte category;
   public int arg;
   /**
    * steps and actions hold further SaveRecords, so records can nest into a tree.
    */
   public SaveRecord[] steps;
   public SaveRecord[] actions;
   public Tag[] choices;
   public String label;
   public boolean oneShot;
   public String description;
   public byte subType;
   public short spawnX;
   public short spawnY;

   static {
      String[] actionTypeNames = new String[]{"激活触发器", "锁屏", "村民跟随角色", "取消村民跟随", "更换位置", "随机事件", "检测物品", "关闭触发器"};
      String[] actionNames = new String[]{"检查任务", "对话", "选择", "切换场景", "进入商店", "放动画", "结束", "播放Trailer", "得到物品", "接到任务", "执行特殊操作", "去除任务"};
   }

   /**
    * Both constructors start with zero numbers, empty label and description, and oneShot false.
    * This one then sets typeId and category.
    */
   public SaveRecord(int typeId, byte category) {
      this.id = this.arg = this.spawnX = this.spawnY = 0;
      this.label = "";
      this.oneShot = false;
      this.description = "";
      this.id = typeId;
      this.category = category;
   }

   public SaveRecord() {
      this.id = this.arg = this.spawnX = this.spawnY = 0;
      this.label = "";
      this.oneShot = false;
      this.description = "";
   }
}
