/**
 * Builds a tree node by type: 0 gets an input Cell, 2 a Widget body and 1 nothing, while any other
 * type becomes the engine's root with motion state and one type-0 child.
 */
public final class Node {
  public boolean active;
  
  public Widget body;
  
  public Cell input;
  
  public MotionState motion;
  
  public byte type;
  
  public Node parent;
  
  public Node[] children;
  
  public Node(int type) {
    this.type = (byte)type;
    switch (type) {
      default: {
        this.motion = new MotionState();
        Engine.app.root = this;
        this.children = new Node[] { new Node(0) };
        return;
      }
      case 0:
        this.input = new Cell();
        return;
      case 2:
        this.body = new Widget();
        return;
      case 1:
        return;
    } 
  }
}
