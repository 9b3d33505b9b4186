/**
 * Holds seven slots: six nodes and flags from stateNode, and a seventh from fallbackNode.
 */
public final class SlotManager extends Task {
  public ResourceSet stateNode;
  
  public ResourceSet fallbackNode;
  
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
    for (i = 0; i < 1; i++) {
      this.slotIndex[0] = 7;
      this.pendingSlots[0] = Engine.getRoot().children[0];
    } 
  }
  
  /**
   * Nothing is filled until stateNode has loaded, and fallbackNode too when it is set. Flags come
   * from resources 6 to 11 and are narrowed to bytes.
   */
  public final void refresh(int time, int count) {
    if (this.stateNode == null || !Engine.isLoaded(this.stateNode))
      return; 
    if (this.fallbackNode != null && !Engine.isLoaded(this.fallbackNode))
      return; 
    int i;
    for (i = 0; i < 6; i++) {
      this.slots[i] = (Node)Engine.getResource(0 + i, this.stateNode);
      int val = ((Integer)Engine.getResource(6 + i, this.stateNode)).intValue();
      this.slotFlags[i] = (byte)val;
    } 
    if (this.fallbackNode != null) {
      this.slots[6] = (Node)Engine.getResource(0, this.fallbackNode);
      int c = ((Integer)Engine.getResource(1, this.fallbackNode)).intValue();
      this.slotFlags[6] = (byte)c;
    } 
    Engine.attachSlots(this, Engine.app.game.scene);
  }
}
