package app.game;

public final class ShopData {

  public ShopItem[] items;
  public int itemCount;
  public int itemIndex;
}
