package unnamed;

/**
 * Written for the first build, which had no Fish: one fish's state.
 * Positions and speeds are fixed point with 8 fractional bits; energy and
 * fullness run up to 524288; ages are in seconds.
 */
public final class Fish {

    public byte species;

    /** A young fish, drawn with the "kid" sprite */
    public boolean kid;

    /** The name, drawn */
    public Cell cell;

    /** The name as text ids, stored with the game */
    public short[] cellIds;

    public Sprite sprite;

    /** Drawn in front of the plants and decorations */
    public boolean foreground;

    public int age;

    public int youngAge;

    public int oldAge;

    public int energy;

    public int fullness;

    /** -1: free slot, 0: dead, else the lesser of energy and fullness */
    public int aliveState = -1;

    public int x;

    public int y;

    public int drawX;

    public int drawY;

    public int velX;

    public int velY;

    /** Where the fish swims to */
    public int homeX;

    public int homeY;

    /** The area in which a new home is chosen */
    public int spawnMinX;

    public int spawnMinY;

    public int spawnRangeX;

    public int spawnRangeY;

    /** Times of the last step along x and y */
    public long lastMoveX;

    public long lastMoveY;

    public byte mode;

    /** Low 4 bits what the fish does, above them the fish it does it to */
    public int action;

    public int turnState;

    public boolean chasing;

    public boolean seekingFood;

    public int seekingTicks;

}
