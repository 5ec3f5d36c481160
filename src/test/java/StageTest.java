import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A stage: loading, the map and camera, the stage script, areas, stage end, saves, continue and
 * pause, on one phone, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
  static GameCanvas game;

  /** Waits until the message box is fully open. */
  static void openMessage() {
    // The box counts as fully open at animation step 5.
    for (int i = 0; i < 100 && !(game.messageShown && game.messageAnim == 5); i++) Phone.sleep(50);
    assertTrue(game.messageShown);
  }

  /** Closes the message box with the right soft key once it is open. */
  static void closeMessage() {
    openMessage();
    Phone.press(Phone.SOFT_RIGHT);
  }

  /** The objects drawn this frame: the visible list. */
  static Vector<GameObject> drawn() {
    Vector<GameObject> list = new Vector<>();
    synchronized (game) {
      int indices[] = (int[])Phone.get(game, "visibleIndices");
      // Both the array and the count are read under the lock, so they belong to the same frame.
      for (int i = 0; i < (Integer)Phone.get(game, "visibleCount"); i++) list.add(game.objects[indices[i]]);
    }
    return list;
  }

  /** Frees the living enemies through their own death. */
  static void killEnemies() {
    synchronized (game) {
      for (int i = 0; i < game.objects.length; i++) {
        GameObject o = game.objects[i];
        // + binds before <<, so this is (rightEdge + margin) << 8 in 1/256 px. Enemies up to
        // margin beyond the right edge are killed as well.
        if (o != null && (o.type & 6) != 0 && o.posX <= game.scene.rightEdge() + game.scene.margin << 8) o.damage(9999);
      }
    }
  }

  @Test
  public void a_startGameLoadsAndPlaysStageOne() {
    game = Phone.toMainMenu();
    Phone.choose(0);
    Phone.await(256);
    assertEquals(1, GameCanvas.currentStage);
    assertEquals(1, Navigator.track);
    assertNotNull(game.scene.layers);
    assertNotNull(Phone.get(game, "backScene"));
    assertEquals(0, game.objects[game.playerSlot].type - 1);
    // The first message opens with the player drawn.
    openMessage();
    assertTrue(drawn().contains(game.objects[game.playerSlot]));
  }

  @Test
  public void b_messageClosesAndScriptGoesOn() {
    closeMessage();
    Phone.sleep(300);
    assertFalse(game.messageShown);
    // The script now waits for the enemies of the first area.
    assertTrue(game.enemiesInArea > 0);
    assertEquals(0, game.script.status);
  }

  @Test
  public void c_cameraFollowsThePlayerAndTheFarLayerDrifts() {
    SceneState back = (SceneState)Phone.get(game, "backScene");
    int far = back.scrollX;
    Phone.hold(Phone.RIGHT, 3000);
    assertTrue(game.scene.scrollX < 0);
    assertTrue(back.scrollX != far);
    // Screen x is world x plus scrollX, and it must stay inside an 8 px border of the 240 px
    // screen.
    int playerX = (game.objects[game.playerSlot].posX >> 8) + game.scene.scrollX;
    assertTrue(playerX >= 8 && playerX <= 232);
  }

  /** Runs a script of the test's own through runScript while play is held still. */
  static void run(int... code) {
    byte bytes[] = new byte[code.length];
    // Each value is cast to byte, so negative numbers such as -5 and -100 fit.
    for (int i = 0; i < code.length; i++) bytes[i] = (byte)code[i];
    game.script.load(bytes);
    game.runScript();
  }

  @Test
  public void d_scriptInstructions() {
    ScreenBase.exitRequested = true;
    synchronized (game) {
      GameObject player = game.objects[game.playerSlot];
      // Spawn a thug 20 px right of the player under alias -5, then change it.
      run(18, -100, 1, 20, 0, 0, 1, 0, 0, 0, -5,
          24, -5, 2, 27, -5, 200, 28, -5, 7, 31, -5, 1, 1, -1, 0, -5, 3,
          3, 1, 25, 30, 2, 0, 22, -5, 1);
      GameObject o = game.getObject((short)-5);
      assertEquals(2, o.type);
      assertEquals(player.posX + (20 << 8), o.posX);
      assertTrue(o.inArea);
      assertEquals(2, o.aiMode);
      assertEquals(200, o.hp);
      assertTrue(o.maxHp >= 200);
      assertEquals(3, o.state);
      assertTrue((o.status & 2) != 0);
      assertFalse(o.facingLeft);
      assertTrue(game.scriptPaused);
      assertEquals(game.maxPower, game.power);
      assertEquals(2, Phone.get(game, "backScrollX"));
      assertEquals(o.slot, game.cameraTarget);
      assertEquals(-1, game.script.status);
      // Place it on column 3, row 2; trace; unpause; a camera move of two tiles.
      int target = game.scene.targetScrollX;
      run(11, -5, 3, 3, 2, 19, -5, 0, 3, 0, 29, 0, 0, 0, 2, 1);
      // Column 3 of 16 px tiles is 48 px. Row 2 is 32 px below tileOriginY.
      assertEquals(48 << 8, o.posX);
      assertEquals((32 + game.scene.tileOriginY) << 8, o.posY);
      assertFalse(game.scriptPaused);
      // Two 16 px tiles to the right lower the target by 32.
      assertEquals(target - 32, game.scene.targetScrollX);
      // A wait for a state is tried again until the state holds.
      run(26, -5, 9, 1);
      assertEquals(0, game.script.status);
      game.runScript();
      assertEquals(0, game.script.status);
      o.state = 9;
      game.runScript();
      game.runScript();
      assertEquals(-1, game.script.status);
      // The area check waits while the object is away from the cell, passes once it is there.
      run(21, -5, 10, 0, 0, 1);
      assertEquals(0, game.script.status);
      o.posX = 168 << 8;
      game.runScript();
      assertEquals(-1, game.script.status);
      // OP_WAIT holds the script until a command of an object is done.
      run(16, -5, 1, 5, 1);
      assertEquals(1, game.script.status);
    }
    ScreenBase.exitRequested = false;
    // This gives the script up to 2 s to finish.
    for (int i = 0; i < 40 && game.script.status != -1; i++) Phone.sleep(50);
    assertEquals(-1, game.script.status);
    synchronized (game) {
      // Enabling 0 takes the object out of play; the alias is used up.
      GameObject o = game.getObject((short)-5);
      run(15, -5, 1, 1);
      assertFalse(o.enabled);
      assertNull(game.getObject((short)-5));
      // The stage script and the camera are restored for the tests that follow.
      game.script.load(game.scripts[0]);
      game.cameraTarget = game.playerSlot;
    }
  }

  @Test
  public void e_areasOpenAndTheStageEndSavesAndLoadsTheNext() {
    closeMessage();
    game.pushScoreEntry(0, 500);
    killEnemies();
    // The second area opens: the camera moves on and the next message shows.
    for (int i = 0; i < 200 && !(game.messageShown && game.script.line > 5); i++) Phone.sleep(50);
    // leftEdge is -scrollX, so at least 200 means the camera has moved past the first area.
    assertTrue(game.scene.leftEdge() >= 200);
    closeMessage();
    synchronized (game) {
      // The knife's state gives the player its skill, which goes on to the next stage.
      game.objects[game.playerSlot].setState((byte)4);
    }
    killEnemies();
    Phone.await(16384);
    Phone.await(256);
    assertEquals(2, GameCanvas.currentStage);
    assertEquals(4, game.objects[game.playerSlot].skill);
    // The save is 14 bytes, and its first byte holds the next stage.
    byte data[] = new byte[14];
    assertTrue(RecordStore.transfer("sclm", 1, data, true));
    assertEquals(2, data[0]);
    assertTrue(RecordStore.transfer("sclms", 1, new byte[13], true));
  }

  @Test
  public void f_pauseMenuItemsAndBack() {
    Phone.press(Phone.SOFT_LEFT);
    Phone.await(512);
    Phone.press(Phone.FIRE);
    Phone.await(256);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await(512);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.await(8);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(512);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.await(2097152);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(512);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.await(29);
    Phone.press(Phone.SOFT_LEFT);
    Phone.await(512);
    Phone.press(Phone.FIRE);
    Phone.await(29);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void g_continueShowsTheSaveAndStartsIt() {
    Phone.choose(1);
    Phone.await(1048576);
    assertEquals(2, Phone.get(game, "nextStage"));
    assertTrue(Phone.get(game, "dateChars") != null);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.get(game, "saveChoice"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
    // The highlight is still on "continue".
    Phone.press(Phone.FIRE);
    Phone.await(1048576);
    Phone.press(Phone.FIRE);
    Phone.await(256);
    assertEquals(2, GameCanvas.currentStage);
  }

  @Test
  public void h_theBossIsFoughtAndItsFallEndsTheLastStage() {
    GameObject boss = game.getObject((short)-2), player = game.objects[game.playerSlot];
    // The boss speaks first, drawn beside the player.
    openMessage();
    assertTrue(drawn().contains(boss) && drawn().contains(player));
    Phone.press(Phone.SOFT_RIGHT);
    boolean barShown = false, grabbed = false;
    // The player fights by keys: turns to the nearest enemy, walks up to it, strikes; 5 breaks a grab.
    for (int i = 0; i < 1500 && !boss.dead && game.screenState == 256; i++) {
      grabbed |= GameObject.qteActive;
      barShown |= game.enemyBarTime > 0 && GameObject.focusIndex == boss.slot;
      if (GameObject.qteActive) {
        // A quick reaction: 5 once a frame.
        game.keyPressed('5');
        game.keyReleased('5');
        Phone.sleep(game.frameInterval);
        continue;
      }
      GameObject enemy = boss;
      for (GameObject o : drawn())
        if ((o.type & 6) != 0 && !o.dead && o.distanceTo(player) < enemy.distanceTo(player)) enemy = o;
      // - binds before >>, so dx is in whole pixels.
      int dx = enemy.posX - player.posX >> 8;
      // This reads as (dx < 0) != facingLeft: the player walks when far away and turns when facing
      // away.
      if (Math.abs(dx) > 36 || dx < 0 != player.facingLeft) Phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, 80);
      // Below half health the boss is let strike once, so that it grabs.
      else if (enemy == boss && boss.hp <= boss.maxHp >> 1 && !grabbed) Phone.sleep(100);
      else Phone.press(Phone.FIRE);
    }
    assertTrue(boss.dead);
    assertTrue(barShown);
    assertTrue(grabbed);
    // The boss's fall brings the stage bonus message.
    openMessage();
    assertTrue(Phone.get(Phone.get(game, "messageText"), "lines").toString().contains("20000"));
    closeMessage();
    Phone.await(128);
    Phone.choose(3);
    Phone.await(524288);
    assertTrue((Integer)Phone.get(game, "bestScore") > 0);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.await(128);
  }

  @Test
  public void i_noStageEndsWhileAPlacedEnemyLives() {
    Phone.choose(0);
    for (int stage = 1; stage <= 2; stage++) {
      Phone.await(256);
      // Slots are freed and reused as enemies die, so the enemies placed at the start are checked
      // from a copy.
      GameObject placed[] = game.objects.clone();
      // Each enemy falls as soon as it is drawn: met, and no sooner.
      for (int i = 0; i < 1200 && game.screenState == 256; i++) {
        synchronized (game) {
          for (GameObject o : drawn()) if ((o.type & 6) != 0) o.damage(9999);
        }
        if (game.messageShown && game.messageAnim == 5) Phone.press(Phone.SOFT_RIGHT);
        else Phone.sleep(50);
      }
      for (GameObject o : placed) assertTrue(o == null || (o.type & 6) == 0 || o.dead);
    }
    Phone.await(128);
  }
}
