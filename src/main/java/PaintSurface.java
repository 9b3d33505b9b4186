/** A Surface that also takes solid fills. */
public class PaintSurface extends Surface {
}
