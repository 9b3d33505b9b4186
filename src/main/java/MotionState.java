/** The root node's motion state; nothing reads it yet. */
public class MotionState {
}
