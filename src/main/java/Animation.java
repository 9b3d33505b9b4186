/**
 * Holds one animation's frame and keyframe arrays, a bitmap track, a kind byte and a link to a
 * following animation.
 */
public final class Animation {
  public byte kind;
  
  public short[] frames;
  
  public Bitmap track;
  
  public Animation next;
  
  public short[] keyframes;
  
  public Animation(int type) {
    switch (type) {
      default:
        this.keyframes = null;
        return;
      case 1:
        break;
    } 
  }
}
