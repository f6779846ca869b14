/*
 * Groups a shop's items with the index and type of its actor.
 */
package app.game;

public final class ShopData {

  public ShopItem[] items;
  public int actorIndex;
  public int actorType;
}
