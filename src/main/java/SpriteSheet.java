import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵表：帧框、动作（帧序列）和图片。
 * <p>
 * 每帧 8 个短整数：[0..3] 为绘制点周围的 x1, y1, x2, y2，[4], [5] 为帧在图片中的位置，
 * [6], [7] 为攻击范围的 x1, x2（相对绘制点，朝右时；两者都为 0 表示该帧不攻击）。
 * 一个精灵表在资源包中占 5 个条目：帧框、动作，其余三个保留。
 * </p>
 */
public class SpriteSheet {
  public short[] frameBoxes;
  public byte[][] actions;
  private Image image;

  public SpriteSheet(RecordStore store, int first) {
    this.frameBoxes = store.readShorts(first);
    // The image is not part of these entries and must be set with setImage or shareImage.
    this.actions = store.readByteRows(first + 1);
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public void shareImage(SpriteSheet other) {
    this.image = other.image;
  }

  /**
   * 绘制一帧。topLeft 为 true 时 (x, y) 是帧的左上角（数字和图标），
   * 否则帧按其框放在绘制点周围，flip 时左右翻转。
   */
  public void drawFrame(int x, int y, int frame, boolean flip, boolean topLeft) {
    // A sheet whose image is not loaded draws nothing.
    if (this.image == null) return;
    // Eight shorts per frame, so frame 3 starts at index 24.
    int f = frame << 3;
    short b[] = this.frameBoxes;
    int w = b[f + 2] - b[f],
        h = b[f + 3] - b[f + 1];
    if (!topLeft) {
      // When flipped, the box is mirrored around the draw point. With x1 = -10 and x2 = 6, drawing
      // starts at x - 10 normally and x - 6 flipped.
      x += flip ? -b[f + 2] : b[f];
      y += b[f + 1];
    }
    ScreenBase.setupGraphics();
    ScreenBase.graphics.drawRegion(this.image, b[f + 4], b[f + 5], w, h, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 20);
  }

  /**
   * 绘制动作的第 step 帧，step 超过动作长度时循环；动作小于 0 时不绘制。
   */
  public void drawAction(int x, int y, int action, int step, boolean flip, boolean topLeft) {
    if (action < 0) return;
    // An action with no frames throws on the % below.
    byte frames[] = this.actions[action];
    drawFrame(x, y, frames[step % frames.length], flip, topLeft);
  }
}
