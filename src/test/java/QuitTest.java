import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Quit: the dialog's right key shows more games, whose right key ends the program.
 */
public class QuitTest {
  @Test
  public void quitShowsMoreGamesThenEnds() {
    Phone.toMainMenu();
    Phone.choose(7);
    Phone.await(2048);
    Phone.press(Phone.SOFT_RIGHT);
    // The right key leads to screen 28 before the second right key ends the program.
    Phone.await(28);
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(Phone.game.exitFlag);
  }
}
