/**
 * 场景中的游戏对象：主角、敌人、道具、特效和飞行物。
 * <p>
 * 类型位：1 主角，2 普通敌人，4 强敌（接触时主角转身），8 道具，16 特效，32 飞行物，
 * 512 前景，8192 远景对象。坐标为 8 位小数的定点数，posZ 为离地高度（向上为负）。
 * 每个角色的动作表 {站立, 行走, 攻击, 受伤, 倒地, 绝招} 来自 getFrameData(templateId)，
 * 或由脚本设置的 extraData。
 * </p>
 */
public class GameObject {
  /** status 中的忙碌位：攻击、受伤、倒地、绝招、执行脚本命令、拾取、死亡。 */
  static final int ST_ATTACK = 16;
  /**
   * Status bits that keep an object busy. They share status with the F_ flags and with any bits
   * that the runtime constructor copies in.
   */
  static final int ST_HURT = 32;
  static final int ST_DOWN = 64;
  static final int ST_SPECIAL = 128;
  static final int ST_COMMAND = 8192;
  static final int ST_PICKUP = 16384;
  static final int ST_DYING = 262144;
  /** 脚本可设的标志位：不行动、无敌。 */
  static final int F_FROZEN = 2;
  static final int F_INVINCIBLE = 4;

  /** getLookupValue 的数值编号：生命、速度、攻击力、分数、攻击距离、掉落道具模板。 */
  static final int LV_HP = 1;
  static final int LV_SPEED = 2;
  static final int LV_POWER = 4;
  static final int LV_SCORE = 8;
  static final int LV_RANGE = 16;
  static final int LV_DROP = 32;

  static final int ACT_STAND = 0;
  static final int ACT_WALK = 1;
  static final int ACT_ATTACK = 2;
  static final int ACT_HURT = 3;
  static final int ACT_DOWN = 4;
  static final int ACT_SPECIAL = 5;

  /**
   * Shared canvas. The constructors and init read it, so it must be set before any object is
   * built.
   */
  public static GameCanvas game;
  public static boolean qteActive;
  public static boolean mashActive;
  public static boolean superMoveActive;
  /**
   * draw uses set 0 for other objects and set 3 for the player. Characters 0 and 2 enclose the
   * damage number, and character 1 goes to drawDigits.
   */
  public static char[][] glyphSets = new char[4][3];
  /**
   * 当前关卡的主角。
   */
  public static GameObject cache;
  /**
   * 敌人血条显示的对象槽位。
   */
  public static int focusIndex = -1;
  /**
   * 正在抓住主角的敌人（快速反应操作期间）。
   */
  private static GameObject grabber;
  /**
   * Frames left until the super move strikes. resolveMash sets it to 4 * flashPeriod and
   * updatePlayer counts it down.
   */
  private static int superTimer;

  public int type;
  public int templateId;
  public short slot;
  public short linkedSlot = -1;
  public int refCount;
  public int posX;
  public int posY;
  public int posZ;
  public int speedX;
  public int speedY;
  public int hp;
  public int maxHp;
  /**
   * Countdown set to 6 on a hurt and 20 on death. When it reaches 0 a dead enemy is removed and a
   * dead player changes the screen; while dead, odd values hide the sprite.
   */
  public int hurtFrame;
  public boolean dead;
  public boolean enabled = true;
  public boolean inArea;
  public boolean facingLeft;
  /**
   * The value last given to setState. An item passes it to the player on pickup, and throwWeapon
   * uses the player's value as the weapon's template.
   */
  public int state;
  public int status;
  public int hitMask;
  /**
   * Mode 0 waits until the player comes within ai[0] pixels and then switches to 1. Mode 1 chases,
   * also off screen, and is the only mode that attacks. Mode 2 keeps twice its range. The mode
   * also indexes getRawBytes.
   */
  public short aiMode;
  public byte[] extraData;
  /**
   * A value above 0 means damage to any member sets aiMode 1 on every object of the same group.
   */
  public byte group;
  /**
   * Body box {left, top, right, bottom} in whole pixels around the position, used by contactSide
   * and as a projectile's reach.
   */
  public short[] bounds;
  /**
   * offsets[1] is the top of frame 0's box. draw uses it to place the health bar and damage
   * numbers above the sprite.
   */
  public short[] offsets;
  public int skill;
  public int skillCount;
  public ScriptReader objectScript;
  /**
   * Index into the sheet's actions. step counts updates, and the shown frame advances every two
   * steps.
   */
  private int action;
  private int step;
  /**
   * Set once the current attack has landed, so each attack animation deals at most one hit.
   */
  private boolean hitDone;
  private int cooldown;
  /**
   * Fixed-point x that a walking script command heads for.
   */
  private int commandX;
  private int lastDamage;
  /**
   * Counts down from 30 after damage while the damage number rises above the sprite.
   */
  private int barTime;
  private boolean bonusDue;

  /**
   * 运行中生成的对象。
   */
  public GameObject(int template, int x, int y, int z, int typeBit, int width, int flags) {
    this.templateId = template;
    this.posX = x;
    this.posY = y;
    this.posZ = z;
    this.type = typeBit;
    // Bit 0 of flags becomes inArea. The other bits are copied into status, so a spawned object
    // can start with status bits already set.
    this.inArea = (flags & 1) != 0;
    this.status = flags & ~1;
    this.objectScript = new ScriptReader(null);
    // A width above 0 sets the body width; 0 takes it from frame 0 of the sheet.
    init(width);
  }

  /**
   * 关卡记录中的对象，每条 8 字节：类型位序号、模板、列、行、state、aiMode、别名，
   * 以及标志（位 0 受区域限制，位 1 朝左，其余为对象脚本序号）。
   */
  public GameObject(byte[] records, short offset, short index) {
    this.slot = index;
    // The record stores a bit position, so 0 becomes type 1 (player) and 1 becomes type 2.
    this.type = 1 << records[offset];
    this.templateId = records[offset + 1];
    // Column times tileSize in pixels, then shifted into fixed point. Example: column 3 with
    // tileSize 16 gives 48 px, stored as 12288.
    this.posX = (records[offset + 2] & 0xFF) * game.scene.tileSize << 8;
    this.posY = ((records[offset + 3] & 0xFF) * game.scene.tileSize + game.scene.tileOriginY) << 8;
    this.aiMode = records[offset + 5];
    // A negative alias byte registers the pair (alias, slot) with the canvas.
    if (records[offset + 6] < 0) game.addIndexPair(records[offset + 6], index);
    int flags = records[offset + 7] & 0xFF;
    this.inArea = (flags & 1) != 0;
    this.facingLeft = (flags & 2) != 0;
    // flags >> 2 selects the object script; 0 means no script.
    this.objectScript = new ScriptReader((flags >> 2) > 0 ? game.scripts[flags >> 2] : null);
    // init runs first so that maxHp and hp are loaded before any setState below adjusts them.
    init(0);
    if (this.type == 1) {
      game.playerSlot = index;
      cache = this;
      // The skill carried over from the last stage is the state that grants it.
      if (game.savedSkill > 0) setState(game.savedSkill);
    }
    // A nonzero record state is applied. So is state 0 when the HP lookup gave 0, so that
    // applyStats can fill the stats in.
    if (records[offset + 4] != 0 || this.hp == 0) setState(records[offset + 4]);
    if (this.type == 1) game.updateProgressBar(this);
  }

  private void init(int width) {
    this.maxHp = game.getLookupValue(this.templateId, LV_HP);
    this.hp = this.maxHp;
    SpriteSheet sheet = sheet();
    // Without a sheet, an all-zero box is used, which gives a body of zero width.
    short b[] = sheet != null ? sheet.frameBoxes : new short[8];
    // Half of the given width, otherwise half of frame 0's right minus left. A box from -10 to 10
    // gives half = 10.
    int half = width > 0 ? width >> 1 : (b[2] - b[0]) >> 1;
    this.bounds = new short[] {(short)-half, -4, (short)half, 4};
    this.offsets = new short[] {0, b[1]};
  }

  private SpriteSheet sheet() {
    // Effects (type 16) draw from effectSprites and every other type from sprites, both indexed by
    // templateId.
    return this.type == 16 ? game.effectSprites[this.templateId] : game.sprites[this.templateId];
  }

  private int actionOf(int kind) {
    // extraData, when set, replaces the template's action list. A kind past the end of the list
    // maps to action 0.
    byte list[] = this.extraData != null ? this.extraData : game.getFrameData(this.templateId);
    return list != null && kind < list.length ? list[kind] : 0;
  }

  private void play(int kind) {
    this.action = actionOf(kind);
    this.step = 0;
    this.hitDone = false;
  }

  private int frame() {
    SpriteSheet sheet = sheet();
    if (sheet == null || this.action < 0) return -1;
    byte frames[] = sheet.actions[this.action];
    // Each frame lasts two steps and the action loops. With 3 frames, step 7 gives 7 >> 1 = 3 and
    // 3 % 3 = 0, the first frame.
    return frames[(this.step >> 1) % frames.length];
  }

  private boolean actionDone() {
    SpriteSheet sheet = sheet();
    // Done once the half-step count passes the frame count. With no sheet the action counts as
    // done at once.
    return sheet == null || (this.step >> 1) >= sheet.actions[this.action].length;
  }

  private boolean busy() {
    return (this.status & 0x1C60F0) != 0;
  }

  public void update() {
    // step advances before the type dispatch, so frame() and actionDone() see the new value.
    this.step++;
    if (this.barTime > 0) this.barTime--;
    switch (this.type) {
      case 1: updatePlayer();
        break;
      case 2:
      case 4: updateEnemy(true);
        break;
      case 8: fall();
        break;
      // An effect disappears as soon as its animation finishes.
      case 16: if (actionDone()) this.enabled = false;
        break;
      // A projectile moves by speedX each frame and hits the first target of type 2 or 4 that it
      // reaches, then disappears after that single hit.
      case 32: this.posX += this.speedX;
        GameObject target = game.findTarget(this, 6);
        if (target != null) {
          hit(target, game.getLookupValue(this.templateId, LV_POWER));
          this.enabled = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * 脚本暂停时的更新：不战斗，只执行脚本命令和动画。
   */
  public void updatePaused() {
    this.step++;
    // Only walking commands and item falls run; no combat or input is handled.
    if ((this.status & ST_COMMAND) != 0) runCommand();
    else if (this.type == 8) fall();
  }

  /**
   * 在画面外但在活动范围内时的更新：追击的敌人走向主角，飞行物离开后消失。
   */
  public void updateOffscreen() {
    // Projectiles and effects are removed as soon as they are off screen. Among the rest, only
    // living enemies in aiMode 1 keep acting.
    if (this.type == 32 || this.type == 16) this.enabled = false;
    else if ((this.type & 6) != 0 && this.aiMode == 1 && !this.dead) updateEnemy(false);
  }

  private void updatePlayer() {
    // The player's update ticks the enemy bar timer, so it counts down once per frame.
    if (game.enemyBarTime > 0) game.enemyBarTime--;
    // The player stays inside the view, also when the camera moves on to the next area.
    int left = game.scene.leftEdge() + 8 << 8, right = game.scene.rightEdge() - 8 << 8;
    if (this.posX < left) this.posX = left;
    if (this.posX > right) this.posX = right;
    if (superMoveActive) {
      // The super move: the screen flashes while only the player moves, then it strikes.
      if (--superTimer <= 0) {
        superMoveActive = false;
        strikeAll(game.getEffectData(2));
      }
      return;
    }
    // Grab and mash results are checked before the dead test, so a grab can still be settled in
    // the frame the player dies.
    if (qteActive && game.qteCounter > 0) resolveGrab();
    if (mashActive && game.qteCounter <= game.qteStep) resolveMash();
    if (this.dead) {
      // After the death countdown ends, the screen changes.
      if (--this.hurtFrame <= 0) game.changeScreen(4096);
      return;
    }
    if (qteActive || mashActive) return;
    if (animateBusy()) return;
    if (game.messageShown || game.scriptPaused) {
      play(ACT_STAND);
      return;
    }
    // Vertical moves are half the horizontal speed: a speed value of 2 gives dx = 512 and dy = 256
    // fixed-point units per frame.
    int speed = game.getLookupValue(this.templateId, LV_SPEED) << 8;
    int dx = 0, dy = 0;
    if (ScreenBase.isKeyHeld(4096 | 16)) dx = -speed;
    else if (ScreenBase.isKeyHeld(8192 | 64)) dx = speed;
    if (ScreenBase.isKeyHeld(1024 | 4)) dy = -speed >> 1;
    else if (ScreenBase.isKeyHeld(2048 | 256)) dy = speed >> 1;
    if (dx != 0) face(dx < 0);
    move(dx, dy);
    if ((dx | dy) != 0) {
      // The walk restarts only when it is not already playing, so its animation carries on from
      // frame to frame.
      if (this.action != actionOf(ACT_WALK)) play(ACT_WALK);
    } else if (this.action != actionOf(ACT_STAND)) play(ACT_STAND);
    game.countCollisions(this, 6);
    if (ScreenBase.isKeyPressed(16384 | 32)) {
      // 5 picks up an item that the player touches, when one lies in view; otherwise it attacks,
      // throwing the skill's weapon while the player holds one.
      this.status |= ST_PICKUP;
      // ST_PICKUP is set only around this check, because onContact accepts an item only while that
      // bit is set. countCollisions runs only when findNearestObject returned a value above 0.
      boolean picked = game.findNearestObject(this, 8) > 0 && game.countCollisions(this, 8) > 0;
      this.status &= ~ST_PICKUP;
      if (!picked) {
        // The weapon is thrown and the normal attack still plays.
        if (this.skill > 0 && this.skillCount > 0 && this.refCount < 2) throwWeapon();
        attack();
      }
    } else if (ScreenBase.isKeyPressed(1)) special();
  }

  /**
   * 继续攻击、受伤、倒地、绝招或脚本命令；仍在进行时返回 true。
   */
  private boolean animateBusy() {
    // Checked in a fixed order: walking command, then knockback, then attack or special, then the
    // next object-script command.
    if ((this.status & ST_COMMAND) != 0) {
      runCommand();
      return true;
    }
    if ((this.status & (ST_HURT | ST_DOWN)) != 0) {
      // Knockback decays by a quarter each frame: 1024, 768, 576, and so on.
      this.posX += this.speedX;
      this.speedX = this.speedX * 3 / 4;
      if (--this.hurtFrame <= 0) {
        this.status &= ~(ST_HURT | ST_DOWN);
        play(ACT_STAND);
      }
      return true;
    }
    if ((this.status & (ST_ATTACK | ST_SPECIAL)) != 0) {
      int f = frame();
      short b[] = sheet().frameBoxes;
      // A frame hits only when its A1/A2 reach is nonzero. The player strikes types 2 and 4,
      // everyone else strikes the player, and hitDone limits each animation to one hit.
      if (!this.hitDone && f >= 0 && (b[(f << 3) + 6] | b[(f << 3) + 7]) != 0) {
        GameObject target = game.findTarget(this, this.type == 1 ? 6 : 1);
        if (target != null) {
          this.hitDone = true;
          hit(target, game.getLookupValue(this.templateId, LV_POWER));
        }
      }
      if (actionDone()) {
        // The desperate move's invincibility lasts as long as the move.
        if ((this.status & ST_SPECIAL) != 0) this.status &= ~F_INVINCIBLE;
        this.status &= ~(ST_ATTACK | ST_SPECIAL);
        play(ACT_STAND);
        // An attack started by script command 0 also releases a waiting level script.
        commandDone();
      }
      return true;
    }
    // Only non-player objects read scripts. A status change during readByte ends the script, and
    // that byte is not run.
    if (this.objectScript.status == 0 && this.type != 1) {
      // An object script is a list of commands carried out one after another.
      byte b = this.objectScript.readByte();
      if (this.objectScript.status == 0) command(b);
      // Busy only when the command started a walk. A turn or attack leaves the rest of the update
      // to run this frame.
      return (this.status & ST_COMMAND) != 0;
    }
    return false;
  }

  private void updateEnemy(boolean onScreen) {
    // A dead enemy sinks to the ground and is removed when hurtFrame runs out.
    if (this.dead) {
      fall();
      if (--this.hurtFrame <= 0) die();
      return;
    }
    if (animateBusy() || !onScreen && this.aiMode != 1) return;
    GameObject player = game.objects[game.playerSlot];
    if ((this.status & F_FROZEN) != 0 || game.messageShown || player == null || player.dead) return;
    // AI values by mode: how far it sees, the chance to attack in 100, frames between attacks.
    byte ai[] = game.getRawBytes(this.aiMode);
    // Pixel distances to the player; range is in pixels and speed is in fixed point.
    int dx = (player.posX - this.posX) >> 8, dy = (player.posY - this.posY) >> 8,
        range = game.getLookupValue(this.templateId, LV_RANGE),
        speed = game.getLookupValue(this.templateId, LV_SPEED) << 8;
    if (this.cooldown > 0) this.cooldown--;
    switch (this.aiMode) {
      // Mode 0 only watches and does not move until the player comes close.
      case 0: if (Math.abs(dx) < ai[0]) this.aiMode = 1;
        return;
      case 2: range <<= 1;
        break;
      default:
        break;
    }
    face(dx < 0);
    // Moves horizontally while farther than range and vertically, at half speed, while more than 3
    // px off. Example: range 20, dx -50, dy 2 and speed 512 give mx = -512 and my = 0.
    int mx = Math.abs(dx) > range ? (dx < 0 ? -speed : speed) : 0,
        my = Math.abs(dy) > 3 ? (dy < 0 ? -speed : speed) >> 1 : 0;
    move(mx, my);
    if ((mx | my) != 0) {
      if (this.action != actionOf(ACT_WALK)) play(ACT_WALK);
    } else if (onScreen && this.cooldown == 0 && game.comboCount < 2 && this.aiMode == 1
        && (ScreenBase.random.nextInt() >>> 1) % 100 < ai[1]) {
      // At most two enemies attack in the same frame.
      game.comboCount++;
      // (nextInt() >>> 1) % 100 lies in 0..99, so ai[1] is the attack chance in percent, and ai[2]
      // frames must pass before the next attack.
      this.cooldown = ai[2];
      attack();
    } else if (this.action != actionOf(ACT_STAND)) play(ACT_STAND);
  }

  private void move(int dx, int dy) {
    this.posX += dx;
    this.posY += dy;
    // Y is kept between tileOriginY and the last pixel row of the layers. Example: 4 layers of 16
    // px give a bottom 63 px below the top.
    int top = game.scene.tileOriginY << 8,
        bottom = top + ((game.scene.layers.length * game.scene.tileSize - 1) << 8);
    if (this.posY < top) this.posY = top;
    if (this.posY > bottom) this.posY = bottom;
  }

  private void fall() {
    // Negative posZ is height above the ground. It moves 4 px toward 0 each frame and stops at 0,
    // so an item spawned at -40 px lands after 10 frames.
    if (this.posZ < 0 && (this.posZ += 4 << 8) > 0) this.posZ = 0;
  }

  private void attack() {
    this.status |= ST_ATTACK;
    play(ACT_ATTACK);
  }

  private void throwWeapon() {
    this.skillCount--;
    // The weapon's sheet is the skill's state; it flies from the player's hand.
    GameObject weapon = game.spawnObject(this.state, this.posX, this.posY, this.posZ - (20 << 8), 32, 0, 0, this.slot);
    if (weapon != null) {
      weapon.facingLeft = this.facingLeft;
      // 8 px per frame in the direction the player faces.
      weapon.speedX = this.facingLeft ? -8 << 8 : 8 << 8;
    }
  }

  /**
   * 0 键：按 computeStance 释放无敌技（-1）、必杀技（1）或超必杀技（2），花掉能量。
   */
  private void special() {
    int stance = game.computeStance();
    if (stance == 0) return;
    this.status |= ST_SPECIAL;
    play(ACT_SPECIAL);
    // hitDone is set so that animateBusy deals no frame hit; the damage comes from strikeAll
    // instead.
    this.hitDone = true;
    // Stance 2 only starts the mash challenge. The super move fires later, if resolveMash
    // succeeds.
    if (stance == 2) {
      game.resetPower(false);
      game.initMashLayout();
      return;
    }
    if (stance < 0) this.status |= F_INVINCIBLE;
    // stance & 3 maps -1 to effect 3 and 1 to effect 1; the super move uses effect 2.
    strikeAll(game.getEffectData(stance & 3));
  }

  /**
   * 绝招击中画面内所有敌人；effect 为 {特效精灵表, 伤害}。
   */
  private void strikeAll(byte[] effect) {
    // Every slot is scanned, but only living enemies of type 2 or 4 that are visible at the
    // current scroll are struck.
    for (int i = game.objects.length; --i >= 0; ) {
      GameObject o = game.objects[i];
      if (o != null && (o.type & 6) != 0 && !o.dead && o.isVisible(game.scene.scrollX)) {
        game.spawnObject(effect[0], o.posX, o.posY, o.posZ - (20 << 8), 16, 0, 0, -1);
        hit(o, effect[1]);
      }
    }
    // The move is paid for with all the power, the power its hits earned too.
    game.resetPower(false);
  }

  /**
   * 抓住主角时的快速反应操作：进度条到顶时挣脱，掉到底时受重伤。
   */
  private void resolveGrab() {
    // If the bar is full, the grabber loses a quarter of its maxHp; if it is empty, the player
    // does. With maxHp 100 the loss is 25.
    if (game.qteValue >= game.qteMax) grabber.damage(grabber.maxHp >> 2);
    else if (game.qteValue <= 0) damage(this.maxHp >> 2);
    else return;
    // The decision is made once; the result picture plays and then the mode ends.
    game.qteCounter = -1;
    // Setting qteValue past the maximum keeps the bar from triggering another result.
    game.qteValue = game.qteMax + 1;
    // Clearing the grabber's attack bit frees it to act again.
    grabber.status &= ~ST_ATTACK;
    grabber = null;
  }

  /**
   * 超必杀技的连按：在时限内按够次数则发动，否则落空；以后的连按更难。
   */
  private void resolveMash() {
    // Succeeds when the counter lands exactly on qteStep. Otherwise it waits until qteValue
    // reaches qteMax and then fails.
    if (game.qteCounter == game.qteStep) {
      superMoveActive = true;
      // The super move strikes after four flash periods.
      superTimer = 4 * game.flashPeriod;
    } else if (game.qteValue < game.qteMax) return;
    // Moving the counter past qteStep stops updatePlayer from calling this again.
    game.qteCounter = game.qteStep + 1;
    game.resetLayout();
  }

  private void hit(GameObject target, int damage) {
    // Dead or invincible targets take nothing, including no knockback.
    if (target.dead || (target.status & F_INVINCIBLE) != 0) return;
    target.damage(damage);
    // Knocks the target 4 px per frame in the attacker's facing direction; animateBusy then decays
    // it.
    target.speedX = this.facingLeft ? -4 << 8 : 4 << 8;
    int effect = game.getHitCode(this.templateId);
    if (effect > 0) game.spawnObject(effect, target.posX, target.posY, target.posZ - (24 << 8), 16, 0, 0, -1);
    // Hits by the player or its projectiles add score, bonus and progress, show the enemy bar for
    // 40 frames and focus it on the target.
    if (this.type == 1 || this.type == 32) {
      game.scoreCounter++;
      game.pushScoreEntry(game.getReactCode(target.templateId), game.getLookupValue(target.templateId, LV_SCORE));
      game.addBonus();
      game.addProgress(damage, 4);
      game.enemyBarTime = 40;
      focusIndex = target.slot;
    } else if (target.type == 1 && this.templateId >= 9 && this.hp <= this.maxHp >> 1 && !qteActive && !mashActive) {
      // A boss below half health grabs the player: the player must press 5 to break free.
      grabber = this;
      // The attack bit keeps the grabber in its attack branch until resolveGrab clears it.
      this.status |= ST_ATTACK;
      game.initGrabLayout();
      // A positive qteCounter makes updatePlayer check the grab each frame.
      game.qteCounter = 1;
    }
  }

  public void damage(int n) {
    // Dead objects and non-positive amounts are ignored.
    if (this.dead || n <= 0) return;
    this.hp -= n;
    this.lastDamage = n;
    this.barTime = 30;
    // Being damaged cancels any attack, special or walking command in progress.
    this.status &= ~(ST_ATTACK | ST_SPECIAL | ST_COMMAND);
    if (this.hp <= 0) {
      this.hp = 0;
      this.dead = true;
      this.status |= ST_DYING;
      play(ACT_DOWN);
      // 20 frames of blinking before removal or the screen change.
      this.hurtFrame = 20;
      // A boss's fall shows the stage bonus when it is next drawn, before the script can end the stage.
      if (this.templateId >= 9 && game.objects[game.playerSlot] != null) this.bonusDue = true;
    } else {
      this.status |= ST_HURT;
      play(ACT_HURT);
      // A 6-frame stagger.
      this.hurtFrame = 6;
    }
    game.updateProgressBar(this);
    // The others of the group join the fight.
    for (int i = game.objects.length; this.group > 0 && --i >= 0; )
      if (game.objects[i] != null && game.objects[i].group == this.group) game.objects[i].aiMode = 1;
  }

  private void die() {
    this.enabled = false;
    // The dropped item falls from 40 px. Its state comes from the drop template's power value, so
    // onContact gives a skill when that value is nonzero and heals otherwise.
    int drop = game.getLookupValue(this.templateId, LV_DROP);
    if (drop > 0) {
      GameObject item = game.spawnObject(drop, this.posX, this.posY, -40 << 8, 8, 0, 0, -1);
      if (item != null) item.state = game.getLookupValue(drop, LV_POWER);
    }
  }

  /**
   * 脚本命令：大于 0 向前走这么多格，0 攻击一次，小于 0 转身。
   */
  public void command(byte b) {
    if (b < 0) {
      face(!this.facingLeft);
      return;
    }
    if (b == 0) {
      attack();
      return;
    }
    this.status |= ST_COMMAND;
    // b tiles in the facing direction. Example: b = 3 with tileSize 16 moves 48 px, or 12288
    // fixed-point units.
    this.commandX = this.posX + ((this.facingLeft ? -b : b) * game.scene.tileSize << 8);
    play(ACT_WALK);
  }

  private void runCommand() {
    int d = this.commandX - this.posX,
        speed = game.getLookupValue(this.templateId, LV_SPEED) << 8;
    // The walk arrives once it is within one step of the target, snaps there, and ends.
    if (Math.abs(d) <= speed) {
      this.posX = this.commandX;
      this.status &= ~ST_COMMAND;
      play(ACT_STAND);
      commandDone();
    } else this.posX += d < 0 ? -speed : speed;
  }

  /**
   * 一条脚本命令做完时，让等待中的关卡脚本继续。
   */
  private void commandDone() {
    // A level script with a status above 0 is waiting, and state 0 resumes it.
    if (game.script.status > 0) game.script.setState(0);
  }

  public void setState(byte b) {
    this.state = b;
    // The old hit mask is kept to tell whether applyStats changed it.
    int mask = this.hitMask;
    game.applyStats(this);
    // hp is refilled only when it is 0 or above the new maximum; otherwise the current value is
    // kept.
    if (this.hp == 0 || this.hp > this.maxHp) this.hp = this.maxHp;
    // A state whose stats give the player a new hit mask is a skill: three throws of its weapon.
    if (this.type == 1 && this.hitMask != mask) {
      this.skill = this.hitMask;
      this.skillCount = 3;
    }
  }

  public void setFlag(int mask, boolean on) {
    if (on) this.status |= mask;
    else this.status &= ~mask;
  }

  /**
   * 朝向左（true）或右；转了身时返回 true。
   */
  public boolean face(boolean left) {
    if (this.facingLeft == left) return false;
    this.facingLeft = left;
    return true;
  }

  /**
   * 接触 o 时的方向：-1 没有接触，0、1 在左边，2、3 在右边（1、3 在 o 的后方）。
   */
  public int contactSide(GameObject o) {
    int x = this.posX >> 8, ox = o.posX >> 8, y = this.posY >> 8, oy = o.posY >> 8;
    // The two body boxes are compared in whole pixels, edges included; any separation returns -1.
    if (x + this.bounds[2] < ox + o.bounds[0] || x + this.bounds[0] > ox + o.bounds[2]
        || y + this.bounds[3] < oy + o.bounds[1] || y + this.bounds[1] > oy + o.bounds[3]) return -1;
    // Example: o to the left (0) and at a smaller y (1) gives side 1.
    return (ox < x ? 0 : 2) + (oy < y ? 1 : 0);
  }

  /**
   * o 从 side 接触了本对象。道具在主角拾取时交给主角并消失，返回 true。
   */
  public boolean onContact(int side, GameObject o) {
    // Only items on the ground react, and only to the player while it is picking up.
    if (this.type != 8 || o.type != 1 || (o.status & ST_PICKUP) == 0 || this.posZ < 0) return false;
    // An item with a state gives that state (a skill); one without heals.
    if (this.state > 0) o.setState((byte)this.state);
    else if ((o.hp += 30) > o.maxHp) o.hp = o.maxHp;
    game.updateProgressBar(o);
    this.enabled = false;
    return true;
  }

  /**
   * 本对象当前帧的攻击范围是否打到 o 的身体。
   */
  public boolean overlaps(GameObject o) {
    if (o.dead || !o.enabled) return false;
    int x = this.posX >> 8, a1, a2;
    SpriteSheet sheet = sheet();
    int f = frame();
    // A projectile reaches with its own body width, and any other object with the current frame's
    // A1/A2.
    if (this.type == 32) {
      a1 = this.bounds[0];
      a2 = this.bounds[2];
    } else {
      if (f < 0) return false;
      a1 = sheet.frameBoxes[(f << 3) + 6];
      a2 = sheet.frameBoxes[(f << 3) + 7];
      if ((a1 | a2) == 0) return false;
    }
    // Mirrored when facing left. Example: a1 = 10, a2 = 30 at x = 100 reaches 110..130 facing
    // right and 70..90 facing left.
    int x1 = this.facingLeft ? x - a2 : x + a1, x2 = this.facingLeft ? x - a1 : x + a2,
        ox = o.posX >> 8;
    // The target must also lie within 10 px in depth.
    return x2 >= ox + o.bounds[0] && x1 <= ox + o.bounds[2] && Math.abs((this.posY - o.posY) >> 8) <= 10;
  }

  public int distanceTo(GameObject o) {
    // Sum of the x and y distances in whole pixels.
    return Math.abs((this.posX - o.posX) >> 8) + Math.abs((this.posY - o.posY) >> 8);
  }

  public boolean isVisible(int scrollX) {
    int x = (this.posX >> 8) + scrollX;
    // Counts as visible up to 40 px beyond either side of the screen.
    return this.enabled && x > -40 && x < ScreenBase.screenWidth + 40;
  }

  public boolean isInRange(int left, int right) {
    return this.posX >= left && this.posX <= right;
  }

  public void draw(int scrollX, int scrollY) {
    // Drawing comes after the frame's update, so the dialog opens between frames and the next frame
    // draws the objects in the order this one sorted.
    if (this.bonusDue) {
      this.bonusDue = false;
      game.showScoreDialog();
    }
    SpriteSheet sheet = sheet();
    // posZ lifts the sprite above its ground position.
    int x = (this.posX >> 8) + scrollX,
        y = (this.posY + this.posZ >> 8) + scrollY;
    // The dying blink on alternate frames.
    if (sheet == null || this.dead && (this.hurtFrame & 1) != 0) return;
    sheet.drawAction(x, y, this.action, this.step >> 1, this.facingLeft, false);
    // Only objects of types 1, 2 and 4 show damage.
    if (this.barTime > 0 && (this.type & 7) != 0) {
      if (this.type != 1) game.drawHealthBar(x, y + this.offsets[1] - 6, this.hp, this.maxHp, 0xFF0000);
      // The damage taken, between the two glyphs of its set.
      char glyphs[] = glyphSets[this.type == 1 ? 3 : 0];
      char digits[] = ("" + glyphs[0] + this.lastDamage + glyphs[2]).toCharArray();
      // The number rises 1 px per frame: 20 px above the top when barTime is 30, and 50 px above
      // at 0.
      game.drawDigits(x, y + this.offsets[1] - 20 - (30 - this.barTime), digits, glyphs[1], 0, 17);
    }
  }

  public void release() {
    // Clears the script and extra actions, and drops the player reference if this object holds it.
    this.objectScript.load(null);
    this.extraData = null;
    if (cache == this) cache = null;
  }
}
