package app.game;

/**
 * Axis-aligned rectangle in world pixels: (x, y) is the top-left corner.
 */
public class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect(int x, int y, int w, int h)
  {
    this.set(x, y, w, h);
  }

  public final void set(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  /**
   * True when the two areas share at least one pixel; touching edges do not count.
   */
  public final boolean intersects(Rect r)
  {
    // Strict < on both axes, so x 0 width 10 and x 10 width 5 give 10 < 10, false: no overlap.
    return this.x < r.x + r.width && r.x < this.x + this.width && this.y < r.y + r.height && r.y < this.y + this.height;
  }
}
