import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: the real TMIDlet in MicroEmulator's headless mode (one phone a test class), and
 * its keys, taps and screens.
 */
class Phone {
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static GameCanvas game;

  static GameCanvas start() {
    if (game == null) {
      // Headless runs once; later calls reuse the running game.
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "TMIDlet"});
      // This waits up to 10 s for the MIDlet to build its canvas.
      for (int i = 0; i < 200 && GameObject.game == null; i++) sleep(50);
      game = GameObject.game;
    }
    return game;
  }

  /** From the splash (sound on) to the main menu. */
  static GameCanvas toMainMenu() {
    start();
    await(27);
    press(SOFT_LEFT);
    await(262144);
    press(FIRE);
    await(128);
    return game;
  }

  /** Two taps on a main menu item: the first moves the highlight, the second chooses it. */
  static void choose(int item) {
    tap(120, 80 + 24 * item);
    tap(120, 80 + 24 * item);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void press(int key) {
    // Every press is held for 150 ms.
    hold(key, 150);
  }

  static void hold(int key, long ms) {
    game.keyPressed(key);
    sleep(ms);
    game.keyReleased(key);
    // The gap after the release lets a frame see it before the next key.
    sleep(150);
  }

  static void tap(int x, int y) {
    game.pointerPressed(x, y);
    game.pointerReleased(x, y);
    // The wait lets the frame loop take the tap before the next input.
    sleep(250);
  }

  static void await(int screen) {
    // This waits up to 30 s, then asserts the screen state.
    for (int i = 0; i < 600 && game.screenState != screen; i++) sleep(50);
    assertEquals(screen, game.screenState);
  }

  static Object get(Object target, String name) {
    try {
      // getDeclaredField finds only fields declared in the target's own class, not in its
      // superclasses.
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static Object call(Object target, String name) {
    try {
      Method m = target.getClass().getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
