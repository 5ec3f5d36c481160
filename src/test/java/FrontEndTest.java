/*
 * Walks the screens before play in name order on the shared headless phone. Most tests end back at
 * screen 128, the main menu that Phone.toMainMenu also waits for. Menu items are tapped at x 120,
 * y 80 + 24 * item on a 240 by 320 screen, and private fields are read through reflection.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The screens before play, on one phone, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  @Test
  public void a_startUpRunsFromSplashToMainMenu() {
    GameCanvas game = Phone.start();
    Phone.await(27);
    // A tap in the bottom-left corner answers "sound on".
    Phone.tap(30, 300);
    // After the sound answer, soundOn is true and track 0 plays.
    Phone.await(262144);
    assertTrue(ScreenBase.soundOn);
    assertEquals(0, Navigator.track);
    Phone.press(Phone.FIRE);
    Phone.await(128);
    assertNotNull(Phone.get(game, "background"));
  }

  @Test
  public void b_mainMenuKeysMoveAndWrap() {
    // UP from the first item wraps to "quit"; its dialog's left key goes back.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.await(2048);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await(128);
    // DOWN wraps to the first item, 8 moves down, 2 up, 5 chooses: help.
    Phone.press(Phone.DOWN);
    // Tracing from quit, item 7: DOWN gives 0, '8' gives 1, '2' gives 0, DOWN gives 1, DOWN gives
    // 2, and '5' chooses item 2.
    Phone.press('8');
    Phone.press('2');
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press('5');
    Phone.await(8);
  }

  @Test
  public void c_helpScrollsAndGoesBack() {
    TextBox help = (TextBox)Phone.get(Phone.game, "helpText");
    assertTrue(help.lineCount > 10);
    // A 600 ms hold scrolls the help down, and a shorter UP hold must bring the offset back toward
    // 0.
    Phone.hold(Phone.DOWN, 600);
    int down = (Integer)Phone.get(help, "offset");
    assertTrue(down > 0);
    Phone.hold(Phone.UP, 300);
    assertTrue((Integer)Phone.get(help, "offset") < down);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void d_touchMovesHighlightThenChooses() {
    // The first tap on item 5 only moves the highlight, so the screen stays 128.
    Phone.tap(120, 80 + 24 * 5);
    assertEquals(128, Phone.game.screenState);
    assertEquals(5, Phone.get(Phone.game, "mainMenuIndex"));
    Phone.tap(120, 80 + 24 * 5);
    Phone.await(32);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void e_settingsToggleSoundAndMusic() {
    Phone.choose(4);
    Phone.await(2097152);
    // RIGHT turns sound off and stops music, with track -1; LEFT turns both back on.
    Phone.press(Phone.RIGHT);
    assertFalse(ScreenBase.soundOn);
    assertEquals(-1, Navigator.track);
    Phone.press(Phone.LEFT);
    assertTrue(ScreenBase.soundOn);
    assertEquals(0, Navigator.track);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void f_recordsShowNoneThenTheSavedBest() throws Exception {
    GameCanvas game = Phone.game;
    Phone.choose(3);
    Phone.await(524288);
    // With no record stored yet, the best score reads 0.
    assertEquals(0, Phone.get(game, "bestScore"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
    // A best record in RMS store "sclms": stage 2, score 4500, a time.
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    // The record is 13 bytes: a stage byte, an int score and a long time.
    out.writeByte(2);
    out.writeInt(4500);
    out.writeLong(1767225600000L);
    assertTrue(RecordStore.transfer("sclms", 1, bytes.toByteArray(), false));
    // Calling loadRecords reflectively makes the game read the new record without a restart.
    Phone.call(game, "loadRecords");
    Phone.choose(3);
    Phone.await(524288);
    assertEquals(4500, Phone.get(game, "bestScore"));
    assertEquals(2, Phone.get(game, "bestStage"));
    assertTrue(new String((char[])Phone.get(game, "dateChars")).startsWith("2026"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void g_suspendShowsContinueAndFireResumes() {
    // hideNotify is called directly, as on suspend, and track is -1 until FIRE resumes play.
    Phone.game.hideNotify();
    Phone.await(64);
    assertEquals(-1, Navigator.track);
    Phone.press(Phone.FIRE);
    Phone.await(128);
    assertEquals(0, Navigator.track);
  }

  @Test
  public void h_connectDialogBackThenOpenPortalAndEnd() {
    Phone.choose(6);
    Phone.await(131072);
    // SOFT_LEFT backs out of the dialog, and SOFT_RIGHT opens the portal and sets exitFlag.
    Phone.press(Phone.SOFT_LEFT);
    Phone.await(128);
    Phone.choose(6);
    Phone.await(131072);
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.game.exitFlag);
  }
}
