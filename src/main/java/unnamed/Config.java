package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Written for the first build, which had no Config: the device profile of
 * MicroEmulator's default phone and the player's settings.
 */
public final class Config {

    // ----------- Device ------------

    /** Filled in by GameCanvas, which fills the screen */
    public static short screenWidth;

    public static short screenHeight;

    /** Key codes that KeyInput turns into select: the left soft key */
    public static int selectKeyA = -6;

    public static int selectKeyB = -6;

    public static int selectKeyC = -6;

    /** Key codes that KeyInput turns into back: the right soft key */
    public static int hashKeyA = -7;

    public static int hashKeyB = -7;

    /** The clear key (the PC's Backspace): back, and delete in a text box */
    public static int altKey = -8;

    public static boolean animated = true;

    public static boolean showHints = true;

    /** The soft keys are there: no "*:" and "#:" marks before their labels */
    public static boolean showMarks = false;

    public static boolean animateCursor = true;

    public static boolean keepSplash = true;

    public static boolean noJpg = false;

    public static boolean checkSlowFrames = false;

    public static boolean waitForRepaint = false;

    /** tank1.png is the whole world, tank2.png a tile sheet read through tank2.map */
    public static boolean tank1Preloaded = true;

    public static boolean tank2Preloaded = false;

    /** 0: both tanks, 1: the small tank only, 2: the tank is changed by restarting */
    public static byte platformMode = 0;

    /** 2: the big tank is sold, and the species flagged in schoolingFlags need it */
    public static byte difficulty = 2;

    // ----------- Stored with the game ------------

    public static boolean musicOn = false;

    public static boolean hintsOn = true;

    public static boolean fullScreen = true;

    public static boolean autoSave = true;

    // ----------- Counts ------------

    /** Fish images loaded (Aquarium.fishNames) */
    public static byte fishCount = 20;

    /** Species in fishes.bin and the fish pages of the shop */
    public static byte fishTypeCount = 20;

    /** Species a stored or newborn fish may have */
    public static byte speciesCount = 20;

    /** Decoration images loaded (Aquarium.uiImageNames) */
    public static byte uiCount = 6;

    /** Decorations in the tank */
    public static byte uiImageCount = 6;

    /** Decoration pages of the shop */
    public static byte slotCount = 6;

    /** Creatures (Aquarium.spriteNames) */
    public static byte spriteCount = 5;

    /** Creature pages of the shop */
    public static byte upgradeCount = 5;

    // ----------- Language ------------

    /** -1 until the player chooses */
    public static byte languageId = -1;

    public static final String[] levelNames = { "English", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439" };

    public static String getLangCode() {
        return languageId == 1 ? "ru" : "en";
    }

    /**
     * Reads back the chosen language, the first byte of the stored game, and the
     * tank, its byte 79 (Aquarium.tankTwo after Game.saveGame's 37 bytes and
     * Aquarium.saveState's long, 8 ints and 2 booleans): ImageCache.buildNameList
     * caches the tank's image before the stored game is loaded
     */
    public static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore(Achievements.storeName, false);
            byte[] game = store.getRecord(1);
            languageId = game[0];
            Aquarium.tankTwo = game[79] != 0;
            store.closeRecordStore();
        } catch (Exception error) {
            // nothing stored yet
        }
    }

}
