package app.game;

/**
 * Pairs a text label with a byte kind code.
 */
public final class Tag
{
  public String label = "";

  public byte kind = 0;

  public Tag(String label, byte kind)
  {
    this.label = label;
    this.kind = kind;
  }
}
