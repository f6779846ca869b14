package app.game;

import javax.microedition.lcdui.Graphics;

public final class PixelIcon {
    public int[] palette;
    public int fillColor;
    public int outlineColor;
    public boolean shaded;
    public boolean outlined;
    public static final int[] BIT_MASKS = {'\u0080', '@', ' ', '\u0010', '\b', '\u0004', '\u0002', '\u0001'};
    public byte[][] bitmaps;

    public PixelIcon(byte[][] data) {

       this.palette = new int[] {0xFFFFFF00, 0xFFFEFA00, 0xFFFDF600, 0xFFFDF200, 0xFFFBEA00,
             0xFFFAE300, 0xFFF9DD00, 0xFFF8D300, 0xFFF5C400, 0xFFF4BC00, 0xFFF4B700, 0xFFF3B201};
       this.fillColor = 0xFFFFFFFF;
       this.outlineColor = 0xFF000000;
       this.shaded = false;
       this.outlined = true;
       this.bitmaps = null;
       this.bitmaps = data;
    }

    public final void drawFrame(int frame, Graphics g, int x, int y) {
       this.drawBitmap(this.bitmaps[frame], g, x, y);
    }

    private void drawBitmap(byte[] data, Graphics g, int x, int y) {
       int[] rgbData = this.toPixels(data);
       int width = 14;
       int height = 14;
       g.drawRGB(rgbData, 0, width, x, y - height, width, height, true);
    }

    // each row is 12 bits wide, stored in two bytes, inside a 14x14 image with a 1 pixel border
    private int[] toPixels(byte[] data) {
       int width = 14;
       int height = 14;
       int[] rgbData = new int[width * height];
       int pixel = 0;
       pixel = width;

       int row;
       int col;
       for(row = 0; row < 12; ++row) {
          ++pixel;

          for(col = 0; col < 8; ++col) {
             if ((data[row * 2] & BIT_MASKS[col]) == BIT_MASKS[col]) {
                if (this.shaded) {
                   rgbData[pixel] = this.palette[row];
                } else {
                   rgbData[pixel] = this.fillColor;
                }
             } else {
                rgbData[pixel] = 0;
             }

             ++pixel;
          }

          for(col = 0; col < 4; ++col) {
             if ((data[row * 2 + 1] & BIT_MASKS[col]) == BIT_MASKS[col]) {
                if (this.shaded) {
                   rgbData[pixel] = this.palette[row];
                } else {
                   rgbData[pixel] = this.fillColor;
                }
             } else {
                rgbData[pixel] = 0;
             }

             ++pixel;
          }

          ++pixel;
       }

       if (this.outlined) {
          for(row = 0; row < rgbData.length; ++row) {
             if (rgbData[row] != 0 && rgbData[row] != this.outlineColor) {
                if (row - width >= 0 && rgbData[row - width] == 0) {
                   rgbData[row - width] = this.outlineColor;
                }

                if (row - 1 >= 0 && rgbData[row - 1] == 0) {
                   rgbData[row - 1] = this.outlineColor;
                }

                if (row + width < rgbData.length && rgbData[row + width] == 0) {
                   rgbData[row + width] = this.outlineColor;
                }

                if (row + 1 < rgbData.length && rgbData[row + 1] == 0) {
                   rgbData[row + 1] = this.outlineColor;
                }
             }
          }
       }

       return rgbData;
    }

}
