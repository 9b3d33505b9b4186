/**
 * A drawable layer whose layerType selects a behaviour: 0 draws a bitmap track, 1 draws wrapped
 * text in a font, 2 fills a solid colour, and any other type draws a tiled image. The read methods
 * load a layer's settings from a resource stream. Keyframe calls change the colour or tile count
 * with absolute or relative values. tick and update keep text wrapped and repainted, and paint
 * draws against the surface's clip. For text layers, colorBuffer holds line start positions
 * instead of a colour.
 */
public class TileMap extends Widget {
  public Text text;
  
  public Bitmap track;
  
  public Animation font;
  
  public Bitmap image;
  
  public byte layerType;
  
  public byte align;
  
  public boolean looping;
  
  public boolean visible;
  
  public boolean flipped;
  
  public boolean solid;
  
  public short[] colorBuffer;
  
  public short firstLine;
  
  public short lineCount;
  
  public short wrapWidth;
  
  public int[] offsets;
  
  public int tileCount;
  
  public short[] lineWidths;
  
  /**
   * Only types outside 0 to 2 reach the offsets allocation, whose single slot applyFrame uses to
   * hold the tile count.
   */
  public TileMap(int type) {
    this.layerType = (byte)type;
    switch (type) {
      case 0:
        return;
      case 1:
        this.align = 0;
        this.text = new Text();
        // Text layers start empty with lineCount 1, so paint takes the single-line path.
        this.lineCount = 1;
        return;
      case 2:
        this.colorBuffer = new short[3];
        return;
    } 
    this.offsets = new int[1];
  }
  
  public final void readState(ResourceSet in) {
    // Fields are read in stream order: base data, text, font, align, a discarded short, then the
    // visible flag.
    Engine.readBase(in, this);
    this.text = (Text)Engine.readObject((byte)1, false, false, in);
    this.font = (Animation)Engine.readObject((byte)5, false, false, in);
    this.align = Engine.readByte(in);
    Engine.readShort(in);
    this.visible = Engine.readBoolean(in);
    // wrapText rebuilds the line data for the newly read text before anything is painted.
    Engine.wrapText(this);
    if (!this.visible)
      Engine.markActive(true, this); 
  }
  
  public final void readFlags(ResourceSet in) {
    Engine.readBase(in, this);
    this.track = (Bitmap)Engine.readObject((byte)-21, true, false, in);
    // Bit 0 sets visible, bit 1 looping, bit 2 flipped and bit 3 solid; for example, 0x5 sets
    // visible and flipped.
    byte bits = Engine.readByte(in);
    this.visible = ((bits & 0x1) != 0);
    this.looping = ((bits & 0x2) != 0);
    this.flipped = ((bits & 0x4) != 0);
    this.solid = ((bits & 0x8) != 0);
  }
  
  public final void readColor(ResourceSet in) {
    Engine.readBase(in, this);
    // Each channel is shifted into the top of a byte and its low bits are filled with ones, so
    // 0xFFFF gives 255 on all three channels and 0 gives 7, 3 and 7.
    short packed = Engine.readShort(in);
    short[] rgb = new short[3];
    // unpack RGB565 into 8-bit channels
    rgb[0] = (short)((packed & 0xF800) >> 8 | 0x7);
    rgb[1] = (short)((packed & 0x7E0) >> 3 | 0x3);
    rgb[2] = (short)((packed & 0x1F) << 3 | 0x7);
    Engine.copyShorts(rgb, this.colorBuffer);
  }
  
  public void applyKeyframe(int property, boolean apply, Keyframe frame) {
    // Types 0 and 1 use only the base keyframe handling. Type 2 goes through applyColor and other
    // types through applyFrame, each of which passes unhandled properties to the base.
    switch (this.layerType) {
      case 0:
      case 1:
        break;
      case 2:
        applyColor(property, apply, frame);
        return;
      default:
        applyFrame(property, apply, frame);
        return;
    } 
    super.applyKeyframe(property, apply, frame);
  }
  
  public final void applyColor(int property, boolean apply, Keyframe frame) {
    // With apply set, keyframe values 0 to 2 become the colour, plus values 4 to 6 when relative.
    // The result wraps to 0..255, so 250 plus 10 gives 4. Without apply, the current colour is
    // stored in values 4 to 6 as the base.
    if (property == 8) {
      if (apply) {
        int[] vals = frame.values;
        short[] rgb = new short[3];
        if (frame.relative != 0) {
          rgb[0] = (short)((byte)(vals[0] + vals[4]) & 0xFF);
          rgb[1] = (short)((byte)(vals[1] + vals[5]) & 0xFF);
          rgb[2] = (short)((byte)(vals[2] + vals[6]) & 0xFF);
        } else {
          rgb[0] = (short)((byte)vals[0] & 0xFF);
          rgb[1] = (short)((byte)vals[1] & 0xFF);
          rgb[2] = (short)((byte)vals[2] & 0xFF);
        } 
        // The buffer is copied and invalidated only when a channel differs, so reapplying the same
        // colour does not invalidate.
        boolean changed = this.colorBuffer[0] != rgb[0] || this.colorBuffer[1] != rgb[1] || this.colorBuffer[2] != rgb[2];
        if (changed) {
          Engine.copyShorts(rgb, this.colorBuffer);
          Engine.invalidate(this);
        } 
      } else {
        int[] vals = frame.values;
        vals[4] = this.colorBuffer[0];
        vals[5] = this.colorBuffer[1];
        vals[6] = this.colorBuffer[2];
      } 
    } else {
      super.applyKeyframe(property, apply, frame);
    } 
  }
  
  public final void applyFrame(int property, boolean apply, Keyframe frame) {
    // The tile count follows the same scheme: value 0 is applied, plus value 4 when relative.
    // Without apply, the current count goes to value 4.
    if (property == 7) {
      if (apply) {
        int[] vals = this.offsets;
        // Example: value 0 of 2 and value 4 of 5 with relative set give a count of 7, which is
        // stored in offsets[0] and passed to applyTileCount.
        vals[0] = frame.values[0];
        if (frame.relative != 0)
          vals[0] += frame.values[4]; 
        Engine.applyTileCount(vals[0], this);
      } else {
        frame.values[4] = this.tileCount;
      } 
    } else {
      super.applyKeyframe(property, apply, frame);
    } 
  }
  
  public final void tick() {
    // Text layers skip the base tick entirely.
    switch (this.layerType) {
      case 1:
        // Text is rewrapped only while wrapWidth differs from width.
        if (this.visible && this.wrapWidth != this.width)
          Engine.wrapText(this); 
        return;
    } 
    super.tick();
  }
  
  public final void refreshText() {
    if (this.dirty && this.visible)
      Engine.invalidate(this); 
    super.update();
  }
  
  public final void update() {
    // Text layers invalidate when dirty and visible before running the base update.
    switch (this.layerType) {
      case 1:
        refreshText();
        return;
    } 
    super.update();
  }
  
  public final void paint(Surface out) {
    switch (this.layerType) {
      case 0: {
        // A missing track draws nothing. With both visible and looping clear, drawImage draws the
        // box using the flipped and solid flags; otherwise the whole bitmap is drawn into the box
        // through drawRegion.
        Bitmap bitmap = this.track;
        if (bitmap == null)
          return; 
        if (!this.visible && !this.looping) {
          Engine.drawImage(bitmap, this.posX, this.posY, (short)0, (short)0, this.width, this.height, this.flipped, this.solid, out);
          return;
        } 
        Engine.drawRegion(bitmap, bitmap.imageWidth, bitmap.imageHeight, (short)0, (short)0, (short)0, (short)0, bitmap.imageWidth, bitmap.imageHeight, this.posX, this.posY, this.width, this.height, out);
        return;
      }
      case 1: {
        Text text = this.text;
        Animation font = this.font;
        // An empty text, with first byte 0, or a missing font draws nothing.
        if (text.chars[0] != 0) {
          if (font == null)
            return; 
          // The multi-line path needs lineCount + 1 line starts in colorBuffer, because each
          // line's length is the gap to the next start.
          if (this.visible && this.lineCount > 1) {
            short[] lineStarts = this.colorBuffer;
            short lineCount = this.lineCount;
            short left = this.posX;
            short top = this.posY;
            short boxWidth = this.width;
            short boxHeight = this.height;
            short firstLine = this.firstLine;
            byte align = this.align;
            short[] lineWidths = this.lineWidths;
            if (font == null)
              return; 
            int fontHeight = Engine.fontHeight(font);
            // Line k starts k * lineStep below the top, where lineStep is the font height plus
            // font.kind; the first drawn line is fontHeight tall unless lines were skipped.
            int firstStep = fontHeight;
            int lineStep = fontHeight + font.kind;
            short screenX = (short)(left + out.offsetX);
            short originY = out.offsetY;
            short screenY = (short)(top + originY);
            boolean horizontal = screenX >= out.clipX && (short)(screenX + boxWidth - 1) <= (short)(out.clipX + out.clipWidth - 1);
            short clipTop = out.clipY;
            short clipBottom = (short)(out.clipY + out.clipHeight - 1);
            short boxBottom = (short)(screenY + boxHeight - 1);
            int hidden = clipTop - screenY;
            int line = firstLine;
            int visibleTop = screenY;
            // skip the lines scrolled above the clip area
            if (hidden > 0) {
              visibleTop = screenY + hidden;
              // Example: fontHeight 10 and font.kind 2 give lineStep 12. With 30 pixels hidden,
              // line = firstLine + 1 + 20 / 12 = firstLine + 2, whose top at 24 is the first to
              // reach into the clip.
              if (hidden > fontHeight) {
                line = firstLine + 1 + (hidden - fontHeight) / lineStep;
                firstStep = lineStep;
              } 
            } 
            // Nothing is drawn when the skip passes the last line.
            if (line > lineCount - 1)
              return; 
            short visibleBottom = boxBottom;
            if (boxBottom > clipBottom)
              visibleBottom = clipBottom; 
            int skipped = (line - firstLine) * lineStep;
            short drawY = (short)(screenY - out.offsetY + skipped);
            int topLimit = visibleTop - originY;
            int bottomLimit = visibleBottom - originY;
            int current = line;
            int lineTop = top + skipped;
            int lineBottom = lineTop + firstStep;
            // Lines are drawn until the last one, or until a line's top passes the bottom limit.
            do {
              // unclipped is set per line only when the box fits the clip horizontally and the
              // line lies within the vertical limits, and it is cleared after the loop.
              out.unclipped = horizontal && lineTop >= topLimit && lineBottom - 1 <= bottomLimit;
              int lineLength = lineStarts[current + 1] - lineStarts[current];
              Engine.drawText(out, text, (short)(left + Engine.alignOffset(align, boxWidth, lineWidths[current])), drawY, lineStarts[current], lineLength, font);
              drawY += lineStep;
              current++;
              lineTop = lineBottom;
              lineBottom += lineStep;
            } while (current < lineCount && lineTop <= bottomLimit);
            out.unclipped = false;
            return;
          } 
          short left = this.posX;
          short top = this.posY;
          short boxWidth = this.width;
          short boxHeight = this.height;
          byte align = this.align;
          int length = Engine.length(this.text.chars);
          short lineWidth = this.lineWidths[0];
          if (text.chars[0] == 0)
            return; 
          short screenX = (short)(left + out.offsetX);
          short screenY = (short)(top + out.offsetY);
          short clipX = out.clipX;
          short clipY = out.clipY;
          short clipWidth = out.clipWidth;
          short clipHeight = out.clipHeight;
          // A single-line box wholly inside the clip sets unclipped, a box that overlaps the clip
          // is drawn normally, and a box entirely outside returns without drawing.
          if (screenX >= clipX && screenY >= clipY && (short)(screenX + boxWidth - 1) <= (short)(clipX + clipWidth - 1)
              && (short)(screenY + boxHeight - 1) <= (short)(clipY + clipHeight - 1)) {
            out.unclipped = true;
          } else {
            boolean overlaps = screenX + boxWidth >= clipX && screenY + boxHeight >= clipY && clipX + clipWidth >= screenX && clipY + clipHeight >= screenY;
            if (!overlaps)
              return; 
          } 
          // The whole text is drawn from position 0, aligned by the width of its first line.
          Engine.drawText(out, text, (short)(left + Engine.alignOffset(align, boxWidth, lineWidth)), top, 0, length, font);
          out.unclipped = false;
        } 
        return;
      }
      case 2:
        // Colour layers fill their box with the three channels held in colorBuffer.
        Engine.fillRect(this.posX, this.posY, this.width, this.height, this.colorBuffer[0], this.colorBuffer[1], this.colorBuffer[2], (PaintSurface)out);
        return;
    } 
    if (this.image == null)
      return; 
    // Tiled layers draw nothing without an image; otherwise the tile count and all four flags are
    // passed to drawTiled.
    Engine.drawTiled(this.tileCount, out, this.posX, this.posY, this.width, this.height, this.flipped, this.solid, this.visible, this.looping, this.image);
  }
}
