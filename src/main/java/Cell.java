/**
 * Per-node input cell whose health starts at 255 and whose flags start false.
 */
public final class Cell {
  public short health;
  
  public boolean dirty;
  
  public Widget owner;
  
  public boolean alive;
  
  public boolean locked;
  
  public Cell() {
    this.health = 255;
  }
}
