/*
 * Runs the whole game screen as a state machine keyed on screenState: renderFrame dispatches each
 * frame to one drawing or update routine, and changeScreen does the entry work for a state before
 * switching to it. Touch presses are turned into pendingInput codes by pointerPressed, and the key
 * checks in the screen routines act on them. Level data is pulled from RecordStore resources by
 * index, so the load methods must run in their fixed order as they advance the shared
 * resourceIndex; startLoading runs one background load at a time. In play, each frame runs the
 * bytecode script, rebuilds the visible object list, updates and depth-sorts objects, moves the
 * camera and draws the HUD. Progress and best score are kept in two records written and read
 * through RecordStore.transfer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，核心类。负责所有画面的绘制、游戏循环、按键处理和场景管理。
 * <p>
 * 继承自ScreenBase，通过实现renderFrame()方法来渲染不同的游戏画面。
 * 游戏的不同状态（主菜单、游戏中、暂停等）由screenState状态机管理，
 * 每个画面由一个位掩码标识。
 * </p>
 * <p>
 * 主要功能模块：
 * - 画面菜单系统（主菜单、暂停、设置、帮助等）
 * - 游戏核心逻辑（对象更新、碰撞检测）
 * - 场景加载和切换
 * - 脚本系统控制
 * - 数据存档管理
 * </p>
 */
public class GameCanvas extends ScreenBase implements Runnable {
  /**
   * Cleared by pointerReleased; renderFrame then flushes one extra frame and sets it again, so a
   * frame is pushed after each release and on the first frame.
   */
  private boolean touchHeld;

  /**
   * 屏幕底角软键的触摸区域，每项为 {x1, y1, x2, y2}。
   */
  private short[][] cornerButtons;

  /**
   * 存档菜单两项的触摸区域。
   */
  private short[][] saveSlotButtons;

  /**
   * 暂停菜单各项的触摸区域。
   */
  private short[][] pauseMenuButtons;

  /**
   * 开始画面按钮的触摸区域。
   */
  private short[][] startButtons;

  /**
   * 主菜单各项的触摸区域。
   */
  private short[][] mainMenuButtons;

  /**
   * 声音设置“开/关”两项的触摸区域。
   */
  private short[][] soundButtons;

  /**
   * 游戏中屏幕按钮的触摸区域。
   */
  private short[][] touchButtons;

  /**
   * 快速反应操作中随机目标的触摸区域 {x1, y1, x2, y2}。
   */
  private short[][] targetRect;

  /**
   * Indices 0 to 9 are the numbered intro frames and index 10 is the sound prompt, as filled by
   * loadImages.
   */
  Image frameImages[];
  Image splashImage;
  /**
   * Set when the main menu's second item is confirmed; changeScreen reads it on entering the save
   * menu to load the stored progress, and releaseResources clears it.
   */
  boolean continueChosen;

  /**
   * 进入帮助、设置等画面前的画面，返回时恢复。
   */
  private int lastScreen;

  /**
   * ORed into a spriteStates entry by loadLevel to mark a sheet the level needs; the image pass
   * subtracts it again, so states above this value mean "still pending".
   */
  private static final int RES_PENDING_FLAG = 64;

  /**
   * Frame counter for drawIntroAnimation; it wraps to 0 above 10000.
   */
  int introFrame;
  /**
   * True from the end of level loading until a return to the main menu; changeScreen uses it to
   * pick the Navigator call when sound is toggled.
   */
  boolean inGame;

  /**
   * Script object index that resolveIndex maps to playerSlot.
   */
  public static final short NO_TARGET = -100;

  /**
   * Row indices into hudLayout for the three bars; row 3 is read by readLayout and then dropped,
   * rows 4 and 5 hold the two quick-reaction layouts and row 6 the touch button offsets.
   */
  private static final int BAR_PLAYER = 0;
  private static final int BAR_POWER = 1;
  private static final int BAR_ENEMY = 2;

  /**
   * Column indices within a bar row: [0] x, [1] y, [2] current fill length, [3] source row offset,
   * [4] height, [5] full length, [6] middle part length, [7] edge part length, and [8] to [13]
   * three offset/width pairs filled by layoutBar.
   */
  private static final int BAR_X = 0;
  private static final int BAR_HEIGHT = 4;
  private static final int BAR_MAX = 5;
  private static final int BAR_MID = 6;
  private static final int BAR_EDGE = 7;
  private static final int BAR_LAST = 13;

  /**
   * Entry codes looked up in the data directory by readDataByte; codes 4 and 13 carry an extra id
   * byte, and codes 6 and 13 are read from effectTables instead of sceneTables.
   */
  private static final int TABLE_LOOKUP = 1;
  private static final int TABLE_REACT = 2;
  private static final int TABLE_HIT = 3;
  private static final int TABLE_FRAME = 4;
  private static final int TABLE_RAW = 5;
  private static final int TABLE_STATS = 6;
  private static final int TABLE_EFFECT = 13;

  /**
   * Indices into titles.
   */
  private static final int TITLE_PRESS_KEY = 0;
  private static final int TITLE_SOUND = 2;
  private static final int TITLE_SETTINGS = 3;

  /**
   * Indices into labels, the soft key and option captions.
   */
  private static final int LABEL_ON = 0;
  private static final int LABEL_OFF = 1;
  private static final int LABEL_NO = 2;
  private static final int LABEL_YES = 3;
  private static final int LABEL_BACK = 4;
  private static final int LABEL_MENU = 5;
  private static final int LABEL_EXTRA = 6;
  private static final int LABEL_START = 7;
  private static final int LABEL_SKIP = 8;
  private static final int LABEL_NEXT = 9;

  /**
   * Bytecodes read by runScript, each followed by its operands; a value not listed here falls to
   * the default case and reads no operands.
   */
  static final int OP_SET_STATE = 0;
  static final int OP_HALT = 1;
  static final int OP_END = 2;
  static final int OP_PAUSE = 3;
  static final int OP_WAIT = 5;
  static final int OP_MESSAGE = 9;
  static final int OP_PLACE = 11;
  static final int OP_WAIT_SCROLL = 13;
  static final int OP_ENABLE = 15;
  static final int OP_COMMAND = 16;
  static final int OP_SCENE_END = 17;
  static final int OP_SPAWN = 18;
  static final int OP_TRACE = 19;
  static final int OP_CHECK_AREA = 21;
  static final int OP_FOCUS = 22;
  static final int OP_WAIT_ENEMIES = 23;
  static final int OP_AI_MODE = 24;
  static final int OP_FULL_POWER = 25;
  static final int OP_WAIT_STATE = 26;
  static final int OP_SET_HP = 27;
  static final int OP_SET_DATA = 28;
  static final int OP_SCROLL = 29;
  static final int OP_BACK_SCROLL = 30;
  static final int OP_OBJECT_FLAGS = 31;

  /**
   * Passed as the frame argument when renderGame draws the skill icon.
   */
  public int scoreCounter;
  /**
   * computeStance treats power at or below this value as low.
   */
  public int powerThreshold;
  public int maxPower;
  /**
   * Frames per half cycle of the super-move screen flash; readLayout raises 0 to 1 because
   * updateGameplay divides by it.
   */
  public int flashPeriod;
  /**
   * Actual power, clamped to 0..maxPower at once by addProgress, while powerShown catches up over
   * several frames.
   */
  public int power;
  /**
   * Change still to be moved into powerShown by applyProgressChange; its sign gives the direction.
   */
  public int pendingPower;
  /**
   * The enemy health bar is drawn only while this is positive; loadLevel sets it to 0.
   */
  public int enemyBarTime;
  public int enemyIconAction;
  /**
   * Stage being played; loadLevel opens "/gm" followed by this number, and the HUD draws it at the
   * top right.
   */
  public static int currentStage;
  /**
   * 主场景，管理地图、卷动坐标等场景信息。
   */
  public SceneState scene;
  /**
   * Taken from sprites[24] by loadSceneHeader; drawDigits picks its frames using the digitFonts
   * rows.
   */
  public SpriteSheet digitSprites;
  /**
   * 数字字库的编号。
   */
  public byte digitFontLarge = 1, digitFontMedium = 2, digitFontStage = 3, digitFontHud = 4;
  /**
   * 从数字字库中取出的特殊字符，用于分隔符等图形。
   */
  public char glyphLeft = 0, glyphRight = 1, glyphMid = 2, glyphLeftAlt = 3, glyphRightAlt = 4, dateSeparator = 5, timeSeparator = 6;
  /**
   * 当前场景中的所有游戏对象（角色、道具、触发器等）。
   */
  public GameObject[] objects;
  /**
   * 角色精灵表数组。
   */
  public SpriteSheet[] sprites;
  /**
   * 每个精灵表的资源加载状态。
   */
  public byte[] spriteStates;
  public String[] texts;
  /**
   * 主角在对象数组中的槽位。
   */
  public short playerSlot;
  /**
   * Skill saved with the progress record, or -1 when none; storeRecords derives it through
   * getStatValue.
   */
  public byte savedSkill = -1;
  /**
   * 镜头跟随的对象槽位。
   */
  public short cameraTarget;
  /**
   * refreshObjectList resets comboCount to 0 at the start of each pass and copies it here at the
   * end.
   */
  public int prevComboCount;
  public int comboCount;
  /**
   * Enemies (type 2 or 4) that passed isVisible in the last refreshObjectList pass.
   */
  public int visibleEnemies;
  /**
   * Live enemies inside the scene edges plus margin, or outside their area; OP_WAIT_ENEMIES waits
   * while this exceeds its operand.
   */
  public int enemiesInArea;
  public byte[][] collisionData;
  /**
   * Row 0 is the glyph frame table, read by loadSharedSprites and then set to null; in the other
   * rows [0] is the frame for '0', [1] the glyph width and [2] the glyph height, as drawDigits
   * reads them.
   */
  public byte[][] digitFonts;
  /**
   * 特效精灵表。
   */
  public SpriteSheet[] effectSprites;
  public long frameInterval;
  /**
   * Sheet for the quick-reaction HUD; frameBoxes holds eight values per frame, and frame 0's first
   * four give the target box used by randomizeTarget.
   */
  public SpriteSheet qteHud;
  /**
   * Quick-reaction state: qteValue moves toward qteMax, qteStart is the bar's zero point, qteStep
   * is the per-press gain in the grab mode and the press goal in the mash mode, and qteCounter
   * counts frames or presses depending on the mode.
   */
  public int qteCounter;
  public int qteValue;
  public int qteMax;
  public int qteStart;
  public int qteStep;
  public int targetX;
  public int targetY;
  public int[] qteSlots;
  public int qteResultY;
  public int qteBarX;
  public int qteBarY;
  public int qteBarWidth;
  /**
   * Horizontal step between mash icons: the skip count plus the icon width from layout row 5.
   */
  public int mashSpacing;
  public int qteSpeed;
  public ScriptReader script;
  public byte[][] scripts;
  /**
   * Stage to load next; changeScreen(16384) returns to the main menu when it is 0 or less, and
   * loadLevel sets it from the level header.
   */
  public int nextStage;
  /**
   * 是否显示对话框。
   */
  public boolean messageShown;
  /**
   * Dialog animation phase for drawTransition: 0 to 3 flash a line, 4 draws a half-height band, 5
   * shows the full box; after closing it counts back down to 0.
   */
  public int messageAnim;
  /**
   * Slot of the speaking object, or negative for a dialog without a pointer line.
   */
  public int messageSpeaker;
  /**
   * While set, updateObjects and refreshObjectList call updatePaused instead of update, and the
   * enemy bar and skill icon are hidden.
   */
  public boolean scriptPaused;
  /**
   * Score multiplier raised by drawScoreDisplay up to 9 whenever pending points are applied, and
   * reset when the combo times out.
   */
  public int comboMultiplier;
  public String logoPath = "/L";
  private Image hudImage;
  private int skillIconX;
  private int skillIconY;
  /**
   * Power value the bar shows; it trails power by the amounts still in pendingPower.
   */
  private int powerShown;
  private int powerSteps;
  /**
   * The score is kept as decimal digits so it can be drawn by drawDigits directly; addToScore
   * parses and rebuilds it.
   */
  public static char[] scoreDigits = {'0'};
  private long saveTime;
  private int bestScore = 0;
  private int bestStage = 0;
  private long bestTime = 0;
  /**
   * Filled by formatTimestamp with digits and separator glyph chars, and drawn with the HUD digit
   * font.
   */
  private char[] dateChars;
  private char[] timeChars;
  /**
   * Groups of three ints per score popup: {frame, value, remaining life}; a zero life ends the
   * list, so live entries stay packed at the front.
   */
  private int[] scorePopups;
  /**
   * Points collected by addBonus this frame, applied with the multiplier in drawScoreDisplay.
   */
  private int pendingScore;
  /**
   * Frames since the last bonus; it reaching comboTimeout makes the combo badge slide out and the
   * next bonus restart the multiplier.
   */
  private int scoreTimer;
  /**
   * Index into comboXs for the sliding combo badge, or -1 while hidden.
   */
  private int comboFrame;
  private int popupAction;
  private int comboActionLate;
  private int comboAction;
  private int bossIconFirst;
  private int bossIconSecond;
  private int bossIconThird;
  private int bossIconFourth;
  private int hudFrame;
  private int enemyBarFrame;
  private int comboBackFrame;
  private int comboTimeout;
  /**
   * Frames a new score popup stays on screen.
   */
  private int popupLife;
  /**
   * Length of scorePopups: the popup count from the layout times 3.
   */
  private int popupCapacity;
  private int scoreX;
  private int scoreY;
  private int[] comboXs;
  private int comboY;
  private int popupX;
  private int popupY;
  private int popupSpacing;
  /**
   * HUD layout rows loaded from "/ui"; see the BAR_ constants for the layout of rows 0 to 2.
   */
  private short[][] hudLayout;
  /**
   * 0 selects a new game and 1 the stored progress in the save menu.
   */
  private int saveChoice = 0;
  private SceneState backScene;
  /**
   * Per-frame scroll added to the far background, set from the level header or by OP_BACK_SCROLL.
   */
  private int backScrollX;
  private int backScrollY;
  /**
   * Non-null once the HUD resources are loaded; loadLevel skips reloading them while it is set.
   */
  private SpriteSheet hudSprites;
  private int textX;
  private int textY;
  private short textWidth;
  private short textHeight;
  /**
   * [2] is handed to platformRequest by changeScreen(131072); [3] is the prefix of the score
   * dialog.
   */
  private String[] extraTexts;
  /**
   * Eight items, while the action row read for the main menu has one entry fewer; drawMenu remaps
   * the index on confirm.
   */
  private String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "英雄奖金", "游戏设置", "关于我们", "更多游戏",
      "退出游戏"};
  private String[] pauseMenuItems = {"返回游戏", "回主菜单", "游戏帮助", "游戏设置"};
  private String[] titles;
  private String[] labels;
  private String[] saveTexts;
  private String[] recordTexts;
  private TextBox helpText = new TextBox(20);
  private TextBox aboutText = new TextBox(20);
  private TextBox messageText = new TextBox(5);
  /**
   * 菜单各项选中后切换到的画面。
   */
  private int[][] menuActions;
  /**
   * Frame 1 of this sheet is the selection cursor drawn beside menu items.
   */
  private SpriteSheet cursorSprite;
  /**
   * Time the current intro image appeared; updateIntro keeps each image for more than 10 ms.
   */
  private long introTime;
  /**
   * 当前读取的资源序号。
   */
  private int resourceIndex;
  private RecordStore store;
  /**
   * Step counter for startup loading; negative in the intro while an image is still to be read,
   * and raised by each load method so drawWipe knows when startup is done.
   */
  private int loadStep;
  /**
   * Width of each wipe strip; it grows by 2 per frame and the wipe ends when it passes 13.
   */
  private int wipeWidth;
  private int bottomTextY;
  private short menuOption;
  /**
   * Read from the config but then fixed at 8 to match mainMenuItems.
   */
  private short mainMenuCount;
  private short mainMenuSpacing;
  private int mainMenuIndex;
  private int mainMenuY;
  private int mainMenuX;
  private short mainMenuRow;
  private short settingsHeight;
  private short settingsWidth;
  private int settingsIndex;
  private int settingsY;
  private int settingsX;
  private short settingsRow;
  private short pauseMenuCount;
  private short pauseMenuSpacing;
  private int pauseMenuIndex;
  private int pauseMenuY;
  private int pauseMenuX;
  private short pauseMenuRow;
  private int saveMenuX;
  private int saveMenuY;
  private int recordX;
  private int recordY;
  private Image background;
  /**
   * Stage number handed to the background load by startLoading.
   */
  int loadStage;
  /**
   * 是否正在后台加载。
   */
  boolean loading;
  /**
   * Loading progress in steps; 0 makes drawLoading start a load, and passing loadTotal ends it.
   */
  private int loadProgress;
  private int loadTotal;
  /**
   * Bar pixels per progress step with 8 fractional bits.
   */
  private int loadBarStep;
  /**
   * Frame counter, reset by changeScreen; its low bits drive blinking and it indexes the
   * quick-reaction result animation.
   */
  private int tick;
  private int visibleCount;
  /**
   * 当前场景中可见对象的索引列表。
   */
  private int[] visibleIndices;
  /**
   * Scratch arrays of sortObjectsByDepth: posY keys and positions into visibleIndices, each sized
   * to the object array.
   */
  private int[] sortKeys;
  private short[] sortOrder;
  /**
   * 前景对象数组。
   */
  private GameObject[] foregroundObjects;
  /**
   * 前景对象数量。
   */
  private int foregroundCount;
  /**
   * 背景对象数组。
   */
  private GameObject[] backgroundObjects;
  private int backgroundCount;
  /**
   * Slots in use in objects; allocSlot may grow it up to objects.length.
   */
  private int objectCount;
  private byte[][] sceneTables;
  private byte[][] effectTables;
  /**
   * Row of the table arrays that readDataByte scans as the directory.
   */
  private int tableIndex = 0;
  /**
   * Row numbers of the lookup tables, found by readDataByte when a level loads; 0 or out of range
   * makes each lookup return its default.
   */
  private int lookupTable;
  private int hitTable;
  private int reactTable;
  private int statsTable;
  private int rawTable;
  private SpriteSheet qteResult;
  private String[] messages;
  /**
   * Pairs {alias code, slot} added by spawnFromScript for negative alias operands; scripts refer
   * to spawned objects through them.
   */
  private Vector aliases = new Vector();
  private int messageHeight;
  private int messageY;

  /**
   * 加载开场动画和声音询问画面用的图片。
   */
  private void loadImages() {
    // Ten numbered frames plus the sound prompt at index 10; an IOException stops the loop,
    // leaving the remaining entries null.
    this.frameImages = new Image[11];
    int i = 0;
    try {
      for (; i < this.frameImages.length - 1; i++) {
        frameImages[i] = Image.createImage("/kaiji/00" + i + ".png");
      }
      frameImages[10] = Image.createImage("/kaiji/soundAsk.png");
      this.splashImage = Image.createImage("/shouping.png");
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Maps a touch to a pendingInput code for the current screen; a press that hits no
   * screen-specific region falls through to the two corner soft keys.
   */
  protected void pointerPressed(int pressX, int pressY) {
    int hotspot = -1;
    switch (this.screenState) {
      // Screens that take no touch input at all, not even the corner keys.
      case 0:
      case 26:
      case 16384:
      case 32768:
      case 65536:
        return;
      case 27:
        // Fixed 60 by 60 corners sized for a 240 by 320 layout rather than the measured
        // cornerButtons.
        if (pressX > 0 && pressX < 60 && pressY > 260 && pressY < 320) {
          this.pendingInput = 32768;
        } else if (pressX > 180 && pressX < 240 && pressY > 260 && pressY < 320) {
          this.pendingInput = 65536;
        }
        return;
      case 64:
        hotspot = findButton(pressX, pressY, startButtons);
        if (hotspot >= 0) this.pendingInput = 16384;
        break;
      case 128:
        hotspot = findButton(pressX, pressY, mainMenuButtons);
        if (hotspot < 0) break;
        // Tapping the item that is already selected confirms it; tapping another one only moves
        // the selection.
        if (this.mainMenuIndex == hotspot) {
          this.pendingInput = 16384;
          break;
        }
        this.mainMenuIndex = hotspot;
        break;
      case 256:
        // Normal play: the six HUD buttons map to movement, action and skill input codes, in the
        // order touchButtons was built.
        if (!GameObject.qteActive && !GameObject.mashActive) {
          hotspot = findButton(pressX, pressY, this.touchButtons);
          switch (hotspot) {
            case 0: this.pendingInput = 4096; break;
            case 1: this.pendingInput = 1024; break;
            case 2: this.pendingInput = 8192; break;
            case 3: this.pendingInput = 2048; break;
            case 4: this.pendingInput = 16384; break;
            case 5: this.pendingInput = 1; break;
            default: break;
          }
          break;
        }
        // During a quick-reaction event only the moving target counts; each hit moves it with
        // randomizeTarget and injects code 32, the same bit the bar updates check for.
        if (this.targetRect != null) hotspot = findButton(pressX, pressY, this.targetRect);
        if (hotspot >= 0) {
          randomizeTarget();
          this.pendingInput = 32;
        }
        break;
      case 512:
        hotspot = findButton(pressX, pressY, this.pauseMenuButtons);
        if (hotspot < 0) break;
        if (this.pauseMenuIndex == hotspot) {
          this.pendingInput = 16384;
          break;
        }
        this.pauseMenuIndex = hotspot;
        break;
      case 262144:
        this.pendingInput = 16384;
        return;
      case 1048576:
        hotspot = findButton(pressX, pressY, this.saveSlotButtons);
        if (hotspot < 0) break;
        if (this.saveChoice == hotspot) {
          this.pendingInput = 16384;
          break;
        }
        this.saveChoice = hotspot;
        break;
      case 2097152:
        hotspot = findButton(pressX, pressY, this.soundButtons);
        // "==" binds tighter than "^", so this is soundOn ^ (hotspot == 0): with sound on, tapping
        // ON (0) gives false and tapping OFF gives true, so only tapping the option that is not
        // active sends the toggle.
        if (hotspot >= 0 && ScreenBase.soundOn ^ hotspot == 0) this.pendingInput = 4096;
        break;
      default:
        break;
    }
    // hotspot stays -1 for screens without their own regions and for misses, so both reach the
    // corner check.
    if (hotspot < 0) {
      int corner = findButton(pressX, pressY, this.cornerButtons);
      if (corner == 0) this.pendingInput = 32768;
      else if (corner == 1) this.pendingInput = 65536;
    }
  }

  protected void pointerReleased(int x, int y) {
    this.touchHeld = false;
  }

  /**
   * Scans from the last rectangle to the first with inclusive edges, so where rectangles overlap
   * the higher index wins; -1 means no hit.
   */
  private int findButton(int x, int y, short buttons[][]) {
    for (int i = buttons.length; --i >= 0; ) {
      short r[] = buttons[i];
      if (x >= r[0] && y >= r[1] && x <= r[2] && y <= r[3]) return i;
    }
    return -1;
  }

  /**
   * Builds a hit rectangle {x1, y1, x2, y2} matching where drawString would place s for the MIDP
   * anchor bits RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; e.g. a 40-pixel string at x 100 with
   * anchor 3 spans x 80 to 120.
   */
  private short[] measureText(int x, int y, String s, int anchor) {
    int w = ScreenBase.font.stringWidth(s),
        height = ScreenBase.font.getHeight();
    if ((anchor & 8) != 0) x -= w;
    if ((anchor & 1) != 0) x -= w >> 1;
    if ((anchor & 32) != 0) y -= height;
    if ((anchor & 2) != 0) y -= height >> 1;
    return new short[] {(short)x, (short)y, (short)(x + w), (short)(y + height)};
  }

  /**
   * 随机生成新的触摸目标坐标，直到与原目标保持一定距离。
   */
  private void randomizeTarget() {
    int border = 40,
        x, y;
    do {
      x = (ScreenBase.random.nextInt() >>> 1) % (ScreenBase.screenWidth + this.qteHud.frameBoxes[0] - this.qteHud.frameBoxes[2]) - this.qteHud.frameBoxes[0];
      y = (ScreenBase.random.nextInt() >>> 1) % (ScreenBase.screenHeight + this.qteHud.frameBoxes[1] - this.qteHud.frameBoxes[3]) - this.qteHud.frameBoxes[1];
      // The first call only creates the rectangle and keeps the first draw; later calls retry
      // until the new position lies outside the old box grown by 40 pixels.
      if (this.targetRect == null) {
        this.targetRect = new short[1][4];
        break;
      }
    } while (x >= this.targetRect[0][0] - border && x <= this.targetRect[0][2] + border && y >= this.targetRect[0][1] - border && y <= this.targetRect[0][3] + border);
    this.targetRect[0][0] = (short)(x + this.qteHud.frameBoxes[0]);
    this.targetRect[0][1] = (short)(y + this.qteHud.frameBoxes[1]);
    this.targetRect[0][2] = (short)(x + this.qteHud.frameBoxes[2]);
    this.targetRect[0][3] = (short)(y + this.qteHud.frameBoxes[3]);
    this.targetX = x;
    this.targetY = y;
  }

  /**
   * Both changeScreen(0) calls enter the loading state, but startLoading ignores the second while
   * the first load runs; the screen then switches to the splash prompt (27) and the frame loop
   * thread starts.
   */
  public GameCanvas() {
    super();
    changeScreen(0);
    changeScreen(0);
    changeScreen(27);
    loadImages();
    new Thread(this).start();
  }

  /**
   * 在场景中创建一个新的游戏对象。
   *
   * @param parent 父对象槽位，不小于 0 时父对象的引用计数加一
   * @return 新对象，没有空闲槽位时为 null
   */
  public GameObject spawnObject(int type, int x, int y, int z, int bitmask, int width, int flags, int parent) {
    // No free slot leaves the object uncreated, and the parent count is not touched.
    short slot = allocSlot();
    if (slot < 0) return null;
    GameObject obj = new GameObject(type, x, y, z, bitmask, width, flags);
    obj.slot = slot;
    obj.linkedSlot = (short)parent;
    // The parent's count is taken back by releaseObject when refreshObjectList removes this child.
    if (parent >= 0) objects[parent].refCount++;
    objects[slot] = obj;
    return obj;
  }

  /**
   * 记下 100 分待加分；超时后连击倍率清零。
   */
  public void addBonus() {
    pendingScore += 100;
    // A bonus after the combo window restarts the multiplier, and drawScoreDisplay raises it to 1
    // when the points are applied.
    if (scoreTimer >= comboTimeout) comboMultiplier = 0;
    scoreTimer = 0;
  }

  /**
   * Returns -1 when power is at or below powerThreshold and hp + power is at most 75, 0 for other
   * values below maxPower, and at full power 2 when hp is under half of maxHp, else 1; e.g. power
   * 10, threshold 20, hp 60 gives -1.
   */
  public int computeStance() {
    if (power < maxPower) {
      if (power <= powerThreshold && objects[playerSlot].hp + power <= 75) return -1;
      return 0;
    }
    if (objects[playerSlot].hp < (objects[playerSlot].maxHp >> 1)) return 2;
    return 1;
  }

  /**
   * 检测指定对象与其他可见对象的接触并处理接触响应。
   *
   * @param obj  要检测的对象
   * @param mask 参与检测的对象类型掩码
   * @return 本轮接触的次数
   */
  public int countCollisions(GameObject obj, int mask) {
    // Contacts are handled only during play (state 256).
    if (this.screenState != 256) return 0;
    int dir, contactDir = 0,
        count = 0;

    for (int i = 0; i < this.visibleCount; i++) {
      GameObject other = objects[visibleIndices[i]];
      if ((other.type & mask) != 0 && obj != other && (dir = obj.contactSide(other)) >= 0) {
        // For the player touching type 4 objects, contactDir collects 1 for sides 0 and 1 and 2
        // for sides 2 and up; it stops collecting once both bits are set.
        if (obj.slot == this.playerSlot && contactDir < 3
            && other.type == 4) contactDir |= dir >= 2 ? 2 : 1;
        // onContact runs for each matching contact; for the player every contact counts even when
        // onContact returns false.
        if (other.onContact(dir, obj) || obj == objects[this.playerSlot])
          count++;
      }
    }
    // Only when all such contacts came from one side group and face reports a turn is horizontal
    // speed stopped.
    if (contactDir > 0 && contactDir < 3 && obj.face(contactDir == 1)) obj.speedX = 0;
    return count;
  }

  /**
   * Draws a bar scaled by 30/200 with a minimum of 1 pixel, centred on x and kept on screen; e.g.
   * max 200 and cur 100 give a 30-pixel frame with a 15-pixel fill, and cur 0 blinks the empty
   * frame by tick.
   */
  public void drawHealthBar(int x, int y, int cur, int max, int color) {
    int h = 30,
        w = 200,
        c = scaleValue(h, cur, w),
        m = scaleValue(h, max, w);
    if ((x -= m >> 1) < 0) x = 0;
    if (x > (ScreenBase.screenWidth - m)) x = ScreenBase.screenWidth - m;
    ScreenBase.graphics.setClip(x, y, m + 1, 3);
    if (c > 0) {
      ScreenBase.graphics.setColor(7566195);
      ScreenBase.graphics.fillRect(x, y + 1, m, 2);
      ScreenBase.graphics.setColor(color);
      ScreenBase.graphics.fillRect(x + 1, y, c, 2);
    } else {
      ScreenBase.graphics.setColor((this.tick & 1) > 0 ? 0xFFFFFF : 7566195);
      ScreenBase.graphics.fillRect(x, y, m + 1, 3);
    }
  }

  /**
   * Draws glyphs right to left, frame = char + (font[0] - '0'); anchor 32 moves y up by the glyph
   * height and turns BOTTOM into TOP, and only HCENTER|TOP (17), LEFT|TOP (20) and RIGHT|TOP (24)
   * draw anything.
   */
  public void drawDigits(int x, int y, char[] digits, int index, int spacing, int anchor) {
    int i = digits.length;
    if ((anchor & 32) > 0) {
      anchor -= 16;
      y -= digitFonts[index][2];
    }
    int w = spacing + digitFonts[index][1];
    int base = digitFonts[index][0] - '0';
    switch (anchor) {
      // For three digits with w 10, HCENTER moves x by 15 - 10 = 5, so the digits are placed at
      // x+5, x-5 and x-15.
      case 17: x += (i * w >> 1) - w;
        break;
      // LEFT moves x to the last digit's place, (count - 1) * w to the right, before walking back.
      case 20: x += i * w - w;
        break;
      case 24: x -= w;
        break;
      default: return;
    }
    while (i-- > 0) {
      this.digitSprites.drawFrame(x, y, digits[i] + base, false, true);
      x -= w;
    }
  }

  /**
   * 绘制带描边的文字（四向描边＋前景）。
   */
  public void drawShadowText(String s, int x, int y, int textColor, int outlineColor, int anchor) {
    ScreenBase.setupGraphics();
    // MIDP drawString does not accept VCENTER for text, so it is replaced by TOP after moving y up
    // by half the font height.
    if ((anchor & 2) != 0) {
      y -= ScreenBase.font.getHeight() >> 1;
      anchor -= 2;
      anchor += 16;
    }
    ScreenBase.graphics.setFont(ScreenBase.font);
    ScreenBase.graphics.setColor(outlineColor);
    ScreenBase.graphics.drawString(s, x - 1, y, anchor);
    ScreenBase.graphics.drawString(s, x, y - 1, anchor);
    ScreenBase.graphics.drawString(s, x + 1, y, anchor);
    ScreenBase.graphics.drawString(s, x, y + 1, anchor);
    ScreenBase.graphics.setColor(textColor);
    ScreenBase.graphics.drawString(s, x, y, anchor);
  }

  /**
   * 绘制描边文字，并在文字中部以高亮色再画一层。
   */
  public void drawOutlinedText(String s, int x, int y, int textColor, int highlightColor, int outlineColor, int anchor) {
    // The VCENTER conversion is repeated here so the highlight pass below uses the same
    // TOP-anchored y.
    int h = ScreenBase.font.getHeight();
    if ((anchor & 2) != 0) {
      y -= h >> 1;
      anchor -= 2;
      anchor += 16;
    }
    drawShadowText(s, x, y, textColor, outlineColor, anchor);
    // Fonts of 6 pixels or less leave no band for the highlight.
    if (h <= 6) return;
    // The highlight is clipped to the glyph rows between 3 pixels below the top and 3 pixels above
    // the bottom, leaving the outline colour visible at both edges.
    if ((anchor & 32) != 0) ScreenBase.graphics.clipRect(0, y - h + 3, ScreenBase.screenWidth, h - 6);
    else ScreenBase.graphics.clipRect(0, y + 3, ScreenBase.screenWidth, h - 6);
    ScreenBase.graphics.setColor(highlightColor);
    ScreenBase.graphics.drawString(s, x, y, anchor);
  }

  /**
   * The directory gives a sceneTables row for this id; 0 or an out-of-range row returns null.
   */
  public byte[] getFrameData(int id) {

    int u = this.readDataByte(TABLE_FRAME, id);
    if (u > 0 && u < this.sceneTables.length) return this.sceneTables[u];
    return null;
  }

  /**
   * Stats rows hold 5-byte groups aligned to the row end; starting at length-3 puts data[i] on
   * each group's hit bit and data[i-1] on its state, so this returns the state whose bit 1 << n
   * equals code, or 0.
   */
  public int getStatValue(int code) {

    if (this.statsTable > 0 && this.statsTable < this.effectTables.length) {
      byte data[] = this.effectTables[this.statsTable];
      for (int i = data.length - 3; i > 0; i -= 5) {
        if ((1 << data[i]) == code) return data[i - 1];
      }
    }
    return 0;
  }

  public byte[] getRawBytes(int code) {

    // 127 in each byte is the answer when there is no table or no match.
    byte result[] = {0x7F, 0x7F, 0x7F};
    if (this.rawTable > 0 && this.rawTable < this.sceneTables.length) {
      byte data[] = this.sceneTables[this.rawTable];
      // Groups of five aligned to the row end, scanned from the last: data[i] is the code and the
      // next three bytes are copied out.
      for (int i = data.length - 5 + 1, j; i > 0; i -= 5) {
        if (data[i] == code) {
          for (j = result.length; --j >= 0; result[j] = data[i + j + 1]);
          return result;
        }
      }
    }
    return result;
  }

  public GameObject findTarget(GameObject obj, int mask) {

    // Returns the first visible object in visibleIndices order that matches mask and overlaps obj,
    // not necessarily the closest.
    for (int i = 0; i < this.visibleCount; i++) {
      GameObject other;
      if ((other = objects[visibleIndices[i]]) != null && (other.type & mask) != 0 && obj != other && obj.overlaps(other))
        return other;
    }
    return null;
  }

  public int getReactCode(int code) {

    // Groups of three aligned to the row end, {?, code, value}, scanned from the last; e.g. a
    // group ending in 5, 9 returns 9 for code 5, and no match returns 0.
    if (this.reactTable > 0 && this.reactTable < this.sceneTables.length) {
      byte data[] = this.sceneTables[this.reactTable];
      for (int i = data.length - 3 + 1; i > 0; i -= 3) {
        if (data[i] == code) return data[i + 1];
      }
    }
    return 0;
  }

  public int getHitCode(int code) {

    if (this.hitTable > 0 && this.hitTable < this.sceneTables.length) {
      byte data[] = this.sceneTables[this.hitTable];
      for (int i = data.length - 3 + 1; i > 0; i -= 3) {
        if (data[i] == code) return data[i + 1];
      }
    }
    return 0;
  }

  /**
   * The empty-bodied loop stops at the first visible object that is another enabled, motionless
   * object matching mask with a non-zero distance, and returns that distance; with no such object
   * it returns 0.
   */
  public int findNearestObject(GameObject obj, int mask) {

    GameObject sp;
    int distance = 0;
    for (int i = 0; i < this.visibleCount && ((sp = objects[visibleIndices[i]]) == null ||
        sp.slot == obj.slot ||
        (sp.type & mask) == 0 ||
        !sp.enabled ||
        (sp.speedX | sp.speedY) != 0 ||
        (distance = obj.distanceTo(sp)) == 0); i++);
    return distance;
  }

  public byte[] getEffectData(int code) {

    // Same directory lookup as getFrameData, but in effectTables.
    int u = this.readDataByte(TABLE_EFFECT, code);
    if (u > 0 && u < this.effectTables.length) return this.effectTables[u];
    return null;
  }

  public int getLookupValue(int id, int code) {

    if (this.lookupTable > 0 && this.lookupTable < this.sceneTables.length) {
      byte data[] = this.sceneTables[this.lookupTable];
      // Groups {id, bit, high, low}: id and 1 << bit must match, and the result is high * 100 +
      // low, e.g. bytes 3, 2, 1, 50 give 150 for id 3 and code 4.
      for (int i = data.length - 5 + 1; i > 0; i -= 5) {
        if (data[i] == id && (1 << data[i + 1]) == code) return data[i + 2] * 100 + data[i + 3];
      }
    }
    return 0;
  }

  public void applyStats(GameObject obj) {
    // Uses the same stats groups as getStatValue but keyed on the object's state: {state, hit bit,
    // maxHp high, maxHp low}; with no match the object keeps its values.
    if (this.statsTable > 0 && this.statsTable < this.effectTables.length) {
      byte data[] = this.effectTables[this.statsTable];
      for (int i = data.length - 5 + 1; i > 0; i -= 5) {
        if (data[i] == obj.state) {
          obj.hitMask = 1 << data[i + 1];
          obj.maxHp = data[i + 2] * 100 + data[i + 3];
          break;
        }
      }
    }
  }

  /**
   * Slot 0 is never handed out; a null slot below objectCount is reused first, otherwise
   * objectCount grows by one while room remains, e.g. 10 used of 30 returns 10 and makes
   * objectCount 11.
   */
  public short allocSlot() {
    short i;
    for (i = 1; i < this.objectCount; i++) {
      if (this.objects[i] == null) return i;
    }
    if (this.objectCount == this.objects.length) return -1;
    this.objectCount++;
    return i;
  }

  /**
   * 运行当前场景的脚本。
   * 逐条读取字节码指令并执行，遇到等待类指令时返回，下一帧继续。
   */
  public void runScript() {
    // The script is frozen while a dialog is open, and while status is non-zero, which the wait
    // opcodes set.
    if (this.messageShown) return;
    if (this.script.status != 0) return;
    for (; ; ) {
      // Status -1 marks the end; the script rewinds to its start.
      if (this.script.status == -1) {
        endScript();
        return;
      }
      // Counts executed statements for the trace text of OP_TRACE.
      this.script.line++;
      switch (this.script.readByte()) {
        case OP_SET_STATE: setObjectState();
          break;
        case OP_HALT: this.script.halt();
          return;
        case OP_END: endScript();
          return;
        // A positive operand pauses normal object updates in favour of updatePaused.
        case OP_PAUSE: this.scriptPaused = (0 < this.script.readByte());
          break;
        case OP_WAIT: this.script.setState(1);
          return;
        // Speaker then message index; the speaker goes through resolveIndex, so only NO_TARGET or
        // an alias yields a slot and anything else gives -1, which draws no pointer line.
        case OP_MESSAGE: showMessage(resolveIndex(this.script.readByte()),
              this.messages[this.script.readByte()]);
          return;
        case OP_PLACE: placeObject();
          break;
        // Returns after this opcode either way, so the next statement runs next frame at the
        // earliest.
        case OP_WAIT_SCROLL: if (this.scene.targetScrollX != this.scene.scrollX) this.script.waitFor(1);
          return;
        // Operands are an alias code and a flag where 0 means enable; setObjectEnabled consumes
        // the alias entry.
        case OP_ENABLE: setObjectEnabled(this.script.readByte(), this.script.readByte() == 0);
          break;
        case OP_COMMAND: getObject(this.script.readByte()).command(this.script.readByte());
          break;
        case OP_SCENE_END: handleSceneEnd();
          break;
        case OP_SPAWN: spawnFromScript(this.script, getObject(this.script.readByte()));
          break;
        case OP_TRACE: {
          byte index = this.script.readByte();
          GameObject obj = getObject(index);
          obj.objectScript.trace(" 继：主脚本语句" + this.script.line + "; 对象" + index + "; xmlIdx=" + obj.templateId + "; 场景索引=" + obj.slot + "; 对象语句");
          this.script.readByte();
          break;
        }
        case OP_CHECK_AREA: if (!checkScriptCondition()) return;
          break;
        // The operand becomes the camera target; only negative values are resolved and snap the
        // camera at once, while a plain slot is followed by updateGameplay's per-frame follow.
        case OP_FOCUS: if ((this.cameraTarget = this.script.readByte()) < 0) {
            this.cameraTarget = resolveIndex(this.cameraTarget);
            this.scene.follow(false, this.objects[this.cameraTarget]);
          }
          break;
        // Waits while more enemies remain in the area than the operand allows.
        case OP_WAIT_ENEMIES: if (this.enemiesInArea > this.script.readByte()) this.script.waitFor(2);
          return;
        case OP_AI_MODE: {
          byte index = this.script.readByte();
          byte mode = this.script.readByte();
          getObject(index).aiMode = mode;
          break;
        }
        case OP_FULL_POWER: resetPower(true);
          break;
        case OP_WAIT_STATE: {
          byte index = this.script.readByte();
          byte state = this.script.readByte();
          // Waits until the object reaches the given state.
          if (getObject(index).state != state) this.script.waitFor(3);
          return;
        }
        case OP_SET_HP: {
          byte index = this.script.readByte();
          // The hp operand is read unsigned, 0 to 255, and maxHp is raised to it when lower.
          int v = this.script.readByte() & 0xFF;
          GameObject obj = getObject(index);
          if (obj != null) {
            obj.hp = v;
            if (obj.maxHp < v) obj.maxHp = v;
          }
          break;
        }
        case OP_SET_DATA: {
          byte index = this.script.readByte();
          byte v = this.script.readByte();
          // A zero or negative operand clears the data; otherwise it selects a sceneTables row.
          getObject(index).extraData = (v <= 0) ? null : this.sceneTables[v];
          break;
        }
        case OP_SCROLL: {
          // Two signed 16-bit values, y first, both negated before moving the camera.
          int y1 = this.script.readInt16(), x1 = this.script.readInt16();
          this.scene.moveCamera(-x1, -y1, this.scene.tileOriginY - this.scene.viewOffsetY, this.scene.tileSize);
          break;
        }
        case OP_BACK_SCROLL: this.backScrollX = this.script.readByte();
          this.backScrollY = this.script.readByte();
          break;
        case OP_OBJECT_FLAGS: setObjectFlags();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Operands: type, x, y, z offsets, mask bit, width, flags bit, state, alias; positions are
   * relative to the source object, or to the origin when there is none.
   */
  public void spawnFromScript(ScriptReader sr, GameObject so) {
    byte t = sr.readByte();
    // "<< 8" turns a whole-pixel offset into the 8-bit fixed-point form of posX, e.g. offset 3
    // adds 768.
    int x = (so != null ? so.posX : 0) + (sr.readByte() << 8),
        y = (so != null ? so.posY : 0) + (sr.readByte() << 8),
        z = (so != null ? so.posZ : 0) + (sr.readByte() << 8);
    short parent = so != null ? so.slot : -1;
    GameObject obj = spawnObject(t, x, y, z, 1 << sr.readByte(), sr.readByte(), 1 << sr.readByte(), parent);
    obj.setState(sr.readByte());
    short alias = sr.readByte();
    // A negative alias registers {alias, slot} for later script lookups; a positive one becomes
    // the object's group, and 0 does neither.
    if (alias < 0) addIndexPair(alias, obj.slot);
    else if (alias > 0) obj.group = (byte)alias;
  }

  /**
   * Succeeds when the object is in the scripted grid cell; player and enemy types (1, 2, 4) first
   * wait while any status bit in 0x1C60F0 is set.
   */
  public boolean checkScriptCondition() {
    GameObject sp = getObject(this.script.readByte());
    switch (sp.type) {
      case 1:
      case 2:
      case 4: if ((sp.status & 0x1C60F0) != 0) {
          this.script.waitFor(2);
          return false;
        }
        break;
      default:
        break;
    }
    byte inside = 1;
    // Column, row and slop are read unsigned; a zero column or row skips that axis.
    int col = this.script.readByte() & 0xFF;
    int row = this.script.readByte() & 0xFF;
    int slop = this.script.readByte() & 0xFF;
    int cellSize = this.scene.tileSize;
    if (col > 0) {
      int ox = sp.posX >> 8;
      int cellX = col * cellSize;
      // With tile 16, column 5 and slop 4 the cell is 80..96, so the object passes when its left
      // bound is at most 100 and its right bound at least 76.
      if ((ox + sp.bounds[0] > cellX + cellSize + slop) ||
          (ox + sp.bounds[2] < cellX - slop)) inside--;
    }
    // result is 2 when the x test passed and 1 otherwise; the y test runs only on 2, using the
    // tile origin for rows.
    byte result = (byte)(inside + 1);
    if (row > 0 && result == 2) {
      int oy = sp.posY >> 8;
      int cellY = row * cellSize + this.scene.tileOriginY;
      if ((oy + sp.bounds[1] > cellY + cellSize + slop) ||
          (oy + sp.bounds[3] < cellY - slop)) result--;
    }
    if (result != 2) {
      this.script.waitFor(5);
      return false;
    }
    return true;
  }

  public short findMappedIndex(short index, int col) {

    // Matches on the chosen column, removes the pair and returns its slot, so each alias is used
    // up once.
    for (int i = aliases.size(); --i >= 0; ) {
      short pair[] = (short[])aliases.elementAt(i);
      if (pair[col] == index) {
        aliases.removeElementAt(i);
        return pair[1];
      }
    }
    return -1;
  }

  public void setObjectEnabled(short index, boolean enabled) {
    short i = findMappedIndex(index, 0);
    if (i >= 0 && objects[i] != null) objects[i].enabled = enabled;
  }

  /**
   * The speaker slot is stored for the pointer line drawn by drawTransition.
   */
  public void showMessage(short target, String text) {
    // 去掉文本中人名之前的部分
    int idx = text.indexOf("布鲁斯");
    // The same cut is applied twice, so up to two occurrences are removed.
    if (idx != -1) text = text.substring(idx + 4);
    idx = text.indexOf("布鲁斯");
    if (idx != -1) text = text.substring(idx + 4);

    this.messageSpeaker = target;
    this.messageShown = true;
    this.messageText.setText(text, ScreenBase.screenWidth, ScreenBase.screenHeight, ScreenBase.font);
    // Box height is lines * (font height + 1) + 4, e.g. 3 lines of a 16-pixel font give 55.
    this.messageHeight = (ScreenBase.font.getHeight() + 1) * this.messageText.lineCount + 4;
  }

  public void endScript() {

    this.script.rewind();
  }

  /**
   * Negative indices go through resolveIndex and an unresolved one returns null; non-negative ones
   * are used as slots directly.
   */
  public GameObject getObject(short index) {
    if (index < 0) index = resolveIndex(index);
    return index < 0 ? null : objects[index];
  }

  public short resolveIndex(short index) {

    // Pairs are searched from the newest; unlike findMappedIndex the pair is kept.
    if (index == NO_TARGET) return this.playerSlot;
    for (int i = aliases.size(); --i >= 0; ) {
      short pair[] = (short[])aliases.elementAt(i);
      if (pair[0] == index) return pair[1];
    }
    return -1;
  }

  /**
   * 脚本指令：把对象放到指定的格子坐标上。
   * 标志位 1 设置 x，标志位 2 设置 y。
   */
  public void placeObject() {
    // Grid coordinates are read unsigned; x = column * tileSize and y = row * tileSize +
    // tileOriginY, both in fixed point, e.g. column 4 with tile 16 gives 64 << 8.
    GameObject sp = getObject(this.script.readByte());
    byte flags = this.script.readByte();
    if ((flags & 1) > 0)
      sp.posX = (this.script.readByte() & 0xFF) * this.scene.tileSize << 8;
    if ((flags & 2) > 0)
      sp.posY = ((this.script.readByte() & 0xFF) * this.scene.tileSize + this.scene.tileOriginY) << 8;
  }

  public void setObjectState() {
    GameObject sp = getObject(this.script.readByte());
    // The state operand is still read for a missing object so the script stays aligned with its
    // operands.
    if (sp == null) this.script.readByte();
    else sp.setState(this.script.readByte());
  }

  public void handleSceneEnd() {
    // Moves to the next section when one exists; otherwise the progress is stored and the loading
    // screen takes over, which loads nextStage or returns to the main menu.
    if (this.scene.nextSection()) return;
    storeRecords();
    changeScreen(16384);
  }

  public void addIndexPair(short code, short index) {
    this.aliases.addElement(new short[] {code, index});
  }

  /**
   * Resets tick, does the entry work for the new state and then switches; states 16, 32768 and
   * 131072 return early and leave screenState unchanged.
   */
  public void changeScreen(int state) {
    this.tick = 0;
    switch (state) {
      case 0: startLoading(0);
        break;
      case 8:
      case 32: this.aboutText.setText("发行商：示例发行公司。^开发商：示例工作室^版本：1.0： ^客服电话：000-00000000^客服邮箱：^service@mail.example", this.textWidth, this.textHeight, ScreenBase.font);
        this.helpText.setText("操作说明：^2、8、4、6及方向键，控制主角的上下左右移动。^5键、确认键，完成攻击、拾取、举道具等功能。^0键，释放无敌技、必杀技、超必杀技。游戏中左软键返回系统菜单。^^^剧情介绍：^　　身为屠龙帮第一号杀手的李在一次暗杀行动中遭遇爱情：娇媚的琳达激起了李本能的保护欲，她就像天使一样看着李……^　　爱情让李找回了自我，为了爱，他要做一个对社会有用的人。^　　正当李享受他平淡幸福的二人世界时，黑帮头目却仍需要李来做一笔大买卖。笑脸相邀无果后，头目反目掳走了琳达，以此相要挟。^　　盛怒之下的李决定孤身冒险，直捣黄龙，誓要用自己的力量营救爱人…", this.textWidth, this.textHeight, ScreenBase.font);
        // Help and about screens return to lastScreen, except when opened from the continue
        // dialog.
        if (this.screenState != 64) this.lastScreen = this.screenState;
        break;
      // Toggles sound in place without changing screens.
      case 16: ScreenBase.soundOn = !ScreenBase.soundOn;
        if (!ScreenBase.soundOn) Navigator.navigate(-1);
        else if (!this.inGame) Navigator.navigate(0, -1);
        else Navigator.navigate(1, -1);
        return;
      case 128: releaseResources();
        loadSplashImage();
        break;
      // Continue with a valid save shows the save menu; otherwise loadSaveState has reset to stage
      // 1 and the code falls through to loading.
      case 1048576: if (this.continueChosen) {
          if (loadSaveState()) break;
        } else {
          currentStage = 1;
          this.nextStage = 1;
        }
        // Falls through into the loading case with the new state.
        state = 16384;
      case 16384: clearLoadingState();
        // A non-positive nextStage means no further stage, so the main menu is shown.
        if (this.nextStage <= 0) {
          changeScreen(128);
          return;
        }
        currentStage = this.nextStage;
        break;
      case 32768: clearLoadingState();
        return;
      // A negative width makes the first wipe frames draw nothing while the width grows.
      case 65536: this.wipeWidth = -1;
        break;
      case 131072: try {
          // On ConnectionNotFoundException the exit flags stay unset and the screen stays the
          // same.
          TMIDlet.midlet.platformRequest(this.extraTexts[2]);
          ScreenBase.exitRequested = true;
          this.exitFlag = true;
        } catch (ConnectionNotFoundException ignore) {}
        return;
      // Formats the best score's time for the record screen; with no record nothing is formatted.
      case 524288: if (this.bestScore > 0) formatTimestamp(this.bestTime);
        break;
      // Options return to lastScreen, except when opened from the quit dialog.
      case 2097152: if (this.screenState != 2048) this.lastScreen = this.screenState;
        break;
      default:
        break;
    }
    // The current frame is flushed before prevScreen records the old state, which dialogs use for
    // their back key.
    this.flushFrame();
    this.prevScreen = this.screenState;
    this.screenState = state;
  }

  /**
   * 初始化快速反应操作的布局和状态。
   */
  public void initGrabLayout() {
    GameObject.qteActive = true;
    int j = 0;
    // Layout row 4 holds nine values: max, step, target x and y, bar x and y, bar width, result y
    // and speed, positions relative to the screen centre.
    short layout[] = this.hudLayout[4];
    this.qteMax = layout[j++];
    this.qteStep = layout[j++];
    this.targetX = ScreenBase.centerX + layout[j++];
    this.targetY = ScreenBase.centerY + layout[j++];
    this.qteBarX = ScreenBase.centerX + layout[j++];
    this.qteBarY = ScreenBase.centerY + layout[j++];
    this.qteBarWidth = layout[j++];
    this.qteResultY = ScreenBase.centerY + layout[j++];
    this.qteSpeed = layout[j++] << 8;
    // The grab bar starts half full.
    this.qteValue = this.qteStart = this.qteMax >> 1;
    this.qteCounter = 0;
    this.qteSlots = new int[] {5};
    randomizeTarget();
  }

  public void initMashLayout() {
    GameObject.mashActive = true;
    int j = 0;
    // Layout row 5 holds the same nine values plus a skip count and an icon width.
    short layout[] = this.hudLayout[5];
    this.qteMax = layout[j++];
    this.qteStep = layout[j++];
    this.targetX = ScreenBase.centerX + layout[j++];
    this.targetY = ScreenBase.centerY + layout[j++];
    this.qteBarX = ScreenBase.centerX + layout[j++];
    this.qteBarY = ScreenBase.centerY + layout[j++];
    this.qteBarWidth = layout[j++];
    this.qteResultY = ScreenBase.centerY + layout[j++];
    this.qteSpeed = layout[j++] << 8;

    short skipCount = layout[j++];
    this.mashSpacing = skipCount + layout[j++];

    // Shifts the icon row left by half its width, e.g. skip 4 and width 20 give spacing 24, and 5
    // steps shift by (120 - 4) / 2 = 58.
    this.targetX -= ((this.mashSpacing * this.qteStep) - skipCount) >> 1;

    this.qteValue = 0;
    this.qteStart = this.qteMax >> 1;
    this.qteCounter = 0;
    this.qteSlots = new int[this.qteStep];
    randomizeTarget();
  }

  public void resetLayout() {
    // Lowers the mash goal stored in the layout by its last value, so each call affects later mash
    // events.
    this.hudLayout[5][0] -= this.hudLayout[5][this.hudLayout[5].length - 1];
  }

  public void showScoreDialog() {
    // Speaker -1 draws no pointer; the text ends with the stage times 10000, e.g. stage 3 shows
    // 30000.
    showMessage((short)-1, this.extraTexts[3] + (currentStage * 10000));
  }

  public void updateProgressBar(GameObject sp) {

    // An object without maxHp has no bar.
    if (sp.maxHp == 0) return;
    int index = sp.type == 1 ? BAR_PLAYER : BAR_ENEMY;
    short layout[] = this.hudLayout[index];
    int hp = sp.hp,
        max = sp.maxHp;
    short w = layout[BAR_MAX];
    int fill;
    // Full length scaled by hp / max with a 1-pixel minimum while alive, e.g. length 60, hp 1 and
    // max 100 give 0, raised to 1.
    if (hp <= 0) fill = 0;
    else if (hp >= max) fill = w;
    else if ((fill = w * hp / max) == 0) fill = 1;
    layout[2] = (short)fill;
    layoutBar(index);
    if (index == BAR_ENEMY) {
      switch (sp.templateId) {
        // Boss icons change to their next action once hp falls to a fifth (template 9) or four
        // fifths (template 12), and hurtFrame is reset each time.
        case 9: this.enemyIconAction = this.bossIconFirst;
          if (hp <= max / 5 && hp > 0) {
            sp.hurtFrame = 0;
            this.enemyIconAction++;
          }
          break;
        case 10: this.enemyIconAction = this.bossIconSecond;
          break;
        case 11: this.enemyIconAction = this.bossIconThird;
          break;
        case 12: this.enemyIconAction = this.bossIconFourth;
          if (hp <= max * 4 / 5 && hp > 0) {
            sp.hurtFrame = 0;
            this.enemyIconAction++;
          }
          break;
        default: this.enemyIconAction = -1;
          break;
      }
    }
  }

  public void pushScoreEntry(int frame, int v) {

    // "(frame | v) > 0" holds only when neither is negative and at least one is non-zero; the
    // score is added even when no popup is stored.
    if ((frame | v) > 0) {
      // Takes the first group whose life is 0, keeping the list packed as drawScoreDisplay
      // expects.
      for (int i = 2; i < this.popupCapacity; i += 3) {
        if (this.scorePopups[i] == 0) {
          this.scorePopups[i] = this.popupLife;
          this.scorePopups[i - 1] = v;
          this.scorePopups[i - 2] = frame;
          break;
        }
      }
    }
    addToScore(v);
  }

  /**
   * 重置主角的能量：full 为 true 时充满，否则清空。
   */
  public void resetPower(boolean full) {

    // Clearing the pending change stops applyProgressChange from moving the bar until the next
    // addProgress.
    pendingPower = 0;
    powerSteps = 0;
    powerShown = power = full ? maxPower : 0;
    hudLayout[BAR_POWER][2] = full ? hudLayout[BAR_POWER][BAR_MAX] : 0;
    layoutBar(BAR_POWER);
  }

  public void addProgress(int amount, int steps) {

    // Power is clamped at once, but the full amount is queued so the bar animates it over the
    // given number of frames.
    if ((power += amount) < 0) power = 0;
    else if (power > maxPower) power = maxPower;
    pendingPower += amount;
    powerSteps = steps;
  }

  public void releaseObject(short index) {
    // Drops one reference on the parent that spawnObject counted.
    if (objects[index] != null)
      objects[index].refCount--;
  }

  /**
   * 释放当前场景的所有游戏资源。
   */
  private void releaseResources() {
    // Frees scenes, objects, tables, script data and HUD sheets so the next load starts from
    // nothing.
    this.continueChosen = false;
    if (this.scene != null) {
      this.scene.clearTiles();
      this.scene.clearMap();
      this.scene.layers = null;
      this.scene = null;
    }
    if (this.backScene != null) {
      this.backScene.clearTiles();
      this.backScene.clearMap();
      this.backScene.layers = null;
      this.backScene = null;
    }
    if (this.objects != null) {
      for (int i = this.objects.length; --i >= 0; ) {
        if (this.objects[i] != null) {
          this.objects[i].release();
          this.objects[i] = null;
        }
      }
      this.objects = null;
      this.objectCount = 0;
      // The per-object arrays go with the object array, as they are sized to it.
      this.visibleIndices = this.sortKeys = null;
      this.sortOrder = null;
      this.sceneTables = this.scripts = null;
      this.script.load(null);
      this.messages = null;
      GameObject.cache = null;
    }
    if (this.foregroundObjects != null) {
      for (int i = this.foregroundObjects.length; --i >= 0; ) {
        if (this.foregroundObjects[i] != null) {
          this.foregroundObjects[i].release();
          this.foregroundObjects[i] = null;
        }
      }
      this.foregroundCount = 0;
    }
    if (this.backgroundObjects != null) {
      for (int i = this.backgroundObjects.length; --i >= 0; ) {
        if (this.backgroundObjects[i] != null) {
          this.backgroundObjects[i].release();
          this.backgroundObjects[i] = null;
        }
      }
      this.backgroundCount = 0;
    }
    if (this.hudSprites != null) {
      this.hudSprites.setImage(null);
      this.hudSprites = null;
      this.hudImage = null;
      this.hudLayout = null;
      this.qteHud.setImage(null);
      this.qteHud = null;
      this.touchButtons = null;
    }
  }

  /**
   * Foreground objects are only drawn, against the main scene scroll.
   */
  private void updateForeground() {
    for (int i = 0; i < this.foregroundCount; i++) {
      if (this.foregroundObjects[i].isVisible(this.scene.scrollX)) this.foregroundObjects[i].draw(this.scene.scrollX, this.scene.scrollY);
    }
  }

  /**
   * 绘制对话框的展开、显示和收起动画。
   */
  private void drawTransition() {
    if (messageShown) {
      ScreenBase.setupGraphics();
      switch (this.messageAnim) {
        // Phases 0 to 3 flash a 1-pixel line across the box middle, gray then white, one phase per
        // frame.
        case 0: case 2: ScreenBase.graphics.setColor(8947848);
          ScreenBase.graphics.fillRect(0, this.messageY + this.messageHeight / 2, ScreenBase.screenWidth, 1);
          this.messageAnim++;
          break;
        case 1: case 3: ScreenBase.graphics.setColor(0xFFFFFF);
          ScreenBase.graphics.fillRect(0, this.messageY + this.messageHeight / 2, ScreenBase.screenWidth, 1);
          this.messageAnim++;
          break;
        case 4: ScreenBase.graphics.setColor(0xFFFFFF);
          ScreenBase.graphics.fillRect(0, this.messageY + this.messageHeight / 4, ScreenBase.screenWidth, this.messageHeight / 2);
          this.messageAnim++;
          break;
        case 5: ScreenBase.graphics.setColor(8947848);
          ScreenBase.graphics.fillRect(0, this.messageY - 1, ScreenBase.screenWidth, 1);
          ScreenBase.graphics.fillRect(0, this.messageY + this.messageHeight, ScreenBase.screenWidth, 1);
          ScreenBase.graphics.setColor(0xFFFFFF);
          ScreenBase.graphics.fillRect(0, this.messageY, ScreenBase.screenWidth, this.messageHeight);
          // A speaker gets a coloured header strip and four lines from the box edge to just beside
          // its sprite, from the left for the player and from the right for others.
          if (this.messageSpeaker >= 0) {
            ScreenBase.graphics.setColor(16379313);
            ScreenBase.graphics.fillRect(0, this.messageY, ScreenBase.screenWidth, ScreenBase.font.getHeight() + 1);
            ScreenBase.graphics.setColor(0xFFFFFF);
            GameObject sp = this.objects[this.messageSpeaker];
            int x = this.messageSpeaker == this.playerSlot ? 3 : (ScreenBase.screenWidth - 7),
                y = this.messageY + this.messageHeight,
                x1 = (sp.posX >> 8) + this.scene.scrollX + (sp.facingLeft ? -5 : 5),
                y1 = (sp.posY >> 8) + this.scene.scrollY + (sp.posZ >> 8) + sp.offsets[1];
            for (int i = 0; i < 4; i++) ScreenBase.graphics.drawLine(x + i, y, x1, y1);
          }
          this.messageText.paint(ScreenBase.graphics, 0, this.messageY, 1, 0);
          if ((this.tick & 2) == 0) drawSoftKeys(-1, LABEL_NEXT);
          // Closing leaves messageAnim at 4 so the branch below draws one closing band and counts
          // to 0; runScript resumes as soon as messageShown is false.
          if (ScreenBase.isKeyPressed(65536)) {
            messageShown = false;
            this.messageAnim--;
          }
          break;
        default:
          break;
      }
    } else if (this.messageAnim > 0 && this.messageAnim-- == 4) {
      ScreenBase.setupGraphics();
      ScreenBase.graphics.setColor(0xFFFFFF);
      ScreenBase.graphics.fillRect(0, this.messageY + this.messageHeight / 4, ScreenBase.screenWidth, this.messageHeight / 2);
    }
  }

  /**
   * 绘制游戏中的界面：能量条、血条、分数、关卡号、快速反应操作和对话框。
   */
  private void renderGame() {
    // The power bar blinks on odd ticks once it is full.
    applyProgressChange();
    if (this.power < this.maxPower || (this.tick & 1) == 0) drawPanel(BAR_POWER);
    drawPanel(BAR_PLAYER);
    this.hudSprites.drawFrame(this.hudLayout[BAR_PLAYER][BAR_X], this.hudLayout[BAR_PLAYER][1], this.hudFrame, false, false);
    drawScoreDisplay();
    // Stage number at the top right in the stage font.
    drawNumber(ScreenBase.screenWidth, 0, currentStage, this.digitFontStage, 2, 24);
    // A running quick-reaction event takes the place of the enemy bar and skill icon.
    if (GameObject.qteActive) updateGrabBar();
    else if (GameObject.mashActive) updateMashBar();
    else if (!messageShown && !scriptPaused && !GameObject.superMoveActive) {
      // 敌人血条
      if (this.enemyBarTime > 0) {
        drawPanel(BAR_ENEMY);
        this.hudSprites.drawFrame(this.hudLayout[BAR_ENEMY][BAR_X], this.hudLayout[BAR_ENEMY][1], this.enemyBarFrame, false, false);
        this.hudSprites.drawAction(this.hudLayout[BAR_ENEMY][BAR_X], this.hudLayout[BAR_ENEMY][1], this.enemyIconAction, this.tick, false, false);
      }
      // 必杀技图标和次数
      if (this.objects[this.playerSlot].skill > 0) {
        this.hudSprites.drawAction(this.skillIconX, this.skillIconY, this.popupAction, this.scoreCounter, false, true);
        drawNumber(this.skillIconX, this.skillIconY, this.objects[this.playerSlot].skillCount, this.digitFontHud, 0, 20);
      }
    }
    drawSoftKeys(LABEL_MENU, -1);
    drawTransition();
  }

  /**
   * Background objects are drawn against the far layer's scroll, not the main scene's.
   */
  private void updateBackground() {
    for (int i = 0; i < this.backgroundCount; i++) {
      if (this.backgroundObjects[i].isVisible(this.backScene.scrollX)) this.backgroundObjects[i].draw(this.backScene.scrollX, this.backScene.scrollY);
    }
  }

  private void drawSceneBackground() {
    if (this.background == null) ScreenBase.clearScreen(0);
    else {
      ScreenBase.setupGraphics();
      ScreenBase.graphics.drawImage(this.background, ScreenBase.centerX, ScreenBase.centerY, 3);
    }
  }

  private void fillArea(int x, int y, int width, int height) {
    ScreenBase.setupGraphics();
    ScreenBase.graphics.setColor(0);
    ScreenBase.graphics.fillRect(x, y, width, height);
  }

  /**
   * Draws a vertical list for a positive step and a horizontal one otherwise, and returns the
   * selection change (-1, 0 or +1) for the caller to add and wrap.
   */
  private int drawMenu(String[] items, int row, int x, int y, int step, int selected) {
    int i = 0,
        n = items.length;
    for (; i < n; i++) {
      if (i == selected) {
        this.cursorSprite.drawFrame(x, y, 1, false, false);
        drawOutlinedText(items[i], x, y, 12610577, 14131559, 16514742, 3);
      } else drawShadowText(items[i], x, y, 0, 15126150, 3);
      // The item with this label is drawn again with a red outline over its normal drawing.
      if ("更多游戏".equals(items[i]))
        drawShadowText(items[i], x, y, 0, 16711680, 3);
      if (step > 0) y += step;
      else x -= step;
    }
    if (selected >= 0 && selected < n) {
      // For a vertical list the up/down group moves the selection, back for keys in 1028; for a
      // horizontal list other navigation keys move it, back for keys in 4112.
      if (ScreenBase.isKeyPressed(15700)) {
        if (ScreenBase.isKeyPressed(3332)) {
          if (step > 0) return ScreenBase.isKeyPressed(1028) ? -1 : 1;
        } else if (step < 0) return ScreenBase.isKeyPressed(4112) ? -1 : 1;
      } else if (ScreenBase.isKeyPressed(16416)) {
        // The main menu has one more item than its action row. "Continue" maps onto "start" with
        // continueChosen set, and later items shift down by one. After the shift, 5 opens the
        // connect dialog and 6 uses action 5.
        if (this.screenState == 128) {
          if (selected == 1) {
            selected = 0;
            this.continueChosen = true;
          }
          if (selected > 0) selected--;
          if (selected == 5) {
            this.prevScreen = this.screenState;
            this.screenState = 131072;
            return 0;
          }
          if (selected == 6) selected = 5;
        } else if (this.screenState == 512 && selected == 1) {
          this.prevScreen = this.screenState;
          this.screenState = 29;
          return 0;
        }
        // menuActions holds screen states, so confirming an item switches screens.
        changeScreen(this.menuActions[row][selected]);
      }
      return 0;
    }
    return 0;
  }

  private void drawNumber(int x, int y, int val, int index, int pad, int anchor) {
    // The sign is dropped, so negative values draw as positive.
    drawDigits(x, y, Integer.toString(Math.abs(val)).toCharArray(), index, pad, anchor);
  }

  /**
   * 更新快速反应操作的进度条。
   */
  private void updateGrabBar() {
    // Decay starts only once qteCounter is positive; each frame then removes the counter and
    // raises it by one, e.g. 3, then 4, then 5, while each press adds qteStep, capped at qteMax.
    if (this.qteCounter >= 0 && this.qteValue < this.qteMax) {
      drawQteBar();
      if (this.qteCounter > 0) {
        this.qteValue -= this.qteCounter++;
        if (ScreenBase.isKeyPressed(32)) this.qteValue += this.qteStep;
        if (this.qteValue > this.qteMax) this.qteValue = this.qteMax;
      }
    }
    // The result animation plays only while qteValue is above qteMax.
    if (this.qteValue > this.qteMax) playQteResult(0);
  }

  private void updateMashBar() {

    // qteValue counts frames toward qteMax as a time limit while presses count up in qteCounter.
    if (this.qteCounter < this.qteStep && this.qteValue < this.qteMax) {
      drawQteBar();
      this.qteValue++;
      if (ScreenBase.isKeyPressed(32)) this.qteCounter++;
    }
    // The result plays once the presses exceed qteStep.
    if (this.qteCounter > this.qteStep) playQteResult(1);
  }

  /**
   * 绘制快速反应操作的进度条和目标图标。
   */
  private void drawQteBar() {
    ScreenBase.setupGraphics();
    ScreenBase.graphics.setColor(0);
    ScreenBase.graphics.fillRect(0, this.qteBarY - 7, ScreenBase.screenWidth, 22);
    if ((this.tick & 1) == 0) {
      ScreenBase.graphics.setColor(8947848);
      ScreenBase.graphics.fillRect(0, this.qteBarY - 7, ScreenBase.screenWidth, 1);
      ScreenBase.graphics.fillRect(0, this.qteBarY + 15, ScreenBase.screenWidth, 1);
    }
    this.qteHud.drawFrame(this.qteBarX, this.qteBarY, 7, false, false);
    // The marker sits at barX + (value - start) * width / max, e.g. max 100, start 50, width 80
    // and value 75 give barX + 20; it and the target overlay blink on alternate ticks.
    if ((this.tick & 1) == 0)
      this.qteHud.drawFrame(this.qteBarX + (this.qteValue - this.qteStart) * this.qteBarWidth / this.qteMax, this.qteBarY, 3, false, false);
    this.qteHud.drawFrame(this.targetX, this.targetY, 0, false, false);
    if ((this.tick & 1) != 0)
      this.qteHud.drawFrame(this.targetX, this.targetY, 1, false, false);
  }

  /**
   * 播放快速反应操作的结果动画，播完后结束该操作。
   */
  private void playQteResult(int variant) {
    // The result sheet loads on first use; tick restarts at 0 so the animation plays from its
    // first frame, and the touch target is removed.
    if (this.qteResult == null) {
      this.targetRect = null;
      this.tick = 0;
      loadQteResult(variant);
    }
    // One frame per tick until action 0 runs out, then both event flags are cleared and the sheet
    // is freed.
    if (this.tick < this.qteResult.actions[0].length) {
      this.qteResult.drawAction(ScreenBase.centerX, this.qteResultY, 0, this.tick, false, false);
    } else {
      this.qteCounter = 0;
      this.qteValue = 0;
      GameObject.qteActive = false;
      GameObject.mashActive = false;
      this.qteResult.setImage(null);
      this.qteResult = null;
    }
  }

  private void drawScoreDisplay() {
    if (this.pendingScore != 0) {
      // The multiplier rises before use, e.g. 100 pending from a first bonus gives 100 at x1, and
      // another bonus within the timeout gives 200 at x2.
      if (this.comboMultiplier < 9) this.comboMultiplier++;
      addToScore(this.pendingScore * this.comboMultiplier);
      this.pendingScore = 0;
    }
    drawDigits(this.scoreX, this.scoreY, scoreDigits, this.digitFontHud, 0, 24);
    this.hudSprites.drawFrame(this.scoreX - scoreDigits.length * this.digitFonts[this.digitFontHud][1], this.scoreY, 3, false, false);
    if (this.comboMultiplier > 0) {
      // Within the timeout the badge slides in to the last comboXs position; after it, the badge
      // slides back one step per frame until the index is negative, which ends the combo.
      if (++this.scoreTimer >= this.comboTimeout) this.comboFrame--;
      else if (++this.comboFrame >= this.comboXs.length) this.comboFrame = this.comboXs.length - 1;
      if (this.comboFrame >= 0) {
        this.hudSprites.drawFrame(this.comboXs[this.comboFrame], this.comboY, this.comboBackFrame, false, false);
        this.hudSprites.drawAction(this.comboXs[this.comboFrame], this.comboY, this.scoreTimer > 2 ? this.comboActionLate : this.comboAction, this.comboMultiplier, false, false);
      } else this.comboMultiplier = 0;
    }
    int y = this.popupY;
    int remaining;
    // A zero life ends the walk; a negative life is drawn half a spacing lower and counts down by
    // its absolute value.
    for (int i = 0; i < this.popupCapacity && (remaining = this.scorePopups[i + 2]) != 0; i += 3) {
      if (remaining < 0) {
        remaining = -remaining;
        y += this.popupSpacing >> 1;
      }
      remaining--;
      char chars[] = Integer.toString(Math.abs(this.scorePopups[i + 1])).toCharArray();
      drawDigits(ScreenBase.screenWidth, y, chars, this.digitFontHud, 0, 24);
      this.hudSprites.drawAction(ScreenBase.screenWidth - this.digitFonts[this.digitFontHud][1] * chars.length, y, this.popupAction, this.scorePopups[i], false, false);
      y += this.popupSpacing;
      // When an entry runs out while the next still has more than one frame left, this entry takes
      // the next one's remaining time as a negative life and the next is set to end on the
      // following frame.
      if (remaining == 0 && i + 5 < this.popupCapacity && this.scorePopups[i + 5] > 1) {
        remaining = 1 - this.scorePopups[i + 5];
        this.scorePopups[i + 5] = 1;
      }
      this.scorePopups[i + 2] = remaining;
    }
  }

  /**
   * Left and right soft key captions at the bottom corners (LEFT|BOTTOM 36, RIGHT|BOTTOM 40); -1
   * skips a side.
   */
  private void drawSoftKeys(int leftKey, int rightKey) {
    if (leftKey >= 0)
      drawShadowText(this.labels[leftKey], 2, ScreenBase.screenHeight - 1, 0xFFFFFF, 0, 36);
    if (rightKey >= 0)
      drawShadowText(this.labels[rightKey], ScreenBase.screenWidth - 2, ScreenBase.screenHeight - 1, 0xFFFFFF, 0, 40);
  }

  /**
   * Draws the bar from up to three pieces of hudImage placed side by side: for each pair
   * ([8],[9]), ([10],[11]), ([12],[13]) with a non-zero width, the clip shows width pixels
   * starting at source column offset.
   */
  private void drawPanel(int panelIndex) {
    short panel[] = this.hudLayout[panelIndex];
    int x = panel[BAR_X];
    short y = panel[1],
        h = panel[BAR_HEIGHT];
    int imageY = y - panel[3];
    for (int j = 8; j < 14; j += 2) {
      short w;
      if ((w = panel[j + 1]) != 0) {
        int sx = x - panel[j];
        ScreenBase.graphics.setClip(x, y, w, h);
        ScreenBase.graphics.drawImage(this.hudImage, sx, imageY, 0);
        x += w;
      }
    }
  }

  /**
   * 按 y 坐标（相同时按 x 坐标）排序可见对象并依次绘制。
   */
  private void sortObjectsByDepth() {
    if (this.visibleCount <= 0) return;
    // While a dialog is open, the object list is frozen and the previous draw order is reused
    // without sorting.
    if (this.messageShown) {
      for (int i = 0; i < this.visibleCount; i++)
        this.objects[this.visibleIndices[this.sortOrder[i]]].draw(this.scene.scrollX, this.scene.scrollY);
      return;
    }
    for (short i = 0; i < this.visibleCount; i++) {
      this.sortKeys[i] = this.objects[this.visibleIndices[i]].posY;
      this.sortOrder[i] = i;
    }
    int n = this.visibleCount;
    // Selection sort that draws each object as soon as its place is fixed: lowest posY first, and
    // on equal posY the smaller posX first.
    for (short i = 0; i < n; i++) {
      if (i < n - 1) {
        int minKey = this.sortKeys[i];
        short minOrder = this.sortOrder[i];
        short minPos = i;
        short k = i;
        while (true) {
          k++;
          if (k >= n) break;
          int key = this.sortKeys[k];
          short order = this.sortOrder[k];
          if (key >= minKey && (key != minKey
              || this.objects[this.visibleIndices[order]].posX >= this.objects[this.visibleIndices[minOrder]].posX)) continue;
          minKey = key;
          minOrder = order;
          minPos = k;
        }
        this.sortKeys[minPos] = this.sortKeys[i];
        this.sortKeys[i] = minKey;
        this.sortOrder[minPos] = this.sortOrder[i];
        this.sortOrder[i] = minOrder;
      }
      this.objects[this.visibleIndices[this.sortOrder[i]]].draw(this.scene.scrollX, this.scene.scrollY);
    }
  }

  /**
   * Returns m * a / n rounded down but at least 1 when m is positive, e.g. 30 * 5 / 200 = 0
   * becomes 1.
   */
  private int scaleValue(int a, int m, int n) {
    return (a = (m * a / n)) == 0 && m > 0 ? 1 : a;
  }

  /**
   * 在当前数据表中查找指定类型的条目并返回其值。
   * 类型 4 和 13 的条目带编号，需与 index 匹配。
   *
   * @return 找到的值，不存在则返回 0
   */
  private int readDataByte(int code, int index) {
    // The directory row is a list of {code, value} pairs, or {code, id, value} for codes 4 and 13,
    // e.g. row {1, 7, 4, 2, 9, 5, 3} gives 3 for code 5 and 9 for code 4 with id 2; a missing code
    // gives 0.
    byte table[][] = code != TABLE_STATS && code != TABLE_EFFECT ? this.sceneTables : this.effectTables;
    if (table.length == 0) return 0;
    byte data[] = table[this.tableIndex];
    int i = 0;
    while (i < data.length) {
      if (data[i] == code) {
        i++;
        switch (code) {
          case TABLE_FRAME:
          case TABLE_EFFECT:
            if (data[i] == index) {
              i++;
              break;
            }
            i += 2;
            continue;
          default:
            break;
        }
        return data[i];
      }
      switch (data[i]) {
        case TABLE_FRAME:
        case TABLE_EFFECT: i += 3;
          continue;
        default: i += 2;
          continue;
      }
    }
    return 0;
  }

  final void loadSceneHeader() {
    this.loadStep++;
    // Reads records in a fixed order; each sheet with a non-zero state takes five consecutive
    // records, so resourceIndex must advance exactly as the data was written.
    this.spriteStates = this.store.readBytes(this.resourceIndex++);
    int n = this.spriteStates.length;
    this.sprites = new SpriteSheet[n];
    for (int i = 0; i < n; i++) {
      if (this.spriteStates[i] != 0) {
        this.sprites[i] = new SpriteSheet(this.store, this.resourceIndex);
        this.resourceIndex += 5;
      }
    }
    this.background = this.store.readImage(this.resourceIndex++);
    this.digitSprites = this.sprites[24];
  }

  final void loadSceneImages() {
    this.loadStep++;
    int n = this.spriteStates.length;
    for (int i = 0; i < n; i++) {
      // States above 1 read their own image in order; a negative state shares the sheet that many
      // places earlier, e.g. -3 at index 10 shares sheet 7, and only when that index is not
      // negative.
      if (this.spriteStates[i] > 1) this.sprites[i].setImage(this.store.readImage(this.resourceIndex++));
      else if (this.spriteStates[i] < 0 && this.spriteStates[i] + i >= 0)
        this.sprites[i].shareImage(this.sprites[i + this.spriteStates[i]]);
    }
    this.background = this.store.readImage(this.resourceIndex++);
  }

  final void loadMenuData() {
    this.loadStep++;
    // Uses positions set by loadGameData, so it has to run after it for the hit rectangles to
    // match the drawn menus.
    this.cursorSprite = new SpriteSheet(this.store, this.resourceIndex);
    this.resourceIndex += 5;
    this.cursorSprite.setImage(this.store.readImage(this.resourceIndex++));
    byte actionRows[][] = this.store.readByteRows(this.resourceIndex++);
    this.store.readStrings(this.resourceIndex++);
    this.store.readStrings(this.resourceIndex++);
    this.titles = this.store.readStrings(this.resourceIndex++);
    this.labels = this.store.readStrings(this.resourceIndex++);
    this.extraTexts = this.store.readStrings(this.resourceIndex++);
    this.saveTexts = this.store.readStrings(this.resourceIndex++);
    this.recordTexts = this.store.readStrings(this.resourceIndex++);
    this.background = this.store.readImage(this.resourceIndex++);

    // 菜单项的目标画面以位序号存储
    this.menuActions = new int[actionRows.length][];
    for (int i1 = 0; i1 < actionRows.length; i1++) {
      this.menuActions[i1] = new int[actionRows[i1].length];
      // Rows store bit numbers, e.g. 7 becomes state 128, the main menu.
      for (int i2 = 0; i2 < actionRows[i1].length; i2++) this.menuActions[i1][i2] = 1 << actionRows[i1][i2];
    }

    // 底角软键区域
    int i = ScreenBase.screenHeight - 2;
    this.cornerButtons = new short[2][];
    this.cornerButtons[0] = measureText(2, i, this.labels[LABEL_MENU], 36);
    this.cornerButtons[1] = measureText(ScreenBase.screenWidth - 2, i, this.labels[LABEL_NEXT], 40);
    // The corner rectangles are widened 5 pixels toward the screen middle and 5 pixels upward.
    this.cornerButtons[0][2] += 5;
    this.cornerButtons[1][0] -= 5;
    this.cornerButtons[0][1] -= 5;
    this.cornerButtons[1][1] -= 5;

    // 存档菜单区域
    int y = this.saveMenuY,
        h = ScreenBase.font.getHeight() + 1;
    this.saveSlotButtons = new short[2][];
    this.saveSlotButtons[0] = measureText(this.saveMenuX, y, this.saveTexts[0], 3);
    this.saveSlotButtons[1] = measureText(this.saveMenuX, y + h, this.saveTexts[1], 3);

    // 声音设置区域
    y = this.settingsY;
    this.soundButtons = new short[2][];
    // Same offsets (45 and 72) as the ON and OFF labels in drawOptionsMenu.
    this.soundButtons[0] = measureText(this.settingsX + 45, y, this.labels[LABEL_ON], 3);
    this.soundButtons[1] = measureText(this.settingsX + 72, y, this.labels[LABEL_OFF], 3);

    // 暂停菜单区域
    i = this.pauseMenuItems.length;
    short w = this.pauseMenuSpacing;
    int y1 = this.pauseMenuY;
    this.pauseMenuButtons = new short[i][];
    for (int i1 = 0; i1 < i; i1++, y1 += w)
      this.pauseMenuButtons[i1] = measureText(this.pauseMenuX, y1, this.pauseMenuItems[i1], 3);

    // 开始按钮和主菜单区域
    this.startButtons = new short[1][];
    this.startButtons[0] = measureText(ScreenBase.centerX, this.bottomTextY, this.labels[LABEL_NEXT], 17);
    i = this.mainMenuItems.length;
    w = this.mainMenuSpacing;
    y1 = this.mainMenuY;
    this.mainMenuButtons = new short[i][];
    for (int i1 = 0; i1 < i; i1++, y1 += w)
      this.mainMenuButtons[i1] = measureText(this.mainMenuX, y1, this.mainMenuItems[i1], 3);
  }

  final void loadSharedSprites() {
    this.loadStep++;
    byte types[] = this.store.readBytes(this.resourceIndex++);
    int n = types.length;

    this.effectSprites = new SpriteSheet[n];
    for (int i = 0; i < n; i++) {
      if (types[i] != 0) {
        this.effectSprites[i] = new SpriteSheet(this.store, this.resourceIndex);
        this.resourceIndex += 5;
      }
    }

    for (int i = 0; i < n; i++) {
      // Types: 0 has no sheet, 100 a sheet without image, 101 reads its own image, a negative
      // value shares effect sheet -type, and other values share the character sheet at that index.
      switch (types[i]) {
        case 0: case 100: break;
        case 101: this.effectSprites[i].setImage(this.store.readImage(this.resourceIndex++));
          break;
        default: if (types[i] < 0) {
            this.effectSprites[i].shareImage(this.effectSprites[-types[i]]);
            break;
          }
          this.effectSprites[i].shareImage(this.sprites[types[i]]);
          break;
      }
    }

    this.collisionData = this.store.readByteRows(this.resourceIndex++);
    this.effectTables = this.store.readByteRows(this.resourceIndex++);
    this.digitFonts = this.store.readByteRows(this.resourceIndex++);

    try {
      this.background = Image.createImage("/shouping.png");
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    // Before this, each glyph field holds its index into digitFonts[0]; afterwards it holds the
    // char that drawDigits turns back into that frame, e.g. frame 20 with a font whose '0' frame
    // is 10 gives char 58, and 58 + 10 - 48 = 20, so this must run only once.
    this.dateSeparator = (char)('0' + this.digitFonts[0][this.dateSeparator] - this.digitFonts[this.digitFontHud][0]);
    this.timeSeparator = (char)('0' + this.digitFonts[0][this.timeSeparator] - this.digitFonts[this.digitFontHud][0]);
    this.glyphRight = (char)('0' + this.digitFonts[0][this.glyphRight] - this.digitFonts[this.digitFontMedium][0]);
    this.glyphRightAlt = (char)('0' + this.digitFonts[0][this.glyphRightAlt] - this.digitFonts[this.digitFontLarge][0]);
    this.glyphMid = (char)('0' + this.digitFonts[0][this.glyphMid] - this.digitFonts[this.digitFontMedium][0]);
    this.glyphLeft = (char)('0' + this.digitFonts[0][this.glyphLeft] - this.digitFonts[this.digitFontMedium][0]);
    this.glyphLeftAlt = (char)('0' + this.digitFonts[0][this.glyphLeftAlt] - this.digitFonts[this.digitFontLarge][0]);

    // The glyph table is dropped once converted; glyph sets 0 and 3 then store {left, font, right}
    // for the medium and large fonts.
    this.digitFonts[0] = null;
    char first[] = GameObject.glyphSets[0];
    first[0] = this.glyphLeft;
    first[1] = (char)this.digitFontMedium;
    first[2] = this.glyphRight;
    char second[] = GameObject.glyphSets[3];
    second[0] = this.glyphLeftAlt;
    second[1] = (char)this.digitFontLarge;
    second[2] = this.glyphRightAlt;
  }

  final void loadGameData() {
    short s[];
    int offset = 0;
    this.store = new RecordStore();
    this.store.open("/s");
    s = this.store.readShorts(0);
    offset++;
    offset++;
    // Stage 1 is the lowest start stage.
    if (this.nextStage < 1) this.nextStage = 1;
    currentStage = this.nextStage;

    // Entries 0 to 2 are read but not used.
    offset++;
    // Config values in order; most positions are offsets from the screen centre and bottomTextY
    // counts up from the bottom edge.
    applyDisplayConfig(s[offset++], s[offset++]);
    this.frameInterval = s[offset++];
    this.mainMenuRow = s[offset++];
    this.mainMenuX = ScreenBase.centerX + s[offset++];
    this.mainMenuY = ScreenBase.centerY + s[offset++];
    this.mainMenuSpacing = s[offset++];
    this.mainMenuCount = s[offset++];
    // The counts are fixed to the lengths of the item arrays.
    this.mainMenuCount = 8;
    this.settingsRow = s[offset++];
    this.settingsX = ScreenBase.centerX + s[offset++];
    this.settingsY = ScreenBase.centerY + s[offset++];
    this.settingsWidth = s[offset++];
    this.settingsHeight = s[offset++];
    this.pauseMenuRow = s[offset++];
    this.pauseMenuX = ScreenBase.centerX + s[offset++];
    this.pauseMenuY = ScreenBase.centerY + s[offset++];
    this.pauseMenuSpacing = s[offset++];
    this.pauseMenuCount = s[offset++];
    this.pauseMenuCount = 4;
    this.menuOption = s[offset++];
    this.bottomTextY = ScreenBase.screenHeight - s[offset++];
    this.textX = ScreenBase.centerX + s[offset++];
    this.textY = ScreenBase.centerY + s[offset++];
    this.textWidth = s[offset++];
    this.textHeight = s[offset++];
    this.saveMenuX = ScreenBase.centerX + s[offset++];
    this.saveMenuY = ScreenBase.centerY + s[offset++];
    this.recordX = ScreenBase.centerX + s[offset++];
    this.recordY = ScreenBase.centerY + s[offset++];
    loadRecords();
    GameObject.game = this;
    this.store.open(this.logoPath);
    this.background = this.store.readImage(0);
    // Image 0 is the first logo; a loadStep of -1 makes updateIntro read image 1 next.
    this.resourceIndex = 1;
    this.loadStep = -1;
  }

  private void loadSplashImage() {
    if (this.background != null) return;
    try {
      this.background = Image.createImage("/shouping.png");
    } catch (IOException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * 加载当前关卡的所有资源。
   * 此方法由LoadingTask 在后台线程中执行。
   */
  final void loadLevel() {
    this.loadProgress = 0;
    this.loadTotal = 22 + this.spriteStates.length;
    // Pixels per step in 8-bit fixed point over a total rounded down to a multiple of 4, e.g.
    // width 240 and total 42 give 240 / 40 = 6, stored as 1536.
    this.loadBarStep = ScreenBase.screenWidth / (this.loadTotal / 4 * 4) << 8;

    if (this.hudSprites == null) {
      this.store.open("/ui");
      int p = 0;
      this.hudSprites = new SpriteSheet(this.store, p);
      p += 5;
      this.loadProgress++;
      this.hudSprites.setImage(this.store.readImage(p++));
      this.loadProgress++;
      this.hudImage = this.store.readImage(p++);
      this.loadProgress++;
      this.hudLayout = this.store.readShortRows(p++);
      readLayout(this.hudLayout[3]);
      this.hudLayout[3] = null;
      // Negative bar y values are offsets from the screen bottom.
      if (this.hudLayout[BAR_PLAYER][1] < 0) this.hudLayout[BAR_PLAYER][1] += ScreenBase.screenHeight;
      if (this.hudLayout[BAR_POWER][1] < 0) this.hudLayout[BAR_POWER][1] += ScreenBase.screenHeight;
      if (this.hudLayout[BAR_ENEMY][1] < 0) this.hudLayout[BAR_ENEMY][1] += ScreenBase.screenHeight;
      this.loadProgress++;
      this.qteHud = new SpriteSheet(this.store, p);
      this.loadProgress++;
      p += 5;
      this.qteHud.setImage(this.store.readImage(p++));

      // 触摸按钮的坐标偏移：偶数项相对屏幕中心 x，奇数项相对屏幕底边
      int k = this.hudLayout[6].length;
      // Stops at index 2 so [0] and [1] stay unchanged; [0] picks the qteHud action whose frames
      // give the button boxes.
      while (--k >= 2)
        this.hudLayout[6][k] += ((k & 1) == 0 ? ScreenBase.centerX : ScreenBase.screenHeight);

      byte frames[] = this.qteHud.actions[this.hudLayout[6][0]];
      int i = frames.length;
      this.touchButtons = new short[i][4];
      while (--i >= 0) {
        int box = frames[i] << 3;
        // Buttons 0 to 3 use offset pair (2, 3), button 4 pair (4, 5) and the rest pair (6, 7);
        // each button copies the first four of its frame's eight frameBoxes values and adds the
        // offset.
        short dx = this.hudLayout[6][i < 4 ? 2 : (i < 5 ? 4 : 6)];
        short dy = this.hudLayout[6][i < 4 ? 3 : (i < 5 ? 5 : 7)];
        for (int j = 0; j < 4; j++) {
          this.touchButtons[i][j] = this.qteHud.frameBoxes[box + j];
          this.touchButtons[i][j] += ((j & 1) == 0 ? dx : dy);
        }
      }
      this.loadProgress++;
    } else this.loadProgress += 6;
    resetPower(false);
    this.enemyBarTime = 0;
    this.comboFrame = -1;
    this.scorePopups = new int[this.popupCapacity];
    this.messageAnim = 0;
    this.messageShown = false;
    this.aliases.removeAllElements();
    this.scriptPaused = false;

    // 加载关卡文件
    this.store.open("/gm" + currentStage);
    int i = 0;
    short s[] = this.store.readShorts(i++);
    this.loadProgress++;
    // Header values: [0]-[2] and [6] scene bounds, [3] and [7] layer setup flags, [4] and [8] map
    // images, [5] and [9] layer types, [10] and [11] far scroll, [12] next stage.
    if (this.scene != null) this.scene.layerType = (byte)s[5];
    else this.scene = new SceneState(s[5]);
    this.scene.setup(s[3] > 0, ScreenBase.viewWidth, ScreenBase.viewHeight);
    this.loadProgress++;
    if (this.backScene != null) {
      // A level without a far layer tears down the one left from the previous level.
      if (s[7] == 0) {
        this.backScene.setup(true, 0, 0);
        this.backScene.clearTiles();
        this.backScene.layers = null;
        this.backScene = null;
      } else this.backScene.layerType = (byte)s[9];
    } else if (s[7] != 0) this.backScene = new SceneState(s[9]);
    if (this.backScene != null) this.backScene.setup(s[7] > 0, ScreenBase.viewWidth, ScreenBase.viewHeight);
    this.loadProgress++;
    this.scene.setTileData(this.store.readByteRows(i++));
    this.scene.setBounds(s[0], s[1], s[2], s[6]);
    this.loadProgress++;
    if (this.backScene != null) {
      this.backScene.setTileData(this.store.readByteRows(i++));
      this.backScrollX = s[10];
      this.backScrollY = s[11];
    }
    this.loadProgress++;
    this.scene.setAreas(this.store.readShorts(i++));
    this.loadProgress++;

    byte sceneData[] = this.store.readBytes(i++);
    this.loadProgress++;
    this.sceneTables = this.store.readByteRows(i++);
    this.loadProgress++;
    this.scripts = this.store.readByteRows(i++);
    this.loadProgress++;
    this.messages = this.store.readStrings(i++);
    this.loadProgress++;

    this.store.open("/map");
    String name = "" + s[4];
    // Compares references, so an equal name built by concatenation still reloads the map image.
    if (this.scene.mapName != name) this.scene.setMapImage(this.store.readImage(s[4] - 1), name);
    this.loadProgress++;
    String backName = "" + s[8];
    if (this.backScene != null && this.backScene.mapName != backName) this.backScene.setMapImage(this.store.readImage(s[8] - 1), backName);
    this.nextStage = s[12];
    this.loadProgress++;

    this.rawTable = readDataByte(TABLE_RAW, 0);
    this.reactTable = readDataByte(TABLE_REACT, 0);
    this.hitTable = readDataByte(TABLE_HIT, 0);
    this.lookupTable = readDataByte(TABLE_LOOKUP, 0);
    this.statsTable = readDataByte(TABLE_STATS, 0);

    // 每个对象记录 8 字节，另留 20 个空槽供运行时生成对象
    int recordSize = 8;
    int spare = 20;
    // Objects are 8-byte records, and the arrays get 20 extra slots for runtime spawns while
    // objectCount counts only the loaded ones.
    this.objectCount = sceneData.length / recordSize + spare;
    System.out.println(" _sceneData.length=======" + sceneData.length);
    this.objects = new GameObject[this.objectCount];
    this.visibleIndices = new int[this.objectCount];
    this.sortKeys = new int[this.objectCount];
    this.sortOrder = new short[this.objectCount];
    this.objectCount -= spare;
    this.foregroundCount = 0;
    this.backgroundCount = 0;
    GameObject.cache = null;

    short k = 0;
    short m = 0;
    while (k < this.objectCount) {
      GameObject obj = new GameObject(sceneData, m, k);
      // Marks each used template's sheet as needed unless its state is already 3.
      if (this.spriteStates[obj.templateId] != 3) this.spriteStates[obj.templateId] |= RES_PENDING_FLAG;
      if (obj.type == 512) this.foregroundCount++;
      else if (obj.type == 8192) this.backgroundCount++;
      this.objects[k] = obj;
      k++;
      m += recordSize;
    }

    if (this.foregroundCount > 0) {
      this.foregroundObjects = new GameObject[this.foregroundCount];
      this.foregroundCount = 0;
    }
    if (this.backgroundCount > 0) {
      this.backgroundObjects = new GameObject[this.backgroundCount];
      this.backgroundCount = 0;
    }
    // Foreground and background objects move to their own arrays and leave null slots in objects,
    // which allocSlot can reuse.
    for (int j = 0; j < this.objectCount; j++) {
      if (this.objects[j].type == 512) {
        this.foregroundObjects[this.foregroundCount++] = this.objects[j];
      } else {
        if (this.objects[j].type != 8192) continue;
        this.backgroundObjects[this.backgroundCount++] = this.objects[j];
      }
      this.objects[j] = null;
    }
    this.cameraTarget = this.playerSlot;
    GameObject.focusIndex = -1;
    this.scene.follow(true, this.objects[this.cameraTarget]);
    this.scene.reset();
    if (this.backScene != null) this.backScene.reset();
    this.loadProgress++;

    // 释放本关不用的角色图片，再加载本关需要的
    int length = this.spriteStates.length;
    for (int j = 0; j < length; j++) {
      // State 2 marks a sheet whose image is loaded; it drops back to 1 before the new level's
      // images are read.
      if (this.spriteStates[j] == 2) {
        this.spriteStates[j] = 1;
        this.sprites[j].setImage(null);
      }
    }
    System.gc();
    this.store.open("/xp");
    int j = 0;
    while (j < length) {
      // Sheets marked pending lose the mark, and those in state 1 read their image by sheet index
      // and become state 2.
      if (this.spriteStates[j] > RES_PENDING_FLAG) {
        this.spriteStates[j] -= RES_PENDING_FLAG;
        if (this.spriteStates[j] == 1) {
          this.sprites[j].setImage(this.store.readImage(j));
          this.spriteStates[j] = 2;
        }
      }
      j++;
      this.loadProgress++;
    }
    this.store.close();
    // The level's main script is row 0 of its script rows.
    if (this.script == null) this.script = new ScriptReader(this.scripts[0]);
    else this.script.load(this.scripts[0]);
    this.loadProgress++;
  }

  private void loadQteResult(int i) {
    this.store.open("/qte");
    this.qteResult = new SpriteSheet(this.store, 0);
    this.qteResult.setImage(this.store.readImage(5 + i));
    this.store.close();
  }

  /**
   * 绘制条状擦除转场效果。
   */
  private void drawWipe() {
    // Paused while a background load runs, so each strip cycle finishes only after its stage is
    // loaded.
    if (this.loading) return;
    ScreenBase.graphics.setColor(0);
    // Strips are centred every 11 pixels from x 5; each clip shows the background through a black
    // strip of wipeWidth pixels.
    for (int i = 5; i < ScreenBase.screenWidth + 11 && this.wipeWidth > 0; i += 11) {
      ScreenBase.setupGraphics();
      ScreenBase.graphics.clipRect(i - this.wipeWidth / 2, 0, this.wipeWidth, ScreenBase.screenHeight);
      ScreenBase.graphics.fillRect(i - this.wipeWidth / 2, 0, this.wipeWidth, ScreenBase.screenHeight);
      ScreenBase.graphics.drawImage(this.background, ScreenBase.centerX, ScreenBase.centerY, 3);
    }
    // From -1 the width reaches 15 after eight frames, and from -11 after thirteen; past 13 the
    // wipe either starts the next load stage or ends startup once loadStep passes 7.
    if ((this.wipeWidth += 2) > 13) {
      if (this.loadStep > 7) {
        changeScreen(262144);
        Navigator.navigate(0, -1);
      } else {
        this.wipeWidth = -11;
        this.background = null;
        startLoading(this.loadStep);
      }
    }
  }

  private void drawPressAnyKey() {
    drawSceneBackground();
    drawShadowText(this.titles[TITLE_PRESS_KEY], ScreenBase.centerX, this.bottomTextY, 0xFFFFFF, 0, 17);
    // Any key goes to the main menu.
    if (ScreenBase.pressedKeys != 0) {
      changeScreen(128);
      Navigator.navigate(0, -1);
    }
  }

  private void drawSoundQuestion() {
    drawSceneBackground();
    drawShadowText(this.titles[TITLE_SOUND], ScreenBase.centerX, this.bottomTextY, 0xFFFFFF, 0, 17);
    drawSoftKeys(LABEL_ON, LABEL_OFF);
    // 98304 is 32768 | 65536, either soft key; the 32768 key, which also matches the left corner
    // region labelled ON, turns sound on.
    if (ScreenBase.isKeyPressed(98304)) {
      ScreenBase.soundOn = ScreenBase.isKeyPressed(32768);
      changeScreen(262144);
    }
  }

  private void drawSaveMenu() {
    if (ScreenBase.isKeyPressed(3332)) {
      // With two items, up and down both flip between 0 and 1.
      this.saveChoice = (this.saveChoice + 1) & 1;
    } else if (ScreenBase.isKeyPressed(65536)) {
      changeScreen(128);
    } else if (ScreenBase.isKeyPressed(49184)) {
      // Choice 0 starts over and discards the loaded progress; choice 1 keeps what loadSaveState
      // read.
      if (this.saveChoice == 0) {
        this.nextStage = 1;
        scoreDigits = new char[] {'0'};
        this.savedSkill = -1;
      }
      changeScreen(16384);
    }
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    int tx = this.saveMenuX, ty = this.saveMenuY,
        fontHeight = ScreenBase.font.getHeight() + 1,
        color1 = (this.saveChoice == 0) ? 0xFFFFFF : 8947848,  // 选中时白色
        color2 = (this.saveChoice == 1) ? 0xFFFFFF : 8947848;  // 选中时白色
    this.cursorSprite.drawFrame(tx, (this.saveChoice == 0) ? ty : ty + fontHeight, 1, false, false);
    drawShadowText(this.saveTexts[0], tx, ty, color1, 0, 3);
    drawShadowText(this.saveTexts[1], tx, ty += fontHeight, color2, 0, 3);
    drawShadowText(this.saveTexts[2], tx, ty += (fontHeight - 3), color2, 0, 20);
    drawNumber(tx + ScreenBase.graphics.getFont().stringWidth(this.saveTexts[2]), ty + 3, this.nextStage,
        this.digitFontHud, -1, 20);
    drawShadowText(this.saveTexts[3], tx, ty += fontHeight, color2, 0, 20);
    drawDigits(tx + ScreenBase.graphics.getFont().stringWidth(this.saveTexts[3]), ty + 3,
        scoreDigits, this.digitFontHud, -1, 20);
    drawShadowText(this.saveTexts[4], tx, ty += fontHeight, color2, 0, 20);
    tx += ScreenBase.graphics.getFont().stringWidth(this.saveTexts[4]);
    drawDigits(tx, ty + 3, this.dateChars, this.digitFontHud, -1, 20);
    // The time row starts where the date ended, using one pixel less than the glyph width per
    // char.
    tx += this.dateChars.length * (this.digitFonts[this.digitFontHud][1] - 1);
    drawDigits(tx, ty += fontHeight, this.timeChars, this.digitFontHud, -1, 24);
    drawShadowText(this.labels[LABEL_START], 2, ScreenBase.screenHeight - 2, 0xFFFFFF, 0, 36);
    drawShadowText(this.labels[LABEL_BACK], ScreenBase.screenWidth - 2, ScreenBase.screenHeight - 2,
        0xFFFFFF, 0, 40);
  }

  private void drawQuitDialog() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    drawShadowText("确认退出", ScreenBase.centerX, ScreenBase.centerY, 0xFFFFFF, 0, 17);
    drawSoftKeys(LABEL_NO, LABEL_YES);
    // 32768 goes back to the screen before the dialog, and 65536 confirms.
    if (ScreenBase.isKeyPressed(32768)) changeScreen(this.prevScreen);
    else if (ScreenBase.isKeyPressed(65536)) changeScreen(28);
  }

  private void drawContinueDialog() {
    // Fixed 240 by 320 layout.
    fillArea(0, 0, 240, 320);
    drawShadowText("按中心键继续", 240 / 2, 320 / 2, 0xFFFFFF, 0, 17);
    // Resuming clears exitRequested, which hideNotify set.
    if (ScreenBase.isKeyPressed(49184)) {
      changeScreen(this.prevScreen);
      ScreenBase.exitRequested = false;
      if (this.screenState == 128) Navigator.navigate(0, -1);
      else Navigator.navigate(1, -1);
    }
  }

  private void updateGameplay() {
    // Play is frozen after hideNotify until the continue dialog clears the flag.
    if (ScreenBase.exitRequested) return;
    if (ScreenBase.isKeyPressed(32768)) {
      changeScreen(512);
      return;
    }

    runScript();
    // The script may have left the play screen, e.g. at a scene end, so the rest of the frame is
    // skipped.
    if (this.screenState != 256) return;
    this.tick++;

    if (GameObject.superMoveActive) {
      // 全屏闪烁，只更新和绘制主角
      ScreenBase.clearScreen((this.tick / this.flashPeriod & 1) == 0 ? 0 : -1);
      this.objects[this.playerSlot].update();
      this.objects[this.playerSlot].draw(this.scene.scrollX, this.scene.scrollY);
    } else {
      // Skipped during dialogs so sortObjectsByDepth can reuse the stored order.
      if (!this.messageShown) refreshObjectList();  // 更新可见对象列表
      updateObjects();

      this.scene.follow(false, objects[this.cameraTarget]);
      if (this.backScene != null) {
        // 远景层卷动，超出宽度时循环
        this.backScene.scrollX += this.backScrollX + this.scene.scrollDelta;
        // The far layer wraps by wrapWidth once it scrolls past it to the left.
        if (this.backScene.scrollX < -this.backScene.wrapWidth) this.backScene.scrollX += this.backScene.wrapWidth;
        this.backScene.update();
        updateBackground();
      }
      this.scene.update();
      updateForeground();
      sortObjectsByDepth();
    }
    renderGame();
  }

  private void drawLoading() {
    // Progress 0 starts load stage 13; startLoading ignores repeated calls while it runs.
    if (this.loadProgress == 0) startLoading(13);
    else if (this.loadProgress > this.loadTotal) {
      System.gc();
      changeScreen(256);
      this.inGame = true;
      Navigator.navigate(1, -1);
    } else if (!this.loading) this.loadProgress++;
    int barWidth = this.loadProgress * this.loadBarStep >> 8,
        y = ScreenBase.screenHeight - 17;
    ScreenBase.clearScreen(0);
    ScreenBase.graphics.setColor(2125604);
    ScreenBase.graphics.drawLine(0, y, barWidth, y);
    ScreenBase.graphics.drawLine(0, y + 1, barWidth, y + 1);
  }

  /**
   * 开场图片序列。
   * loadStep 为负时读取下一张图片，显示一段时间后转为负值以读取下一张；
   * 超过 3 张后进入擦除转场。
   */
  private void updateIntro() {
    // Steps the intro image shows: -1 reads image 1 and becomes 2, then -2 reads image 2 and
    // becomes 3, then -3 reads image 3 and becomes 4, which starts the wipe; each image stays more
    // than 10 ms.
    if (this.loading) return;
    if (this.loadStep < 0) {
      this.introTime = System.currentTimeMillis();
      ScreenBase.setupGraphics();
      ScreenBase.clearScreen(0);
      this.background = null;
      this.loadStep = 1 - this.loadStep;
      this.background = this.store.readImage(this.resourceIndex++);
    }
    if (System.currentTimeMillis() - this.introTime > 10L) {
      if (this.loadStep > 3) {
        changeScreen(65536);
      } else this.loadStep = -this.loadStep;
    }
  }

  private void updateMainMenu() {
    drawSceneBackground();
    this.mainMenuIndex += drawMenu(this.mainMenuItems, this.mainMenuRow, this.mainMenuX, this.mainMenuY, this.mainMenuSpacing, this.mainMenuIndex);

    // 超出范围时循环
    if (this.mainMenuIndex < 0) this.mainMenuIndex = this.mainMenuCount - 1;
    else if (this.mainMenuIndex >= this.mainMenuCount)
      this.mainMenuIndex = 0;
  }

  private void drawOptionsMenu() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);

    // 绘制游戏设置标题
    this.cursorSprite.drawFrame(this.settingsX, this.settingsY, 1, false, false);
    drawOutlinedText(this.titles[TITLE_SETTINGS], this.settingsX, this.settingsY, 12610577, 14131559, 16514742, 3);

    // Runs the settings row's action at settingsIndex.
    if (ScreenBase.isKeyPressed(12368)) {
      changeScreen(this.menuActions[this.settingsRow][this.settingsIndex]);
    }

    // 声音开关，当前状态以白色显示
    drawShadowText(this.labels[LABEL_ON], this.settingsX + 45, this.settingsY, ScreenBase.soundOn ? 0xFFFFFF : 0, 15126150, 3);
    drawShadowText(this.labels[LABEL_OFF], this.settingsX + 72, this.settingsY, ScreenBase.soundOn ? 0 : 0xFFFFFF, 15126150, 3);

    drawSoftKeys(-1, LABEL_BACK);

    if (ScreenBase.isKeyPressed(65536)) {
      changeScreen(this.lastScreen);
    }
  }

  private void updatePauseMenu() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    this.pauseMenuIndex += drawMenu(this.pauseMenuItems, this.pauseMenuRow, this.pauseMenuX, this.pauseMenuY, this.pauseMenuSpacing, this.pauseMenuIndex);
    // Wraps over the four pause items.
    if (this.pauseMenuIndex < 0) this.pauseMenuIndex = this.pauseMenuCount - 1;
    else if (this.pauseMenuIndex >= this.pauseMenuCount) this.pauseMenuIndex = 0;
  }

  private void drawRecordScreen() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    ScreenBase.graphics.setColor(16711680);
    // With no stored best score, only the empty-record text is shown.
    if (this.bestScore > 0) {
      int nextLine,
          x = this.recordX,
          y = this.recordY;
      nextLine = ScreenBase.graphics.getFont().getHeight() + 1;
      drawShadowText(this.recordTexts[0], x, y, 0xFFFFFF, 0, 24);
      drawNumber(x, y + 3, this.bestScore, this.digitFontHud, -1, 20);
      drawShadowText(this.recordTexts[1], x, y += nextLine, 0xFFFFFF, 0, 24);
      drawDigits(x, y + 3, this.dateChars, this.digitFontHud, -1, 20);
      drawDigits(x + this.dateChars.length * (this.digitFonts[this.digitFontHud][1] - 1), y += nextLine,
          this.timeChars, this.digitFontHud, -1, 24);
      drawShadowText(this.recordTexts[2], x, y += nextLine, 0xFFFFFF, 0, 24);
      drawNumber(x, y + 3, this.bestStage, this.digitFontHud, -1, 20);
    } else drawShadowText(this.recordTexts[3], ScreenBase.centerX, ScreenBase.centerY, 0xFFFFFF, 0, 17);
    drawSoftKeys(-1, LABEL_BACK);
    if (ScreenBase.isKeyPressed(65536)) changeScreen(128);
  }

  private void drawHelpScreen() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    this.helpText.paint(ScreenBase.graphics, this.textX, this.textY, 0, -1);
    drawSoftKeys(-1, LABEL_BACK);
    // Held keys scroll 5 pixels per frame, upward for 1024.
    if (ScreenBase.isKeyHeld(3332)) {
      this.helpText.scroll(ScreenBase.isKeyHeld(1024) ? -5 : 5);
    } else if (ScreenBase.isKeyHeld(65536))
      changeScreen(this.lastScreen);
  }

  private void drawInfoScreen() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    this.aboutText.paint(ScreenBase.graphics, this.textX, this.textY, 0, -1);
    drawSoftKeys(-1, LABEL_BACK);
    // Same scrolling as the help screen.
    if (ScreenBase.isKeyHeld(3332)) {
      this.aboutText.scroll(ScreenBase.isKeyHeld(1024) ? -5 : 5);
    } else if (ScreenBase.isKeyHeld(65536))
      changeScreen(this.lastScreen);
  }

  private void loadRecords() {
    ByteArrayInputStream bais;
    DataInputStream dis;
    // 13 bytes: stage byte, score int and time long, in the order storeRecords writes them.
    byte data[] = new byte[13];
    if (RecordStore.transfer("sclms", 1, data, true)) {
      try {
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        this.bestStage = dis.readByte();
        this.bestScore = dis.readInt();
        this.bestTime = dis.readLong();
        dis.close();
        bais.close();
        return;
      } catch (Exception ignore) {}
    }
    // A missing or unreadable record means no best score.
    this.bestStage = 0;
    this.bestScore = 0;
    this.bestTime = 0;
  }

  private boolean loadSaveState() {
    ByteArrayInputStream bais;
    DataInputStream dis;
    // 14 bytes: stage byte, score int, skill byte and time long.
    byte data[] = new byte[14];
    // 检查是否有保存数据
    if (RecordStore.transfer("sclm", 1, data, true)) {
      try {
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        this.nextStage = dis.readByte();
        scoreDigits = Integer.toString(dis.readInt()).toCharArray();
        this.savedSkill = dis.readByte();
        this.saveTime = dis.readLong();
        formatTimestamp(this.saveTime);
        dis.close();
        bais.close();
        // Succeeds only with a stage above 0.
        if (this.nextStage > 0) return true;
      } catch (Exception ignore) {}
    }
    // 没有有效存档时写回并重置
    RecordStore.transfer("sclm", 1, data, false);
    this.nextStage = 1;
    scoreDigits = new char[] {'0'};
    this.savedSkill = -1;
    return false;
  }

  private void storeRecords() {
    // The score digits are parsed back to an int for saving.
    int score = Integer.parseInt(String.valueOf(scoreDigits));  // 当前分数
    // 记录当前主角的必杀技
    int code = this.objects == null || this.objects[this.playerSlot] == null ? -1 : this.objects[this.playerSlot].skill;
    // The player's skill is saved as the state found by getStatValue, or -1 when there is no
    // player or skill.
    if (code > 0) this.savedSkill = (byte)getStatValue(code);
    else this.savedSkill = -1;
    this.saveTime = System.currentTimeMillis();  // 存档时间

    try {
      ByteArrayOutputStream baos;
      DataOutputStream dos;
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeByte(this.nextStage);  // 下一关
      dos.writeInt(score);
      dos.writeByte(this.savedSkill);
      dos.writeLong(this.saveTime);  // 时间戳
      byte data[] = baos.toByteArray();
      dos.close();
      baos.close();
      RecordStore.transfer("sclm", 1, data, false);
    } catch (Exception exception) {}
    // The best record is replaced only by a strictly higher score, and takes the current stage and
    // save time.
    if (score > this.bestScore) {  // 当前分数 > 历史最高分
      this.bestScore = score;
      this.bestStage = currentStage;
      this.bestTime = this.saveTime;
      try {
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeByte(this.bestStage);
        dos.writeInt(this.bestScore);
        dos.writeLong(this.bestTime);
        // 更新历史最高分数据
        byte data[] = baos.toByteArray();
        dos.close();
        baos.close();
        RecordStore.transfer("sclms", 1, data, false);
      } catch (Exception ignore) {}
    }
  }

  /**
   * 启动后台数据加载线程。
   * 同时只能有一个加载线程运行，如果加载已进行则忽略此请求。
   */
  private void startLoading(int stage) {
    // One load at a time; the flag is set before the task starts so repeat calls from the same
    // frame are ignored.
    if (this.loading) return;
    this.loading = true;
    this.loadStage = stage;
    new LoadingTask(this).start();
  }

  private void updateObjects() {
    // A paused script with an open dialog freezes all objects; without a dialog they get
    // updatePaused.
    if (this.scriptPaused) {
      if (this.messageShown) return;
      for (int i = 0; i < this.visibleCount; i++) this.objects[this.visibleIndices[i]].updatePaused();
    } else for (int i = 0; i < this.visibleCount; i++) this.objects[this.visibleIndices[i]].update();
  }

  /**
   * 脚本指令：设置对象的标志位和朝向。
   */
  private void setObjectFlags() {
    GameObject sp = getObject(this.script.readByte());
    // All four operands are read before the null check so the script stays aligned.
    byte v = this.script.readByte();
    boolean b = this.script.readByte() > 0;
    byte x = this.script.readByte();
    if (sp == null) return;
    // Bit 0 to 31 selects one flag and 32 passes mask 0; the last operand's sign sets facing and 0
    // leaves it.
    if (v >= 0 && v <= 32) sp.setFlag(v == 32 ? 0 : 1 << v, b);
    if (x != 0) sp.face(x > 0);
  }

  private void clearLoadingState() {
    // Zero progress makes drawLoading start a new load on its next frame.
    this.background = null;
    this.loadProgress = 0;
    this.loadTotal = 0;
    this.loadBarStep = 0;
  }

  /**
   * Year, month and day, then hour and minute, without zero padding, e.g. 9:05 gives "9",
   * separator, "5"; separators are the glyph chars from loadSharedSprites.
   */
  private void formatTimestamp(long milliseconds) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(milliseconds));
    StringBuffer timestamp = new StringBuffer();
    timestamp.append(calendar.get(Calendar.YEAR));
    timestamp.append(this.dateSeparator);
    timestamp.append(calendar.get(Calendar.MONTH) + 1);
    timestamp.append(this.dateSeparator);
    timestamp.append(calendar.get(Calendar.DAY_OF_MONTH));
    this.dateChars = timestamp.toString().toCharArray();
    timestamp.delete(0, timestamp.length());
    timestamp.append(calendar.get(Calendar.HOUR_OF_DAY));
    timestamp.append(this.timeSeparator);
    timestamp.append(calendar.get(Calendar.MINUTE));
    this.timeChars = timestamp.toString().toCharArray();
    timestamp.delete(0, timestamp.length());
  }

  /**
   * 读取界面布局参数。
   * @param section 布局数据数组，按顺序读取
   */
  private void readLayout(short[] section) {
    int i = 0;
    this.hudFrame = section[i++];
    this.enemyBarFrame = section[i++];
    this.comboBackFrame = section[i++];
    this.popupAction = section[i++];
    this.comboActionLate = section[i++];
    this.comboAction = section[i++];
    this.bossIconFirst = section[i++];
    this.bossIconSecond = section[i++];
    this.bossIconThird = section[i++];
    this.bossIconFourth = section[i++];
    this.powerThreshold = section[i++];
    this.maxPower = section[i++];
    // Values are read in a fixed order; x positions are offsets from the right edge and the skill
    // icon y from the bottom.
    this.scoreX = ScreenBase.screenWidth + section[i++];
    this.scoreY = section[i++];
    this.comboTimeout = section[i++];
    this.comboY = section[i++];
    this.comboXs = new int[section[i++]];
    for (int i1 = 0; i1 < this.comboXs.length; i1++) this.comboXs[i1] = ScreenBase.screenWidth + section[i++];
    this.popupLife = section[i++];
    this.popupX = ScreenBase.screenWidth + section[i++];
    this.popupY = section[i++];
    this.popupSpacing = section[i++];
    // Popup slots times 3, one group of {frame, value, life} each.
    this.popupCapacity = section[i++] * 3;
    this.skillIconX = ScreenBase.centerX + section[i++];
    this.skillIconY = ScreenBase.screenHeight + section[i++];
    if ((this.flashPeriod = section[i++]) == 0) this.flashPeriod = 1;
    this.messageY = section[i++];
  }

  private void addToScore(int v) {
    int score = Integer.parseInt(String.valueOf(scoreDigits)) + v;
    // The score does not go below 0.
    if (score < 0) score = 0;
    scoreDigits = String.valueOf(score).toCharArray();
  }

  /**
   * 把待变化的能量分若干步逐渐加到显示的能量条上。
   * 显示值跌破 0 时，不足部分的一半作为伤害加到主角身上。
   */
  private void applyProgressChange() {
    if (this.pendingPower == 0) return;
    // 根据剩余步数计算每步变化量
    int delta;
    // Splits the pending change over the remaining steps, e.g. 30 over 3 steps moves 10 per frame;
    // when the split rounds to 0, e.g. 2 over 5, all of it is applied at once.
    if (this.powerSteps < 2) delta = this.pendingPower;
    else {
      delta = this.pendingPower / this.powerSteps;
      if (delta == 0) delta = this.pendingPower;
    }
    this.powerShown = this.powerShown + delta;
    this.pendingPower = this.pendingPower - delta;
    this.powerSteps--;

    // 边界处理
    if (this.powerShown < 0) {
      // Going below 0 costs the player half the overshoot as damage, e.g. -8 deals 4.
      this.objects[this.playerSlot].damage(-this.powerShown >> 1);
      this.powerShown = 0;
    } else if (this.powerShown > this.maxPower) {
      this.powerShown = this.maxPower;
      this.pendingPower = 0;
      this.powerSteps = 0;
    }

    // 换算成能量条的显示长度
    int x,
        w = this.hudLayout[BAR_POWER][BAR_MAX];
    // Same scaling as updateProgressBar, with a 1-pixel minimum above 0.
    if (this.powerShown <= 0) x = 0;
    else if (this.powerShown >= this.maxPower) x = w;
    else if ((x = w * this.powerShown / this.maxPower) == 0) x = 1;

    this.hudLayout[BAR_POWER][2] = (short)x;
    layoutBar(BAR_POWER);
  }

  /**
   * 根据条的当前长度 [2] 计算各段（[8]~[13]）的裁剪偏移和宽度。
   *
   * @param index 条在布局表中的序号
   */
  private void layoutBar(int index) {
    short bar[] = this.hudLayout[index],
        real = bar[2],
        midLen = bar[BAR_MID],
        halfLen = bar[BAR_EDGE];

    // Splits the fill length over the three pieces drawn by drawPanel; e.g. edge 4, middle 20 and
    // fill 6 give a left piece of 3 at offset 0 and a right piece of 3 at offset 2 * 4 + 20 - 3 =
    // 25, the last 3 pixels of the 28-pixel source.
    if (real <= 0) {
      bar[9] = 0;
      bar[11] = 0;
      bar[BAR_LAST] = 0;
    } else if (real <= halfLen + halfLen) {
      bar[8] = 0;
      bar[9] = (short)(real >> 1);
      bar[11] = 0;
      bar[BAR_LAST] = (short)(real - bar[9]);
      bar[12] = (short)(halfLen + halfLen + midLen - bar[BAR_LAST]);
    } else if (real <= halfLen + halfLen + midLen) {
      bar[8] = 0;
      bar[9] = (short)(real - halfLen);
      bar[11] = 0;
      bar[12] = (short)(halfLen + midLen);
      bar[BAR_LAST] = halfLen;
    } else if (real <= halfLen + halfLen + midLen + midLen) {
      bar[8] = 0;
      bar[9] = (short)(real - halfLen - midLen);
      bar[11] = 0;
      bar[12] = halfLen;
      bar[BAR_LAST] = (short)(halfLen + midLen);
    } else {
      bar[8] = 0;
      bar[9] = (short)(halfLen + midLen);
      bar[10] = halfLen;
      bar[11] = (short)(real - bar[9] - bar[9]);
      bar[12] = halfLen;
      bar[BAR_LAST] = (short)(halfLen + midLen);
    }
  }

  private void refreshObjectList() {

    this.visibleCount = 0;
    this.enemiesInArea = 0;
    this.comboCount = 0;
    this.visibleEnemies = 0;
    // Scene edges plus margin in fixed point; "<<" binds looser than "-", so the margin is applied
    // before shifting.
    int left = this.scene.leftEdge() - this.scene.margin << 8;
    int right = this.scene.rightEdge() + this.scene.margin << 8;

    for (int i = 0; i < this.objectCount; i++) {
      GameObject sp = this.objects[i];
      if (sp == null) continue;
      switch (sp.type) {
        case 2:
        // Enemies count as in the area when alive and inside the range, or when marked as outside
        // their area.
        case 4: if (!sp.dead && (sp.posX >= left && sp.posX <= right || !sp.inArea)) this.enemiesInArea++;
          break;
        default:
          break;
      }
      if (sp.isVisible(this.scene.scrollX)) {
        this.visibleIndices[this.visibleCount++] = i;
        switch (sp.type) {
          case 2:
          case 4: this.visibleEnemies++;
            break;
          default:
            break;
        }
      } else if (!sp.enabled) {
        // 已失效的对象：释放并清除槽位
        if (sp.linkedSlot >= 0)
          releaseObject(sp.linkedSlot);
        sp.release();
        this.objects[i] = null;
      } else if (sp.isInRange(left, right)) {
        if (this.scriptPaused) sp.updatePaused();
        else sp.updateOffscreen();
      }
    }
    this.prevComboCount = this.comboCount;
  }

  protected void hideNotify() {
    // Runs once per hide; the flag stops play and the continue dialog clears it.
    if (ScreenBase.exitRequested) return;
    ScreenBase.exitRequested = true;
    flushFrame();
    Navigator.navigate(-1);
    changeScreen(64);
  }

  private void drawConnectDialog() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    drawShadowText("连接网络", ScreenBase.centerX, this.bottomTextY - 90, 0xFFFFFF, 0, 17);
    drawShadowText("并退出游戏？", ScreenBase.centerX, this.bottomTextY - 60, 0xFFFFFF, 0, 17);
    drawSoftKeys(LABEL_NO, LABEL_YES);
    // 32768 goes back; 65536 opens the portal and exits.
    if (ScreenBase.isKeyPressed(32768)) changeScreen(this.prevScreen);
    else if (ScreenBase.isKeyPressed(65536)) {
      TMIDlet.midlet.openPortal();
      this.exitFlag = true;
      ScreenBase.exitRequested = true;
    }
  }

  private void drawSplash() {
    // 绘制黑色背景
    ScreenBase.graphics.setColor(0, 0, 0);
    ScreenBase.graphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);

    // 上部绘制开屏图片
    ScreenBase.graphics.setClip(0, 0, ScreenBase.screenWidth, 0xAA);
    ScreenBase.graphics.drawImage(this.splashImage, ScreenBase.centerX, 0, 17);

    // 下部绘制声音询问图片
    ScreenBase.graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    ScreenBase.graphics.drawImage(this.frameImages[6], ScreenBase.screenWidth / 2, ScreenBase.screenHeight - this.frameImages[10].getHeight() - 80, 17);
    ScreenBase.graphics.drawImage(this.frameImages[10], ScreenBase.screenWidth / 2, ScreenBase.screenHeight - this.frameImages[10].getHeight(), 17);

    // 处理按键：选择是否开启声音
    if (ScreenBase.isKeyPressed(98304)) {
      ScreenBase.soundOn = ScreenBase.isKeyPressed(32768);
      Navigator.navigate(2, 1);
      changeScreen(26);
    }
  }

  /**
   * 播放开场动画，根据 introFrame 切换三处图片的帧。
   */
  public void drawIntroAnimation() {
    this.introFrame++;
    if (this.introFrame > 10000) this.introFrame = 0;
    ScreenBase.graphics.setColor(0);
    ScreenBase.graphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    ScreenBase.graphics.clipRect(0, 0, ScreenBase.screenWidth + 1, ScreenBase.screenHeight + 1);
    ScreenBase.graphics.drawImage(this.frameImages[0], ScreenBase.screenWidth >> 1, ScreenBase.screenHeight >> 1, 3);
    // Each slot starts with a fixed image; from frame 11 slot A cycles images 3 to 5 and slots B
    // (from 14) and C (from 16) follow one step ahead, e.g. frame 12 gives A 3, B 1, C 6; later
    // they settle on 6, 7 and 8.
    int frameA = 2, frameB = 1, frameC = 6;
    if (this.introFrame > 10) frameA = this.introFrame % 3 + 3;
    if (this.introFrame > 13) frameB = (frameA == 5) ? 3 : frameA + 1;
    if (this.introFrame > 15) frameC = (frameB == 5) ? 3 : frameB + 1;
    if (this.introFrame > 32) frameB = 6;
    if (this.introFrame > 40) frameA = 7;
    if (this.introFrame > 45) frameC = 8;
    ScreenBase.graphics.drawImage(this.frameImages[frameC], (ScreenBase.screenWidth >> 1) - 53, ScreenBase.screenHeight >> 1, 3);
    ScreenBase.graphics.drawImage(this.frameImages[frameB], (ScreenBase.screenWidth >> 1) - 1, ScreenBase.screenHeight >> 1, 3);
    ScreenBase.graphics.drawImage(this.frameImages[frameA], (ScreenBase.screenWidth >> 1) + 51, ScreenBase.screenHeight >> 1, 3);
    // After 60 frames the intro hands over to state 0 and drops its images.
    if (this.introFrame > 60) {
      changeScreen(0);
      this.splashImage = null;
      this.frameImages = null;
      System.gc();
    }
  }

  private void drawMoreGames() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    try {
      ScreenBase.graphics.drawImage(Image.createImage("/y5.png"), 0, 0, 0);
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    drawShadowText("更多精彩游戏", ScreenBase.centerX, ScreenBase.centerY - 30, 0xFFFFFF, 0, 17);
    drawShadowText("尽在游戏频道", ScreenBase.centerX, ScreenBase.centerY, 0xFFFFFF, 0, 17);
    drawShadowText("\nwap.games.example", ScreenBase.centerX, ScreenBase.centerY + 30, 0xFFFFFF, 0, 17);
    ScreenBase.graphics.drawString("确认", 0, ScreenBase.screenHeight - 4, 36);
    ScreenBase.graphics.drawString("退出", ScreenBase.screenWidth - 4, ScreenBase.screenHeight - 4, 40);
    // 32768 opens the portal and exits; 65536 exits directly.
    if (ScreenBase.isKeyPressed(32768)) {
      TMIDlet.midlet.openPortal();
      this.exitFlag = true;
      ScreenBase.exitRequested = true;
    } else if (ScreenBase.isKeyPressed(65536)) {
      this.exitFlag = true;
      ScreenBase.exitRequested = true;
    }
  }

  private void drawReturnDialog() {
    fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    drawShadowText("确认返回主菜单？", ScreenBase.centerX, ScreenBase.centerY, 0xFFFFFF, 0, 17);
    drawSoftKeys(LABEL_NO, LABEL_YES);
    // 32768 goes back to the pause menu; 65536 returns to the main menu.
    if (ScreenBase.isKeyPressed(32768)) changeScreen(this.prevScreen);
    else if (ScreenBase.isKeyPressed(65536)) {
      changeScreen(128);
      this.inGame = false;
    }
  }

  /**
   * 按当前画面状态绘制一帧。
   */
  protected void renderFrame() {
    switch (this.screenState) {
      case 0: updateIntro();
        break;
      case 8: drawHelpScreen();
        break;
      case 26: drawIntroAnimation();
        break;
      case 27: drawSplash();
        break;
      case 28: drawMoreGames();
        break;
      case 29: drawReturnDialog();
        break;
      case 32: drawInfoScreen();
        break;
      case 64: drawContinueDialog();
        break;
      case 128: updateMainMenu();
        break;
      case 256: updateGameplay();
        break;
      case 512: updatePauseMenu();
        // Leaving the pause menu for the main menu calls Navigator with -1; otherwise (1, -1).
        if (this.screenState == 128) {
          Navigator.navigate(-1);
          break;
        }
        Navigator.navigate(1, -1);
        break;
      case 1024: drawSoundQuestion();
        break;
      case 2048: drawQuitDialog();
        break;
      case 4096: fillArea(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        // A failed mission resets the next stage to 1.
        this.nextStage = 1;
        drawShadowText("任务失败", ScreenBase.centerX, ScreenBase.centerY, 0xFFFFFF, 0, 17);
        ScreenBase.graphics.drawString("返回", ScreenBase.screenWidth - 4, ScreenBase.screenHeight - 4, 40);
        if (ScreenBase.isKeyPressed(65536)) {
          changeScreen(128);
          this.inGame = false;
        }
        break;
      case 16384: Navigator.navigate(-1);
        drawLoading();
        break;
      case 65536: drawWipe();
        break;
      case 131072: drawConnectDialog();
        break;
      case 262144: drawPressAnyKey();
        break;
      case 524288: drawRecordScreen();
        break;
      case 1048576: drawSaveMenu();
        break;
      case 2097152: drawOptionsMenu();
        break;
      default: break;
    }
    // After a touch release, one extra frame is flushed and the flag set so it happens once per
    // release.
    if (!this.touchHeld) {
      this.touchHeld = true;
      this.flushFrame();
    }
  }

  protected void showNotify() {}
}
