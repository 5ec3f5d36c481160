/*
 * Base canvas that draws each frame into an off-screen image, whose Graphics is shared through the
 * static graphics field, and turns key events into bit masks. Key callbacks set newKeys and
 * heldKeys under the class lock. Once per frame, run moves newKeys plus pendingInput into
 * pressedKeys, calls the subclass's renderFrame, shows the buffer and sleeps for the rest of
 * frameInterval. When exitFlag is set, the loop ends and notifies the MIDlet that it is destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画布基类：离屏缓冲、按键状态和帧循环。
 * <p>
 * 每个按键占一位：数字键 0~9 为 1 &lt;&lt; 数字，上 1024，下 2048，左 4096，右 8192，
 * 确认 16384，左软键 32768，右软键 65536。
 * </p>
 */
public abstract class ScreenBase extends Canvas {
  public static Graphics graphics;
  public static Font font;
  public static Random random = new Random();
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  public static int viewWidth;
  public static int viewHeight;
  /**
   * 本帧新按下的键，含触摸产生的输入。
   */
  public static int pressedKeys;
  public static boolean soundOn;
  public static boolean exitRequested;
  /**
   * 当前按住的键。
   */
  private static int heldKeys;
  /**
   * 上一帧之后按下、尚未交给帧循环的键。
   */
  private static int newKeys;
  int screenState;
  int prevScreen;
  /**
   * These bits are merged into the next frame's pressedKeys and then cleared.
   */
  int pendingInput;
  boolean exitFlag;
  private Image buffer;

  public ScreenBase() {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    // Full-screen mode is set first, so the buffer is sized to the full-screen canvas.
    this.buffer = Image.createImage(screenWidth, screenHeight);
    graphics = this.buffer.getGraphics();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  /**
   * 设定场景可见区域的大小。
   */
  void applyDisplayConfig(int width, int height) {
    // Only the static view size changes; the buffer stays the full screen size.
    viewWidth = width;
    viewHeight = height;
  }

  /**
   * 恢复整屏裁剪区。
   */
  public static void setupGraphics() {
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * 以指定颜色清屏，-1 为白色。
   */
  public static void clearScreen(int rgb) {
    setupGraphics();
    graphics.setColor(rgb == -1 ? 0xFFFFFF : rgb);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  public static boolean isKeyPressed(int mask) {
    return (pressedKeys & mask) != 0;
  }

  public static boolean isKeyHeld(int mask) {
    // A key pressed and released between two frames still counts as held for one frame.
    return ((heldKeys | pressedKeys) & mask) != 0;
  }

  private int keyBit(int keyCode) {
    // For example, '5' gives 1 << 5 = 32.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
    // MicroEmulator's soft keys.
    if (keyCode == -6) return 32768;
    if (keyCode == -7) return 65536;
    int action = 0;
    // An invalid key code leaves action at 0, so it maps to no bit.
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException ignore) {}
    switch (action) {
      case UP: return 1024;
      case DOWN: return 2048;
      case LEFT: return 4096;
      case RIGHT: return 8192;
      case FIRE: return 16384;
      default: return 0;
    }
  }

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    // This lock is the one run takes when it reads and clears newKeys.
    synchronized (ScreenBase.class) {
      newKeys |= bit;
      heldKeys |= bit;
    }
  }

  protected void keyReleased(int keyCode) {
    int bit = keyBit(keyCode);
    synchronized (ScreenBase.class) {
      // Only the held bit is cleared, so a press still waiting in newKeys reaches the next frame.
      heldKeys &= ~bit;
    }
  }

  protected void paint(Graphics g) {
    g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 立即把离屏图像显示到屏幕上。
   */
  public void flushFrame() {
    repaint();
    // serviceRepaints returns only after the pending paint, so the next frame does not draw into
    // the buffer while it is being copied.
    serviceRepaints();
  }

  protected abstract void renderFrame();

  /**
   * 帧循环：取按键、绘制一帧、显示、等待 frameInterval 毫秒；exitFlag 置位后结束程序。
   */
  public void run() {
    while (!this.exitFlag) {
      long start = System.currentTimeMillis();
      // A frame runs under the canvas lock, so other threads see whole frames only.
      synchronized (this) {
        synchronized (ScreenBase.class) {
          // pressedKeys holds only the presses made since the previous frame, so isKeyPressed is
          // true for one frame per press.
          pressedKeys = newKeys | this.pendingInput;
          newKeys = 0;
        }
        this.pendingInput = 0;
        renderFrame();
      }
      flushFrame();
      // The cast requires the canvas to be a GameCanvas. With frameInterval 80, a 30 ms frame
      // sleeps 50 ms and a 100 ms frame sleeps 1 ms.
      long wait = ((GameCanvas)this).frameInterval - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException ignore) {}
    }
    TMIDlet.midlet.notifyDestroyed();
  }
}
