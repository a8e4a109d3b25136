/*
 * Runs a stick-and-match puzzle game on a full-screen MIDP Canvas. A thread repaints every 50 ms
 * or so, and paint switches on the static gameState to draw each screen; in play it also advances
 * the game through updateGame. Key and pointer handlers change screens mostly through setState,
 * which sends new rounds through the loading state 8. Holding select raises the stick and collects
 * cells into stuckCells; on release findRun marks a run of three or more equal kinds, which
 * updateGame removes and rewards. Board and score live in static fields, so resetLevel must run
 * between rounds. RecordStore keeps the unlocked gate, the leaderboards and the save slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Gates the console trace lines printed by handleGameKey, findRun, saveGate, saveGame and
     * loadGame.
     */
    private static boolean debugLog = true;
    /**
     * Screen selector read by paint, keyPressed, keyReleased and pointerPressed. -2 makes the next
     * paint run initLayout and move to the intro state -1. 7 is play, 8 is the loading screen that
     * leads into play, 15 is the tutorial board and 17 is the pause shown when the canvas is shown
     * again after being hidden.
     */
    private static byte gameState = -2;
    /**
     * 0 is level mode, 1 mission mode and 2 endless mode. recordScore uses it as boardIndex into
     * boardTitles, and saveGame and loadGame use it as the save slot number.
     */
    private static int gameMode = 0;
    /**
     * Counts completely filled rows removed on key release. Endless mode shows chainCount + 1 as
     * its level, and spawnCells adds a cell kind when a refill happens while it is a multiple of
     * 40. resetLevel sets it back to 0.
     */
    private static int chainCount = 0;
    /**
     * Highest gate index the gate screen lets the player choose, from 0 to 3. It rises by one
     * after the third round of a stage in level mode. It is stored both in the "gate" store and at
     * the head of the "CCS_TOP" record.
     */
    private static int unlockedLevel = 0;
    /**
     * Current stage, from 0 to 3. It picks the board tile image "/back" + stage, raises the round
     * target in addScore by 10 per stage and lowers the time bonus in adjustTime by 1000 ms per
     * stage.
     */
    private static int stage = 0;
    /**
     * Written and read only for save slot 0, and set back to 0 by the full reset in resetLevel.
     */
    private static int savedStage = 0;
    /**
     * Total points of the run. resetLevel zeroes it on a full reset unless a leaderboard name is
     * being entered or mission mode is active, so mission scores add up across missions.
     */
    private static int score = 0;
    /**
     * Charges of the three skills bound to keys 1, 2 and 3. A skill takes effect only at 100 or
     * more and drops to 0 when used. Each cleared run adds 2 * (removed - 2) to every gauge still
     * below 100, so a gauge can end above 100.
     */
    private static int[] gauges = {100, 100, 100};
    /**
     * False while the slide-in countdown runs. drawGame sets it once the banner has slid back, and
     * only then does keyPressed pass play keys on to handleGameKey.
     */
    private static boolean playing = false;
    /**
     * Makes drawGame play the bomb animation at effectX, effectY until its last frame. updateGame
     * sets it after each removed run.
     */
    private static boolean showEffect = false;
    /**
     * Shared generator for dealing boards and refills. The target kind of mission 0 is rolled from
     * a separate Random.
     */
    private static Random rng = new Random();
    private static boolean levelCleared = false;
    private static boolean gameOver = false;
    /**
     * True while select is held in play. updateGame then raises the stick and picks cells each
     * frame, and keyReleased clears it. While it is true the cursor cannot move sideways.
     */
    private static boolean pressHeld = false;
    /**
     * Set by findRun when it marks a run as stuckCells[runStart .. runEnd). updateGame removes
     * that range on its next call and clears the flag. While the flag is set, findRun looks for no
     * further run.
     */
    private static boolean dropPending = false;
    /**
     * Set when rows must be added. It blocks a new shot in handleGameKey and makes spawnCells add
     * pendingRefill rows of six, after which both are cleared.
     */
    private static boolean needsRefill = false;
    /**
     * Set when the stick picked at least one cell during the current press. keyReleased runs
     * findRun and the full-row bookkeeping only after such a press.
     */
    private static boolean pendingSelect = false;
    /**
     * Asks the next updateGame to call findRun again, because three or more cells remained on the
     * stick after a removal.
     */
    private static boolean comboPending = false;
    /**
     * Board slots. Each cell's index field holds its own slot, so stick entries can be mapped back
     * to the board and nulled. Coordinates are board-relative: x runs from 0 to 150 in 30 px
     * columns, y is 0 for the bottom row, negative for rows above it and positive for cells pushed
     * below the board.
     */
    private static SkewerCell[] cells = new SkewerCell[GameResources.cellCount];
    /**
     * Stick column as an x offset on the board, in 30 px steps: 0 to 150 in play and 30 to 90 in
     * the tutorial. cursorY is the stick tip; it rests at 30 and decreases as the stick rises.
     */
    public static int cursorX = 90;
    public static int cursorY = 30;
    private static int pendingRefill = 0;
    /**
     * Number of cells on the stick, shown against maxPicks in the game screen.
     */
    private static int pickedCount = 0;
    private static int maxPicks = 7;
    /**
     * Number of distinct cell kinds dealt, from 5 to 7. Kinds are drawn from 0 to cellKinds - 1,
     * and loadCellImages loads images for exactly those kinds.
     */
    private static int cellKinds = 5;
    /**
     * Cells on the stick in pick order, element 0 being the first picked. The same SkewerCell
     * objects stay in cells until their run is removed.
     */
    private static Vector stuckCells = new Vector();
    /**
     * Picked-cell counts per board row. Rows at or above the bottom are indexed by -y / 30, and
     * the last slot counts picks from cells below the board. keyReleased treats counts of 6, read
     * from the bottom row up, as full rows to remove and refill.
     */
    private int[] rowCounts = new int[GameResources.rowCount];
    /**
     * Bounds of the run findRun marked, runStart inclusive and runEnd exclusive. runEnd is also
     * where the next findRun scan starts.
     */
    private int runEnd = 0;
    private int runStart = 0;
    /**
     * Round length in milliseconds. When the elapsed time reaches it, the round ends. The time bar
     * is scaled by barHeight / timeLimit.
     */
    private int timeLimit = 150000;
    private SpriteAnimation countdownSprite = null;
    private SpriteAnimation bombSprite = null;
    private SpriteAnimation modeSprite = null;
    private SpriteAnimation gateSprite = null;
    private SpriteAnimation roleSprite = null;
    private SpriteAnimation endSprite = null;
    /**
     * Keeps run looping. Clearing it ends the loop, after which run calls destroyApp on
     * CCS.instance.
     */
    private boolean running = true;
    /**
     * Time of the last handled paint call. paint does nothing when called again within 20 ms of
     * it.
     */
    private long lastPaintTime = 0L;
    /**
     * Shows the message box drawn at the end of paint. keyPressed ignores every key while the box
     * is up.
     */
    private boolean showMessage = false;
    private String message = "";
    private static boolean messageShown;
    private boolean dragging = false;
    private static int lastKeyCode;
    /**
     * setState stores the target state in nextState and the state it left in prevState.
     * returnState holds the last state other than 17, so resuming from the pause screen goes back
     * to where the game was hidden.
     */
    private byte nextState = -1;
    private byte prevState = -1;
    private byte returnState = -1;
    /**
     * Width in pixels of the revealed loading bar. It grows by 4 per frame, and the loading screen
     * switches to nextState once it passes 200, then restarts from 0.
     */
    private int transitionTimer = 20;
    /**
     * Tells the loading screen to prepare images and cells for nextState exactly once, based on
     * prevState.
     */
    private boolean stateChanged = false;
    /**
     * Single player shared by the intro sound and the game music. loadSound, switchSound and
     * loadMusic each replace it.
     */
    private static Player music;
    private VolumeControl volumeControl;
    /**
     * Sound setting saved by hideNotify and restored when the player resumes from state 17.
     */
    private boolean soundWasOn;
    private boolean soundOn = false;
    /**
     * Passed to VolumeControl.setLevel on every frame; that control's scale runs from 0 to 100.
     */
    private int volumeLevel = 80;
    /**
     * The first showNotify only sets this flag; every later one opens the pause state 17.
     */
    private boolean shownOnce;
    /**
     * Save slot highlighted on the continue screen, from 0 to 2. It is passed to loadGame, which
     * also makes it the gameMode.
     */
    private int slotCursor = 0;
    /**
     * Only the length of this array is used, for menu wrap-around. The title text image supplies
     * what is drawn, and keyPressed maps each menuIndex to its action.
     */
    private String[] mainMenuItems = {"开始游戏", "继续游戏", "音乐", "游戏帮助", "游戏排行", "关于游戏", "QQ游戏中心", "退出游戏"};
    /**
     * Selected main menu item, from 0 to 7. paint shifts the title text strip up by 22 px per item
     * to show it.
     */
    private int menuIndex = 0;
    private String helpText = "本游戏是一款简单的桌面游戏，是十分简单的操作游戏，仅仅只要手指的运动就可以完全的操控整个游戏了。但它又不失为一个有趣的技术游戏。它不仅可以在你工作之余带来一些乐趣，而且可以提高你的反应的能力。\n游戏操作：手机键盘界面以竖屏为主，以简单的键盘操作来实现游戏的玩法。以魔棒的穿插消掉的东西来换取积分，魔棒穿插3个以上相同的东西可以消掉，成为空的魔棒。穿插的相同的东西个数越多，得到的积分越多。穿插的东西最高的上限是7个，若多于7个则游戏失败。操作：4/6键：左右移动。5键：魔棒串宠物。右软键：返回。左软键：确定/系统菜单。1/2/3键：特殊技能。（1键作用是增加一行， 2键作用是消掉魔棒上的东西。3键作用是消掉最下列的东西。特殊键使用后，是根据串的宠物数量来恢复的。）。关卡模式：游戏结束后才进入排行，游戏没有结束直接返回，不进入;无限模式：游戏结束后才进入排行，游戏没有结束直接返回，不进入;任务模式：只有通过全关才进入排行。";
    private String aboutText = "农场大冒险(连连看版)\n开发商:\n示例工作室\n客服电话:\n01000000000\n邮箱:\n support@mail.example";
    /**
     * Three leaderboards of six entries each, in descending score order, for the level, mission
     * and endless boards listed in boardTitles. recordScore inserts into them and saveTopScores
     * persists them.
     */
    private String[] topNames1 = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
    private String[] topNames2 = {"ABC", "BCD", "CDE", "DEF", "EFG", "FGH"};
    private String[] topNames3 = {"AAB", "BBC", "CCD", "DDE", "EEF", "FFG"};
    private int[] topScores1 = {100, 70, 50, 30, 20, 10};
    private int[] topScores2 = {300, 250, 200, 150, 100, 50};
    private int[] topScores3 = {500, 400, 300, 200, 100, 50};
    /**
     * True while the player types a three-letter leaderboard name. nameBytes holds each letter as
     * an ASCII code from 65 to 90, and nameChars holds the matching one-letter strings.
     */
    private boolean enteringName = false;
    private String[] nameChars = {"A", "A", "A"};
    private byte[][] nameBytes = {{65}, {65}, {65}};
    private int nameCursor = 0;
    private String[] boardTitles = {"关卡排行", "任务排行", "无限排行"};
    private int boardIndex = 0;
    /**
     * Leaderboard row being named, or -1 when none is.
     */
    private int newEntryIndex = -1;
    private int modeIndex = 0;
    private Image modeImage;
    private int gateIndex;
    /**
     * Y positions of the locked-gate labels, drawn for gates above unlockedLevel.
     */
    private int[] gateY;
    private Image gateImage;
    private String[] missionTexts;
    /**
     * Current mission, from 0 to 4. The fifth mission is the last and leads to the win screen.
     */
    private static int missionIndex = 0;
    /**
     * Progress per mission. Row 0 holds the target kind, runs of that kind made and runs needed.
     * Row 1 holds the head start in ms taken off the timer. Rows 2 to 4 hold runs counted and runs
     * needed. resetLevel recreates the whole table on every call.
     */
    private int[][] missionCounters;
    /**
     * levelStartTime and levelEndTime bracket a mission attempt. The result screen and
     * computeMissionScore use their difference minus pausedTotal.
     */
    private long levelStartTime;
    private long levelEndTime;
    /**
     * Points granted by the last computeMissionScore, shown on the mission result screen.
     */
    private int lastScore;
    private boolean levelPassed;
    /**
     * X position of the countdown and end banner. slideDone records that the countdown banner has
     * finished sliding in.
     */
    private int slideX;
    private boolean slideDone;
    /**
     * Start of the round timer; elapsed time is now - timerStart. Time bonuses move it later,
     * resuming from a pause moves it later by the pause length, and mission 1 starts it earlier.
     */
    private long timerStart;
    private int elapsedTime;
    private int barWidth;
    private int barHeight;
    /**
     * pauseStart is stamped when play is paused. pausedTotal sums the pause lengths of a mission
     * attempt so they do not count toward its time.
     */
    private long pauseStart;
    private long pausedTotal;
    /**
     * Role animation mode: 0 idle, 1 reaction to a clear, 2 game over. tipVisible holds the idle
     * tip phase.
     */
    private int roleMode;
    private boolean tipVisible;
    private int effectX;
    private int effectY;
    private Image endEffectImage;
    private String[] optionItems;
    private int optionIndex;
    /**
     * Retries left in mission mode. Each retry from state 111 spends one, and choosing mission
     * mode sets it back to 5.
     */
    private int attemptsLeft;
    private Image menuBgImage0;
    private Image menuBgImage1;
    private Image menuBgImage2;
    private Image boardTileImage;
    private Image countdownImage;
    private Image roleImage;
    private Image bombImage;
    /**
     * Kind of the last run findRun marked. Mission 0 compares it with its target kind.
     */
    private int lastRunKind;
    /**
     * One shared timer for waitElapsed. The message box, the idle tip and the countdown all wait
     * on it, so each resets waitTimerSet when it needs a fresh start.
     */
    private boolean waitTimerSet;
    private long waitTimerStart;
    /**
     * Message box offset from (120, 145), its size, and its growth per frame.
     */
    private int bannerX;
    private int bannerY;
    private int bannerW;
    private int bannerH;
    private int bannerSpeed;
    /**
     * Sway of the leaderboard arrows, cycling from 0 to 5 on each frame.
     */
    private int arrowOffset;
    /**
     * Wrapped lines of the text on the current page screen, shared by help, about, mission info
     * and the tutorial. currentText remembers which text they came from.
     */
    private String[] wrappedText;
    private int pageIndex;
    private int pageCount;
    private String currentText;
    /**
     * Completion flags of the tutorial steps. They are checked in a fixed order that is not
     * numeric: 0 to 7, then 13, 8, 9, 14, 10, 11, 15 and finally 12.
     */
    private byte[] tutorialStep;
    /**
     * barLevel holds the time bar height at the tutorial's first run. barTarget and barCurrent
     * drive the tutorial's own time bar.
     */
    private int barLevel;
    private int barTarget;
    private int barCurrent;
    /**
     * Graphics of the current paint call, stored at its start. drawPanel draws some of its tiles
     * through it.
     */
    private static Graphics curGraphics;
    private String[] tutorialTexts;
    private Image[] panelImages;
    /**
     * Text lines per page in the tutorial panel.
     */
    private int linesPerPage;
    private boolean textVisible;
    private boolean arrowVisible;
    /**
     * Frame counter that makes the tutorial highlights and marker blink.
     */
    private int animCounter;
    private boolean inTutorial;
    /**
     * Fixed kinds for the tutorial board. Each entry is one row of six, listed from the bottom up;
     * fillCells(1) copies them.
     */
    private byte[][] tutorialCells;
    /**
     * Points of the current level-mode round, checked against the round target in addScore.
     * roundIndex is the round within a stage, from 0 to 2.
     */
    private static int roundScore = 0;
    private static int roundIndex = 0;
    /**
     * Intro flags. introSoundOn holds the sound answer, storyRunning plays the logo script,
     * logoShowing is the first logo phase and askingSound is the sound question. phaseTimer counts
     * frames within a phase.
     */
    private boolean introSoundOn;
    private boolean storyRunning;
    private boolean logoShowing;
    private boolean askingSound;
    private int phaseTimer;
    private Image logoImage;
    private Image soundAskImage;
    private Image storyBgImage;
    private Image[] logoImages;
    /**
     * Canvas size, read once by initLayout.
     */
    private static int screenW;
    private static int screenH;
    /**
     * Centre x of the three logo letter columns. initLayout recomputes them from the screen width.
     */
    private int[] columnX;
    /**
     * Vertical offsets used as the second value of each pair in storyScript. drawStoryScene also
     * compares offsets with logoSwing to choose the swing frames.
     */
    private int[] logoOffsets;
    private int[] logoSwing;
    private int logoY;
    /**
     * Value stored as the seventh entry of most script rows.
     */
    private static int scriptDelay = 40;
    private int[][] storyScript;
    /**
     * Current row of storyScript, drawn by drawStoryScene.
     */
    private static int scriptIndex = 0;
    private Image storyImage1;
    private Image storyImage2;
    /**
     * Set by initLayout for 128 px wide screens, which get a short three-image intro instead of
     * the script.
     */
    private boolean smallScreen;
    /**
     * MIME types for loadSound, indexed by its typeIndex argument.
     */
    private static String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    /**
     * Name of the sound switchSound last started, so a request for the same sound does nothing.
     */
    private static String currentSound = "";
    private Image lastImage;

    /**
     * Sets the initial values and loads the digit, arrow and button images, the leaderboards, the
     * intro sound and the unlocked gate. It then enters full-screen mode and starts the repaint
     * thread last, so every field is set before the first paint.
     */
    public GameCanvas() {
        modeImage = null;
        gateIndex = 0;
        gateY = new int[]{0, 110, 197, 278};
        gateImage = null;
        missionTexts = new String[]{"串规定的一种宠物（随机）的15串，串这种宠物时，加时间，串其他宠物不加时间。",
                "修好计时器：在时间值为130秒的情况下，通过串宠物，计时器的值变为150秒。",
                "串任意宠物四连10串，完成时间越短得分越高。",
                "串任意宠物的20串，完成时间越短得分越高。",
                "串任意宠物的五连10串，完成时间越短得分越高。"};
        missionCounters = new int[][]{{0, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
        levelStartTime = 0L;
        levelEndTime = 0L;
        lastScore = 0;
        slideDone = false;
        timerStart = 0L;
        elapsedTime = 0;
        barWidth = 6;
        barHeight = 280;
        pauseStart = 0L;
        pausedTotal = 0L;
        roleMode = 0;
        tipVisible = true;
        effectY = 0;
        optionItems = new String[]{"返回游戏", "游戏帮助", "音乐", "保存游戏", "返回菜单"};
        optionIndex = 0;
        attemptsLeft = 5;
        lastRunKind = 0;
        waitTimerSet = false;
        waitTimerStart = 0L;
        bannerY = 0;
        bannerH = 0;
        bannerSpeed = 8;
        wrappedText = null;
        pageIndex = 0;
        pageCount = 0;
        currentText = "";
        tutorialStep = new byte[17];
        tutorialTexts = new String[]{"这里是串串烧学习教程，现在我就来带领大家进入串串烧料理世界。",
                "（时间槽移动）这是时间槽，时间会不断流失，消除宠物后会增加时间槽的时间哦。时间都流光的话游戏就算失败。",
                "这个是你可以最多同时串上7个宠物。但是串到7个还没有消除宠物的话就算游戏失败",
                "串上三个或三个以上相同的宠物，就可以消除宠物了，同时会得到相应的积分与增加时间的奖励。按5键或中间键串取宠物，下面咱们试试吧。",
                "",
                "太棒了，得到了积分同时也增加了时间。",
                "下面我们来介绍如何使用技能，按1键可以增加一排宠物，试试看吧。",
                "当没有可以消除的宠物，可魔棒上还有宠物怎么办呢？按2键使用技能可以消除魔棒上没用的宠物哦。",
                "如果还是没有可以消除的宠物，那么就按3键使用技能。他会帮你消除掉最下方一排的所有宠物。",
                "恭喜您已完成全部教学流程！更多的游戏方式与乐趣等待着您来发掘。",
                "当使用技能1后，红色区域中就是新增加的一排宠物！",
                "恭喜您，已成功学会技能2，魔棒上的宠物成功消失！",
                "恭喜您，已成功学会技能3，成功的消失最后一排宠物！",
                "", ""};
        panelImages = new Image[3];
        linesPerPage = 5;
        animCounter = 0;
        inTutorial = false;
        // Each inner array is one board row of six kinds, the first at y 0. fillCells(1) reads one
        // array per row.
        tutorialCells = new byte[][]{{3, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 2, 3}, {1, 0, 1, 0, 2, 0}, {1, 3, 2, 2, 3, 2},
                {2, 1, 1, 3, 1, 3}, {2, 1, 1, 3, 1, 3}};
        storyRunning = true;
        logoShowing = true;
        askingSound = true;
        storyBgImage = null;
        // Default columns for a 240 px screen. initLayout computes the same values there from a 70
        // px gap.
        columnX = new int[]{48, 120, 190};
        logoOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        logoSwing = new int[]{18, 15, -2, 0};
        logoY = 72;
        // Intro animation script: per logo letter a (image, offset) pair, then the frame delay
        storyScript = new int[][]{
                {2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500},
                {2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], scriptDelay},
                {2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], scriptDelay},
                {2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], scriptDelay, 2},
                {-1, logoSwing[0], -1, logoSwing[0], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[0], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[1], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[2], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[3], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[0], -1, logoSwing[0], scriptDelay},
                {-1, logoSwing[0], 5, logoSwing[1], 5, logoSwing[0], scriptDelay, 1},
                {-1, logoSwing[0], 5, logoSwing[2], 5, logoSwing[1], scriptDelay},
                {5, logoSwing[0], 5, logoSwing[3], 5, logoSwing[2], scriptDelay},
                {5, logoSwing[1], 5, logoSwing[0], 5, logoSwing[3], scriptDelay},
                {5, logoSwing[2], 5, logoSwing[1], 5, logoSwing[0], scriptDelay},
                {5, logoSwing[3], 5, logoSwing[2], 5, logoSwing[1], scriptDelay},
                {5, logoSwing[0], 5, logoSwing[3], 5, logoSwing[2], scriptDelay},
                {5, logoSwing[1], 5, logoSwing[0], 5, logoSwing[3], scriptDelay},
                {5, logoSwing[2], 2, logoOffsets[0], 5, logoSwing[0], scriptDelay},
                {5, logoSwing[3], 2, logoOffsets[1], 5, logoSwing[1], scriptDelay},
                {5, logoSwing[0], 2, logoOffsets[2], 5, logoSwing[2], scriptDelay},
                {5, logoSwing[1], 2, logoOffsets[3], 5, logoSwing[3], scriptDelay},
                {5, logoSwing[2], 2, logoOffsets[4], 5, logoSwing[0], scriptDelay},
                {5, logoSwing[3], 2, logoOffsets[5], 5, logoSwing[1], scriptDelay},
                {3, logoOffsets[0], 2, logoOffsets[6], 5, logoSwing[2], scriptDelay},
                {3, logoOffsets[1], 2, logoOffsets[6], 5, logoSwing[3], scriptDelay},
                {3, logoOffsets[2], 2, logoOffsets[6], 5, logoSwing[0], scriptDelay},
                {3, logoOffsets[3], 2, logoOffsets[6], 5, logoSwing[1], scriptDelay},
                {3, logoOffsets[4], 2, logoOffsets[6], 5, logoSwing[2], scriptDelay},
                {3, logoOffsets[5], 2, logoOffsets[6], 5, logoSwing[3], scriptDelay},
                {4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], scriptDelay},
                {4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], scriptDelay},
                {4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], scriptDelay},
                {4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000}};
        storyImage1 = null;
        storyImage2 = null;
        lastImage = null;
        try {
            // A failed load is ignored and leaves that image null.
            GameResources.digitImage = Image.createImage("/font.png");
            GameResources.arrowImage = Image.createImage("/arrow.png");
            GameResources.buttonImage = Image.createImage("/buttom.png");
        } catch (Exception ignore) {
        }
        // The leaderboard record also holds unlockedLevel. When the "gate" record read next
        // exists, it overwrites that value.
        loadTopScores();
        // Prepares the intro player from /sound1.mid as audio/midi without starting it.
        // switchSound starts the intro sound once the player turns sound on.
        loadSound("sound1", false, 1);
        try {
            // The store is created if missing. Its record 1 holds the single int written by
            // saveGate.
            RecordStore rs = RecordStore.openRecordStore("gate", true);
            System.out.println("开始加载关卡");
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                System.out.println("准备加");
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                unlockedLevel = dis.readInt();
                System.out.println("准备加");
                dis.close();
                bis.close();
                System.gc();
                System.out.println(new StringBuffer().append("读取关卡成功：").append(unlockedLevel).toString());
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("topload Error");
        }
        setFullScreenMode(true);
        // Starting the thread is the last step, so run always sees a fully built canvas.
        new Thread(this).start();
    }

    /**
     * Each pass sleeps about 50 ms; then repaint and serviceRepaints make paint run before the
     * next sleep, so each pass is one frame of drawing and game logic. Once running is false the
     * loop ends and the MIDlet is destroyed through CCS.instance.
     */
    public final void run() {
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (Exception ee) {
                System.out.println("有错了");
                ee.printStackTrace();
            }
            repaint();
            serviceRepaints();
        }
        if (CCS.instance != null) {
            CCS.instance.destroyApp(true);
        }
    }

    /**
     * Draws the screen for gameState and runs that state's per-frame logic. The intro steps
     * through its phases, the loading screen prepares play, and states 7 and 15 call updateGame
     * after drawing. After the switch, paint starts or stops the music to match soundOn and draws
     * the growing message box over any screen.
     */
    protected final void paint(Graphics g) {
        System.out.println(new StringBuffer().append("gameState= ").append(gameState).toString());
        curGraphics = g;
        // A 580 px width is treated as a landscape screen, for which only the message is drawn.
        if (getWidth() == 580) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(-1);
            g.drawString("此游戏不支持横屏", getWidth() / 2, getHeight() / 2, 17);
            return;
        }
        // A frame arriving within 20 ms of the previous handled one is skipped entirely, game
        // logic included.
        if (System.currentTimeMillis() - lastPaintTime > 20L) {
            lastPaintTime = System.currentTimeMillis();
            g.setFont(GameResources.font);
            switch (gameState) {
            // First frame: measure the screen and load the intro images, then show the intro from
            // the next frame on.
            case -2:
                initLayout();
                gameState = -1;
                break;
            case -1:
                // Small screens show three images by frame count: frames 1 to 20 show the logo on
                // black, 21 to 40 and 41 to 70 show two logo images on white, and then the title
                // menu opens with the images dropped.
                if (smallScreen) {
                    phaseTimer++;
                    g.setClip(0, 0, screenW, screenH);
                    if (phaseTimer > 70) {
                        logoImage = null;
                        logoImages[4] = null;
                        logoImages[2] = null;
                        gameState = 2;
                        scriptIndex = 0;
                    } else if (phaseTimer > 40) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenW, screenH);
                        g.drawImage(logoImages[4], screenW / 2, screenH / 2 - 10, 3);
                    } else if (phaseTimer > 20) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenW, screenH);
                        g.drawImage(logoImages[2], screenW / 2, screenH / 2 - 10, 3);
                    } else if (phaseTimer > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        g.drawImage(logoImage, screenW / 2, screenH / 2 - 20, 3);
                    }
                    break;
                }
                g.setClip(0, 0, screenW, screenH);
                // On larger screens the logo shows for 20 frames, then the sound question waits
                // for a soft key, then the logo script plays one row per frame.
                if (logoShowing) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);
                    g.drawImage(logoImage, screenW / 2, screenH / 2 - 20, 3);
                    phaseTimer++;
                    if (phaseTimer > 20) {
                        logoShowing = false;
                        phaseTimer = 0;
                    }
                    break;
                }
                // The answer is read in keyPressed state -1, which clears askingSound and starts
                // the script.
                if (askingSound) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);
                    g.drawImage(logoImage, screenW / 2, screenH / 2 - 20, 3);
                    phaseTimer++;
                    g.setColor(0xff0000);
                    g.drawImage(soundAskImage, 0, screenH, 36);
                    break;
                }
                if (storyRunning) {
                    // The row index stops at the last row, which stays on screen for the closing
                    // phase below.
                    if (++scriptIndex >= storyScript.length - 1) {
                        storyRunning = false;
                        phaseTimer = 0;
                    }
                    drawStoryScene(g);
                    break;
                }
                // The last script row stays up for more than 20 frames. Leaving for the title
                // drops every intro image and replaces the intro player with the looping music.
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                drawStoryScene(g);
                phaseTimer++;
                // Back in PREFETCHED, the intro sound has finished playing
                if (phaseTimer > 20 && (!introSoundOn || music.getState() == Player.PREFETCHED)) {
                    gameState = 2;
                    logoImage = null;
                    soundAskImage = null;
                    storyBgImage = null;
                    logoImages = null;
                    storyImage1 = null;
                    storyImage2 = null;
                    scriptIndex = 0;
                    loadMusic();
                }
                break;
            // Alternate sound question with its own key handling; either soft key leads to the
            // title.
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("是否开启音乐？", 120, 65, 17);
                g.drawString("是", 0, 320, 36);
                g.drawString("否", 240, 320, 40);
                break;
            case 2:
                // The title images load on first use, and releaseImages drops them again when play
                // starts.
                if (GameResources.titleImage == null) {
                    try {
                        GameResources.titleImage = Image.createImage("/title.png");
                        GameResources.titleTextImage = Image.createImage("/titlefont.png");
                    } catch (Exception ignore) {
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(GameResources.titleImage, 0, 0, 0);
                g.setClip(70, 272, 112, 22);
                // The text image holds one 22 px row per menu item. Drawing it 22 * menuIndex px
                // higher under a 22 px tall clip shows that item's row; item 2, for example, draws
                // the image at y 228.
                g.drawImage(GameResources.titleTextImage, 70, 272 - menuIndex * 22, 0);
                // On the music item, a 22 px patch from column 110 (sound on) or column 132 (sound
                // off) of the same row is drawn over x 140.
                if (menuIndex == 3) {
                    g.setClip(140, 272, 22, 22);
                    g.drawImage(GameResources.titleTextImage, 140 - (110 + (soundOn ? 0 : 22)), 272 - menuIndex * 22, 0);
                }
                break;
            case 3:
                // The sprite loads on first entry and is dropped when leaving the mode screen.
                // Sequence modeIndex shows the selected mode.
                if (modeSprite == null) {
                    try {
                        modeImage = Image.createImage("/modeselect.png");
                        modeSprite = new SpriteAnimation("/modeselect.sprite", modeImage);
                    } catch (Exception ignore) {
                    }
                }
                modeSprite.setSpeed(60);
                modeSprite.setSequence(modeIndex);
                modeSprite.draw(g, 120, 160);
                break;
            case 4:
                drawGateSelect(g);
                break;
            case 5:
                drawMissionInfo(g);
                break;
            // Drawing comes first, so each frame shows the state before that frame's updateGame.
            case 7:
                drawGame(g);
                updateGame();
                break;
            case 8:
                // Loading screen. Any target other than the tutorial is turned into play, so every
                // pass through state 8 ends in state 7 or 15.
                if (GameResources.loadImage == null) {
                    try {
                        GameResources.loadImage = Image.createImage("/load.png");
                        GameResources.loadTextImage = Image.createImage("/loadfont.png");
                    } catch (Exception ignore) {
                    }
                }
                System.out.println(new StringBuffer().append("toState= ").append(nextState).toString());
                if (nextState != 15) {
                    nextState = 7;
                    System.out.println("暗暗");
                    g.drawImage(GameResources.loadImage, 0, 0, 0);
                    // The clip width grows with transitionTimer, revealing the loading text from x
                    // 30 as a progress bar.
                    g.setClip(30, 250, transitionTimer, 55);
                    g.drawImage(GameResources.loadTextImage, 35, 260, 0);
                }
                // Runs once per entry, because what must be prepared depends on where the game
                // came from.
                if (stateChanged) {
                    switch (nextState) {
                    case 7:
                        switch (prevState) {
                        // Coming from the menus, the menu images are released before the board
                        // backdrop and game images load, then a random board is dealt.
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            releaseImages();
                            loadCellImages();
                            loadGameImages();
                            fillCells(2);
                            break;
                        case 7:
                            // After a finished round, rounds 0 and 1 advance roundIndex and round
                            // 2 advances the stage. Stages 0 and 1 use 5 kinds; from stage 2 on,
                            // each new round adds a kind up to 7, and loadCellImages loads its
                            // images.
                            if (roundIndex < 2) {
                                resetLevel();
                                if (stage < 2) {
                                    cellKinds = 5;
                                } else if (cellKinds < 7) {
                                    cellKinds++;
                                }
                                loadCellImages();
                                fillCells(2);
                                roundIndex++;
                                break;
                            }
                            resetLevel();
                            stage++;
                            roundIndex = 0;
                            if (stage < 2) {
                                cellKinds = 5;
                            } else if (cellKinds < 7) {
                                cellKinds++;
                            }
                            loadCellImages();
                            fillCells(2);
                            break;
                        // Coming from the continue screen, loadGame has already rebuilt the cells
                        // and the board backdrop, so only the game sprites load.
                        case 16:
                            releaseImages();
                            loadGameImages();
                            break;
                        default:
                            break;
                        }
                        break;
                    // The tutorial deals the fixed tutorial board instead of a random one.
                    case 15:
                        releaseImages();
                        loadCellImages();
                        loadGameImages();
                        fillCells(1);
                        break;
                    default:
                        break;
                    }
                    stateChanged = false;
                }
                // Starting from 0, the bar passes 200 after 51 frames. The tutorial enters with
                // 220, so it switches on its first frame.
                transitionTimer += 4;
                if (transitionTimer > 200) {
                    transitionTimer = 0;
                    gameState = nextState;
                    nextState = -1;
                }
                break;
            // Win screen, shown after the last level or mission; any key opens the leaderboard.
            case 9:
                if (GameResources.backImage == null) {
                    try {
                        GameResources.backImage = Image.createImage("/back.png");
                    } catch (Exception ignore) {
                    }
                }
                if (GameResources.heroImage == null) {
                    try {
                        GameResources.heroImage = Image.createImage("/hero.png");
                    } catch (Exception ignore) {
                    }
                }
                g.drawImage(GameResources.backImage, 0, 0, 0);
                g.drawImage(GameResources.heroImage, 120, 20, 17);
                g.setColor(0);
                g.drawString("游戏胜利，任意键返回!", 120, 210, 33);
                break;
            case 10:
                drawHelp(g);
                break;
            case 11:
                drawInfoPage(g, "游戏关于", aboutText);
                break;
            case 12:
                drawOptions(g);
                break;
            case 13:
                drawLeaderboard(g);
                break;
            // Mission result. levelPassed chooses between the time used (in whole seconds, pauses
            // excluded) and a failure line. lastScore comes from computeMissionScore.
            case 14:
                if (GameResources.backImage == null) {
                    try {
                        GameResources.backImage = Image.createImage("/back.png");
                    } catch (Exception ignore) {
                    }
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(GameResources.backImage, 0, 0, 0);
                if (levelPassed) {
                    drawOutlinedText(g, new StringBuffer().append("您本关共用时")
                            .append((levelEndTime - levelStartTime - pausedTotal) / 1000L).append("秒").toString(),
                            25, 70, 0xffffff, 0xff1287, 0);
                    drawOutlinedText(g, new StringBuffer().append("您的最后得分为").append(lastScore).toString(),
                            25, 70 + (GameResources.lineHeight + 2), 0xffffff, 0xff1287, 0);
                } else {
                    drawOutlinedText(g, "您本关失败了", 25, 70, 0xffffff, 0xff1287, 0);
                    drawOutlinedText(g, new StringBuffer().append("您的最后得分为").append(lastScore).toString(),
                            25, 70 + (GameResources.lineHeight + 2), 0xffffff, 0xff1287, 0);
                }
                drawOutlinedText(g, "继续", 220, 302, 0xffffff, 0, 40);
                break;
            case 15:
                drawGame(g);
                updateGame();
                drawTutorial(g, 40, 60);
                break;
            // The continue screen loads its images on first use, and releaseImages drops them
            // before play.
            case 16:
                if (GameResources.backImage == null) {
                    try {
                        GameResources.backImage = Image.createImage("/back.png");
                    } catch (Exception ignore) {
                    }
                }
                if (GameResources.continueImage == null) {
                    try {
                        GameResources.continueImage = Image.createImage("/continue.png");
                        GameResources.handImage = Image.createImage("/hand.png");
                    } catch (Exception ignore) {
                    }
                }
                g.drawImage(GameResources.backImage, 0, 0, 0);
                g.drawImage(GameResources.continueImage, 120, 160, 3);
                // The hand points at save slot slotCursor; rows are 65 px apart.
                g.drawImage(GameResources.handImage, 120 + GameResources.continueImage.getWidth() / 2, 110 + 65 * slotCursor, 0);
                drawButtonBar(g);
                break;
            // Pause shown after the canvas was hidden. The music is stopped on each frame, and the
            // left soft key resumes.
            case 17:
                try {
                    music.stop();
                } catch (Exception ignore) {
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                g.drawString("按左软键继续", 120, 160, 17);
                break;
            case 18:
                drawHelp(g);
                break;
            // State 35 loads its image on the first frame and draws from the next frame on.
            case 35:
                if (lastImage == null) {
                    try {
                        lastImage = Image.createImage("/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(lastImage, 120, 160, 3);
                g.setColor(0xffffff);
                g.drawString("你确定要访问游戏", 120, 157, 33);
                g.drawString("频道并退出游戏吗", 120, 163, 17);
                g.drawString("是", 5, 315, 36);
                g.drawString("否", 235, 315, 40);
                break;
            case 36:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("是否退出游戏", 120, 157, 33);
                g.drawString("是", 5, 315, 36);
                g.drawString("否", 235, 315, 40);
                break;
            case 37:
                if (lastImage == null) {
                    try {
                        lastImage = Image.createImage("/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(lastImage, 120, 160, 3);
                g.setColor(0xffffff);
                g.drawString("更多精彩游戏", 120, 135, 33);
                g.drawString("尽在游戏频道", 120, 165, 33);
                g.drawString("wap.portal.example", 120, 195, 33);
                g.drawString("确定", 5, 315, 36);
                g.drawString("退出", 235, 315, 40);
                break;
            case 38:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("是否返回主菜单", 120, 165, 33);
                g.drawString("是", 5, 315, 36);
                g.drawString("否", 235, 315, 40);
                break;
            case 100:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("请激活关卡模式，", 120, 155, 33);
                g.drawString("便可开启此模式。", 120, 165, 17);
                g.drawString("返回", 235, 315, 40);
                break;
            case 111:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("当前游戏失败。", 120, 140, 33);
                g.drawString("是否重新挑战？", 120, 160, 17);
                g.drawString(new StringBuffer().append("剩余挑战次数").append(attemptsLeft).append("次").toString(), 120, 180, 17);
                g.drawString("确定", 5, 315, 36);
                g.drawString("返回", 235, 315, 40);
                break;
            default:
                break;
            }
            // On every frame outside states 0, 1 and 17, the player is brought in line with
            // soundOn. When sound is on, volumeLevel is reapplied and the player started; when
            // off, it is stopped. Exceptions are ignored, for example when no player is loaded
            // yet.
            if (gameState != 0 && gameState != 1 && gameState != 17) {
                if (soundOn) {
                    try {
                        if (music != null) {
                            volumeControl = (VolumeControl) music.getControl("VolumeControl");
                            volumeControl.setLevel(volumeLevel);
                        }
                        music.start();
                    } catch (Exception ignore) {
                    }
                } else {
                    try {
                        music.stop();
                    } catch (Exception ignore) {
                    }
                }
            }
            if (showMessage) {
                // Message box grows from the centre, then shows the text for a second
                g.setColor(0x359aff);
                g.setClip(0, 0, 240, 320);
                g.fillRoundRect(120 + bannerX, 145 + bannerY, bannerW, bannerH, 10, 10);
                g.setColor(0xffffff);
                g.drawRoundRect(120 + bannerX - 1, 145 + bannerY - 1, bannerW, bannerH, 10, 10);
                // Width grows 8 px per frame while x moves 4 px left, keeping the box centred,
                // until it reaches 130 px. Height grows 6 px per frame (8 * 110 / 130 in integer
                // math), with y moving 3 px up, until it reaches 110 px.
                if (bannerW < 130) {
                    bannerW += bannerSpeed;
                    bannerX -= bannerSpeed / 2;
                } else {
                    bannerW = 130;
                    bannerX = -65;
                }
                boolean grown;
                if (bannerH < 110) {
                    bannerH += bannerSpeed * 110 / 130;
                    bannerY -= bannerSpeed * 110 / 130 / 2;
                    grown = false;
                } else {
                    bannerH = 110;
                    bannerY = -55;
                    grown = true;
                }
                if (grown) {
                    g.setColor(0xffffff);
                    g.drawString(message, 120, 130, 17);
                    // Restarting the shared timer here makes the one-second wait count from the
                    // frame the box reaches full size.
                    if (!messageShown) {
                        waitTimerSet = false;
                        messageShown = true;
                    }
                    if (waitElapsed(1000L)) {
                        bannerX = 0;
                        bannerY = 0;
                        bannerW = 0;
                        bannerH = 0;
                        showMessage = false;
                        messageShown = false;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a key by gameState. The code treats -6 and -7 as the left and right soft keys, -5
     * as select and -1 to -4 as up, down, left and right. Number keys 2, 4, 5, 6 and 8 serve as
     * alternates, and keys 1, 2 and 3 fire the skills in play.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        // While the message box is up every key is dropped, though lastKeyCode is still recorded.
        if (showMessage) {
            return;
        }
        switch (gameState) {
        case -1:
            // Either soft key answers the sound question and starts the logo script. The left one
            // also turns sound on and switches to the intro sound.
            if (keyCode == -6) {
                soundOn = true;
                introSoundOn = true;
                storyRunning = true;
                askingSound = false;
                switchSound("sound1", false, 1);
                return;
            }
            if (keyCode == -7) {
                soundOn = false;
                introSoundOn = false;
                storyRunning = true;
                askingSound = false;
                return;
            }
            break;
        case 0:
            return;
        case 1:
            if (keyCode == -6) {
                soundOn = true;
                setState((byte) 2);
                break;
            }
            if (keyCode == -7) {
                soundOn = false;
                setState((byte) 2);
            }
            return;
        case 2:
            switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                switch (menuIndex) {
                // Item 0 opens the tutorial. Its step flags and the skill gauges are reset, and
                // setState sends it through state 8 with the timer preset so it starts at once.
                case 0:
                    setState((byte) 15);
                    inTutorial = true;
                    for (int i = 0; i < tutorialStep.length; i++) {
                        tutorialStep[i] = 0;
                    }
                    gauges[0] = 100;
                    gauges[1] = 100;
                    gauges[2] = 100;
                    GameResources.backImage = null;
                    break;
                // Item 1 opens the continue screen, item 2 the confirm screen in state 35, and
                // item 3 toggles sound.
                case 1:
                    setState((byte) 16);
                    break;
                case 2:
                    gameState = 35;
                    break;
                case 3:
                    soundOn = !soundOn;
                    break;
                case 4:
                    setState((byte) 10);
                    // Help text is wrapped to 210 px with a 30 px first-line indent. pageCount is
                    // the line count divided by pageLineCount, rounded up.
                    currentText = helpText;
                    wrappedText = wrapText(helpText, 210, 30, GameResources.font);
                    pageCount = wrappedText.length / GameResources.pageLineCount;
                    if (wrappedText.length % GameResources.pageLineCount != 0) {
                        pageCount++;
                    }
                    break;
                case 5:
                    setState((byte) 13);
                    break;
                case 6:
                    setState((byte) 11);
                    currentText = aboutText;
                    wrappedText = wrapText(aboutText, 210, 30, GameResources.font);
                    pageCount = wrappedText.length / GameResources.pageLineCount;
                    if (wrappedText.length % GameResources.pageLineCount != 0) {
                        pageCount++;
                    }
                    break;
                case 7:
                    gameState = 36;
                    break;
                default:
                    break;
                }
                break;
            case -4:
            case KEY_NUM6:
                // Right and left wrap around the eight menu items.
                menuIndex = menuIndex + 1 > mainMenuItems.length - 1 ? 0 : menuIndex + 1;
                break;
            case -3:
            case KEY_NUM4:
                menuIndex = menuIndex - 1 < 0 ? mainMenuItems.length - 1 : menuIndex - 1;
                break;
            default:
                break;
            }
            return;
        case 3:
            switch (keyCode) {
            case -7:
                setState((byte) 2);
                modeSprite = null;
                modeImage = null;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                // Level mode goes to gate select. Mission mode goes to the mission text with five
                // attempts. Endless mode goes straight to play through the loading screen.
                if (modeIndex == 0) {
                    gameMode = 0;
                    setState((byte) 4);
                } else if (modeIndex == 1) {
                    attemptsLeft = 5;
                    gameMode = 1;
                    wrappedText = null;
                    currentText = missionTexts[missionIndex];
                    wrappedText = wrapText(missionTexts[missionIndex], 190, 0, GameResources.font);
                    setState((byte) 5);
                } else if (modeIndex == 2) {
                    gameMode = 2;
                    setState((byte) 7);
                }
                modeSprite = null;
                break;
            case -4:
            case KEY_NUM6:
                // nextIndex and prevIndex wrap the selection within 0 to 2.
                modeIndex = nextIndex(modeIndex, 2);
                break;
            case -3:
            case KEY_NUM4:
                modeIndex = prevIndex(modeIndex, 2);
                break;
            default:
                break;
            }
            return;
        case 4:
            switch (keyCode) {
            case -7:
                setState((byte) 3);
                gateSprite = null;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                // Confirm starts the highlighted gate and adds its index to cellKinds, capped at
                // 7. From 5 kinds, gate 1 gives 6 and gate 3 gives 7.
                if (gateIndex <= unlockedLevel) {
                    stage = gateIndex;
                }
                if (cellKinds + gateIndex > 7) {
                    cellKinds = 7;
                } else {
                    cellKinds += gateIndex;
                }
                setState((byte) 7);
                gateSprite = null;
                break;
            case -2:
            case KEY_NUM8:
                // Moving down or up changes the gate only if the target is unlocked. Wrapping to
                // gate 0 is always allowed.
                if (nextIndex(gateIndex, 3) <= unlockedLevel) {
                    gateIndex = nextIndex(gateIndex, 3);
                }
                break;
            case -1:
            case KEY_NUM2:
                if (prevIndex(gateIndex, 3) <= unlockedLevel) {
                    gateIndex = prevIndex(gateIndex, 3);
                }
                break;
            default:
                break;
            }
            return;
        case 5:
            switch (keyCode) {
            case -7:
                // gameOver is set first so resetLevel takes its full-reset branch. Mission mode
                // falls back to level mode, so resetLevel does not score the mission and clears
                // the score.
                gameOver = true;
                gameMode = 0;
                resetLevel();
                missionIndex = 0;
                setState((byte) 3);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                switch (missionIndex) {
                case 0:
                    // Mission 0 rolls its target kind from 0 to cellKinds - 1 on each confirm.
                    missionCounters[0][0] = Math.abs(new Random().nextInt() % cellKinds);
                    setState((byte) 7);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    setState((byte) 7);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        case 7:
            // Keys are ignored until the countdown ends and playing is set.
            if (playing) {
                handleGameKey(keyCode);
                return;
            }
            break;
        case 8:
            return;
        case 9:
            setState((byte) 13);
            break;
        case 10:
            handlePageKey(keyCode);
            return;
        case 11:
            handlePageKey(keyCode);
            return;
        // Options screen over a paused round. Closing it, or choosing to go back, adds the pause
        // length to timerStart and pausedTotal, so neither the round timer nor the mission time
        // counts the pause.
        case 12:
            switch (keyCode) {
            case -7:
                setState((byte) 7);
                timerStart += System.currentTimeMillis() - pauseStart;
                pausedTotal += System.currentTimeMillis() - pauseStart;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                switch (optionIndex) {
                case 0:
                    setState((byte) 7);
                    timerStart += System.currentTimeMillis() - pauseStart;
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                    break;
                case 1:
                    setState((byte) 18);
                    currentText = helpText;
                    wrappedText = wrapText(helpText, 210, 30, GameResources.font);
                    pageCount = wrappedText.length / GameResources.pageLineCount;
                    if (wrappedText.length % GameResources.pageLineCount != 0) {
                        pageCount++;
                    }
                    break;
                case 2:
                    soundOn = !soundOn;
                    break;
                case 3:
                    // Saving writes the unlocked gate first, then the round into the slot of the
                    // current mode.
                    saveGate();
                    saveGame(gameMode);
                    break;
                case 4:
                    gameState = 38;
                    break;
                default:
                    break;
                }
                // Any confirm puts the highlight back on the first item.
                optionIndex = 0;
                break;
            case -2:
            case KEY_NUM8:
                // The highlight wraps over the five items.
                optionIndex = nextIndex(optionIndex, optionItems.length - 1);
                break;
            case -1:
            case KEY_NUM2:
                optionIndex = prevIndex(optionIndex, optionItems.length - 1);
                break;
            default:
                break;
            }
            return;
        case 13:
            // Name entry takes over the keys. Select stores the name and score in the chosen row,
            // clears the score and saves all boards; left and right move between the three
            // letters.
            if (enteringName) {
                switch (keyCode) {
                case -5:
                case KEY_NUM5:
                    if (boardIndex == 0) {
                        topNames1[newEntryIndex] = new StringBuffer(nameChars[0]).append(nameChars[1])
                                .append(nameChars[2]).toString();
                        topScores1[newEntryIndex] = score;
                    } else if (boardIndex == 1) {
                        topNames2[newEntryIndex] = new StringBuffer(nameChars[0]).append(nameChars[1])
                                .append(nameChars[2]).toString();
                        topScores2[newEntryIndex] = score;
                    } else if (boardIndex == 2) {
                        topNames3[newEntryIndex] = new StringBuffer(nameChars[0]).append(nameChars[1])
                                .append(nameChars[2]).toString();
                        topScores3[newEntryIndex] = score;
                    }
                    nameChars = new String[]{"A", "A", "A"};
                    nameBytes = new byte[][]{{65}, {65}, {65}};
                    nameCursor = 0;
                    newEntryIndex = -1;
                    enteringName = false;
                    score = 0;
                    roundScore = 0;
                    saveTopScores();
                    break;
                case -4:
                case KEY_NUM6:
                    nameCursor = nextIndex(nameCursor, 2);
                    break;
                case -3:
                case KEY_NUM4:
                    nameCursor = prevIndex(nameCursor, 2);
                    break;
                case -2:
                case KEY_NUM8:
                    // Up and down step the letter through A to Z with wrap-around: after 'Z' (90)
                    // comes 'A' (65), and before 'A' comes 'Z'.
                    nameBytes[nameCursor][0] = (byte) (nameBytes[nameCursor][0] + 1) < 91
                            ? (byte) (nameBytes[nameCursor][0] + 1) : (byte) 65;
                    nameChars[nameCursor] = new String(nameBytes[nameCursor]);
                    break;
                case -1:
                case KEY_NUM2:
                    nameBytes[nameCursor][0] = (byte) (nameBytes[nameCursor][0] - 1) > 64
                            ? (byte) (nameBytes[nameCursor][0] - 1) : (byte) 90;
                    nameChars[nameCursor] = new String(nameBytes[nameCursor]);
                    break;
                default:
                    break;
                }
                // The break skips board switching while a name is being entered.
                break;
            }
            // Outside name entry, the right soft key returns to the title, and left and right flip
            // among the three boards.
            switch (keyCode) {
            case -7:
                setState((byte) 2);
                boardIndex = 0;
                break;
            case -4:
            case KEY_NUM6:
                boardIndex = nextIndex(boardIndex, boardTitles.length - 1);
                break;
            case -3:
            case KEY_NUM4:
                boardIndex = prevIndex(boardIndex, boardTitles.length - 1);
                break;
            default:
                break;
            }
            return;
        // The result screen leads back to the mission info, which by then shows the next mission.
        case 14:
            if (keyCode == -7) {
                setState((byte) 5);
            }
            return;
        case 15:
            // The right soft key skips the tutorial: it resets the round and gauges and goes to
            // mode select.
            if (keyCode == -7) {
                resetLevel();
                inTutorial = false;
                gauges[0] = 100;
                gauges[1] = 100;
                gauges[2] = 100;
                setState((byte) 3);
                if (stage < 2) {
                    cellKinds = 5;
                } else if (cellKinds < 7) {
                    cellKinds++;
                }
            }
            if (tutorialStep[0] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        textVisible = false;
                        pageIndex = 0;
                        tutorialStep[0] = 1;
                        // The tutorial's time bar starts counting when the first text closes.
                        timerStart = System.currentTimeMillis();
                    }
                }
            } else if (tutorialStep[1] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        textVisible = false;
                        pageIndex = 0;
                        tutorialStep[1] = 1;
                    }
                }
            } else if (tutorialStep[2] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        textVisible = false;
                        pageIndex = 0;
                        tutorialStep[2] = 1;
                    }
                }
            } else if (tutorialStep[3] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[3] = 1;
                    }
                }
            } else if (tutorialStep[4] == 0) {
                // Step 4 is free play. Select shoots unless a refill is pending, and the cursor
                // moves between 30 and 90 while no shot is held. findRun ends the step when it
                // finds the first run.
                if ((keyCode == -5 || keyCode == KEY_NUM5) && !needsRefill) {
                    pressHeld = true;
                }
                if (keyCode != -3 && keyCode != KEY_NUM4) {
                    if ((keyCode == -4 || keyCode == KEY_NUM6) && !pressHeld && cursorX < 90) {
                        cursorX += 30;
                    }
                } else if (!pressHeld && cursorX > 30) {
                    cursorX -= 30;
                }
            } else if (tutorialStep[5] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[5] = 1;
                    }
                }
                arrowVisible = false;
            } else if (tutorialStep[6] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[6] = 1;
                    }
                }
            } else if (tutorialStep[7] == 0) {
                // When key 1 is pressed, step 7 runs skill 1 as in play if it is charged, then
                // completes. It also puts the cells in slots 0, 4 and 5 on the stick, so the skill
                // 2 step has cells to clear.
                if (keyCode == KEY_NUM1) {
                    if (gauges[0] >= 100) {
                        needsRefill = true;
                        pendingRefill = 1;
                        gauges[0] = 0;
                        rowCounts[rowCounts.length - 1] = rowCounts[0];
                        for (int row = pendingRefill; row < rowCounts.length - 1; row++) {
                            rowCounts[row - pendingRefill] = rowCounts[row];
                        }
                        rowCounts[rowCounts.length - 1 - 1] = 0;
                        spawnCells();
                    }
                    tutorialStep[7] = 1;
                    stuckCells.addElement(cells[0]);
                    stuckCells.addElement(cells[4]);
                    stuckCells.addElement(cells[5]);
                }
            } else if (tutorialStep[13] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[13] = 1;
                    }
                }
            } else if (tutorialStep[8] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[8] = 1;
                    }
                }
            } else if (tutorialStep[9] == 0) {
                // Tutorial skill 2, when charged, removes every stick cell from the board whether
                // matched or not, and empties the stick.
                if (keyCode == KEY_NUM2) {
                    if (gauges[1] >= 100) {
                        for (int i = 0; i < stuckCells.size(); i++) {
                            cells[((SkewerCell) stuckCells.elementAt(i)).index] = null;
                        }
                        stuckCells.removeAllElements();
                        pickedCount = 0;
                        gauges[1] = 0;
                    }
                    tutorialStep[9] = 1;
                }
            } else if (tutorialStep[14] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[14] = 1;
                    }
                }
            } else if (tutorialStep[10] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[10] = 1;
                    }
                }
            } else if (tutorialStep[11] == 0) {
                // Tutorial skill 3 removes up to six cells below the bottom row. Only if there are
                // none does it remove up to six cells of the bottom row and deal one new row.
                if (keyCode == KEY_NUM3) {
                    if (gauges[2] >= 100) {
                        int count = 0;
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i] != null && cells[i].y > 0) {
                                cells[i] = null;
                                count++;
                            }
                            if (count >= 6) {
                                break;
                            }
                        }
                        if (count == 0) {
                            for (int i = 0; i < cells.length; i++) {
                                if (cells[i] != null && cells[i].y == 0) {
                                    cells[i] = null;
                                    count++;
                                }
                                if (count >= 6) {
                                    break;
                                }
                            }
                            needsRefill = true;
                            pendingRefill = 1;
                            shiftRowCounts();
                            spawnCells();
                        }
                        gauges[2] = 0;
                    }
                    tutorialStep[11] = 1;
                }
            } else if (tutorialStep[15] == 0) {
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    pageIndex = nextIndex(pageIndex, pageCount - 1);
                    if (pageIndex * linesPerPage >= pageCount) {
                        pageIndex = 0;
                        tutorialStep[15] = 1;
                    }
                }
            } else if (tutorialStep[12] == 0 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                pageIndex = nextIndex(pageIndex, pageCount - 1);
                if (pageIndex * linesPerPage >= pageCount) {
                    pageIndex = 0;
                    tutorialStep[12] = 1;
                    resetLevel();
                    inTutorial = false;
                    gauges[0] = 100;
                    gauges[1] = 100;
                    gauges[2] = 100;
                    GameResources.loadTextImage = null;
                    GameResources.loadImage = null;
                    GameResources.rowCount = 6;
                    setState((byte) 3);
                    score = 0;
                    roundScore = 0;
                    if (stage < 2) {
                        cellKinds = 5;
                    } else if (cellKinds < 7) {
                        cellKinds++;
                    }
                }
            }
            return;
        // Confirm loads the highlighted slot and, only on success, enters play through the loading
        // screen. A failed load shows its message and stays on this screen.
        case 16:
            switch (keyCode) {
            case -7:
                setState((byte) 2);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (loadGame(slotCursor)) {
                    setState((byte) 7);
                }
                break;
            case -2:
            case KEY_NUM8:
                slotCursor = nextIndex(slotCursor, 2);
                break;
            case -1:
            case KEY_NUM2:
                slotCursor = prevIndex(slotCursor, 2);
                break;
            default:
                break;
            }
            return;
        case 17:
            // Resuming returns to returnState with the saved sound setting. For any state other
            // than help and options, the hidden time is added to timerStart and pausedTotal here.
            // Those two screens skip it because leaving them adds the time since pauseStart
            // anyway.
            if (keyCode == -6) {
                setState(returnState);
                soundOn = soundWasOn;
                if (returnState != 18 && returnState != 12) {
                    timerStart += System.currentTimeMillis() - pauseStart;
                    pausedTotal += System.currentTimeMillis() - pauseStart;
                }
                // A shot held before hiding is dropped, and this key press is consumed.
                if (pressHeld) {
                    pressHeld = false;
                    return;
                }
            }
            break;
        case 18:
            switch (keyCode) {
            case -7:
                setState((byte) 12);
                pageIndex = 0;
                timerStart += System.currentTimeMillis() - pauseStart;
                pausedTotal += System.currentTimeMillis() - pauseStart;
                pauseStart = System.currentTimeMillis();
                break;
            case -4:
            case KEY_NUM6:
                pageIndex = nextIndex(pageIndex, pageCount - 1);
                break;
            case -3:
            case KEY_NUM4:
                pageIndex = prevIndex(pageIndex, pageCount - 1);
                break;
            default:
                break;
            }
            return;
        case 35:
            if (keyCode != -6 && keyCode != KEY_NUM5) {
                if (keyCode == -7) {
                    setState((byte) 2);
                    return;
                }
                break;
            }
            // Confirming stops the music, asks the platform to open a URL through CCS.instance,
            // saves the leaderboards and ends the run loop.
            try {
                music.stop();
            } catch (Exception ignore) {
            }
            try {
                CCS.instance.platformRequest("http://portal.example/go");
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            saveTopScores();
            running = false;
            return;
        case 36:
            if (keyCode != -6 && keyCode != KEY_NUM5) {
                if (keyCode == -7) {
                    setState((byte) 2);
                    return;
                }
                break;
            }
            // Confirming exit moves to the final screen 37 instead of quitting at once.
            gameState = 37;
            try {
                music.stop();
            } catch (Exception ignore) {
            }
            return;
        case 37:
            // On the final screen either soft key saves the leaderboards and ends the run loop.
            // Confirm also issues the platform request.
            if (keyCode != -6 && keyCode != KEY_NUM5) {
                if (keyCode == -7) {
                    try {
                        music.stop();
                    } catch (Exception ignore) {
                    }
                    saveTopScores();
                    running = false;
                    return;
                }
                break;
            }
            try {
                music.stop();
            } catch (Exception ignore) {
            }
            saveTopScores();
            running = false;
            try {
                CCS.instance.platformRequest("http://portal.example/go");
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            return;
        case 38:
            if (keyCode != -6 && keyCode != KEY_NUM5) {
                if (keyCode == -7) {
                    setState((byte) 12);
                    return;
                }
                break;
            }
            // Returning to the title forces a full reset. Mission mode is first switched to level
            // mode, so resetLevel does not score the mission, and the score is cleared unless a
            // name is being entered.
            gameOver = true;
            if (gameMode == 1) {
                gameMode = 0;
                missionIndex = 0;
            }
            resetLevel();
            setState((byte) 2);
            roundIndex = 0;
            roundScore = 0;
            return;
        case 100:
            if (keyCode == -7) {
                setState((byte) 3);
            }
            return;
        case 111:
            // Retrying sets mission mode again. resetLevel here only clears the board and scores
            // nothing, because the failure already did the full reset and cleared gameOver. One
            // attempt is spent, and the mission text is wrapped again for state 5.
            if (keyCode == -6) {
                gameMode = 1;
                resetLevel();
                wrappedText = null;
                currentText = missionTexts[missionIndex];
                wrappedText = wrapText(missionTexts[missionIndex], 190, 0, GameResources.font);
                levelPassed = true;
                setState((byte) 5);
                attemptsLeft--;
                return;
            }
            // Declining a retry returns to the title and resets both the attempts and the mission.
            if (keyCode == -7) {
                setState((byte) 2);
                attemptsLeft = 5;
                missionIndex = 0;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Releasing select on the title, play or tutorial state ends a shot. Only a shot that picked
     * cells goes on to findRun and row counting.
     */
    protected final void keyReleased(int keyCode) {
        switch (gameState) {
        case 2:
        case 7:
        case 15:
            switch (keyCode) {
            case -5:
            case KEY_NUM5:
                pressHeld = false;
                if (pendingSelect) {
                    findRun();
                    // every completely filled row is removed and refilled
                    int row = 0;
                    // Counts consecutive fully picked rows from the bottom up. Counts of 6, 6, 2
                    // give two rows, adding 2 to pendingRefill and chainCount.
                    while (rowCounts[row] == 6) {
                        chainCount++;
                        row++;
                        pendingRefill++;
                        needsRefill = true;
                    }
                    int last = rowCounts.length - 1;
                    // The last slot counts cells pushed below the board. Once all six of those are
                    // picked it is emptied here, because shiftRowCounts never touches the last
                    // slot.
                    if (rowCounts[last] == 6) {
                        rowCounts[last] = 0;
                    }
                    // The row counts move down now; spawnCells deals the new rows once the stick
                    // is back down.
                    shiftRowCounts();
                    pendingSelect = false;
                }
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Maps touches to key presses for a 240 × 320 layout, with one set of rectangles per state, by
     * calling keyPressed. On the continue screen and the options list a touch sets the cursor
     * directly.
     */
    public final void pointerPressed(int x, int y) {
        if (gameState == 2) {
            if (x > 41 && x < 65 && y > 271 && y < 295) {
                keyPressed(-3);
                return;
            }
            if (x > 195 && x < 219 && y > 271 && y < 295) {
                keyPressed(-4);
                return;
            }
            if (x > 65 && x < 194 && y > 269 && y < 299) {
                keyPressed(-5);
                return;
            }
        } else if (gameState == 17) {
            if (x > 0 && x < 40 && y > 280 && y < 320) {
                keyPressed(-6);
                return;
            }
        } else if (gameState == 1) {
            if (x > 0 && x < 30 && y > 295 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 210 && x < 240 && y > 295 && y < 320) {
                keyPressed(-7);
                return;
            }
        } else if (gameState == 8) {
            if (x > 0 && x < 16 && y > 304 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 224 && x < 240 && y > 304 && y < 320) {
                keyPressed(-7);
                return;
            }
        } else if (gameState != 10 && gameState != 18) {
            if (gameState == 13) {
                if (x > 51 && x < 75 && y > 17 && y < 41) {
                    keyPressed(-3);
                    return;
                }
                if (x > 162 && x < 186 && y > 17 && y < 41) {
                    keyPressed(-4);
                    return;
                }
                if (x > 15 && x < 64 && y > 285 && y < 309) {
                    keyPressed(-6);
                    return;
                }
                if (x > 190 && x < 240 && y > 285 && y < 309) {
                    keyPressed(-7);
                    return;
                }
            } else if (gameState == 16) {
                if (x > 45 && x < 181 && y > 76 && y < 116) {
                    slotCursor = 0;
                    return;
                }
                if (x > 45 && x < 181 && y > 140 && y < 180) {
                    slotCursor = 1;
                    return;
                }
                if (x > 45 && x < 181 && y > 199 && y < 239) {
                    slotCursor = 2;
                    return;
                }
                if (x > 188 && x < 240 && y > 292 && y < 320) {
                    keyPressed(-7);
                    return;
                }
                if (x > 0 && x < 52 && y > 292 && y < 320) {
                    keyPressed(-6);
                    return;
                }
            } else if (gameState == 11) {
                if (x > 200 && x < 240 && y > 285 && y < 309) {
                    keyPressed(-7);
                    return;
                }
            } else if (gameState == 3) {
                if (x > 12 && x < 36 && y > 80 && y < 104) {
                    keyPressed(-3);
                    return;
                }
                if (x > 84 && x < 108 && y > 80 && y < 104) {
                    keyPressed(-4);
                    return;
                }
                if (x > 0 && x < 52 && y > 292 && y < 320) {
                    keyPressed(-6);
                    return;
                }
                if (x > 188 && x < 240 && y > 292 && y < 320) {
                    keyPressed(-7);
                    return;
                }
            } else if (gameState == 5) {
                if (x > 188 && x < 240 && y > 285 && y < 309) {
                    keyPressed(-7);
                    return;
                }
                if (x > 0 && x < 52 && y > 285 && y < 309) {
                    keyPressed(-6);
                    return;
                }
            } else if (gameState == 12) {
                // Option rows start at y 60, 30 px apart, and only the upper half of each row
                // responds. A touch at y 95 selects (95 - 60) / 30 = 1, since 95 % 30 = 5.
                if (x > 95 && x < 145 && y > 60 && y < 195 && y % 30 <= 15) {
                    optionIndex = (y - 60) / 30;
                }
                if (x > 0 && x < 52 && y > 292 && y < 320) {
                    keyPressed(-6);
                    return;
                }
                if (x > 188 && x < 240 && y > 292 && y < 320) {
                    keyPressed(-7);
                    return;
                }
            } else if (gameState == 15) {
                if (x > 201 && x < 231 && y > 264 && y < 284) {
                    keyPressed(-7);
                    return;
                }
            } else if (gameState == 4) {
                // Any touch in the top 80 px, plus 80 px per unlocked gate, confirms the
                // highlighted gate.
                if (x > 0 && x < 240 && y > 0 && y < 80 + 80 * unlockedLevel) {
                    keyPressed(-6);
                    return;
                }
            } else if (gameState == 7) {
                // After the round ends, the wider button area sends the right soft key. During
                // play, the three skill buttons send keys 1, 2 and 3.
                if (gameOver) {
                    if (x > 162 && x < 240 && y > 241 && y < 266) {
                        keyPressed(-7);
                        return;
                    }
                } else {
                    if (x > 162 && x < 209 && y > 241 && y < 266) {
                        keyPressed(-7);
                        return;
                    }
                    if (x > 90 && x < 126 && y > 286 && y < 313) {
                        keyPressed(KEY_NUM1);
                        return;
                    }
                    if (x > 125 && x < 172 && y > 286 && y < 313) {
                        keyPressed(KEY_NUM2);
                        return;
                    }
                    if (x > 160 && x < 217 && y > 286 && y < 313) {
                        keyPressed(KEY_NUM3);
                    }
                }
            }
        } else {
            if (x > 77 && x < 103 && y > 289 && y < 309) {
                keyPressed(-3);
                return;
            }
            if (x > 137 && x < 163 && y > 289 && y < 309) {
                keyPressed(-4);
                return;
            }
            if (x > 184 && x < 240 && y > 285 && y < 309) {
                keyPressed(-7);
                return;
            }
        }
    }

    /**
     * Sends a release for a list of key codes. keyReleased reacts only to -5 and KEY_NUM5, so of
     * these only -5 has any effect.
     */
    public final void pointerReleased(int x, int y) {
        keyReleased(-21);
        keyReleased(-22);
        keyReleased(-5);
        keyReleased(-1);
        keyReleased(-2);
        keyReleased(-3);
        keyReleased(-4);
        keyReleased(-6);
        keyReleased(-7);
        keyReleased(KEY_POUND);
        keyReleased(KEY_NUM1);
        keyReleased(KEY_NUM3);
    }

    /**
     * Records the move and switches state. returnState is not overwritten when leaving the pause
     * state 17, so a resume returns to the state before the pause. Entries into play from gate
     * select, mission info, play itself, the title, mode select and continue go through the
     * loading state 8, which later switches to nextState and prepares it according to prevState.
     */
    private void setState(byte state) {
        if (gameState != 17) {
            returnState = gameState;
        }
        prevState = gameState;
        nextState = state;
        stateChanged = true;
        if (prevState == 4 && nextState == 7 || prevState == 5 && nextState == 7 || prevState == 7 && nextState == 7
                || prevState == 2 && nextState == 7 || prevState == 3 && nextState == 7
                || prevState == 16 && nextState == 7) {
            gameState = 8;
            return;
        }
        // The tutorial also goes through state 8, but with the timer preset to 220 so the loading
        // bar is skipped.
        if (prevState == 2 && nextState == 15) {
            transitionTimer = 220;
            gameState = 8;
            return;
        }
        gameState = nextState;
    }

    /**
     * Replaces the player with /m.mid as MIDI, realized, prefetched and set to loop forever. It is
     * not started here; paint's per-frame sound check starts it when soundOn is true.
     */
    private void loadMusic() {
        if (music != null) {
            music.close();
        }
        try {
            InputStream is = getClass().getResourceAsStream("/m.mid");
            music = Manager.createPlayer(is, "audio/midi");
            music.realize();
            music.prefetch();
            music.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("load music error");
        }
    }

    /**
     * Saves the sound setting and stops the music. During play it also stamps pauseStart, so the
     * resume can remove the hidden time from the timer.
     */
    public final void hideNotify() {
        soundWasOn = soundOn;
        try {
            music.stop();
        } catch (Exception ignore) {
        }
        if (gameState == 7) {
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * The first call at startup only marks the canvas as shown. Every later call opens the pause
     * state 17 from whatever state is active.
     */
    public final void showNotify() {
        if (shownOnce) {
            setState((byte) 17);
            return;
        }
        shownOnce = true;
    }

    /**
     * Draws the help text as a paged info screen.
     */
    private void drawHelp(Graphics graphics) {
        drawInfoPage(graphics, "游戏帮助", helpText);
        System.out.println(new StringBuffer().append("strHelp = ").append(helpText).toString());
    }

    /**
     * Draws the board for boardIndex. The row being named shows the three editable letters with an
     * underscore under the current one. Outside name entry, two arrows sway beside the title.
     */
    private void drawLeaderboard(Graphics graphics) {
        if (GameResources.backImage == null) {
            try {
                GameResources.backImage = Image.createImage("/back.png");
            } catch (Exception ignore) {
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResources.backImage, 0, 0, 0);
        drawOutlinedText(graphics, boardTitles[boardIndex], 120, 20, 0xffffff, 0xff1287, 17);
        graphics.setColor(0);
        String[] nameList = null;
        int[] scoreList = null;
        switch (boardIndex) {
        case 0:
            nameList = topNames1;
            scoreList = topScores1;
            break;
        case 1:
            nameList = topNames2;
            scoreList = topScores2;
            break;
        case 2:
            nameList = topNames3;
            scoreList = topScores3;
            break;
        default:
            break;
        }
        for (int i = 0; i < nameList.length; i++) {
            if (i == newEntryIndex) {
                graphics.drawString(nameChars[0], 50, 70 + i * 30, 0);
                graphics.drawString(nameChars[1], 50 + GameResources.glyphWidth, 70 + i * 30, 0);
                graphics.drawString(nameChars[2], 50 + (GameResources.glyphWidth << 1), 70 + i * 30, 0);
                graphics.drawString("_", 50 + nameCursor * GameResources.glyphWidth, 70 + i * 30 + 3, 0);
                graphics.drawString(new StringBuffer().append(scoreList[i]).toString(), 170, 70 + i * 30, 0);
            } else {
                drawOutlinedText(graphics, nameList[i], 50, 70 + i * 30, 0xffffff, 0xff1287, 0);
                drawOutlinedText(graphics, new StringBuffer().append(scoreList[i]).toString(), 170, 70 + i * 30,
                        0xffffff, 0xff1287, 0);
            }
        }
        drawOutlinedText(graphics, "返回", 220, 302, 0xffffff, 0xff1287, 40);
        if (enteringName) {
            drawOutlinedText(graphics, "按中键结束输入。", 25, 302, 0xffffff, 0, 36);
            return;
        }
        // The arrow image holds both arrows side by side. A half-width clip at 57 - arrowOffset
        // shows the left half. Drawing at 157 - cropW + arrowOffset under a clip at 157 +
        // arrowOffset shows the right half.
        int cropW = GameResources.arrowImage.getWidth() / 2;
        int cropH = GameResources.arrowImage.getHeight();
        graphics.setClip(57 - arrowOffset, 17, cropW, cropH);
        graphics.drawImage(GameResources.arrowImage, 57 - arrowOffset, 17, 0);
        graphics.setClip(157 + arrowOffset, 17, cropW, cropH);
        graphics.drawImage(GameResources.arrowImage, 157 - cropW + arrowOffset, 17, 0);
        arrowOffset = arrowOffset + 1 > 5 ? 0 : arrowOffset + 1;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Finds the first row of the current mode's board whose score the run beats. It shifts that
     * row and every row below it down by one, dropping the last, and writes the score there; the
     * name is entered later in state 13. Scores 100, 70, 50, 30, 20, 10 and a run of 60 give 100,
     * 70, 60, 50, 30, 20, with the new row at index 2. A tie goes below the existing entry because
     * the test is strict, and a score that beats no row starts no name entry.
     */
    private void recordScore() {
        int i = 0;
        switch (gameMode) {
        case 0:
            for (; i < topScores1.length; i++) {
                if (score > topScores1[i]) {
                    enteringName = true;
                    newEntryIndex = i;
                    boardIndex = gameMode;
                    break;
                }
            }
            if (enteringName) {
                for (int j = topScores1.length - 1; j > newEntryIndex; j--) {
                    topScores1[j] = topScores1[j - 1];
                    topNames1[j] = topNames1[j - 1];
                }
                topScores1[newEntryIndex] = score;
            }
            break;
        case 1:
            for (; i < topScores2.length; i++) {
                if (score > topScores2[i]) {
                    enteringName = true;
                    newEntryIndex = i;
                    boardIndex = gameMode;
                    break;
                }
            }
            if (enteringName) {
                for (int j = topScores2.length - 1; j > newEntryIndex; j--) {
                    topScores2[j] = topScores2[j - 1];
                    topNames2[j] = topNames2[j - 1];
                }
                topScores2[newEntryIndex] = score;
            }
            break;
        case 2:
            for (; i < topScores3.length; i++) {
                if (score > topScores3[i]) {
                    enteringName = true;
                    newEntryIndex = i;
                    boardIndex = gameMode;
                    break;
                }
            }
            if (enteringName) {
                for (int j = topScores3.length - 1; j > newEntryIndex; j--) {
                    topScores3[j] = topScores3[j - 1];
                    topNames3[j] = topNames3[j - 1];
                }
                topScores3[newEntryIndex] = score;
            }
            break;
        default:
            break;
        }
        boardIndex = gameMode;
    }

    /**
     * Draws the gate sprite at the highlighted gate, loading it on first use. Each gate above
     * unlockedLevel gets a locked label at its gateY.
     */
    private void drawGateSelect(Graphics graphics) {
        if (gateSprite == null) {
            try {
                gateImage = Image.createImage("/guanqia.png");
                gateSprite = new SpriteAnimation("/guanqia.sprite", gateImage);
            } catch (Exception ignore) {
            }
        }
        gateSprite.setSpeed(50);
        gateSprite.reset();
        gateSprite.setSequence(gateIndex);
        gateSprite.draw(graphics, 120, 160);
        for (int i = 0; i < 4; i++) {
            if (i > unlockedLevel) {
                drawOutlinedText(graphics, "未开启", 225, gateY[i], 0, 0xff0000, 40);
            }
        }
    }

    /**
     * Shows the mission number and the text the caller wrapped into wrappedText, one line every
     * lineHeight + 2 px from y 70.
     */
    private void drawMissionInfo(Graphics graphics) {
        if (GameResources.backImage == null) {
            try {
                GameResources.backImage = Image.createImage("/back.png");
            } catch (Exception ignore) {
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameResources.backImage, 0, 0, 0);
        drawOutlinedText(graphics, "任务目标", 120, 18, 0xffffff, 0xff1287, 17);
        drawOutlinedText(graphics, new StringBuffer().append("第").append(missionIndex + 1).append("关").toString(),
                120, 45, 0xffffff, 0xff1287, 17);
        for (int i = 0; i < wrappedText.length; i++) {
            drawOutlinedText(graphics, wrappedText[i], 25, 70 + i * (GameResources.lineHeight + 2), 0xffffff, 0xff1287, 0);
        }
        drawButtonBar(graphics);
    }

    /**
     * A failed attempt adds 60 points. A cleared mission done within 50 s earns 600. Past that it
     * earns 300 + (25000 - over) * 300 / 50000, where over is the ms past 50 s, floored at 60. So
     * 60 s gives 390, 100 s gives 150, and from 115 s on the result is 60.
     */
    private void computeMissionScore() {
        long[] limits = {50000L, 50000L, 50000L, 50000L, 50000L};
        if (gameOver) {
            lastScore = 60;
            score += lastScore;
        }
        if (levelCleared) {
            long used;
            if ((used = levelEndTime - levelStartTime - pausedTotal) <= limits[missionIndex]) {
                lastScore = 600;
            } else {
                lastScore = (int) (300 + (25000L - (used - limits[missionIndex])) * 300 / limits[missionIndex]);
                if (lastScore < 60) {
                    lastScore = 60;
                }
            }
            score += lastScore;
        }
    }

    /**
     * Draws the five options, the selected one in white, with the current sound state appended to
     * item 2.
     */
    private void drawOptions(Graphics graphics) {
        if (GameResources.backImage == null) {
            try {
                GameResources.backImage = Image.createImage("/back.png");
            } catch (Exception ignore) {
            }
        }
        graphics.drawImage(GameResources.backImage, 0, 0, 0);
        for (int i = 0; i < optionItems.length; i++) {
            int color;
            if (i == optionIndex) {
                color = 0xffffff;
            } else {
                color = 0xbcbcbc;
            }
            drawOutlinedText(graphics, new StringBuffer(optionItems[i])
                    .append(i == 2 ? soundOn ? "    开" : "    关" : "").toString(), 120, 60 + i * 30, color, 0xff1287, 17);
        }
        drawButtonBar(graphics);
    }

    /**
     * Draws one frame of play. Backdrop, time bar, stick with its cells, board cells, numbers,
     * skill icons and role animation come first, then the countdown, the clear effect or the end
     * banner. It also ends the round when time runs out and starts the timer when the countdown
     * finishes.
     */
    private void drawGame(Graphics graphics) {
        graphics.drawImage(GameResources.boardImage, 0, 0, 0);
        if (!gameOver && !levelCleared && playing) {
            elapsedTime = (int) (System.currentTimeMillis() - timerStart);
            // The bar shrinks from the top as time passes. At 75000 of 150000 ms, the clip starts
            // at y 2 + 140 and is 140 px high.
            graphics.setClip(232, 2 + elapsedTime * barHeight / timeLimit, barWidth, (timeLimit - elapsedTime) * barHeight / timeLimit);
            if (GameResources.barImage != null) {
                graphics.drawImage(GameResources.barImage, 238, 2, 24);
            }
            // Running out of time ends the round; mission mode also stamps its end time.
            if (elapsedTime >= timeLimit) {
                gameOver = true;
                if (gameMode == 1) {
                    levelEndTime = System.currentTimeMillis();
                }
            }
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setClip(0, 0, 240, 280);
        // The stick is centred on its column. The column's left edge is at 50 + cursorX and
        // columns are 30 px wide, so the centre is at cursorX + 65.
        graphics.drawImage(GameResources.stickImage, cursorX + 50 + 15, cursorY - 60 + GameResources.boardOffset + 35, 17);
        if (!stuckCells.isEmpty()) {
            int size = stuckCells.size();
            // Stick cells are given the position size - i - 1, so the last picked cell is drawn at
            // position 0.
            for (int i = 0; i < size; i++) {
                ((SkewerCell) stuckCells.elementAt(i)).draw(graphics, size - i - 1);
            }
        }
        // Cells use board coordinates, so the origin moves to the board's left edge at x 50 and
        // down by boardOffset - 60, then moves back after the loop.
        graphics.translate(50, -60 + GameResources.boardOffset);
        for (int i = 0; i < GameResources.cellCount; i++) {
            if (cells[i] != null) {
                cells[i].draw(graphics);
            }
        }
        graphics.translate(-50, -(-60 + GameResources.boardOffset));
        drawNumber(graphics, 10, 155, new StringBuffer().append(score).toString());
        drawNumber(graphics, 10, 215, new StringBuffer().append(pickedCount).toString());
        // A single glyph of the digit image is clipped in as the separator between pickedCount and
        // maxPicks.
        graphics.setClip(23, 215, 9, 12);
        graphics.drawImage(GameResources.digitImage, -67, 215, 0);
        drawNumber(graphics, 35, 215, new StringBuffer().append(maxPicks).toString());
        // Level mode shows stage + 1 and round + 1. Mission mode shows the mission number and its
        // progress. Endless mode shows chainCount + 1.
        if (gameMode == 0) {
            drawNumber(graphics, 10, 105, new StringBuffer().append(stage + 1).toString());
            graphics.setClip(20, 105, 9, 12);
            graphics.drawImage(GameResources.digitImage, -79, 105, 0);
            drawNumber(graphics, 30, 105, new StringBuffer().append(roundIndex + 1).toString());
        } else if (gameMode == 1) {
            switch (missionIndex) {
            case 0:
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                // Mission 0 shows the target kind's image and runs made out of runs needed. A
                // two-digit count starts 6 px further left.
                graphics.drawImage(GameResources.cellImages[missionCounters[0][0]], 9, 3, 0);
                drawNumber(graphics, missionCounters[0][1] > 9 ? 4 : 10, 36, new StringBuffer().append(missionCounters[0][1]).toString());
                graphics.setClip(22, 36, 9, 12);
                graphics.drawImage(GameResources.digitImage, -68, 36, 0);
                drawNumber(graphics, 29, 36, new StringBuffer().append(missionCounters[0][2]).toString());
                break;
            case 1:
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                break;
            case 2:
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                drawNumber(graphics, missionCounters[2][0] > 9 ? 4 : 10, 36, new StringBuffer().append(missionCounters[2][0]).toString());
                graphics.setClip(22, 36, 9, 12);
                graphics.drawImage(GameResources.digitImage, -68, 36, 0);
                drawNumber(graphics, 29, 36, new StringBuffer().append(missionCounters[2][1]).toString());
                break;
            case 3:
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                drawNumber(graphics, missionCounters[3][0] > 9 ? 4 : 10, 36, new StringBuffer().append(missionCounters[3][0]).toString());
                graphics.setClip(22, 36, 9, 12);
                graphics.drawImage(GameResources.digitImage, -68, 36, 0);
                drawNumber(graphics, 29, 36, new StringBuffer().append(missionCounters[3][1]).toString());
                break;
            case 4:
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                drawNumber(graphics, 18, 105, new StringBuffer().append(missionIndex + 1).toString());
                drawNumber(graphics, missionCounters[4][0] > 9 ? 4 : 10, 36, new StringBuffer().append(missionCounters[4][0]).toString());
                graphics.setClip(22, 36, 9, 12);
                graphics.drawImage(GameResources.digitImage, -68, 36, 0);
                drawNumber(graphics, 29, 36, new StringBuffer().append(missionCounters[4][1]).toString());
                break;
            default:
                break;
            }
        } else if (gameMode == 2) {
            drawNumber(graphics, 10, 105, new StringBuffer().append(chainCount + 1).toString());
        }
        // The skill image is a grid of 27 px icons. Column i is the skill, and row 1 is the
        // charged look, chosen when the gauge is 100 or more.
        for (int i = 0; i < 3; i++) {
            graphics.setClip(100 + i * 45, 285, 27, 27);
            int full = 0;
            if (gauges[i] >= 100) {
                full = 1;
            }
            graphics.drawImage(GameResources.skillImage, 100 + i * 45 - i * 27, 285 - full * 27, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        int animSpeed = 0;
        // roleMode selects the role animation. 0 is idle, with the tip shown 2500 ms at a time. 1
        // is the reaction to a clear, which returns to idle at frame 3 unless the round is won. 2
        // is game over.
        switch (roleMode) {
        case 0:
            animSpeed = 50;
            if (tipVisible) {
                if (waitElapsed(2500L)) {
                    tipVisible = false;
                }
                break;
            }
            roleSprite.reset();
            roleSprite.setSequence(0);
            if (roleSprite.isAtFrame(2)) {
                tipVisible = true;
            }
            break;
        case 1:
            animSpeed = 100;
            roleSprite.reset();
            roleSprite.setSequence(1);
            if (!levelCleared && roleSprite.isAtFrame(3)) {
                roleSprite.setSequence(0);
                roleMode = 0;
                tipVisible = true;
                waitTimerSet = false;
            }
            break;
        case 2:
            animSpeed = 80;
            roleSprite.reset();
            roleSprite.setSequence(2);
            break;
        default:
            break;
        }
        roleSprite.setSpeed(animSpeed);
        roleSprite.draw(graphics, 85, 310);
        if (!inTutorial) {
            // "3, 2, 1" countdown before the round starts
            if (!playing) {
                if (GameResources.slideImage != null) {
                    graphics.drawImage(GameResources.slideImage, slideX, 160, 10);
                }
                // Countdown phase. The banner slides right 12 px per frame until x 240 and the
                // countdown sprite plays. Once its frame reaches 17, the shared timer waits 720 ms
                // and then sets slideDone.
                if (!slideDone) {
                    if (slideX < 240) {
                        slideX += 12;
                    } else {
                        slideX = 240;
                        countdownSprite.setSequence(0);
                        countdownSprite.setSpeed(85);
                        countdownSprite.draw(graphics, 105, 175);
                        if (countdownSprite.getFrame() < 17) {
                            countdownSprite.reset();
                        } else if (waitElapsed(720L)) {
                            slideDone = true;
                        }
                    }
                } else {
                    // The banner then slides back 20 px per frame, and play begins when it reaches
                    // 0.
                    countdownSprite.draw(graphics, 105, 175);
                    if (slideX > 0) {
                        slideX -= 20;
                    } else {
                        slideX = 0;
                        playing = true;
                        countdownSprite.setRunning(0);
                        // A round loaded from a save keeps the timerStart that loadGame rebuilt.
                        // Otherwise the timer starts now, and a mission attempt also starts its
                        // own clock and clears pausedTotal.
                        if (prevState != 16) {
                            timerStart = System.currentTimeMillis();
                            if (gameMode == 1) {
                                levelStartTime = System.currentTimeMillis();
                                pausedTotal = 0L;
                                if (missionIndex == 1) {
                                    timerStart -= missionCounters[1][0];
                                }
                            }
                        }
                    }
                }
            }
        }
        // The bomb animation plays once at the stick and stops on its last frame.
        if (showEffect) {
            bombSprite.reset();
            bombSprite.setSequence(0);
            bombSprite.setSpeed(10);
            bombSprite.draw(graphics, effectX, effectY);
            if (bombSprite.getFrame() == bombSprite.getFrameCount() - 1) {
                showEffect = false;
                bombSprite.setRunning(0);
            }
        }
        // End of round: the end images load once, the banner slides in, then the end animation
        // plays, sequence 1 for game over and 0 for a clear.
        if (gameOver || levelCleared) {
            if (endSprite == null) {
                try {
                    endEffectImage = Image.createImage("/endeffect.png");
                    endSprite = new SpriteAnimation("/endeffect.sprite", endEffectImage);
                } catch (Exception ignore) {
                }
            }
            if (GameResources.enterImage == null) {
                try {
                    GameResources.enterImage = Image.createImage("/enter.png");
                } catch (Exception ignore) {
                }
            }
            if (GameResources.slideImage != null) {
                graphics.drawImage(GameResources.slideImage, slideX, 160, 10);
            }
            if (slideX < 240) {
                slideX += 12;
                return;
            }
            slideX = 240;
            endSprite.setSequence(gameOver ? 1 : 0);
            endSprite.reset();
            endSprite.setSpeed(80);
            endSprite.draw(graphics, 120, 160);
            // The enter image holds two 64 px wide buttons. A clear shows the one at the image's
            // left edge; a game over draws the image 64 px further left, so the second button
            // shows in the same clip.
            graphics.setClip(164, 278 - GameResources.enterImage.getHeight(), 64, 49);
            if (levelCleared) {
                graphics.drawImage(GameResources.enterImage, 164, 278, 36);
            }
            if (gameOver) {
                graphics.drawImage(GameResources.enterImage, 100, 278, 36);
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * During a round it handles pause, shots, movement and the three skills. After the round ends
     * it reacts only to the right soft key, moving on according to mode and outcome.
     */
    private void handleGameKey(int keyCode) {
        if (!gameOver && !levelCleared) {
            switch (keyCode) {
            case -6:
                setState((byte) 12);
                // pauseStart lets the options screen remove the paused time when play resumes.
                pauseStart = System.currentTimeMillis();
                break;
            case -5:
            case KEY_NUM5:
                // No shot can start while rows are waiting to be dealt.
                if (!needsRefill) {
                    pressHeld = true;
                }
                return;
            case -4:
            case KEY_NUM6:
                if (pressHeld) {
                    return;
                }
                // Columns run from 0 to 150 in 30 px steps.
                if (cursorX < 150) {
                    cursorX += 30;
                }
                return;
            case -3:
            case KEY_NUM4:
                if (pressHeld) {
                    return;
                }
                if (cursorX > 15) {
                    cursorX -= 30;
                }
                return;
            case KEY_NUM1:
                // skill 1: push a new row of cells in
                if (gauges[0] >= 100) {
                    needsRefill = true;
                    pendingRefill = 1;
                    gauges[0] = 0;
                    // The new row pushes every row down 30 px, so the counts move one slot toward
                    // the bottom. The bottom row's count goes to the below-board slot, and the new
                    // top slot starts at 0.
                    rowCounts[rowCounts.length - 1] = rowCounts[0];
                    for (int row = pendingRefill; row < rowCounts.length - 1; row++) {
                        rowCounts[row - pendingRefill] = rowCounts[row];
                    }
                    rowCounts[rowCounts.length - 1 - 1] = 0;
                    spawnCells();
                }
                return;
            case KEY_NUM2:
                // skill 2: clear everything on the stick
                if (gauges[1] >= 100) {
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i] != null) {
                            System.out.println(new StringBuffer().append("cell[").append(i).append("].cell_Y = ")
                                    .append(cells[i].y).toString());
                        }
                    }
                    System.out.println(new StringBuffer().append("stickCell.size()= ").append(stuckCells.size()).toString());
                    // Only stick cells still marked matched are taken off the board. Either way,
                    // the stick is then emptied and the pick count cleared.
                    for (int i = 0; i < stuckCells.size(); i++) {
                        if (cells[((SkewerCell) stuckCells.elementAt(i)).index] != null
                                && cells[((SkewerCell) stuckCells.elementAt(i)).index].matched) {
                            cells[((SkewerCell) stuckCells.elementAt(i)).index] = null;
                        }
                    }
                    stuckCells.removeAllElements();
                    pickedCount = 0;
                    gauges[1] = 0;
                }
                return;
            case KEY_NUM3:
                // skill 3: clear the lowest row
                if (gauges[2] >= 100) {
                    int count = 0;
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i] != null) {
                            System.out.println(new StringBuffer().append("cell[").append(i).append("].cell_Y = ")
                                    .append(cells[i].y).toString());
                        }
                    }
                    // Cells at y 60 or more, two rows below the bottom, are removed without being
                    // counted. Then up to six unmatched cells below the bottom row are removed and
                    // counted.
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i] != null && cells[i].y >= 60) {
                            cells[i] = null;
                        }
                        if (cells[i] != null && cells[i].y > 0 && !cells[i].matched) {
                            System.out.println(new StringBuffer().append("j = ").append(i).toString());
                            cells[i] = null;
                            count++;
                        }
                        if (count >= 6) {
                            break;
                        }
                    }
                    System.out.println(new StringBuffer().append("count = ").append(count).toString());
                    // With nothing below the bottom row, it removes up to six cells of the bottom
                    // row, deals one new row on top and moves the row counts down.
                    if (count == 0) {
                        for (int i = 0; i < cells.length; i++) {
                            if (cells[i] != null && cells[i].y == 0) {
                                cells[i] = null;
                                count++;
                            }
                            if (count >= 6) {
                                break;
                            }
                        }
                        needsRefill = true;
                        pendingRefill = 1;
                        shiftRowCounts();
                        spawnCells();
                    }
                    gauges[2] = 0;
                }
                return;
            default:
                break;
            }
            return;
        }
        if (playing) {
            if (levelCleared) {
                if (gameMode == 0) {
                    if (keyCode == -7) {
                        // Rounds 0 and 1 of a stage restart through the loading screen, which
                        // advances roundIndex. After round 2 the next gate is unlocked, up to gate
                        // 3.
                        if (roundIndex < 2) {
                            resetLevel();
                            setState((byte) 7);
                            roundScore = 0;
                        } else {
                            resetLevel();
                            if (unlockedLevel < 3) {
                                unlockedLevel++;
                            }
                            setState((byte) 7);
                            roundScore = 0;
                        }
                    }
                } else if (gameMode == 1 && keyCode == -7) {
                    // resetLevel runs computeMissionScore while levelCleared is still set, so the
                    // cleared mission is scored. The index moves to the next mission only
                    // afterwards, and the result screen follows.
                    resetLevel();
                    missionIndex++;
                    wrappedText = null;
                    currentText = missionTexts[missionIndex];
                    wrappedText = wrapText(missionTexts[missionIndex], 190, 0, GameResources.font);
                    levelPassed = true;
                    setState((byte) 14);
                }
            } else if (gameOver) {
                if (gameMode == 0) {
                    if (keyCode == -7) {
                        roundIndex = 0;
                        // recordScore runs before resetLevel so a new leaderboard entry keeps the
                        // score: resetLevel does not zero it while a name is being entered.
                        recordScore();
                        resetLevel();
                        setState((byte) 13);
                    }
                } else if (gameMode == 1) {
                    if (keyCode == -7) {
                        // gameMode goes to 0 before resetLevel, so the failed mission is not
                        // scored and the full reset clears the score. State 111 sets mode 1 back
                        // for a retry of the same mission.
                        gameMode = 0;
                        resetLevel();
                        if (attemptsLeft == 0) {
                            missionIndex = 0;
                            setState((byte) 2);
                        } else {
                            setState((byte) 111);
                        }
                    }
                } else if (gameMode == 2 && keyCode == -7) {
                    // Endless mode follows the same order, so its score also survives for name
                    // entry.
                    recordScore();
                    resetLevel();
                    setState((byte) 13);
                }
            }
        }
        if (debugLog) {
            System.out.println(new StringBuffer().append("score ").append(score).toString());
        }
    }

    /**
     * Advances play by one frame after drawing. At the round's end it only sets the role
     * animation. While select is held it moves the stick and picks cells. Otherwise it retracts
     * the stick, deals waiting rows, looks for further runs and removes a marked run with its
     * rewards.
     */
    private void updateGame() {
        if (gameOver) {
            roleMode = 2;
            return;
        }
        if (levelCleared) {
            roleMode = 1;
            return;
        }
        if (pressHeld) {
            // the stick shoots up and collects cells in its column
            if (inTutorial) {
                // The stick stops at -22 in the tutorial and at -boardOffset in play.
                if (cursorY > -22) {
                    cursorY -= 5;
                }
            } else if (cursorY > -GameResources.boardOffset) {
                cursorY -= 5;
            }
            for (int i = 0; i < cells.length; i++) {
                // A cell is hit when cursorX falls inside its 30 px column and the tip has risen
                // above the cell's y. Cells already picked are skipped.
                if (cells[i] != null && !cells[i].matched && cursorX >= cells[i].x && cursorX < cells[i].x + 30
                        && cursorY < cells[i].y) {
                    cells[i].matched = true;
                    cells[i].stuck = true;
                    pendingSelect = true;
                    stuckCells.addElement(cells[i]);
                    // The cell is put on the stick before this test. So the pick made with
                    // pickedCount already at maxPicks, the eighth, ends the game.
                    if (pickedCount >= maxPicks) {
                        gameOver = true;
                        if (gameMode == 1) {
                            levelEndTime = System.currentTimeMillis();
                        }
                        return;
                    }
                    pickedCount++;
                    // Picks from cells below the board are counted in the last slot; other picks
                    // are counted by row, so a cell at y -60 counts in row 2.
                    if (cells[i].y > 0) {
                        rowCounts[GameResources.rowCount - 1]++;
                    } else {
                        rowCounts[Math.abs(cells[i].y) / 30]++;
                    }
                }
            }
            return;
        }
        // The stick drops 8 px per frame. spawnCells deals waiting rows only once the stick is
        // back at 30 or lower, so rows never arrive while it is raised. From -120 this takes 19
        // frames.
        if (cursorY < 30) {
            cursorY += 8;
        } else {
            spawnCells();
        }
        if (comboPending) {
            comboPending = false;
            findRun();
        }
        if (dropPending) {
            roleMode = 1;
            int removed = 0;
            // Every pass removes index runStart because the Vector shifts later elements left
            // after each removeElementAt. The loop only counts runEnd - runStart removals; a
            // run at 2..5 removes four cells.
            for (int i = runStart; i < runEnd; i++) {
                // Only cells still marked matched are taken off the board. pickedCount drops by
                // one for every stick cell removed either way.
                if (cells[((SkewerCell) stuckCells.elementAt(runStart)).index].matched) {
                    cells[((SkewerCell) stuckCells.elementAt(runStart)).index] = null;
                }
                stuckCells.removeElementAt(runStart);
                pickedCount--;
                removed++;
            }
            // Level and endless modes score the run and add time. In mission mode only the
            // mission's goal counts: mission 0 counts and times runs of the target kind, 1 only
            // adds time, 2 counts runs of exactly four, 3 counts any run and 4 counts runs of
            // exactly five.
            if (gameMode == 0) {
                addScore(removed);
                adjustTime(removed);
            } else if (gameMode == 1) {
                switch (missionIndex) {
                case 0:
                    if (lastRunKind == missionCounters[missionIndex][0]) {
                        adjustTime(removed);
                        missionCounters[missionIndex][1]++;
                    }
                    break;
                case 1:
                    adjustTime(removed);
                    break;
                case 2:
                    if (removed == 4) {
                        missionCounters[missionIndex][0]++;
                    }
                    break;
                case 3:
                    missionCounters[missionIndex][0]++;
                    break;
                case 4:
                    if (removed == 5) {
                        missionCounters[missionIndex][0]++;
                    }
                    break;
                default:
                    break;
                }
            } else if (gameMode == 2) {
                addScore(removed);
                adjustTime(removed);
            }
            // Each gauge below 100 gains (removed - 2) * 2: 2 for a run of three, 6 for a run of
            // five.
            for (int i = 0; i < gauges.length; i++) {
                if (gauges[i] < 100) {
                    gauges[i] += removed - 2 << 1;
                }
            }
            // Checks whether the current mission's goal is met. Mission 1 is met when time bonuses
            // have brought timerStart up to the current time, starting from its 20 s head start.
            missionCheck:
            switch (gameMode) {
            case 1:
                switch (missionIndex) {
                case 0:
                    if (missionCounters[missionIndex][1] >= missionCounters[missionIndex][2]) {
                        missionCounters[missionIndex][1] = 0;
                        levelCleared = true;
                    }
                    break;
                case 1:
                    if (timerStart >= System.currentTimeMillis()) {
                        levelCleared = true;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    if (missionCounters[missionIndex][0] >= missionCounters[missionIndex][1]) {
                        missionCounters[missionIndex][0] = 0;
                        levelCleared = true;
                        // The fifth mission is the last: it is timed, scored, recorded and leads to
                        // the win screen. The labeled break skips the end-time stamp below.
                        if (missionIndex == 4) {
                            levelEndTime = System.currentTimeMillis();
                            computeMissionScore();
                            gameOver = true;
                            recordScore();
                            missionIndex = 0;
                            gameMode = 0;
                            resetLevel();
                            setState((byte) 9);
                            break missionCheck;
                        }
                    }
                    break;
                default:
                    break;
                }
                // Missions 0 to 3 stamp their end time here when cleared; mission 4 has already
                // left through the labeled break.
                if (levelCleared) {
                    levelEndTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
            }
            dropPending = false;
            runEnd = 0;
            runStart = 0;
            showEffect = true;
            // The clear effect is placed near the stick's tip, in screen coordinates.
            effectX = cursorX + 50 + 12;
            effectY = cursorY - 60 + GameResources.boardOffset + 75;
            // Three or more cells left on the stick may hold another run. comboPending makes the
            // next frame call findRun again, so runs clear one per frame.
            if (pickedCount >= 3) {
                comboPending = true;
            }
        }
    }

    /**
     * Deals pendingRefill new rows of six when needsRefill is set. Existing cells move down 30 px
     * per new row, and empty slots are filled in index order, left to right and then upward,
     * starting at baseY.
     */
    private void spawnCells() {
        if (needsRefill) {
            // In endless mode, a refill while chainCount is a multiple of 40, 0 included, adds a
            // cell kind up to 7 and loads its images.
            if (gameMode == 2 && cellKinds < 7 && chainCount % 40 == 0) {
                cellKinds++;
                loadCellImages();
            }
            int added = 0;
            // Top of the new rows. With rowCount 6 and one pending row this is -(6 - 1 - 1) *
            // 30 = -120, the highest row of a fresh board; a second pending row goes 30 px above
            // it.
            int baseY = -(GameResources.rowCount - 1 - pendingRefill) * 30;
            int x = 0;
            int rowOffset = 0;
            boolean sameRow = true;
            boolean newRow = false;
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].y += pendingRefill * 30;
                } else if (added < pendingRefill * 6) {
                    int roll;
                    int kind;
                    // roll runs from 0 to cellKinds + 2. While missionIndex is 0, rolls above
                    // cellKinds give missionCounters[0][0], so with 5 kinds rolls 6 and 7 give it
                    // and the rest give roll % 5. missionIndex is also 0 outside mission mode.
                    if ((roll = Math.abs(rng.nextInt()) % (cellKinds + 3)) > cellKinds && missionIndex == 0) {
                        kind = missionCounters[0][0];
                    } else {
                        kind = roll % cellKinds;
                    }
                    cells[i] = new SkewerCell(kind);
                    cells[i].x = x;
                    cells[i].y = baseY + rowOffset;
                    cells[i].index = i;
                    added++;
                    // After every sixth cell, x returns to 0 and rowOffset moves 30 px up, so
                    // twelve cells make two rows.
                    if (added % 6 == 0) {
                        newRow = true;
                        sameRow = false;
                    }
                    if (newRow) {
                        rowOffset -= 30;
                        newRow = false;
                    }
                    if (sameRow) {
                        x += 30;
                    } else {
                        x = 0;
                        sameRow = true;
                    }
                }
            }
            needsRefill = false;
            pendingRefill = 0;
        }
    }

    /**
     * Loads the images for the current kinds and the frame, then rebuilds the board backdrop
     * image. The first failed load silently skips every remaining step.
     */
    private void loadCellImages() {
        try {
            // Three images per kind. Only missing ones are loaded, so raising cellKinds just adds
            // the new kinds. boardTileImage is loaded for the current stage only when null and is
            // kept until the full reset drops it.
            for (int i = 0; i < cellKinds; i++) {
                if (GameResources.cellImages[i] == null) {
                    GameResources.cellImages[i] = Image.createImage(new StringBuffer().append("/cell/").append(i).append(".png").toString());
                    GameResources.cellImagesSel[i] = Image.createImage(new StringBuffer().append("/cell/").append(i).append("_.png").toString());
                    GameResources.cellImagesBroken[i] = Image.createImage(new StringBuffer().append("/cell/b").append(i).append(".png").toString());
                }
            }
            if (menuBgImage0 == null) {
                menuBgImage0 = Image.createImage("/menu0.png");
            }
            if (menuBgImage1 == null) {
                menuBgImage1 = Image.createImage("/menu1.png");
            }
            if (menuBgImage2 == null) {
                menuBgImage2 = Image.createImage("/menu2.png");
            }
            if (boardTileImage == null) {
                boardTileImage = Image.createImage(new StringBuffer().append("/back").append(stage).append(".png").toString());
            }
            GameResources.boardImage = null;
            // The backdrop is composed once into an off-screen image so drawGame draws it with one
            // drawImage. It tiles boardTileImage over six 30 px columns from x 50, then adds the
            // frame images.
            GameResources.boardImage = Image.createImage(240, 320);
            Graphics graphics = GameResources.boardImage.getGraphics();
            for (int i = 0; i < 6; i++) {
                // rowCount + 5 rows of 30 px tiles cover the image height; with rowCount 6 that is
                // 11 tiles, or 330 px, for the 320 px image.
                for (int j = 0; j < GameResources.rowCount + 5; j++) {
                    graphics.drawImage(boardTileImage, 50 + i * 30, j * 30, 0);
                }
            }
            graphics.drawImage(menuBgImage0, 0, 0, 0);
            // Anchor 36 places menu1 by its bottom-left corner at the image bottom; anchor 24
            // places menu2 by its top-right corner.
            graphics.drawImage(menuBgImage1, 0, 320, 36);
            graphics.drawImage(menuBgImage2, 240, 0, 24);
        } catch (Exception ignore) {
        }
    }

    /**
     * Loads the stick, skill, banner, bar, countdown, role and bomb graphics, skipping any already
     * loaded. Each sprite is built after its image, and the first failure silently skips the rest.
     */
    private void loadGameImages() {
        try {
            if (GameResources.stickImage == null) {
                GameResources.stickImage = Image.createImage("/stick.png");
            }
            if (GameResources.skillImage == null) {
                GameResources.skillImage = Image.createImage("/skill.png");
            }
            if (GameResources.slideImage == null) {
                GameResources.slideImage = GameResources.cropImage("", 0, 240, 50, 80);
            }
            if (GameResources.barImage == null) {
                GameResources.barImage = GameResources.cropImage("", 0, 6, 280, 170);
            }
            if (countdownImage == null) {
                countdownImage = Image.createImage("/321.png");
            }
            if (roleImage == null) {
                roleImage = Image.createImage("/role.png");
            }
            if (roleSprite == null) {
                roleSprite = new SpriteAnimation("/role.sprite", roleImage);
            }
            if (bombImage == null) {
                bombImage = Image.createImage("/bomb.png");
            }
            if (countdownSprite == null) {
                countdownSprite = new SpriteAnimation("/321.sprite", countdownImage);
            }
            if (bombSprite == null) {
                bombSprite = new SpriteAnimation("/bomb.sprite", bombImage);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Each run scores (removed - 2) * 10: 10 for three, 30 for five. roundScore counts the same
     * points for the current round only.
     */
    private void addScore(int removed) {
        score += (removed - 2) * 10;
        roundScore += (removed - 2) * 10;
        switch (gameMode) {
        case 0:
            // A round is won once roundScore reaches 10 + 10 * roundIndex + 10 * stage, from 10
            // (stage 0, round 0) to 60 (stage 3, round 2). Winning the third round of the fourth
            // stage ends the game on the win screen instead.
            if (roundScore >= 10 + roundIndex * 10 + stage * 10) {
                // gameOver is set before recordScore and resetLevel, so resetLevel does the full
                // reset while a new leaderboard entry keeps the score for naming.
                if (stage + 1 >= 4 && roundIndex >= 2) {
                    gameOver = true;
                    recordScore();
                    resetLevel();
                    setState((byte) 9);
                    return;
                }
                // A normal round win sets levelCleared for the end banner, refills all gauges and
                // starts the next round's points from 0.
                levelCleared = true;
                gauges[0] = 100;
                gauges[1] = 100;
                gauges[2] = 100;
                roundScore = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Gives back (count - 2) * 5000 - (count - 3) * 3000 - stage * 1000 ms by moving timerStart
     * later. At stage 0 a run of three gives 5000, four give 7000 and five give 9000; stage 3
     * takes 3000 off each. timerStart is never moved past the current time, so elapsed time never
     * goes below zero and the bar refills at most to full.
     */
    private void adjustTime(int count) {
        int delta = (count - 2) * 5000 - (count - 3) * 3000 - stage * 1000;
        timerStart = timerStart + delta < System.currentTimeMillis() ? timerStart + delta : System.currentTimeMillis();
    }

    /**
     * Scans the stick from runEnd, where the last scan stopped, for the first run of three or
     * more equal kinds and marks it as stuckCells[runStart .. runEnd). updateGame removes that
     * range once dropPending is set. Only one run is marked per call; any further run is found on
     * a later frame through comboPending.
     */
    private void findRun() {
        // look for three or more equal cells in a row on the stick
        while (stuckCells.size() - runEnd > 2 && !dropPending) {
            // Each pass starts a candidate at runEnd. A match of fewer than three leaves runEnd on
            // the first mismatching cell, where the next pass begins, so kinds A A B B B give
            // runStart 2 and runEnd 5. The loop runs only while three cells remain from runEnd, so
            // runEnd + 1 and runEnd + 2 exist.
            int kind = ((SkewerCell) stuckCells.elementAt(runEnd)).kind;
            runStart = runEnd;
            runEnd++;
            if (debugLog) {
                System.out.println("1");
            }
            if (((SkewerCell) stuckCells.elementAt(runEnd)).kind == kind) {
                if (debugLog) {
                    System.out.println("3");
                }
                runEnd++;
                if (((SkewerCell) stuckCells.elementAt(runEnd)).kind == kind) {
                    if (debugLog) {
                        System.out.println("4");
                    }
                    dropPending = true;
                    runEnd++;
                    lastRunKind = kind;
                    if (tutorialStep[4] == 0) {
                        tutorialStep[4] = 1;
                        barLevel = (timeLimit - elapsedTime) * barHeight / timeLimit;
                    }
                    // Extends the run past its third cell. i and runEnd advance together, so
                    // elementAt(runEnd) stays in range. Example: kinds A A A A B from index 0
                    // give runStart 0 and runEnd 4.
                    for (int i = runEnd; i < stuckCells.size(); i++) {
                        if (debugLog) {
                            System.out.println("8");
                        }
                        if (((SkewerCell) stuckCells.elementAt(runEnd)).kind != kind) {
                            break;
                        }
                        runEnd++;
                    }
                    continue;
                }
                if (debugLog) {
                    System.out.println("5");
                }
                continue;
            }
            if (debugLog) {
                System.out.println("6");
            }
        }
        if (!dropPending) {
            runEnd = 0;
            runStart = 0;
        }
    }

    /**
     * Moves each board-row count down by pendingRefill slots and zeroes the top pendingRefill
     * board slots. With six slots and pendingRefill 1, slots 1 to 4 move to slots 0 to 3 and slot
     * 4 becomes 0.
     */
    private void shiftRowCounts() {
        if (needsRefill) {
            for (int row = pendingRefill; row < rowCounts.length - 1; row++) {
                rowCounts[row - pendingRefill] = rowCounts[row];
            }
            int idx = rowCounts.length - 1 - 1;
            for (int row = pendingRefill; row > 0; row--) {
                rowCounts[idx] = 0;
                idx--;
            }
        }
    }

    /**
     * Writes unlockedLevel as one int into record 1 of "gate", adding the record if the store is
     * empty, and shows a success or failure message.
     */
    private void saveGate() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(unlockedLevel);
            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();
            RecordStore rs = RecordStore.openRecordStore("gate", true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
            if (debugLog) {
                System.out.println("save ok");
            }
            System.out.println(new StringBuffer().append("保存关卡成功：").append(unlockedLevel).toString());
            showMessage = true;
            message = "保存成功";
        } catch (Exception e) {
            System.out.println("datasave error");
            showMessage = true;
            message = "保存关卡失败";
        }
    }

    /**
     * Record 1 of store "CCS" + slot, in this order: stage, roundIndex, savedStage (slot 0 only),
     * score, roundScore, cellKinds, pickedCount. Then each cell as kind, x, y, index, matched,
     * stuck, or -1 if empty. Then the stick size and cell indices, three gauges, elapsed time at
     * the pause and the row counts. Slot 1 adds the mission index, its counters, pausedTotal and
     * mission time. loadGame reads the same order, so both must change together.
     */
    private void saveGame(int slot) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(stage);
            dos.writeInt(roundIndex);
            if (slot == 0) {
                dos.writeInt(savedStage);
            }
            dos.writeInt(score);
            dos.writeInt(roundScore);
            dos.writeInt(cellKinds);
            dos.writeInt(pickedCount);
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    dos.writeInt(cells[i].kind);
                    dos.writeInt(cells[i].x);
                    dos.writeInt(cells[i].y);
                    dos.writeInt(cells[i].index);
                    dos.writeBoolean(cells[i].matched);
                    dos.writeBoolean(cells[i].stuck);
                } else {
                    dos.writeInt(-1);
                }
            }
            if (stuckCells.size() != 0) {
                dos.writeInt(stuckCells.size());
                for (int i = 0; i < stuckCells.size(); i++) {
                    dos.writeInt(((SkewerCell) stuckCells.elementAt(i)).index);
                }
            } else {
                dos.writeInt(0);
            }
            for (int i = 0; i < 3; i++) {
                dos.writeInt(gauges[i]);
            }
            // Storing the elapsed time at the pause lets loadGame place timerStart relative to the
            // time of loading.
            dos.writeLong(pauseStart - timerStart);
            for (int i = 0; i < rowCounts.length; i++) {
                dos.writeInt(rowCounts[i]);
            }
            if (slot == 1) {
                dos.writeInt(missionIndex);
                switch (missionIndex) {
                case 0:
                    dos.writeInt(missionCounters[missionIndex][0]);
                    dos.writeInt(missionCounters[missionIndex][1]);
                    break;
                case 2:
                case 3:
                case 4:
                    dos.writeInt(missionCounters[missionIndex][0]);
                    break;
                default:
                    break;
                }
                dos.writeLong(pausedTotal);
                // Mission time excluding pauses, rebuilt into levelStartTime on load.
                dos.writeLong(pauseStart - timerStart - pausedTotal);
            }
            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("CCS").append(slot).toString(), true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
            if (debugLog) {
                System.out.println("save ok");
            }
            showMessage = true;
            message = "保存成功";
        } catch (Exception e) {
            System.out.println("datasave error");
            showMessage = true;
            message = "保存失败";
        }
    }

    /**
     * Reads the slot's record in saveGame's order and rebuilds the round, making the slot number
     * the gameMode. It returns true only when a record was read. An empty store shows a no-record
     * message and a read failure shows a failure message; both return false.
     */
    private boolean loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("CCS").append(slot).toString(), true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                gameMode = slot;
                stage = dis.readInt();
                roundIndex = dis.readInt();
                if (slot == 0) {
                    savedStage = dis.readInt();
                }
                score = dis.readInt();
                roundScore = dis.readInt();
                cellKinds = dis.readInt();
                pickedCount = dis.readInt();
                // Images load as soon as cellKinds is known, which also rebuilds the board
                // backdrop for the loaded stage.
                loadCellImages();
                for (int i = 0; i < cells.length; i++) {
                    int kind;
                    if ((kind = dis.readInt()) != -1) {
                        cells[i] = new SkewerCell(kind);
                        cells[i].x = dis.readInt();
                        cells[i].y = dis.readInt();
                        cells[i].index = dis.readInt();
                        cells[i].matched = dis.readBoolean();
                        cells[i].stuck = dis.readBoolean();
                    }
                }
                int size = dis.readInt();
                if (debugLog) {
                    System.out.println(new StringBuffer().append("size ").append(size).toString());
                }
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        // Stick entries are the cells just rebuilt, looked up by their saved slot
                        // index, so stick and board share the same objects as in play.
                        stuckCells.addElement(cells[dis.readInt()]);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    gauges[i] = dis.readInt();
                }
                // The saved elapsed time is subtracted from now, so the timer resumes where it was
                // saved.
                timerStart = System.currentTimeMillis() - dis.readLong();
                for (int i = 0; i < rowCounts.length; i++) {
                    rowCounts[i] = dis.readInt();
                }
                if (slot == 1) {
                    switch (missionIndex = dis.readInt()) {
                    case 0:
                        missionCounters[missionIndex][0] = dis.readInt();
                        missionCounters[missionIndex][1] = dis.readInt();
                        break;
                    case 2:
                    case 3:
                    case 4:
                        missionCounters[missionIndex][0] = dis.readInt();
                        break;
                    default:
                        break;
                    }
                    pausedTotal = dis.readLong();
                    levelStartTime = System.currentTimeMillis() - dis.readLong();
                }
                dis.close();
                bis.close();
                System.gc();
                if (debugLog) {
                    System.out.println("load ok");
                }
                return true;
            }
            rs.closeRecordStore();
            showMessage = true;
            message = "无记录";
        } catch (Exception e) {
            System.out.println("Dataload Error");
            showMessage = true;
            message = "读取失败";
        }
        return false;
    }

    /**
     * Writes unlockedLevel, then, for each of the six rows, the name and score of boards 1, 2 and
     * 3 in turn, into record 1 of "CCS_TOP". loadTopScores reads in the same order. Failures are
     * only printed.
     */
    private void saveTopScores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(unlockedLevel);
            for (int i = 0; i < topNames1.length; i++) {
                dos.writeUTF(topNames1[i]);
                dos.writeInt(topScores1[i]);
                dos.writeUTF(topNames2[i]);
                dos.writeInt(topScores2[i]);
                dos.writeUTF(topNames3[i]);
                dos.writeInt(topScores3[i]);
            }
            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();
            RecordStore rs = RecordStore.openRecordStore("CCS_TOP", true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            System.out.println("topsave error");
        }
    }

    /**
     * Reads the "CCS_TOP" record in saveTopScores' order into the board arrays and unlockedLevel.
     * When there is no record, the defaults stay.
     */
    private void loadTopScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("CCS_TOP", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                unlockedLevel = dis.readInt();
                for (int i = 0; i < topNames1.length; i++) {
                    topNames1[i] = dis.readUTF();
                    topScores1[i] = dis.readInt();
                    topNames2[i] = dis.readUTF();
                    topScores2[i] = dis.readInt();
                    topNames3[i] = dis.readUTF();
                    topScores3[i] = dis.readInt();
                }
                dis.close();
                bis.close();
                System.gc();
                return;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("topload Error");
        }
    }

    /**
     * Clears the round: stick, board, row counts, cursor, countdown and pending actions. In
     * mission mode it first scores the attempt, while levelCleared and gameOver still hold. When
     * gameOver is set it does the full reset: back to stage 0, five kinds, full gauges and no
     * cached game images, then clears gameOver.
     */
    private void resetLevel() {
        pressHeld = false;
        dropPending = false;
        needsRefill = false;
        pendingSelect = false;
        playing = false;
        cursorX = 90;
        cursorY = 30;
        pendingRefill = 0;
        pickedCount = 0;
        runEnd = 0;
        runStart = 0;
        stuckCells.removeAllElements();
        chainCount = 0;
        slideX = 0;
        slideDone = false;
        for (int i = 0; i < rowCounts.length; i++) {
            rowCounts[i] = 0;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = null;
        }
        if (gameMode == 1) {
            computeMissionScore();
        }
        if (levelCleared) {
            levelCleared = false;
        }
        if (gameOver) {
            // The score survives while a leaderboard name is being entered, so name entry can
            // store it, and in mission mode, so it sums across missions.
            if (!enteringName && gameMode != 1) {
                score = 0;
                roundScore = 0;
                System.out.println(new StringBuffer().append("分数是多少？？").append(score).toString());
            }
            stage = 0;
            savedStage = 0;
            countdownSprite = null;
            bombSprite = null;
            endSprite = null;
            roleSprite = null;
            menuBgImage0 = null;
            menuBgImage1 = null;
            menuBgImage2 = null;
            boardTileImage = null;
            GameResources.boardImage = null;
            countdownImage = null;
            roleImage = null;
            bombImage = null;
            GameResources.stickImage = null;
            GameResources.skillImage = null;
            GameResources.slideImage = null;
            GameResources.barImage = null;
            gauges = new int[]{100, 100, 100};
            roleMode = 0;
            cellKinds = 5;
            gameOver = false;
        }
        missionCounters = new int[][]{{0, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
    }

    /**
     * Drops the title, loading, gate, mode and continue graphics before play; each screen loads
     * its images again when next shown.
     */
    private void releaseImages() {
        GameResources.titleImage = null;
        GameResources.titleTextImage = null;
        GameResources.loadImage = null;
        GameResources.loadTextImage = null;
        gateSprite = null;
        modeSprite = null;
        GameResources.continueImage = null;
        GameResources.handImage = null;
    }

    /**
     * The first call arms the shared timer. Later calls return true once more than durationMs has
     * passed, disarming it. With 1000 ms and calls at 0, 600 and 1001 ms, only the last returns
     * true.
     */
    private boolean waitElapsed(long durationMs) {
        if (!waitTimerSet) {
            waitTimerStart = System.currentTimeMillis();
            waitTimerSet = true;
        }
        if (System.currentTimeMillis() - waitTimerStart > durationMs) {
            waitTimerSet = false;
            return true;
        }
        return false;
    }

    /**
     * Draws a digit string from the digit image, whose width holds 12 equal glyphs. Each character
     * gets a one-glyph clip, and the image is shifted left by val glyph widths so glyph val lands
     * in it.
     */
    private static void drawNumber(Graphics graphics, int x, int y, String digits) {
        int w = GameResources.digitImage.getWidth() / 12;
        int h = GameResources.digitImage.getHeight();
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // The hash code of a one-character string is that character's code, so '0' to '9' give
            // 0 to 9 after subtracting 48.
            int val;
            // '/' maps to the separator glyph at index 11
            if ((val = digits.substring(i, i + 1).hashCode() - 48) == -1) {
                val = 11;
            }
            graphics.setClip(x + i * w, y, w, h);
            graphics.drawImage(GameResources.digitImage, x + i * w - val * w, y, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the text five times in outlineColor, shifted by one pixel to the left, right and down,
     * then once in textColor on top.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the left half of the button image at the bottom-left corner and the right half at the
     * bottom-right, each 3 px in from its edge.
     */
    private static void drawButtonBar(Graphics graphics) {
        int halfWidth = GameResources.buttonImage.getWidth() / 2;
        int height = GameResources.buttonImage.getHeight();
        graphics.drawRegion(GameResources.buttonImage, 0, 0, halfWidth, height, 0, 3, 320, 36);
        graphics.drawRegion(GameResources.buttonImage, halfWidth, 0, halfWidth, height, 0, 237, 320, 40);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Steps forward through 0 to max inclusive, wrapping to 0, so nextIndex(2, 2) is 0.
     */
    private static int nextIndex(int index, int max) {
        return index + 1 > max ? 0 : index + 1;
    }

    /**
     * Steps back through 0 to max inclusive, wrapping to max, so prevIndex(0, 2) is 2.
     */
    private static int prevIndex(int index, int max) {
        return index - 1 < 0 ? max : index - 1;
    }

    /**
     * Draws a paged text screen. The text is wrapped again only when it differs from currentText.
     * The page shows pageLineCount lines starting at pageIndex * pageLineCount, with a page
     * counter and arrows when there is more than one page.
     */
    private void drawInfoPage(Graphics graphics, String title, String info) {
        if (GameResources.backImage == null) {
            try {
                GameResources.backImage = Image.createImage("/back.png");
            } catch (Exception ignore) {
            }
        }
        graphics.drawImage(GameResources.backImage, 0, 0, 0);
        drawOutlinedText(graphics, title, 120, 20, 0xffffff, 0xff1287, 17);
        System.out.println(new StringBuffer().append("strInfo= ").append(info).toString());
        if (!currentText.equals(info)) {
            currentText = info;
            wrappedText = wrapText(info, 210, 30, GameResources.font);
            pageCount = wrappedText.length / GameResources.pageLineCount;
            if (wrappedText.length % GameResources.pageLineCount != 0) {
                pageCount++;
            }
            System.out.println("初始化");
        }
        int lineIdx = pageIndex * GameResources.pageLineCount;
        for (int i = 0; lineIdx < wrappedText.length && i < GameResources.pageLineCount; lineIdx++, i++) {
            drawOutlinedText(graphics, wrappedText[lineIdx], 10, 55 + i * GameResources.lineHeight + 2, 0xffffff, 0xff1287, 20);
        }
        if (pageCount > 1) {
            drawOutlinedText(graphics, new StringBuffer(String.valueOf(pageIndex + 1)).append("/").append(pageCount).toString(),
                    120, 302, 0xffffff, 0, 33);
            boolean hasNext = pageIndex != pageCount - 1;
            boolean hasPrev = pageIndex != 0;
            if (hasPrev) {
                drawOutlinedText(graphics, "<<", 90, 302, 0xffffff, 0, 33);
            }
            if (hasNext) {
                drawOutlinedText(graphics, ">>", 150, 302, 0xffffff, 0, 33);
            }
        }
        drawOutlinedText(graphics, "返回", 220, 302, 0xffffff, 0, 40);
    }

    /**
     * On the help and about pages, right and left wrap over the pages, and the right soft key
     * returns to the title with the first page selected for next time.
     */
    private void handlePageKey(int keyCode) {
        switch (keyCode) {
        case -7:
            setState((byte) 2);
            pageIndex = 0;
            break;
        case -4:
        case KEY_NUM6:
            pageIndex = nextIndex(pageIndex, pageCount - 1);
            return;
        case -3:
        case KEY_NUM4:
            pageIndex = prevIndex(pageIndex, pageCount - 1);
            return;
        default:
            break;
        }
    }

    /**
     * Splits text into lines that fit maxWidth pixels in font, the first line narrowed by
     * firstLineIndent. Characters are added until the line reaches the limit, the text ends or a
     * newline has been added. Newlines become spaces, a line holding only a newline is dropped,
     * and the result holds at most 128 lines.
     */
    private static String[] wrapText(String text, int maxWidth, int firstLineIndent, Font font) {
        String[] buffer = new String[128];
        int lineCount = 0;
        int pos = 0;
        while (pos < text.length()) {
            StringBuffer currentLine = new StringBuffer();
            int limit = maxWidth - (pos == 0 ? firstLineIndent : 0);
            char lastChar;
            do {
                lastChar = text.charAt(pos);
                currentLine.append(text.charAt(pos++));
            } while (font.stringWidth(currentLine.toString()) < limit && pos < text.length() && lastChar != '\n');
            // A line exactly as wide as the limit is kept. Only a wider line gives back its last
            // character, which then starts the next line.
            if (font.stringWidth(currentLine.toString()) > limit) {
                currentLine.deleteCharAt(currentLine.length() - 1);
                pos--;
            }
            if (currentLine.charAt(0) != '\n' || currentLine.length() != 1) {
                buffer[lineCount++] = currentLine.toString().replace('\n', ' ');
            }
        }
        String[] result = new String[lineCount];
        System.arraycopy(buffer, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Draws the whole image with a MIDP Sprite transform from 0 to 7: 1 flips it vertically, 2
     * mirrors it horizontally and 3 rotates it 180 degrees. Any other value draws it
     * untransformed.
     */
    private static void drawTile(Graphics graphics, Image image, byte transform, int x, int y) {
        int width = image.getWidth();
        int height = image.getHeight();
        int flipType;
        switch (transform) {
        case 0:
            flipType = 0;
            break;
        case 1:
            flipType = 1;
            break;
        case 2:
            flipType = 2;
            break;
        case 3:
            flipType = 3;
            break;
        case 4:
            flipType = 4;
            break;
        case 5:
            flipType = 5;
            break;
        case 6:
            flipType = 6;
            break;
        case 7:
            flipType = 7;
            break;
        default:
            flipType = 0;
            break;
        }
        graphics.drawRegion(image, 0, 0, width, height, flipType, x, y, 0);
    }

    /**
     * Draws a 160 px wide frame from 16 px tiles at (x, y): top and bottom edges from p1, left and
     * right edges from p2 and corners from p0, flipped with drawTile for the right and bottom
     * sides, then fills the inside white. The frame height is h clamped to between 16 and 320. The
     * tile images load once into panelImages.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        try {
            int eh = h;
            if (panelImages[0] == null) {
                panelImages[0] = Image.createImage("/p0.png");
            }
            if (panelImages[1] == null) {
                panelImages[1] = Image.createImage("/p1.png");
            }
            if (panelImages[2] == null) {
                panelImages[2] = Image.createImage("/p2.png");
            }
            // A 16 px frame puts its bottom edge 8 px below the top, so the two halves still meet.
            if (eh <= 16) {
                eh = 16;
            } else if (eh > 320) {
                eh = 320;
            }
            for (int i = 0; i < 10; i++) {
                graphics.drawImage(panelImages[1], x + i * 16, y, 20);
                if (eh == 16) {
                    drawTile(graphics, panelImages[1], (byte) 1, x + i * 16, y + 8);
                } else {
                    drawTile(graphics, panelImages[1], (byte) 1, x + i * 16, y + eh - 16);
                }
            }
            for (int i = 0; i < eh / 16; i++) {
                if (panelImages[2] != null) {
                    curGraphics.drawImage(panelImages[2], x, y + (i << 4), 20);
                }
                drawTile(graphics, panelImages[2], (byte) 2, x + 160 - 16, y + (i << 4));
            }
            curGraphics.drawImage(panelImages[0], x, y, 20);
            drawTile(graphics, panelImages[0], (byte) 2, x + 160 - 16, y);
            if (eh == 16) {
                drawTile(graphics, panelImages[0], (byte) 1, x, y + 8);
                drawTile(graphics, panelImages[0], (byte) 3, x + 160 - 16, y + 8);
            } else {
                drawTile(graphics, panelImages[0], (byte) 1, x, y + eh - 16);
                drawTile(graphics, panelImages[0], (byte) 3, x + 160 - 16, y + eh - 16);
            }
            graphics.setColor(-1);
            graphics.fillRect(x + 16, y + 16, 128, h - 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a thick red rectangle as five one-pixel rectangles shifted by a pixel each way. It is
     * skipped when frame is a multiple of 10, which makes it blink with animCounter.
     */
    private static void drawSelectBox(Graphics graphics, int x, int y, int width, int height, int frame) {
        graphics.setColor(0xf50606);
        try {
            // blink: skip drawing every tenth frame
            if (frame % 10 != 0) {
                graphics.drawRect(x - 1, y, width, height);
                graphics.drawRect(x, y - 1, width, height);
                graphics.drawRect(x, y, width, height);
                graphics.drawRect(x, y + 1, width, --height);
                graphics.drawRect(x + 1, y, width, height);
            }
        } catch (Exception e) {
            System.out.println("这个到底是什么错误为什么不能混淆");
        }
    }

    /**
     * Draws the current tutorial step over the play screen. For the first unfinished step, in the
     * order keyPressed uses, it wraps that step's text and highlights the part of the screen the
     * step explains. It then draws the text panel and the tutorial's own time bar.
     */
    private void drawTutorial(Graphics graphics, int x, int y) {
        graphics.setColor(0xff0000);
        graphics.drawString("跳过", 228, 278, 40);
        // After step 7 the tutorialTexts index no longer follows the step number: steps 13, 8, 14,
        // 10, 15 and 12 show texts 10, 7, 11, 8, 12 and 9.
        if (tutorialStep[0] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[0], 120, 0, GameResources.font);
        } else if (tutorialStep[1] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[1], 120, 0, GameResources.font);
            drawSelectBox(graphics, 229, 1, 9, 281, animCounter);
            animCounter++;
        } else if (tutorialStep[2] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[2], 120, 0, GameResources.font);
            drawSelectBox(graphics, 5, 175, 42, 55, animCounter);
            animCounter++;
        } else if (tutorialStep[3] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[3], 120, 0, GameResources.font);
        } else if (tutorialStep[4] == 0) {
            textVisible = false;
            drawSelectBox(graphics, 80, 120, 90, 33, animCounter);
            animCounter++;
        } else if (tutorialStep[5] == 0) {
            textVisible = true;
            drawNumber(graphics, 10, 155, "2");
            drawSelectBox(graphics, 7, 130, 35, 45, animCounter);
            wrappedText = wrapText(tutorialTexts[5], 120, 0, GameResources.font);
            arrowVisible = true;
        } else if (tutorialStep[6] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[6], 120, 0, GameResources.font);
            drawSelectBox(graphics, 98, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[7] == 0) {
            textVisible = false;
            drawSelectBox(graphics, 98, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[13] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[10], 120, 0, GameResources.font);
            drawSelectBox(graphics, 52, 0, 180, 31, animCounter);
            drawSelectBox(graphics, 98, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[8] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[7], 120, 0, GameResources.font);
            drawSelectBox(graphics, cursorX + 50, 193, 30, 89, animCounter);
            drawSelectBox(graphics, 143, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[9] == 0) {
            textVisible = false;
            drawSelectBox(graphics, cursorX + 50, 193, 30, 89, animCounter);
            drawSelectBox(graphics, 143, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[14] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[11], 120, 0, GameResources.font);
            drawSelectBox(graphics, cursorX + 50, 193, 30, 89, animCounter);
            drawSelectBox(graphics, 143, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[10] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[8], 120, 0, GameResources.font);
            drawSelectBox(graphics, 189, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[11] == 0) {
            textVisible = false;
            drawSelectBox(graphics, 49, 120, 180, 31, animCounter);
            drawSelectBox(graphics, 189, 284, 30, 31, animCounter);
            animCounter++;
        } else if (tutorialStep[15] == 0) {
            // Step 15 covers the removed bottom row with board tiles and places its panel lower,
            // at y 150.
            for (int col = 0; col < 6; col++) {
                graphics.drawImage(boardTileImage, 50 + col * 30, 120, 0);
            }
            textVisible = false;
            drawSelectBox(graphics, 49, 120, 180, 31, animCounter);
            drawSelectBox(graphics, 189, 284, 30, 31, animCounter);
            wrappedText = wrapText(tutorialTexts[12], 120, 0, GameResources.font);
            drawPanel(graphics, 40, 150, 160, 120);
            pageCount = wrappedText.length;
            int lineIdx = pageIndex * linesPerPage;
            for (int i = 0; lineIdx < wrappedText.length && i < linesPerPage; lineIdx++, i++) {
                drawOutlinedText(graphics, wrappedText[lineIdx], 60, 163 + i * GameResources.lineHeight + 2, 0xffffff, 0xff1287, 20);
            }
            animCounter++;
        } else if (tutorialStep[12] == 0) {
            textVisible = true;
            wrappedText = wrapText(tutorialTexts[9], 120, 0, GameResources.font);
        }
        // The panel shows linesPerPage lines starting at pageIndex * linesPerPage. The pageCount
        // set here is the line count, which keyPressed compares with pageIndex * linesPerPage to
        // end a step.
        if (textVisible) {
            drawPanel(graphics, 40, 60, 160, 136);
            pageCount = wrappedText.length;
            int lineIdx = pageIndex * linesPerPage;
            for (int i = 0; lineIdx < wrappedText.length && i < linesPerPage; lineIdx++, i++) {
                drawOutlinedText(graphics, wrappedText[lineIdx], 60, 73 + i * GameResources.lineHeight + 2, 0xffffff, 0xff1287, 20);
            }
        }
        // Until the first run, the bar drains with the timer and freezes from y 112 once 110 px
        // are gone. After the first run, the bar is drawn 7 px higher than where it stopped.
        if (tutorialStep[4] != 1) {
            if (barCurrent < 110) {
                barTarget = (timeLimit - elapsedTime) * barHeight / timeLimit;
                barCurrent = elapsedTime * barHeight / timeLimit;
                elapsedTime = (int) (System.currentTimeMillis() - timerStart);
                graphics.setClip(232, 2 + barCurrent, barWidth, barTarget + 10);
            } else {
                graphics.setClip(232, 112, barWidth, barTarget + 10);
            }
        } else {
            graphics.setClip(232, 2 + barCurrent - 7, barWidth, barTarget + 10);
        }
        if (GameResources.barImage != null) {
            graphics.drawImage(GameResources.barImage, 238, 2, 24);
        }
        // In step 5, a blinking red square marks the bar height saved at the first run.
        if (arrowVisible) {
            if (animCounter % 10 != 0) {
                graphics.setColor(0xff0000);
                graphics.fillRect(231, 279 - barLevel - 5, 8, 8);
            }
            drawSelectBox(graphics, 7, 132, 35, 37, animCounter);
            animCounter++;
        }
    }

    /**
     * Mode 1 copies the tutorial layout; mode 2 rolls random kinds below cellKinds; mode must be
     * one of the two. Fills rowCount - 1 rows of six, the bottom row at y 0 and each next row
     * 30 px higher. cells needs (rowCount - 1) * 6 slots, and mode 1 needs rowCount - 1 <= 6
     * to stay within tutorialCells.
     */
    private void fillCells(int mode) {
        int x = 0;
        int y = 0;
        int idx = 0;
        for (int row = 0; row < GameResources.rowCount - 1; row++) {
            for (int col = 0; col < 6; col++) {
                if (mode == 1) {
                    cells[idx] = new SkewerCell(tutorialCells[row][col]);
                } else if (mode == 2) {
                    cells[idx] = new SkewerCell(Math.abs(rng.nextInt()) % cellKinds);
                }
                cells[idx].x = x;
                cells[idx].y = y;
                cells[idx].index = idx;
                x += 30;
                idx++;
            }
            // After six cells the next row starts again at x 0, 30 px higher.
            y -= 30;
            x = 0;
        }
    }

    /**
     * Draws the background and one storyScript row of three (image, offset) pairs, one per letter
     * column. An image of -1 draws nothing, and images 3 and 4 are drawn in columns 0 and 2
     * whatever their position in the row. Image 5 is a swing, shown as a frame picked by its
     * offset.
     */
    private void drawStoryScene(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(storyBgImage, screenW / 2, screenH / 2, 3);
        for (int i = 0; i < 3; i++) {
            if (storyScript[scriptIndex][i << 1] != -1) {
                int posX = columnX[i];
                if (storyScript[scriptIndex][i << 1] == 3) {
                    posX = columnX[0];
                } else if (storyScript[scriptIndex][i << 1] == 4) {
                    posX = columnX[2];
                }
                if (storyScript[scriptIndex][i << 1] == 5) {
                    int[] leafOffsets = {0, -1, -1};
                    // Offsets logoSwing[0], [1] and [2] pick storyImage1, logoImages[5] and
                    // storyImage2. logoSwing[3] matches none of these, so nothing is drawn for
                    // that column on that frame.
                    if (storyScript[scriptIndex][(i << 1) + 1] == logoSwing[0]) {
                        graphics.drawImage(storyImage1, posX + leafOffsets[i], logoY + 55, 17);
                    } else if (storyScript[scriptIndex][(i << 1) + 1] == logoSwing[1]) {
                        graphics.drawImage(logoImages[storyScript[scriptIndex][i << 1]], posX, logoY + 28 + 55, 3);
                    } else if (storyScript[scriptIndex][(i << 1) + 1] == logoSwing[2]) {
                        graphics.drawImage(storyImage2, posX + leafOffsets[i], logoY + 55, 17);
                    }
                } else {
                    // Other images are centred at offset + logoY + 83.
                    graphics.drawImage(logoImages[storyScript[scriptIndex][i << 1]], posX,
                            storyScript[scriptIndex][(i << 1) + 1] + logoY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * Reads the screen size and loads the intro images. A 128 px width takes the small-screen path
     * with three images. Otherwise 240 px screens use the d_ images and other widths the z_
     * images, and the three letter columns and the logo height are placed from the size.
     */
    private void initLayout() {
        screenW = getWidth();
        screenH = getHeight();
        if (screenW == 128) {
            smallScreen = true;
            try {
                logoImages = new Image[6];
                logoImage = Image.createImage("/logo/gameLogo.png");
                logoImages[2] = Image.createImage("/logo/logo2.png");
                logoImages[4] = Image.createImage("/logo/logo4.png");
            } catch (Exception ignore) {
            }
            return;
        }
        try {
            logoImage = Image.createImage("/logo/gameLogo.png");
            if (screenW == 240) {
                storyBgImage = Image.createImage("/logo/d_bg.png");
                soundAskImage = Image.createImage("/logo/d_soundAsk.png");
            } else {
                storyBgImage = Image.createImage("/logo/z_bg.png");
                soundAskImage = Image.createImage("/logo/z_soundAsk.png");
            }
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
            storyImage1 = Image.createImage("/logo/logo51.png");
            storyImage2 = Image.createImage("/logo/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
        // On a 240 × 320 screen this gives columns 48, 120 and 190 and a logoY of 80.
        int gap = screenW == 240 ? 70 : 53;
        columnX[0] = screenW / 2 - (gap + 2);
        columnX[1] = screenW / 2;
        columnX[2] = screenW / 2 + gap;
        logoY = screenH / 2 - 80;
    }

    /**
     * Creates a player from /filename.mid with the MIME type at typeIndex and realizes it, looping
     * forever when loop is set. If the resource is missing, the current player is kept.
     */
    private void loadSound(String filename, boolean loop, int typeIndex) {
        try {
            InputStream is;
            if ((is = getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).append(".mid").toString())) != null) {
                music = Manager.createPlayer(is, mimeTypes[typeIndex]);
                music.realize();
                if (loop) {
                    music.setLoopCount(-1);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when filename is the sound last started. Otherwise it stops and closes the
     * current player, loads the new sound, prefetches and starts it, and records its name only
     * after a successful start.
     */
    private void switchSound(String filename, boolean loop, int typeIndex) {
        if (currentSound.equals(filename)) {
            return;
        }
        try {
            if (music != null) {
                music.stop();
                music.deallocate();
                music.close();
                music = null;
                currentSound = "";
                System.gc();
            }
        } catch (Exception ignore) {
        }
        loadSound(filename, loop, typeIndex);
        try {
            if (music != null) {
                music.realize();
                music.prefetch();
                music.start();
                currentSound = filename;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
