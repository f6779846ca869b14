package app.game;

import javax.microedition.lcdui.Graphics;

public final class FloatingText implements FontHolder{
   private String text;
   private long duration;
   public int x;
   public int y;
   public int anchor;
   private long startTime;
   public boolean fixed;
   private int color;
   private boolean imageDigits;
   private boolean centered;

   /**
    * The align argument is ignored. imageDigits stays false and centered is off.
    */
   public FloatingText(String text, long duration, int x, int y, int anchor, int align, boolean fixed, int fontColor) {
       this.text = "";
       this.duration = 0;
       this.x = 0;
       this.y = 0;
       this.anchor = 0;
       this.startTime = 0;
       this.fixed = false;
       this.color = -1;
       this.imageDigits = false;
       this.centered = false;

      this.text = text;
      this.duration = duration;
      this.x = x;
      this.y = y;
      this.anchor = anchor;
      this.fixed = fixed;
      this.color = fontColor;
      this.centered = false;
   }

   public FloatingText(String text, long duration, int x, int y, int anchor, int align, boolean fixed, int fontColor, boolean centered) {
       this.text = "";
       this.duration = 0;
       this.x = 0;
       this.y = 0;
       this.anchor = 0;
       this.startTime = 0;
       this.fixed = false;
       this.color = -1;
       this.imageDigits = false;
       this.centered = false;
       
      this.text = text;
      this.duration = duration;
      this.x = x;
      this.y = y;
      this.anchor = anchor;
      this.fixed = fixed;
      this.color = fontColor;
      this.centered = centered;
   }

   /**
    * The fontColor argument is passed into the align slot, so in the chained call it is ignored, and
    * the colour first becomes -1. fontColor is applied only when imageDigits is true; otherwise the
    * text keeps colour -1.
    */
   public FloatingText(String text, long duration, int x, int y, int anchor, int fontColor, boolean imageDigits) {
      this(text, duration, x, y, anchor, fontColor, false, -1);
      this.imageDigits = imageDigits;
      if (this.imageDigits) {
         this.color = fontColor;
      }

   }

   public final void start() {
      this.startTime = GameUtil.currentTime();
   }

   public final void draw(Graphics g) {
       try{
      g.setFont(FontHolder.defaultFont);
      if (!this.centered) {
         if (this.fixed) {
            // A fixed text at x == 2 is drawn instead at x 230 with anchor 24.
            if (this.x != 2) {
               Painter.drawText(g, this.color, this.text, this.x, this.y, this.anchor, this.imageDigits);
            } else {
               Painter.drawText(g, this.color, this.text, 230, this.y, 24, this.imageDigits);
            }
         } else {
            Painter.drawText(g, this.color, this.text, this.x - Camera.viewX, this.y - Camera.viewY, this.anchor, this.imageDigits);
         }
      } else if (this.fixed) {
         // Centred text is placed on x by shifting it left by half its length times the
         // character width. With 10 characters of width 6 the shift is 30. Fixed text uses screen
         // coordinates; the other texts subtract the camera position.
         Painter.drawText(g, this.color, this.text, this.x - this.text.length() * MainCanvas.textFont.lineHeight / 2, this.y, this.anchor, this.imageDigits);
      } else {
         Painter.drawText(g, this.color, this.text, this.x - Camera.viewX - this.text.length() * MainCanvas.textFont.lineHeight / 2, this.y - Camera.viewY, this.anchor, this.imageDigits);
      }
       }catch(Exception e){e.printStackTrace();}
   }

   /**
    * Only texts in world coordinates drift upward, 4 pixels per call.
    */
   public final void moveUp() {
      if (!this.fixed) {
         this.y -= 4;
      }

   }

   /**
    * Until start() is called, startTime is 0, so the text counts as expired almost at once. Expiry
    * is strict, so age must exceed duration.
    */
   public final boolean isExpired() {
      if (GameUtil.currentTime() - this.startTime > this.duration) {
         return true;
      } else {
         return false;
      }
   }
}
