package unnamed;

/**
 * Holds shared game settings and data used by multiple components.
 */
public final class GameConstants {

    // ----------- Resources/Preferences ------------

    public static String[] cachedNames = null;

    /** Names of the asset folders */
    public static final String[] assetFolders = { 
        "actions", 
        "gui", 
        "events", 
        "box", 
        "kid", 
        "medals", 
        "net", 
        "dirt_small", 
        "dirt_medium", 
        "dirt_big", 
        "food1", 
        "food2", 
        "bubble_small", 
        "bubble_middle", 
        "bubble_big" 
    };

    /** Names of the fish species */
    public static final String[] fishSpecies = { 
        "blacktip", "alopias", "imbricata", "zebra", 
        "sphyrna", "yellow", "blue", "fridmani",                 
        "clownfish", "surgeonfish", "lo", "butterfly", 
        "dispar", "damselfish", "copperband", "triggerfish", 
        "chromis", "cardinalfish", "angelfish", "pseudochromis" 
    };

    public static final byte[] stageIds = { 0, 1, 3, 4 };

    // per-species flags, one entry for each of fishSpecies

    public static final byte[] predatorFlags = { 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public static final byte[] schoolingFlags = { 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0 };

    public static final byte[] territorialFlags = { 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static short[] timeLimits = { 300, 200, 100 };

    public static final short[] speedSteps = { 7, 14 };

    public static final short[] scoreSteps = { 49, 75 };

    /** One size for each of fishSpecies */
    public static final short[] fishSizes = { 139, 119, 99, 99, 129, 59, 89, 59, 69, 89, 49, 45, 
        69, 59, 75, 89, 45, 45, 59, 99 };

    public static final short[] priceSteps = { 19, 25, 39, 59, 99, 149 };

    public static final short[] spawnRanges = { 29, 49, 35, 115, 120 };

    public static final short[] spawnOffsets = { 25, 29, 25, 29, 25 };

}
