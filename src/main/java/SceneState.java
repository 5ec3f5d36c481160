/*
 * Holds one tile layer and its camera. The owner loads the tiles, the tile image and the area
 * bounds, then calls update once per frame. update eases scrollX toward targetScrollX and draws
 * the visible tiles through ScreenBase.graphics. follow, nextSection and moveCamera change only
 * the target, or scrollY, and clampScroll keeps the target inside the current area's pixel bounds.
 * layerType 1 skips both clamping and easing, and instead repeats its rows horizontally every
 * wrapWidth pixels.
 */
import javax.microedition.lcdui.Image;

/**
 * 图块层和镜头。
 * <p>
 * 屏幕 x = 世界 x + scrollX，屏幕 y = 世界 y + scrollY；图块第 r 行的世界 y 为
 * tileOriginY + r * tileSize。layerType 为 1 的层（远景）水平循环，由所有者卷动。
 * 区域表每两项为一个区域的左右边界（像素），镜头只在当前区域内移动。
 * </p>
 */
public class SceneState {
  public byte layerType;
  public byte[][] layers;
  public String mapName;
  public int scrollX;
  public int scrollY;
  public int targetScrollX;
  public int scrollDelta;
  public int tileSize = 16;
  public int tileOriginY;
  public int viewOffsetY;
  public int margin;
  public int wrapWidth;
  private Image mapImage;
  private boolean opaque;
  private int viewWidth;
  private int viewHeight;
  private short[] areas;
  private int area;

  public SceneState(int layerType) {
    this.layerType = (byte)layerType;
  }

  public void setMapImage(Image image, String name) {
    this.mapImage = image;
    this.mapName = name;
  }

  /**
   * opaque 为 true 时先以黑色填满可见区域，否则图块画在已有画面之上。
   */
  public void setup(boolean opaque, int width, int height) {
    this.opaque = opaque;
    this.viewWidth = width;
    this.viewHeight = height;
  }

  public void setTileData(byte[][] rows) {
    this.layers = rows;
    // wrapWidth is the first row's width in pixels, for example 30 tiles of 16 px give 480, and it
    // is 0 when there are no rows.
    this.wrapWidth = rows.length > 0 ? rows[0].length * this.tileSize : 0;
  }

  public void setBounds(int tileSize, int tileOriginY, int viewOffsetY, int margin) {
    this.tileSize = tileSize;
    this.tileOriginY = tileOriginY;
    this.viewOffsetY = viewOffsetY;
    this.margin = margin;
    // layers is read here, so setTileData must come before setBounds.
    this.wrapWidth = this.layers.length > 0 ? this.layers[0].length * tileSize : 0;
  }

  public void setAreas(short[] areas) {
    this.areas = areas;
    this.area = 0;
  }

  /**
   * 回到第一个区域，镜头直接到位。
   */
  public void reset() {
    this.area = 0;
    this.scrollY = this.viewOffsetY;
    // The camera is clamped to area 0 so that it starts inside the first area.
    this.scrollX = clampScroll(this.targetScrollX);
    this.targetScrollX = this.scrollX;
    this.scrollDelta = 0;
  }

  /**
   * scrollX is the negated world x of the screen's left edge, so an area [left, right] allows
   * scrollX from viewWidth - right to -left. With viewWidth 240 and an area of 0..480, 100 becomes
   * 0 and -300 becomes -240.
   */
  private int clampScroll(int x) {
    if (this.areas == null || this.layerType == 1) return x;
    int left = this.areas[this.area << 1],
        right = this.areas[(this.area << 1) + 1];
    if (x < this.viewWidth - right) x = this.viewWidth - right;
    if (x > -left) x = -left;
    return x;
  }

  /**
   * 让镜头目标保持 obj 在画面中部，不超出当前区域；snap 时直接到位。
   */
  public void follow(boolean snap, GameObject obj) {
    if (obj == null) return;
    // posX carries 8 fraction bits. An object at 400 px with a 240 px view gives 120 - 400 = -280
    // before clamping.
    this.targetScrollX = clampScroll((this.viewWidth >> 1) - (obj.posX >> 8));
    if (snap) this.scrollX = this.targetScrollX;
  }

  /**
   * 打开下一个区域；没有时返回 false。
   */
  public boolean nextSection() {
    // Area n's bounds sit at indices 2n and 2n+1. With 4 entries, area 0 opens area 1 because 3 <
    // 4, while area 1 returns false because 5 >= 4.
    if ((this.area + 1) * 2 + 1 >= this.areas.length) return false;
    this.area++;
    // Only the target is re-clamped to the new bounds; update then moves scrollX there by at most
    // 8 px a frame.
    this.targetScrollX = clampScroll(this.targetScrollX);
    return true;
  }

  /**
   * 镜头移动 dx, dy 个图块；scrollY 不超过 top。
   */
  public void moveCamera(int dx, int dy, int top, int tile) {
    this.targetScrollX += dx * tile;
    this.scrollY += dy * tile;
    if (this.scrollY > top) this.scrollY = top;
  }

  public int leftEdge() {
    return -this.scrollX;
  }

  public int rightEdge() {
    return this.viewWidth - this.scrollX;
  }

  /**
   * 镜头向目标移动一步，并绘制本层。
   */
  public void update() {
    int old = this.scrollX;
    if (this.layerType != 1) {
      int d = this.targetScrollX - this.scrollX;
      // The camera moves at most 8 pixels a frame.
      this.scrollX += d > 8 ? 8 : (d < -8 ? -8 : d);
    }
    // For layerType 1, scrollX does not change inside update, so scrollDelta comes out 0.
    this.scrollDelta = this.scrollX - old;
    if (this.opaque) ScreenBase.clearScreen(0);
    if (this.layers == null || this.mapImage == null) return;
    ScreenBase.setupGraphics();
    // columns is the number of tiles per row in the tile image, so tile t is cut from column t %
    // columns and row t / columns.
    int ts = this.tileSize,
        columns = this.mapImage.getWidth() / ts,
        start = this.scrollX;
    if (this.layerType == 1 && this.wrapWidth > 0) {
      // This brings start into (-wrapWidth, 0]. With wrapWidth 480, scrollX 500 gives 20 and then
      // -460, while -500 gives -20, because Java's remainder keeps the sign.
      start %= this.wrapWidth;
      if (start > 0) start -= this.wrapWidth;
    }
    for (int r = 0; r < this.layers.length; r++) {
      int y = this.tileOriginY + r * ts + this.scrollY;
      if (y + ts < 0 || y > this.viewHeight) continue;
      byte row[] = this.layers[r];
      // Far-layer copies repeat every wrapWidth until they pass the view's right edge. Other
      // layers stop after one pass because of the break below.
      for (int x = start; x < this.viewWidth; x += this.wrapWidth) {
        for (int c = 0; c < row.length; c++) {
          int tx = x + c * ts,
              t = (row[c] & 0xFF) - 1;
          // Tile 0 is empty.
          if (t < 0 || tx + ts < 0 || tx > this.viewWidth) continue;
          // Anchor 20 is TOP | LEFT.
          ScreenBase.graphics.drawRegion(this.mapImage, t % columns * ts, t / columns * ts, ts, ts, 0, tx, y, 20);
        }
        if (this.layerType != 1 || this.wrapWidth <= 0) break;
      }
    }
  }

  public void clearTiles() {
    this.layers = null;
  }

  public void clearMap() {
    this.mapImage = null;
    this.mapName = null;
  }
}
