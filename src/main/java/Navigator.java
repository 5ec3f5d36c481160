import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：0 菜单，1 游戏中，2 开场（播放一次）。
 */
public class Navigator {
  /**
   * 当前要求播放的曲目，-1 为无。
   */
  static int track = -1;
  private static Player player;

  /**
   * 停止音乐。
   */
  public static void navigate(int id) {
    // id is ignored; any playing tune stops.
    if (player != null) {
      try {
        player.close();
      } catch (Exception ignore) {}
      player = null;
    }
    track = -1;
  }

  /**
   * 播放曲目，loops 为 -1 时无限循环。关闭声音时不播放；已在播放的曲目不重新开始。
   */
  public static void navigate(int id, int loops) {
    if (!ScreenBase.soundOn || id == track) return;
    navigate(-1);
    // Set before loading, so a tune that fails to load is not tried again on later calls with the
    // same id.
    track = id;
    try {
      InputStream in = Navigator.class.getResourceAsStream("/music/" + id + ".mid");
      player = Manager.createPlayer(in, "audio/midi");
      player.setLoopCount(loops);
      player.start();
    } catch (Exception exception) {
      // No sound device: the game goes on without music.
      System.out.println("music " + id + ": " + exception);
    }
  }
}
