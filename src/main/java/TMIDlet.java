/*
 * Creates one GameCanvas on the first start and shows it; later calls to startApp reuse it. The
 * static midlet field lets the frame loop call notifyDestroyed. destroyApp only sets exitFlag, so
 * the loop ends by itself.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口，手机启动的 MIDlet。
 */
public class TMIDlet extends MIDlet {
  /**
   * 游戏门户的地址，即“更多游戏”画面显示的地址。
   */
  private static final String PORTAL = "http://wap.games.example";
  static TMIDlet midlet;
  private GameCanvas canvas;

  public TMIDlet() {
    midlet = this;
  }

  protected void startApp() {
    if (this.canvas == null) this.canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {
    this.canvas.exitFlag = true;
  }

  /**
   * 请求平台打开游戏门户。
   */
  public void openPortal() {
    try {
      // A failed platform request is printed and otherwise ignored.
      platformRequest(PORTAL);
    } catch (ConnectionNotFoundException exception) {
      exception.printStackTrace();
    }
  }
}
