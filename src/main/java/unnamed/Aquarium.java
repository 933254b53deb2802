/*
 * Runs one aquarium world and keeps all of its state in static fields that every method shares.
 * The world holds a pool of 40 fish slots, two kinds of food dropped from a box in columns of
 * eight slots, placed decorations and WaveImage items, dirt, pump and light bubbles, and up to
 * five creature sprites. The constructor allocates the arrays once, and initTank must then set the
 * tank geometry, build the TileScroller, load images, rebuild fish sprites and place creatures
 * before update or paint show anything. Each frame update advances timers, water values, food
 * motion and the fish state machine, calling updateFishAi for steering and fights, while paint
 * draws in layers and also moves the walking creatures and the cleaning net. handleInput moves the
 * cursor or viewport, drops food and places items. saveState writes a stream that loadState and
 * restoreState read back in the same order, and restoreState also plays out the seconds the game
 * was closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Aquarium world: fish, food, decorations, dirt and bubbles.
 * World positions of moving things are fixed point with 8 fractional bits.
 */
public final class Aquarium {

    /**
     * Set only at the end of initTank, and cleared by loadState when a save asks for the other
     * tank under platform mode 2. Until it is set, paint draws the viewport background and nothing
     * else.
     */
    public static boolean started = false;

    /**
     * Seconds between the saved clock and now, set by restoreState, or 0 when the saved time is
     * not earlier. updateBubbleColumns sinks each unsettled food slot by elapsedSeconds << 10,
     * which is 4 pixels per second in 8-bit fixed point.
     */
    public static long elapsedSeconds = 0L;

    /**
     * World size in pixels, set by initTank: 320 by 240 in tank one and 480 by 360 in tank two.
     * Fish bounce inside it, food is clamped to its width and dirt spawns within it.
     */
    public static short worldWidth;

    public static short worldHeight;

    /**
     * Tile edge passed to the TileScroller only when the tank is built from a tile map.
     */
    public static byte tileSize;

    /**
     * Map size in tiles, passed to loadMap together with cellHeight.
     */
    public static short cellWidth;

    public static short cellHeight;

    /**
     * Horizontal extent of the floor band. It bounds where variant 0 of sprites[2] and sprites[0]
     * is placed, and it gives the walls a fish flees toward from the net.
     */
    public static short minX;

    public static short maxX;

    /**
     * Top of the floor band in pixels. Sunk food that passes maxY is resettled between minY and
     * maxY, the head slot of a food column sinks only while above it, and variant 1 creatures are
     * placed above it.
     */
    public static short minY;

    /**
     * Bottom of the floor band. Food at or below it no longer moves, and a fish whose drawY is
     * past it counts as fishAboveHalf.
     */
    public static short maxY;

    /**
     * Row on which sprites[1] is drawn.
     */
    public static short baseY;

    /**
     * Row of sprites[3]. Kind 1 food pieces within 2 pixels of it and 6 pixels of kidX are eaten,
     * and fish within 60 pixels of it can be bumped.
     */
    public static short lowerY;

    /**
     * Row of sprites[4], used the same way for its bump test.
     */
    public static short upperY;

    /**
     * Shared generator. Masking nextInt with 0x7fffffff gives a non-negative value before the
     * remainder, while a plain nextInt() % k spans -(k-1) to k-1. A test of nextInt() % k == 0 is
     * therefore about a 1 in k chance.
     */
    public static final Random random = new Random();

    /**
     * Background scroller rebuilt by initTank. Its camera offset is the view's scroll, which is
     * separate from the cursor position cameraX.
     */
    public static TileScroller viewport = null;

    /**
     * Wall clock in milliseconds of the latest update call, also stamped by the constructor. Fish
     * movement, the food drop rate and the offline time in restoreState are all measured against
     * it, and saveState writes it first.
     */
    private static long lastTime;

    /**
     * The smaller of sunlight and oxygen, refreshed each second. It scales the extra energy drain
     * on fish in update and the whole result of computeScore.
     */
    public static int waterQuality;

    /**
     * Ranges 0 to 524288. update takes fishCount from it every 32 seconds, and a reused food
     * column costs 64 per lost piece. The net resets it from the remaining dirt count, and
     * initTank spawns dirt in proportion to its shortfall.
     */
    public static int oxygen = 524288;

    /**
     * Also ranges 0 to 524288. Each second it gains oxygenGain, plus 10 with the air pump and 15
     * with the light bulb, and loses fishCount.
     */
    public static int sunlight = 524288;

    /**
     * Estimated hours until oxygen reaches zero at the last 32-second drop, or -1 when it did not
     * fall.
     */
    public static int oxygenHoursLeft = -1;

    /**
     * The same estimate for sunlight, based on the last one-second change, or -1 when it did not
     * fall.
     */
    public static int sunlightHoursLeft = -1;

    /**
     * True while the player positions decoration uiImages[FishGame.selectedItem]. paint draws the
     * preview on the bottom edge at cameraX, and handleInput places it on select.
     */
    public static boolean hasKidCursor = false;

    /**
     * True while FishGame.panelView is being positioned. On select, handleInput stores it in the
     * first empty foodItems slot.
     */
    public static boolean addingFood = false;

    /**
     * Decoration images, Config.uiImageCount of them, loaded by initTank. maxUiHeight records the
     * tallest.
     */
    public static Image[] uiImages = null;

    public static final String[] uiImageNames = { "inv1", "inv2", "inv3", "inv4", "inv5", "inv6" };

    /**
     * World x of each placed decoration, indexed like uiImageNames, with -1 meaning not placed.
     * paint draws each placed one resting on the bottom of the world.
     */
    public static short[] uiImageX = null;

    /**
     * Creature sprites that initTank builds for Config.spriteCount entries of spriteNames. Indexes
     * 0 and 2 are placed once, index 1 crawls along baseY, and indexes 3 and 4 walk and bump fish.
     */
    public static Sprite[] sprites = null;

    public static final String[] spriteNames = { "life_starfish2", "life_snail1", "life_starfish1", "life_crab1",
            "life_crab2" };

    /**
     * Which entries of sprites are shown and simulated. The flags are saved and loaded, and forced
     * false past Config.spriteCount on load.
     */
    public static boolean[] spriteActive = null;

    /**
     * Position of sprites[2] in world pixels, chosen by placeCreatures.
     */
    public static short crabX = 0;

    public static short crabY = 0;

    /**
     * Position of sprites[0], chosen the same way as crabX and crabY.
     */
    public static short starfishX = 0;

    public static short starfishY = 0;

    /**
     * Current x of sprites[1]. paint moves it one pixel at a time and reverses it 44 pixels from
     * either edge.
     */
    public static short snailX = 0;

    /**
     * Direction of sprites[1]. Its facing is 0 when true and 2 when false, the same two horizontal
     * facings the fish use.
     */
    public static boolean snailMovingRight = true;

    /**
     * Frame time of the last step attempt for sprites[1], taken from Midlet.frameStart.
     */
    private static long lastSnailMoveTime = 0L;

    /**
     * Current x of sprites[3]. paint steps it one pixel per 100 ms toward kidTargetX, and it can
     * eat or bump fish only while the two are equal.
     */
    public static short kidX = 0;

    /**
     * Walk target of sprites[3]. It is re-picked between 30 and worldWidth-31 after 10 idle
     * seconds.
     */
    public static short kidTargetX = 0;

    /**
     * False while sprites[3] plays a one-shot animation after eating or bumping. paint sets it
     * back from the value nextFrame returns.
     */
    public static boolean kidFoodReady = true;

    /**
     * Frame time of the last walk or animation step of sprites[3].
     */
    private static long lastKidMoveTime = 0L;

    /**
     * Current x of sprites[4], despite the name. paint steps it toward snailTargetY one pixel per
     * 100 ms.
     */
    public static short snailTargetX = 0;

    /**
     * Walk target x of sprites[4]. sprites[4] is idle, and can bump fish, only while this equals
     * snailTargetX.
     */
    public static short snailTargetY = 0;

    /**
     * The same one-shot flag as kidFoodReady, for sprites[4].
     */
    public static boolean starfishFoodReady = true;

    /**
     * Frame time of the last walk or animation step of sprites[4].
     */
    private static long lastCrabMoveTime = 0L;

    public static final String[] algaeNames = { "algae1", "algae2", "algae3", "algae4", "algae5" };

    /**
     * Images for WaveImage items, indexed by each item's variant. initTank loads them and
     * reattaches them to items read from a save.
     */
    public static Image[] algaeImages = null;

    /**
     * Ten slots of placed WaveImage items, null when empty. Each item keeps its variant, position,
     * rows and lastFlip in seconds, and all of these are saved. On load the total rows raise
     * oxygenGain, and rows are capped at minAlgaeHeight when they grow.
     */
    public static WaveImage[] foodItems = null;

    /**
     * Base gain added to sunlight each second. loadState and restoreState add a third of the
     * loaded items' total rows to its current value.
     */
    public static byte oxygenGain = 5;

    /**
     * With the air pump, sunlight gains 10 more per second and the pump bubble stream is updated
     * and drawn.
     */
    public static boolean hasAirPump = false;

    /**
     * With the light bulb, sunlight gains 15 more per second and the light bubble stream is
     * updated and drawn.
     */
    public static boolean hasLightBulb = false;

    /**
     * Selects the larger tank geometry in initTank. It is forced false when Config.platformMode is
     * 1.
     */
    public static boolean tankTwo = false;

    /**
     * Dirt pieces: up to 100 positions in plain pixels. A kind of 1 to 3 picks the small, medium
     * or big image, and 0 marks an empty slot.
     */
    public static short[] bubbleX;

    public static short[] bubbleY;

    public static byte[] bubbleKind;

    /**
     * Number of dirt pieces counted as present. spawnBubble writes at this index, and the net
     * recomputes oxygen from it.
     */
    public static short bubbleCount = 0;

    /**
     * Saved and restored. Its initial value 1 also sets airBubbleCount to 15 when the class is
     * initialised, and later changes to it do not alter that count.
     */
    public static int saveVersion = 1;

    /**
     * Pump bubble particles in fixed point. They rise from the air source toward y 0, where update
     * sends them back to the source.
     */
    private static int[] airBubbleX = null;

    private static int[] airBubbleY = null;

    private static int[] airBubbleDx = null;

    private static int[] airBubbleDy = null;

    /**
     * Pump bubble origin in fixed point. In tank one, for example, 51456 >> 8 gives 201 pixels
     * across.
     */
    private static int airSourceX;

    private static int airSourceY;

    /**
     * Evaluated once at class initialisation: 15 times 1 gives 15 particles out of the 60
     * allocated.
     */
    private static int airBubbleCount = 15 * saveVersion;

    /**
     * Saved and restored like saveVersion. Its initial 4 makes lightBubbleCount 60, which fills
     * the particle arrays.
     */
    public static int saveSlot = 4;

    /**
     * Light bubble particles, handled exactly like the pump bubbles but from the light source.
     */
    private static int[] lightBubbleX = null;

    private static int[] lightBubbleY = null;

    private static int[] lightBubbleDx = null;

    private static int[] lightBubbleDy = null;

    private static int lightSourceX;

    private static int lightSourceY;

    /**
     * 15 times 4 gives 60, the full array length.
     */
    private static int lightBubbleCount = 15 * saveSlot;

    /**
     * True only in an update that comes more than 500 ms after the previous pulse. During that
     * update each rising bubble has about an even chance to reverse its drift.
     */
    private static boolean flipDirection = false;

    /**
     * Rising bubble images: small near the source, middle further up, and big in the top third of
     * the source height.
     */
    private static Image bubbleSmallImage = null;

    private static Image bubbleMiddleImage = null;

    private static Image bubbleBigImage = null;

    /**
     * Dirt images. Their widths and heights are cached as bytes for culling in paint.
     */
    private static Image dirtSmallImage = null;

    private static Image dirtMediumImage = null;

    private static Image dirtBigImage = null;

    private static byte dirtSmallWidth;

    private static byte dirtSmallHeight;

    private static byte dirtMediumWidth;

    private static byte dirtMediumHeight;

    private static byte dirtBigWidth;

    private static byte dirtBigHeight;

    /**
     * Frame sequences handed to Sprite.setAnimation. snailAnim loops for sprites[1], idleAnim
     * holds a single frame, and cheerAnim plays when a walker picks a new target.
     */
    public static final byte[] snailAnim = { 0, 1, 2 };

    public static final byte[] idleAnim = { 0 };

    public static final byte[] cheerAnim = { 0, 1, 2, 1 };

    /**
     * Played by sprites[3] after it eats a kind 1 food piece. kidAnimA and kidAnimB are the two
     * bump animations, chosen at random.
     */
    public static final byte[] kidEatAnim = { 0, 3, 0, 0, 0, 0, 4, 0, 0, 3, 0, 4, 0, 0, 0 };

    public static final byte[] kidAnimA = { 0, 3, 5, 5, 3, 0, 0, 3, 5, 5, 5, 3, 0, 0 };

    public static final byte[] kidAnimB = { 0, 4, 6, 6, 6, 4, 0, 0, 4, 6, 6, 4, 0 };

    /**
     * Occupied fish slots, including dead fish with aliveState 0 that are still floating. It also
     * sets how fast oxygen and sunlight are drained.
     */
    public static int fishCount = 0;

    /**
     * Capacity: 20 in tank one and 40 in tank two. addFishOrKid refuses new fish beyond it.
     */
    public static byte maxFishCount;

    /**
     * Length of a turn in animation ticks. It sits in the low four bits of Fish.turnState, and for
     * most species the facing flips at half of it.
     */
    private static byte turnTicks = 11;

    /**
     * Level swimming cycle. swimRightFrames and swimLeftFrames are the tilted cycles chosen in
     * update when vertical speed dominates, and each has its own drawY offset.
     */
    public static final byte[] swimFrames = { 0, 0, 1, 1, 2, 2, 1, 1 };

    public static final byte[] swimRightFrames = { 3, 3, 4, 4, 5, 5, 4, 4 };

    public static final byte[] swimLeftFrames = { 6, 6, 7, 7, 8, 8, 7, 7 };

    /**
     * Turn animations: turnRightFrames for most species and turnLeftFrames for species listed in
     * GameConstants.stageIds. Those listed species also flip their facing only at the last tick of
     * the turn.
     */
    private static final byte[] turnRightFrames = { 9, 9, 10, 10, 11, 11, 10, 10, 9, 9 };

    private static final byte[] turnLeftFrames = { 9, 9, 9, 10, 10, 10, 10, 11, 11, 11 };

    /**
     * Time of the last firing of each periodic flag in update. The number in each name is its
     * period in milliseconds, and tick50A and tick50B fire independently.
     */
    private static long lastTick280;

    private static long lastTick50A;

    private static long lastTick70;

    private static long lastTick75;

    private static long lastTick50B;

    private static long lastTick300;

    private static long lastTick500;

    /**
     * Time of the last flipDirection pulse.
     */
    private static long lastFlipTime;

    /**
     * Time of the last 32-second oxygen decay.
     */
    private static long lastOxygenDecay;

    /**
     * Time of the last one-second step, which also ages fish and drains their energy.
     */
    private static long lastSunlightTick;

    /**
     * Pool of 40 fish slots. aliveState below 0 marks a free slot, 0 marks a dead fish still
     * floating up, and above 0 marks a live fish whose value is the smaller of its energy and
     * fullness.
     */
    public static Fish[] fishes = null;

    /**
     * Per-species counter raised by initTank for old, healthy fish of species with a predator
     * flag. A count above 1 makes the species eligible for the kid event in update.
     */
    public static byte[] fishEaten = null;

    public static final String[] fishNames = { "fish01", "fish02", "fish03", "fish04", "fish05", "fish06", "fish07",
            "fish08", "fish09", "fish10", "fish11", "fish12", "fish13", "fish14", "fish15", "fish16", "fish17",
            "fish18", "fish19", "fish20" };

    private static long lastKidEventTime = 0L;

    public static byte kidIndex = 0;

    /**
     * Per-species life length, in the same seconds unit as Fish.age. initFish sets youngAge to a
     * third of it and oldAge to two thirds, and past oldAge energy drains faster each second.
     */
    public static final int[] fishLifespans = { 31536000, 25920000, 31536000, 25920000, 22464000, 17280000, 21600000,
            12960000, 25920000, 34560000, 27648000, 27648000, 27648000, 25920000, 31536000, 31536000, 31536000,
            31536000, 30240000, 43200000 };

    /**
     * Smallest value in GameConstants.fishSizes, found by the constructor. computeScore divides by
     * it.
     */
    public static short minFishSize = 32767;

    /**
     * Largest LevelData.valuesC entry, capped at 38 by the constructor.
     */
    public static short maxFishSize = 0;

    /**
     * Tallest decoration image height, found by initTank.
     */
    public static short maxUiHeight = 0;

    /**
     * Smallest value of minY divided by an algae image height, which is how many heights of the
     * tallest image fit above the floor band top. Item rows are capped at it.
     */
    public static short minAlgaeHeight = 32767;

    /**
     * Net mode, started by startTitle. The cursor acts as a net, select lowers it, it removes
     * dirt, and it frightens nearby fish.
     */
    public static boolean feedingMode = false;

    /**
     * Frame time when the net last started lowering. A new lowering is accepted only after 2
     * seconds.
     */
    private static long feedStartTime = 0L;

    /**
     * Screen y of the net tip, recomputed in paint. updateFishAi makes fish flee only once it is
     * below 20.
     */
    private static int feedCursorY = 0;

    // Food columns are groups of 8 slots; the first slot of a group is the column head.
    public static int bubbleLiveCount;

    /**
     * Kind 0 food in fixed point. The 480 slots form 60 columns of 8: slot 0 of a column is its
     * head, marking the drop point, and slots 1 to 7 are pieces. A y of 0 means eaten or empty,
     * and a dy of 0 means settled.
     */
    private static int[] bubbleColX = null;

    private static int[] bubbleColY = null;

    private static int[] bubbleColDx = null;

    private static int[] bubbleColDy = null;

    /**
     * Live piece count of each column, from 0 to 7. update, paint and the fish food search skip a
     * column whose count is 0.
     */
    private static int[] bubbleColLive = null;

    /**
     * First slot of the next column spawnBubbleColumn fills. It wraps to 0 past the last column,
     * so the oldest column is reused.
     */
    private static int bubbleColCursor;

    /**
     * One past the last used slot, always a multiple of 8. Loops scan only below it, and it
     * shrinks by 8 when the last column empties.
     */
    private static int bubbleColEnd;

    public static int airBubbleLiveCount;

    /**
     * The same layout for kind 1 food, dropped by spawnAirBubbleColumn. Its pieces only sink, and
     * sprites[3] eats them.
     */
    private static int[] airBubbleColX = null;

    private static int[] airBubbleColY = null;

    private static int[] airBubbleColDx = null;

    private static int[] airBubbleColDy = null;

    private static int[] airBubbleColLive = null;

    private static int airBubbleColCursor;

    private static int airBubbleColEnd;

    /**
     * Food-dropping mode, set by startLevel. The box sprite follows cameraX, and select drops
     * columns of currentFeedKind.
     */
    public static boolean levelRunning = false;

    /**
     * Kind of food being dropped: 0 fills the bubbleCol arrays and 1 fills the airBubbleCol
     * arrays. It also selects the box variant and the LevelData.sizeA and sizeB drop offsets.
     */
    public static byte currentFeedKind = 0;

    /**
     * When true, paintFish centres the viewport on FishGame.selectedFish and frames it.
     */
    public static boolean followCamera = false;

    /**
     * Screen x of the cursor, which is the box, the net or an item preview, and not the viewport
     * scroll. The handlers keep it on screen and scroll the viewport instead when it reaches a
     * limit.
     */
    public static int cameraX;

    /**
     * Screen y offset of the box or net. Dropping food sets it to 2 for a short shake, which paint
     * clears after 133 ms.
     */
    public static int cameraY;

    /**
     * Time of the last dropped column, shared by both food kinds. Drops of either kind are
     * therefore at least 400 ms apart.
     */
    private long lastSpawnTime;

    public static boolean cameraShaking = false;

    /**
     * Images for food pieces of kind 0 and kind 1.
     */
    private static Image foodImage1 = null;

    private static Image foodImage2 = null;

    /**
     * Budget of kind 0 pieces still allowed to drop. Each column costs 7, and drops stop once the
     * budget is no longer positive. resetWorld sets it to 0, and saves carry it.
     */
    public static int bubbleSpawnTimer = 350;

    /**
     * The same budget for kind 1 pieces.
     */
    public static int airBubbleSpawnTimer = 350;

    /**
     * Scratch state for the fish being updated, shared by update and updateFishAi. It unpacks
     * Fish.action as index << 16 | type. Type 0 wanders to home, 1 is set with a home at y 0, 2
     * chases fish index, 3 eats food slot index, 4 rests on arrival, and 5 keeps apart from fish
     * index.
     */
    private static int targetIndex;

    private static int targetType;

    /**
     * Target point for that fish, in fixed point.
     */
    private static int targetX;

    private static int targetY;

    /**
     * The smaller of the current fish's energy and fullness, written back to aliveState.
     * updateFishAi uses it as the base of the fish's own strength.
     */
    private static int fishLife;

    private static int currentSpecies;

    /**
     * Slot of the fish being updated. removeFish and updateFishAi read it.
     */
    private static int fishIndex;

    /**
     * True when the current fish's drawY is past maxY, near the bottom. Such fish use
     * swimLeftFrames and kick toward smaller y after reaching food or a surface target.
     */
    private static boolean fishAboveHalf;

    /**
     * True when drawY is within the top 10 pixels, which is 2560 in fixed point.
     */
    private static boolean fishBelowLine;

    /**
     * Velocity the AI wants this update. update compares its horizontal sign with the facing to
     * decide whether to start a turn.
     */
    private static int desiredVx;

    private static int desiredVy;

    /**
     * Set by updateFishAi when the target is ahead of the fish, within the sprite width plus 20
     * pixels. Such a fish keeps its facing instead of turning.
     */
    private static boolean fishFacingPrey;

    private static Sprite currentSprite;

    /**
     * Highest occupied fish slot. Every fish loop runs from firstFishIndex to here, so both bounds
     * must cover all used slots.
     */
    public static int lastFishIndex = 0;

    /**
     * Lowest occupied fish slot, maintained by addFishOrKid and removeFish.
     */
    public static int firstFishIndex = 0;

    /**
     * Counts 5 down to 1 and wraps, one step per 200 ms, widening the selection brackets around
     * the followed fish.
     */
    public static short pointerPulse = 5;

    public static long lastPulseTime = 0L;

    /**
     * Viewport scroll cached at the start of paint, used to convert world positions to the screen.
     */
    public static int cameraLeft;

    public static int cameraTop;

    /**
     * Per-direction hold counters. Each update a key stays held, its step grows by 1, so scrolling
     * speeds up. All four reset to 0 when no key is acting.
     */
    private int rightStep = 0;

    private int leftStep = 0;

    private int upStep = 0;

    private int downStep = 0;

    /**
     * Allocates every array the world uses once, sized for the larger tank, and finds the fish
     * size bounds. initTank must still run before the world is shown.
     */
    public Aquarium() {
        // All 40 slots get Fish objects now, so reusing a slot never allocates. aliveState marks
        // which slots are in use.
        fishes = new Fish[40];
        for (int i = 0; i < 40; i++) {
            fishes[i] = new Fish();
        }
        fishEaten = new byte[20];
        int n = 20;
        while (--n >= 0) {
            fishEaten[n] = 0;
        }
        // 60 columns of 8 slots for each food kind, with one live counter per column.
        bubbleColX = new int[480];
        bubbleColY = new int[480];
        bubbleColDx = new int[480];
        bubbleColDy = new int[480];
        bubbleColLive = new int[60];
        airBubbleColX = new int[480];
        airBubbleColY = new int[480];
        airBubbleColDx = new int[480];
        airBubbleColDy = new int[480];
        airBubbleColLive = new int[60];
        // Room for 100 dirt pieces, all starting empty with kind 0.
        bubbleX = new short[100];
        bubbleY = new short[100];
        bubbleKind = new byte[100];
        bubbleCount = 0;
        for (int i = 0; i < 100; i++) {
            bubbleKind[i] = 0;
        }
        // Particle arrays of 60, enough for the larger of airBubbleCount and lightBubbleCount.
        airBubbleX = new int[60];
        airBubbleY = new int[60];
        airBubbleDx = new int[60];
        airBubbleDy = new int[60];
        lightBubbleX = new int[60];
        lightBubbleY = new int[60];
        lightBubbleDx = new int[60];
        lightBubbleDy = new int[60];
        // -1 marks every decoration as not placed.
        uiImageX = new short[uiImageNames.length];
        n = uiImageNames.length;
        while (--n >= 0) {
            uiImageX[n] = -1;
        }
        spriteActive = new boolean[spriteNames.length];
        n = spriteNames.length;
        while (--n >= 0) {
            spriteActive[n] = false;
        }
        foodItems = new WaveImage[10];
        n = 10;
        while (--n >= 0) {
            foodItems[n] = null;
        }
        // Scan for the smallest species size, the divisor used by computeScore.
        n = GameConstants.fishSizes.length;
        while (--n >= 0) {
            if (minFishSize > GameConstants.fishSizes[n]) {
                minFishSize = GameConstants.fishSizes[n];
            }
        }
        n = LevelData.valuesC.length;
        while (--n >= 0) {
            if (maxFishSize < LevelData.valuesC[n]) {
                maxFishSize = (short) LevelData.valuesC[n];
            }
        }
        // Cap the largest fish height at 38 pixels.
        if (maxFishSize > 38) {
            maxFishSize = 38;
        }
        // Start the movement clock, so fish created before the first update measure elapsed time
        // from now.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Sets the geometry of the chosen tank, builds the viewport and the bubble streams, and loads
     * images. It then rebuilds runtime data for whatever fish, items and food were loaded, and
     * finally sets started.
     */
    public static void initTank() {
        String imageName;
        String mapName;
        boolean preloaded;
        // Tank two is 1.5 times larger in each dimension and holds 40 fish. Source points are in
        // fixed point; for example lightSourceX 83712 >> 8 gives 327 pixels.
        if (tankTwo) {
            imageName = "tank2";
            mapName = "tank2.map";
            preloaded = Config.tank2Preloaded;
            maxFishCount = 40;
            worldWidth = 480;
            worldHeight = 360;
            tileSize = 24;
            cellWidth = 20;
            cellHeight = 15;
            airSourceX = 15360;
            airSourceY = 38912;
            lightSourceX = 83712;
            lightSourceY = 50944;
            minX = 0;
            maxX = 480;
            minY = 320;
            maxY = 340;
            baseY = 354;
            lowerY = 338;
            upperY = 350;
        }
        else {
            imageName = "tank1";
            mapName = "tank1.map";
            preloaded = Config.tank1Preloaded;
            maxFishCount = 20;
            worldWidth = 320;
            worldHeight = 240;
            tileSize = 16;
            cellWidth = 20;
            cellHeight = 15;
            airSourceX = 51456;
            airSourceY = 46848;
            lightSourceX = 16640;
            lightSourceY = 31488;
            minX = 0;
            maxX = 320;
            minY = 220;
            maxY = 228;
            baseY = 236;
            lowerY = 228;
            upperY = 232;
        }
        // A preloaded tank uses one whole image of world size. Otherwise the background is
        // assembled from the tile map in /res, with cellWidth by cellHeight tiles.
        if (preloaded) {
            viewport = new TileScroller(ImageCache.getCached(imageName), worldWidth, worldHeight, 0, 0,
                    Config.screenWidth, Config.screenHeight);
        }
        else {
            viewport = new TileScroller(tileSize, 0, 0, Config.screenWidth, Config.screenHeight);
            viewport.loadMap(new StringBuffer().append("/res/").append(mapName).toString(),
                    ImageCache.getCached(imageName), cellWidth, cellHeight);
        }
        // Scatter each pump bubble within 10 pixels (2560) of the source, at any height between
        // the top and the source. Drift is -149 to 149 and the rise speed is 200 to 399 per
        // update.
        int n = airBubbleCount;
        while (--n >= 0) {
            airBubbleX[n] = airSourceX + random.nextInt() % 2560;
            airBubbleY[n] = (random.nextInt() & 0x7fffffff) % airSourceY;
            airBubbleDx[n] = random.nextInt() % 150;
            airBubbleDy[n] = -200 - (random.nextInt() & 0x7fffffff) % 200;
        }
        // The same scatter for the light stream, from its own source.
        n = lightBubbleCount;
        while (--n >= 0) {
            lightBubbleX[n] = lightSourceX + random.nextInt() % 2560;
            lightBubbleY[n] = (random.nextInt() & 0x7fffffff) % lightSourceY;
            lightBubbleDx[n] = random.nextInt() % 150;
            lightBubbleDy[n] = -200 - (random.nextInt() & 0x7fffffff) % 200;
        }
        foodImage1 = ImageCache.getCached("food1");
        foodImage2 = ImageCache.getCached("food2");
        bubbleBigImage = ImageCache.getCached("bubble_big");
        bubbleMiddleImage = ImageCache.getCached("bubble_middle");
        bubbleSmallImage = ImageCache.getCached("bubble_small");
        dirtBigImage = ImageCache.getCached("dirt_big");
        // Sizes are stored as bytes, so dirt images must stay under 128 pixels in each dimension.
        dirtBigWidth = (byte) dirtBigImage.getWidth();
        dirtBigHeight = (byte) dirtBigImage.getHeight();
        dirtMediumImage = ImageCache.getCached("dirt_medium");
        dirtMediumWidth = (byte) dirtMediumImage.getWidth();
        dirtMediumHeight = (byte) dirtMediumImage.getHeight();
        dirtSmallImage = ImageCache.getCached("dirt_small");
        dirtSmallWidth = (byte) dirtSmallImage.getWidth();
        dirtSmallHeight = (byte) dirtSmallImage.getHeight();
        // Recompute quality from the loaded values before any fish are updated.
        waterQuality = minValue(sunlight, oxygen);
        // Rebuild every loaded fish. initFish gives it a fresh random position, home and lifespan
        // ages, because saves keep no positions.
        for (int i = 0; i < fishCount; i++) {
            byte species = fishes[i].species;
            initFish(i, species);
            // A kid fish aged 7 days or more (age in seconds divided by 86400) grows into a
            // regular fish and clears FishGame.hasKid.
            if (fishes[i].kid && fishes[i].age / 86400 >= 7) {
                fishes[i].kid = false;
                FishGame.hasKid = false;
            }
            // Kids use the shared kid image (species -1) but keep their species for offsets and
            // lifespan.
            currentSprite = createFishSprite(fishes[i].kid ? -1 : (int) species);
            fishes[i].sprite = currentSprite;
            currentSprite.setAnimation(swimFrames);
            // drawX and drawY form the swim anchor. It is the position plus the species offset
            // from LevelData minus the sprite's own offset, shifted into fixed point.
            fishes[i].drawX = fishes[i].x + (LevelData.offsetsB[species] - fishes[i].sprite.offsetX << 8);
            fishes[i].drawY = fishes[i].y + (LevelData.valuesF[species] - fishes[i].sprite.offsetY << 8);
            // Rebuild the name cell from the saved ids.
            fishes[i].cell = new Cell(fishes[i].cellIds);
            fishes[i].foreground = (random.nextInt() & 1) == 0;
            // Count this fish toward its species' kid event only when fishCount + 1 is below
            // maxFishCount, the species has a predator flag, oxygen is above 393216, the fish is
            // at least 30 days old, and both aliveState and fullness are above 262144.
            if (fishCount + 1 < maxFishCount && GameConstants.predatorFlags[species] > 0 && oxygen > 393216
                    && fishes[i].age / 86400 >= 30 && fishes[i].aliveState > 262144
                    && fishes[i].fullness > 262144) {
                fishEaten[species]++;
            }
        }
        // Load the decoration images and record the tallest.
        uiImages = new Image[Config.uiImageCount];
        for (int i = 0; i < Config.uiImageCount; i++) {
            uiImages[i] = ImageCache.getCached(uiImageNames[i]);
            if (uiImages[i].getHeight() > maxUiHeight) {
                maxUiHeight = (short) uiImages[i].getHeight();
            }
        }
        // Each creature sprite uses its own frame table and groups from LevelData.
        sprites = new Sprite[Config.spriteCount];
        for (int i = 0; i < Config.spriteCount; i++) {
            sprites[i] = new Sprite(ImageCache.getCached(spriteNames[i]), LevelData.cellTable[i],
                    LevelData.cellGroups[i]);
        }
        // minAlgaeHeight starts at 32767 and only decreases. For example, minY 220 with a 40 pixel
        // image gives 5.
        algaeImages = new Image[algaeNames.length];
        for (int i = 0; i < algaeNames.length; i++) {
            algaeImages[i] = ImageCache.getCached(algaeNames[i]);
            if (minY / algaeImages[i].getHeight() < minAlgaeHeight) {
                minAlgaeHeight = (short) (minY / algaeImages[i].getHeight());
            }
        }
        // Items read from a save were built without an image. Attach one from the variant and
        // cache its height.
        n = 10;
        while (--n >= 0) {
            if (foodItems[n] != null) {
                foodItems[n].image = algaeImages[foodItems[n].variant];
                foodItems[n].imageHeight = (short) foodItems[n].image.getHeight();
            }
        }
        // Creatures are placed afresh each time, because only their active flags are saved.
        placeCreatures();
        // Let food sink for the offline seconds and rebuild the column counts before anything
        // reads them.
        updateBubbleColumns();
        // Dirt is proportional to missing oxygen: at oxygen 262144, (524288 - 262144) * 100 /
        // 524288 gives 50 pieces, and spawnBubble stops at 100.
        int dirt = (524288 - oxygen) * 100 / 524288;
        while (--dirt >= 0) {
            spawnBubble();
        }
        started = true;
    }

    /**
     * Puts each active fixed creature at a random spot and starts the two walkers idle. Every call
     * rerolls the positions.
     */
    public static void placeCreatures() {
        // An even chance decides placement. Variant 0 sits in the floor band, within minX to maxX
        // and minY to maxY; variant 1 sits anywhere across the width above minY.
        if (spriteActive[2]) {
            if (random.nextInt() % 2 == 0) {
                sprites[2].setVariant(0);
                crabX = (short) ((random.nextInt() & 0x7fffffff) % (maxX - minX) + minX);
                crabY = (short) ((random.nextInt() & 0x7fffffff) % (maxY - minY) + minY);
            }
            else {
                sprites[2].setVariant(1);
                crabX = (short) ((random.nextInt() & 0x7fffffff) % worldWidth);
                crabY = (short) ((random.nextInt() & 0x7fffffff) % minY);
            }
        }
        if (spriteActive[0]) {
            if (random.nextInt() % 2 == 0) {
                sprites[0].setVariant(0);
                starfishX = (short) ((random.nextInt() & 0x7fffffff) % (maxX - minX) + minX);
                starfishY = (short) ((random.nextInt() & 0x7fffffff) % (maxY - minY) + minY);
            }
            else {
                sprites[0].setVariant(1);
                starfishX = (short) ((random.nextInt() & 0x7fffffff) % worldWidth);
                starfishY = (short) ((random.nextInt() & 0x7fffffff) % minY);
            }
        }
        if (spriteActive[1]) {
            sprites[1].setAnimation(snailAnim);
            // Start sprites[1] inside the 44 pixel margins at which paint reverses it, facing its
            // random direction.
            snailX = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 88) + 44);
            snailMovingRight = random.nextInt() % 2 == 0;
            sprites[1].facing = snailMovingRight ? (byte) 0 : (byte) 2;
        }
        if (spriteActive[3]) {
            sprites[3].setAnimation(idleAnim);
            // Start sprites[3] already at its target, so it is idle and can eat or bump fish at
            // once. Its range is 30 to worldWidth-31.
            kidTargetX = kidX = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 60) + 30);
        }
        if (spriteActive[4]) {
            sprites[4].setAnimation(idleAnim);
            // sprites[4] likewise starts with its current x equal to its target.
            snailTargetY = snailTargetX = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 60) + 30);
        }
    }

    /**
     * Advances both food kinds by the offline seconds and rebuilds the live counts, cursor and
     * end. It assumes pieces are packed seven per column from slot 0, which is how the load
     * methods lay them out.
     */
    private static void updateBubbleColumns() {
        if (bubbleLiveCount > 0) {
            int slot = 0;
            int counted = 0;
            int floorRange = maxY - minY;
            // Walk slots until bubbleLiveCount pieces are counted. For 10 pieces it visits slots 0
            // to 11, counting slots 1-7 and 9-11 and advancing the cursor at heads 0 and 8, so
            // both cursor and end become 16.
            while (counted < bubbleLiveCount) {
                // Any slot above the bottom, head included, sinks 4 pixels per offline second. A
                // slot that passes maxY settles at a random height in the floor band with dy 0;
                // any other gets a sinking speed of 21 to 99 per update.
                if (bubbleColY[slot] < maxY << 8) {
                    bubbleColY[slot] = (int) (bubbleColY[slot] + (elapsedSeconds << 10));
                    if (bubbleColY[slot] > maxY << 8) {
                        bubbleColDy[slot] = 0;
                        bubbleColY[slot] = minY + (random.nextInt() & 0x7fffffff) % floorRange << 8;
                    }
                    else {
                        bubbleColDy[slot] = 60 + random.nextInt() % 40;
                    }
                }
                // Pieces raise their column's live count, while heads only move the cursor. The
                // counts are added to, not reset, so they must start at zero, which resetWorld
                // provides.
                if (slot % 8 != 0) {
                    counted++;
                    bubbleColLive[slot >> 3]++;
                }
                else {
                    bubbleColCursor += 8;
                }
                slot++;
            }
            bubbleColEnd = bubbleColCursor;
        }
        if (airBubbleLiveCount > 0) {
            int slot = 0;
            int counted = 0;
            int floorRange = maxY - minY;
            while (counted < airBubbleLiveCount) {
                if (airBubbleColY[slot] < maxY << 8) {
                    airBubbleColY[slot] = (int) (airBubbleColY[slot] + (elapsedSeconds << 10));
                    if (airBubbleColY[slot] > maxY << 8) {
                        airBubbleColDy[slot] = 0;
                        airBubbleColY[slot] = minY + (random.nextInt() & 0x7fffffff) % floorRange << 8;
                    }
                    else {
                        // Kind 1 pieces resume at 41 to 119 per update, faster than kind 0.
                        airBubbleColDy[slot] = 80 + random.nextInt() % 40;
                    }
                }
                if (slot % 8 != 0) {
                    counted++;
                    airBubbleColLive[slot >> 3]++;
                }
                else {
                    airBubbleColCursor += 8;
                }
                slot++;
            }
            airBubbleColEnd = airBubbleColCursor;
        }
    }

    /**
     * Gives slot index a fresh random position and home and its lifespan-based ages, leaving
     * everything else alone. It serves both new and loaded fish.
     */
    private static void initFish(final int index, final byte species) {
        final Fish fish = fishes[index];
        fish.species = species;
        // A velocity of 1 is almost still: movement adds vel * elapsed ms >> 10, so one
        // fixed-point unit takes 1024 ms.
        fish.velX = 1;
        fish.velY = 1;
        fish.youngAge = fishLifespans[species] / 3;
        fish.oldAge = 2 * fishLifespans[species] / 3;
        // Wander area for new homes: x from 0 across worldWidth, and y from 30 pixels down to the
        // bottom.
        fish.spawnMinX = 0;
        fish.spawnMinY = 30;
        fish.spawnRangeX = worldWidth;
        fish.spawnRangeY = worldHeight - 30;
        // Start 70 to worldWidth-1 pixels across and 40 to worldHeight-1 pixels down. The home y
        // stops at worldHeight-6.
        fish.x = 70 + (random.nextInt() & 0x7fffffff) % (worldWidth - 70) << 8;
        fish.y = 40 + (random.nextInt() & 0x7fffffff) % (worldHeight - 40) << 8;
        fish.homeX = 70 + (random.nextInt() & 0x7fffffff) % (worldWidth - 70) << 8;
        fish.homeY = 40 + (random.nextInt() & 0x7fffffff) % (worldHeight - 45) << 8;
        // Movement timers start at the last update time, so the first step uses real elapsed time.
        fish.lastMoveX = lastTime;
        fish.lastMoveY = lastTime;
    }

    /**
     * Builds a sprite from the species tables, or the kid sprite with a fixed 9 by 4 size for
     * species -1. Width and height feed culling and the facing-prey test.
     */
    public static Sprite createFishSprite(final int species) {
        Sprite sprite;
        if (species == -1) {
            sprite = new Sprite(ImageCache.getCached("kid"), LevelData.iconRects, LevelData.keyFrames);
            sprite.width = 9;
            sprite.height = 4;
        }
        else {
            sprite = new Sprite(ImageCache.getCached(fishNames[species]), LevelData.frameCache[species],
                    LevelData.animTable[species]);
            sprite.width = LevelData.offsetsA[species];
            sprite.height = (short) LevelData.valuesC[species];
        }
        return sprite;
    }

    /**
     * Adds a regular, non-kid fish through addFishOrKid.
     */
    public final boolean addFish(final byte species, final String name) {
        return addFishOrKid(species, name, false);
    }

    /**
     * Takes the lowest free slot and gives it a sprite, a random place, energy and fullness from
     * half to nearly full, and a name cell, then counts it. It returns false without changes when
     * the tank is full.
     */
    public static boolean addFishOrKid(final byte species, final String name, final boolean kid) {
        if (fishCount == maxFishCount) {
            return false;
        }
        int n = -1;
        // The scan stops at the first slot whose aliveState is below 0. With fewer than
        // maxFishCount slots used out of 40, such a slot exists.
        while (fishes[++n].aliveState >= 0) {
        }
        // Widen the scanned range to include the new slot. Neither bound changes when n equals
        // both, as for the very first fish in slot 0.
        if (n > lastFishIndex) {
            lastFishIndex = n;
        }
        else if (n < firstFishIndex) {
            firstFishIndex = n;
        }
        fishes[n].kid = kid;
        currentSprite = createFishSprite(kid ? -1 : (int) species);
        fishes[n].sprite = currentSprite;
        currentSprite.setAnimation(swimFrames);
        initFish(n, species);
        fishes[n].drawX = fishes[n].x + (LevelData.offsetsB[species] - fishes[n].sprite.offsetX << 8);
        fishes[n].drawY = fishes[n].y + (LevelData.valuesF[species] - fishes[n].sprite.offsetY << 8);
        // Energy and fullness start between 262144 and 524287.
        fishes[n].energy = 262144 + (random.nextInt() & 0x7fffffff) % 262144;
        fishes[n].fullness = 262144 + (random.nextInt() & 0x7fffffff) % 262144;
        fishes[n].aliveState = 1;
        fishes[n].cell = new Cell(name);
        fishes[n].cellIds = fishes[n].cell.frameIds;
        fishes[n].foreground = (random.nextInt() & 1) == 0;
        fishCount++;
        // Reaching 20 and then 40 fish each unlock an achievement once and post a message.
        if (fishCount == 20 && !Achievements.isUnlocked(1)) {
            Achievements.setUnlocked(1, true);
            FishGame.addMessage((byte) 7, Game.sprites[213]);
        }
        else if (fishCount == 40 && !Achievements.isUnlocked(2)) {
            Achievements.setUnlocked(2, true);
            FishGame.addMessage((byte) 7, Game.sprites[216]);
        }
        return true;
    }

    /**
     * Frees slot n, keeps firstFishIndex and lastFishIndex on occupied slots, and lowers
     * fishCount. It returns false for an index outside 0 to 39 or for a slot that is already free.
     */
    public static boolean removeFish(final int n) {
        if (n < 0 || n > 39 || fishes[n].aliveState < 0) {
            return false;
        }
        // When the last used slot goes, walk down to the next occupied one. When it was the only
        // used slot, both bounds return to 0.
        if (n == lastFishIndex) {
            if (lastFishIndex == firstFishIndex) {
                lastFishIndex = (firstFishIndex = 0);
            }
            else {
                while (fishes[--lastFishIndex].aliveState < 0) {}
            }
        }
        else if (n == firstFishIndex) {
            // Removing the first used slot walks the lower bound up in the same way.
            while (fishes[++firstFishIndex].aliveState < 0) {}
        }
        // aliveState -1 hands the slot back to addFishOrKid. The other fields are overwritten when
        // the slot is reused.
        fishes[n].age = 0;
        fishes[n].mode = 0;
        fishes[n].action = 0;
        fishes[n].aliveState = -1;
        fishes[n].energy = 0;
        --fishCount;
        return true;
    }

    /**
     * Empties the world before a load: fish, items, decorations, creatures, both food kinds and
     * their drop budgets. Water levels and dirt are left for the stream or the caller to set.
     */
    private static void resetWorld() {
        for (int i = firstFishIndex; i <= lastFishIndex; ++i) {
            fishes[i].age = 0;
            fishes[i].mode = 0;
            fishes[i].action = 0;
            fishes[i].aliveState = -1;
        }
        fishCount = 0;
        lastFishIndex = 0;
        firstFishIndex = 0;
        int j = 10;
        while (--j >= 0) {
            foodItems[j] = null;
        }
        j = uiImageNames.length;
        while (--j >= 0) {
            uiImageX[j] = -1;
        }
        j = spriteNames.length;
        while (--j >= 0) {
            spriteActive[j] = false;
        }
        // Only slots below bubbleColEnd can hold pieces, so clearing y there and every live
        // counter empties this food kind.
        bubbleColCursor = 0;
        if (bubbleLiveCount != 0) {
            j = bubbleColLive.length;
            while (--j >= 0) {
                bubbleColLive[j] = 0;
            }
            j = bubbleColEnd;
            while (--j >= 0) {
                bubbleColY[j] = 0;
            }
            bubbleLiveCount = 0;
            bubbleColEnd = 0;
        }
        bubbleSpawnTimer = 0;
        airBubbleColCursor = 0;
        if (airBubbleLiveCount != 0) {
            j = airBubbleColLive.length;
            while (--j >= 0) {
                airBubbleColLive[j] = 0;
            }
            j = airBubbleColEnd;
            while (--j >= 0) {
                airBubbleColY[j] = 0;
            }
            airBubbleLiveCount = 0;
            airBubbleColEnd = 0;
        }
        airBubbleSpawnTimer = 0;
    }

    /**
     * Clears placed items, decorations and dropped food, and refills sunlight and oxygen. Fish,
     * creatures and dirt stay as they are.
     */
    public static void resetTank() {
        int i = 10;
        while (--i >= 0) {
            foodItems[i] = null;
        }
        i = uiImageNames.length;
        while (--i >= 0) {
            uiImageX[i] = -1;
        }
        bubbleColCursor = 0;
        if (bubbleLiveCount != 0) {
            i = bubbleColLive.length;
            while (--i >= 0) {
                bubbleColLive[i] = 0;
            }
            i = bubbleColEnd;
            while (--i >= 0) {
                bubbleColY[i] = 0;
            }
            bubbleLiveCount = 0;
            bubbleColEnd = 0;
        }
        airBubbleColCursor = 0;
        if (airBubbleLiveCount != 0) {
            i = airBubbleColLive.length;
            while (--i >= 0) {
                airBubbleColLive[i] = 0;
            }
            i = airBubbleColEnd;
            while (--i >= 0) {
                airBubbleColY[i] = 0;
            }
            airBubbleLiveCount = 0;
            airBubbleColEnd = 0;
        }
        oxygen = 524288;
        sunlight = 524288;
        waterQuality = minValue(sunlight, oxygen);
    }

    /**
     * Enters food dropping with kind feedKind. The box is centred on screen and the viewport
     * scrolls back to the top, so drops start from the surface.
     */
    public static void startLevel(final byte feedKind) {
        currentFeedKind = feedKind;
        levelRunning = true;
        cameraX = Config.screenWidth >> 1;
        cameraY = 0;
        final int scrollY = viewport.getCameraY();
        if (scrollY != 0) {
            viewport.scroll(0, -scrollY);
        }
    }

    /**
     * Enters net mode with the net centred and the viewport at the top, matching the screen y the
     * net is drawn from.
     */
    public static void startTitle() {
        feedingMode = true;
        cameraX = Config.screenWidth >> 1;
        cameraY = 0;
        final int scrollY = viewport.getCameraY();
        if (scrollY != 0) {
            viewport.scroll(0, -scrollY);
        }
    }

    /**
     * Moves the box cursor by dx. At 0 or at screenWidth-40 it pins the cursor and scrolls the
     * viewport by dx instead; for example, with screen width 240, cursor 195 and dx 10, the cursor
     * stops at 200 and the view scrolls 10.
     */
    private static void scrollHorizontal(final int dx) {
        cameraX += dx;
        if (cameraX < 0) {
            cameraX = 0;
            viewport.scroll(dx, 0);
        }
        else if (cameraX > Config.screenWidth - 40) {
            cameraX = Config.screenWidth - 40;
            viewport.scroll(dx, 0);
        }
    }

    /**
     * Moves the net cursor across by dx, keeping it within 24 pixels of either screen edge and
     * scrolling the viewport once it is pinned.
     */
    private static void scrollVertical(final int dx) {
        cameraX += dx;
        if (cameraX < 24) {
            cameraX = 24;
            viewport.scroll(dx, 0);
        }
        else if (cameraX > Config.screenWidth - 24) {
            cameraX = Config.screenWidth - 24;
            viewport.scroll(dx, 0);
        }
    }

    /**
     * Moves the decoration preview while keeping the whole selected image on screen: the right
     * limit is the screen width minus the image width.
     */
    private static void moveCursorX(final int dx) {
        cameraX += dx;
        if (cameraX < 0) {
            cameraX = 0;
            viewport.scroll(dx, 0);
        }
        else if (cameraX > Config.screenWidth - uiImages[FishGame.selectedItem].getWidth()) {
            cameraX = Config.screenWidth - uiImages[FishGame.selectedItem].getWidth();
            viewport.scroll(dx, 0);
        }
    }

    /**
     * The same horizontal move for the WaveImage preview, limited by the width of the selected
     * algae image.
     */
    private static void moveCursorY(final int dx) {
        cameraX += dx;
        if (cameraX < 0) {
            cameraX = 0;
            viewport.scroll(dx, 0);
        }
        else if (cameraX > Config.screenWidth - algaeImages[FishGame.selectedBackground].getWidth()) {
            cameraX = Config.screenWidth - algaeImages[FishGame.selectedBackground].getWidth();
            viewport.scroll(dx, 0);
        }
    }

    /**
     * Drops one column of seven kind 0 pieces below the box, but only while the budget is positive
     * and 400 ms have passed since any drop. handleInput calls it while select is held.
     */
    private void spawnBubbleColumn() {
        if (bubbleSpawnTimer > 0 && lastTime - this.lastSpawnTime > 400L) {
            this.lastSpawnTime = lastTime;
            // Shake the box by 2 pixels and bring the view to the top, so the drop point matches
            // the box.
            cameraShaking = true;
            cameraY = 2;
            final int scrollY = viewport.getCameraY();
            if (scrollY != 0) {
                viewport.scroll(0, -scrollY);
            }
            // Wrap to the first column once all 60 have been used.
            if (bubbleColCursor >= bubbleColX.length) {
                bubbleColCursor = 0;
            }
            final int column = bubbleColCursor >> 3;
            // A reused column that still holds pieces loses them. They leave the live count and
            // cost 64 oxygen each, and oxygen never goes below 0.
            if (bubbleColLive[column] != 0) {
                final int lost = bubbleColLive[column];
                bubbleLiveCount -= lost;
                oxygen -= lost << 6;
                if (oxygen < 0) {
                    oxygen = 0;
                }
            }
            // Head x is the box's screen x plus the kind's offset plus the scroll, jittered by -2
            // to 2 pixels, then shifted into fixed point.
            bubbleColX[bubbleColCursor] = cameraX + LevelData.sizeA[currentFeedKind] + viewport.getCameraX()
                    + random.nextInt() % 3 << 8;
            bubbleColLive[column] = 7;
            final int end = bubbleColCursor + 8;
            int n = bubbleColCursor;
            // Each of the 7 pieces starts within 9 pixels of the head and 0 to 2 pixels below the
            // kind's sizeB height. It is pulled back inside the world and drifts outward at 1/32
            // of its offset from the head.
            while (++n < end) {
                bubbleColX[n] = bubbleColX[bubbleColCursor] + (random.nextInt() % 10 << 8);
                bubbleColY[n] = LevelData.sizeB[currentFeedKind] + (random.nextInt() & 0x7fffffff) % 3 << 8;
                if (bubbleColX[n] <= 0) {
                    bubbleColX[n] = (random.nextInt() & 0x7fffffff) % 10 << 8;
                }
                else if (bubbleColX[n] >= worldWidth << 8) {
                    bubbleColX[n] = worldWidth - (random.nextInt() & 0x7fffffff) % 10 << 8;
                }
                bubbleColDx[n] = bubbleColX[n] - bubbleColX[bubbleColCursor] >> 5;
                // About one piece in four floats up at 5 to 24 per update, and the rest sink at 10
                // to 89.
                if (random.nextInt() % 4 == 0) {
                    bubbleColDy[n] = -5 - (random.nextInt() & 0x7fffffff) % 20;
                }
                else {
                    bubbleColDy[n] = 10 + (random.nextInt() & 0x7fffffff) % 80;
                }
            }
            // Move to the next column, charge 7 to the budget, and extend bubbleColEnd if this
            // column lies beyond it.
            bubbleColCursor += 8;
            bubbleLiveCount += 7;
            bubbleSpawnTimer -= 7;
            if (bubbleColEnd < bubbleColCursor) {
                bubbleColEnd = bubbleColCursor;
            }
        }
    }

    /**
     * Works like spawnBubbleColumn for kind 1 and shares the same 400 ms limit, but every piece
     * sinks, at 20 to 79 per update.
     */
    private void spawnAirBubbleColumn() {
        if (airBubbleSpawnTimer > 0 && lastTime - this.lastSpawnTime > 400L) {
            this.lastSpawnTime = lastTime;
            cameraShaking = true;
            cameraY = 2;
            final int scrollY = viewport.getCameraY();
            if (scrollY != 0) {
                viewport.scroll(0, -scrollY);
            }
            if (airBubbleColCursor >= airBubbleColX.length) {
                airBubbleColCursor = 0;
            }
            final int column = airBubbleColCursor >> 3;
            if (airBubbleColLive[column] != 0) {
                final int lost = airBubbleColLive[column];
                airBubbleLiveCount -= lost;
                oxygen -= lost << 6;
                if (oxygen < 0) {
                    oxygen = 0;
                }
            }
            airBubbleColX[airBubbleColCursor] = cameraX + LevelData.sizeA[currentFeedKind] + viewport.getCameraX()
                    + random.nextInt() % 3 << 8;
            airBubbleColLive[column] = 7;
            final int end = airBubbleColCursor + 8;
            int n = airBubbleColCursor;
            while (++n < end) {
                airBubbleColX[n] = airBubbleColX[airBubbleColCursor] + (random.nextInt() % 10 << 8);
                airBubbleColY[n] = LevelData.sizeB[currentFeedKind] + (random.nextInt() & 0x7fffffff) % 3 << 8;
                if (airBubbleColX[n] <= 0) {
                    airBubbleColX[n] = (random.nextInt() & 0x7fffffff) % 10 << 8;
                }
                else if (airBubbleColX[n] >= worldWidth << 8) {
                    airBubbleColX[n] = worldWidth - (random.nextInt() & 0x7fffffff) % 10 << 8;
                }
                airBubbleColDx[n] = airBubbleColX[n] - airBubbleColX[airBubbleColCursor] >> 5;
                airBubbleColDy[n] = 20 + (random.nextInt() & 0x7fffffff) % 60;
            }
            airBubbleColCursor += 8;
            airBubbleLiveCount += 7;
            airBubbleSpawnTimer -= 7;
            if (airBubbleColEnd < airBubbleColCursor) {
                airBubbleColEnd = airBubbleColCursor;
            }
        }
    }

    /**
     * Adds one dirt piece at a random spot below the top 16 pixels, with a random kind from 1 to
     * 3. Nothing happens once 100 are present.
     */
    private static void spawnBubble() {
        if (bubbleCount + 1 <= 100) {
            bubbleX[bubbleCount] = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 1) + 1);
            bubbleY[bubbleCount] = (short) ((random.nextInt() & 0x7fffffff) % (worldHeight - 16 - 1) + 16);
            bubbleKind[bubbleCount] = (byte) ((random.nextInt() & 0x7fffffff) % 3 + 1);
            ++bubbleCount;
        }
    }

    /**
     * Advances the world one frame. The order matters: timers, water, bubble streams, food motion,
     * every fish with updateFishAi, the sprites[3] meal, then the kid event. The fish step reads
     * food positions that were moved earlier in the same call.
     */
    public final void update() {
        // One clock read per call; every timer and fish step below uses this value.
        lastTime = System.currentTimeMillis();
        boolean tick50A = false;
        // Each flag is true at most once per its period and decides which animation steps run this
        // call.
        if (lastTime - lastTick50A > 50L) {
            tick50A = true;
            lastTick50A = lastTime;
        }
        boolean tick70 = false;
        if (lastTime - lastTick70 > 70L) {
            tick70 = true;
            lastTick70 = lastTime;
        }
        boolean tick280 = false;
        if (lastTime - lastTick280 > 280L) {
            tick280 = true;
            lastTick280 = lastTime;
        }
        boolean tick50B = false;
        if (lastTime - lastTick50B > 50L) {
            tick50B = true;
            lastTick50B = lastTime;
        }
        boolean tick75 = false;
        if (lastTime - lastTick75 > 75L) {
            tick75 = true;
            lastTick75 = lastTime;
        }
        boolean tick300 = false;
        if (lastTime - lastTick300 > 300L) {
            tick300 = true;
            lastTick300 = lastTime;
        }
        boolean tick500 = false;
        if (lastTime - lastTick500 > 500L) {
            tick500 = true;
            lastTick500 = lastTime;
        }
        // flipDirection pulses true for one call every 500 ms.
        if (lastTime - lastFlipTime > 500L) {
            flipDirection = true;
            lastFlipTime = lastTime;
        }
        else {
            flipDirection = false;
        }
        // Every 32 seconds oxygen loses one unit per used fish slot, floored at 0.
        if (lastTime - lastOxygenDecay > 32000L) {
            final int previous = oxygen;
            lastOxygenDecay = lastTime;
            if (oxygen > 0) {
                oxygen -= fishCount;
            }
            if (oxygen < 0) {
                oxygen = 0;
            }
            final int drop;
            // Hours left are estimated from the drop: with oxygen 262144 and 10 fish, 262144 / 10
            // * 32000 / 3600000 gives 233 hours.
            if ((drop = previous - oxygen) > 0) {
                oxygenHoursLeft = (int) ((long) oxygen / drop * 32000 / 3600000);
            }
            else {
                oxygenHoursLeft = -1;
            }
        }
        boolean secondTick = false;
        // One-second step. Sunlight changes by oxygenGain plus the pump and bulb bonuses minus
        // fishCount, is clamped to 0 to 524288, and quality is refreshed; secondTick also drives
        // fish aging below.
        if (lastTime - lastSunlightTick >= 1000L) {
            final int previous = sunlight;
            secondTick = true;
            lastSunlightTick = lastTime;
            sunlight += oxygenGain;
            if (hasAirPump) {
                sunlight += 10;
            }
            if (hasLightBulb) {
                sunlight += 15;
            }
            sunlight -= fishCount;
            if (sunlight > 524288) {
                sunlight = 524288;
            }
            else if (sunlight < 0) {
                sunlight = 0;
            }
            waterQuality = minValue(sunlight, oxygen);
            final int drop;
            // The first fall of sunlight while FishGame.gameState is 1 posts a warning.
            // FishGame.warningShown latches it so it is posted only once.
            if ((drop = previous - sunlight) > 0 && !FishGame.warningShown && FishGame.gameState == 1) {
                FishGame.warningShown = true;
                FishGame.addMessage((byte) 0, Game.sprites[212]);
            }
            // For example, sunlight 174762 falling by 3 a second gives 174762 / 3 * 1000 /
            // 3600000, which is 16 hours.
            if (drop > 0) {
                sunlightHoursLeft = sunlight / drop * 1000 / 3600000;
            }
            else {
                sunlightHoursLeft = -1;
            }
        }
        // Pump bubbles return to the source once they reach the top, may reverse their drift on a
        // flip pulse, then move. Each call bleeds one unit of horizontal drift toward 0, so they
        // straighten out.
        if (hasAirPump) {
            int i = airBubbleCount;
            while (--i >= 0) {
                if (airBubbleY[i] <= 0) {
                    airBubbleX[i] = airSourceX;
                    airBubbleY[i] = airSourceY;
                    airBubbleDx[i] = random.nextInt() % 150;
                    airBubbleDy[i] = -200 - (random.nextInt() & 0x7fffffff) % 200;
                }
                if (flipDirection && random.nextInt() % 2 != 0) {
                    airBubbleDx[i] = -airBubbleDx[i];
                }
                airBubbleX[i] += airBubbleDx[i];
                airBubbleY[i] += airBubbleDy[i];
                if (airBubbleDx[i] != 0) {
                    if (airBubbleDx[i] > 0) {
                        airBubbleDx[i]--;
                    }
                    else {
                        airBubbleDx[i]++;
                    }
                }
            }
        }
        // Light bubbles follow the same rules from their own source.
        if (hasLightBulb) {
            int j = lightBubbleCount;
            while (--j >= 0) {
                if (lightBubbleY[j] <= 0) {
                    lightBubbleX[j] = lightSourceX;
                    lightBubbleY[j] = lightSourceY;
                    lightBubbleDx[j] = random.nextInt() % 150;
                    lightBubbleDy[j] = -200 - (random.nextInt() & 0x7fffffff) % 200;
                }
                if (flipDirection && random.nextInt() % 2 != 0) {
                    lightBubbleDx[j] = -lightBubbleDx[j];
                }
                lightBubbleX[j] += lightBubbleDx[j];
                lightBubbleY[j] += lightBubbleDy[j];
                if (lightBubbleDx[j] != 0) {
                    if (lightBubbleDx[j] > 0) {
                        lightBubbleDx[j]--;
                    }
                    else {
                        lightBubbleDx[j]++;
                    }
                }
            }
        }
        // Move kind 0 pieces, walking slots downward from bubbleColEnd. head holds the next head
        // slot expected; at a head the loop moves only the head marker, then looks one column
        // lower and skips that column whole when its live count is 0.
        if (bubbleLiveCount != 0) {
            int head = bubbleColEnd - 8;
            int n = bubbleColEnd;
            while (--n >= 0) {
                final int y = bubbleColY[n];
                final int dy = bubbleColDy[n];
                int dx = bubbleColDx[n];
                if (n == head) {
                    if (y < minY << 8) {
                        bubbleColY[n] += 20;
                    }
                    if (n > 0) {
                        head = n - 8;
                        // Skip example: an end of 24 gives head 16. At slot 16 head becomes 8; if
                        // column 1 is empty, head becomes 0 and n becomes 8, so the next slot
                        // visited is 7.
                        if (bubbleColLive[head >> 3] == 0) {
                            head -= 8;
                            n -= 8;
                        }
                    }
                    continue;
                }
                // Only pieces that exist (y not 0), still move (dy not 0) and lie above maxY are
                // moved.
                if (y != 0 && dy != 0 && y < maxY << 8) {
                    if (dx != 0) {
                        final int newX = bubbleColX[n] + bubbleColDx[n];
                        bubbleColX[n] = newX;
                        // At a side wall the piece is placed 1 pixel inside and its drift
                        // reverses. Every move then bleeds one unit of drift toward 0.
                        if (newX <= 0 || newX >= worldWidth << 8) {
                            if (dx > 0) {
                                bubbleColX[n] = worldWidth - 1 << 8;
                            }
                            else {
                                bubbleColX[n] = 256;
                            }
                            dx = bubbleColDx[n] = -bubbleColDx[n];
                        }
                        if (dx > 0) {
                            bubbleColDx[n]--;
                        }
                        else {
                            bubbleColDx[n]++;
                        }
                    }
                    final int floorRange = maxY - minY;
                    // A rising piece near the top 10 pixels either reaches the surface and stops
                    // at a y of 1 to 3 (still non-zero, so not eaten), stops early with a chance
                    // of about 1 in y, or keeps rising.
                    if (dy < 0 && y + dy < 2560) {
                        if (y + dy < 1) {
                            bubbleColDy[n] = 0;
                            bubbleColY[n] = 1 + (random.nextInt() & 0x7fffffff) % 3;
                        }
                        else if (random.nextInt() % y == 0) {
                            bubbleColDy[n] = 0;
                        }
                        else {
                            bubbleColY[n] += dy;
                        }
                    }
                    else if (y + dy > maxY << 8) {
                        bubbleColDy[n] = 0;
                        bubbleColY[n] = minY + (random.nextInt() & 0x7fffffff) % floorRange << 8;
                    }
                    else if (y > minY << 8 && random.nextInt() % (maxY - (y >> 8) << 2) == 0) {
                        bubbleColDy[n] = 0;
                    }
                    else {
                        bubbleColY[n] += dy;
                    }
                }
            }
        }
        // Kind 1 pieces move the same way but never rise, so they have no surface case.
        if (airBubbleLiveCount != 0) {
            int head = airBubbleColEnd - 8;
            int n = airBubbleColEnd;
            while (--n >= 0) {
                final int y = airBubbleColY[n];
                final int dy = airBubbleColDy[n];
                int dx = airBubbleColDx[n];
                if (n == head) {
                    if (y < minY << 8) {
                        airBubbleColY[n] += 20;
                    }
                    if (n > 0) {
                        head = n - 8;
                        if (airBubbleColLive[head >> 3] == 0) {
                            head -= 8;
                            n -= 8;
                        }
                    }
                    continue;
                }
                if (y != 0 && dy != 0 && y < maxY << 8) {
                    if (dx != 0) {
                        final int newX = airBubbleColX[n] + airBubbleColDx[n];
                        airBubbleColX[n] = newX;
                        if (newX <= 0 || newX >= worldWidth << 8) {
                            if (dx > 0) {
                                airBubbleColX[n] = worldWidth - 1 << 8;
                            }
                            else {
                                airBubbleColX[n] = 256;
                            }
                            dx = airBubbleColDx[n] = -airBubbleColDx[n];
                        }
                        if (dx > 0) {
                            airBubbleColDx[n]--;
                        }
                        else {
                            airBubbleColDx[n]++;
                        }
                    }
                    final int floorRange = maxY - minY;
                    if (y + dy > maxY << 8) {
                        airBubbleColDy[n] = 0;
                        airBubbleColY[n] = minY + (random.nextInt() & 0x7fffffff) % floorRange << 8;
                    }
                    else if (y > minY << 8 && random.nextInt() % (maxY - (y >> 8) << 2) == 0) {
                        airBubbleColDy[n] = 0;
                    }
                    else {
                        airBubbleColY[n] += dy;
                    }
                }
            }
        }
        // Fish loop over the used slot range. Free slots are skipped, while dead fish with
        // aliveState 0 still run their floating mode.
        if (fishCount > 0) {
            fishIndex = firstFishIndex;
            while (fishIndex <= lastFishIndex) {
                if (fishes[fishIndex].aliveState >= 0) {
                    final Fish fish = fishes[fishIndex];
                    currentSprite = fish.sprite;
                    currentSpecies = fish.species;
                    if (fish.aliveState > 0) {
                        // Once a second a live fish ages, pays energy and grows hungrier.
                        if (secondTick) {
                            fish.age++;
                            // An age of 100 days (8640000 seconds) unlocks an achievement once.
                            if (fish.age / 86400 >= 100 && !Achievements.isUnlocked(4)) {
                                FishGame.addMessage((byte) 7, Game.sprites[215]);
                                Achievements.setUnlocked(4, true);
                            }
                            // The cost grows with speed: 10 plus the sum of absolute velocities >>
                            // 10, so velX 2048 and velY 1024 cost 13 a second. seekingTicks, which
                            // limits a chase, drops by the same cost.
                            final int cost = 10 + (absValue(fish.velX) + absValue(fish.velY) >> 10);
                            // A resting fish (mode 4) pays nothing and regains 100 a second
                            // instead, and returns to swimming once its energy is full.
                            if (fish.mode != 4) {
                                fish.energy -= cost;
                                if (fish.seekingTicks > 0) {
                                    fish.seekingTicks -= cost;
                                }
                            }
                            else if ((fish.energy += 100) >= 524288) {
                                fish.mode = 0;
                                fish.lastMoveX = lastTime;
                                fish.lastMoveY = lastTime;
                            }
                            // Poor water drains (524288 - waterQuality) >> 16 more, which is 0 to
                            // 8 a second; a waterQuality of 262144 costs 4.
                            fish.energy -= 524288 - waterQuality >> 16;
                            // Past oldAge, each second drains as much as the number of seconds
                            // past it, so decline speeds up.
                            if (fish.age > fishes[fishIndex].oldAge) {
                                fish.energy -= fish.age - fish.oldAge;
                            }
                            if (fish.energy < 0) {
                                fish.energy = 0;
                            }
                            fish.fullness--;
                        }
                        // aliveState tracks the weaker of energy and fullness each call. At 0 the
                        // fish dies: it enters mode 5, aliveState 0 keeps its slot occupied, and a
                        // death message carries its name.
                        fishLife = fish.aliveState = minValue(fish.energy, fish.fullness);
                        if (fishLife <= 0) {
                            fish.mode = 5;
                            fish.aliveState = 0;
                            final Cell message = new Cell(Game.sprites[214].frameIds);
                            message.append(new Cell(": "));
                            message.append(fish.cell);
                            FishGame.addMessage((byte) 3, message);
                        }
                    }
                    // Modes: 0 swims, 1 is a pause that ends after 5 s, 4 rests, and 5 is dead and
                    // floating up.
                    switch (fish.mode) {
                        case 0: {
                            // A step is taken, and the timer reset, only when the step is
                            // non-zero, so slow fish accumulate elapsed time instead of losing it.
                            // For example, velX 256 over 16 ms moves 4 units.
                            final int elapsedX = (int) (lastTime - fish.lastMoveX);
                            final int stepX;
                            if ((stepX = fish.velX * elapsedX >> 10) != 0) {
                                fish.lastMoveX = lastTime;
                                fish.x += stepX;
                                fish.drawX += stepX;
                            }
                            final int elapsedY = (int) (lastTime - fish.lastMoveY);
                            final int stepY;
                            if ((stepY = fish.velY * elapsedY >> 10) != 0) {
                                fish.lastMoveY = lastTime;
                                fish.y += stepY;
                                fish.drawY += stepY;
                            }
                            // Side walls act on drawX only while no turn is running. The velocity
                            // flips, the fish is pushed back inside, and a wall turn (bit 0x100)
                            // starts: toward facing 0 after the left wall and facing 2 (0x20)
                            // after the right.
                            if (fish.turnState == 0 && (fish.drawX < 0 || fish.drawX > worldWidth << 8)) {
                                fish.velX = -fish.velX;
                                if (fish.drawX < 0) {
                                    fish.x += -fish.drawX;
                                    fish.drawX += -fish.drawX;
                                    fish.turnState = 0x100 | turnTicks;
                                }
                                else {
                                    fish.x -= fish.drawX - (worldWidth << 8);
                                    fish.drawX -= fish.drawX - (worldWidth << 8);
                                    fish.turnState = 0x120 | turnTicks;
                                }
                            }
                            // The top and bottom bounce between 0 and worldHeight-5 pixels without
                            // any turn.
                            if (fish.drawY < 0 || fish.drawY > worldHeight - 5 << 8) {
                                fish.velY = -fish.velY;
                                if (fish.drawY < 0) {
                                    fish.y += -fish.drawY;
                                    fish.drawY += -fish.drawY;
                                }
                                else {
                                    fish.y -= fish.drawY - (worldHeight - 5 << 8);
                                    fish.drawY -= fish.drawY - (worldHeight - 5 << 8);
                                }
                            }
                            // Resolve the current target into targetX and targetY from the packed
                            // action.
                            final int action = fish.action;
                            targetIndex = action >> 16;
                            targetType = action & 0xf;
                            int keepDistance = 0;
                            // For a food target the slot is looked up in kind 0 first, then kind
                            // 1. If both are eaten, the fish targets its own position and so
                            // arrives at once.
                            if (targetType == 3) {
                                if (bubbleColY[targetIndex] != 0) {
                                    targetX = bubbleColX[targetIndex];
                                    targetY = bubbleColY[targetIndex];
                                }
                                else if (airBubbleColY[targetIndex] != 0) {
                                    targetX = airBubbleColX[targetIndex];
                                    targetY = airBubbleColY[targetIndex];
                                }
                                else {
                                    targetX = fish.drawX;
                                    targetY = fish.drawY;
                                }
                            }
                            else if (targetType == 5) {
                                // A keep-apart target is the other fish's position, with a 100
                                // pixel gap when that fish is chasing (type 2) and 50 otherwise.
                                targetX = fishes[targetIndex].x;
                                targetY = fishes[targetIndex].y;
                                if ((fishes[targetIndex].action & 0xf) == 2) {
                                    keepDistance = 100;
                                }
                                else {
                                    keepDistance = 50;
                                }
                            }
                            else if (targetType == 2) {
                                // A chase lasts while seekingTicks is positive. After that it
                                // becomes a wander, and the fish counts as arrived.
                                if (fish.seekingTicks > 0) {
                                    targetX = fishes[targetIndex].x;
                                    targetY = fishes[targetIndex].y;
                                }
                                else {
                                    targetX = fish.drawX;
                                    targetY = fish.drawY;
                                    targetType = 0;
                                }
                            }
                            else {
                                // Types 0, 1 and 4 aim at the fish's home point.
                                targetX = fish.homeX;
                                targetY = fish.homeY;
                            }
                            // For type 5, arrival means the pair is farther apart than
                            // keepDistance on either axis. For every other type it means within 4
                            // pixels (1024) of the target on both axes.
                            final boolean reached = targetType == 5
                                    && maxValue(absValue(fish.x - targetX), absValue(fish.y - targetY)) > keepDistance << 8
                                    || targetType != 5 && absValue(targetX - fish.drawX) <= 1024
                                            && absValue(targetY - fish.drawY) <= 1024;
                            if (reached) {
                                // Eating a piece clears it and decrements its column, shrinks
                                // bubbleColEnd when the last column empties, and adds 4096
                                // fullness.
                                if (targetType == 3 && bubbleColY[targetIndex] != 0) {
                                    bubbleColY[targetIndex] = 0;
                                    final int column = targetIndex >> 3;
                                    if (--bubbleColLive[column] == 0 && column + 1 << 3 == bubbleColEnd) {
                                        bubbleColEnd -= 8;
                                    }
                                    bubbleLiveCount--;
                                    fish.fullness += 4096;
                                }
                                else if (targetType == 3 && airBubbleColY[targetIndex] != 0) {
                                    airBubbleColY[targetIndex] = 0;
                                    final int column = targetIndex >> 3;
                                    if (--airBubbleColLive[column] == 0 && column + 1 << 3 == airBubbleColEnd) {
                                        airBubbleColEnd -= 8;
                                    }
                                    airBubbleLiveCount--;
                                    fish.fullness += 4096;
                                }
                                else if (targetType == 2) {
                                    // Catching the chased fish costs the attacker 4096 energy and
                                    // shoves the victim vertically by a quarter of the attacker's
                                    // vertical speed.
                                    fish.energy -= 4096;
                                    fishes[targetIndex].velY += fish.velY >> 2;
                                }
                                else if (targetType == 4) {
                                    // Arriving at a rest target starts resting and leaves the
                                    // switch, skipping steering and animation this call.
                                    fish.mode = 4;
                                    break;
                                }
                                // Hunger has hysteresis: seeking starts below 430080 fullness and
                                // ends only when the fish is at least that full and no food is
                                // left in the tank.
                                if (!fish.seekingFood && fish.fullness < 430080) {
                                    fish.seekingFood = true;
                                }
                                else if (bubbleLiveCount == 0 && airBubbleLiveCount == 0 && fish.fullness >= 430080) {
                                    fish.seekingFood = false;
                                }
                                // Wander when there is no food, the fish is not seeking, or it is
                                // full.
                                if (bubbleLiveCount == 0 && airBubbleLiveCount == 0 || !fish.seekingFood
                                        || fish.fullness >= 524288) {
                                    // Lower sunlight sends fish to the top more often. Three
                                    // chances, about 1 in 2, 1 in 3 and 1 in 5, are tried in
                                    // order, and each applies only while sunlight is under 131072,
                                    // 262144 or 393216 respectively.
                                    if (sunlight < 131072 && random.nextInt() % 2 != 0
                                            || sunlight < 262144 && random.nextInt() % 3 == 0
                                            || sunlight < 393216 && random.nextInt() % 5 == 0) {
                                        // A surface trip sets the home to a random x at y 0, with
                                        // type 1.
                                        targetX = fish.homeX = fish.spawnMinX
                                                + (random.nextInt() & 0x7fffffff) % fish.spawnRangeX << 8;
                                        fish.homeY = 0;
                                        targetY = 0;
                                        fish.action = 1;
                                        targetType = 1;
                                    }
                                    else {
                                        // Otherwise pick a new random home in the wander area. A
                                        // fish below a third of full energy (174762) will rest
                                        // when it gets there.
                                        targetX = fish.homeX = fish.spawnMinX
                                                + (random.nextInt() & 0x7fffffff) % fish.spawnRangeX << 8;
                                        targetY = fish.homeY = fish.spawnMinY
                                                + (random.nextInt() & 0x7fffffff) % fish.spawnRangeY << 8;
                                        if (fish.energy < 174762) {
                                            fish.action = 4;
                                            targetType = 4;
                                        }
                                        else {
                                            fish.action = 0;
                                            targetType = 0;
                                        }
                                    }
                                }
                                else {
                                    // Seek food: find the live kind 0 column whose head is nearest
                                    // by the larger axis distance, then aim at a random piece 1 to
                                    // 7 of it. If that piece is gone, scan forward to the next
                                    // uneaten slot.
                                    if (bubbleLiveCount != 0) {
                                        int nearest = 0;
                                        int nearestDistance = 0;
                                        int column = bubbleColEnd;
                                        while ((column -= 8) >= 0) {
                                            final int distance = maxValue(absValue(bubbleColX[column] - fish.drawX),
                                                    absValue(bubbleColY[column] - fish.drawY));
                                            if (bubbleColLive[column >> 3] != 0
                                                    && (distance < nearestDistance || nearestDistance == 0)) {
                                                nearestDistance = distance;
                                                nearest = column;
                                            }
                                        }
                                        targetIndex = nearest + (random.nextInt() & 0x7fffffff) % 7 + 1;
                                        if (bubbleColY[targetIndex] == 0) {
                                            targetIndex = nearest;
                                            while (bubbleColY[++targetIndex] == 0) {}
                                        }
                                        fish.action = targetIndex << 16 | 3;
                                        targetX = bubbleColX[targetIndex];
                                        targetY = bubbleColY[targetIndex];
                                        targetType = 3;
                                    }
                                    // Kind 1 food is searched the same way afterwards and, when
                                    // present, replaces the kind 0 choice.
                                    if (airBubbleLiveCount != 0) {
                                        int nearest = 0;
                                        int nearestDistance = 0;
                                        int column = airBubbleColEnd;
                                        while ((column -= 8) >= 0) {
                                            final int distance = maxValue(absValue(airBubbleColX[column] - fish.drawX),
                                                    absValue(airBubbleColY[column] - fish.drawY));
                                            if (airBubbleColLive[column >> 3] != 0
                                                    && (distance < nearestDistance || nearestDistance == 0)) {
                                                nearestDistance = distance;
                                                nearest = column;
                                            }
                                        }
                                        targetIndex = nearest + (random.nextInt() & 0x7fffffff) % 7 + 1;
                                        if (airBubbleColY[targetIndex] == 0) {
                                            targetIndex = nearest;
                                            while (airBubbleColY[++targetIndex] == 0) {}
                                        }
                                        fish.action = targetIndex << 16 | 3;
                                        targetX = airBubbleColX[targetIndex];
                                        targetY = airBubbleColY[targetIndex];
                                        targetType = 3;
                                    }
                                }
                            }
                            // Set the scratch flags that updateFishAi reads, then let it steer. It
                            // may change the velocities, the action and the desired values.
                            fishFacingPrey = false;
                            fishAboveHalf = fish.drawY > maxY << 8;
                            fishBelowLine = fish.drawY < 2560;
                            desiredVx = fish.velX;
                            desiredVy = fish.velY;
                            updateFishAi();
                            // While turning, the turn advances one tick per 75 ms, or 50 ms when
                            // chasing, and the rest of this fish's swimming logic is skipped.
                            if (fish.turnState != 0) {
                                boolean slowTurn = false;
                                // Species listed in GameConstants.stageIds turn slowly: they use
                                // the other animation and flip their facing only at the end.
                                int n = GameConstants.stageIds.length;
                                while (--n >= 0) {
                                    if (fish.species == GameConstants.stageIds[n]) {
                                        slowTurn = true;
                                        break;
                                    }
                                }
                                if (fish.chasing && tick50B || tick75) {
                                    // The low four bits count down. For example, turnState 0x2B
                                    // runs ticks 10 to 0, and a normal species takes facing 2 at
                                    // tick 5; the mirrored drawX keeps the body in place.
                                    final byte ticksLeft = (byte) (--fish.turnState & 0xf);
                                    if (!slowTurn && ticksLeft <= turnTicks >> 1 || slowTurn && ticksLeft == 0) {
                                        if ((fish.turnState >> 4 & 0xf) == 0) {
                                            currentSprite.facing = 0;
                                            fish.drawX = fish.x + (LevelData.offsetsB[currentSpecies] - fish.sprite.offsetX << 8);
                                        }
                                        else {
                                            currentSprite.facing = 2;
                                            fish.drawX = fish.x - (LevelData.offsetsB[currentSpecies] - fish.sprite.offsetX << 8);
                                        }
                                    }
                                    // Turn done: the level animation and anchor are restored. A
                                    // turn not caused by a wall, and not during a keep-apart, also
                                    // stops the fish so that steering restarts from rest.
                                    if (ticksLeft == 0) {
                                        currentSprite.setAnimation(swimFrames);
                                        fish.drawY = fish.y + (LevelData.valuesF[currentSpecies] - fish.sprite.offsetY << 8);
                                        if (fish.turnState >> 8 == 0 && targetType != 5) {
                                            fish.velX = 0;
                                            fish.velY = 0;
                                        }
                                        fish.turnState = 0;
                                        break;
                                    }
                                    // The first tick of a turn starts the turn animation.
                                    if (ticksLeft == turnTicks - 1) {
                                        currentSprite.setAnimation(slowTurn ? turnLeftFrames : turnRightFrames);
                                        break;
                                    }
                                    currentSprite.nextFrame();
                                }
                                break;
                            }
                            // A fish not locked onto a target ahead starts a turn when its desired
                            // horizontal direction disagrees with its facing: facing 0 goes with
                            // moving right, facing 2 (0x20) with moving left.
                            if (!fishFacingPrey) {
                                if (desiredVx > 0 && currentSprite.facing != 0) {
                                    fish.turnState = turnTicks;
                                }
                                else if (desiredVx < 0 && currentSprite.facing != 2) {
                                    fish.turnState = 0x20 | turnTicks;
                                }
                            }
                            // Keep-apart fish near the bottom or the top are pushed back toward
                            // the middle by energy >> 6.
                            if (targetType == 5) {
                                if (fishAboveHalf) {
                                    fish.velY -= fish.energy >> 6;
                                }
                                else if (fishBelowLine) {
                                    fish.velY += fish.energy >> 6;
                                }
                            }
                            // In the middle band, or while keeping apart, the tilt is reconsidered
                            // every 500 ms (300 when chasing). Vertical-dominant motion tilts by
                            // the sign of velY, and horizontal motion returns the fish to level.
                            if (!fishAboveHalf && !fishBelowLine || targetType == 5) {
                                if (fish.chasing && tick300 || tick500) {
                                    final int velX = fish.velX;
                                    final int velY = fish.velY;
                                    if (absValue(velY) >= absValue(velX)) {
                                        if (currentSprite.animation == swimFrames) {
                                            if (velY > 0) {
                                                currentSprite.setAnimation(swimLeftFrames);
                                                fish.drawY = fish.y + (LevelData.valuesH[currentSpecies] - fish.sprite.offsetY << 8);
                                            }
                                            else {
                                                currentSprite.setAnimation(swimRightFrames);
                                                fish.drawY = fish.y + (LevelData.valuesG[currentSpecies] - fish.sprite.offsetY << 8);
                                            }
                                        }
                                        else if (velY > 0 && currentSprite.animation == swimRightFrames
                                                || velY < 0 && currentSprite.animation == swimLeftFrames) {
                                            currentSprite.setAnimation(swimFrames);
                                            fish.drawY = fish.y + (LevelData.valuesF[currentSpecies] - fish.sprite.offsetY << 8);
                                        }
                                    }
                                    else if (currentSprite.animation != swimFrames) {
                                        currentSprite.setAnimation(swimFrames);
                                        fish.drawY = fish.y + (LevelData.valuesF[currentSpecies] - fish.sprite.offsetY << 8);
                                    }
                                }
                            }
                            else if (fishAboveHalf) {
                                // Near the bottom, arriving at food or a surface target kicks the
                                // fish up at 10 to 14 pixels in fixed point, and it swims tilted.
                                if (reached && (targetType == 3 || targetType == 1)) {
                                    fish.velY = -10 - (random.nextInt() & 0x7fffffff) % 5 << 8;
                                }
                                if (currentSprite.animation != swimLeftFrames) {
                                    currentSprite.setAnimation(swimLeftFrames);
                                    fish.drawY = fish.y + (LevelData.valuesH[currentSpecies] - fish.sprite.offsetY << 8);
                                }
                            }
                            else {
                                // Near the top the kick is downward, at 6 to 10 pixels.
                                if (reached && (targetType == 3 || targetType == 1)) {
                                    fish.velY = 10 - (random.nextInt() & 0x7fffffff) % 5 << 8;
                                }
                                if (currentSprite.animation != swimRightFrames) {
                                    currentSprite.setAnimation(swimRightFrames);
                                    fish.drawY = fish.y + (LevelData.valuesG[currentSpecies] - fish.sprite.offsetY << 8);
                                }
                            }
                            // Swim frames advance every 70 ms, or every 50 ms while chasing.
                            if (fish.chasing && tick50A || tick70) {
                                currentSprite.nextFrame();
                            }
                            break;
                        }
                        case 1: {
                            // Pause mode returns to plain swimming with no action after 5 seconds,
                            // measured from lastMoveX.
                            if (lastTime - fish.lastMoveX > 5000L) {
                                fish.lastMoveX = fish.lastMoveY = lastTime;
                                fish.mode = 0;
                                fish.action = 0;
                                break;
                            }
                            if (tick70) {
                                currentSprite.nextFrame();
                            }
                            break;
                        }
                        case 4: {
                            // A resting fish drifts vertically by up to 159 fixed-point units a
                            // second, shows the level cycle, and animates slowly, every 280 ms.
                            if (secondTick) {
                                fish.y += random.nextInt() % 160;
                            }
                            if (currentSprite.animation != swimFrames) {
                                currentSprite.setAnimation(swimFrames);
                                fish.drawY = fish.y + (LevelData.valuesF[currentSpecies] - fish.sprite.offsetY << 8);
                            }
                            if (tick280) {
                                currentSprite.nextFrame();
                            }
                            break;
                        }
                        case 5: {
                            // A dead fish takes separate calls to set up: first the level
                            // animation, then facing 1 with an upward speed of 2 to 4 pixels. It
                            // then rises until y reaches 0 and is freed by removeFish.
                            if (currentSprite.animation != swimFrames) {
                                currentSprite.setAnimation(swimFrames);
                                fish.drawY = fish.y + (LevelData.valuesF[currentSpecies] - fish.sprite.offsetY << 8);
                                break;
                            }
                            if (currentSprite.facing != 1) {
                                currentSprite.facing = 1;
                                fish.velY = -2 - (random.nextInt() & 0x7fffffff) % 3 << 8;
                                break;
                            }
                            if (fish.y > 0) {
                                final int elapsed = (int) (lastTime - fish.lastMoveY);
                                final int step;
                                if ((step = fish.velY * elapsed >> 10) != 0) {
                                    fish.lastMoveY = lastTime;
                                    fish.y += step;
                                }
                                break;
                            }
                            removeFish(fishIndex);
                            break;
                        }
                        default:
                            break;
                    }
                }
                fishIndex++;
            }
        }
        // An idle, ready sprites[3] eats every kind 1 piece within 6 pixels of kidX and 2 pixels
        // of lowerY in this call and plays the eat animation. The columns and airBubbleColEnd are
        // updated as when a fish eats.
        if (airBubbleLiveCount != 0 && kidFoodReady && kidX == kidTargetX) {
            int n = airBubbleColEnd;
            while (--n >= 0) {
                if (airBubbleColY[n] != 0 && absValue((airBubbleColX[n] >> 8) - kidX) < 7
                        && absValue((airBubbleColY[n] >> 8) - lowerY) < 3) {
                    sprites[3].setAnimation(kidEatAnim);
                    kidFoodReady = false;
                    airBubbleColY[n] = 0;
                    if (--airBubbleColLive[n >> 3] == 0 && (n >> 3) + 1 << 3 == airBubbleColEnd) {
                        airBubbleColEnd -= 8;
                    }
                    airBubbleLiveCount--;
                }
            }
        }
        // Kid event: at most once per 14 days (1209600000 ms) of frame time, in state 12 with
        // FishGame.gameState 1. Species are tried from the highest index down, and the first with
        // fishEaten above 1 that wins a 1 in speciesCount chance opens state 42; if none wins, the
        // time is not stamped and the check repeats next call.
        if (Game.state == 12 && FishGame.gameState == 1 && Midlet.frameStart - lastKidEventTime >= 1209600000L) {
            int species = Config.speciesCount;
            while (--species >= 0) {
                if (fishEaten[species] > 1 && random.nextInt() % Config.speciesCount == 0) {
                    lastKidEventTime = Midlet.frameStart;
                    kidIndex = (byte) species;
                    FishGame.detailView.setText("kid");
                    KeyInput.clearLastKey();
                    FishGame.setState((byte) 42);
                    break;
                }
            }
        }
    }

    /**
     * Steering for the fish at fishIndex, using the scratch target set by update. It does nothing
     * during a keep-apart. When the fish is not turning it first handles the net, the two bumping
     * creatures and the nearest neighbour; otherwise it eases velocity toward the target.
     */
    private static void updateFishAi() {
        if (targetType != 5) {
            boolean found = false;
            int nearestDistance = 0;
            int nearestDx = 0;
            int nearestDy = 0;
            int other = -1;
            final Fish fish = fishes[fishIndex];
            if (fish.turnState == 0) {
                final int x = fish.x;
                final int y = fish.y;
                // A fish within 96 pixels horizontally of the lowered net (tip below 20) flees.
                // The chasing flag it sets blocks repeated triggers.
                if (feedingMode && !fish.chasing && absValue((x >> 8) - viewport.getCameraX() - cameraX) < 96 && feedCursorY > 20) {
                    // Flee from the net towards the far wall.
                    final boolean fleeRight = x >> 8 > viewport.getCameraX() + cameraX;
                    // The home becomes the far wall at the fish's own height, and the flight speed
                    // is energy >> 4, horizontal only.
                    fish.homeX = (fleeRight ? maxX - 2 : (int) minX) << 8;
                    fish.homeY = fish.y;
                    fish.velX = fish.energy >> 4;
                    if (!fleeRight) {
                        fish.velX = -fish.velX;
                    }
                    fish.velY = 0;
                    fish.mode = 0;
                    fish.lastMoveX = lastTime;
                    fish.lastMoveY = lastTime;
                    fish.action = 0;
                    fish.chasing = true;
                    return;
                }
                // An idle, ready sprites[3] bumps a fish within 30 pixels across and 60 pixels of
                // its row. It plays a bump animation and launches the fish diagonally up at base
                // to 2 * base - 1, with base = energy >> 6, as a type 1 action.
                if (spriteActive[3] && kidFoodReady && kidX == kidTargetX) {
                    if (absValue((x >> 8) - kidX) < 30 && absValue((y >> 8) - lowerY) < 60) {
                        sprites[3].setAnimation(random.nextInt() % 2 == 0 ? kidAnimA : kidAnimB);
                        kidFoodReady = false;
                        final int base = fish.energy >> 6;
                        final int speed = base + (base > 0 ? (random.nextInt() & 0x7fffffff) % base : 0);
                        int vx = speed;
                        final int vy = -speed;
                        if (random.nextInt() % 2 == 0) {
                            vx = -vx;
                        }
                        fish.velX = vx;
                        fish.velY = vy;
                        fish.action = 1;
                        fish.chasing = true;
                        return;
                    }
                }
                else if (spriteActive[4] && starfishFoodReady && snailTargetX == snailTargetY
                        && absValue((x >> 8) - snailTargetX) < 30 && absValue((y >> 8) - upperY) < 60) {
                    // sprites[4] is tested only when the outer condition for sprites[3] is false,
                    // and it works the same way around upperY.
                    sprites[4].setAnimation(random.nextInt() % 2 == 0 ? kidAnimA : kidAnimB);
                    starfishFoodReady = false;
                    final int base = fish.energy >> 6;
                    final int speed = base + (base > 0 ? (random.nextInt() & 0x7fffffff) % base : 0);
                    int vx = speed;
                    final int vy = -speed;
                    if (random.nextInt() % 2 == 0) {
                        vx = -vx;
                    }
                    fish.velX = vx;
                    fish.velY = vy;
                    fish.action = 1;
                    fish.chasing = true;
                    return;
                }
                // Find the nearest other live fish within 20 pixels (5120) on both axes, ignoring
                // the fish being chased and fish already keeping apart. nearestDx and nearestDy
                // point from that fish to this one.
                if (fishCount > 0) {
                    for (int n = firstFishIndex; n <= lastFishIndex; ++n) {
                        if (fishIndex != n && fishes[n].aliveState > 0 && (targetType != 2 || targetIndex != n)
                                && (fishes[n].action & 0xf) != 5) {
                            final int dx = x - fishes[n].x;
                            final int dy = y - fishes[n].y;
                            final int distance;
                            if ((distance = maxValue(absValue(dx), absValue(dy))) <= 5120
                                    && (distance < nearestDistance || nearestDistance == 0)) {
                                nearestDistance = distance;
                                nearestDx = dx;
                                nearestDy = dy;
                                found = true;
                                other = n;
                            }
                        }
                    }
                }
            }
            if (found) {
                // Strength is aliveState shifted left by the species' territorial flag, minus
                // (youngAge - age) >> 16 while the fish is still young.
                final int ownPower = fishLife << GameConstants.territorialFlags[currentSpecies];
                final int ownStrength = fish.age > fish.youngAge ? ownPower
                        : ownPower - (fish.youngAge - fish.age >> 16);
                final int otherPower = fishes[other].aliveState << GameConstants.territorialFlags[fishes[other].species];
                final int otherStrength = fishes[other].age > fishes[other].youngAge ? otherPower
                        : otherPower - (fishes[other].youngAge - fishes[other].age >> 16);
                int attacker = -1;
                int victim = -1;
                boolean pushOther = false;
                boolean pushSelf = false;
                final int otherAction = fishes[other].action & 0xf;
                final boolean otherAwake = otherAction != 4;
                // A lead of more than 5 makes the stronger side push the weaker, and attack if it
                // is after food or wins a 1 in 9 chance. A neighbour whose action is type 4 never
                // attacks, and near-equal awake fish only rarely push one or both.
                if (ownStrength - otherStrength > 5) {
                    if (targetType == 3 || random.nextInt() % 9 == 0) {
                        attacker = fishIndex;
                        victim = other;
                    }
                    pushOther = true;
                }
                else if (otherStrength - ownStrength > 5) {
                    if (otherAwake && (otherAction == 3 || random.nextInt() % 9 == 0)) {
                        attacker = other;
                        victim = fishIndex;
                    }
                    pushSelf = true;
                }
                else if (otherAwake) {
                    if (random.nextInt() % 9 == 0) {
                        pushOther = true;
                        pushSelf = true;
                    }
                    else if (random.nextInt() % 5 == 0) {
                        if (ownStrength > otherStrength) {
                            pushOther = true;
                        }
                        else {
                            pushSelf = true;
                        }
                    }
                }
                // The attacker chases for 25 to 49 units of seekingTicks, and a resting victim
                // wakes up.
                if (attacker >= 0) {
                    fishes[attacker].action = victim << 16 | 2;
                    fishes[attacker].seekingTicks = 25 + (random.nextInt() & 0x7fffffff) % 25;
                    if (fishes[victim].mode == 4) {
                        fishes[victim].mode = 0;
                        fishes[victim].lastMoveX = lastTime;
                        fishes[victim].lastMoveY = lastTime;
                    }
                }
                // With no push, or at zero distance, both fish become a keep-apart pair. If their
                // velocities differ by under 10 pixels, the difference is added to this fish and
                // taken from the other; when the velocities are equal, a random 1280 to 2559 on
                // each axis is used instead.
                if (nearestDistance == 0 || !pushOther && !pushSelf) {
                    if (otherAwake) {
                        fish.action = other << 16 | 5;
                        fishes[other].action = fishIndex << 16 | 5;
                        int dvx = fish.velX - fishes[other].velX;
                        int dvy = fish.velY - fishes[other].velY;
                        final int relative;
                        if ((relative = maxValue(absValue(dvx), absValue(dvy))) < 2560) {
                            if (relative == 0) {
                                dvx = 1280 + (random.nextInt() & 0x7fffffff) % 1280;
                                dvy = 1280 + (random.nextInt() & 0x7fffffff) % 1280;
                            }
                            desiredVx = fish.velX += dvx;
                            desiredVy = fish.velY += dvy;
                            fishes[other].velX -= dvx;
                            fishes[other].velY -= dvy;
                        }
                    }
                    return;
                }
                // The fish moves along the line to its neighbour at base to 2 * base - 1, with
                // each axis sign randomised. If the vertical part is larger the parts swap so
                // horizontal dominates: vx 30, vy -50 becomes vx 50, vy 30.
                if (pushSelf) {
                    final int base = fish.energy >> 6;
                    final int speed = base + (base > 0 ? (random.nextInt() & 0x7fffffff) % base : 0);
                    int vx = speed * nearestDx / nearestDistance;
                    int vy = speed * nearestDy / nearestDistance;
                    if ((random.nextInt() & 1) == 0) {
                        vx = -vx;
                    }
                    if ((random.nextInt() & 1) == 0) {
                        vy = -vy;
                    }
                    final int absVy;
                    if ((absVy = absValue(vy)) > absValue(vx)) {
                        final int oldVx = vx;
                        if (vx > 0) {
                            vx = absVy;
                        }
                        else {
                            vx = -absVy;
                        }
                        vy = oldVx;
                    }
                    fish.velX = vx;
                    desiredVx = vx;
                    fish.velY = vy;
                    desiredVy = vy;
                    fish.action = other << 16 | 5;
                    fish.chasing = true;
                }
                // Moves the neighbour away from this fish. A resting neighbour is pushed at energy
                // >> 5 with no randomness.
                if (pushOther) {
                    int speed;
                    if (otherAwake) {
                        final int base = fishes[other].energy >> 6;
                        speed = base + (base > 0 ? (random.nextInt() & 0x7fffffff) % base : 0);
                    }
                    else {
                        speed = fishes[other].energy >> 5;
                    }
                    int vx = -speed * nearestDx / nearestDistance;
                    int vy = -speed * nearestDy / nearestDistance;
                    if ((random.nextInt() & 1) == 0) {
                        vx = -vx;
                    }
                    if ((random.nextInt() & 1) == 0) {
                        vy = -vy;
                    }
                    final int absVy;
                    if ((absVy = absValue(vy)) > absValue(vx)) {
                        final int oldVx = vx;
                        if (vx > 0) {
                            vx = absVy;
                        }
                        else {
                            vx = -absVy;
                        }
                        vy = oldVx;
                    }
                    fishes[other].velX = vx;
                    fishes[other].velY = vy;
                    fishes[other].action = fishIndex << 16 | 5;
                    fishes[other].chasing = true;
                }
            }
            else {
                // No neighbour to handle: steer toward the target.
                final int dx = targetX - fish.drawX;
                final int dy = targetY - fish.drawY;
                final int distance;
                if ((distance = maxValue(absValue(dx), absValue(dy))) != 0) {
                    final int spriteWidth = currentSprite.width << 8;
                    // The target counts as ahead when it lies on the facing side within the sprite
                    // width plus 20 pixels horizontally.
                    fishFacingPrey = (currentSprite.facing != 0
                            || targetX <= fish.drawX && targetX >= fish.drawX - spriteWidth - 5120)
                            && (currentSprite.facing == 0
                                    || targetX >= fish.drawX && targetX <= fish.drawX + spriteWidth + 5120);
                    int speed;
                    int damping;
                    // Chasing uses energy >> 4, food in the middle band energy >> 5, and
                    // everything else energy >> 6. damping sets how quickly velocity eases toward
                    // the goal.
                    if (targetType == 2) {
                        speed = fish.energy >> 4;
                        damping = 5;
                        fish.chasing = true;
                    }
                    else if (targetType == 3) {
                        if (!fishAboveHalf && !fishBelowLine) {
                            speed = fish.energy >> 5;
                            fish.chasing = true;
                        }
                        else {
                            speed = fish.energy >> 6;
                            fish.chasing = false;
                        }
                        damping = 5;
                    }
                    else {
                        speed = fish.energy >> 6;
                        damping = 6;
                        fish.chasing = false;
                    }
                    // Scaling by the larger axis distance makes the larger component equal to
                    // speed: energy 262144, dx 10240 and dy -5120 give 4096 and -2048. A fish
                    // whose target is ahead keeps full speed along its facing.
                    if (fishFacingPrey) {
                        desiredVx = currentSprite.facing == 0 ? speed : -speed;
                    }
                    else {
                        desiredVx = speed * dx / distance;
                    }
                    desiredVy = speed * dy / distance;
                    final int deltaVx = desiredVx - fish.velX;
                    final int deltaVy = desiredVy - fish.velY;
                    // A large change (over 1280) eases by 1/32 or 1/64 of the gap per call, except
                    // during a wall turn; small changes snap at once.
                    if (maxValue(absValue(deltaVx), absValue(deltaVy)) > 1280 && fish.turnState >> 8 == 0) {
                        if (!fishFacingPrey) {
                            fish.velX += deltaVx >> damping;
                        }
                        else {
                            fish.velX = desiredVx;
                        }
                        fish.velY += deltaVy >> damping;
                        return;
                    }
                    fish.velX = desiredVx;
                    fish.velY = desiredVy;
                }
            }
        }
    }

    /**
     * Draws the world back to front and also advances the walkers, sprites[1] and the net; the
     * net's dirt pickup happens here. update must have run first so that lastTime is current.
     */
    public final void paint(final Graphics graphics) {
        viewport.render(graphics);
        if (!started) {
            return;
        }
        cameraLeft = viewport.getCameraX();
        cameraTop = viewport.getCameraY();
        // Box cursor while dropping food. The 2 pixel shake ends 133 ms after the last drop.
        if (levelRunning) {
            FishGame.boxSprite.setVariant(currentFeedKind);
            FishGame.boxSprite.setPosition((short) cameraX, (short) (cameraY - cameraTop));
            FishGame.boxSprite.paint(graphics);
            if (cameraShaking && lastTime - this.lastSpawnTime > 133L) {
                cameraShaking = false;
                cameraY = 0;
            }
        }
        // Layer 0 creatures are drawn behind everything; layer 1 ones come later, in front of the
        // fish.
        if (spriteActive[2] && sprites[2].layer == 0) {
            sprites[2].setPosition((short) (crabX - cameraLeft), (short) (crabY - cameraTop));
            sprites[2].paint(graphics);
        }
        if (spriteActive[0] && sprites[0].layer == 0) {
            sprites[0].setPosition((short) (starfishX - cameraLeft), (short) (starfishY - cameraTop));
            sprites[0].paint(graphics);
        }
        // WaveImage items are drawn from slot 9 down.
        int i = 10;
        while (--i >= 0) {
            if (foodItems[i] != null) {
                foodItems[i].draw(graphics, cameraLeft, cameraTop);
            }
        }
        // Kind 0 food uses the same head-skipping walk as update. Head slots are never drawn, and
        // pieces with y 0 are eaten.
        if (bubbleLiveCount != 0) {
            int head = bubbleColEnd - 8;
            int n = bubbleColEnd;
            while (n > 0) {
                if (--n == head) {
                    if (n > 0) {
                        head = n - 8;
                        if (bubbleColLive[head >> 3] == 0) {
                            head -= 8;
                            n -= 8;
                        }
                    }
                    continue;
                }
                if (bubbleColY[n] != 0) {
                    final int sx = (bubbleColX[n] >> 8) - cameraLeft;
                    final int sy = (bubbleColY[n] >> 8) - cameraTop;
                    // Pieces are drawn only when strictly inside the screen.
                    if (sx > 0 && sy > 0 && sx < Config.screenWidth && sy < Config.screenHeight) {
                        graphics.drawImage(foodImage1, sx, sy, 0);
                    }
                }
            }
        }
        if (airBubbleLiveCount != 0) {
            int head = airBubbleColEnd - 8;
            int n = airBubbleColEnd;
            while (n > 0) {
                if (--n == head) {
                    if (n > 0) {
                        head = n - 8;
                        if (airBubbleColLive[head >> 3] == 0) {
                            head -= 8;
                            n -= 8;
                        }
                    }
                    continue;
                }
                if (airBubbleColY[n] != 0) {
                    final int sx = (airBubbleColX[n] >> 8) - cameraLeft;
                    final int sy = (airBubbleColY[n] >> 8) - cameraTop;
                    if (sx > 0 && sy > 0 && sx < Config.screenWidth && sy < Config.screenHeight) {
                        graphics.drawImage(foodImage2, sx, sy, 0);
                    }
                }
            }
        }
        // sprites[3] walks one pixel per 100 ms toward its target, frozen while FishGame.gameState
        // is 29, and goes idle on arrival. After 10 idle, ready seconds it picks a new target and
        // cheers; while not ready, its one-shot animation runs until nextFrame reports the end.
        if (spriteActive[3]) {
            sprites[3].setPosition((short) (kidX - cameraLeft), (short) (lowerY - cameraTop));
            if (kidX != kidTargetX) {
                if (Midlet.frameStart - lastKidMoveTime > 100L && FishGame.gameState != 29) {
                    lastKidMoveTime = Midlet.frameStart;
                    if (kidTargetX > kidX) {
                        kidX++;
                    }
                    else {
                        kidX--;
                    }
                    if (kidTargetX == kidX) {
                        sprites[3].setAnimation(idleAnim);
                    }
                    sprites[3].nextFrame();
                }
            }
            else if (kidFoodReady && Midlet.frameStart - lastKidMoveTime > 10000L) {
                lastKidMoveTime = Midlet.frameStart;
                kidTargetX = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 60) + 30);
                sprites[3].setAnimation(cheerAnim);
            }
            else if (!kidFoodReady && Midlet.frameStart - lastKidMoveTime > 100L && FishGame.gameState != 29) {
                lastKidMoveTime = Midlet.frameStart;
                kidFoodReady = sprites[3].nextFrame();
            }
            sprites[3].paint(graphics);
        }
        // sprites[4] walks the same way, with snailTargetX as its position and snailTargetY as its
        // target.
        if (spriteActive[4]) {
            sprites[4].setPosition((short) (snailTargetX - cameraLeft), (short) (upperY - cameraTop));
            if (snailTargetX != snailTargetY) {
                if (Midlet.frameStart - lastCrabMoveTime > 100L && FishGame.gameState != 29) {
                    lastCrabMoveTime = Midlet.frameStart;
                    if (snailTargetY > snailTargetX) {
                        snailTargetX++;
                    }
                    else {
                        snailTargetX--;
                    }
                    if (snailTargetY == snailTargetX) {
                        sprites[4].setAnimation(idleAnim);
                    }
                    sprites[4].nextFrame();
                }
            }
            else if (starfishFoodReady && Midlet.frameStart - lastCrabMoveTime > 10000L) {
                lastCrabMoveTime = Midlet.frameStart;
                snailTargetY = (short) ((random.nextInt() & 0x7fffffff) % (worldWidth - 60) + 30);
                sprites[4].setAnimation(cheerAnim);
            }
            else if (!starfishFoodReady && Midlet.frameStart - lastCrabMoveTime > 100L && FishGame.gameState != 29) {
                lastCrabMoveTime = Midlet.frameStart;
                starfishFoodReady = sprites[4].nextFrame();
            }
            sprites[4].paint(graphics);
        }
        // Background fish (foreground false) are drawn before the bubbles and decorations.
        paintFish(graphics, false);
        // Below three quarters of the source height, pump bubbles are small and gain 15 upward
        // speed; up to a third they are middle-sized and gain 2; above that they are big. Only
        // bubbles inside the screen get these pushes.
        if (hasAirPump) {
            final int lowerBand = 3 * airSourceY >> 2;
            final int upperBand = airSourceY / 3;
            int n = airBubbleCount;
            while (--n >= 0) {
                final int sx = (airBubbleX[n] >> 8) - cameraLeft;
                final int sy = (airBubbleY[n] >> 8) - cameraTop;
                if (sx > 0 && sy > 0 && sx < Config.screenWidth && sy < Config.screenHeight) {
                    Image image;
                    if (airBubbleY[n] > lowerBand) {
                        airBubbleDy[n] -= 15;
                        image = bubbleSmallImage;
                    }
                    else if (airBubbleY[n] > upperBand) {
                        airBubbleDy[n] -= 2;
                        image = bubbleMiddleImage;
                    }
                    else {
                        image = bubbleBigImage;
                    }
                    graphics.drawImage(image, sx, sy, 0);
                }
            }
        }
        if (hasLightBulb) {
            final int lowerBand = 3 * lightSourceY >> 2;
            final int upperBand = lightSourceY / 3;
            int n = lightBubbleCount;
            while (--n >= 0) {
                final int sx = (lightBubbleX[n] >> 8) - cameraLeft;
                final int sy = (lightBubbleY[n] >> 8) - cameraTop;
                if (sx > 0 && sy > 0 && sx < Config.screenWidth && sy < Config.screenHeight) {
                    Image image;
                    if (lightBubbleY[n] > lowerBand) {
                        lightBubbleDy[n] -= 15;
                        image = bubbleSmallImage;
                    }
                    else if (lightBubbleY[n] > upperBand) {
                        lightBubbleDy[n] -= 2;
                        image = bubbleMiddleImage;
                    }
                    else {
                        image = bubbleBigImage;
                    }
                    graphics.drawImage(image, sx, sy, 0);
                }
            }
        }
        // sprites[1] gets a step attempt every 200 ms. It moves one pixel with a 1 in 5 chance and
        // reverses 44 pixels from either edge.
        if (spriteActive[1]) {
            sprites[1].setPosition((short) (snailX - cameraLeft), (short) (baseY - cameraTop));
            if (Midlet.frameStart - lastSnailMoveTime > 200L) {
                lastSnailMoveTime = Midlet.frameStart;
                if (random.nextInt() % 5 == 0 && FishGame.gameState != 29) {
                    sprites[1].nextFrame();
                    snailX += snailMovingRight ? 1 : -1;
                    if (snailX > worldWidth - 44 || snailX < 44) {
                        snailMovingRight = !snailMovingRight;
                        sprites[1].facing = snailMovingRight ? (byte) 0 : (byte) 2;
                    }
                }
            }
            sprites[1].paint(graphics);
        }
        // Decorations stand on the bottom of the world and are culled by their full size.
        int k = Config.uiImageCount;
        while (--k >= 0) {
            if (uiImageX[k] != -1) {
                final int sx = uiImageX[k] - cameraLeft;
                final int sy = worldHeight - uiImages[k].getHeight() - cameraTop;
                if (sx >= -uiImages[k].getWidth() && sx <= Config.screenWidth && sy >= -uiImages[k].getHeight()
                        && sy <= Config.screenHeight) {
                    graphics.drawImage(uiImages[k], sx, sy, 0);
                }
            }
        }
        // Foreground fish are drawn after the decorations.
        paintFish(graphics, true);
        // Previews: the decoration being placed sits on the bottom edge at cameraX, and the
        // WaveImage preview is drawn at cameraX.
        if (hasKidCursor) {
            graphics.drawImage(uiImages[FishGame.selectedItem], cameraX,
                    worldHeight - uiImages[FishGame.selectedItem].getHeight() - cameraTop, 0);
        }
        if (addingFood) {
            FishGame.panelView.x = (short) cameraX;
            FishGame.panelView.draw(graphics, 0, cameraTop);
        }
        if (spriteActive[2] && sprites[2].layer == 1) {
            sprites[2].setPosition((short) (crabX - cameraLeft), (short) (crabY - cameraTop));
            sprites[2].paint(graphics);
        }
        if (spriteActive[0] && sprites[0].layer == 1) {
            sprites[0].setPosition((short) (starfishX - cameraLeft), (short) (starfishY - cameraTop));
            sprites[0].paint(graphics);
        }
        // Dirt is drawn last in the world layer, culled by the size of its kind.
        int n = 100;
        while (--n >= 0) {
            if (bubbleKind[n] > 0) {
                final int sx = bubbleX[n] - cameraLeft;
                final int sy = bubbleY[n] - cameraTop;
                Image image;
                byte width;
                byte height;
                switch (bubbleKind[n]) {
                    case 1: {
                        image = dirtSmallImage;
                        width = dirtSmallWidth;
                        height = dirtSmallHeight;
                        break;
                    }
                    case 2: {
                        image = dirtMediumImage;
                        width = dirtMediumWidth;
                        height = dirtMediumHeight;
                        break;
                    }
                    default: {
                        image = dirtBigImage;
                        width = dirtBigWidth;
                        height = dirtBigHeight;
                        break;
                    }
                }
                if (sx + width > 0 && sx < Config.screenWidth && sy + height > 0 && sy < Config.screenHeight) {
                    graphics.drawImage(image, sx, sy, 0);
                }
            }
        }
        // A net lowering lasts 2 seconds: it descends worldHeight-16 pixels in the first second
        // and rises in the second. For example, 240 - 16 = 224, and at 500 ms the tip is 112
        // pixels below its start; a chain of variant 17 is drawn every 6 pixels above the tip.
        if (feedingMode) {
            final long elapsed;
            if ((elapsed = Midlet.frameStart - feedStartTime) < 2000L) {
                final int depth = worldHeight - 16;
                if (elapsed < 1000L) {
                    feedCursorY = cameraY - cameraTop + depth * (int) elapsed / 1000;
                }
                else {
                    feedCursorY = cameraY - cameraTop + depth - depth * (int) (elapsed - 1000L) / 1000;
                }
                FishGame.guiSprite.setVariant(17);
                int lineY = feedCursorY;
                do {
                    FishGame.guiSprite.setPosition((short) cameraX, (short) lineY);
                    FishGame.guiSprite.paint(graphics);
                    lineY -= 6;
                } while (lineY >= 0);
            }
            else {
                feedCursorY = cameraY - cameraTop;
            }
            FishGame.guiSprite.setVariant(16);
            FishGame.guiSprite.setPosition((short) cameraX, (short) feedCursorY);
            FishGame.guiSprite.paint(graphics);
            // Dirt within 16 pixels below the tip and 24 pixels either side of cameraX is removed,
            // and oxygen is reset from the count left: 30 left gives 524288 * 70 / 100 = 367001.
            // This runs every frame in net mode, even while the net is at rest.
            int m = 100;
            while (--m >= 0) {
                if (bubbleKind[m] > 0) {
                    final int sx = bubbleX[m] - cameraLeft;
                    final int sy = bubbleY[m] - cameraTop;
                    if (sy > feedCursorY && sy < feedCursorY + 16 && sx > cameraX - 24 && sx < cameraX + 24) {
                        bubbleKind[m] = 0;
                        if (bubbleCount - 1 >= 0) {
                            --bubbleCount;
                        }
                        oxygen = 524288 * (100 - bubbleCount) / 100;
                    }
                }
            }
        }
    }

    /**
     * Draws the fish whose foreground flag matches, culled by the species box from LevelData. The
     * box is mirrored horizontally for facings other than 0.
     */
    private static void paintFish(final Graphics graphics, final boolean foreground) {
        if (fishCount > 0) {
            for (int i = firstFishIndex; i <= lastFishIndex; ++i) {
                if (fishes[i].foreground == foreground && fishes[i].aliveState >= 0) {
                    final Sprite sprite = fishes[i].sprite;
                    final byte species = fishes[i].species;
                    final short width = LevelData.offsetsA[species];
                    final short height = (short) LevelData.valuesC[species];
                    short left;
                    // For facing 0 the box starts valuesD to the right of x; otherwise it is
                    // mirrored to end valuesD to the left of x.
                    if (sprite.facing == 0) {
                        left = (short) ((fishes[i].x >> 8) + LevelData.valuesD[species] - cameraLeft);
                    }
                    else {
                        left = (short) ((fishes[i].x >> 8) + (-width - LevelData.valuesD[species]) - cameraLeft);
                    }
                    final short top = (short) ((fishes[i].y >> 8) + LevelData.valuesE[species] - cameraTop);
                    if (left + width > 0 && left < Config.screenWidth && top + height > 0 && top < Config.screenHeight) {
                        sprite.setPosition((short) ((fishes[i].x >> 8) - cameraLeft),
                                (short) ((fishes[i].y >> 8) - cameraTop));
                        sprite.paint(graphics);
                    }
                    // The followed fish centres the viewport and gets its name centred above its
                    // box, plus four 5 pixel corner brackets pushed outward by pointerPulse.
                    if (followCamera && i == FishGame.selectedFish) {
                        final int scrollX = (fishes[i].x >> 8) - (Config.screenWidth >> 1);
                        final int scrollY = (fishes[i].y >> 8) - (Config.screenHeight >> 1);
                        viewport.scroll(scrollX - viewport.cameraX, scrollY - viewport.cameraY);
                        if (Midlet.frameStart - lastPulseTime > 200L) {
                            lastPulseTime = Midlet.frameStart;
                            if (--pointerPulse < 1) {
                                pointerPulse = 5;
                            }
                        }
                        fishes[i].cell.paint(graphics, left + (width >> 1) - (fishes[i].cell.width >> 1),
                                top - 5 - Cell.textOffset);
                        final short frameX = (short) (left - pointerPulse);
                        final short frameY = (short) (top - pointerPulse);
                        final short frameWidth = (short) (width + (pointerPulse << 1));
                        final short frameHeight = (short) (height + (pointerPulse << 1));
                        graphics.setColor(16776960);
                        graphics.drawLine(frameX, frameY, frameX + 5, frameY);
                        graphics.drawLine(frameX, frameY, frameX, frameY + 5);
                        graphics.drawLine(frameX + frameWidth - 5, frameY, frameX + frameWidth, frameY);
                        graphics.drawLine(frameX + frameWidth, frameY, frameX + frameWidth, frameY + 5);
                        graphics.drawLine(frameX, frameY + frameHeight, frameX + 5, frameY + frameHeight);
                        graphics.drawLine(frameX, frameY + frameHeight - 5, frameX, frameY + frameHeight);
                        graphics.drawLine(frameX + frameWidth - 5, frameY + frameHeight, frameX + frameWidth,
                                frameY + frameHeight);
                        graphics.drawLine(frameX + frameWidth, frameY + frameHeight - 5, frameX + frameWidth,
                                frameY + frameHeight);
                    }
                }
            }
        }
    }

    /**
     * Writes the world in a fixed order that loadState and restoreState read back field by field,
     * so any change must be mirrored in both readers.
     */
    public static void saveState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeLong(lastTime);
        dataOutputStream.writeInt(bubbleSpawnTimer);
        dataOutputStream.writeInt(bubbleLiveCount);
        dataOutputStream.writeInt(airBubbleSpawnTimer);
        dataOutputStream.writeInt(airBubbleLiveCount);
        dataOutputStream.writeInt(sunlight);
        dataOutputStream.writeInt(oxygen);
        dataOutputStream.writeInt(saveVersion);
        dataOutputStream.writeInt(saveSlot);
        dataOutputStream.writeBoolean(hasAirPump);
        dataOutputStream.writeBoolean(hasLightBulb);
        dataOutputStream.writeBoolean(tankTwo);
        dataOutputStream.writeLong(lastKidEventTime);
        // Decorations and creature flags are written from the last index down, matching the
        // readers' loops.
        int n = uiImageNames.length;
        while (--n >= 0) {
            dataOutputStream.writeShort(uiImageX[n]);
        }
        int n2 = spriteNames.length;
        while (--n2 >= 0) {
            dataOutputStream.writeBoolean(spriteActive[n2]);
        }
        dataOutputStream.writeShort(minAlgaeHeight);
        // Each of the ten item slots writes a presence flag and then its data, starting with slot
        // 9.
        int n3 = 10;
        while (--n3 >= 0) {
            if (foodItems[n3] != null) {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeByte(foodItems[n3].variant);
                dataOutputStream.writeShort(foodItems[n3].x);
                dataOutputStream.writeShort(foodItems[n3].y);
                dataOutputStream.writeShort(foodItems[n3].rows);
                dataOutputStream.writeLong(foodItems[n3].lastFlip);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
        }
        // Only live fish (aliveState above 0) are counted and written, so dead floating fish are
        // dropped. Slots are compacted on load, and positions are not saved.
        int alive = 0;
        for (int j = firstFishIndex; j <= lastFishIndex; ++j) {
            if (fishes[j].aliveState > 0) {
                ++alive;
            }
        }
        dataOutputStream.writeInt(alive);
        if (alive != 0) {
            for (int k = firstFishIndex; k <= lastFishIndex; ++k) {
                if (fishes[k].aliveState > 0) {
                    dataOutputStream.writeByte(fishes[k].species);
                    dataOutputStream.writeInt(fishes[k].fullness);
                    dataOutputStream.writeInt(fishes[k].energy);
                    dataOutputStream.writeInt(fishes[k].age);
                    dataOutputStream.writeInt(fishes[k].aliveState);
                    dataOutputStream.writeBoolean(fishes[k].kid);
                    // The count of name ids is stored as a byte.
                    final byte length = (byte) fishes[k].cellIds.length;
                    dataOutputStream.writeByte(length);
                    for (int l = 0; l < length; ++l) {
                        dataOutputStream.writeShort(fishes[k].cellIds[l]);
                    }
                }
            }
        }
        // Food is repacked: empty columns are skipped, and only present pieces (y above 0) are
        // written. Example: a column with 3 pieces and then one with 7 writes head 0, the 3
        // pieces, 4 pieces of column 1, then head 1 before its remaining 3.
        if (bubbleLiveCount != 0) {
            int packed = 0;
            for (int n4 = 0; n4 < bubbleColEnd; ++n4) {
                if (n4 % 8 == 0 && bubbleColLive[n4 >> 3] == 0) {
                    n4 += 7;
                }
                else if (n4 % 8 != 0 && bubbleColY[n4] > 0) {
                    // loadState and restoreState put the pieces back 7 to a column: a head before every 7
                    if (packed++ % 7 == 0) {
                        dataOutputStream.writeInt(bubbleColX[n4 & ~7]);
                        dataOutputStream.writeInt(bubbleColY[n4 & ~7]);
                    }
                    dataOutputStream.writeInt(bubbleColX[n4]);
                    dataOutputStream.writeInt(bubbleColY[n4]);
                }
            }
        }
        if (airBubbleLiveCount != 0) {
            int packed = 0;
            for (int n5 = 0; n5 < airBubbleColEnd; ++n5) {
                if (n5 % 8 == 0 && airBubbleColLive[n5 >> 3] == 0) {
                    n5 += 7;
                }
                else if (n5 % 8 != 0 && airBubbleColY[n5] > 0) {
                    // loadState and restoreState put the pieces back 7 to a column: a head before every 7
                    if (packed++ % 7 == 0) {
                        dataOutputStream.writeInt(airBubbleColX[n5 & ~7]);
                        dataOutputStream.writeInt(airBubbleColY[n5 & ~7]);
                    }
                    dataOutputStream.writeInt(airBubbleColX[n5]);
                    dataOutputStream.writeInt(airBubbleColY[n5]);
                }
            }
        }
    }

    /**
     * Replaces the world from a saveState stream without any offline simulation, then rebuilds
     * runtime data with initTank. It stops early when a save for the other tank arrives under
     * platform mode 2.
     */
    public static void loadState(final DataInputStream dataInputStream) throws Exception {
        resetWorld();
        final boolean previousTankTwo = tankTwo;
        // The saved clock is skipped, so no time passes on this path.
        dataInputStream.readLong();
        bubbleSpawnTimer = dataInputStream.readInt();
        bubbleLiveCount = dataInputStream.readInt();
        airBubbleSpawnTimer = dataInputStream.readInt();
        airBubbleLiveCount = dataInputStream.readInt();
        sunlight = dataInputStream.readInt();
        oxygen = dataInputStream.readInt();
        saveVersion = dataInputStream.readInt();
        saveSlot = dataInputStream.readInt();
        hasAirPump = dataInputStream.readBoolean();
        hasLightBulb = dataInputStream.readBoolean();
        tankTwo = dataInputStream.readBoolean();
        lastKidEventTime = dataInputStream.readLong();
        int k = uiImageNames.length;
        while (--k >= 0) {
            uiImageX[k] = dataInputStream.readShort();
            // Indexes beyond what Config allows stay off.
            if (k >= Config.uiImageCount) {
                uiImageX[k] = -1;
            }
        }
        int n = spriteNames.length;
        while (--n >= 0) {
            spriteActive[n] = dataInputStream.readBoolean();
            if (n >= Config.spriteCount) {
                spriteActive[n] = false;
            }
        }
        minAlgaeHeight = dataInputStream.readShort();
        int totalRows = 0;
        int n3 = 10;
        while (--n3 >= 0) {
            if (dataInputStream.readBoolean()) {
                final byte variant = dataInputStream.readByte();
                final short x = dataInputStream.readShort();
                final short y = dataInputStream.readShort();
                final short rows = dataInputStream.readShort();
                final long lastFlip = dataInputStream.readLong();
                // Items are built without an image; initTank attaches it later.
                foodItems[n3] = new WaveImage(null, variant, rows, minAlgaeHeight, x, y);
                foodItems[n3].lastFlip = lastFlip;
                totalRows += rows;
            }
        }
        // Every three rows of items add 1 to oxygenGain.
        oxygenGain += totalRows / 3;
        fishCount = dataInputStream.readInt();
        if (fishCount > 0) {
            int kept = 0;
            // Fish fill slots from 0. A record of an unknown species is still read in full, but
            // its slot is reused by the next record.
            for (int n5 = 0; n5 < fishCount; ++n5) {
                fishes[kept].species = dataInputStream.readByte();
                fishes[kept].fullness = dataInputStream.readInt();
                fishes[kept].energy = dataInputStream.readInt();
                fishes[kept].age = dataInputStream.readInt();
                fishes[kept].aliveState = dataInputStream.readInt();
                fishes[kept].kid = dataInputStream.readBoolean();
                final byte length = dataInputStream.readByte();
                fishes[kept].cellIds = new short[length];
                for (int l = 0; l < length; ++l) {
                    fishes[kept].cellIds[l] = dataInputStream.readShort();
                }
                if (fishes[kept].species < Config.speciesCount) {
                    ++kept;
                }
            }
            fishCount = kept;
            // Slots 0 to fishCount-1 are in use, so lastFishIndex follows from the count;
            // firstFishIndex stays 0 from resetWorld.
            lastFishIndex = fishCount - 1;
        }
        // Read heads and pieces back in the packed layout until bubbleLiveCount pieces are
        // counted. updateBubbleColumns inside initTank then rebuilds the counts.
        if (bubbleLiveCount > 0) {
            int slot = 0;
            int counted = 0;
            while (counted < bubbleLiveCount) {
                bubbleColX[slot] = dataInputStream.readInt();
                bubbleColY[slot] = dataInputStream.readInt();
                if (slot % 8 != 0) {
                    ++counted;
                }
                ++slot;
            }
        }
        if (airBubbleLiveCount > 0) {
            int slot = 0;
            int counted = 0;
            while (counted < airBubbleLiveCount) {
                airBubbleColX[slot] = dataInputStream.readInt();
                airBubbleColY[slot] = dataInputStream.readInt();
                if (slot % 8 != 0) {
                    ++counted;
                }
                ++slot;
            }
        }
        // A save for the other tank under platform mode 2 ends here with started false. It
        // switches to state 37 with a message instead of building the tank.
        if (previousTankTwo != tankTwo && Config.platformMode == 2) {
            started = false;
            Game.state = 12;
            FishGame.gameState = 37;
            FishGame.overlay = Game.sprites[243];
            FishGame.addMessage((byte) 17, null);
            return;
        }
        // Platform mode 1 always uses tank one.
        if (Config.platformMode == 1) {
            tankTwo = false;
        }
        initTank();
    }

    /**
     * Reads a saveState stream like loadState, but also plays out the time since saving: water
     * levels, item growth, fish aging, hunger and eating of stored food, and energy by age. It
     * does not call initTank.
     */
    public static void restoreState(final DataInputStream dataInputStream) throws IOException {
        resetWorld();
        final long savedTime = dataInputStream.readLong();
        // Offline seconds, or 0 when the clock is not past the saved time.
        elapsedSeconds = lastTime > savedTime ? (int) ((lastTime - savedTime) / 1000L) : 0L;
        bubbleSpawnTimer = dataInputStream.readInt();
        bubbleLiveCount = dataInputStream.readInt();
        airBubbleSpawnTimer = dataInputStream.readInt();
        airBubbleLiveCount = dataInputStream.readInt();
        // the pieces stored, before the fish eat some of them while the game was closed
        final int storedFood = bubbleLiveCount;
        final int storedAirFood = airBubbleLiveCount;
        sunlight = dataInputStream.readInt();
        oxygen = dataInputStream.readInt();
        saveVersion = dataInputStream.readInt();
        saveSlot = dataInputStream.readInt();
        hasAirPump = dataInputStream.readBoolean();
        hasLightBulb = dataInputStream.readBoolean();
        tankTwo = dataInputStream.readBoolean();
        lastKidEventTime = dataInputStream.readLong();
        // Platform mode 1 always uses tank one.
        if (Config.platformMode == 1) {
            tankTwo = false;
        }
        int k = uiImageNames.length;
        while (--k >= 0) {
            uiImageX[k] = dataInputStream.readShort();
            if (k >= Config.uiImageCount) {
                uiImageX[k] = -1;
            }
        }
        int n = spriteNames.length;
        while (--n >= 0) {
            spriteActive[n] = dataInputStream.readBoolean();
            if (n >= Config.spriteCount) {
                spriteActive[n] = false;
            }
        }
        minAlgaeHeight = dataInputStream.readShort();
        int totalRows = 0;
        int n3 = 10;
        while (--n3 >= 0) {
            if (dataInputStream.readBoolean()) {
                final byte variant = dataInputStream.readByte();
                final short x = dataInputStream.readShort();
                final short y = dataInputStream.readShort();
                final short rows = dataInputStream.readShort();
                final long lastFlip = dataInputStream.readLong();
                foodItems[n3] = new WaveImage(null, variant, rows, minAlgaeHeight, x, y);
                foodItems[n3].lastFlip = lastFlip;
                totalRows += rows;
                // Algae grow while the game was closed, one chance per three days.
                final long periods;
                // Growth needs at least one whole 3-day period since lastFlip (in seconds), a
                // chance of about 1 in variant + 1, and rows below the cap. It adds 0 to periods
                // rows and restamps lastFlip; for example, 7 days gives 2 periods and 0 to 2 new
                // rows, capped at minAlgaeHeight.
                if ((periods = (lastTime / 1000L - lastFlip) / 259200L) > 0L && random.nextInt() % (variant + 1) == 0
                        && rows < minAlgaeHeight) {
                    foodItems[n3].lastFlip = lastTime / 1000L;
                    final WaveImage item = foodItems[n3];
                    item.rows = (short) (int) (item.rows + (random.nextInt() & 0x7fffffff) % (periods + 1L));
                    if (foodItems[n3].rows > minAlgaeHeight) {
                        foodItems[n3].rows = minAlgaeHeight;
                    }
                }
            }
        }
        oxygenGain += totalRows / 3;
        fishCount = dataInputStream.readInt();
        // The offline simulation runs only when fish were saved; otherwise water and food stay as
        // they were saved.
        if (fishCount > 0) {
            // Quality before and after, each in 0 to 128 after the >> 12.
            final int qualityBefore = minValue(sunlight, oxygen) >> 12;
            // Sunlight changes by the per-second rule times the offline seconds, then is clamped.
            // Oxygen loses fishCount per 32 seconds, matching update.
            sunlight = (int) (sunlight + elapsedSeconds * oxygenGain);
            if (hasAirPump) {
                sunlight = (int) (sunlight + elapsedSeconds * 10L);
            }
            if (hasLightBulb) {
                sunlight = (int) (sunlight + elapsedSeconds * 15L);
            }
            sunlight = (int) (sunlight - elapsedSeconds * fishCount);
            if (sunlight > 524288) {
                sunlight = 524288;
            }
            else if (sunlight < 0) {
                sunlight = 0;
            }
            if ((oxygen = (int) (oxygen - elapsedSeconds * fishCount / 32L)) < 0) {
                oxygen = 0;
            }
            final int qualityAfter = minValue(sunlight, oxygen) >> 12;
            // Energy lost to water over the absence: elapsed * (256 - before - after) >> 12. It is
            // zero when both are full and elapsed / 16 when both are 0.
            final long energyLoss = elapsedSeconds * (256 - qualityBefore - qualityAfter) >> 12;
            final int[] strengths = new int[fishCount];
            final int[] savedAges = new int[fishCount];
            int totalStrength = 0;
            int hungry = 0;
            int kept = 0;
            // Fish records fill slots from 0, as in loadState, and unknown species are dropped.
            for (int n10 = 0; n10 < fishCount; ++n10) {
                final byte species = fishes[kept].species = dataInputStream.readByte();
                fishes[kept].fullness = dataInputStream.readInt();
                fishes[kept].energy = dataInputStream.readInt();
                savedAges[kept] = dataInputStream.readInt();
                fishes[kept].aliveState = dataInputStream.readInt();
                fishes[kept].kid = dataInputStream.readBoolean();
                final byte length = dataInputStream.readByte();
                fishes[kept].cellIds = new short[length];
                for (int l = 0; l < length; ++l) {
                    fishes[kept].cellIds[l] = dataInputStream.readShort();
                }
                if (fishes[kept].species < Config.speciesCount) {
                    final Fish fish = fishes[kept];
                    // Fullness falls by half a unit per offline second. A fish left below 430080
                    // is hungry: it gets a strength for sharing food and starts seeking.
                    if ((fish.fullness = (int) (fish.fullness - (elapsedSeconds >> 1))) < 430080) {
                        final int power = fishes[kept].aliveState << GameConstants.territorialFlags[species];
                        strengths[kept] = savedAges[kept] > fishes[kept].youngAge ? power
                                : power - (fishes[kept].youngAge - savedAges[kept] >> 16);
                        totalStrength += strengths[kept];
                        fishes[kept].seekingFood = true;
                        ++hungry;
                    }
                    // Age advances by the offline seconds.
                    fishes[kept].age = (int) (savedAges[kept] + elapsedSeconds);
                    ++kept;
                }
            }
            fishCount = kept;
            lastFishIndex = fishCount - 1;
            // Share the food left in the tank among the hungry fish, by strength.
            int foodLeft = bubbleLiveCount << 12;
            while (bubbleLiveCount > 0 && hungry > 0) {
                int satisfied = 0;
                final int available = foodLeft;
                for (int i = 0; i < fishCount; ++i) {
                    if (fishes[i].seekingFood) {
                        final int eaten = minValue(524288 - fishes[i].fullness,
                                (int) ((long) strengths[i] * available / totalStrength));
                        bubbleLiveCount = (foodLeft -= eaten) >> 12;
                        if ((fishes[i].fullness += eaten) >= 524288) {
                            --hungry;
                            fishes[i].seekingFood = false;
                            satisfied += strengths[i];
                        }
                    }
                }
                totalStrength -= satisfied;
            }
            // Kind 1 food then feeds the fish still hungry, in the same way.
            int airFoodLeft = airBubbleLiveCount << 12;
            while (airBubbleLiveCount > 0 && hungry > 0) {
                int satisfied = 0;
                final int available = airFoodLeft;
                for (int i = 0; i < fishCount; ++i) {
                    if (fishes[i].seekingFood) {
                        final int eaten = minValue(524288 - fishes[i].fullness,
                                (int) ((long) strengths[i] * available / totalStrength));
                        airBubbleLiveCount = (airFoodLeft -= eaten) >> 12;
                        if ((fishes[i].fullness += eaten) >= 524288) {
                            --hungry;
                            fishes[i].seekingFood = false;
                            satisfied += strengths[i];
                        }
                    }
                }
                totalStrength -= satisfied;
            }
            // Energy is reset from age. A phase (age % 20971) of 0 gives full energy; below 17476
            // it gives 174762 + (17476 - phase) * 20; otherwise 174762 + (phase - 17476) * 100,
            // and the fish rests. Phase 10000 gives 324282, and the water loss is then subtracted.
            for (int i = 0; i < fishCount; ++i) {
                final int phase;
                if ((phase = fishes[i].age % 20971) == 0) {
                    fishes[i].energy = 524288;
                }
                else if (phase < 17476) {
                    fishes[i].energy = 174762 + (17476 - phase) * 20;
                }
                else {
                    fishes[i].energy = 174762 + (phase - 17476) * 100;
                    fishes[i].mode = 4;
                }
                final Fish fish = fishes[i];
                fish.energy = (int) (fish.energy - energyLoss);
            }
        }
        // Stored pieces are read back. Pieces counted past the number left after eating are marked
        // eaten (y 0), so eating removes the last pieces in the stream.
        if (storedFood > 0) {
            int slot = 0;
            int counted = 0;
            while (counted < storedFood) {
                bubbleColX[slot] = dataInputStream.readInt();
                bubbleColY[slot] = dataInputStream.readInt();
                if (slot % 8 != 0 && ++counted > bubbleLiveCount) {
                    bubbleColY[slot] = 0;
                }
                ++slot;
            }
        }
        if (storedAirFood > 0) {
            int slot = 0;
            int counted = 0;
            while (counted < storedAirFood) {
                airBubbleColX[slot] = dataInputStream.readInt();
                airBubbleColY[slot] = dataInputStream.readInt();
                if (slot % 8 != 0 && ++counted > airBubbleLiveCount) {
                    airBubbleColY[slot] = 0;
                }
                ++slot;
            }
        }
    }

    /**
     * The score is the sum of fish, creature, decoration and item values, scaled by water.
     * (waterQuality >> 5) / 16384 is 1 at full quality, since 524288 >> 5 = 16384, and 0.5 at
     * half.
     */
    public static int computeScore() {
        int fishValue = 0;
        for (int i = firstFishIndex; i <= lastFishIndex; ++i) {
            if (fishes[i].aliveState > 0) {
                final short size = GameConstants.fishSizes[fishes[i].species];
                // Fish value is age in days times the species size, divided by the smallest size.
                fishValue += fishes[i].age * size / 86400 / minFishSize;
            }
        }
        int creatureValue = 0;
        int j = Config.spriteCount;
        while (--j >= 0) {
            if (spriteActive[j]) {
                creatureValue += GameConstants.spawnRanges[j] * 10;
            }
        }
        int decorationValue = 0;
        int k = Config.uiImageCount;
        while (--k >= 0) {
            if (uiImageX[k] != -1) {
                decorationValue += GameConstants.spawnOffsets[k] * 10;
            }
        }
        int algaeValue = 0;
        int l = 10;
        while (--l >= 0) {
            if (foodItems[l] != null) {
                algaeValue += GameConstants.priceSteps[foodItems[l].variant] * foodItems[l].rows;
            }
        }
        return (waterQuality >> 5) * (fishValue + creatureValue + decorationValue + algaeValue) / 16384;
    }

    /**
     * Reads the held keys once per call and acts in one mode: dropping food, net, placing a
     * decoration, placing an item, or free scrolling. Each branch returns after its first action,
     * so only one key acts per call, and the step counters accelerate held movement.
     */
    public final void handleInput() {
        if (levelRunning) {
            // Without select, left and right move the box with growing steps and up and down
            // scroll the view. When no key acts, the steps reset.
            if (!KeyInput.selectHeld) {
                if (KeyInput.leftHeld) {
                    scrollHorizontal(-++this.leftStep);
                    return;
                }
                if (KeyInput.rightHeld) {
                    scrollHorizontal(++this.rightStep);
                    return;
                }
                if (KeyInput.upHeld) {
                    viewport.scroll(0, -++this.upStep);
                    return;
                }
                if (KeyInput.downHeld) {
                    viewport.scroll(0, ++this.downStep);
                    return;
                }
                this.downStep = 0;
                this.upStep = 0;
                this.rightStep = 0;
                this.leftStep = 0;
                return;
            }
            // Select drops a column of the current kind, rate-limited inside the spawn method.
            if (currentFeedKind == 0) {
                spawnBubbleColumn();
                return;
            }
            if (currentFeedKind == 1) {
                spawnAirBubbleColumn();
                return;
            }
        }
        else if (feedingMode) {
            // Net mode moves the net across and scrolls the view vertically. Select starts a new 2
            // second lowering once the previous one is over.
            if (!KeyInput.selectHeld) {
                if (KeyInput.leftHeld) {
                    scrollVertical(-++this.leftStep);
                    return;
                }
                if (KeyInput.rightHeld) {
                    scrollVertical(++this.rightStep);
                    return;
                }
                if (KeyInput.upHeld) {
                    viewport.scroll(0, -++this.upStep);
                    return;
                }
                if (KeyInput.downHeld) {
                    viewport.scroll(0, ++this.downStep);
                    return;
                }
                this.downStep = 0;
                this.upStep = 0;
                this.rightStep = 0;
                this.leftStep = 0;
                return;
            }
            if (Midlet.frameStart - feedStartTime > 2000L) {
                feedStartTime = Midlet.frameStart;
                return;
            }
        }
        else {
            if (hasKidCursor) {
                // Placing a decoration: select consumes the key, fixes the decoration's world x,
                // charges GameConstants.priceSteps for the item, and saves.
                if (KeyInput.selectHeld) {
                    KeyInput.selectHeld = false;
                    uiImageX[FishGame.selectedItem] = (short) (cameraX + viewport.getCameraX());
                    FishGame.money -= GameConstants.priceSteps[FishGame.selectedItem];
                    hasKidCursor = false;
                    Achievements.save(false);
                    return;
                }
                if (KeyInput.leftHeld) {
                    moveCursorX(-++this.leftStep);
                    return;
                }
                if (KeyInput.rightHeld) {
                    moveCursorX(++this.rightStep);
                    return;
                }
                this.downStep = 0;
                this.upStep = 0;
                this.rightStep = 0;
                this.leftStep = 0;
                return;
            }
            if (addingFood) {
                // Placing an item: select puts the preview, with one row, at its world x in the
                // first empty slot and stamps lastFlip in seconds. It then charges
                // GameConstants.spawnOffsets for the background kind and saves.
                if (KeyInput.selectHeld) {
                    KeyInput.selectHeld = false;
                    int slot;
                    for (slot = 0; slot < 10 && foodItems[slot] != null; slot++) {}
                    if (slot == 10) {
                        ImageCache.showError("No free, but in add!");
                    }
                    FishGame.panelView.rows = 1;
                    FishGame.panelView.x = (short) (cameraX + viewport.getCameraX());
                    FishGame.panelView.lastFlip = Midlet.frameStart / 1000L;
                    foodItems[slot] = FishGame.panelView;
                    FishGame.panelView = null;
                    FishGame.money -= GameConstants.spawnOffsets[FishGame.selectedBackground];
                    addingFood = false;
                    Achievements.save(false);
                    return;
                }
                if (KeyInput.leftHeld) {
                    moveCursorY(-++this.leftStep);
                    return;
                }
                if (KeyInput.rightHeld) {
                    moveCursorY(++this.rightStep);
                    return;
                }
                // Up and down move the preview while its bottom stays between minY and maxY. At a
                // limit the press does nothing and the steps are kept.
                if (KeyInput.upHeld) {
                    if (FishGame.panelView.y - 1 >= minY - FishGame.panelView.imageHeight) {
                        FishGame.panelView.y--;
                        return;
                    }
                }
                else {
                    if (!KeyInput.downHeld) {
                        this.downStep = 0;
                        this.upStep = 0;
                        this.rightStep = 0;
                        this.leftStep = 0;
                        return;
                    }
                    if (FishGame.panelView.y + 1 <= maxY - FishGame.panelView.imageHeight) {
                        FishGame.panelView.y++;
                        return;
                    }
                }
            }
            else {
                // Free look: the arrow keys scroll the view, and fire, star, 1 and 3 scroll it
                // diagonally with their own accelerating steps.
                if (KeyInput.leftHeld) {
                    viewport.scroll(-++this.leftStep, 0);
                    return;
                }
                if (KeyInput.rightHeld) {
                    viewport.scroll(++this.rightStep, 0);
                    return;
                }
                if (KeyInput.upHeld) {
                    viewport.scroll(0, -++this.upStep);
                    return;
                }
                if (KeyInput.downHeld) {
                    viewport.scroll(0, ++this.downStep);
                    return;
                }
                if (KeyInput.fireHeld) {
                    viewport.scroll(-++this.leftStep, ++this.downStep);
                    return;
                }
                if (KeyInput.starHeld) {
                    viewport.scroll(++this.rightStep, ++this.downStep);
                    return;
                }
                if (KeyInput.key1Held) {
                    viewport.scroll(-++this.leftStep, -++this.upStep);
                    return;
                }
                if (KeyInput.key3Held) {
                    viewport.scroll(++this.rightStep, -++this.upStep);
                    return;
                }
                this.downStep = 0;
                this.upStep = 0;
                this.rightStep = 0;
                this.leftStep = 0;
            }
        }
    }

    /**
     * Negating Integer.MIN_VALUE overflows, so that value comes back unchanged.
     */
    private static int absValue(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    private static int maxValue(final int n, final int n2) {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    /**
     * Returns the smaller value; waterQuality and fish life both come from it.
     */
    private static int minValue(final int n, final int n2) {
        if (n > n2) {
            return n2;
        }
        return n;
    }
}
