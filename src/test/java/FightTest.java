/*
 * Drives stage 1's fight on the shared headless phone through keys, taps and direct field changes.
 * Tests run in name order, and each relies on the state the previous one left. standBefore moves
 * and freezes an enemy in front of the player under the game's lock, so the frame loop sees the
 * whole change. waitUntil polls about 10 seconds, 200 times 50 ms, before it asserts.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The fight in stage 1, on one phone, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
  static GameCanvas game;
  static GameObject player;

  /** The first living object of a type, placed dx px in front of the player and held still. */
  static GameObject standBefore(int type, int dx) {
    synchronized (game) {
      for (int i = 0; i < game.objects.length; i++) {
        GameObject o = game.objects[i];
        // Dead or disabled objects are skipped; null is returned when none matches.
        if (o != null && o.type == type && !o.dead && o.enabled) {
          // Positions carry 8 fraction bits, so pixels are shifted left by 8.
          o.posX = player.posX + (dx << 8);
          o.posY = player.posY;
          o.aiMode = 0;
          o.setFlag(GameObject.F_FROZEN, true);
          return o;
        }
      }
    }
    return null;
  }

  /** Waits until the player has finished what it is doing. */
  static void idle() throws Exception {
    waitUntil(() -> (player.status & 0x1C60F0) == 0);
  }

  static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200 && !condition.call(); i++) Phone.sleep(50);
    // The final check sits outside the loop, so a timeout ends as an assertion failure.
    assertTrue(condition.call());
  }

  @Test
  public void a_playerMovesAndTurnsByKeysAndTouch() {
    game = Phone.toMainMenu();
    Phone.choose(0);
    Phone.await(256);
    StageTest.game = game;
    // closeMessage uses StageTest.game, which is why it is set just above.
    StageTest.closeMessage();
    // The stage script stops here, so the fight stays in the first area.
    game.script.halt();
    player = game.objects[game.playerSlot];
    int x = player.posX, y = player.posY;
    Phone.hold(Phone.RIGHT, 500);
    assertTrue(player.posX > x);
    assertFalse(player.facingLeft);
    x = player.posX;
    Phone.hold('4', 300);
    assertTrue(player.posX < x);
    assertTrue(player.facingLeft);
    Phone.hold('8', 300);
    assertTrue(player.posY > y);
    // The touch button for RIGHT.
    short button[] = ((short[][])Phone.get(game, "touchButtons"))[2];
    x = player.posX;
    // This taps the button's centre, taking entries 0..3 as x1, y1, x2, y2.
    Phone.tap((button[0] + button[2]) / 2, (button[1] + button[3]) / 2);
    assertTrue(player.posX > x);
    assertFalse(player.facingLeft);
  }

  @Test
  public void b_attacksHurtScoreComboAndPower() throws Exception {
    // final lets the lambdas below read the object.
    final GameObject thug = standBefore(2, 20);
    Phone.press(Phone.FIRE);
    waitUntil(() -> thug.hp < thug.maxHp);
    assertTrue(game.enemyBarTime > 0);
    assertEquals(thug.slot, GameObject.focusIndex);
    waitUntil(() -> game.power > 0 && game.comboMultiplier > 0 && !"0".equals(new String(GameCanvas.scoreDigits)));
    assertTrue(((short[][])Phone.get(game, "hudLayout"))[2][2] < ((short[][])Phone.get(game, "hudLayout"))[2][5]);
  }

  @Test
  public void c_theDeadFallLeavePlayAndDropAnItem() throws Exception {
    final GameObject thug = standBefore(2, 20);
    int before = game.enemiesInArea;
    // Before each '5', the test waits for the player to be idle and puts the thug back in front,
    // giving up after 20 strikes.
    for (int i = 0; i < 20 && !thug.dead; i++) {
      idle();
      standBefore(2, 20);
      Phone.press('5');
    }
    assertTrue(thug.dead);
    // The thug has left play once its slot holds another object or null.
    waitUntil(() -> game.objects[thug.slot] != thug);
    assertTrue(game.enemiesInArea < before);
    boolean dropped = false;
    // This scans every slot for a type 8 object with template 3.
    for (int i = 0; i < game.objects.length; i++) dropped |= game.objects[i] != null && game.objects[i].type == 8 && game.objects[i].templateId == 3;
    assertTrue(dropped);
  }

  @Test
  public void d_enemiesAttackAndHurtThePlayer() throws Exception {
    GameObject thug = standBefore(2, 20);
    synchronized (game) {
      thug.setFlag(GameObject.F_FROZEN, false);
      // Unfreezing it and setting aiMode 1 let it act on its own.
      thug.aiMode = 1;
    }
    int hp = player.hp;
    waitUntil(() -> player.hp < hp);
    short bar[] = ((short[][])Phone.get(game, "hudLayout"))[0];
    assertTrue(bar[2] < bar[5]);
    synchronized (game) {
      thug.setFlag(GameObject.F_FROZEN, true);
      // Moving it 100 px away, frozen, keeps it from hitting the player in later tests.
      thug.posX += 100 << 8;
    }
  }

  @Test
  public void e_pickUpASkillAndThrowItsWeapon() throws Exception {
    idle();
    final GameObject knife = standBefore(8, 4);
    synchronized (game) {
      // With templateId 4 and state 4, the asserts below expect pickup to give skill 4 with 3
      // uses. Each throw then lowers the count by one and holds refCount at 1 until it returns to
      // 0.
      knife.templateId = 4;
      knife.state = 4;
    }
    Phone.press('5');
    assertFalse(knife.enabled);
    assertEquals(4, player.skill);
    assertEquals(3, player.skillCount);
    idle();
    Phone.press('5');
    assertEquals(2, player.skillCount);
    assertEquals(1, player.refCount);
    waitUntil(() -> player.refCount == 0);
  }

  @Test
  public void f_specialMovesAsComputeStanceAllows() throws Exception {
    final GameObject thug = standBefore(2, 60);
    int hp = thug.hp;
    idle();
    synchronized (game) {
      // The power is reset under the lock, and after '0' the test expects it spent to 0.
      game.resetPower(true);
    }
    Phone.press('0');
    assertEquals(0, game.power);
    assertTrue(thug.hp < hp || thug.dead);
    // Full power below half health: the super move needs 8 presses of 5 in time.
    final GameObject brawler = standBefore(4, 60);
    // limit is read before the super move, which is expected to lower this entry by 5.
    int limit = ((short[][])Phone.get(game, "hudLayout"))[5][0];
    synchronized (game) {
      player.hp = 10;
      game.resetPower(true);
    }
    idle();
    Phone.press('0');
    assertTrue(GameObject.mashActive);
    // Up to 10 presses are allowed for the 8 needed.
    for (int i = 0; i < 10 && !GameObject.superMoveActive; i++) {
      Phone.press('5');
    }
    assertTrue(GameObject.superMoveActive);
    waitUntil(() -> !GameObject.superMoveActive && brawler.hp < brawler.maxHp);
    assertEquals(limit - 5, ((short[][])Phone.get(game, "hudLayout"))[5][0]);
    waitUntil(() -> !GameObject.mashActive);
  }

  @Test
  public void g_aBossGrabStartsTheQuickReactionAndTapsBreakFree() throws Exception {
    final GameObject boss;
    synchronized (game) {
      // A type 9 object is spawned 20 px in front of the player and the player's health is
      // refilled, so the grab can come.
      boss = game.spawnObject(9, player.posX + (20 << 8), player.posY, 0, 2, 0, 1, -1);
      boss.setState((byte)0);
      boss.hp = 100;
      boss.aiMode = 1;
      player.hp = player.maxHp;
    }
    waitUntil(() -> GameObject.qteActive);
    for (int i = 0; i < 20 && game.qteValue <= game.qteMax; i++) {
      short target[] = ((short[][])Phone.get(game, "targetRect"))[0];
      // The test taps the centre of targetRect row 0 directly, 70 ms apart, until qteValue passes
      // qteMax or 20 taps are made.
      game.pointerPressed((target[0] + target[2]) / 2, (target[1] + target[3]) / 2);
      Phone.sleep(70);
    }
    assertTrue(boss.hp <= 25);
    assertNotNull(Phone.get(game, "qteResult"));
    waitUntil(() -> !GameObject.qteActive);
  }

  @Test
  public void h_thePlayersDeathFailsTheMission() {
    synchronized (game) {
      // Damage is dealt under the lock so it cannot interleave with a frame.
      player.damage(9999);
    }
    Phone.await(4096);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
    // After returning to screen 128, GameObject.cache must not be this player object.
    assertNotSame(player, GameObject.cache);
  }
}
