/**
 * Holds seven slots: six nodes and flags from stateSet, and a seventh from fallbackSet.
 */
public final class SlotManager extends Task {
  public ResourceSet stateSet;
  
  public ResourceSet fallbackSet;
  
  public Node[] slots = new Node[7];
  
  public byte[] slotFlags = new byte[7];
  
  public int[] slotIndex;
  
  public Node[] pendingSlots = new Node[1];
  
  public SlotManager() {
    this.slotIndex = new int[1];
    int i;
    for (i = 0; i < this.slots.length; i++)
      this.slots[i] = null; 
    for (i = 0; i < this.slotFlags.length; i++)
      this.slotFlags[i] = 0; 
    this.slotIndex[0] = 7;
    this.pendingSlots[0] = Engine.getRoot().children[0];
  }
  
  /**
   * Nothing is filled until stateSet has loaded, and fallbackSet too when it is set. Flags come
   * from resources 6 to 11 and are narrowed to bytes.
   */
  public final void refresh(int time, int count) {
    if (this.stateSet == null || !Engine.isLoaded(this.stateSet))
      return; 
    if (this.fallbackSet != null && !Engine.isLoaded(this.fallbackSet))
      return; 
    int i;
    for (i = 0; i < 6; i++) {
      this.slots[i] = (Node)Engine.getResource(i, this.stateSet);
      this.slotFlags[i] = (byte)((Integer)Engine.getResource(6 + i, this.stateSet)).intValue();
    } 
    if (this.fallbackSet != null) {
      this.slots[6] = (Node)Engine.getResource(0, this.fallbackSet);
      this.slotFlags[6] = (byte)((Integer)Engine.getResource(1, this.fallbackSet)).intValue();
    } 
    Engine.attachSlots(this, Engine.app.game.scene);
  }
}
