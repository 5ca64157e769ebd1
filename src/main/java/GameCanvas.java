/*
 * Runs a 128x128 full-screen game as a state machine driven by gameState. A background thread
 * calls repaint() roughly every 100 ms, and each paint() performs one step: loading, title or menu
 * screens, briefing text, gameplay, or end-of-mission screens. Mission files are read into
 * parallel static arrays for objects, props, entities, bombs and timers. initMission then renders
 * the current zone into mapBuffer and registers obstacles and props with Stage. During play,
 * updateGame moves the player, guards and bullets and advances the alarm and bomb defusing;
 * drawWorld then paints the zone, sprites, HUD, messages and fades. keyPressed turns keys into
 * directions, firing, menu actions and text paging, and persistProgress saves unlocks, medals,
 * sound and difficulty to a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** 游戏主画布，处理渲染、状态机和设备交互 */
class GameCanvas extends FullCanvas implements Runnable {
    // 全局变量
    static Image cursorImage;
    /**
     * Off-screen image of the current zone. initMission fills it with the ground tile and static
     * objects, and drawWorld copies it at the negated camera offset.
     */
    static Image mapBuffer;
    /**
     * Skill level: 0 recruit, 1 veteran, 2 elite (menu label index minus 11). It selects the row
     * of damageTable, sightLimits and alertDurations and the medals slot.
     */
    static byte difficulty;
    /**
     * One stream shared by the loading steps. State 100 opens the start-up data and state 101
     * continues reading the same stream before closing it, so those two steps must run in that
     * order.
     */
    static InputStream resourceStream;
    /**
     * When set, the keypad moves targetCameraX/Y in 16-pixel steps, the player's facing is left
     * unchanged, the HUD is hidden and drawWorld draws the scout overlay.
     */
    static boolean scoutMode;
    /**
     * alarmState is also added to the rangeSqTable index for enemy bullets, so an alarm moves
     * enemies to the longer-range columns.
     */
    static byte alarmState; // 警戒级别：0 正常，3 警报状态
    /** 玩家是否被发现（隐蔽失败） */
    static boolean detected;
    /** 警报倒计时 */
    static int alertCountdown;
    /** 当前正在处理的敌人索引 */
    static int spottedBy = -1;
    /**
     * Set to 2 by raiseAlert and reset to 0 by clearAlert.
     */
    static short alertSpeedBonus;
    /** 当前地图分区索引 */
    static int currentZone;
    /** 任务使用的分区总数 */
    static int zoneCount;
    /**
     * Must be true for a collectible prop with a free link to start a zone change. initMission
     * sets it, and defusing a running timer sets it again.
     */
    static boolean canLeaveZone = true;
    /**
     * Ground-tile image index for each of the six zones, read from /idx. initMission tiles
     * mapBuffer with zoneFrames[currentZone] and skips any placed object whose sprite is that same
     * image.
     */
    static int[] zoneFrames = new int[6];
    /**
     * Master sound switch. raiseAlert clears it for a short time, and playSound still stops a
     * playing clip while it is off.
     */
    static boolean soundOn = true;
    // 地图对象数据
    static short objectCount;
    /**
     * Object table of up to 300 entries, loaded per mission. Width and height are in pixels
     * (packed nibbles times 4). In the flag byte, 1 adds an obstacle, 8 means no sprite is drawn,
     * and 32 and 64 flip the sprite.
     */
    static byte[] objectWidth = new byte[300];
    static byte[] objectHeight = new byte[300];
    static byte[] objectFlags = new byte[300];
    /**
     * Image index per object, read from /idx for objects without flag 8. Slot 0x14 + objectSprite
     * holds that image while the zone is built.
     */
    static short[] objectSprite = new short[300];
    // 图片数据
    static int imageCount;
    static short aimX;
    static short aimY;
    static long aimDistanceSq;
    static long sightDistanceSq;
    static byte aimFacingOffset;
    /**
     * 255 means no guard is aimed at. updateGame resets this before the guards update and compares
     * it with the previous value to move the flash highlight.
     */
    static short aimedGuard;
    /**
     * Reset by startMission and incremented once per updateGame call.
     */
    static short tickCount;
    /**
     * Bomb timers (entity type 9) in the current zone, filled by initMission in entity order. A
     * timerTicks value of 65535 means the timer is idle, and a timerEntity of 255 means it has
     * been defused.
     */
    static short[] timerX = new short[4];
    static short[] timerY = new short[4];
    static int[] timerTicks = new int[4];
    static short[] timerEntity = new short[4];
    /**
     * Number of timer slots filled for the current zone; drawWorld and updateBombDefuse loop up to
     * it.
     */
    static short timerCount;
    static short defuseCountdown; // 拆弹倒计时
    /**
     * 255 means no timer is selected. updateGame resets it to 255 whenever the 0 key is not held.
     */
    static short defusingTimer; // 当前正在拆除的炸弹索引
    // Collision & scripts data (entity links)
    static byte[][] briefingText = new byte[16][120];
    /**
     * Entity records share one index across the arrays below. Coordinates are local to the
     * entity's zone, and entityZone is -1 when the point lies in no zone.
     */
    static short entityCount;
    static byte[] entityZone = new byte[150];
    static short[] entityX = new short[150];
    static short[] entityY = new short[150];
    /**
     * Up to four links per entity, stored as entity indices, with 255 meaning empty. unlinkEntity
     * removes both directions of a link.
     */
    static short[][] linkTargets = new short[4][150];
    /**
     * Active entities are found by distance in findNearestEntity. Bomb objects and types 7 and 8
     * are marked active at load, and type 6 when its zone loads.
     */
    static boolean[] entityActive = new boolean[150];
    /**
     * Timer slot of a type-9 entity in the current zone, or 0xff. findNearestEntity uses it to
     * find timers by box instead of by distance.
     */
    static short[] entityTimerSlot = new short[150];
    /**
     * Pause length in frames, the low nibble of the packed byte times 8.
     */
    static short[] entityPauseTime = new short[150];
    /**
     * Index into briefingText shown when the entity is triggered, or -1 for none.
     */
    static byte[] entityTriggerId = new byte[150];
    /**
     * Type codes in this code: 1-3 enemies, 4 hostage, 5 player start, 6 trigger, 9 bomb timer,
     * 10-15 bomb objects, 100 dead enemy, 101 removed.
     */
    static byte[] entityType = new byte[150];
    static byte[] entityParam = new byte[150];
    /**
     * Only enemies and hostages with a non-zero value are placed. Above recruit, loadMissionData
     * forces every entity to 1.
     */
    static byte[] entityEnabled = new byte[150];
    // 敌人/人质
    static Enemy[] guards = new Enemy[16];
    /**
     * Non-modal messages set this to 22 frames. While it is non-zero, drawWorld shows the message
     * box instead of the HUD.
     */
    static byte messageTimer; // 消息框定时器
    /**
     * Unit steps for the eight directions, clockwise from up. The index matches moveDir and the
     * cases in moveCamera.
     */
    static final byte[][] directions = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 },
            { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };
    /**
     * Top-left corners of the six zones: three across and two down, 256 pixels apart, in map
     * coordinates.
     */
    static final short[][] sectorOrigins = { { 0, 0 }, { 256, 0 }, { 512, 0 },
            { 0, 256 }, { 256, 256 }, { 512, 256 } };
    /**
     * One row per bomb kind: [0] is added to the obstacle's top edge and [1] is taken from its
     * height.
     */
    static int[][] spriteOffsets = { { 2, 8 }, { 6, 10 }, { 2, 4 }, { 2, 4 },
            { 0, 16 }, { 0, 0 } };
    /**
     * Number of bomb objects (entity types 10-15) in the whole mission; the bomb arrays below are
     * filled up to this count.
     */
    static short bombObjectCount;
    /**
     * Set when a triggered bomb shows a message. updateBombDefuse clears it at the start of each
     * call, and while it is set the "Bomb defused" text is skipped.
     */
    static boolean bombSpotted;
    static byte[] bombZone = new byte[15];
    static short[] bombX = new short[15];
    static short[] bombY = new short[15];
    static byte[] bombKind = new byte[15];
    /**
     * drawWorld advances states 1 to 4 by one each frame until 5. It draws frame bombState >> 1 of
     * a three-frame sheet, so states 0..5 show frames 0, 0, 1, 1, 2, 2.
     */
    static byte[] bombState = new byte[15]; // 0：未触发，1-4：动画中，5：已触发
    static short[] bombEntityIndex = new short[15];
    /**
     * Object-table index of the bomb's current look. updateBomb adds 6 to switch to the triggered
     * variant.
     */
    static short[] bombObject = new short[15];
    // 地图道具
    static short propCount;
    static short[] propX = new short[50];
    static short[] propY = new short[50];
    static byte[] propWidth = new byte[50];
    static byte[] propHeight = new byte[50];
    static boolean[] propCollectible = new boolean[50];
    static boolean[] propBlocked = new boolean[50];
    static byte[] propZone = new byte[50];
    // 场景变量
    static byte fadeState;
    /** 淡入淡出速度 */
    static byte fadeSpeed;
    /**
     * Bit 1 draws bars closing from the left and right, bit 2 bars closing from the top and
     * bottom. The mission end sets 3, so both are used.
     */
    static short fadeMode;
    /**
     * Ten bullet slots. bulletHalfWidth is the vertical offset of the second point used by the
     * wall test in updateGame.
     */
    static short[] bulletHalfWidth = new short[10];
    static short[] bulletX = new short[10];
    static short[] bulletY = new short[10];
    static short[] bulletPrevX = new short[10];
    static short[] bulletPrevY = new short[10];
    static short[] bulletOriginX = new short[10]; // 发射点 X，大于 0 表示子弹存在
    static short[] bulletOriginY = new short[10];
    /**
     * Per-frame step, added to the position each update.
     */
    static byte[] bulletDx = new byte[10];
    static byte[] bulletDy = new byte[10];
    static short[] bulletShooter = new short[10]; // 发射者：255 为玩家
    /**
     * Health removed on a hit, taken from damageTable when the bullet is fired.
     */
    static short[] bulletDamage = new short[10];
    static int[] bulletRangeSq = new int[10]; // 子弹射程平方
    static short objectivesMask; // 当前分区的任务目标掩码
    /**
     * Bits still to complete for the whole mission: 8 hostages, 4 bombs, 2 enemies, 1 trigger. The
     * mission is won when it reaches 0.
     */
    static short missionFlags;
    /**
     * Guard slots in use in the current zone, counting hostages and dead enemies.
     */
    static int guardTotal;
    /**
     * Enabled enemies at mission start. enemyAliveCount counts down across the mission and
     * zoneEnemyCount only in the current zone.
     */
    static short enemyTotal;
    static short enemyAliveCount;
    static short zoneEnemyCount;
    /** 任务炸弹总数 */
    static short bombTotal;
    /** 任务剩余炸弹数量 */
    static short bombLeft;
    /** 当前图剩余炸弹数量 */
    static short bombCount;
    /**
     * Hostage totals: hostageTotalCount for the mission, hostagesLeft still to free in the
     * mission, and hostageAlive still to free in the current zone.
     */
    static short hostageTotalCount;
    static short hostagesLeft;
    static short hostageAlive;
    /**
     * Reset at mission start. The end screen shows 100 * hitCount / totalShots as accuracy.
     */
    static short totalShots;
    static short hitCount;
    /**
     * Entity of type 6 in the current zone. When the player's prop resolves to it and no zone
     * change starts, bit 1 of missionFlags is cleared.
     */
    static short triggerIndex;
    /**
     * Entity the player will be moved to after a fade. 255 means no zone change is pending, and
     * updateGame only runs normal play while it is 255.
     */
    static short destinationEntity;
    static boolean missionFailed;
    /** 消息词典脚本索引 */
    static short[] messageIndex = new short[4];
    static int frameCounter;
    static int zoneTicks;
    /**
     * Mission being played, 1 to 3. It selects the /N mission file, the /idx blocks and the text
     * offsets.
     */
    static short missionNumber;
    static short sightDirection;
    /**
     * Index into failMessages: 0 bomb timer expired, 1 hostage shot, 2 player health at zero.
     */
    static byte failReason;
    private static String[] failMessages = { "Bomb detonated",
            "Hostage executed", "Operative killed" };
    /**
     * Four rows of eight per-direction offsets (see muzzleY for the matching Y values).
     */
    static byte[][] muzzleX = { { 9, 16, 18, 18, 5, -2, -2, 0 },
            { 11, 16, 18, 17, 6, -2, -2, 0 }, { 10, 16, 18, 18, 8, -2, -2, 0 },
            { 7, 12, 14, 13, 7, 1, 0, 3 } };
    static byte[][] muzzleY = {
            { -2, -1, 6, 12, 13, 12, 6, -1 }, { -2, -1, 6, 12, 13, 12, 6, -1 },
            { -1, -1, 5, 13, 15, 12, 5, -1 }, { 0, 2, 6, 9, 13, 9, 6, 1 }, };
    /**
     * One row per difficulty. Columns 0-2 are the player's weapons and 3-5 are enemy types 1-3,
     * read at 2 + type.
     */
    static int[][] damageTable = { { 100, 50, 100, 8, 4, 12 },
            { 100, 50, 100, 10, 6, 14 }, { 100, 50, 100, 12, 8, 16 }, };
    static int[][] reloadTimes = { { 6, 4, 10, 5, 10, 7 }, { 6, 4, 10, 5, 10, 7 },
            { 6, 4, 10, 5, 10, 7 }, };
    /**
     * One row per difficulty, indexed by Stage.weapon. updateGame loads the value into
     * aimDistanceSq at the start of every frame.
     */
    static final short[][] sightLimits = {
            { 2900, 2500, 4800, 2800, 3000, 3300, 3200, 3400, 3500 },
            { 2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500 },
            { 2900, 2500, 4800, 3000, 3200, 3400, 3300, 3400, 3500 }, };
    /**
     * Squared bullet ranges. Indices 0-2 are player weapons. Enemies use 2 + type + alarmState:
     * type 2 gives index 4 (1600) normally and index 7 (1600) under alarm, while type 3 goes from
     * 5 (3025) to 8 (3025).
     */
    static final short[] rangeSqTable = { 2500, 1800, 3969, 2000, 1600, 3025,
            2000, 1600, 3025 };
    static String[] messageLines = new String[5];
    /**
     * ORed into every decoded 4- and 8-bit pixel in drawSprite.
     */
    static short paletteOffset = 0;
    /**
     * True while initMission runs. keyPressed refuses to fire during it.
     */
    static boolean loading = false;
    // 2D图片资源
    public static Object[] resources = new Object[181];
    /**
     * Three shorts per slot: width, height and bit depth (181 slots times 3 = 543).
     */
    public static short[] resourceDims = new short[543];
    /**
     * 256 ARGB4444 colours from /d, used for 8-bit pixels and for 16-bit sheets converted at load
     * time.
     */
    public static short[] paletteTable = new short[256];
    /**
     * 16-colour palettes for 4-bit sheets, one row per slot, so 4-bit images must use slots 0-19.
     */
    public static short[][] palettes = new short[20][16];
    // 声音对象
    static int soundCount;
    /**
     * Sound clips read in load state 101. playSound re-initialises the single Sound object with
     * one of them.
     */
    static byte[][] soundData;
    static Sound sound;
    /**
     * Alert countdown per difficulty set by clearAlert: 15, 10 or 7 frames before a spotting guard
     * raises the alarm.
     */
    static final byte[] alertDurations = { 15, 10, 7 };
    /**
     * -1 when idle. paint counts it down once per frame and turns sound back on when it reaches 0.
     */
    static int unmuteTimer = -1;
    //图形画布
    static Graphics screenGraphics;
    /**
     * Progress percentage passed to drawLoadingBar during the start-up load states.
     */
    static int loadStep = -1;
    /**
     * Frame number, incremented by run() before each repaint. Timed states compare it with
     * stateStartTick.
     */
    static int frameTick = 0;
    static int stateStartTick = 0;
    /**
     * The first state shows the logo (208), then the legal notice (209), then loading (100-105).
     */
    static int gameState = 208;
    /** 上次按下的键码 */
    private static long lastKeyCode;
    /**
     * Set by drawWorld when a closing fade passes 70. updateGame and paint use it to switch zones
     * or end the mission.
     */
    static boolean fadeComplete;
    /**
     * Cleared to stop the run loop, which then destroys the application.
     */
    static boolean running = true;
    /**
     * While set, run() does not repaint. keyPressed sets it during key handling, and hideNotify
     * sets it when the canvas is hidden.
     */
    static boolean paused;
    /**
     * True on the mission-complete screen, where any key press sets confirmPressed.
     */
    static boolean missionEndReady;
    /** 文本界面结束后返回的状态 */
    static int returnState;
    /**
     * Set by the Objectives menu item so the next key press leaves the text screen.
     */
    static boolean pendingTransition;
    /**
     * The soft keys open the Options overlay only while this is true.
     */
    static boolean menuActive;
    static boolean optionsOpen = false;
    /**
     * DirectGraphics wrapper for the current paint, used for drawPixels and ARGB colours.
     */
    static DirectGraphics directGraphics;
    static boolean confirmPressed;
    /**
     * Set by key code -10. It confirms end screens and leaves the text screen.
     */
    static boolean fireRequested;
    static boolean briefingConfirmed;
    /**
     * Highlighted mission on the select screen, 1 to 3.
     */
    static int selectedMission;
    /**
     * Top-left of the 128-pixel view inside the zone. updateGame eases it toward targetCameraX/Y
     * every frame.
     */
    static int cameraX;
    static int cameraY;
    static int targetCameraX;
    static int targetCameraY;
    static long frameCounterLong;
    /**
     * Time when the briefing is left. The end screen shows the elapsed whole seconds as mm:ss.
     */
    static long missionStartMillis;
    static long missionSeconds;
    static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static byte menuPage;
    private static byte menuCursor;
    /**
     * Label ids for the two option pages: page 0 is used outside a mission and page 1 during play.
     * Entry [0][1] is the skill label and [0][2]/[1][3] the sound label; both are changed in
     * place.
     */
    public  static byte[][] menuItemIds = { new byte[]{ 1, 11, 4, 6, 10, 7, 9 },
            new byte[]{ 0, 2, 5, 4, 8, 6, 7 } };
    /**
     * Seven entries on each page; the cursor wraps at this count.
     */
    private static byte[] menuItemCount = new byte[] { 7, 7 };
    private static boolean transitionActive;
    private static String[] areaNames = { "Cargo Area", "Control Tower Area",
            "Airport Runway" };
    private static String[] missionTitles = { "Stolen Flame", "Talon Steel",
            "Falcon Hour" };
    private static String[] menuLabels = { "Resume", "Start", "Start again",
            "Sound is off", "Sound is on", "Objectives", "Help", "Exit",
            "Main Menu", "Back", "About", "Skill: recruit", "Skill: veteran",
            "Skill: elite" };
    /**
     * textData holds all help, about and mission texts. In it, 10 ends a line, '^' (94) ends a
     * page, '$' (36) ends a text, and textOffsets gives each text's start.
     */
    private static int textLength;
    private static byte[] textData;
    private static short[] textOffsets = new short[11];
    /**
     * Read position in textData of the page being shown.
     */
    private static int textPos;
    private static boolean centeredText = false;
    /**
     * Indexed by mission number 1-3. Missions 2 and 3 are unlocked by finishing the mission before
     * and are saved by persistProgress.
     */
    static boolean[] missionUnlocked = new boolean[] { true, true, false,
            false };
    /**
     * Medal bits per difficulty: bit 1 << missionNumber, so 2, 4 and 8, and all three together
     * make 14.
     */
    static byte[] medals = new byte[] { 0, 0, 0 };
    /**
     * Rewards: finishing all three missions on recruit unlocks armor, on veteran elite, and on
     * elite the sniper rifle.
     */
    static boolean sniperUnlocked;
    static boolean armorUnlocked;
    static boolean eliteUnlocked;
    /**
     * Makes this canvas the current display and starts the thread running run().
     */
    public GameCanvas() {
        Display.getDisplay(r6Main.instance).setCurrent(this);
        new Thread(this).start();
    }
    /**
     * Returns 0..255. At end of stream read() gives -1, which masks to 255, and an exception gives
     * 0.
     */
    private static int readByte(InputStream stream) {
        try {
            return stream.read() & 255;
        } catch (Exception ex) {
            return 0;
        }
    }
    /**
     * Big-endian, unlike the little-endian two-byte reads elsewhere. Bytes 0x01, 0x2C give 300.
     */
    private static short readShort(InputStream stream) {
        return (short)((readByte(stream) << 8) + readByte(stream));
    }
    /**
     * Loads a full-screen picture as a 16-bit sheet into slot 0x14. The old picture is dropped and
     * gc requested first, so both are not held at once. Errors are swallowed.
     */
    private static void loadSprites(String resourceId) {
        try {
            System.gc();
            
            InputStream stream = "a".getClass().getResourceAsStream(resourceId);
            resources[0x14] = null;
            loadSpriteSheet(0x14, 0x10, stream);
            stream.close();
        } catch (Exception ex) {
        }
    }
    // 载入2D图像数据 argb4444
    private static void loadSpriteSheet(int slot,  int depth,  InputStream stream) {
        byte[] paletteBuffer = null;
        short[] pixelFrames;
        try {
            // Width and height are little-endian 16-bit values.
            int width  = stream.read() + (stream.read() << 8);
            int height  = stream.read() + (stream.read() << 8);
            pixelFrames = null;
            switch (depth) {
                case 4:
                    // Two pixels per byte, so a row takes width / 2 bytes and width must be even.
                    paletteBuffer = new byte[width / 2 * height];
                    int paletteCount  = stream.read();
                    for (int i = 0; i < paletteCount; i++) {
                        short entry = (short) (stream.read() & 255 | (stream.read() & 255) << 8);
                        // Every palette entry in the file is read so the stream stays aligned, but
                        // only the first 16 are kept.
                        if (i < 16) {
                            palettes[slot][i] = entry;
                        }
                    }
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width / 2; col++) {
                            paletteBuffer[row * (width / 2) + col] = (byte) stream.read(); // 4位像素打包
                        }
                    }
                    resources[slot] = paletteBuffer;
                    break;
                case 8:
                    paletteBuffer = new byte[width * height];
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            paletteBuffer[row * width + col] = (byte) stream.read();
                        }
                    }
                    resources[slot] = paletteBuffer;
                    break;
                case 16:
                    // Each byte is looked up in paletteTable here, so the sheet is stored as ready
                    // ARGB4444 pixels and drawn without decoding.
                    pixelFrames = new short[width * height];
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            pixelFrames[i * width + j] = paletteTable[stream.read() & 255];
                        }
                    }
                    resources[slot] = pixelFrames;
                    break;
                default:
                    break;
            }
            // The dimensions are written even for an unknown depth, which leaves the slot's pixels
            // unchanged.
            resourceDims[slot * 3] = (short) width;
            resourceDims[slot * 3 + 1] = (short) height;
            resourceDims[slot * 3 + 2] = (short) depth;
        } catch (Exception ex) {
        }
    }
    // 绘制精灵帧
    static void drawSprite(Graphics graphics, int slot, int x, int y,int frame, int transform, int scale) {
        if (resources[slot] == null) {
            return;
        }
        short w  = resourceDims[slot * 3];//获取帧宽高
        short h  = resourceDims[slot * 3 + 1];
        short depth  = resourceDims[slot * 3 + 2];
        int frameHeight  = h / scale;
        // Only culls when the clip is at most 128 wide, that is, when drawing to the screen.
        // Drawing into a wider image such as mapBuffer is never culled. The test uses the full
        // sheet height.
        if (graphics.getClipWidth() <= 128 && (x + w <= 0 || x >= 128 || y + h <= 0 || y >= 128)) {
            return;
        }
        DirectGraphics direct  = DirectUtils.getDirectGraphics(graphics);
        if (depth == 16) {
            // 16-bit sheets are drawn straight from the stored array, starting at the frame's
            // first pixel.
            direct.drawPixels((short[]) resources[slot], true, w * frameHeight * frame, w,
                    x, y, w, frameHeight, transform, 4444);
        } else {
            int index = 0;
            byte[] bytes  = (byte[]) resources[slot]; //获取对应资源贴图
            short[] pixels = null; //1维argb4444像素
            switch (depth) {
                case 4:
                    // 4- and 8-bit sheets are decoded into a new ARGB4444 buffer on every call.
                    pixels = new short[w * frameHeight];
                    for (int row = 0; row < frameHeight; row++) {
                        // Byte offset of this row: frames before it, then whole rows of width / 2
                        // bytes.
                        int srcPos = w / 2 * frameHeight * frame + row * (w / 2);
                        for (int col = 0; col < w / 2; col++) {
                            short[] palette = palettes[slot];
                            int packed = bytes[srcPos++] & 255;
                            // The high nibble is the left pixel of the pair, the low nibble the
                            // right one.
                            pixels[index] = palette[packed >> 4];
                            pixels[index] |= paletteOffset;
                            pixels[index + 1] = palette[packed & 15];
                            pixels[index + 1] |= paletteOffset;
                            index += 2;
                        }
                    }
                    break;
                case 8:
                    pixels = new short[w * frameHeight];
                    for (int row = 0; row < frameHeight; row++) {
                        int srcPos = w * frameHeight * frame + row * w;
                        for (int col = 0; col < w; col++) {
                            pixels[index] = paletteTable[bytes[srcPos++] & 255];
                            pixels[index] |= paletteOffset;
                            index++;
                        }
                    }
                    break;
                default:
                    break;
            }
            direct.drawPixels(pixels, true, 0, w, x, y, w, frameHeight, transform, 4444);
        }
    }
    /**
     * Runs the start-up load step matching the current gameState (100-105), one per paint, so the
     * loading bar updates between steps. States 102 and 103 do nothing. Exceptions are swallowed.
     */
    private static void loadResources() {
        try {
            switch (gameState) {
                case 100:
                    // The start-up data: palette, texts and sounds. State 208 used this field for
                    // the logo, so the stream is opened here.
                    resourceStream = "a".getClass().getResourceAsStream("/d");
                    for (int i = 0; i < 256; i++) {
                        int value  = (resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8);
                        paletteTable[i] = (short) value;
                    }
                    // Eleven text offsets: 0 help, 1 about, then three per mission at
                    // (missionNumber - 1) * 3 + 2..4.
                    for (int i = 0; i < 11; i++) {
                        textOffsets[i] = (short) (resourceStream.read() + (resourceStream.read() << 8));
                    }
                    textLength = (short) (resourceStream.read() + (resourceStream.read() << 8));
                    textData = new byte[textLength];
                    // readFully blocks until the whole text block is read; a plain read may return
                    // fewer bytes.
                    new DataInputStream(resourceStream).readFully(textData);
                    loadStep = 0;
                    break;
                case 101:
                    loadStep = 5;
                    soundCount = 13;
                    soundData = new byte[soundCount][];
                    for (int i = 0; i < soundCount; i++) {
                        // Each sound clip is a little-endian 16-bit length followed by that many
                        // bytes.
                        short len = (short)((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
                        soundData[i] = new byte[len];
                        new DataInputStream(resourceStream).readFully(soundData[i], 0, len);
                    }
                    // Creates the single Sound object with clip 0; playSound re-initialises it
                    // with other clips.
                    sound = new Sound(soundData[0], 1);
                    sound.setSoundListener(null);
                    for (int i = 0; i < 16; i++) {
                        // Enemy objects are created only here. initMission only rewrites their
                        // fields, so this state must run before any mission loads.
                        guards[i] = new Enemy();
                    }
                    resourceStream.close();
                    resourceStream = null;
                    break;
                case 104:
                    loadStep = 90;
                    break;
                case 105:
                    // Loads sprite sheet 0, which the title screen blinks at its bottom right.
                    resourceStream = "a".getClass().getResourceAsStream("/img");
                    loadSpriteSheet(0, 4, resourceStream);
                    resourceStream.close();
                    loadStep = 100;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Returns the first zone whose square contains the point, or -1 if none does. If Stage.ZONE is
     * 256, (300, 260) falls in zone 4 with origin (256, 256).
     */
    private static byte  sectorAt(int x, int y) {
        for (int s = 0; s < 6; s++) {
            if (x >= sectorOrigins[s][0] && x < sectorOrigins[s][0] + Stage.ZONE
                    && y >= sectorOrigins[s][1] && y <sectorOrigins[s][1] + Stage.ZONE) {
                return (byte) s;
            }
        }
        return -1;
    }
    /**
     * Ends the alarm and restarts the spotting countdown at the difficulty's alertDurations value.
     * Needs the Sound object from load state 101.
     */
    private static void clearAlert() {
        detected = false;
        alertCountdown = alertDurations[difficulty];
        alarmState = 0;
        spottedBy = -1;
        alertSpeedBonus = 0;
        if (sound.getState() == Sound.SOUND_PLAYING) {
            sound.stop();
        }
    }
    /**
     * Does nothing while already detected. Otherwise sets a 40-frame alarm, plays clip 12 if sound
     * is on, and mutes sound for 25 frames, which paint then restores.
     */
    final static public void raiseAlert() {
        if (detected) {
            return;
        }
        detected = true;
        alertCountdown = 40;
        alarmState = 3;// 最高警戒
        alertSpeedBonus = 2;
        if (soundOn) {
            unmuteTimer = 25;
            playSound(12);
            soundOn = false;
        }
    }
    /**
     * Reads mission file /missionNumber. The file holds the zone count and goal flags, the object
     * table, props, entities, a length-prefixed placement block (skipped here), and the messages.
     * Exceptions are swallowed, leaving whatever was read so far.
     */
    private static void loadMissionData() {
        try {
            InputStream stream = "/".getClass().getResourceAsStream("/" + String.valueOf(missionNumber));
            Stage.weapon = 0;
            // Zone count is the first byte; the goal bit mask follows as the second.
            zoneCount = stream.read();
            missionFlags = (short) readByte(stream);
            objectCount = readShort(stream);
            int i;
            for (i = 0; i < objectCount; i++) {
                short value = (short) readByte(stream);
                // One byte packs width and height in units of 4 pixels. 0x35 gives width 12 and
                // height 20.
                objectWidth[i] = (byte)((value >> 4) << 2);
                objectHeight[i] = (byte)((value & 15) << 2);
                objectFlags[i] = (byte) stream.read();
            }
            propCount = (short) readByte(stream);
            loadStep = 25;
            for (i = 0; i < propCount; i++) {
                // Positions are stored divided by 4 in one byte, then made local to the zone that
                // contains them.
                propX[i] = (short) (readByte(stream) << 2);
                propY[i] = (short) (readByte(stream) << 2);
                propZone[i] = sectorAt(propX[i], propY[i]);
                if (propZone[i] >= 0) {
                    propX[i] -= sectorOrigins[propZone[i]][0];
                    propY[i] -= sectorOrigins[propZone[i]][1];
                }
                propWidth[i] = (byte)((readByte(stream)) << 2);
                propHeight[i] = (byte)((readByte(stream)) << 2);
                int flags = readByte(stream);
                propCollectible[i] = (flags & 1) != 0;
                propBlocked[i] = (flags & 2) != 0;
            }
            entityCount = (short) readByte(stream);
            bombLeft = 0;
            hostagesLeft = 0;
            enemyAliveCount = 0;
            guardTotal=0;
            bombObjectCount=0;
            timerCount=0;
            for (i = 0; i < entityCount; i++) {
                entityX[i] = (short)( readByte(stream) <<  2);
                entityY[i] = (short)(readByte(stream) <<  2);
                entityZone[i] = sectorAt(entityX[i], entityY[i]);
                if(entityZone[i] >= 0 ){
                    entityX[i] -= sectorOrigins[entityZone[i]][0];
                    entityY[i] -= sectorOrigins[entityZone[i]][1];
                }
                // Four link bytes, each an entity index or 255 for none.
                linkTargets[0][i] = (short) readByte(stream);
                linkTargets[1][i] = (short) readByte(stream);
                linkTargets[2][i] = (short) readByte(stream);
                linkTargets[3][i] = (short) readByte(stream);
                entityActive[i] = false;
                entityTimerSlot[i] = 0xff;
                short packed  = (short) readByte(stream);
                // The low nibble times 8 gives the pause in frames. For example, a nibble of 3 gives
                // 24.
                entityPauseTime[i] = (short) ((packed & 15) << 3);
                // The high nibble minus one is the message index, so 0 means none (-1). A packed
                // byte of 0x53 gives message 4 and a pause of 24.
                entityTriggerId[i] = (byte) ((packed >>> 4) - 1);
                short type = (short) readByte(stream);
                entityType[i] = (byte) type;
                entityParam[i] = (byte) readByte(stream);
                entityEnabled[i] = (byte) readByte(stream);
                if (difficulty > 0){
                    entityEnabled[i] = 1;
                }
                if (type == 4) {
                    hostagesLeft++;
                } else if (type >= 1 && type <= 3 && entityEnabled[i] != 0) {
                    enemyAliveCount++;
                } else if (type == 9) {
                    bombLeft++;
                } else if (type == 5) {
                    // The player starts at the type-5 entity, in zone-local coordinates.
                    Stage.playerX = entityX[i];// player pos
                    Stage.playerY = entityY[i];
                } else if (type >= 10 && type < 16) {
                    // Types 10..15 are bomb objects, counted in bombObjectCount. The second pass
                    // stores them in the bomb arrays using that same count.
                    bombObjectCount++;
                }
            }
            hostageTotalCount = hostagesLeft;
            bombTotal = bombLeft;//总量
            // enemyTotal is set to the number of enabled enemies. The end screen shows its
            // difference from enemyAliveCount as "Enemies".
            enemyTotal = enemyAliveCount;
            hitCount = 0;
            totalShots = 0;
            loadStep = 35;
            // Second pass: fills the bomb arrays in entity order, using the count from the first
            // pass.
            int bombIndex = 0;
            for (int j = 0; j < entityCount; j++) {
                short type = entityType[j];
                if (type >= 10 && type < 16) {
                    bombX[bombIndex] = entityX[j];
                    bombY[bombIndex] = entityY[j];
                    bombZone[bombIndex] = entityZone[j];
                    short kind = bombKind[bombIndex] = (byte)(type - 10);
                    // bombObject is an index into the object table. The last 12 objects of a
                    // mission are taken as six bomb kinds followed by their six triggered
                    // variants. For objectCount 80 and kind 2, this gives object 70.
                    bombObject[bombIndex] = (short) (objectCount - 12 + kind);
                    bombState[bombIndex] = 0;
                    bombEntityIndex[bombIndex] = (short) j;
                    entityActive[j] = true;
                    bombIndex++;
                } else if (type == 7 || type == 8) {
                    entityActive[j] = true;
                }
            }
            loadStep = 40;
            // The skipped block holds object placements, which initMission reads by skipping
            // straight to it.
            stream.skip(stream.read() & 255 | (stream.read() & 255) << 8);
            // 255 marks a messageIndex slot with no message.
            for(i=0; i<4; i++){//初始化消息词典
               messageIndex[i] = 255;
            }
            loadStep = 55;
            // Each message is a length byte and that many bytes, copied into briefingText.
            int msgCount  = readByte(stream);
            for (i = 0; i < msgCount; i++) {
                int length = readByte(stream);
                new DataInputStream(stream).readFully(briefingText[i], 0, length);
                // Byte 1 minus one picks the slot. Values outside 0-3 leave the message reachable
                // only through entityTriggerId.
                short slot = (short) (briefingText[i][1] - 1);
                if (slot == 0 || slot == 1 || slot == 2 || slot == 3) {
                    messageIndex[slot] = (short) i;
                }
            }
            stream.close();
            stream = null;
        } catch (Exception ex) {
        }
    }
    // 载入地图数据
    private static int initMission() {
        try {
            loading = true;
            // Frees sprite slots 1-18 and the old mapBuffer before the large tile sheets are
            // loaded.
            for (int i = 1; i < 19; i++) { //重置，释放内存
                resources[i] = null;
            }
            System.gc();
            clearAlert();
            defusingTimer = 0xff;
            canLeaveZone = true;
            for (int i = 0; i < 10; i++) {
                bulletOriginX[i] = 0;
            }
            // Clears Stage's zone data before addObstacle and addProp fill it again below.
            Stage.reset();
            mapBuffer = null;
            System.gc();
            // /t starts with the image count, followed by that many 8-bit sheets loaded into slots
            // 0x14 and up.
            resourceStream = "a".getClass().getResourceAsStream("/t");
            imageCount = (resourceStream.read() & 255);
            for (int i = 0; i < imageCount; i++) {
                //第二位'8'，读取8位数据
                loadSpriteSheet(0x14 + i, 8, resourceStream);
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            // Marks the images this mission's objects use and frees the rest before mapBuffer is
            // created.
            boolean[] usedImages = new boolean[imageCount];
            for (int i = 0; i < imageCount; i++) {
                usedImages[i] = false;
            }
            // The first part of /idx holds one length-prefixed block per mission. Each byte is the
            // image of an object without flag 8, in object order.
            resourceStream = "a".getClass().getResourceAsStream("/idx");
            for (int i = 0; i < missionNumber - 1; i++) {
                resourceStream.skip(resourceStream.read() & 255);
            }
            resourceStream.read(); // this mission's length byte
            for (int i = 0; i < objectCount; i++) {
                if ((objectFlags[i] & 8) == 0) {
                    objectSprite[i] = (short)(resourceStream.read() & 255);
                    usedImages[objectSprite[i]] = true;
                }
            }
            for (int i = 0; i < imageCount; i++) {
                if (!usedImages[i]) {
                    resources[0x14 + i] = null;
                }
            }
            usedImages = null;
            resourceStream.close();
            resourceStream = null;
            // Reopens /idx and skips the three mission blocks, which leaves the stream at the six
            // zone ground-tile bytes for each mission.
            resourceStream = "a".getClass().getResourceAsStream("/idx");
            for (int i = 1; i < 4; i++) {
                resourceStream.skip(resourceStream.read() & 255);
            }
            // Skips six bytes for each earlier mission.
            for (int i = 0; i < (missionNumber - 1) * 6; i++) {
                resourceStream.read(); // this mission's length byte
            }
            for (int i = 0; i < 6; i++) {
                zoneFrames[i] = resourceStream.read() & 255;
            }
            resourceStream.close();
            resourceStream = null;
            System.gc();
            mapBuffer = Image.createImage(Stage.ZONE, Stage.ZONE);
            Graphics graphics = mapBuffer.getGraphics();
            // The zone is first covered with its ground tile. The <= bounds draw one extra row and
            // column so a partial tile reaches the edge.
            int spriteIndex = zoneFrames[currentZone];
            short tileW= resourceDims[(20 + spriteIndex) * 3];
            short tileH= resourceDims[(20 + spriteIndex) * 3 + 1];
            for (int y = 0; y <= Stage.ZONE; y += tileH) {
                for (int x = 0; x <= Stage.ZONE; x += tileW) {
                    drawSprite(graphics, 0x14 + spriteIndex, x, y,
                            0, 0, 1);
                }
            }
            // Skips to the placement block: 4 bytes of header, 2 per object, a count byte and 5
            // per prop, a count byte and 10 per entity, then the 2-byte block length.
            resourceStream = "a".getClass().getResourceAsStream("/" + missionNumber);
            resourceStream.skip(4 + objectCount * 2 + 1 + propCount * 5 + 1
                    + entityCount * 10 + 2);
            // The block has one run per object group, each ended by 255. A group starts with a tag
            // (the object index) and a count, where a count byte of 255 means a 16-bit
            // little-endian count follows. All X values come first, then all Y values, each stored
            // divided by 4.
            int regions = readByte(resourceStream);
            for (int region = 0; region < regions;) {
                int tag = readByte(resourceStream);
                if (tag == 255) { // 255 表示当前区域结束
                    region++;
                    continue;
                }
                int countByte = readByte(resourceStream);
                int count;
                if (countByte == 255) {
                    count = (resourceStream.read() & 255)
                    | (resourceStream.read() & 255) << 8;
                } else {
                    count = countByte;
                }
                int[] xs  = new int[count];
                int[] ys  = new int[count];
                int k;
                for (k = 0; k < count; k++) {
                    xs[k] = readByte(resourceStream) << 2;
                }
                for (k = 0; k < count; k++) {
                    ys[k] = readByte(resourceStream) << 2;
                }
                for (k = 0; k < count; k++) {
                    int x = xs[k];
                    int y = ys[k];
                    byte zone = sectorAt(x, y);
                    // Only placements in this zone are used, and objects drawn with the ground
                    // tile are skipped entirely, including their obstacle.
                    if (zone == currentZone && objectSprite[tag] != zoneFrames[zone]) {
                        int localX = x - sectorOrigins[zone][0];
                        int localY = y - sectorOrigins[zone][1];
                        if ((objectFlags[tag] & 1) != 0) {
                            Stage.addObstacle(localX, localY,
                                    objectWidth[tag],objectHeight[tag]);
                        }
                        if ((objectFlags[tag] & 8) == 0) {
                            // Object flags 32 and 64 set the horizontal and vertical flip.
                            int flipX  = (objectFlags[tag] & 32) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
                            int flipY = (objectFlags[tag] & 64) != 0 ? DirectGraphics.FLIP_VERTICAL : 0;
                            drawSprite(graphics, 0x14 + objectSprite[tag],
                                    localX, localY, 0, flipX | flipY, 1);
                        }
                    }
                }
            }
            resourceStream.close();
            resourceStream = null;
            // mapBuffer now holds the rendered zone, so the tile sheets are freed.
            for (int i = 0; i < imageCount; i++) {
                resources[0x14 + i] = null;
            }
            System.gc();
            // Bomb obstacles use the current bomb object's size, shifted down by
            // spriteOffsets[kind][0] and shortened by [1].
            for (int i = 0; i < bombObjectCount; i++) {
                if (bombZone[i] == currentZone) {
                    // The obstacle shape comes from the frame sizes of the bomb's object (see
                    // loadMissionData).
                    short object = bombObject[i];
                    if ((objectFlags[object] & 1) != 0) {
                        Stage.addObstacle(bombX[i],
                                bombY[i] + spriteOffsets[bombKind[i]][0],
                                objectWidth[object],
                                objectHeight[object]
                                        - spriteOffsets[bombKind[i]][1]);
                    }
                }
            }
            for (int i = 0; i < propCount; i++) {
                if (propZone[i] == currentZone) {
                    Stage.addProp(i, propX[i], propY[i], propWidth[i],
                            propHeight[i]);
                }
            }
            // Recounts guards, hostages, timers and enemies for this zone only.
            guardTotal = 0;
            timerCount = 0;
            objectivesMask = missionFlags;
            hostageAlive = 0;
            bombCount = 0;
            zoneEnemyCount = 0;
            for (int i = 0; i < entityCount; i++) {
                if (currentZone == entityZone[i]) {
                    short type = entityType[i];
                    if (type == 4) {
                        guardTotal++;
                        hostageAlive++;
                    } else if (type >= 1 && type <= 3 && entityEnabled[i] != 0) {
                        guardTotal++;
                        zoneEnemyCount++;
                    } else if (type == 100) {
                        guardTotal++;
                    } else if (type == 9) {
                        timerCount++;
                        bombCount++;
                    }
                }
            }
            // Clears the goal bits for kinds absent from this zone. With missionFlags 15 and a
            // zone holding only enemies, objectivesMask becomes 15 & 7 & 11 = 3.
            if (hostageAlive == 0) {
                objectivesMask &= 7;
            }
            if (bombCount == 0) {
                objectivesMask &= 11;
            }
            if (zoneEnemyCount == 0) {
                objectivesMask &= 13;
            }
            short timerSlot  = 0;
            short guardSlot  = 0;
            // Second pass fills guard and timer slots in entity order. Entities already removed
            // (type 101) are skipped.
            for (int i = 0; i < entityCount; i++) {
                if (currentZone == entityZone[i]) {
                    short type = entityType[i];
                    if (type != 101) {
                        if (type >= 1 && type <= 4 && entityEnabled[i] != 0) {
                            guards[guardSlot].slot = guardSlot;
                            guards[guardSlot].x = entityX[i];
                            guards[guardSlot].y = entityY[i];
                            guards[guardSlot].stepX = 0;
                            guards[guardSlot].stepY = 0;
                            guards[guardSlot].type = type;
                            guards[guardSlot].entity = (short) i;
                            // Hostages get 1 health so any bullet damage kills them; enemies get
                            // 100.
                            if (type == 4) {
                                guards[guardSlot].health = 1;
                            } else {
                                // Type 1 starts with mode 3 and not alerted; types 2 and 3 start
                                // with mode 0 and alerted.
                                if (type == 1) {
                                    guards[guardSlot].alerted = false;
                                    guards[guardSlot].mode = 3;
                                } else {
                                    guards[guardSlot].alerted = true;
                                    guards[guardSlot].mode = 0;
                                }
                                guards[guardSlot].health = 100;
                            }
                            guards[guardSlot].home = (short) i;
                            guards[guardSlot].target = (short) i;
                            guards[guardSlot].animStep = (short) i;
                            guards[guardSlot].counter = 0;
                            guards[guardSlot].bestDist = 0;
                            guards[guardSlot].speed = 1;
                            guards[guardSlot].timer = 0;
                            guards[guardSlot].dir = entityParam[i];
                            guards[guardSlot].goal = entityParam[i];
                            guards[guardSlot].flashTick = 0;
                            guardSlot++;
                        } else if (type == 100) {//打死的怪
                            guards[guardSlot].slot = guardSlot;
                            guards[guardSlot].x = entityX[i];
                            guards[guardSlot].y = entityY[i];
                            guards[guardSlot].type = type;
                            guards[guardSlot].health = -1;
                            guards[guardSlot].flashTick = 0;
                            guards[guardSlot].animStep = 5;
                            guardSlot++;
                        } else if (type == 9) {     //炸弹
                            timerX[timerSlot] = entityX[i];
                            timerY[timerSlot] = entityY[i];
                            // Timers start idle (65535) and do not count down in drawWorld until
                            // something sets a real count.
                            timerTicks[timerSlot] = 65535;
                            timerEntity[timerSlot] = (short) i;
                            entityTimerSlot[i] = timerSlot;
                            timerSlot++;
                        } else if (type == 6) {
                            triggerIndex = (short) i;
                            // The zone's type-6 entity becomes active so findNearestEntity can
                            // reach it.
                            entityActive[i] = true;
                        }
                    }
                }
            }
            try {
                // Reloads the 4-bit sprite sheets into slots 0-19 in file order. Sheet 0 is read
                // again because the stream starts over.
                resourceStream = "a".getClass().getResourceAsStream("/img");
                loadSpriteSheet(0, 4, resourceStream);
                loadSpriteSheet(1, 4, resourceStream);
                loadSpriteSheet(2, 4, resourceStream);
                loadSpriteSheet(3, 4, resourceStream);
                loadSpriteSheet(4, 4, resourceStream);
                for(int i=5; i<=19; i++){
                    loadSpriteSheet(i, 4, resourceStream);
                }
                resourceStream.close();
            } catch (Exception ex1) {
            }
            // Centres the player in the view, 64 from the left and 56 from the top, and starts the
            // camera already at its target.
            cameraX = Stage.playerX - 64;
            targetCameraX = cameraX;
            cameraY = Stage.playerY - 56;
            targetCameraY = cameraY;
            clampCamera();
            loading = false;
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Called every gameplay frame. If the player stands on a collectible prop, it finds the entity
     * nearest the prop's corner and acts on it. A message shown here is cleared only when
     * showBriefing reports it modal, so a non-modal message stays set and is shown again on later
     * frames.
     */
    public final static void interactWithProp() {
        int propIndex  = findPropAt(Stage.playerX, Stage.playerY);
        if (propIndex == 255) return;
        if (!propCollectible[propIndex]) return;
        int entity = findNearestEntity(propX[propIndex], propY[propIndex]);
        if(entity != 255){
            // With exclude 255, findFreeLink returns the first linked entity, or 255 when there is
            // none.
            int link = findFreeLink(entity, 255);
            // A free link with canLeaveZone set starts a fade to the linked entity, moving the player to
            // another zone. Otherwise, touching the trigger entity clears goal bit 1.
            if (link != 255 && canLeaveZone) {
                destinationEntity = (short) link;
                // Starts a closing side fade. drawWorld steps fadeState by 5 from 5 and completes
                // after 75, then updateGame moves the player.
                fadeState = 5;
                fadeSpeed = 5;
                fadeMode = 1;
                playSound(4);
            } else if (entity == triggerIndex){
                missionFlags &= 14;
            }
            if(entityTriggerId[entity] >= 0){
                if(showBriefing(entityTriggerId[entity])){
                    entityTriggerId[entity] = -1;
                }
            }
        }
    }
    // 处理人质解救，检测玩家位置并更新任务进度
    public final static void checkHostageRescue() {
        for (int i = 0; i < guardTotal; i++) {
            if (guards[i].type == 4 && Stage.playerX >= guards[i].x - 8 &&
                    Stage.playerX <= guards[i].x + 0 &&
                    Stage.playerY >= guards[i].y - 14 &&
                    Stage.playerY <= guards[i].y - 1) {
                guards[i].type = 101;
                entityType[guards[i].entity] = 101;
                hostagesLeft--;
                hostageAlive--;
                playSound(6);
                unlinkEntity(guards[i].home);
                if (hostagesLeft <= 0) {
                    missionFlags &= 7;
                }
                if (hostageAlive <= 0) {
                    objectivesMask &= 7;
                }
                // 消息提示
                if (currentZone == zoneCount - 1 && objectivesMask == 0 && missionFlags != 0) {
                    showMessage("Mission objective", "left behind", null);
                } else if (hostagesLeft == 0 && messageIndex[1] != 0xff) {
                    showBriefing(messageIndex[1]);
                } else if(entityTriggerId[guards[i].home] >= 0){
                    showBriefing(entityTriggerId[guards[i].home]);
                } else {
                    showMessage("Hostage freed    " + (hostageTotalCount - hostagesLeft) + "/" + hostageTotalCount, null, null);
                }
                break;
            }
        }
    }  
    /**
     * Returns the prop index at the point, or 255. Stage.propAt reports 63 when there is none, and
     * blocked props are treated as none.
     */
    final static public int findPropAt(int x, int y) {
        int sector = Stage.propAt(x, y);
        if (sector == 63 || propBlocked[sector]) {
            return 255;
        }
        return sector;
    }

    /**
     * Returns the first linked entity that is neither empty nor exclude, or exclude if none is
     * found. Links {255, 7, 3, 255} with exclude 7 give 3.
     */
    public final static int findFreeLink(int entity, int exclude) {
        for (int i = 0; i < 4; i++) {
            int target = linkTargets[i][entity];
            if (target != 255 && target != exclude) {
                return target;
            }
        }
        return exclude;
    }

    /**
     * Takes the first free slot of ten. The shot sound plays even when every slot is full and no
     * bullet is created. startX must be above 0, because an origin of 0 marks the slot as empty.
     */
    final static public void spawnBullet(int startX, int startY, int width, int dx, int dy, int shooter) {
        playSound(10);
        for (int i = 0; i < 10; i++) {
            if (bulletOriginX[i] > 0) continue;
            // Width 4 gives a half width of 3.
            bulletHalfWidth[i] = (short)((width >> 1) + 1);
            bulletX[i] = (short) startX;
            bulletY[i] = (short) startY;
            bulletPrevX[i] = bulletX[i];
            bulletPrevY[i] = bulletY[i];
            // The origin X doubles as the liveness flag. Every reader tests bulletOriginX > 0, and
            // clearing it to 0 is how a bullet is removed.
            bulletOriginX[i] = (short) startX;
            bulletOriginY[i] = (short) startY;
            bulletDx[i] = (byte) dx;
            bulletDy[i] = (byte) dy;
            bulletShooter[i] = (short)shooter;
            if (shooter == 0xff) {
                // Player shots use the weapon's range and damage; guard shots index the tables by
                // the shooter's type.
                bulletRangeSq[i] = rangeSqTable[Stage.weapon];
                bulletDamage[i] = (short) (byte) damageTable[difficulty][Stage.weapon];
            } else {
                bulletRangeSq[i] = rangeSqTable[2 + guards[shooter].type + alarmState];
                bulletDamage[i] = (short) (byte) damageTable[difficulty][2 + guards[shooter].type];
            }
            break;
        }
    }
    
    /**
     * Returns the guard slot hit by the point, or 255. In hostage mode only hostages are tested,
     * with a 17 by 20 box. Otherwise hostages, corpses and removed guards are skipped and a box
     * inset by 2 pixels is used.
     */
    private static int findGuardAt(int x, int y, boolean hostageOnly) {
        for (int i = 0; i < guardTotal; i++) {
            if (hostageOnly) {
                if (guards[i].type == 4 && x >= guards[i].x && x <= guards[i].x + 16 && y >= guards[i].y && y <= guards[i].y + 19) {
                    return i;
                }
                continue;
            }
            if (guards[i].type == 4 || guards[i].type == 100 || guards[i].type == 101) {
                continue;
            }
            if (x >= guards[i].x + 2 && x <= guards[i].x + 13 && y >= guards[i].y + 2 && y <= guards[i].y + 16) {
                return i;
            }
        }
        return 255;
    }

    /**
     * Clears every link of the entity and, for each partner, the first link pointing back to it.
     */
    public final static void unlinkEntity(int entity) {
        for (int i = 0; i < 4; i++) {
            short other = linkTargets[i][entity];
            if (other != 255) {
                for (int j = 0; j < 4; j++) {
                    if (linkTargets[j][other] == entity) {
                        linkTargets[j][other] = 255;
                        break;
                    }
                }
                linkTargets[i][entity] = 255;
            }
        }
    }

    /**
     * Drops counts, mapBuffer and sprite slots 1-18 before or after a mission.
     */
    private static void resetMissionState() {
        currentZone = 0;
        objectCount = 0;
        entityCount = 0;
        propCount = 0;
        guardTotal = 0;
        bombObjectCount = 0;
        timerCount = 0;
        mapBuffer = null;
        for (int i = 1; i < 19; ++i) {
            resources[i] = null;
        }
    }
    // 启动任务
    private static void startMission()
    {
        try
        {
            currentZone = 0;
            loadMissionData();
            drawLoadingBar(60);
            messageTimer = 0;
            tickCount = 0;
            aimDistanceSq = 1000;
            fadeState = 0;
            destinationEntity = 0xff;
            frameCounter = 0;
            zoneTicks = 0;
            aimedGuard = 0xff;
            defusingTimer = 0xff;

            initMission();  //载入资源

            drawLoadingBar(80);
            // Ammo per weapon slot. Above recruit, slots 0-2 get extra: 47, 70, 35 and 10.
            Stage.ammo[0] = 34;
            Stage.ammo[1] = 60;
            Stage.ammo[2] = 20;
            Stage.ammo[3] = 10;
            if (difficulty != 0)//非新兵难度
            {
                Stage.ammo[0] += 13;
                Stage.ammo[1] += 10;
                Stage.ammo[2] += 15;
            }
            Stage.walkStep = 0;
            Stage.health = armorUnlocked ? 150 : 100;
            Stage.facing = 2;
            Stage.hitCooldown = 0;
            missionFailed = false;
            scoutMode = false;
            // The start message is laid out here; state 71 lays it out again when the briefing
            // ends.
            if (messageIndex[3] != 255){
                showBriefing(messageIndex[3]);
            }
            cursorImage = Image.createImage("/triunghi.png");
        } catch (Exception ex) { }
    }
   // 显示任务简报文本
    private static boolean showBriefing(short index) {
        for(int i=0; i<5; i++){
            messageLines[i] = "";
        }
        int pos = 2;
        boolean modal = false;
        for (int line = 0; line < briefingText[index][0]; line++) {
            byte len = briefingText[index][pos++];

            for (int k = pos; k < pos+len; k++) {
               char ch = (char)briefingText[index][k];
               if(ch == '1' && line == 0 && k == pos){
                   modal = true;
               } else {
                   messageLines[line] += ch;
               }
            }
            pos += len;
        }
        // Empty lines become null so the message boxes can count and skip them.
        for(int i=0; i<5; i++){
            if(messageLines[i].length() == 0 ){
                messageLines[i] = null;
            }
        }
        if (modal) {
            messageTimer = 0;
            menuActive = false;
            gameState = 53;
        } else {
            messageTimer = 22;
        }
        return modal;
    }
    /**
     * Shows up to three lines in the message box for 22 frames; null lines are skipped.
     */
    public static void showMessage(String line1, String line2, String line3) {
        messageTimer = 22;
        messageLines[0] = line1;
        messageLines[1] = line2;
        messageLines[2] = line3;
    }
    // 触发指定炸弹
    private static boolean updateBomb(int bomb) {
        if (bomb == 255 || bombState[bomb] != 0) {
            return false;
        }
        bombObject[bomb] += 6;
        if (currentZone == bombZone[bomb]) {
            bombState[bomb] = 1;
            Stage.replaceObstacle(bombX[bomb], bombY[bomb]+ spriteOffsets[bombKind[bomb]][0],
                    objectWidth[bombObject[bomb]],
                    objectHeight[bombObject[bomb]]);
            if(entityTriggerId[bombEntityIndex[bomb]] >= 0){
               bombSpotted = true;
               showBriefing(entityTriggerId[bombEntityIndex[bomb]]);
            }
        } else {
            bombState[bomb] = 5;
        }
        return true;
    }
    // 查找最近的实体
    private static int findNearestEntity(int x, int y) {
        int nearest = 255;
        int nearestDist = 5000;
        for (int i = 0; i < entityCount; i++) {
            if (currentZone != entityZone[i]) {
                continue;
            }
            int dist = 5000;
            if (entityActive[i]) {
                dist = (entityX[i] - x) * (entityX[i] - x)
                        + (entityY[i] - y) * (entityY[i] - y);
            } else if (entityTimerSlot[i] != 255 && x + 8 > entityX[i] && x - 16 < entityX[i] && y + 12 > entityY[i] && y - 16 < entityY[i]) {
                dist = 100;
            }
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = i;
            }
        }
        // 0x90 is 144, a distance of 12 pixels. Bomb timers (with an entityTimerSlot) get a fixed
        // 100 inside a box around the point and so win against farther entities.
        if (nearestDist < 0x90) {
            return nearest;
        }
        return 255;
    }
    // 尝试与周围实体互动
    private static boolean tryInteract(boolean force) {
        boolean acted = false;
        short entity = (short)findNearestEntity(Stage.playerX + 8, Stage.playerY + 8);
        if (entity == 255 || !entityActive[entity]) {
            return acted;
        }
        for (int i = 0; i < 4; i++) {
            short link = linkTargets[i][entity];
            if (link != 255) {
                for (int j = 0; j < bombObjectCount; j++) {
                    if (bombEntityIndex[j] == link) {
                        acted |= updateBomb(j);
                        break;
                    }
                }
            }
        }
        return acted;
    }

    
    /**
     * Number of non-empty links of the entity, 0 to 4.
     */
    private static short countLinks(short entity) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (linkTargets[i][entity] != 255) {
                ++count;
            }
        }
        return (short) count;
    }
    // Keeps the camera inside the playable level bounds.
    public final static void clampCamera()
    {
        // The view can go 16 pixels lower outside scout mode. There the bottom 16 rows are covered
        // by the status bar, which scout mode hides.
        int margin = 16;
        if (scoutMode)
        {
            margin = 0;
        }

        if (cameraX < 0)
        {
            cameraX = 0;
        }

        if (cameraY < 0)
        {
            cameraY = 0;
        }

        if (targetCameraX < 0)
        {
            targetCameraX = 0;
        }

        if (targetCameraY < 0)
        {
            targetCameraY = 0;
        }

        if (cameraX > 64)
        {
            cameraX = 64;
        }

        if (cameraY > 64 + margin)
        {
            cameraY = 64 + margin;
        }

        if (targetCameraX > 64)
        {
            targetCameraX = 64;
        }

        if (targetCameraY > 64 + margin)
        {
            targetCameraY = 64 + margin;
        }

    }
    // 根据方向移动镜头（侦察模式下自由移动）
    private static final  void moveCamera(int dir) {
        if (dir < 0) {
            return;
        }
        if (!scoutMode) {
            targetCameraX = Stage.playerX - 64;
            targetCameraY = Stage.playerY - 56;
        } else {
            switch (dir) {
                case 0:
                    targetCameraY -= 16;
                    break;
                case 1:
                    targetCameraY -= 16;
                    targetCameraX += 16;
                    break;
                case 2:
                    targetCameraX += 16;
                    break;
                case 3:
                    targetCameraY += 16;
                    targetCameraX += 16;
                    break;
                case 4:
                    targetCameraY += 16;
                    break;
                case 5:
                    targetCameraY += 16;
                    targetCameraX -= 16;
                    break;
                case 6:
                    targetCameraX -= 16;
                    break;
                case 7:
                    targetCameraY -= 16;
                    targetCameraX -= 16;
                    break;
                default:
                    break;
            }
        }
        clampCamera();
    }
    // 更新每帧的游戏逻辑
    private static void updateGame() {
        if (destinationEntity == 255) {
            Stage.updatePlayer();
            interactWithProp();
            checkHostageRescue();
        }
        moveCamera(Stage.moveDir);
        // The camera covers a third of the distance each frame. From 0 toward 30 it goes to 10,
        // then 16, then 20.
        cameraX = (1 * targetCameraX + 2 * cameraX) / 3;
        cameraY = (1 * targetCameraY + 2 * cameraY) / 3;
        clampCamera();
        if (destinationEntity == 255) {
            // Reset before the guards update, so the guards start from the weapon's sight limit
            // each frame.
            aimDistanceSq = sightLimits[difficulty][Stage.weapon];
            aimFacingOffset = 3;
            short prevHover = aimedGuard;
            aimedGuard = 255;
            for (int i = 0; i < guardTotal; i++) {// update enemy
                guards[i].update();
            }
            // Moves the flash highlight from the previously aimed guard to the new one.
            if (aimedGuard != prevHover) {
                if (prevHover != 255) {
                    guards[prevHover].flashTick = 0;
                }
                if (aimedGuard != 255) {
                    guards[aimedGuard].flashTick = 1;
                }
            }
            for (int i = 0; i < 10; i++) {
                if (bulletOriginX[i] <= 0) {
                    continue;
                }
                bulletPrevX[i] = bulletX[i];
                bulletPrevY[i] = bulletY[i];
                bulletX[i] += bulletDx[i];
                bulletY[i] += bulletDy[i];
                // Midpoint of this frame's path, used for the wall and hit tests.
                short bx = (short) (bulletPrevX[i] + (bulletDx[i] >> 1)); //子弹轨迹线中点
                short by = (short) (bulletPrevY[i] + (bulletDy[i] >> 1));
                // The bullet stops only when both the midpoint and the point bulletHalfWidth below
                // it are blocked.
                if (Stage.isBlocked(bx, by)  //障碍物检测
                        && Stage.isBlocked(bx, by + bulletHalfWidth[i])) { 
                    bulletOriginX[i] = 0;
                } else {
                    short hit;
                    if (bulletShooter[i] == 255) { //玩家子弹
                        // Tests the midpoint, then the new position, then the old one, so a fast
                        // bullet still hits a guard between them.
                        hit = (short) findGuardAt(bx, by, false); //检测中点
                        if (hit == 255) {
                            hit = (short) findGuardAt(bulletX[i], bulletY[i], false);
                            if (hit == 255) {
                                hit = (short) findGuardAt(bulletPrevX[i], bulletPrevY[i], false);
                            }
                        }
                        if (hit != 255) {
                            hitCount++;
                        }
                    } else {//怪物子弹
                        if (bx > Stage.playerX && bx < Stage.playerX + 16 && by > Stage.playerY
                                && by < Stage.playerY + 19) { //怪物子弹打中玩家
                            // The 10-frame cooldown stops repeated damage. During it the bullet is
                            // not removed and can still hit a hostage.
                            if (Stage.hitCooldown == 0) {
                                Stage.hitCooldown = 10;
                                Stage.health -= bulletDamage[i];
                                if (eliteUnlocked) {
                                    Stage.health--;
                                }
                                bulletOriginX[i] = 0;
                                playSound(10);
                                if (Stage.health <= 0) {
                                    missionFailed = true;
                                    Stage.health = 0;
                                    failReason = 2;
                                }
                            }
                        }
                        // Guard bullets can hit hostages but not other guards.
                        hit = (short) findGuardAt(bx, by, true);
                    }

                    if (hit != 255) { //命中
                        // Health is 100 for enemies and 1 for hostages, set in initMission. Any hit
                        // therefore kills a hostage.
                        guards[hit].health -= bulletDamage[i];
                        if (guards[hit].health <= 0) {
                            if (guards[hit].type == 4) { //误杀人质
                                playSound(11);
                                guards[hit].type = 101;
                                entityType[guards[hit].entity] = 101;
                                unlinkEntity(guards[hit].home);
                                missionFailed = true;
                                failReason = 1;
                            } else { //打死敌人
                                guards[hit].type = 100;
                                entityType[guards[hit].entity] = 100;
                                guards[hit].animStep = 0;
                                guards[hit].flashTick = 0;
                                // A killed guard becomes a corpse (type 100), with timer -20 and
                                // animStep 0.
                                guards[hit].timer = -20;
                                playSound(9);
                                enemyAliveCount--;
                                zoneEnemyCount--;
                                // The remaining count is shown only when 1 to 4 enemies are left.
                                if((enemyAliveCount > 0) && (enemyAliveCount < 5)){
                                    showMessage("Enemies:    " + enemyAliveCount, null, null);
                                }
                                if (spottedBy == hit) {
                                    spottedBy = -1;
                                }
                            }
                            // The entity takes the guard's final position, so initMission places
                            // the corpse there if the zone is loaded again.
                            entityX[guards[hit].entity] = guards[hit].x;
                            entityY[guards[hit].entity] = guards[hit].y;
                            if  (enemyAliveCount <= 0) {
                                missionFlags &= 13;
                            }
                            if  (zoneEnemyCount <= 0) {
                                objectivesMask &= 13;
                            }
                            // 消息提示
                            if (currentZone == zoneCount - 1 && objectivesMask == 0 && missionFlags != 0) {
                                showMessage("Mission objective", "left behind", null);
                            } else if (enemyAliveCount == 0 && messageIndex[2] != 0xff) {
                                showBriefing(messageIndex[2]);
                            } 
                        } else {
                            // A guard that survives a hit switches to mode 4.
                            guards[hit].mode = 4;
                        }
                        bulletOriginX[i] = 0;
                    }
                }
                // Range is measured from the origin. At range 2500 a bullet 50 pixels out (2500)
                // lives and one 51 pixels out (2601) is removed.
                short dx = (short) (bulletX[i] - bulletOriginX[i]);// 距发射点的距离
                short dy = (short) (bulletY[i] - bulletOriginY[i]);
                if (dx * dx + dy * dy > bulletRangeSq[i]) {
                    bulletOriginX[i] = 0;
                }
            }
            // While spotted or detected, alertCountdown counts down. Spotted and at zero raises
            // the alarm; detected and at zero clears it. On recruit a guard that keeps the player
            // spotted raises it after 15 frames, and it lasts 40.
            if(detected || spottedBy != -1){
               if (alertCountdown <= 0){
                    if (detected){
                        clearAlert();
                    }else{
                        raiseAlert();
                    }
               }else{
                   alertCountdown--;
                  // With no enemies left in the zone, any alert is dropped at once.
                  if(zoneEnemyCount == 0){
                        clearAlert();
                   }
               }
            }

        } else {
            // After a closing fade, moves the player to the destination zone and draws a loading
            // card. State 54 then runs initMission on the next paint.
            if (fadeComplete) {  // 切换分区
                currentZone = entityZone[destinationEntity];
                Stage.playerX = entityX[destinationEntity];
                Stage.playerY = entityY[destinationEntity];
                drawFrame(true);
                screenGraphics.setFont(smallFont);
                screenGraphics.setColor(0, 255, 0); //green
                if (messageTimer != 0) {
                    screenGraphics.drawString(messageLines[0], 64, 41, 1|16);
                    if (messageLines[1] != null) {
                        screenGraphics.drawString(messageLines[1], 64, 50, 1|16);
                    }
                }
                screenGraphics.setColor(255, 255, 0);         //绘制Loading
                screenGraphics.drawString("Loading", 64, 66, 1|16);
                screenGraphics.setColor(0, 255, 0);
                screenGraphics.drawString("Zone " + (currentZone + 1) + " of " + zoneCount, 64, 86, 1|16);
                gameState = 54;
                return;
            }
            // An opening fade runs from 75 down by 5 to exactly 0, and that frame ends the zone
            // change.
            if (fadeState == 0) {
                destinationEntity = 255;
            }
        }

        tickCount++;
        // check win or lose
        if (missionFlags == 0 || missionFailed) {
            menuActive = false;
            gameState = 10;
            fadeSpeed = 2;
            fadeState = 1;
            fadeMode = 3;
            missionSeconds = (System.currentTimeMillis() - missionStartMillis) / 1000L;
            // Winning mission N unlocks N + 1; the bound keeps the index inside missionUnlocked.
            if (!missionFailed && missionNumber <= 2) {
                missionUnlocked[missionNumber + 1] = true;
            }
        }
        frameCounter++;
        if (messageTimer != 0) {//消息框定时器
            messageTimer--;
        }
        // Defusing needs the 0 key held down; releasing it clears
        // lastKeyCode, and the selection is dropped on the next update.
        if (lastKeyCode == KEY_NUM0) {// 按住 0 拆弹
            updateBombDefuse();
        } else {
            defusingTimer = 255;
        }
    }
    //播放指定声音，根据设置决定是否播放
    private static void playSound(int index) {
        if (sound.getState() == Sound.SOUND_PLAYING) {
            sound.stop();
        }
        if (soundOn) {
            sound.init(soundData[index], 1);
            sound.play(1);
        }
    }
    //处理炸弹拆解逻辑
    private static void updateBombDefuse() {
        bombSpotted = false;
        if (defusingTimer == 255) {
            short entity = (short)findNearestEntity(Stage.playerX + 8, Stage.playerY + 8);
            if (entity != 255) {
                for (int i = 0; i < timerCount; i++) {
                    if (timerEntity[i] == entity) {
                    defusingTimer = (short)i;
                    defuseCountdown = (short)(50 + timerTicks[defusingTimer] % 10);
                    playSound(1);
                    break;
                    }
                }
            }
        }

        if (defusingTimer != 255) {//选中了炸弹
            defuseCountdown--;
            if (defuseCountdown <= 0) {
                for (int i = 0; i < 4; i++) {
                    short link = linkTargets[i][timerEntity[defusingTimer]];
                    if (link != 255) {
                        for (int i2 = 0; i2 < bombObjectCount; i2++) {
                            // countLinks(link) == 1 triggers a bomb only when this timer is its
                            // only remaining link.
                            if (bombEntityIndex[i2] == link && countLinks(link) == 1) {
                                updateBomb(i2);
                                break;
                            }
                        }
                    }
                }
                // 65535 marks a timer that is not counting down. Only a timer that was actually
                // running re-enables canLeaveZone.
                if (timerTicks[defusingTimer] != 65535) {
                    canLeaveZone = true;
                }
                unlinkEntity(timerEntity[defusingTimer]);
                entityType[timerEntity[defusingTimer]] = 101;
                bombLeft--;
                bombCount--;
                playSound(2);
                if (bombLeft <= 0) {
                    missionFlags &= 11;
                }
                if (bombCount <= 0) {
                    objectivesMask &= 11;
                }
                // Message order: objective left behind, the all-defused message, this timer's own
                // message, then a running count unless a bomb message was just shown.
                if (currentZone == zoneCount - 1 && objectivesMask == 0 && missionFlags != 0) {
                    showMessage("Mission objective", "left behind", null);
                } else if (bombLeft == 0 && messageIndex[0] != 255) {
                    showBriefing(messageIndex[0]);
                } else {
                    short type = timerEntity[defusingTimer];
                    if (entityTriggerId[type] >= 0){
                      showBriefing(entityTriggerId[type]);
                    } else if(!bombSpotted){
                        showMessage("Bomb defused    " + (bombTotal - bombLeft) + "/" + bombTotal, null, null);
                    }
                }
                // 255 hides the timer in drawWorld and ends the selection.
                timerEntity[defusingTimer] = 255;
                defusingTimer = 255;
            } else if (defuseCountdown >= 0) {
                // Shows the countdown in tens of frames: 42 shows "4".
                showMessage("Keep 0 pressed - " + (defuseCountdown / 10), null, null);
            }

        }
    }

    static void clearScreen()  {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Leaves the paused state, making the canvas current only if it is not shown, then requests a
     * paint.
     */
    public void checkResume(){
      if (paused) {
          paused = false;
          // Setting the current screen again would queue a hideNotify on it, pausing once more.
          if (!isShown()) Display.getDisplay(r6Main.instance).setCurrent(this);
      }
      repaint();
    }

    final public void pause() {
       paused = true;
    }
    // 渲染带背景的文本界面
    private static void showTextScreen() {
        clearScreen();
        drawFrame(true);
        int y = 34;
        if (returnState == 81) {
            loadSprites("/c");
            directGraphics.drawPixels((short[]) resources[0x14], true,
                    0, resourceDims[3 * 0x14 + 0], 30, 32, resourceDims[3 * 0x14 + 0],
                    resourceDims[3 * 0x14 + 1], 0, 4444);
            screenGraphics.setFont(largeFont);
            screenGraphics.setColor(255, 255, 0);
            screenGraphics.drawString("Mission Complete", 64, 75, 1|16);
            y = 92;
        }
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(0, 255, 0);
        int pos = textPos;
        while (textData[pos] != 94) {
            char ch;
            String line = "";
            while ((ch = (char) textData[pos]) != 10) {
                if (ch == '@') {
                    line += '#';
                } else {
                    line += ch;
                }
                pos++;
            }
            pos++;
            if (line != null) {
                if (centeredText) {
                    screenGraphics.drawString(line, 64, y, 1|16);
                } else {
                    screenGraphics.drawString(line, 9, y, 4|16);
                }
            }
            y += 10;
        }
        screenGraphics.setColor(0);
    }

    /**
     * The bar is 80 pixels at 100 percent, so 60 draws 48. At 100 it also frees the frame picture
     * in slot 0x14.
     */
    private static void drawLoadingBar(int progress)  {
        clearScreen();
        drawFrame(false);
        if (progress == 100) {
            resources[0x14] = null;
        }
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(0, 255, 0);
        screenGraphics.drawString("Loading", 64, 88, 1|16);
        screenGraphics.setColor(0xFFFF00);
        screenGraphics.fillRect(24, 100, 80 * progress / 100, 7);
    }
    
    /**
     * Runs one state step per call; some states only wait for a key or a timer. The Options
     * overlay, when open, is drawn instead of the state and nothing else changes that frame.
     */
    public void paint(Graphics graphics) {
        screenGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        // Five rows around the cursor, wrapping round the page. With seven items and cursor 0 the
        // rows show items 5, 6, 0, 1 and 2, and the middle row is highlighted.
        if (optionsOpen)
        {
            screenGraphics.setFont(smallFont);
            screenGraphics.setColor(0x00FF00);
            screenGraphics.drawRect(18, 25, 91, 81);
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(19, 26, 90, 80);
            screenGraphics.setColor(0x00FF00);
            screenGraphics.drawString("Options", 21, 28, 4|16);
            screenGraphics.drawLine(19, 39, 109, 39);
            int index = menuCursor - 2;
            if (index < 0) {
                index += menuItemCount[menuPage];
            }
            screenGraphics.drawString(menuLabels[menuItemIds[menuPage][index]], 21, 42, 4|16);
            index = menuCursor - 1;
            if (index < 0) {
                index += menuItemCount[menuPage];
            }
            screenGraphics.drawString(menuLabels[menuItemIds[menuPage][index]], 21, 55, 4|16);

            index = menuCursor + 1;
            if (index >= menuItemCount[menuPage]) {
                index -= menuItemCount[menuPage];
            }
            screenGraphics.drawString(menuLabels[menuItemIds[menuPage][index]], 21, 82, 4|16);
            index = menuCursor + 2;
            if (index >= menuItemCount[menuPage]) {
                index -= menuItemCount[menuPage];
            }
            screenGraphics.drawString(menuLabels[menuItemIds[menuPage][index]], 21, 95, 4|16);
            screenGraphics.fillRect(19, 67, 90, 13);
            screenGraphics.setColor(0x000000);
            screenGraphics.drawString(menuLabels[menuItemIds[menuPage][menuCursor]], 21, 69, 4|16);
            screenGraphics.setFont(smallFont);
            return;
        }
        switch(gameState){
          case 2:
              directGraphics.drawPixels((short[])resources[0x14], true,
                                                          0, resourceDims[3*0x14+0], 0, 0,
                                                          resourceDims[3*0x14+0], resourceDims[3*0x14+1],
                                                          0, 4444);
              // Blinks sheet 0 for 4 frames out of every 8.
              if ((frameCounterLong & 7) < 4) {
                    drawSprite(screenGraphics, 0,
                            105, 118, 0, 0, 1);
              }
          break;
          case 3:
              // State 3 waits on the mission-select screen until a confirm key sets
              // briefingConfirmed.
              if (briefingConfirmed) {
                  missionNumber = (short) selectedMission;
                  gameState = 121;
                  drawLoadingBar(0);
              }
          break;
          case 6:
              // updateGame may switch to state 10 or 54, and then the world is not drawn this
              // frame.
              updateGame();
              if (gameState == 6){
                  drawWorld();
              }
          break;
          case 10:
              drawWorld();
              if (fadeComplete) {
                  resetMissionState();
                  persistProgress(true);
                  confirmPressed = false;
                  stateStartTick = frameTick;
                  menuActive = false;
                  if (missionFailed) {
                      clearScreen();
                      drawFrame(true);
                      screenGraphics.setColor(255, 0, 0);
                      screenGraphics.setFont(largeFont);
                      screenGraphics.drawString("Mission Failed", 64, 47, 1 | 16);
                      screenGraphics.setFont(smallFont);
                      screenGraphics.drawString(failMessages[failReason], 64, 77, 1 | 16);
                      stateStartTick = frameTick;
                      gameState = 25;
                  } else {
                      playSound(7);
                      gameState = 19;
                      missionEndReady = true;
                      stateStartTick = frameTick;
                      confirmPressed = false;
                      clearScreen();
                      drawFrame(true);
                      loadSprites("/c");
                      directGraphics.drawPixels((short[]) resources[0x14], true,
                              0, resourceDims[3 * 0x14 + 0], 30, 32, resourceDims[3 * 0x14 + 0],
                              resourceDims[3 * 0x14 + 1], 0, 4444);
                      screenGraphics.setFont(largeFont);
                      screenGraphics.setColor(255, 255, 0);
                      screenGraphics.drawString("Mission Complete", 64, 75, 1 | 16);
                      screenGraphics.setFont(smallFont);
                      screenGraphics.setColor(0, 255, 0);
                      // Accuracy is 0 when no shots were fired, avoiding a division by zero.
                      int accuracy = totalShots != 0 ? 100 * hitCount / totalShots : 0;
                      screenGraphics.drawString("Time:", 14, 93, 4|16);
                      screenGraphics.drawString(""+twoDigits(missionSeconds / 60L) + ":" + twoDigits(missionSeconds % 60L) + "s",
                              79, 93, 4|16);
                      screenGraphics.drawString("Accuracy:", 14, 103, 4|16);
                      screenGraphics.drawString( ""+twoDigits(accuracy) + "%", 79, 103, 4|16);
                      screenGraphics.drawString("Enemies:", 14, 113, 4|16);
                      screenGraphics.drawString( ""+ twoDigits(enemyTotal - enemyAliveCount) + "/"
                              + twoDigits(enemyTotal), 79, 113, 4|16);
                  }
              }
          break;
          case 19:
              if (confirmPressed || fireRequested) {
                  fireRequested = false;
                  missionEndReady = false;
                  enterTextScreen(3, 81);
              }
          break;
          case 25:
              // The failure screen closes on a key or after 29 frames.
              if (fireRequested || confirmPressed || frameTick - stateStartTick >= 29) {
                  showMainMenu();
              }
          break;
          // Modal message (from showBriefing): the world is drawn with a box of 11 pixels per line
          // until confirmed, then play resumes with movement stopped.
          case 53: {
            if (confirmPressed) {
              confirmPressed = false;
              menuActive = true;
              Stage.moveDir = -1;
              gameState = 6;
            } else{
              drawWorld();
              int msgCount = 0;
              for(int i=0; i<5; i++){
                  if(messageLines[i] != null ){
                      msgCount++;
                  }
              }
              screenGraphics.setColor(0);
              screenGraphics.fillRect(5, 20, 118, msgCount * 11);
              screenGraphics.setColor(0, 255, 0);
              screenGraphics.drawRect(5, 20, 118, msgCount * 11);
              screenGraphics.setFont(smallFont);
              screenGraphics.setColor(0, 255, 0);
              int line = 24;
              for(int i=0; i<5; i++){
                  if(messageLines[i] != null){
                      screenGraphics.setColor(0, 255, 0);
                      screenGraphics.drawString(messageLines[i], 8, line, 20);
                      line += 10;
                  }
              }
            }
          }
          break;
          // Builds the new zone, then starts an opening fade by reversing fadeSpeed.
          case 54:
              initMission();
              fadeSpeed = -5;
              fadeMode = 2;
              fadeComplete = false;
              gameState = 6;
          break;
          case 71:
              // Any key sets confirmPressed here, but the briefing only closes 9 or more frames
              // after it was shown.
              if (confirmPressed) {
                  if (frameTick - stateStartTick >= 9) {
                      fireRequested = false;
                      confirmPressed = false;
                      gameState = 6;
                      setMenuPage(1);
                      missionStartMillis = System.currentTimeMillis();
                      // The mission-start message is laid out again here: a modal one set state 53
                      // while loading, and state 123 replaced it.
                      if (messageIndex[3] != 255) {
                          showBriefing(messageIndex[3]);
                      }
                  }
              }
          break;
          case 81:
              if (fireRequested || confirmPressed) {
                  confirmPressed = false;
                  fireRequested = false;
                  showMainMenu();
              }
          break;
          // Mission loading is spread over states 121, 122 and 123, one per paint, so the loading
          // bar is drawn between the steps.
          case 121:{
              menuActive = false;
              lastKeyCode = 0;
              fadeComplete = false;
              resetMissionState();
              drawLoadingBar(10);
              gameState = 122;

          }break;
          case 122:
              startMission();
              drawLoadingBar(100);
              gameState = 123;
          break;
          case 123:
              Runtime.getRuntime().gc();
              // Shows the mission briefing text; leaving it goes to state 71.
              enterTextScreen(2, 71);
          break;
          case 100:
          case 101:
          case 102:
          case 103:
          case 104:
          case 105: //加载资源
              loadResources();
              drawLoadingBar(loadStep);
              // State 105 is the last load step and opens the title screen instead of advancing.
              if (gameState == 105) {
                  showTitle();
              } else {
                  gameState++;
              }
          break;
          case 208:
              if (resources[2] == null) {
                  resourceStream = "a".getClass().getResourceAsStream("/g");
                  loadSpriteSheet(2, 4, resourceStream);
              }
              drawSprite(screenGraphics, 2, 31, 55, 0, 0, 1);//绘制gameloft图标
              // After 10 frames on the logo, moves to the notice screen.
              if (frameTick - stateStartTick >= 10) {
                  stateStartTick = frameTick;
                  gameState = 209;
              }
          break;
          case 209:
              // Shows a twelve-line legal notice for 20 frames, then starts loading at state 100.
              clearScreen();
              graphics.setFont(smallFont);
              graphics.setColor(0, 255, 0);
              graphics.drawString("2003 Gameloft S.A.", 64, 5, 1|16);
              graphics.drawString("All Rights Reserved", 64, 15, 1|16);
              graphics.drawString("Gameloft and Gameloft", 64, 25, 1|16);
              graphics.drawString("logo are registered", 64, 35, 1|16);
              graphics.drawString("trademarks of Gameloft.", 64, 45, 1|16);
              graphics.drawString("Rainbow Six: Raven Shield", 64, 55, 1|16);
              graphics.drawString("is a trademark of Red", 64, 65, 1|16);
              graphics.drawString("Storm Entertainment, in", 64, 75, 1|16);
              graphics.drawString("US and/or other countries", 64, 85, 1|16);
              graphics.drawString("Red Storm Entertainment", 64, 95, 1|16);
              graphics.drawString("Inc. is a Ubi Soft", 64, 105, 1|16);
              graphics.drawString("Entertainment company.", 64, 115, 1|16);
              if (frameTick - stateStartTick >= 20) {
                  stateStartTick = frameTick;
                  gameState = 100;
              }
          break;
          default:
          break;
        }
        // Counts down the alarm's mute and turns sound back on when it reaches 0.
        if (unmuteTimer > 0) {
          unmuteTimer--;
          if (unmuteTimer == 0) {
              soundOn = true;
          }
        }
        frameCounterLong++;
    }

    /**
     * Handles one key. paused is set while it works, so run() skips frames until it finishes.
     * Movement keys set moveDir and facing during play; other keys act on the current state or,
     * when open, the Options overlay.
     */
    protected void keyPressed(int keyCode) {
        if (paused) return;
        int transition = 0; // 过渡标志
        int selected = -1;// movement
        if (keyCode == -10) {
            fireRequested = true;
        }
        // On the mission-complete screen any key counts as confirm.
        if (missionEndReady) {
            confirmPressed = true;
        }
        if (keyCode == -12) {
            running = false;
            return;
        }
        // During a fade, the 6 key is ignored.
        if (transitionActive && keyCode == KEY_NUM6) {
             return;
        }
        paused = true;
          if (!optionsOpen) { //没有Options窗口
                switch(keyCode){
                case -62:
                case -4:
                case KEY_NUM6:
                    if (gameState == 6)
                    {
                        selected = 2;
                    }
                    break;
                case -61:
                case -3:
                case KEY_NUM4:
                    if (gameState == 6)
                    {
                        selected = 6;
                    }
                break;
                case -7:
                case -6:
                    if ( menuActive ) {
                        if (gameState == 2) {
                            directGraphics.drawPixels((short[])resources[0x14], true,
                                    0, resourceDims[3 * 0x14 + 0], 0, 0,
                                    resourceDims[3 * 0x14 + 0], resourceDims[3 * 0x14 + 1],
                                    0, 4444);
                        }
                        optionsOpen = true;
                        menuCursor = 0;
                        break;
                    }
                    // Leaves the text screen (state 17) through the transition code below.
                    transition = gameState == 17 ? 1 : 0;
                    if (gameState == 3){
                        if (keyCode == -7) {
                            briefingConfirmed = true;
                            break;
                        }
                        showTitle();
                    }
                break;
                case -2:
                case KEY_NUM8:
                    if (gameState == 6) {
                         selected = 4;
                         break;
                    }
                    if (gameState == 3) {
                        // Moves down only to an unlocked mission, no further than 3.
                        if (selectedMission < 3 && missionUnlocked[selectedMission + 1]) {
                            selectedMission++;
                        }
                        drawMissionSelect();
                        break;
                    }
                    if (gameState == 17) {
                        // '^' 为分页符，'$' 为文本结束
                        while (textPos < textLength) {
                            if (textData[textPos] == 94) {
                                textPos += 2;
                                break;
                            }
                            textPos++;
                        }
                        if (textData[textPos] == 36) {
                            transition = 1;
                        } else {
                            showTextScreen();
                        }
                    }
                    break;
                case -1:
                case KEY_NUM2:
                  if (gameState == 6) {
                      selected = 0;
                      break;
                  }
                  if (gameState == 3) {
                      if (selectedMission > 1 && missionUnlocked[selectedMission - 1]) {
                          selectedMission--;
                      }
                      drawMissionSelect();
                      break;
                  }
                  if (gameState == 17) {
                      // Steps back to the previous page. At a page start the byte before is the
                      // newline after '^'. The code goes past it, scans back to the previous '^'
                      // or '$' and lands after it. On the first page it restores the position.
                      textPos--;
                      if (textPos > 0 && textData[textPos] == 10) {
                          textPos--;
                          textPos--;
                          while (textPos >= 0 && textData[textPos] != 94 && textData[textPos] != 36) {
                              textPos--;
                          }
                          if (textPos >= 0) {
                              if (textData[textPos] == 94) {
                                  textPos += 2;
                              } else if (textData[textPos] == 36) {
                                  textPos++;
                              }
                          } else {
                              textPos = 0;
                          }
                      } else {
                          textPos++;
                      }
                      showTextScreen();
                  }
                break;
                case KEY_POUND: //Scout mode
                if (gameState == 6 ){
                    // Entering scout mode leaves the camera where it is; leaving it sends the
                    // camera back to the player.
                    if (!scoutMode) {
                        scoutMode = true;
                        break;
                    }
                    scoutMode = false;
                    targetCameraX = Stage.playerX - 64;
                    targetCameraY = Stage.playerY - 56;
                }
                break;
                case KEY_STAR:// * 切换武器
                    if (gameState == 6) {
                        // keyCode is always KEY_STAR here, so * always cycles the weapon down. With the
                        // sniper locked it wraps from 0 to 1.
                        if(keyCode == KEY_STAR){
                            Stage.weapon--;
                            if (Stage.weapon < 0) {
                                Stage.weapon = 2;
                                if (!sniperUnlocked) {
                                    Stage.weapon = 1;
                                }
                            }
                            break;
                        }
                        Stage.weapon++;
                        if (Stage.weapon > 2) {
                            Stage.weapon = 0;
                        }
                        if ((!sniperUnlocked) && (Stage.weapon == 2)) {
                            Stage.weapon = 0;
                        }
                    }
                    break;
                case KEY_NUM0:  //0: 使用
                  if (gameState == 6) {
                    tryInteract(true);
                  }
                break;
                case KEY_NUM1:
                    if (gameState == 6)
                    {
                        selected = 7;
                    }
                    break;
                case KEY_NUM3:
                    if (gameState == 6)
                    {
                        selected = 1;
                    }
                    break;
                case KEY_NUM5:  // 5
                    if (scoutMode) {
                        scoutMode = false;
                        targetCameraX = Stage.playerX - 64;
                        targetCameraY = Stage.playerY - 56;
                        break;
                    }
                    // 5 first tries bomb interaction and fires only if nothing happened. It never
                    // fires during a fade or while loading.
                    if (gameState == 6 && !transitionActive && !loading && !tryInteract(false)) {
                        Stage.fire(); //射击
                        break;
                    }
                    if (gameState == 3) {
                        briefingConfirmed = true;
                    }
                    break;
                case KEY_NUM7:
                    if (gameState == 6)
                    {
                        selected = 5;
                    }
                    break;
                case KEY_NUM9:
                    if (gameState == 6)
                    {
                        selected = 3;
                    }
                    break;
                default:
                  break;
                }
 
                // In play, a direction key sets the movement direction, and outside scout mode the
                // facing too.
                if (gameState == 6 && selected >= 0) { //当前游戏输入事件
                    Stage.moveDir = selected;
                    if (!scoutMode) {
                        Stage.facing = selected;
                    }
                }
                lastKeyCode = keyCode;
                // Marks confirm for end screens (key -7), for any key on the briefing card, and
                // for 5 and the soft keys on a modal message.
                if ((gameState == 19 || gameState == 25 || gameState == 81) && keyCode == -7
                        || gameState == 71
                        || gameState == 53 && (keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)) {
                    confirmPressed = true;
                }

                // Leaving a text screen returns to returnState, with menu page 1 when going back
                // to play, and frees the picture slot.
                if (transition != 0 || pendingTransition || (gameState == 17 && fireRequested)) {
                    if (returnState == 6) {
                        setMenuPage(1);
                    } else {
                        setMenuPage(0);
                    }
                    gameState = returnState;
                    resources[0x14] = null;
                    pendingTransition = false;
                    fireRequested = false;
                    switch (gameState) {
                        case 2:
                            showTitle();
                        break;
                        case 3:
                            showMainMenu();
                        break;
                        case 71:
                            drawWorld();
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(6, 11, 115, 38);
                            screenGraphics.setFont(smallFont);
                            screenGraphics.setColor(0, 255, 0);
                            screenGraphics.drawString(areaNames[missionNumber - 1], 12, 14, 4|16);
                            screenGraphics.drawRect(7, 12, 114, 35);
                            screenGraphics.drawLine(7, 24, 121, 24);
                            String title = "";
                            String secondLine = "";
                            // The area card text is the mission's third text, at (missionNumber -
                            // 1) * 3 + 4; mission 2 uses textOffsets[7]. Its first line is read
                            // past, and the next two are drawn.
                            int y = textOffsets[(missionNumber - 1) * 3 + 4];
                            while (textData[y] != 10) {
                                title += (char) textData[y++];
                            }
                            y++;
                            String firstLine = "";
                            while (textData[y] != 10) {
                                firstLine += (char) textData[y++];
                            }
                            y++;
                            while (textData[y] != 10 && textData[y] != 94) {
                                secondLine += (char) textData[y++];
                            }
                            screenGraphics.drawString(firstLine, 9, 26, 4|16);
                            screenGraphics.drawString(secondLine, 9, 36, 4|16);
                            gameState = 71;
                            stateStartTick = frameTick;
                            confirmPressed = false;
                            menuActive = false;
                       break;
                       case 81: //徽章
                            drawMedals();
                       break;
                       default:
                       break; 
                    }
                }
            } else {       // Options 菜单
                // Options overlay: 5 and the soft keys run the highlighted item, and up and down
                // move the cursor with wrap-around.
                switch (keyCode) {
                case KEY_NUM5:
                case -7:
                case -6:
                  {
                    int changed = 0;
                    switch (menuItemIds[menuPage][menuCursor]) {
                      case 1:
                        showMainMenu();
                      break;
                      case 2:
                        resources[0x14] = null;
                        gameState = 121;
                      break;
                      case 3:
                      case 4:
                        // 7 - 3 = 4 and 7 - 4 = 3, so this swaps the on and off labels, kept equal
                        // on both pages.
                        menuItemIds[1][3] = menuItemIds[0][2] = (byte)(7 - menuItemIds[0][2]);
                        soundOn = menuItemIds[0][2] == 4;
                        if (!soundOn) {
                            // Turning sound off cancels a pending unmute, so the alarm cannot turn
                            // it back on.
                            unmuteTimer = -1;
                            if (sound.getState() == Sound.SOUND_PLAYING) {
                                sound.stop();
                            }
                        }
                        changed = 1;
                      break;
                      case 5:
                        pendingTransition = true;
                        enterTextScreen(4, gameState);
                      break;
                      case 6:
                        enterTextScreen(0, gameState);
                      break;
                      case 7:
                        // Stopping the loop makes run() destroy the application after the current
                        // frame.
                        running = false;
                        persistProgress(true);
                      break;
                      case 8:
                        resetMissionState();
                        showTitle();
                      break;
                      case 10:
                        enterTextScreen(1, gameState);
                      break;
                      case 11:
                      case 12:
                      case 13:
                            // Cycles recruit, veteran and elite, skipping locked levels. With
                            // armor unlocked but elite locked, veteran (12) goes to 13, which is
                            // not allowed, and wraps to recruit (11).
                            menuItemIds[0][1]++;
                            if (menuItemIds[0][1] > 13 ||
                                (menuItemIds[0][1] == 12 && !armorUnlocked) ||
                                (menuItemIds[0][1] == 13 && !eliteUnlocked)
                                ) {
                                menuItemIds[0][1] = 11;
                            }
                            difficulty = (byte)(menuItemIds[0][1] - 11);
                            changed = 1;
                      break;
                      default:
                          break;
                    }
                    // Sound and skill changes keep the overlay open and are saved at once; every
                    // other item closes it.
                    if (changed == 0) {
                        optionsOpen = false;
                    } else {
                        persistProgress(true);
                    }
                  }
                  break;
                case -2:
                case KEY_NUM8:
                    menuCursor++;
                    if (menuCursor >= menuItemCount[menuPage]) {
                        menuCursor = 0;
                    }
                break;
                case -1:
                case KEY_NUM2:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (menuItemCount[menuPage] - 1);
                    }
                break;
                default:
                break;
                }
            }
            paused = false;
    }
    
    /**
     * Releasing a key stops movement and clears lastKeyCode, which ends any defusing in the next
     * update.
     */
    protected void keyReleased(int keyCode) {
        if (!optionsOpen ) {
            lastKeyCode = 0;
            if (gameState == 6) {
                Stage.moveDir = -1;
            }
        }
    }
    
    /**
     * Draws the world in layers: zone image, bombs, timers, corpses, living guards, player,
     * bullets, then alert bar, timer labels, fade bars, HUD or message box, and the scout overlay.
     * Bomb animations and timer countdowns advance here, once per drawn frame.
     */
    private static void drawWorld() {
        screenGraphics.drawImage(mapBuffer, -cameraX, -cameraY, 20);
        for (int i = 0; i < bombObjectCount; i++) {
            if (currentZone != bombZone[i]) {
                continue;
            }
            // A three-frame sheet; bombState >> 1 picks its frame.
            drawSprite(screenGraphics, 15 + bombKind[i], bombX[i] - cameraX,
                    bombY[i] - cameraY, bombState[i] >> 1, 0, 3);
            if (bombState[i] > 0 && bombState[i] < 5) {
                bombState[i]++;
            }
        }
        for (int i = 0; i < timerCount; i++) {
            if (timerEntity[i] != 255) {
                // Two-frame timer sprite that blinks every 4 frames.
                drawSprite(screenGraphics, 9, timerX[i] - cameraX - 5,
                        timerY[i] - cameraY - 4, frameTick / 4 & 1, 0, 2);
                if (timerTicks[i] != 65535) {
                    if (timerTicks[i] == 0) {
                        // A running timer that reaches 0 fails the mission with reason 0.
                        missionFailed = true;
                        failReason = 0;
                    } else {
                        timerTicks[i]--;
                    }
                }
            }
        }
        for (int i = 0; i < guardTotal; i++) {
            if (guards[i].type == 100) { //死亡怪物
                // Corpses are drawn first so living guards appear on top.
                guards[i].draw();
            }
        }
        for (int i = 0; i < guardTotal; i++) {
            if (guards[i].type != 100) { //活着的怪物
                guards[i].draw();
            }
        }
        Stage.drawPlayer();
        for (int i = 0; i < 10; i++) {
            if (bulletOriginX[i] <= 0) {
                continue;
            }
            if (bulletShooter[i] == 0xff) {
                screenGraphics.setColor(16732429);
            } else {
                screenGraphics.setColor(255, 255, 0);
            }
            screenGraphics.drawLine(
                    bulletX[i] - cameraX, bulletY[i] - cameraY,
                    bulletPrevX[i] - cameraX, bulletPrevY[i] - cameraY);
        }
        screenGraphics.setColor(0);
        // Cleared here and set again below only while a fade is running.
        transitionActive = false;
        
        screenGraphics.setFont(smallFont);
        if (detected) {
            int x = 41;
            int y = 0;
            screenGraphics.setColor(255, 0, 0);
            if ((frameCounterLong & 7) < 4) {
                screenGraphics.drawString("Detected", 64, y + 1, 1|16);
            }
            // The red bar under "Detected" is alertCountdown pixels long, up to 40 at the start of
            // an alarm.
            screenGraphics.drawLine(x + 1, 10, x + 1 + alertCountdown, 10);
            screenGraphics.drawLine(x + 1, 11, x + 1 + alertCountdown, 11);
        }
        //炸弹倒计时给玩家看
        for (int i = 0; i < timerCount; i++) {
            if (timerEntity[i] == 255 || timerTicks[i] == 65535) {
                continue;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(timerX[i] - cameraX - 5, timerY[i] - cameraY - 18, 17, 12);
            screenGraphics.setColor(255, 0, 0);
            // Shows tens of frames: 345 ticks show "34".
            screenGraphics.drawString("" + twoDigits(timerTicks[i] / 10),
                    timerX[i] - cameraX - 3, timerY[i] - cameraY - 16, 4|16);
        }
        if (fadeState > 0 && !fadeComplete) {
            transitionActive = true;
            scoutMode = false;
            if ((fadeMode & 1) > 0) { //从左右往中间
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, fadeState, 128);
                screenGraphics.fillRect(128 - fadeState, 0, fadeState, 128);
            }
            if ((fadeMode & 2) > 0) { //从上下往中间
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, fadeState);
                screenGraphics.fillRect(0, 128 - fadeState, 128, fadeState);
            }
            // A closing fade completes once it passes 70; an opening fade (negative speed) runs
            // until fadeState drops to 0 or below.
            if (fadeSpeed > 0 && fadeState > 70) {
                fadeComplete = true;
            } else {
                fadeState += fadeSpeed;
            }
        }
        // The status bar is shown only with no fade, no message and no scout mode.
        if (!transitionActive && messageTimer == 0 && !scoutMode) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 112, 128, 16);
            screenGraphics.setColor(0, 255, 0);
            screenGraphics.drawRect(0, 112, 127, 15);
            screenGraphics.drawRect(0, 112, 38, 15);
            screenGraphics.drawLine(91, 112, 91, 127);
            screenGraphics.setFont(smallFont);
            screenGraphics.setColor(16777215);
            drawSprite(screenGraphics, 13, 3, 116, 0, 0, 1);
            String healthText="";
            // Values other than 100 get a leading space; 150 with armor also gets one.
            if(Stage.health == 100){
                healthText = "" + Stage.health;
            } else{
                healthText = " " +  Stage.health;
            }
            screenGraphics.drawString(healthText, 13, 116, 4|16);
            drawSprite(screenGraphics, 14, 96, 116, 0, 0, 1);
            screenGraphics.drawString("" + Stage.ammo[Stage.weapon], 110, 116, 4|16);
            drawSprite(screenGraphics, 10 + Stage.weapon, 40, 114, 0, 0, 1);
            screenGraphics.drawImage(cursorImage, 128 - cursorImage.getWidth() - 2, 110 - cursorImage.getHeight(), 20);

        }
        if (!transitionActive && messageTimer != 0) { // 消息框
            int lines = 0;
            for(int i=0; i<3; i++){
                if(messageLines[i] != null){
                    lines++;
                }
            }
            // The box grows up from the bottom, 11 pixels per line: with 2 lines it starts at y
            // 106.
            int line = 128 - 11 * lines;
            if (lines == 1) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, line - 4, 128, 11 * lines + 4);
                screenGraphics.setColor(0, 255, 0);
                screenGraphics.drawRect(0, line - 5, 127, 11 * lines + 4);
                line--;

            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, line - 1, 128, 11 * lines + 1);
                screenGraphics.setColor(0, 255, 0);
                screenGraphics.drawRect(0, line - 2, 127, 11 * lines + 1);
                line++;
            }

            screenGraphics.setFont(smallFont);
            screenGraphics.setColor(0, 255, 0);
            for(int i=0; i<3; i++){
               if(messageLines[i] != null){
                   screenGraphics.setColor(0, 255, 0);
                   screenGraphics.drawString(messageLines[i], 64, line, 1|16);
                   line += 10;
               }
            }
        }
        screenGraphics.setColor(0);
        if (scoutMode) {
            screenGraphics.setColor(0x2AFF00);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.drawLine(1, 1, 15, 1);
            screenGraphics.drawLine(1, 1, 1, 15);
            screenGraphics.drawLine(112, 1, 126, 1);
            screenGraphics.drawLine(126, 1, 126, 15);
            screenGraphics.drawLine(1, 112, 1, 126);
            screenGraphics.drawLine(1, 126, 15, 126);
            screenGraphics.drawLine(112, 126, 126, 126);
            screenGraphics.drawLine(126, 112, 126, 126);
            screenGraphics.drawLine(48, 16, 78, 16);
            screenGraphics.drawLine(48, 16, 48, 18);
            screenGraphics.drawLine(79, 16, 79, 18);
            screenGraphics.drawLine(48, 111, 79, 111);
            screenGraphics.drawLine(48, 109, 48, 111);
            screenGraphics.drawLine(79, 109, 79, 111);
            screenGraphics.drawLine(16, 48, 16, 79);
            screenGraphics.drawLine(16, 48, 18, 48);
            screenGraphics.drawLine(16, 79, 18, 79);
            screenGraphics.drawLine(111, 48, 111, 79);
            screenGraphics.drawLine(109, 48, 111, 48);
            screenGraphics.drawLine(109, 79, 111, 79);
            screenGraphics.setFont(smallFont);
            if ((frameCounterLong & 7) < 4) {
                screenGraphics.drawString("Scout Mode", 64, 22, 1|16);
            }
            screenGraphics.drawRect(48, 48, 31, 31);
            directGraphics.setARGBColor(0x7700FF00);
            screenGraphics.fillRect(49, 49, 30, 30);
        }
    }
    private static void drawMissionSelect() {
        clearScreen();
        drawFrame(true);
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(255, 255, 0);
        screenGraphics.drawString("Select Mission:", 64, 45, 1|16);
        screenGraphics.setColor(0, 255, 0);
        screenGraphics.setClip(0, 0, 128, 128);
        // Rows for missions 1-3 at y 62, 74 and 86; the selected one is boxed.
        for (int i = 1; i < 4; i++) {
            if (missionUnlocked[i]) {
                screenGraphics.drawString(missionTitles[i - 1], 64, 50 + i * 12, 1|16);
            } else {
                screenGraphics.drawString("Area Locked", 64, 50 + i * 12, 1|16);
            }
            int x = 24;
            int y = 50 + i * 12;
            if (selectedMission == i) {
                screenGraphics.drawRect(x - 1, y - 2, 81, 12);
            }
        }
        screenGraphics.setColor(255, 255, 0);
        screenGraphics.drawString("back", 8, 114, 4|16);
        screenGraphics.drawString("next", 99, 114, 20);
    }
    
    /**
     * Frame loop: each pass repaints unless paused and then yields until at least 100 ms have
     * passed. When running is cleared, the application is destroyed.
     */
    public void run()
    {
        frameTick = 0;
        while (running)
        {
            long startTime = System.currentTimeMillis();
            if (!paused)
            {
                frameTick++;
                repaint();
                serviceRepaints();
            }
            while (System.currentTimeMillis() - startTime < 100)
            {
                Thread.yield();
            }
        }
        r6Main.instance.destroyApp(true);
    }
    
   /**
    * Opens a menu page with the cursor at the top and syncs the sound and skill labels with the
    * current settings.
    */
   private static void setMenuPage(int page)
   {
       GameCanvas.menuPage = (byte)page;
       menuCursor = 0;
       GameCanvas.menuActive = true;
       if (soundOn)
       {
           menuItemIds[0][2] = 4;//"Sound is on"
           menuItemIds[1][3] = 4; // "Sound is on"
       }
       else
       {
           menuItemIds[0][2] = 3; //"Sound is off"
           menuItemIds[1][3] = 3; // "Sound is off"
       }
       menuItemIds[0][1] = (byte)(11 + difficulty); //Skill
    }
    // 两位数字格式化
    public static String twoDigits(long value) {
        return "" + value / 10L + value % 10L;
    }

    /**
     * Opens mission selection with mission 1 highlighted and frees the picture slot.
     */
    private static void showMainMenu() {
        selectedMission = 1;
        briefingConfirmed = false;
        gameState = 3;
        menuActive = false;
        resources[0x14] = null;
        drawMissionSelect();
    }

    /**
     * Opens text index and returns to returnTo afterwards. Indices 0 and 1 are help and about
     * (about is centred); 2 and up are per mission, so mission 3 index 2 reads textOffsets[8].
     */
    private static void enterTextScreen(int index, int returnTo) {
        returnState = returnTo;
        menuActive = false;
        confirmPressed = false;
        if (index >= 2) {
            textPos = textOffsets[(missionNumber - 1) * 3 + index];
        } else {
            textPos = textOffsets[index];
        }
        gameState = 17;
        if (index != 1) {
            centeredText = false;
        } else {
            centeredText = true;
        }
        showTextScreen();
    }

    /**
     * Records the medal for this mission and difficulty. If that difficulty's reward is already
     * unlocked, goes straight to mission select. Otherwise it unlocks the reward when all three
     * medals (14) are held, saves progress and draws the three medal boxes with a message.
     */
    private static void drawMedals() {
        boolean awardedArmor = false;
        boolean awardedElite = false;
        boolean awardedSniper = false;
        byte before = medals[difficulty];
        medals[difficulty] |= 1 << missionNumber;
        byte after = medals[difficulty];
        if ((armorUnlocked && difficulty == 0) || (eliteUnlocked && difficulty == 1) || (sniperUnlocked && difficulty == 2)) {
            showMainMenu();
            return;
        }
        // Completing mission 3 on recruit with missions 1 and 2 already done gives 2 | 4 | 8 = 14
        // and unlocks armor.
        if (after == 14) {
            switch (difficulty) {
                case 0:
                    awardedArmor = true;
                    armorUnlocked = true;
                    break;
                case 1:
                    awardedElite = true;
                    eliteUnlocked = true;
                    break;
                case 2:
                    awardedSniper = true;
                    sniperUnlocked = true;
                    break;
                default:
                    break;
            }
        }
        persistProgress(true); // 存储数据
        clearScreen();
        drawFrame(true);
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(0, 255, 0);
        int newMedal = 0;
        if ((after & 2) != 0) {
            if ((before & 2) == 0) {
                newMedal = 1;
            }
            drawSprite(screenGraphics, 0x13, 43, 40, 0, 0, 1);
        } else {
            screenGraphics.drawRect(43, 40, 7, 15);
        }
        if ((after & 4) != 0) {
            if ((before & 4) == 0) {
                newMedal = 1;
            }
            drawSprite(screenGraphics, 0x13, 59, 40, 0, 0, 1);
        } else {
            screenGraphics.drawRect(59, 40, 7, 15);
        }
        if ((after & 8) != 0) {
            if ((before & 8) == 0) {
                newMedal = 1;
            }
            drawSprite(screenGraphics, 0x13, 75, 40, 0, 0, 1);
        } else {
            screenGraphics.drawRect(75, 40, 7, 15);
        }
        if (newMedal == 0) {
            screenGraphics.drawString("3 medals unlock a", 64, 60, 1|16);
            screenGraphics.drawString("special reward.", 64, 75, 1|16);
        } else {
            if (after == 14) {
                screenGraphics.drawString("Third medal awarded.", 64, 60, 1|16);
                screenGraphics.drawString("Special reward", 64, 70, 1|16);
                screenGraphics.drawString("unlocked.", 64, 80, 1|16);
                screenGraphics.setColor(255, 0, 0);
                if (awardedArmor) {
                    screenGraphics.drawString("The body armor", 64, 90, 1|16);
                    screenGraphics.drawString("and veteran mode", 64, 100, 1|16);
                    screenGraphics.drawString("are now available.", 64, 110, 1|16);
                }
                if (awardedElite) {
                    screenGraphics.drawString("The elite mode", 64, 100, 1|16);
                    screenGraphics.drawString("is now available.", 64, 110, 1|16);
                }
                if (awardedSniper) {
                    screenGraphics.drawString("The sniper rifle", 64, 100, 1|16);
                    screenGraphics.drawString("is now available.", 64, 110, 1|16);
                }
            } else {
                screenGraphics.drawString("Medal awarded", 64, 60, 1|16);
                screenGraphics.drawString("3 medals unlock a", 64, 75, 1|16);
                screenGraphics.drawString("special reward.", 64, 90, 1|16);
            }
        }
        gameState = 81;
        confirmPressed = false;
        menuActive = false;
    }

    /**
     * Title screen: menu page 0, title music (clip 0) and the /l picture in slot 0x14.
     */
    private static void showTitle() {
        setMenuPage(0);
        gameState = 2;
        playSound(0);
        loadSprites("/l");
    }

    /**
     * Draws the /w frame picture at y 2 and the green borders. clearCache reloads it first and
     * frees it after, so the slot does not stay filled.
     */
    private static void drawFrame(boolean clearCache) {
        if (clearCache || resources[0x14] == null) {
            loadSprites("/w");
        }
        directGraphics.drawPixels((short[]) resources[0x14], true,
                0, resourceDims[3 * 0x14 + 0], 0, 2,
                resourceDims[3 * 0x14 + 0], resourceDims[3 * 0x14 + 1],
                0, 4444);
        if (clearCache) {
            resources[0x14] = null;
        }
        screenGraphics.setColor(0, 255, 0);
        screenGraphics.drawRect(0, 0, 127, 127);
        screenGraphics.drawRect(5, 31, 117, 93);
    }
    // Writes/reads the persisted player progress record store.
    public final static void persistProgress(boolean saveData)
    {
      // Six zero bytes; they are saved as built and replaced by the stored record on load.
      byte[] data = new byte[6];
      data[5] = 0;
      data[4] = 0;
      data[3] = 0;
      data[2] = 0;
      data[1] = 0;
      data[0] = 0;
      try
      {
          // Uses the store's first record, adding one on the first save.
          RecordStore recordStore = RecordStore.openRecordStore("R6", true);
          RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
          if (saveData)
          {
              // The saved record is 6 bytes. Byte 0 holds unlock flags (mission 2 = 1, mission 3 =
              // 2, armor = 4, elite = 8, sniper = 16). Bytes 1..3 hold the medals for each
              // difficulty, byte 4 holds sound (on during the alarm's short mute), and byte 5 holds
              // difficulty.
              data[0] = (byte)(((missionUnlocked[2] ? 1 : 0) | (missionUnlocked[3] ? 2 : 0) | (armorUnlocked ? 4 : 0) |(eliteUnlocked ? 8 : 0) | (sniperUnlocked ? 16 : 0)));
              data[1] = medals[0];
              data[2] = medals[1];
              data[3] = medals[2];
              data[4] = (byte)(soundOn || unmuteTimer > 0 ? 1 : 0);
              data[5] = difficulty;
              if (enumeration.hasNextElement()){
                  recordStore.setRecord(enumeration.nextRecordId(), data, 0, 6);
              }else{
                  recordStore.addRecord(data, 0, 6);
              }
          }
          else if (enumeration.hasNextElement())
          {
              data = recordStore.getRecord(enumeration.nextRecordId());
              // Mission 1 is always unlocked and is not stored.
              missionUnlocked[2] = (data[0] & 1) != 0;
              missionUnlocked[3] = (data[0] & 2) != 0;
              armorUnlocked = (data[0] & 4) != 0;
              eliteUnlocked = (data[0] & 8) != 0;
              sniperUnlocked = (data[0] & 16) != 0;
              medals[0] = data[1];
              medals[1] = data[2];
              medals[2] = data[3];
              soundOn = (data[4] & 1) != 0;
              menuItemIds[1][3] = menuItemIds[0][2] = (byte)(soundOn ? 4 : 3);
              difficulty = data[5];
           }
           recordStore.closeRecordStore();
           recordStore = null;
       }
       catch (Exception ex){ }
    }
    
    /**
     * When the canvas is hidden, play pauses and the Options overlay opens, so the player comes
     * back to the menu.
     */
    protected void hideNotify() {
        optionsOpen = true;
        menuCursor = 0;
        paused = true;
    }
    /**
     * Clears paused when the canvas is shown again.
     */
    protected void showNotify() {
        paused = false;
    }
}
