/*
 * Scrolls and draws a layered tile map through a wrapping back buffer. The constructor loads a
 * level map and its tile sheets, then sizes the buffer from the tile size. scrollTo clamps the
 * shared view position and marks the camera dirty. paint then redraws only the tile strips that
 * scrolled in, and copies the visible 240x320 window to the screen in up to four pieces. cellAt
 * reads the per-cell type grid loaded with the map.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera implements MapData {
   /**
    * Static, so every Camera instance shares one view position; paint clamps it into the world
    * before drawing.
    */
   public static int viewX;
   public static int viewY;
   public int pixelWidth;
   public int pixelHeight;
   public int worldWidth;
   public int worldHeight;
   public int scrollSpeed;
   public byte[] cellTypes;
   public short cols;
   public short rows;
   public short clipCols;
   public short clipRows;
   private int cellCount;
   private byte[] tileSetIds;
   private short[][] tileFrames;
   private byte[][] tileFlags;
   private Animation[] tileSets;
   private GameCore host;
   /**
    * Set by scrollTo and the first paint; while true, paint updates the buffer and copies it to
    * the screen, and paint itself never clears it.
    */
   public boolean dirty;
   private Image backBuffer;
   public Image minimapImage;
   public int bufferWidth;
   public int bufferHeight;
   private Graphics bufferGraphics;
   public boolean firstDraw;
   private int tileWidth;
   private int tileHeight;
   private int levelIndex;
   public boolean clipActive;
   public Hashtable lockSpawners;
   private int layerCount;
   private int clipMinX;
   private int clipMaxX;
   private int clipMinY;
   private int clipMaxY;
   private int paddingX;
   private int paddingY;
   /**
    * Tile range drawn by the previous paint, compared with the new range to find the strips that
    * scrolled in.
    */
   public int lastStartCol;
   public int lastStartRow;
   public int lastEndCol;
   public int lastEndRow;
   /**
    * Read from the map's first byte: true stores each layer cell as one byte with no flags, false
    * as a 16-bit frame-and-flags value.
    */
   public boolean byteCells;


   public Camera(GameCore host, int levelIndex) {
      this.pixelWidth = this.pixelHeight = this.worldWidth = this.worldHeight = 0;
      this.scrollSpeed = 15;
      this.cols = this.rows = this.clipCols = this.clipRows = 0;
      this.cellCount = 0;
      this.dirty = false;
      this.backBuffer = null;
      this.bufferWidth = this.bufferHeight = 0;
      this.bufferGraphics = null;
      this.firstDraw = true;
      this.tileWidth = this.tileHeight = 0;
      this.clipActive = false;
      this.layerCount = 0;
      this.clipMinX = this.clipMaxX = this.clipMinY = this.clipMaxY = 0;
      this.host = host;
      Camera.viewX = 0;
      Camera.viewY = 0;
      this.levelIndex = levelIndex;
      this.lastEndCol = this.lastStartRow = this.lastStartCol = this.lastEndRow = 0;
      this.dirty = false;
      // resetState loads the map, which sets tileWidth and tileHeight; the modulo steps below need
      // them and would divide by zero if loading failed and left them at 0.
      this.resetState();
      // Padding is span minus the remainder of half the screen (120, 160) over the tile size,
      // using two tiles when one leaves under 8 pixels, and never less than one tile. With
      // 16-pixel tiles: 120 % 16 = 8 and 16 - 8 = 8, so padding 8, raised to 16; 160 % 16 = 0
      // gives 16. The buffer is then 272 by 352.
      int remX = 120 % this.tileWidth;
      int remY = 160 % this.tileHeight;
      int span;
      if(this.tileWidth - remX >= 8) {
         span = this.tileWidth;
      } else {
         span = 2 * this.tileWidth;
      }

      this.paddingX = span - remX;
      if(this.tileHeight - remY >= 8) {
         span = this.tileHeight;
      } else {
         span = 2 * this.tileHeight;
      }

      this.paddingY = span - remY;
      this.paddingX = Math.max(this.paddingX, this.tileWidth);
      this.paddingY = Math.max(this.paddingY, this.tileHeight);
      // The back buffer is the 240x320 screen plus a tile border on every side and is used as a wrapping ring.
      this.backBuffer = Image.createImage(240 + 2 * this.paddingX, 320 + 2 * this.paddingY);
      this.bufferWidth = this.backBuffer.getWidth();
      this.bufferHeight = this.backBuffer.getHeight();
      // Runs after loading so the default scroll range uses the loaded world size.
      this.setScrollBounds(false, 0, 0, 0, 0);
   }

   public final void release() {
      this.backBuffer = null;
      this.cellTypes = null;
      this.tileFrames = null;
      this.tileFlags = null;

      for(int layer = 0; layer < this.layerCount; ++layer) {
         this.tileSets[layer] = null;
      }

      this.tileSets = null;
   }

   /**
    * When inactive, the range is the whole world less one screen; a 480x640 world gives x 0..240
    * and y 0..320.
    */
   public final void setScrollBounds(boolean active, int minX, int maxX, int minY, int maxY) {
      this.clipActive = active;
      if(active) {
         this.clipMinX = minX;
         this.clipMaxX = maxX;
         this.clipMinY = minY;
         this.clipMaxY = maxY;
      } else {
         this.clipMinX = 0;
         this.clipMaxX = this.worldWidth - 240;
         this.clipMinY = 0;
         this.clipMaxY = this.worldHeight - 320;
      }
   }

   /**
    * Does nothing, on either axis, when the horizontal range is empty (min equals max), as for a
    * world exactly 240 wide with default bounds; otherwise clamps each axis and marks the camera
    * dirty for the next paint.
    */
   public final void scrollTo(int x, int y) {
      if(this.clipMinX != this.clipMaxX) {
         Camera.viewX = x;
         Camera.viewY = y;
         if(Camera.viewX < this.clipMinX) {
            Camera.viewX = this.clipMinX;
         }

         if(Camera.viewY < this.clipMinY) {
            Camera.viewY = this.clipMinY;
         }

         if(Camera.viewX > this.clipMaxX) {
            Camera.viewX = this.clipMaxX;
         }

         if(Camera.viewY > this.clipMaxY) {
            Camera.viewY = this.clipMaxY;
         }

         this.dirty = true;
      }
   }

   private void resetState() {
      Camera.viewX = 0;
      Camera.viewY = 0;
      this.loadLevel(this.levelIndex);
   }

   /**
    * Reads level<n>.map in this order: byteCells flag, column and row counts as shorts, tile width
    * and height as bytes, the layer count (read only while layerCount is still 0), one tile set id
    * per layer, every layer's cells in row-major order, then packed cell types. A read error is
    * printed and loadTileSets still runs with whatever was filled in.
    */
   private void loadLevel(int level) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes((new StringBuffer()).append("level").append(level).append(".map").toString()));
         DataInputStream data = new DataInputStream(input);
         this.byteCells = data.readBoolean();
         System.out.println(this.byteCells);
         this.cols = data.readShort();
         this.rows = data.readShort();
         byte tileW = data.readByte();
         this.tileWidth = tileW;
         byte tileH = data.readByte();
         this.tileHeight = tileH;
         this.pixelHeight = (short)(this.rows * tileH);
         this.pixelWidth = (short)(this.cols * tileW);
         this.worldWidth = this.pixelWidth;
         this.worldHeight = this.pixelHeight;
         this.cellTypes = new byte[this.cols * this.rows];
         this.cellCount = this.cols * this.rows;
         if(this.layerCount == 0) {
            this.layerCount = data.readByte();
         }

         this.tileSetIds = new byte[this.layerCount];
         System.out.println(this.layerCount);

         for(int layer = 0; layer < this.layerCount; ++layer) {
            this.tileSetIds[layer] = data.readByte();
         }

         this.tileFrames = new short[this.layerCount][this.cellCount];
         this.tileFlags = new byte[this.layerCount][this.cellCount];

         for(byte layer = 0; layer < this.layerCount; ++layer) {
            for(int cell = 0; cell < this.cellCount; ++cell) {
               if(this.byteCells) {
                  // Stored values are one above the frame, so 0 becomes -1, which renderTiles
                  // skips as an empty cell.
                  this.tileFrames[layer][cell] = (short)(data.readByte() - 1);
                  this.tileFlags[layer][cell] = 0;
               } else {
                  // Low 12 bits hold the frame, high 4 bits the transform flags; flags 4 and 7 are swapped.
                  short packed = data.readShort();
                  this.tileFrames[layer][cell] = (short)((packed & 4095) - 1);
                  this.tileFlags[layer][cell] = (byte)(packed >> 12 & 15);
                  if(this.tileFlags[layer][cell] == 4) {
                     this.tileFlags[layer][cell] = 7;
                  } else if(this.tileFlags[layer][cell] == 7) {
                     this.tileFlags[layer][cell] = 4;
                  }
               }
            }
         }

         // Cell types are packed two per byte, low nibble first.
         byte packedTypes = 0;

         // A byte 0x53 gives type 3 to the even cell and 5 to the next; with an odd cell count the
         // last byte's high nibble is unused.
         for(int cell = 0; cell < this.cellTypes.length; ++cell) {
            if(cell % 2 == 0) {
               packedTypes = data.readByte();
               this.cellTypes[cell] = (byte)(packedTypes & 15);
            } else {
               this.cellTypes[cell] = (byte)(packedTypes >>> 4 & 15);
            }
         }

         data.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.loadTileSets();
   }

   /**
    * A layer with a negative id gets no sheet and stays null; one whose id matches an earlier
    * layer reuses that layer's sheet object. Other names come from the id and tile size, with a
    * zero before ids under 10: id 3 with 16x16 tiles loads tileSet03_16X16, id 12 loads
    * tileSet12_16X16.
    */
   private void loadTileSets() {
      try {
         this.tileSets = new Animation[this.layerCount];

         for(int layer = 0; layer < this.layerCount; ++layer) {
            if(this.tileSetIds[layer] >= 0) {
               for(int other = 0; other < layer; ++other) {
                  if(this.tileSetIds[layer] == this.tileSetIds[other]) {
                     this.tileSets[layer] = this.tileSets[other];
                  }
               }

               StringBuffer name;
               if(this.tileSets[layer] == null) {
                  if(this.tileSetIds[layer] < 10) {
                     name = (new StringBuffer()).append("tileSet0");
                  } else {
                     name = (new StringBuffer()).append("tileSet");
                  }

                  this.tileSets[layer] = ResourceCache.getSheet(name.append(this.tileSetIds[layer]).append("_").append(this.tileWidth).append("X").append(this.tileHeight).toString());
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void paint(Graphics g) {
      int startCol;
      // Past the far edge the view is set one pixel short of the last full-screen position.
      if(Camera.viewX < 0) {
         Camera.viewX = 0;
      }

      if(Camera.viewX > this.worldWidth - 240) {
         Camera.viewX = this.worldWidth - 240 - 1;
      }

      if(Camera.viewY < 0) {
         Camera.viewY = 0;
      }

      if(Camera.viewY > this.worldHeight - 320) {
         Camera.viewY = this.worldHeight - 320 - 1;
      }

      int startRow;
      // The range spans one tile more than the screen holds; with 16-pixel tiles and viewX 40,
      // startCol is 2 and endCol 2 + 15 + 1 = 18.
      int endCol = (startCol = Camera.viewX / this.tileWidth) + 240 / this.tileWidth + 1;
      int endRow = (startRow = Camera.viewY / this.tileHeight) + 320 / this.tileHeight + 1;
      // The first paint renders and records the whole visible range, so later frames only add
      // strips.
      if(this.firstDraw) {
         this.firstDraw = false;
         this.dirty = true;
         this.renderTiles(startCol, startRow, endCol, endRow);
         this.lastStartCol = startCol;
         this.lastStartRow = startRow;
         this.lastEndCol = endCol;
         this.lastEndRow = endRow;
      }

      if(this.dirty) {
         // Only the columns and rows that scrolled into view are redrawn into the ring buffer.
         if(this.lastStartCol != startCol) {
            int first;
            int last;
            // Scrolling right draws the columns after the old end. Scrolling left draws those
            // before the old start.
            // Both strips are clamped to the visible range, so a jump wider than the buffer does
            // not overwrite visible ring slots with tiles off screen.
            if(this.lastStartCol < startCol) {
               // Example: old range 2..18 and new 3..19 give first = max(19, 3) = 19 and last 19,
               // one new column.
               first = Math.max(this.lastEndCol + 1, startCol);
               last = endCol;
            } else {
               first = startCol;
               last = Math.min(this.lastStartCol - 1, endCol);
            }

            this.renderTiles(first, startRow, last, endRow);
            this.lastStartCol = startCol;
            this.lastEndCol = endCol;
         }

         // The row strip spans the already-updated column range, so after a diagonal scroll the
         // new corner tiles are drawn too.
         if(this.lastStartRow != startRow) {
            int first;
            int last;
            if(this.lastStartRow < startRow) {
               first = Math.max(this.lastEndRow + 1, startRow);
               last = endRow;
            } else {
               first = startRow;
               last = Math.min(this.lastStartRow - 1, endRow);
            }

            this.renderTiles(startCol, first, endCol, last);
            this.lastStartRow = startRow;
            this.lastEndRow = endRow;
         }

         // wrapX > srcX means the window does not cross the buffer's right edge; otherwise it is
         // split. With bufferWidth 272 and viewX 100, srcX is 100 and wrapX 68, so 172 columns
         // come from buffer x 100 and 68 from buffer x 0, placed at screen x 172.
         int srcX = Camera.viewX % this.bufferWidth;
         int srcY = Camera.viewY % this.bufferHeight;
         int wrapX = (Camera.viewX + 240) % this.bufferWidth;
         int wrapY = (Camera.viewY + 320) % this.bufferHeight;
         if(wrapX > srcX) {
            if(wrapY > srcY) {
               this.drawRegion(g, srcX, srcY, 240, 320, 0, 0);
            } else {
               this.drawRegion(g, srcX, srcY, 240, 320 - wrapY, 0, 0);
               this.drawRegion(g, srcX, 0, 240, wrapY, 0, 320 - wrapY);
            }
         } else if(wrapY > srcY) {
            this.drawRegion(g, srcX, srcY, 240 - wrapX, 320, 0, 0);
            this.drawRegion(g, 0, srcY, wrapX, 320, 240 - wrapX, 0);
         } else {
            this.drawRegion(g, srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0);
            this.drawRegion(g, srcX, 0, 240 - wrapX, wrapY, 0, 320 - wrapY);
            this.drawRegion(g, 0, srcY, wrapX, 320 - wrapY, 240 - wrapX, 0);
            this.drawRegion(g, 0, 0, wrapX, wrapY, 240 - wrapX, 320 - wrapY);
         }
      }

      // drawRegion leaves a narrowed clip, so the full screen clip is restored for later drawing.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Draws the whole buffer offset so buffer point (srcX, srcY) lands on (destX, destY), with the
    * clip limiting it to the width by height rectangle.
    */
   private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      g.setClip(destX, destY, width, height);
      g.drawImage(this.backBuffer, destX - srcX, destY - srcY, 0);
   }

   /**
    * Each tile goes to its world position modulo the buffer size, the same slot paint copies from,
    * so tiles drawn on earlier frames stay usable. Both ranges are inclusive.
    */
   private void renderTiles(int startCol, int startRow, int endCol, int endRow) {
      this.bufferGraphics = this.backBuffer.getGraphics();
      int bufX = startCol * this.tileWidth % this.bufferWidth;
      int startBufY = startRow * this.tileHeight % this.bufferHeight;
      this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);

      for(int col = startCol; col <= endCol; ++col) {
         int bufY = startBufY;

         for(int row = startRow; row <= endRow; ++row) {
            int cell;
            // Cells outside clipCols by clipRows draw nothing, leaving that slot's earlier pixels
            // in place; inside cells are indexed row-major after taking col and row modulo the map
            // size.
            if(col >= 0 && col < this.clipCols && row >= 0 && row < this.clipRows) {
               cell = col % this.cols + row % this.rows * this.cols;
            } else {
               cell = -1;
            }

            // Layers draw in order, so later layers cover earlier ones; the host's worldOffsetY
            // shifts every tile vertically.
            for(int layer = 0; layer < this.layerCount; ++layer) {
               if(cell >= 0 && this.tileFrames[layer][cell] >= 0) {
                  byte flags = this.tileFlags[layer][cell];
                  this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                  Painter.drawObject(this.bufferGraphics, this.tileSets[layer], this.tileFrames[layer][cell], bufX, bufY + this.host.worldOffsetY, flags);
               }
            }

            // Wraps the slot to the top of the ring so the column continues there.
            if((bufY += this.tileHeight) >= this.bufferHeight) {
               bufY -= this.bufferHeight;
            }
         }

         if((bufX += this.tileWidth) >= this.bufferWidth) {
            bufX -= this.bufferWidth;
         }
      }

   }

   /**
    * Returns 100 for negative coordinates or ones beyond the world size, otherwise the type of the
    * tile under the pixel. x equal to worldWidth passes the check and wraps to column 0 through
    * the modulo. With 16-pixel tiles and 30 columns, (40, 50) is row 3, column 2, index 92.
    */
   public final int cellAt(int x, int y) {
      return y >= 0 && x >= 0 && x <= this.worldWidth && y <= this.worldHeight?this.cellTypes[y % this.pixelHeight / this.tileHeight * this.cols + x % this.pixelWidth / this.tileWidth]:100;
   }
}
