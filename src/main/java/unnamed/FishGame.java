/*
 * Runs the game's screens outside the main menu as a byte state machine held in gameState. Each
 * frame, update() reads the KeyInput flags, clears the ones it acts on, and then either moves a
 * selection or calls setState. paint() draws the screen for the current state. setState records
 * the state being left in previousState, restores or rebuilds the grid cursor for grid screens,
 * and moves nextMenu into pendingAction. Purchases compare the cost against money, then change
 * Aquarium flags, call Achievements.save and report the result through the overlay in state 17. A
 * ten-slot messageQueue of GClosure entries holds notification icons that drawBottomBar shows and
 * that state 1 pops into the popup of state 24. initGameData must run before update or paint,
 * because it builds the menus, sprites and layout values they use.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class FishGame {
   public static int frameCounter = 0;
   public static int pendingIndex = 0;

   public static boolean introShown = false;
   public static boolean warningShown = false;
   public static boolean goalShown = false;

   /**
    * Separate from Game.needsRedraw. When state 1 is entered and this is false, setState sets it
    * and queues either the first-time message (unlocking achievement 0) or a type 2 message.
    * Nothing in this class clears it again.
    */
   public static boolean needsRedraw = false;
   public static Aquarium world = null;
   /**
    * Current screen code that update and paint both switch on. Codes handled here: 1 and 25 draw
    * the aquarium world, 13 the SMS price list, 14, 15, 22 and 30 icon grids, 17 the message
    * overlay, 18 the not-enough-money hint, 19 and 41 a chosen fish, 20 tank stats, 24 the popup,
    * 26 and 40 species pages, 27, 28 and 29 item carousels, 31 to 36 confirmation pages, 42 naming
    * a kid.
    */
   public static byte gameState = 1;
   /**
    * Holds the state that was current when setState last ran. States 13, 17, 24, 31 and 32 return
    * to it. Several callers overwrite it right after setState so that closing the next screen
    * leads elsewhere.
    */
   public static byte previousState;

   /**
    * Receives nextMenu on every setState. Closing the popup in state 24 passes it back through
    * setStateAndPanel, so a menu that was active before the popup opened becomes active again.
    */
   public static MenuList pendingAction = null;
   /**
    * Cell that state 17 lays out on first paint and draws centred. Each path into state 17 in this
    * class assigns it first.
    */
   public static Cell overlay = null;
   public static Sprite medalSprite = null;
   public static Sprite eventSprite = null;
   /**
    * The defaults of 75 and 50 are replaced in initGameData by the largest offsetsA and valuesC
    * entries over all fish types, each plus Cell.gap.
    */
   public static short maxOffsetA = 75;
   public static short maxOffsetB = 50;
   public static Sprite fishSprite = null;

   /**
    * Index into Aquarium.fishes for states 19, 25 and 41. A value of -1 means no fish; the
    * right-move branches of states 19 and 25 treat a negative value as a request to step forward
    * to the first fish.
    */
   public static int selectedFish = -1;
   /**
    * Screen centre, set in initGameData. Price rows put their coin icon to the left of panelX and
    * the amount at panelX + 3.
    */
   public static int panelX;
   public static int panelY;
   public static Cell pageLabel = null;
   public static Cell hintLabel = null;
   public static Sprite boxSprite = null;
   private static MenuList choiceMenu = null;
   /**
    * When non-null, update first sends up and down presses to this menu and consumes select and
    * fire. It then passes the select decision to the state as the local selectHeld, because the
    * KeyInput flags are already cleared by then.
    */
   private static MenuList nextMenu = null;
   public static Image netImage = null;
   public static byte netWidth;
   public static Sprite actionSprite = null;
   public static Sprite guiSprite = null;

   /**
    * Frame lists given to actionSprite before initGrid. Their length becomes the grid's item count
    * and each entry fills one cell: six cells for state 22, four for state 14 and three for state
    * 30.
    */
   public static final byte[] tabCodes = new byte[]{0, 1, 2, 3, 4, 5};
   public static final byte[] tabCodesB = new byte[]{6, 7, 8, 9};
   /**
    * Not final because initGameData keeps only the first two codes when Config.difficulty is 1.
    * That shrinks the state 30 grid to two cells.
    */
   public static byte[] tabCodesC = new byte[]{10, 11, 12};
   /**
    * Only its length is used, to size checkedFlags for the two cells of state 15.
    */
   public static final byte[] tabCodesD = new byte[]{0, 1};
   /**
    * One flag per grid cell. drawGrid paints guiSprite frame 8 over each flagged cell. initGrid
    * resets this to null, so setState builds the flags after calling initGrid.
    */
   public static boolean[] checkedFlags = null;
   /**
    * Three entries built from SmsSender.smsPrices. An entry whose price string is exactly "0" is
    * disabled. Paint state 13 reads the selected entry to choose selectedSlot.
    */
   public static MenuList storePanel = null;
   /**
    * Kept in hundredths and shown through formatMoney, so the starting 100 displays as "$1.00".
    * Every purchase checks money minus the cost against zero before spending.
    */
   public static short money = 100;
   /**
    * Set by totalOwnedCost when state 36 opens, shown there as income, and added to money when
    * state 35 resets the tank.
    */
   public static short sellValue = 0;
   /**
    * Copied from storePanel.selected during paint of state 13. The select handler of state 13 then
    * uses it to pick the SMS number, so it reflects the highlight as of the last frame drawn.
    */
   public static byte selectedSlot = 0;
   public static short totalSpent = 0;
   public static boolean needsFish = false;
   public static boolean hasKid = false;
   /**
    * Top y of hintLabel. showPurchaseError computes it so the text block is vertically centred.
    */
   public static int hintY = 0;
   /**
    * Used to centre storePanel vertically: originY = (screenHeight - contentHeight + 39) / 2.
    */
   public static byte rowHeight = 39;
   public static short iconX;

   /**
    * State to return to from the not-enough-money hint, or -1 for none. Hash in state 18 returns
    * to it directly, and resumePendingState re-enters it and repeats the select press.
    */
   public static byte queuedState = -1;
   public static int selectedItem = 0;
   public static int selectedUpgrade = 0;
   public static int selectedBackground = 0;
   /**
    * Preview for state 27, built lazily in paint. Setting it to null whenever selectedBackground
    * changes forces a rebuild with the new image.
    */
   public static WaveImage panelView = null;
   /**
    * Species index shown in state 26 and bought in state 40. It stays within 0 to
    * Config.fishTypeCount - 1 because left and right check those bounds.
    */
   public static int currentLevel = 0;
   /**
    * Recomputed on each page change in state 26. It is true only when the current tank is not
    * tankTwo, the species' schoolingFlags entry is positive and Config.difficulty is 2. When true,
    * select shows a popup instead of the naming page.
    */
   private static boolean bonusEnabled = false;
   /**
    * Species shown before the last page change. Paint slides it out while the new one slides in.
    */
   private static int lastPage = 0;
   private static Sprite[] fishSprites = null;
   private static Sprite fishIconSprite = null;
   /**
    * Time of the last species page change. It limits changes to one per 250 ms and drives the 250
    * ms slide in paint of state 26.
    */
   private static long lastPageSwitchTime = -1L;
   /**
    * Last time a displayed fish sprite advanced a frame. Frames advance at most once every 70 ms,
    * whatever the paint rate.
    */
   private static long lastAnimTime = -1L;
   /**
    * Content of the state 24 popup, taken from a GClosure by startTransition. popupKey picks the
    * eventSprite frame drawn above it.
    */
   public static Cell popup = null;
   public static byte popupKey = 0;
   /**
    * Ten notification slots created in the constructor. A state of -1 marks a free slot, and
    * addMessage and dequeueMessage keep the filled slots contiguous from index 0.
    */
   public static GClosure[] messageQueue = null;

   /**
    * Time of the last addMessage, or -1 once the newest icon has finished sliding into place in
    * drawBottomBar.
    */
   public static long queueTimestamp = -1L;
   /**
    * Text entry shared by the fish naming page (state 40) and the kid naming page (state 42). Its
    * text is passed to addFish or addFishOrKid.
    */
   public static MultiTapTextField detailView = null;
   /**
    * Vertical step between stat bars in states 19 and 20. It starts at 39 and initGameData lowers
    * it for particular screen heights.
    */
   public static int lineSpacing = 39;
   /**
    * Set only for 116-pixel-high screens. It halves the gap under the title in state 20.
    */
   public static boolean compactLayout = false;

   /**
    * Grid cursor as row, column and the flat index row * columnsPerRow + column. The saved copies
    * keep the cursor of state 22 and of state 14 while another screen is shown.
    */
   public static int selectedIndex = 0;
   public static int savedIndex = 0;
   public static int savedIndexB = 0;
   public static int row = 0;
   public static int savedRow = 0;
   public static int savedRowB = 0;
   public static int column = 0;
   public static int savedColumn = 0;
   public static int savedColumnB = 0;
   /**
    * First grid row on screen. drawGrid moves it so that the cursor row stays visible.
    */
   public static int scrollOffset = 0;
   public static int totalRows = 1;
   public static int columnsPerRow = 1;
   public static int visibleRows = 1;
   public static int gridLeft = 0;
   public static int gridTop = 0;
   public static int gridRight = 0;
   public static int cellWidth = 0;
   public static int cellHeight = 0;
   public static int itemCount = 0;
   /**
    * Items in the last row when it is not full, or 0 when itemCount divides evenly. moveCursor
    * uses it to keep the cursor off empty cells.
    */
   public static int partialRowItems = 0;
   public static int gridHeight = 0;
   public static int gridWidth = 0;
   /**
    * Horizontal margin of a quarter cell width, with 6 as the minimum. It reserves room for the
    * scroll bar when not all rows fit.
    */
   public static byte cellGap = 0;
   public static Sprite gridSprite = null;

   /**
    * Creates the world and fills all ten queue slots with empty closures (state -1). addMessage,
    * dequeueMessage and drawBottomBar can then read every slot without null checks.
    */
   public FishGame() {
      world = new Aquarium();
      messageQueue = new GClosure[10];

      for(int i = 0; i < 10; ++i) {
         messageQueue[i] = new GClosure(this, (byte)-1, null);
      }

   }

   /**
    * Must run before any update or paint. A descriptor property that is present but not numeric
    * makes Short.parseShort throw NumberFormatException out of this method.
    */
   public static void initGameData() {
      String prop;
      short production;
      String costProp;
      String energyProp;
      // the descriptor values are stored XOR-masked
      if ((prop = ((MIDlet)Midlet.instance).getAppProperty("Provider-Class")) != null && (production = (short)(Short.parseShort(prop) ^ 0x5a9f)) < 1000) {
         // Only an unmasked value below 1000 replaces the default. A missing property keeps the
         // existing entry.
         GameConstants.timeLimits[0] = production;
      }

      if ((costProp = ((MIDlet)Midlet.instance).getAppProperty("Provider-Class2")) != null && (production = (short)(Short.parseShort(costProp) ^ 0x5a9f)) < 1000) {
         GameConstants.timeLimits[1] = production;
      }

      if ((energyProp = ((MIDlet)Midlet.instance).getAppProperty("Provider-Class3")) != null && (production = (short)(Short.parseShort(energyProp) ^ 0x5a9f)) < 1000) {
         GameConstants.timeLimits[2] = production;
      }

      // Tightens line spacing for known screen heights. For example, with fontHeight 16 on a
      // 208-pixel screen it becomes 39 - 8 = 31. Heights not listed keep 39.
      if (Config.screenHeight == 208 || Config.screenHeight == 204 || Config.screenHeight == 205 || Config.screenHeight == 160) {
         lineSpacing = 39 - (Cell.fontHeight >> 1);
      } else if (Config.screenHeight == 297 || Config.screenHeight == 299) {
         lineSpacing = 39 - (Cell.fontHeight >> 2);
      } else if (Config.screenHeight == 149) {
         lineSpacing = 39 - Cell.fontHeight;
      } else if (Config.screenHeight == 240) {
         lineSpacing = 39 - Cell.fontHeight / 5;
      } else if (Config.screenHeight == 142) {
         lineSpacing = 20;
      } else if (Config.screenHeight < 142) {
         if (Config.screenHeight == 116) {
            lineSpacing = 14;
            compactLayout = true;
         }

         if (Config.screenHeight == 128 || Config.screenHeight == 130) {
            lineSpacing = 16;
         }
      }

      // On difficulty 1 the state 30 grid loses its third cell.
      if (Config.difficulty == 1) {
         tabCodesC = new byte[]{tabCodesC[0], tabCodesC[1]};
      }

      // Both loops scan every fish type, so afterwards maxOffset and maxHeight hold the largest
      // offsetsA and valuesC entries.
      maxOffsetA = 0;
      maxOffsetB = 0;
      short maxOffset = 0;
      short maxHeight = 0;
      int i;
      for(i = 0; i < Config.fishTypeCount; ++i) {
         if (maxOffset < LevelData.offsetsA[i]) {
            maxOffset = LevelData.offsetsA[i];
         }
      }

      for(i = 0; i < Config.fishTypeCount; ++i) {
         if (maxHeight < LevelData.valuesC[i]) {
            maxHeight = (short)LevelData.valuesC[i];
         }
      }

      maxOffsetA = (short)(maxOffset + Cell.gap);
      maxOffsetB = (short)(maxHeight + Cell.gap);
      Cell[] options = new Cell[]{new Cell(SmsSender.smsPrices[0]), new Cell(SmsSender.smsPrices[1]), new Cell(SmsSender.smsPrices[2])};
      storePanel = new MenuList(options);
      storePanel.setCursor(Game.sprites[145]);
      storePanel.setOrigin(-1, -2);

      // Disables a store entry whose price string is the single character '0', so it cannot be
      // chosen.
      for(i = 0; i < SmsSender.smsPrices.length; ++i) {
         if (SmsSender.smsPrices[i].length() == 1 && SmsSender.smsPrices[i].charAt(0) == '0') {
            storePanel.setEnabled(i, false);
         }
      }

      choiceMenu = new MenuList(new Cell[]{Game.sprites[9], Game.sprites[10]});
      choiceMenu.setOrigin(-1, -2);
      // Price rows draw the 39-pixel coin at iconX - 19 = panelX - 38, so it ends just left of
      // centre. The amount text starts at panelX + 3.
      panelX = Config.screenWidth >> 1;
      panelY = Config.screenHeight >> 1;
      iconX = (short)(panelX - 19);
      Image medalsImage = ImageCache.getCached("medals");
      // Medal frames are square, with a side equal to the image height, so the strip can hold any
      // number of medals.
      medalSprite = new Sprite(medalsImage, (short)medalsImage.getHeight(), (short)medalsImage.getHeight());
      actionSprite = new Sprite(ImageCache.getCached("actions"), (short)39, (short)39);
      guiSprite = new Sprite(ImageCache.getCached("gui"), LevelData.frameRects, LevelData.frameTable);
      eventSprite = new Sprite(ImageCache.getCached("events"), (short)20, (short)20);
      boxSprite = new Sprite(ImageCache.getCached("box"), (short)40, (short)34);
      netImage = ImageCache.getCached("net");
      netWidth = (byte)netImage.getWidth();
      // loadFishData fills LevelData.frameCache and animTable here, before Aquarium.initTank and
      // the createFishSprite calls below run.
      loadFishData();
      Aquarium.initTank();

      fishSprite = new Sprite(ImageCache.getCached("fish01"), LevelData.offsetsA[0], (short)LevelData.valuesC[0]);
      fishSprite.setAnimation(Aquarium.swimFrames);
      // Adds up the vertical space that the state 26 page uses above pageLabel, plus two font
      // heights. The screen height minus this sum is then passed to each species label's
      // setPosition. Screens of 142 pixels or less drop the extra font-and-a-half line that paint
      // also skips there.
      int glassDrawY = 0;
      if (Config.screenHeight > 142) {
         glassDrawY = (Cell.fontHeight << 1) + Aquarium.maxFishSize + Cell.lineHeight + Cell.fontHeight + (Cell.fontHeight >> 1) + Cell.lineHeight + (Cell.fontHeight << 1);
      } else {
         glassDrawY = (Cell.fontHeight << 1) + Aquarium.maxFishSize + Cell.lineHeight + Cell.lineHeight + (Cell.fontHeight << 1);
      }

      fishSprites = new Sprite[Config.fishTypeCount];

      // Builds one animated sprite per species for the species pages, and sets the layout of the
      // species label cells 123 onward.
      for(i = 0; i < Config.fishTypeCount; ++i) {
         fishSprites[i] = Aquarium.createFishSprite(i);
         fishSprites[i].setAnimation(Aquarium.swimFrames);
         Game.sprites[123 + i].setPosition(Config.screenWidth - Cell.gap * 3, Config.screenHeight - glassDrawY);
      }

      fishIconSprite = Aquarium.createFishSprite(-1);
      fishIconSprite.setAnimation(Aquarium.swimFrames);
      pageLabel = Game.sprites[123];
      // Same idea as glassDrawY, for the option cells 197, 198 and 232 of states 33 to 35. Their
      // text has to fit below the title, the icon and the price row.
      int statOffset = 0;
      if (Config.screenHeight <= 142) {
         statOffset = (Cell.fontHeight >> 1) + Cell.lineHeight + Cell.lineHeight + 39 + Cell.lineHeight + Cell.lineHeight + (Cell.lineHeight << 1);
      } else {
         statOffset = (Cell.fontHeight >> 1) + Cell.lineHeight + Cell.lineHeight + 39 + Cell.lineHeight + 39 + Cell.lineHeight + (Cell.fontHeight << 1);
      }

      Game.sprites[197].setPosition(Config.screenWidth - Cell.gap * 3, Config.screenHeight - statOffset);
      Game.sprites[198].setPosition(Config.screenWidth - Cell.gap * 3, Config.screenHeight - statOffset);
      Game.sprites[232].setPosition(Config.screenWidth - Cell.gap * 3, Config.screenHeight - statOffset);
      // Space taken above the confirmation text of state 36, which is laid out through sprite 234.
      int confirmOffset = (Cell.fontHeight >> 1) + (Cell.lineHeight << 1) + 39 + Cell.lineHeight + (Cell.fontHeight << 1);
      Game.sprites[234].setPosition(Config.screenWidth - Cell.gap * 3, Config.screenHeight - confirmOffset);
      detailView = new MultiTapTextField("", Config.screenWidth >> 1, -1, false);
   }

   /**
    * Reads /res/fishes.bin in a fixed order: for each fish type, a 2D short array and then a 3D
    * short array. Any exception stops the reading and shows an error, which can leave later
    * entries null.
    */
   private static void loadFishData() {
      try {
         LevelData.frameCache = new short[Config.fishTypeCount][][];
         LevelData.animTable = new short[Config.fishTypeCount][][][];
         DataInputStream input = new DataInputStream(Midlet.openResource("/res/fishes.bin"));

         for(int i = 0; i < Config.fishTypeCount; ++i) {
            LevelData.frameCache[i] = ImageCache.readShortArray2D(input);
            LevelData.animTable[i] = ImageCache.readShortArray3D(input);
         }

         input.close();
      } catch (Exception e) {
         ImageCache.showError("In load: fishes.bin");
      }

   }

   public static void resetCounters() {
      frameCounter = 0;
      pendingIndex = 0;
   }

   public static void requestRedraw() {
      Game.needsRedraw = true;
   }

   /**
    * Order matters: the outgoing grid cursor is saved first, the new state is prepared next, and
    * the bookkeeping at the end runs last. Entering a state twice in a row re-runs its setup.
    */
   public static void setState(byte newState) {
      // Only states 22 and 14 keep their cursor position across visits. Other grids start from the
      // top each time because initGrid resets the cursor.
      if (gameState == 22) {
         savedIndex = selectedIndex;
         savedRow = row;
         savedColumn = column;
      } else if (gameState == 14) {
         savedIndexB = selectedIndex;
         savedRowB = row;
         savedColumnB = column;
      }

      switch (newState) {
         case 1:
            // One-time notifications: an intro message while the tank is empty, and a goal message
            // once bubbleCount reaches 50.
            if (!introShown && Aquarium.fishCount == 0) {
               addMessage((byte)6, Game.sprites[211]);
               introShown = true;
            }

            if (!goalShown && Aquarium.bubbleCount >= 50) {
               addMessage((byte)1, Game.sprites[236]);
               goalShown = true;
            }

            if (!needsRedraw) {
               needsRedraw = true;
               if (!Achievements.isUnlocked(0)) {
                  Achievements.setUnlocked(0, true);
                  addMessage((byte)7, Game.sprites[217]);
                  Achievements.save(false);
               } else {
                  addMessage((byte)2, Game.sprites[239]);
               }
            }
            break;
         // These detail and confirmation screens show actionSprite as a single still frame 3.
         case 13:
         case 27:
         case 28:
         case 29:
         case 36:
         case 40:
         case 41:
            actionSprite.setAnimation((byte[])null);
            actionSprite.setFrame(3);
            break;
         // initGrid resets the cursor to 0, so the saved cursor is restored after it.
         case 14:
            actionSprite.setAnimation(tabCodesB);
            initGrid(actionSprite);
            selectedIndex = savedIndexB;
            row = savedRowB;
            column = savedColumnB;
            break;
         case 15:
            // initGrid sets checkedFlags to null, so the flags have to be built after it.
            initGrid(boxSprite);
            checkedFlags = new boolean[tabCodesD.length];

            for(int i = 0; i < checkedFlags.length; ++i) {
               checkedFlags[i] = false;
            }

            // A timer of zero marks a cell as checked. The update handler of state 15 then opens
            // the buy page (31 or 32) instead of starting a level.
            if (Aquarium.bubbleSpawnTimer == 0) {
               checkedFlags[0] = true;
            }

            if (Aquarium.airBubbleSpawnTimer == 0) {
               checkedFlags[1] = true;
            }
            break;
         case 22:
            actionSprite.setAnimation(tabCodes);
            initGrid(actionSprite);
            selectedIndex = savedIndex;
            row = savedRow;
            column = savedColumn;
            break;
         case 30:
            actionSprite.setAnimation(tabCodesC);
            initGrid(actionSprite);
            checkedFlags = new boolean[tabCodesC.length];

            for(int i = 0; i < checkedFlags.length; ++i) {
               checkedFlags[i] = false;
            }

            // Marks the air pump, light bulb and second-tank cells that are already owned.
            if (Aquarium.hasAirPump) {
               checkedFlags[0] = true;
            }

            if (Aquarium.hasLightBulb) {
               checkedFlags[1] = true;
            }

            if (Aquarium.tankTwo) {
               checkedFlags[2] = true;
            }
            break;
         case 33:
            actionSprite.setAnimation(new byte[]{3, 10});
            break;
         case 34:
            actionSprite.setAnimation(new byte[]{3, 11});
            break;
         case 35:
            actionSprite.setAnimation(new byte[]{3, 12});
      }

      // Takes over nextMenu as pendingAction and clears it. setStateAndPanel sets nextMenu only
      // after this, so its panel becomes the active menu of the new state.
      previousState = gameState;
      gameState = newState;
      pendingAction = nextMenu;
      nextMenu = null;
      Game.needsRedraw = true;
   }

   /**
    * nextMenu is assigned after setState because setState clears it.
    */
   public static void setStateAndPanel(byte newState, MenuList panel) {
      setState(newState);
      nextMenu = panel;
   }

   public final void update() {
      int selectHeld = 0;
      // The menu gets first pick of the input. An up or down press moves its selection and ends
      // this frame's update. A select or fire press is cleared and remembered in the local
      // selectHeld.
      if (nextMenu != null) {
         selectHeld = !KeyInput.fireHeld && !KeyInput.selectHeld ? 0 : 1;
         if (selectHeld == 0) {
            if (KeyInput.downHeld) {
               nextMenu.selectNext();
               KeyInput.downHeld = false;
               return;
            }

            if (KeyInput.upHeld) {
               nextMenu.selectPrevious();
               KeyInput.upHeld = false;
               return;
            }
         } else {
            KeyInput.selectHeld = false;
            KeyInput.fireHeld = false;
         }
      }

      switch (gameState) {
         case 1:
            // Select opens the next queued notification only when no aquarium mode is active,
            // namely a running level, feeding, camera follow, kid cursor or adding food. With no
            // notification queued, it opens the grid of state 22.
            if (KeyInput.selectHeld && !Aquarium.levelRunning && !Aquarium.feedingMode && !Aquarium.followCamera && !Aquarium.hasKidCursor && !Aquarium.addingFood) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               GClosure pending;
               if ((pending = dequeueMessage()).state != -1) {
                  startTransition(pending, gameState, (MenuList)null);
               } else {
                  setState((byte)22);
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               if (Aquarium.levelRunning) {
                  Aquarium.levelRunning = false;
               } else if (Aquarium.feedingMode) {
                  Aquarium.feedingMode = false;
               } else if (Aquarium.hasKidCursor) {
                  Aquarium.hasKidCursor = false;
               } else if (Aquarium.addingFood) {
                  Aquarium.addingFood = false;
               } else {
                  Game.setState((byte)8, Game.mainMenu);
               }
            } else {
               world.handleInput();
            }
            break;
         case 13:
            // Uses the local flag, because the menu pre-handling above has already cleared
            // KeyInput.selectHeld.
            if (selectHeld != 0) {
               needsFish = true;
               SmsSender.setTarget(SmsSender.smsNumbers[selectedSlot], SmsSender.defaultSmsText);
               Game.setState((byte)108, (MenuList)null);
               setState((byte)22);
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               // Leaving the price list drops any pending retry, so resumePendingState does
               // nothing afterwards.
               queuedState = -1;
               setState(previousState);
            }
            break;
         case 14:
            moveCursor();
            if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Grid cells 0 to 3 open the species pages, upgrades, items and backgrounds.
               // Choosing backgrounds drops the old preview so paint rebuilds it.
               switch (selectedIndex) {
                  case 0:
                     setState((byte)26);
                     break;
                  case 1:
                     setState((byte)29);
                     break;
                  case 2:
                     setState((byte)28);
                     break;
                  case 3:
                     panelView = null;
                     setState((byte)27);
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)22);
            }
            break;
         case 15:
            moveCursor();
            if (KeyInput.selectHeld) {
               KeyInput.clearLastKey();
               KeyInput.selectHeld = false;
               switch (selectedIndex) {
                  case 0:
                     // If the box timer is zero, select goes to the buy page. Otherwise it returns
                     // to the aquarium and starts that level.
                     if (Aquarium.bubbleSpawnTimer == 0) {
                        setState((byte)31);
                     } else {
                        setState((byte)1);
                        Aquarium.startLevel((byte)0);
                     }
                     break;
                  case 1:
                     if (Aquarium.airBubbleSpawnTimer == 0) {
                        setState((byte)32);
                     } else {
                        setState((byte)1);
                        Aquarium.startLevel((byte)1);
                     }
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)22);
            }
            break;
         case 17:
            if (KeyInput.hashHeld || KeyInput.fireHeld) {
               KeyInput.fireHeld = false;
               KeyInput.hashHeld = false;
               KeyInput.clearLastKey();
               // Decides where to go after the overlay closes, based on the screen that opened it.
               // Closing after state 35 is what actually swaps tanks: tankTwo flips, achievement 3
               // follows it and the main loop is stopped.
               if (previousState == 40) {
                  setStateAndPanel((byte)26, (MenuList)null);
               } else if (previousState == 41) {
                  setStateAndPanel((byte)19, (MenuList)null);
               } else if (previousState != 33 && previousState != 34) {
                  if (previousState == 35) {
                     Aquarium.tankTwo = !Aquarium.tankTwo;
                     Achievements.setUnlocked(3, Aquarium.tankTwo);
                     Midlet.stopLoop();
                  } else if (previousState == 37) {
                     Achievements.setUnlocked(3, Aquarium.tankTwo);
                     Midlet.stopLoop();
                  } else {
                     setStateAndPanel(previousState, (MenuList)null);
                  }
               } else {
                  setStateAndPanel((byte)30, (MenuList)null);
               }
            }
            break;
         case 18:
            // Select jumps straight to the price list without going through setState, so
            // previousState stays unchanged. The list is reset to its first entry and centred
            // again.
            if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               storePanel.setCursor(Game.sprites[145]);
               storePanel.selectIndex(0);
               storePanel.originY = (short)(Config.screenHeight - storePanel.contentHeight() + rowHeight >> 1);
               actionSprite.setAnimation((byte[])null);
               actionSprite.setFrame(3);
               gameState = 13;
               nextMenu = storePanel;
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               // Assigned directly instead of through setState, so nothing is re-initialised for
               // the returned-to state.
               gameState = queuedState;
               queuedState = -1;
            }
            break;
         case 19:
            // If no fish is left, the view returns to the grid of state 22 when it came from the
            // overlay. Otherwise it first shows overlay 97.
            if (Aquarium.fishCount == 0) {
               if (previousState == 17) {
                  setState((byte)22);
               } else {
                  KeyInput.keyChanged = false;
                  overlay = Game.sprites[97];
                  setState((byte)17);
               }

               selectedFish = -1;
            } else if (KeyInput.leftHeld && selectedFish > Aquarium.firstFishIndex) {
               KeyInput.leftHeld = false;

               // Steps left past fish whose energy is zero or less, but stops at firstFishIndex
               // even if that fish has none. The right-hand loop stops at lastFishIndex in the
               // same way.
               while (--selectedFish > Aquarium.firstFishIndex && Aquarium.fishes[selectedFish].energy <= 0) {
               }

               fishSprite = Aquarium.createFishSprite((int)Aquarium.fishes[selectedFish].species);
               fishSprite.setAnimation(Aquarium.swimFrames);
            } else if (KeyInput.rightHeld && selectedFish < Aquarium.lastFishIndex || selectedFish < 0) {
               KeyInput.rightHeld = false;

               while (++selectedFish < Aquarium.lastFishIndex && Aquarium.fishes[selectedFish].energy <= 0) {
               }

               fishSprite = Aquarium.createFishSprite((int)Aquarium.fishes[selectedFish].species);
               fishSprite.setAnimation(Aquarium.swimFrames);
            } else if (KeyInput.selectHeld && !KeyInput.fireHeld && !Aquarium.fishes[selectedFish].kid) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               setState((byte)41);
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               Aquarium.followCamera = true;
               setState((byte)25);
            }
            break;
         case 20:
            if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               // Select acts only when oxygen is more than 4096 below 524288. For example, oxygen
               // 520000 passes because the difference is 4288.
               if (524288 - Aquarium.oxygen > 4096) {
                  Aquarium.startTitle();
                  setState((byte)1);
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)22);
            }
            break;
         case 22:
            if (KeyInput.selectHeld) {
               KeyInput.clearLastKey();
               KeyInput.selectHeld = false;
               switch (selectedIndex) {
                  case 0:
                     setState((byte)15);
                     break;
                  case 1:
                     setState((byte)20);
                     break;
                  case 2:
                     Aquarium.followCamera = true;
                     setState((byte)25);
                     break;
                  case 3:
                     // setStateAndPanel makes storePanel the active menu. The list is reset to its
                     // first entry and centred with the same formula as state 18.
                     setStateAndPanel((byte)13, storePanel);
                     storePanel.selectIndex(0);
                     storePanel.originY = (short)(Config.screenHeight - storePanel.contentHeight() + rowHeight >> 1);
                     break;
                  case 4:
                     setState((byte)14);
                     break;
                  case 5:
                     setState((byte)30);
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)1);
            } else {
               moveCursor();
            }
            break;
         case 24:
            // Up and down toggle the popup cell's checked mark. Hash or fire closes it and
            // restores the state and menu saved by startTransition.
            if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               popup.setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               popup.setChecked(true);
            } else if (KeyInput.hashHeld || KeyInput.fireHeld) {
               KeyInput.fireHeld = false;
               KeyInput.hashHeld = false;
               KeyInput.clearLastKey();
               setStateAndPanel(previousState, pendingAction);
            }
            break;
         case 25:
            if (Aquarium.fishCount == 0) {
               Aquarium.followCamera = false;
               if (previousState == 17) {
                  setState((byte)22);
               } else {
                  KeyInput.keyChanged = false;
                  overlay = Game.sprites[97];
                  setState((byte)17);
               }

               selectedFish = -1;
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               Aquarium.followCamera = false;
               setState((byte)22);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               Aquarium.followCamera = false;
               fishSprite = Aquarium.createFishSprite((int)Aquarium.fishes[selectedFish].species);
               fishSprite.setAnimation(Aquarium.swimFrames);
               setState((byte)19);
            } else if (!KeyInput.rightHeld && selectedFish >= 0) {
               if (KeyInput.leftHeld) {
                  KeyInput.leftHeld = false;
                  if (selectedFish > Aquarium.firstFishIndex) {
                     while (--selectedFish > Aquarium.firstFishIndex && Aquarium.fishes[selectedFish].energy <= 0) {
                     }
                  }
               }
            } else {
               KeyInput.rightHeld = false;
               if (selectedFish < Aquarium.lastFishIndex || selectedFish < 0) {
                  while (++selectedFish < Aquarium.lastFishIndex && Aquarium.fishes[selectedFish].energy <= 0) {
                  }
               }
            }
            break;
         case 26:
            // A page change needs more than 250 ms since the last one, so a held key cannot skip
            // species faster than the slide animation plays.
            if (KeyInput.rightHeld && Midlet.frameStart - lastPageSwitchTime > 250L) {
               KeyInput.rightHeld = false;
               if (currentLevel + 1 < Config.fishTypeCount) {
                  lastPage = currentLevel;
                  ++currentLevel;
                  bonusEnabled = !Aquarium.tankTwo && GameConstants.schoolingFlags[currentLevel] > 0 && Config.difficulty == 2;
                  pageLabel = Game.sprites[123 + currentLevel];
                  // Marks the new species label cell before it is drawn on this page.
                  pageLabel.state = 1;
                  lastPageSwitchTime = Midlet.frameStart;
               }
            } else if (KeyInput.leftHeld && Midlet.frameStart - lastPageSwitchTime > 250L) {
               KeyInput.leftHeld = false;
               if (currentLevel - 1 >= 0) {
                  lastPage = currentLevel;
                  --currentLevel;
                  bonusEnabled = !Aquarium.tankTwo && GameConstants.schoolingFlags[currentLevel] > 0 && Config.difficulty == 2;
                  pageLabel = Game.sprites[123 + currentLevel];
                  pageLabel.state = 1;
                  lastPageSwitchTime = Midlet.frameStart;
               }
            } else if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               pageLabel.setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               pageLabel.setChecked(true);
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)14);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // For schooling species in this mode, a popup built from sprite 235 is shown
               // instead. It returns to state 26 when closed.
               if (bonusEnabled) {
                  startTransition(new GClosure(this, (byte)6, Game.sprites[235]), (byte)26, (MenuList)null);
               } else {
                  // Fills the name field with the species' default text before the naming page
                  // opens.
                  detailView.setText(GameConstants.fishSpecies[currentLevel]);
                  setState((byte)40);
               }
            }
            break;
         case 27:
            if (KeyInput.rightHeld) {
               KeyInput.rightHeld = false;
               if (selectedBackground + 1 < Aquarium.algaeNames.length) {
                  ++selectedBackground;
                  panelView = null;
               }
            } else if (KeyInput.leftHeld) {
               KeyInput.leftHeld = false;
               if (selectedBackground - 1 >= 0) {
                  --selectedBackground;
                  panelView = null;
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)14);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               int slotIndex = 0;

               // Looks for the first of the ten food slots that is still empty. If all ten are
               // taken, overlay 208 is shown instead of a purchase.
               while(slotIndex < 10 && Aquarium.foodItems[slotIndex] != null) {
                  ++slotIndex;
               }

               if (slotIndex == 10) {
                  KeyInput.keyChanged = false;
                  overlay = Game.sprites[208];
                  setState((byte)17);
               } else if (money - GameConstants.spawnOffsets[selectedBackground] < 0) {
                  showPurchaseError(GameConstants.spawnOffsets[selectedBackground]);
               } else {
                  // Scrolls the view by the world height and one tile, centres cameraX and puts
                  // the preview halfway between minY and maxY. State 1 then continues with
                  // addingFood set. This relies on paint having rebuilt panelView since the last
                  // left or right press.
                  Aquarium.viewport.scrollBy(0, Aquarium.worldHeight);
                  Aquarium.viewport.scrollBy(0, Aquarium.tileSize);
                  Aquarium.addingFood = true;
                  Aquarium.cameraX = Config.screenWidth >> 1;
                  panelView.y = (short)((Aquarium.minY + ((Aquarium.maxY - Aquarium.minY) >> 1) - panelView.imageHeight));
                  setState((byte)1);
               }
            }
            break;
         case 28:
            if (KeyInput.rightHeld) {
               KeyInput.rightHeld = false;
               if (selectedItem + 1 < Config.slotCount) {
                  ++selectedItem;
               }
            } else if (KeyInput.leftHeld) {
               KeyInput.leftHeld = false;
               if (selectedItem - 1 >= 0) {
                  --selectedItem;
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)14);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // A placed item (uiImageX not -1) is sold back for half its price, rounded down by
               // integer division. A price of 250 returns 125.
               if (Aquarium.uiImageX[selectedItem] != -1) {
                  Aquarium.uiImageX[selectedItem] = -1;
                  money += GameConstants.priceSteps[selectedItem] / 2;
                  Achievements.save(false);
                  overlay = Game.sprites[206];
                  setStateAndPanel((byte)17, (MenuList)null);
               } else if (money - GameConstants.priceSteps[selectedItem] < 0) {
                  showPurchaseError(GameConstants.priceSteps[selectedItem]);
               } else {
                  // Buying an item only prepares placement here: state 1 continues with
                  // hasKidCursor set.
                  Aquarium.viewport.scrollBy(0, Aquarium.worldHeight);
                  Aquarium.viewport.scrollBy(0, Aquarium.tileSize);
                  Aquarium.hasKidCursor = true;
                  Aquarium.cameraX = Config.screenWidth >> 1;
                  setState((byte)1);
               }
            }
            break;
         case 29:
            if (KeyInput.rightHeld) {
               KeyInput.rightHeld = false;
               if (selectedUpgrade + 1 < Config.upgradeCount) {
                  ++selectedUpgrade;
               }
            } else if (KeyInput.leftHeld) {
               KeyInput.leftHeld = false;
               if (selectedUpgrade - 1 >= 0) {
                  --selectedUpgrade;
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)14);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Owned upgrades sell for half their price. Buying one deducts the price at once
               // and calls placeCreatures before returning to the aquarium.
               if (Aquarium.spriteActive[selectedUpgrade]) {
                  Aquarium.spriteActive[selectedUpgrade] = false;
                  money += GameConstants.spawnRanges[selectedUpgrade] / 2;
                  Achievements.save(false);
                  overlay = Game.sprites[206];
                  setStateAndPanel((byte)17, (MenuList)null);
               } else if (money - GameConstants.spawnRanges[selectedUpgrade] < 0) {
                  showPurchaseError(GameConstants.spawnRanges[selectedUpgrade]);
               } else {
                  Aquarium.spriteActive[selectedUpgrade] = true;
                  money -= GameConstants.spawnRanges[selectedUpgrade];
                  Achievements.save(false);
                  Aquarium.placeCreatures();
                  setState((byte)1);
               }
            }
            break;
         case 30:
            moveCursor();
            if (KeyInput.selectHeld) {
               KeyInput.clearLastKey();
               KeyInput.selectHeld = false;
               switch (selectedIndex) {
                  case 0:
                     setState((byte)33);
                     break;
                  case 1:
                     setState((byte)34);
                     break;
                  case 2:
                     // sellValue is computed when the sell page opens, so its paint and the later
                     // tank reset both use the same figure.
                     sellValue = totalOwnedCost();
                     setState((byte)36);
               }
            } else if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)22);
            }
            break;
         case 31:
         case 32:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState(previousState);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               int boxIndex = 0;
               if (gameState == 31) {
                  boxIndex = 0;
               } else if (gameState == 32) {
                  boxIndex = 1;
               }

               // Box 0 belongs to state 31 and box 1 to state 32. A successful purchase sets that
               // box's timer to 350, matching the "+ 350" drawn in paint.
               if (money - GameConstants.speedSteps[boxIndex] < 0) {
                  showPurchaseError(GameConstants.speedSteps[boxIndex]);
               } else {
                  if (gameState == 31) {
                     Aquarium.bubbleSpawnTimer = 350;
                  } else if (gameState == 32) {
                     Aquarium.airBubbleSpawnTimer = 350;
                  }

                  money -= GameConstants.speedSteps[boxIndex];
                  Achievements.save(false);
                  setState((byte)15);
               }
            }
            break;
         case 33:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState(previousState);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Toggles the air pump: buying costs scoreSteps[0] and selling refunds half of it.
               // The outcome is reported through the overlay of state 17, which then returns to
               // the grid of state 30.
               if (!Aquarium.hasAirPump) {
                  if (money - GameConstants.scoreSteps[0] < 0) {
                     showPurchaseError(GameConstants.scoreSteps[0]);
                  } else {
                     money -= GameConstants.scoreSteps[0];
                     Aquarium.hasAirPump = true;
                     overlay = Game.sprites[89];
                     Achievements.save(false);
                     setStateAndPanel((byte)17, (MenuList)null);
                  }
               } else {
                  money += GameConstants.scoreSteps[0] / 2;
                  Aquarium.hasAirPump = false;
                  overlay = Game.sprites[199];
                  Achievements.save(false);
                  setStateAndPanel((byte)17, (MenuList)null);
               }
            } else if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               Game.sprites[197].setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               Game.sprites[197].setChecked(true);
            }
            break;
         case 34:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState(previousState);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Same toggle as state 33, for the light bulb with scoreSteps[1].
               if (!Aquarium.hasLightBulb) {
                  if (money - GameConstants.scoreSteps[1] < 0) {
                     showPurchaseError(GameConstants.scoreSteps[1]);
                  } else {
                     money -= GameConstants.scoreSteps[1];
                     Aquarium.hasLightBulb = true;
                     overlay = Game.sprites[89];
                     Achievements.save(false);
                     setStateAndPanel((byte)17, (MenuList)null);
                  }
               } else {
                  money += GameConstants.scoreSteps[1] / 2;
                  Aquarium.hasLightBulb = false;
                  overlay = Game.sprites[199];
                  Achievements.save(false);
                  setStateAndPanel((byte)17, (MenuList)null);
               }
            } else if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               Game.sprites[198].setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               Game.sprites[198].setChecked(true);
            }
            break;
         case 35:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)30);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Moving to the second tank costs 199 after the owned items are credited. With
               // money 150 and sellValue 60, 11 remains. With money 50 the shortage passed on is
               // 139, and the hint shows 139 - 50 as "$0.89". Going back refunds sellValue plus
               // 99. tankTwo itself flips only when the overlay closes.
               if (!Aquarium.tankTwo) {
                  if (money + sellValue - 199 < 0) {
                     showPurchaseError((short)(199 - sellValue));
                  } else {
                     Aquarium.resetTank();
                     money += sellValue;
                     money -= 199;
                     overlay = Game.sprites[230];
                     setStateAndPanel((byte)17, (MenuList)null);
                  }
               } else {
                  Aquarium.resetTank();
                  money += sellValue;
                  money += 99;
                  overlay = Game.sprites[231];
                  setStateAndPanel((byte)17, (MenuList)null);
               }
            } else if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               Game.sprites[232].setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               Game.sprites[232].setChecked(true);
            }
            break;
         case 36:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)30);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               setState((byte)35);
            } else if (KeyInput.upHeld) {
               Game.needsRedraw = true;
               Game.sprites[234].setChecked(false);
            } else if (KeyInput.downHeld) {
               Game.needsRedraw = true;
               Game.sprites[234].setChecked(true);
            }
            break;
         case 40:
            // 53 equals Canvas.KEY_NUM5. While the last key was that key or Config.altKey, hash
            // and select fall through to detailView.update instead of leaving or buying.
            if (KeyInput.hashHeld && KeyInput.lastKeyCode != Config.altKey) {
               KeyInput.hashHeld = false;
               setState((byte)26);
            } else if (KeyInput.selectHeld && KeyInput.lastKeyCode != 53) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               if (money - GameConstants.fishSizes[currentLevel] < 0) {
                  showPurchaseError(GameConstants.fishSizes[currentLevel]);
               } else if (Aquarium.fishCount < Aquarium.maxFishCount) {
                  money -= GameConstants.fishSizes[currentLevel];
                  totalSpent += GameConstants.fishSizes[currentLevel];
                  world.addFish((byte)currentLevel, detailView.text);
                  Achievements.save(false);
                  overlay = Game.sprites[89];
                  setStateAndPanel((byte)17, (MenuList)null);
               } else {
                  KeyInput.keyChanged = false;
                  overlay = Game.sprites[208];
                  setState((byte)17);
                  previousState = 1;
                  addMessage((byte)6, Game.sprites[210]);
               }
            } else {
               detailView.update();
            }
            break;
         case 41:
            if (KeyInput.hashHeld) {
               KeyInput.hashHeld = false;
               setState((byte)19);
            } else if (KeyInput.selectHeld) {
               KeyInput.selectHeld = false;
               KeyInput.clearLastKey();
               // Refunds half the species price, scaled by remaining energy out of 524288. With
               // price 300 and energy 262144: 150 * 262144 / 524288 = 75, shown as "$0.75".
               int price = GameConstants.fishSizes[Aquarium.fishes[selectedFish].species];
               int halfPrice = price / 2;
               int refund = halfPrice * Aquarium.fishes[selectedFish].energy / 524288;
               money += refund;
               Aquarium.removeFish(selectedFish);
               selectedFish = -1;
               Achievements.save(false);
               overlay = Game.sprites[99];
               setStateAndPanel((byte)17, (MenuList)null);
            }
            break;
         case 42:
            // Confirms the kid's name, with the same key exclusions as state 40. previousState is
            // set after the call so the overlay returns to the aquarium.
            if (KeyInput.hashHeld && KeyInput.lastKeyCode != 53 && !KeyInput.altHeld) {
               KeyInput.hashHeld = false;
               KeyInput.clearLastKey();
               Aquarium.addFishOrKid(Aquarium.kidIndex, detailView.text, true);
               Achievements.save(false);
               overlay = Game.sprites[237];
               setStateAndPanel((byte)17, (MenuList)null);
               previousState = 1;
            } else {
               detailView.update();
            }
      }

   }

   public final void paint(Graphics g) {
      // States 1 and 25 draw the aquarium over the whole screen themselves, so the shared backdrop
      // is skipped for them.
      if (gameState != 1 && gameState != 25) {
         Game.paintScreen(g);
      }

      int lineHeight = 0;
      int ecoIndex = 0;
      switch (gameState) {
         case 1:
            if (Aquarium.viewport.dirty) {
               Aquarium.viewport.redraw();
            }

            // While an achievement display or an SMS send is active, only the cached viewport is
            // drawn instead of the full world.
            if (!Achievements.active && !SmsSender.sending) {
               world.paint(g);
            } else {
               Aquarium.viewport.render(g);
            }

            drawBottomBar(g);
            break;
         case 13:
            lineHeight = storePanel.originY - rowHeight;
            actionSprite.setFrame(3);
            actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
            actionSprite.paint(g);
            // Writes selectedSlot during paint. The select handler of state 13 relies on this
            // value.
            selectedSlot = (byte)storePanel.selected;
            Cell.drawText(g, "+ " + formatMoney((int)GameConstants.timeLimits[selectedSlot]), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            storePanel.paint(g);
            Game.drawSoftKeys(g, 7, 12);
            break;
         case 14:
            Game.sprites[86].paint(g, -199, gridTop - Cell.lineHeight - (Cell.fontHeight >> 1));
            drawGrid(g, Game.sprites[168 + selectedIndex]);
            Game.drawSoftKeys(g, 7, 8);
            break;
         case 15:
            Game.sprites[82].paint(g, -199, gridTop - Cell.lineHeight - (Cell.fontHeight >> 1));
            drawGrid(g, Game.sprites[180 + selectedIndex]);
            Game.drawSoftKeys(g, 7, 8);
            break;
         case 17:
            // A boxWidth of 0 means the overlay has not been laid out yet. It is then wrapped to
            // the screen width minus four gaps and centred from its row count.
            if (overlay.boxWidth == 0) {
               overlay.setPosition(Config.screenWidth - (Cell.gap << 2), 0);
            }

            overlay.drawAt(g, Config.screenWidth - overlay.boxWidth >> 1, panelY - (overlay.rows * Cell.lineHeight >> 1));
            Game.drawSoftKeys(g, -1, 13);
            break;
         case 18:
            hintLabel.drawAt(g, Config.screenWidth - hintLabel.boxWidth >> 1, hintY);
            Game.drawSoftKeys(g, 9, 10);
            break;
         case 19:
            // Guards against no selection and against indexes of 40 or more before fishes is read.
            if (selectedFish >= 0 && selectedFish < 40) {
               lineHeight = Cell.fontHeight >> 1;
               Game.sprites[191].paint(g, -199, lineHeight);
               lineHeight += Cell.lineHeight;
               Aquarium.fishes[selectedFish].cell.paint(g, -199, lineHeight);
               // Kids use the shared kid sprite; other fish use their species sprite.
               fishSprite = Aquarium.fishes[selectedFish].kid ? fishIconSprite : fishSprites[Aquarium.fishes[selectedFish].species];
               lineHeight += (Aquarium.maxFishSize >> 1) + Cell.lineHeight;
               fishSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
               fishSprite.paint(g);
               if (Midlet.frameStart - lastAnimTime > 70L) {
                  fishSprite.nextFrame();
                  lastAnimTime = Midlet.frameStart;
               }

               // Arrow frames 3 and 4 mark a direction that can still move, and frames 5 and 6
               // mark the end of the list. Both sides are checked against the first and last fish
               // indexes.
               guiSprite.setFrame(selectedFish > Aquarium.firstFishIndex ? 3 : 5);
               guiSprite.setPosition((short)0, (short)((Cell.fontHeight << 1) + (Aquarium.maxFishSize >> 1) + (Cell.lineHeight >> 1)));
               guiSprite.paint(g);
               guiSprite.setFrame(selectedFish < Aquarium.lastFishIndex ? 4 : 6);
               guiSprite.setPosition((short)Config.screenWidth, (short)((Cell.fontHeight << 1) + (Aquarium.maxFishSize >> 1) + (Cell.lineHeight >> 1)));
               guiSprite.paint(g);
               if (Config.screenHeight == 116) {
                  lineHeight += Cell.lineHeight;
               } else {
                  lineHeight += Cell.lineHeight << 1;
               }

               guiSprite.setFrame(21);
               guiSprite.setPosition((short)Cell.gap, (short)lineHeight);
               guiSprite.paint(g);
               lineHeight += 12;
               int barX = 39 + (Cell.gap << 1);
               // Converts energy to a percentage of 524288, so 393216 draws a 75% bar. Fullness
               // below uses the same scale.
               drawProgressBar(g, barX, lineHeight, Config.screenWidth - barX - Cell.gap, Aquarium.fishes[selectedFish].energy * 100 / 524288);
               Game.sprites[192].paint(g, barX, lineHeight - Cell.lineHeight);
               if (Config.screenHeight <= 130) {
                  lineHeight += lineSpacing >> 1;
               } else {
                  lineHeight += lineSpacing;
               }

               guiSprite.setFrame(15);
               guiSprite.setPosition((short)Cell.gap, (short)lineHeight);
               guiSprite.paint(g);
               lineHeight += 12;
               barX = 39 + (Cell.gap << 1);
               drawProgressBar(g, barX, lineHeight, Config.screenWidth - barX - Cell.gap, Aquarium.fishes[selectedFish].fullness * 100 / 524288);
               Game.sprites[193].paint(g, barX, lineHeight - Cell.lineHeight);
               // Heights 142 and 149 use half spacing before the age line, like screens of 130
               // pixels or less.
               if (Config.screenHeight != 142 && Config.screenHeight != 149) {
                  if (Config.screenHeight <= 130) {
                     lineHeight += lineSpacing >> 1;
                  } else {
                     lineHeight += lineSpacing;
                  }
               } else {
                  lineHeight += lineSpacing >> 1;
               }

               ecoIndex = Game.sprites[101].paint(g, Cell.gap, lineHeight);
               // Age is shown as whole multiples of 86400, the number of seconds in a day,
               // followed by sprite 143. State 20 uses the same sprite after hours / 24.
               ecoIndex = Cell.drawText(g, ": " + (Aquarium.fishes[selectedFish].age / 86400), ecoIndex, lineHeight);
               ecoIndex += Cell.gap;
               Game.sprites[143].paint(g, ecoIndex, lineHeight);
               Game.drawSoftKeys(g, Aquarium.fishes[selectedFish].kid ? -1 : 102, 8);
            }
            break;
         case 20:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[91].paint(g, -199, lineHeight);
            if (compactLayout) {
               lineHeight += Cell.lineHeight;
            } else {
               lineHeight += Cell.lineHeight << 1;
            }

            guiSprite.setFrame(13);
            guiSprite.setPosition((short)Cell.gap, (short)lineHeight);
            guiSprite.paint(g);
            lineHeight += 12;
            int barLeft = 39 + (Cell.gap << 1);
            drawProgressBar(g, barLeft, lineHeight, Config.screenWidth - barLeft - Cell.gap, Aquarium.oxygen * 100 / 524288);
            Game.sprites[185].paint(g, barLeft, lineHeight - Cell.lineHeight);
            int use;
            // Under 24 hours the count is shown in hours, with sprite 147. From 24 up it is shown
            // as hours / 24 with sprite 143, so 50 hours shows 2.
            if (Aquarium.oxygenHoursLeft > 0) {
               ecoIndex = Game.sprites[209].paint(g, barLeft, lineHeight + 15);
               ecoIndex += Cell.gap;
               if (Aquarium.oxygenHoursLeft < 24) {
                  use = Cell.drawText(g, "" + Aquarium.oxygenHoursLeft, ecoIndex, lineHeight + 15);
                  use += Cell.gap;
                  Game.sprites[147].paint(g, use, lineHeight + 15);
               } else {
                  use = Cell.drawText(g, "" + Aquarium.oxygenHoursLeft / 24, ecoIndex, lineHeight + 15);
                  use += Cell.gap;
                  Game.sprites[143].paint(g, use, lineHeight + 15);
               }
            }

            lineHeight += lineSpacing;
            guiSprite.setFrame(14);
            guiSprite.setPosition((short)Cell.gap, (short)lineHeight);
            guiSprite.paint(g);
            lineHeight += 12;
            barLeft = 39 + (Cell.gap << 1);
            drawProgressBar(g, barLeft, lineHeight, Config.screenWidth - barLeft - Cell.gap, Aquarium.sunlight * 100 / 524288);
            ecoIndex = Game.sprites[186].paint(g, barLeft, lineHeight - Cell.lineHeight);
            if (Aquarium.sunlightHoursLeft > 0) {
               ecoIndex += Cell.gap;
               use = Cell.drawText(g, "(" + Aquarium.sunlightHoursLeft, ecoIndex, lineHeight - Cell.lineHeight);
               use += Cell.gap;
               use = Game.sprites[147].paint(g, use, lineHeight - Cell.lineHeight);
               Cell.drawText(g, ")", use, lineHeight - Cell.lineHeight);
            }

            ecoIndex = 39 + (Cell.gap << 1);
            ecoIndex = Game.sprites[190].paint(g, ecoIndex, lineHeight + 15);
            ecoIndex += Cell.gap;
            // The pump and bulb bonuses are appended as literal text, so a gain of 5 with both
            // owned reads "5+10+15" rather than a total.
            ecoIndex = Cell.drawText(g, "" + Aquarium.oxygenGain + (Aquarium.hasAirPump ? "+10" : "") + (Aquarium.hasLightBulb ? "+15" : ""), ecoIndex, lineHeight + 15);
            ecoIndex += Cell.gap;
            Game.sprites[189].paint(g, ecoIndex, lineHeight + 15);
            lineHeight += lineSpacing;
            guiSprite.setFrame(15);
            guiSprite.setPosition((short)Cell.gap, (short)lineHeight);
            guiSprite.paint(g);
            lineHeight += 12;
            barLeft = 39 + (Cell.gap << 1);
            // Bubbles from both kinds count against 840. For example, 420 live bubbles fill half
            // the bar.
            drawProgressBar(g, barLeft, lineHeight, Config.screenWidth - barLeft - Cell.gap, (Aquarium.bubbleLiveCount + Aquarium.airBubbleLiveCount) * 100 / 840);
            Game.sprites[187].paint(g, barLeft, lineHeight - Cell.lineHeight);
            lineHeight += lineSpacing;
            ecoIndex = Game.sprites[188].paint(g, Cell.gap, lineHeight);
            ecoIndex = Cell.drawText(g, ": " + Aquarium.fishCount + "/" + Aquarium.maxFishCount, ecoIndex, lineHeight);
            ecoIndex += Cell.gap;
            Game.sprites[189].paint(g, ecoIndex, lineHeight);
            // The left soft key appears only when bubbleCount is above zero.
            if (Aquarium.bubbleCount > 0) {
               Game.drawSoftKeys(g, 96, 8);
            } else {
               Game.drawSoftKeys(g, -1, 8);
            }
            break;
         case 22:
            Game.sprites[80].paint(g, -199, gridTop - Cell.lineHeight - (Cell.fontHeight >> 1));
            drawGrid(g, Game.sprites[82 + selectedIndex]);
            Game.drawSoftKeys(g, 7, 78);
            break;
         case 24:
            drawFrame(g, Cell.gap, (Config.screenHeight >> 2) - (Cell.gap << 1), Config.screenWidth - (Cell.gap << 1), Config.screenHeight >> 1);
            eventSprite.setFrame(popupKey);
            eventSprite.setPosition((short)(Config.screenWidth - 20 >> 1), (short)((Config.screenHeight >> 2) - (Cell.gap << 1) - 20));
            eventSprite.paint(g);
            popup.drawAt(g, Cell.gap << 1, Config.screenHeight >> 2);
            Game.drawSoftKeys(g, -1, 13);
            break;
         case 25:
            if (Aquarium.viewport.dirty) {
               Aquarium.viewport.redraw();
            }

            world.paint(g);
            Game.drawSoftKeys(g, 7, 12);
            break;
         case 26:
            Game.sprites[168].paint(g, -199, Cell.fontHeight >> 1);
            // lineHeight here is the vertical centre of the fish box, which the slide and the
            // arrows both use.
            lineHeight = (Cell.fontHeight << 1) + (Aquarium.maxFishSize >> 1) + (Cell.lineHeight >> 1);
            drawFrame(g, Cell.gap << 2, lineHeight - (Aquarium.maxFishSize >> 1), Config.screenWidth - (Cell.gap << 3), Aquarium.maxFishSize);
            fishSprite = fishSprites[currentLevel];
            long delta;
            // Slides both fish across over 250 ms. On a 240-pixel screen moving forward, at delta
            // 125 the old fish is at 120 - 60 = 60 and the new one at 240 - 60 = 180. Moving back
            // mirrors this. After 250 ms the new fish sits at the centre.
            if ((delta = Midlet.frameStart - lastPageSwitchTime) < 250L) {
               if (lastPage < currentLevel) {
                  fishSprites[lastPage].setPosition((short)(int)((long)(Config.screenWidth >> 1) - (long)(Config.screenWidth >> 1) * delta / 250L), (short)lineHeight);
                  fishSprites[lastPage].paint(g);
                  fishSprite.setPosition((short)(int)((long)Config.screenWidth - (long)(Config.screenWidth >> 1) * delta / 250L), (short)lineHeight);
               } else if (lastPage > currentLevel) {
                  fishSprites[lastPage].setPosition((short)(int)((long)(Config.screenWidth >> 1) + (long)(Config.screenWidth >> 1) * delta / 250L), (short)lineHeight);
                  fishSprites[lastPage].paint(g);
                  fishSprite.setPosition((short)(int)((long)(Config.screenWidth >> 1) * delta / 250L), (short)lineHeight);
               }
            } else {
               fishSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
            }

            fishSprite.paint(g);
            // The owned mark is drawn only once the slide has finished.
            if (bonusEnabled && delta > 250L) {
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
               guiSprite.paint(g);
            }

            if (Midlet.frameStart - lastAnimTime > 70L) {
               fishSprite.nextFrame();
               lastAnimTime = Midlet.frameStart;
            }

            guiSprite.setFrame(currentLevel > 0 ? 3 : 5);
            guiSprite.setPosition((short)0, (short)((Cell.fontHeight << 1) + (Aquarium.maxFishSize >> 1) + (Cell.lineHeight >> 1)));
            guiSprite.paint(g);
            guiSprite.setFrame(currentLevel + 1 < Config.fishTypeCount ? 4 : 6);
            guiSprite.setPosition((short)Config.screenWidth, (short)((Cell.fontHeight << 1) + (Aquarium.maxFishSize >> 1) + (Cell.lineHeight >> 1)));
            guiSprite.paint(g);
            lineHeight = (Cell.fontHeight << 1) + Aquarium.maxFishSize + Cell.lineHeight;
            Game.sprites[103 + currentLevel].paint(g, -199, lineHeight);
            if (Config.screenHeight > 142) {
               lineHeight += Cell.fontHeight + (Cell.fontHeight >> 1);
               Game.sprites[148].paint(g, Cell.gap, lineHeight);
            }

            lineHeight += Cell.lineHeight;
            pageLabel.drawAt(g, Cell.gap, lineHeight);
            Game.drawSoftKeys(g, bonusEnabled ? 4 : 7, 8);
            break;
         case 27:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[171].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[225 + selectedBackground].paint(g, -199, lineHeight);
            // Rebuilt only after a change of background sets panelView to null. It is scaled from
            // half the screen height and centred horizontally.
            if (panelView == null) {
               panelView = new WaveImage(Aquarium.algaeImages[selectedBackground], (byte)selectedBackground, (Config.screenHeight >> 1) / Aquarium.algaeImages[selectedBackground].getHeight(), Aquarium.minAlgaeHeight, Config.screenWidth - Aquarium.algaeImages[selectedBackground].getWidth() >> 1, Config.screenHeight - (Cell.lineHeight << 1) - 39);
            }

            panelView.draw(g, 0, 0);
            guiSprite.setFrame(selectedBackground > 0 ? 3 : 5);
            guiSprite.setPosition((short)0, (short)(Config.screenHeight >> 1));
            guiSprite.paint(g);
            guiSprite.setFrame(selectedBackground + 1 < Aquarium.algaeNames.length ? 4 : 6);
            guiSprite.setPosition((short)Config.screenWidth, (short)(Config.screenHeight >> 1));
            guiSprite.paint(g);
            short price;
            String text;
            // Screens shorter than 142 pixels show only the price text near the bottom. Taller
            // ones add the coin icon row under the preview.
            if (Config.screenHeight < 142) {
               price = GameConstants.spawnOffsets[selectedBackground];
               text = "- " + formatMoney((int)price);
               Cell.drawText(g, text, panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               price = GameConstants.spawnOffsets[selectedBackground];
               lineHeight += (Config.screenHeight >> 1) + (Cell.lineHeight << 1);
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, "- " + formatMoney((int)price), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, 31, 12);
            break;
         case 28:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[170].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[200 + selectedItem].paint(g, -199, lineHeight);
            Image uiImage = Aquarium.uiImages[selectedItem];
            boolean isBought;
            // A placed item gets the owned mark. Its price is shown as income of half the price
            // instead of the full cost.
            if (isBought = Aquarium.uiImageX[selectedItem] != -1) {
               g.drawImage(uiImage, Config.screenWidth - uiImage.getWidth() >> 1, lineHeight + Cell.lineHeight + (Aquarium.maxUiHeight - uiImage.getHeight() >> 1), 0);
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)(lineHeight + Cell.lineHeight + (Aquarium.maxUiHeight >> 1)));
               guiSprite.paint(g);
            } else {
               g.drawImage(uiImage, Config.screenWidth - uiImage.getWidth() >> 1, lineHeight + Cell.lineHeight + (Aquarium.maxUiHeight - uiImage.getHeight() >> 1), 0);
            }

            guiSprite.setFrame(selectedItem > 0 ? 3 : 5);
            guiSprite.setPosition((short)0, (short)(lineHeight + (Aquarium.maxUiHeight >> 1)));
            guiSprite.paint(g);
            guiSprite.setFrame(selectedItem + 1 < Config.slotCount ? 4 : 6);
            guiSprite.setPosition((short)Config.screenWidth, (short)(lineHeight + (Aquarium.maxUiHeight >> 1)));
            guiSprite.paint(g);
            price = GameConstants.priceSteps[selectedItem];
            if (Config.screenHeight <= 142) {
               Cell.drawText(g, (isBought ? "+" : "-") + formatMoney(isBought ? (int)(price / 2) : (int)price), panelX - (Cell.gap << 1), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               lineHeight += Aquarium.maxUiHeight + Cell.lineHeight;
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, (isBought ? "+ " : "- ") + formatMoney(isBought ? (int)(price / 2) : (int)price), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, isBought ? 102 : 31, 12);
            break;
         case 29:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[169].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[220 + selectedUpgrade].paint(g, -199, lineHeight);
            lineHeight += 40 + Cell.lineHeight;
            boolean isOwned;
            // Owned upgrades get the owned mark over the creature. The price line shows half as
            // income, matching the refund in update.
            if (isOwned = Aquarium.spriteActive[selectedUpgrade]) {
               Aquarium.sprites[selectedUpgrade].setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
               Aquarium.sprites[selectedUpgrade].paint(g);
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
               guiSprite.paint(g);
            } else {
               Aquarium.sprites[selectedUpgrade].setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
               Aquarium.sprites[selectedUpgrade].paint(g);
            }

            guiSprite.setFrame(selectedUpgrade > 0 ? 3 : 5);
            guiSprite.setPosition((short)0, (short)lineHeight);
            guiSprite.paint(g);
            guiSprite.setFrame(selectedUpgrade + 1 < Config.upgradeCount ? 4 : 6);
            guiSprite.setPosition((short)Config.screenWidth, (short)lineHeight);
            guiSprite.paint(g);
            price = GameConstants.spawnRanges[selectedUpgrade];
            if (Config.screenHeight < 142) {
               Cell.drawText(g, (isOwned ? "+ " : "- ") + formatMoney(isOwned ? (int)(price / 2) : (int)price), panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               lineHeight += 20 + Cell.lineHeight;
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, (isOwned ? "+ " : "- ") + formatMoney(isOwned ? (int)(price / 2) : (int)price), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, isOwned ? 102 : 31, 12);
            break;
         case 30:
            Game.sprites[87].paint(g, -199, gridTop - Cell.lineHeight - (Cell.fontHeight >> 1));
            drawGrid(g, Game.sprites[174 + selectedIndex]);
            Game.drawSoftKeys(g, 7, 8);
            break;
         case 31:
         case 32:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[207].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight << 1;
            // Frame 0 of boxSprite belongs to state 31 and frame 1 to state 32, the same mapping
            // update uses for speedSteps.
            ecoIndex = 0;
            if (gameState == 31) {
               ecoIndex = 0;
            } else if (gameState == 32) {
               ecoIndex = 1;
            }

            boxSprite.setFrame(ecoIndex);
            boxSprite.setPosition((short)(iconX - (boxSprite.width >> 1)), (short)lineHeight);
            boxSprite.paint(g);
            Cell.drawText(g, "+ 350", panelX + 3, lineHeight + (boxSprite.height - Cell.fontHeight >> 1));
            lineHeight += Cell.lineHeight + boxSprite.height;
            actionSprite.setFrame(3);
            actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
            actionSprite.paint(g);
            Cell.drawText(g, "- " + formatMoney((int)GameConstants.speedSteps[ecoIndex]), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            Game.drawSoftKeys(g, 31, 12);
            break;
         case 33:
            lineHeight = Cell.fontHeight >> 1;
            // The title sprite switches between 196 and 195 depending on ownership. The option
            // cell 197, laid out in initGameData, is drawn below the icon.
            Game.sprites[Aquarium.hasAirPump ? 196 : 195].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[174].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            actionSprite.setFrame(1);
            actionSprite.setPosition((short)(Config.screenWidth - 39 >> 1), (short)lineHeight);
            actionSprite.paint(g);
            if (Aquarium.hasAirPump) {
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)(lineHeight + 19));
               guiSprite.paint(g);
            }

            lineHeight += 39 + Cell.lineHeight;
            Game.sprites[148].paint(g, Cell.gap, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[197].drawAt(g, Cell.gap, lineHeight);
            if (Config.screenHeight <= 142) {
               Cell.drawText(g, (Aquarium.hasAirPump ? "+ " : "- ") + formatMoney(Aquarium.hasAirPump ? (int)(GameConstants.scoreSteps[0] / 2) : (int)GameConstants.scoreSteps[0]), panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               lineHeight += Game.sprites[197].height;
               actionSprite.setFrame(0);
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, (Aquarium.hasAirPump ? "+ " : "- ") + formatMoney(Aquarium.hasAirPump ? (int)(GameConstants.scoreSteps[0] / 2) : (int)GameConstants.scoreSteps[0]), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, Aquarium.hasAirPump ? 102 : 31, 12);
            break;
         case 34:
            lineHeight = Cell.fontHeight >> 1;
            // Same layout as state 33, for the light bulb with option cell 198.
            Game.sprites[Aquarium.hasLightBulb ? 196 : 195].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[175].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            actionSprite.setFrame(1);
            actionSprite.setPosition((short)(Config.screenWidth - 39 >> 1), (short)lineHeight);
            actionSprite.paint(g);
            if (Aquarium.hasLightBulb) {
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)(lineHeight + 19));
               guiSprite.paint(g);
            }

            lineHeight += 39 + Cell.lineHeight;
            Game.sprites[148].paint(g, Cell.gap, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[198].drawAt(g, Cell.gap, lineHeight);
            if (Config.screenHeight <= 142) {
               Cell.drawText(g, (Aquarium.hasLightBulb ? "+ " : "- ") + formatMoney(Aquarium.hasLightBulb ? (int)(GameConstants.scoreSteps[1] / 2) : (int)GameConstants.scoreSteps[1]), panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               lineHeight += Game.sprites[198].height;
               actionSprite.setFrame(0);
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, (Aquarium.hasLightBulb ? "+ " : "- ") + formatMoney(Aquarium.hasLightBulb ? (int)(GameConstants.scoreSteps[1] / 2) : (int)GameConstants.scoreSteps[1]), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, Aquarium.hasLightBulb ? 102 : 31, 12);
            break;
         case 35:
            lineHeight = Cell.fontHeight >> 1;
            // Same layout as state 33, for the tank swap. The amounts 199 and 99 are the fixed
            // costs used in update.
            Game.sprites[Aquarium.tankTwo ? 196 : 195].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[176].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            actionSprite.setFrame(1);
            actionSprite.setPosition((short)(Config.screenWidth - 39 >> 1), (short)lineHeight);
            actionSprite.paint(g);
            if (Aquarium.tankTwo) {
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(Config.screenWidth >> 1), (short)(lineHeight + 19));
               guiSprite.paint(g);
            }

            lineHeight += 39 + Cell.lineHeight;
            Game.sprites[148].paint(g, Cell.gap, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[232].drawAt(g, Cell.gap, lineHeight);
            if (Config.screenHeight <= 142) {
               Cell.drawText(g, (Aquarium.tankTwo ? "+ " : "- ") + formatMoney(Aquarium.tankTwo ? 99 : 199), panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               lineHeight += Game.sprites[232].height;
               actionSprite.setFrame(0);
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, (Aquarium.tankTwo ? "+ " : "- ") + formatMoney(Aquarium.tankTwo ? 99 : 199), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, Aquarium.tankTwo ? 102 : 31, 12);
            break;
         case 36:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[233].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight << 1;
            Game.sprites[234].drawAt(g, Cell.gap, lineHeight);
            lineHeight += Game.sprites[234].height;
            actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
            actionSprite.paint(g);
            // Shows the sellValue computed when this page opened, not a fresh total.
            Cell.drawText(g, "+ " + formatMoney((int)sellValue), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            Game.drawSoftKeys(g, 0, 12);
            break;
         case 40:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[183].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Game.sprites[103 + currentLevel].paint(g, -199, lineHeight);
            fishSprite = fishSprites[currentLevel];
            lineHeight += (Aquarium.maxFishSize >> 1) + Cell.lineHeight;
            fishSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
            fishSprite.paint(g);
            if (Midlet.frameStart - lastAnimTime > 70L) {
               fishSprite.nextFrame();
               lastAnimTime = Midlet.frameStart;
            }

            lineHeight += (Aquarium.maxFishSize >> 1) + (Cell.fontHeight >> 1);
            Game.sprites[184].paint(g, -199, lineHeight);
            lineHeight += Cell.fontHeight * 3 / 2;
            // The name field is drawn a quarter of the screen width in from the left.
            detailView.paint(g, Config.screenWidth >> 2, lineHeight, true);
            if (Config.screenHeight < 142) {
               price = GameConstants.fishSizes[currentLevel];
               text = "- " + formatMoney((int)price);
               Cell.drawText(g, text, panelX - (Cell.gap << 2), Config.screenHeight - (Cell.lineHeight << 1));
            } else {
               price = GameConstants.fishSizes[currentLevel];
               lineHeight += Cell.lineHeight << 1;
               actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
               actionSprite.paint(g);
               Cell.drawText(g, "- " + formatMoney((int)price), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            }

            Game.drawSoftKeys(g, 31, 12);
            break;
         case 41:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[194].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            Aquarium.fishes[selectedFish].cell.paint(g, -199, lineHeight);
            fishSprite = fishSprites[Aquarium.fishes[selectedFish].species];
            lineHeight += (Aquarium.maxFishSize >> 1) + Cell.lineHeight;
            fishSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
            fishSprite.paint(g);
            if (Midlet.frameStart - lastAnimTime > 70L) {
               fishSprite.nextFrame();
               lastAnimTime = Midlet.frameStart;
            }

            lineHeight += Cell.lineHeight << 1;
            // Recomputes the same half-price-times-energy refund that update pays in state 41, so
            // the amount shown matches what selling gives.
            ecoIndex = GameConstants.fishSizes[Aquarium.fishes[selectedFish].species];
            use = ecoIndex / 2;
            int remaining = use * Aquarium.fishes[selectedFish].energy / 524288;
            actionSprite.setPosition((short)(iconX - 19), (short)lineHeight);
            actionSprite.paint(g);
            Cell.drawText(g, "+ " + formatMoney(remaining), panelX + 3, lineHeight + (39 - Cell.fontHeight >> 1));
            Game.drawSoftKeys(g, 102, 12);
            break;
         case 42:
            lineHeight = Cell.fontHeight >> 1;
            Game.sprites[238].paint(g, -199, lineHeight);
            lineHeight += Cell.lineHeight;
            // The title uses the species label cell for Aquarium.kidIndex.
            Game.sprites[103 + Aquarium.kidIndex].paint(g, -199, lineHeight);
            fishSprite = fishIconSprite;
            lineHeight += 4 + Cell.lineHeight;
            fishSprite.setPosition((short)(Config.screenWidth >> 1), (short)lineHeight);
            fishSprite.paint(g);
            if (Midlet.frameStart - lastAnimTime > 70L) {
               fishSprite.nextFrame();
               lastAnimTime = Midlet.frameStart;
            }

            lineHeight += 4 + (Cell.fontHeight >> 1);
            Game.sprites[184].paint(g, -199, lineHeight);
            lineHeight += Cell.fontHeight * 3 / 2;
            detailView.paint(g, Config.screenWidth >> 2, lineHeight, true);
            Game.drawSoftKeys(g, -1, 13);
            break;
         default:
            break;
      }

   }

   /**
    * Grows the rectangle by 2 pixels on each side. It draws an inner one-pixel border in the first
    * colour with single-pixel corner dots, then an outer border in the second colour one pixel
    * further out with its own corner dots.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height) {
      x -= 2;
      y -= 2;
      width += 4;
      height += 4;
      g.setColor(3421236);
      g.drawLine(x, y - 1, x + width - 1, y - 1);
      g.drawLine(x, y + height, x + width - 1, y + height);
      g.drawLine(x - 1, y, x - 1, y + height - 1);
      g.drawLine(x + width, y, x + width, y + height - 1);
      g.drawLine(x, y, x, y);
      g.drawLine(x, y + height - 1, x, y + height - 1);
      g.drawLine(x + width - 1, y, x + width - 1, y);
      g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
      g.setColor(16776975);
      g.drawLine(x - 1, y - 2, x + width, y - 2);
      g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
      g.drawLine(x - 2, y - 1, x - 2, y + height);
      g.drawLine(x + width + 1, y - 1, x + width + 1, y + height);
      g.drawLine(x - 1, y - 1, x - 1, y - 1);
      g.drawLine(x - 1, y + height, x - 1, y + height);
      g.drawLine(x + width, y - 1, x + width, y - 1);
      g.drawLine(x + width, y + height, x + width, y + height);
   }

   /**
    * Shows notification icons only when no aquarium mode is active. The right corner frame and,
    * when there are no icons, the left corner frame depend on whether a level or placement mode is
    * running.
    */
   private static void drawBottomBar(Graphics g) {
      boolean hasQueuedMessage = false;
      if (!Aquarium.feedingMode && !Aquarium.levelRunning && !Aquarium.followCamera && !Aquarium.hasKidCursor && !Aquarium.addingFood) {
         int msgCount;
         // Counts and draws filled slots from the bottom up, each 20 pixels higher. While
         // queueTimestamp is set it stops one slot short of the newest, which is animated
         // separately below. When all ten slots are filled and nothing is animating, msgCount
         // reaches 10, and the queueTimestamp check below short-circuits before slot 10 would be
         // read.
         for(msgCount = 0; msgCount < 10 && messageQueue[msgCount].state != -1 && (queueTimestamp == -1L || msgCount + 1 < 10 && messageQueue[msgCount + 1].state != -1); ++msgCount) {
            eventSprite.setFrame(messageQueue[msgCount].state);
            eventSprite.setPosition((short)2, (short)(Config.screenHeight - 2 - 20 * (msgCount + 1)));
            eventSprite.paint(g);
         }

         if (msgCount != 0) {
            hasQueuedMessage = true;
         }

         // the newest message slides down into its slot
         if (queueTimestamp != -1L && messageQueue[msgCount].state != -1) {
            // The animation lasts 100 ms for each slot above the newest one. With msgCount 2 it
            // takes 800 ms, and halfway through the icon is at half its final y, dropping from the
            // top edge. Once finished, queueTimestamp goes back to -1 and the icon joins the
            // static loop.
            long timeSinceTransition = Midlet.frameStart - queueTimestamp;
            long animDuration = 100L * (long)(10 - msgCount);
            if (timeSinceTransition > animDuration) {
               queueTimestamp = -1L;
               timeSinceTransition = animDuration;
            }

            eventSprite.setFrame(messageQueue[msgCount].state);
            eventSprite.setPosition((short)2, (short)((int)((long)(Config.screenHeight - 2 - 20 * (msgCount + 1)) * timeSinceTransition / animDuration)));
            eventSprite.paint(g);
         }
      }

      // Hint frames 7 and 19 appear outside the modes. Inside them frame 18 replaces 7, and frame
      // 20 is added on the left only for kid or food placement.
      if (!Aquarium.levelRunning && !Aquarium.feedingMode && !Aquarium.hasKidCursor && !Aquarium.addingFood) {
         if (!hasQueuedMessage) {
            guiSprite.setFrame(19);
            guiSprite.setPosition((short)0, (short)Config.screenHeight);
            guiSprite.paint(g);
         }

         guiSprite.setFrame(7);
         guiSprite.setPosition((short)Config.screenWidth, (short)Config.screenHeight);
         guiSprite.paint(g);
      } else {
         guiSprite.setFrame(18);
         guiSprite.setPosition((short)Config.screenWidth, (short)Config.screenHeight);
         guiSprite.paint(g);
         if (Aquarium.hasKidCursor || Aquarium.addingFood) {
            guiSprite.setFrame(20);
            guiSprite.setPosition((short)0, (short)Config.screenHeight);
            guiSprite.paint(g);
         }
      }

   }

   /**
    * Opens the popup for a dequeued notification. returnState becomes previousState so closing it
    * goes back there, and medalSprite is set as the icon sprite that Cell uses.
    */
   private static void startTransition(GClosure q, byte returnState, MenuList nextMenu) {
      previousState = returnState;
      pendingAction = nextMenu;
      popup = q.cell;
      popupKey = q.state;
      popup.setPosition(Config.screenWidth - (Cell.gap << 2) - Cell.gap, (Config.screenHeight >> 1) - (Cell.gap << 2));
      Cell.iconSprite = medalSprite;
      setStateAndPanel((byte)24, (MenuList)null);
      Game.needsRedraw = true;
   }

   /**
    * Fills the first free slot and restarts the slide animation. When all ten slots are taken the
    * message is dropped and the animation time is left unchanged.
    */
   public static void addMessage(byte type, Cell cell) {
      int slot;
      for(slot = 0; slot < 10 && messageQueue[slot].state != -1; ++slot) {
      }

      if (slot < 10) {
         queueTimestamp = Midlet.frameStart;
         messageQueue[slot].state = type;
         messageQueue[slot].cell = cell;
      }

   }

   /**
    * Copies slot 0 into a fresh closure before shifting, so the returned entry is not changed by
    * the shift. Each later filled slot then moves down one with copyFrom, and the last one becomes
    * free. On an empty queue the result has state -1 and nothing moves.
    */
   private GClosure dequeueMessage() {
      GClosure result;
      if ((result = new GClosure(this, messageQueue[0].state, messageQueue[0].cell)).state != -1) {
         int i;
         for(i = 1; i < 10 && messageQueue[i].state != -1; ++i) {
            messageQueue[i - 1].copyFrom(messageQueue[i]);
         }

         messageQueue[i - 1].state = -1;
      }

      return result;
   }

   /**
    * Lays the items out in cells spaced a quarter cell apart, resetting the cursor and scroll.
    * Example: 240x320 screen, 39-pixel cells, lineHeight 20 and 6 items. cellGap is 9, so 212 / 48
    * gives 4 columns and 200 / 48 would give 4 rows, but only 2 are needed. Because everything
    * fits, the layout is redone without the gap: gridWidth 183, gridLeft 28, partialRowItems 2.
    */
   private static void initGrid(Sprite sprite) {
      gridSprite = sprite;
      itemCount = gridSprite.animation.length;
      cellWidth = gridSprite.width;
      cellHeight = gridSprite.height;
      scrollOffset = 0;
      column = 0;
      row = 0;
      selectedIndex = 0;
      cellGap = (byte)(cellWidth >> 2);
      if (cellGap < 6) {
         cellGap = 6;
      }

      int maxWidth = Config.screenWidth - (cellWidth >> 1) - cellGap;
      // Six line heights are kept free for the title, the label lines under the grid and the soft
      // keys.
      int maxHeight = Config.screenHeight - (Cell.lineHeight << 1) - (Cell.lineHeight << 1) - (Cell.lineHeight << 1);
      columnsPerRow = maxWidth / (cellWidth + (cellWidth >> 2));
      visibleRows = maxHeight / (cellHeight + (cellHeight >> 2));
      totalRows = itemCount / columnsPerRow + (itemCount % columnsPerRow > 0 ? 1 : 0);
      if (visibleRows > totalRows) {
         visibleRows = totalRows;
      }

      if (totalRows == 1 && columnsPerRow > itemCount) {
         columnsPerRow = itemCount;
      }

      gridWidth = columnsPerRow * (cellWidth + (cellWidth >> 2)) - (cellWidth >> 2) + cellGap;
      gridHeight = visibleRows * (cellHeight + (cellHeight >> 2)) - (cellHeight >> 2);
      // everything fits: lay out again without room for the scroll bar
      if (visibleRows >= totalRows) {
         // With no rows hidden, no scroll bar is needed, so the width is recomputed without
         // reserving cellGap.
         int screenUsableWidth = Config.screenWidth - (cellWidth >> 1);
         int usableHeight = Config.screenHeight - (Cell.lineHeight << 1) - (Cell.lineHeight << 1) - (Cell.lineHeight << 1);
         columnsPerRow = screenUsableWidth / (cellWidth + (cellWidth >> 2));
         visibleRows = usableHeight / (cellHeight + (cellHeight >> 2));
         totalRows = itemCount / columnsPerRow + (itemCount % columnsPerRow > 0 ? 1 : 0);
         if (visibleRows > totalRows) {
            visibleRows = totalRows;
         }

         if (totalRows == 1 && columnsPerRow > itemCount) {
            columnsPerRow = itemCount;
         }

         gridWidth = columnsPerRow * (cellWidth + (cellWidth >> 2)) - (cellWidth >> 2);
         gridHeight = visibleRows * (cellHeight + (cellHeight >> 2)) - (cellHeight >> 2);
      }

      // gridTop centres the grid in the screen height minus one line for the label below.
      // gridRight is where the scroll bar is drawn.
      partialRowItems = itemCount % columnsPerRow;
      gridLeft = Config.screenWidth - gridWidth >> 1;
      gridTop = Config.screenHeight - Cell.lineHeight - gridHeight >> 1;
      gridRight = gridLeft + gridWidth - 4;
      checkedFlags = null;
   }

   /**
    * Scrolls first so the cursor row is visible, then draws the visible cells, their check marks
    * and a two-rectangle highlight around the cursor cell. Example: with 2 visible rows and the
    * cursor on row 3, scrollOffset becomes 2.
    */
   private static void drawGrid(Graphics g, Cell label) {
      if (row < scrollOffset) {
         scrollOffset = row;
      }

      if (row > scrollOffset + visibleRows - 1) {
         scrollOffset = row - visibleRows + 1;
      }

      int itemIndex;
      for(int rowIdx = 0; rowIdx < visibleRows; ++rowIdx) {
         int absRow = scrollOffset + rowIdx;

         // Stops at itemCount, so the last row shows only partialRowItems cells.
         for(int colIdx = 0; colIdx < columnsPerRow && (itemIndex = absRow * columnsPerRow + colIdx) < itemCount; ++colIdx) {
            short x = (short)(gridLeft + colIdx * (cellWidth + (cellWidth >> 2)));
            short y = (short)(gridTop + rowIdx * (cellHeight + (cellHeight >> 2)));
            gridSprite.setFrame((byte)itemIndex);
            gridSprite.setPosition(x, y);
            gridSprite.paint(g);
            if (checkedFlags != null && checkedFlags[itemIndex]) {
               guiSprite.setFrame(8);
               guiSprite.setPosition((short)(x + 19), (short)(y + 19));
               guiSprite.paint(g);
            }

            if (absRow == row && colIdx == column) {
               g.setColor(11197951);
               g.drawRect(x - 2, y - 2, cellWidth + 4, cellHeight + 4);
               g.setColor(52428);
               g.drawRect(x - 1, y - 1, cellWidth + 2, cellHeight + 2);
            }
         }
      }

      // Scroll bar thumb: the track is barLen = cellHeight * visible + gap * (visible - 1). With
      // 39-pixel cells, 2 of 4 rows visible and scrollOffset 2, barLen is 87 and the thumb starts
      // 43 down and is 43 long.
      if (visibleRows < totalRows) {
         itemIndex = cellHeight * visibleRows + (cellHeight >> 2) * (visibleRows - 1);
         g.setColor(13421580);
         g.drawLine(gridRight + 1, gridTop, gridRight + 1, gridTop + itemIndex);
         g.setColor(16776975);
         g.drawLine(gridRight + 2, gridTop, gridRight + 2, gridTop + itemIndex);
         g.fillRect(gridRight, gridTop + 1 + itemIndex * scrollOffset / totalRows, 2, itemIndex * visibleRows / totalRows);
         g.setColor(13421580);
         g.fillRect(gridRight + 2, gridTop + 1 + itemIndex * scrollOffset / totalRows, 2, itemIndex * visibleRows / totalRows);
      }

      g.setColor(11197951);
      g.drawLine(gridLeft, gridTop + gridHeight + (Cell.fontHeight >> 1), gridLeft + gridWidth, gridTop + gridHeight + (Cell.fontHeight >> 1));
      g.drawLine(gridLeft, gridTop + gridHeight + Cell.lineHeight + (Cell.fontHeight >> 1), gridLeft + gridWidth, gridTop + gridHeight + Cell.lineHeight + (Cell.fontHeight >> 1));
      itemIndex = gridTop + gridHeight + (Cell.lineHeight >> 1);
      // On cell 3 of state 22 the label moves left by eight gaps to make room for the current
      // money appended after it.
      int priceInset = gameState == 22 && selectedIndex == 3 ? Cell.gap << 3 : 0;
      int tx = label.paint(g, Config.screenWidth - label.width - priceInset >> 1, itemIndex);
      if (gameState == 22 && selectedIndex == 3) {
         Cell.drawText(g, ": " + formatMoney((int)money), tx, itemIndex);
      }

   }

   /**
    * Draws a left cap, then title.width / 7 + 1 middle tiles 7 pixels apart, then a right cap. A
    * 30-pixel title gets 5 tiles covering 35 pixels. The strip is raised by half of (15 -
    * fontHeight) before the title is drawn at x, y.
    */
   public static void drawTitledBox(Graphics g, Cell title, int x, int y) {
      int tx = x;
      int ty = y - (15 - Cell.fontHeight >> 1);
      guiSprite.setFrame(0);
      guiSprite.setPosition((short)tx, (short)ty);
      guiSprite.paint(g);
      guiSprite.setFrame(1);
      int count = title.width / 7 + 1;

      int i;
      for(i = 0; i < count; ++i) {
         guiSprite.setPosition((short)tx, (short)ty);
         guiSprite.paint(g);
         tx += 7;
      }

      guiSprite.setFrame(2);
      guiSprite.setPosition((short)tx, (short)ty);
      guiSprite.paint(g);
      title.paint(g, x, y);
   }

   /**
    * Draws a left cap, width / 8 - 2 segments of 8 pixels and a right cap. Segment i is filled
    * when (i + 1) * 100 / segments is at most percent. A 160-pixel bar has 18 segments, and at 50%
    * the first 9 are filled.
    */
   private static void drawProgressBar(Graphics g, int x, int y, int width, int percent) {
      int segments = width / 8 - 2;
      x += 8;
      guiSprite.setFrame(9);
      guiSprite.setPosition((short)x, (short)y);
      guiSprite.paint(g);
      guiSprite.setFrame(10);

      int i;
      for(i = 0; i < segments; ++i) {
         guiSprite.setPosition((short)x, (short)y);
         guiSprite.paint(g);
         if ((i + 1) * 100 / segments <= percent) {
            guiSprite.setFrame(12);
            guiSprite.paint(g);
            guiSprite.setFrame(10);
         }

         x += 8;
      }

      guiSprite.setFrame(11);
      guiSprite.setPosition((short)x, (short)y);
      guiSprite.paint(g);
   }

   /**
    * Shows how much more money is needed: the cost minus current money. It switches to state 18 by
    * assigning gameState directly, so previousState and pendingAction stay as they were. The text
    * is wrapped to the screen width minus four gaps and centred; 2 rows of 20 on a 320-pixel
    * screen give hintY 140.
    */
   private static void showPurchaseError(short shortage) {
      queuedState = gameState;
      hintLabel = new Cell("");
      hintLabel.append(Game.sprites[90]);
      hintLabel.append(new Cell(" " + formatMoney(shortage - money)));
      hintY = hintLabel.setPosition(Config.screenWidth - (Cell.gap << 2), 0) * Cell.lineHeight;
      hintY = Config.screenHeight - hintY >> 1;
      gameState = 18;
   }

   /**
    * Re-enters the state that failed for lack of money and replays its select press by setting
    * selectHeld and running update once. queuedState is cleared before that update runs, so a
    * second failure can queue again.
    */
   public final void resumePendingState() {
      if (queuedState != -1) {
         KeyInput.selectHeld = true;
         setState(queuedState);
         queuedState = -1;
         update();
      }

   }

   /**
    * Adds the spawnOffsets price of each occupied food slot (by its variant) and the priceSteps
    * price of each placed item. The total is truncated to short. Upgrades and the pump and bulb
    * flags are not counted.
    */
   private static short totalOwnedCost() {
      short foodCost = 0;

      int slot;
      for(slot = 10; --slot >= 0; foodCost = (short)(foodCost + (Aquarium.foodItems[slot] != null ? GameConstants.spawnOffsets[Aquarium.foodItems[slot].variant] : 0))) {
      }

      short upgradesCost = 0;

      for(slot = Config.slotCount; --slot >= 0; upgradesCost = (short)(upgradesCost + (Aquarium.uiImageX[slot] != -1 ? GameConstants.priceSteps[slot] : 0))) {
      }

      return (short)(foodCost + upgradesCost);
   }

   /**
    * Moves the grid cursor by one cell. Left at column 0 wraps to the end of the previous row, and
    * right at the end of a full row wraps to the next row. Example: 4 columns and 6 items; down
    * from row 0, column 3 lands on row 1 with column clamped to 1, giving index 5. Right there
    * stops, because only 2 cells exist in that row.
    */
   private static void moveCursor() {
      boolean moved = false;
      if (KeyInput.upHeld) {
         KeyInput.upHeld = false;
         if (row > 0) {
            --row;
            moved = true;
         }
      } else if (KeyInput.downHeld) {
         KeyInput.downHeld = false;
         if (row + 1 < totalRows) {
            ++row;
            moved = true;
         }

         if (row == totalRows - 1 && partialRowItems > 0 && column >= partialRowItems) {
            column = partialRowItems - 1;
            moved = true;
         }
      } else if (KeyInput.leftHeld) {
         KeyInput.leftHeld = false;
         if (column > 0) {
            --column;
            moved = true;
         } else if (row - 1 >= 0) {
            --row;
            column = columnsPerRow - 1;
            moved = true;
         }
      } else if (KeyInput.rightHeld) {
         KeyInput.rightHeld = false;
         if (row == totalRows - 1 && partialRowItems > 0) {
            if (column + 1 < partialRowItems) {
               ++column;
               moved = true;
            }
         } else if (column + 1 < columnsPerRow) {
            ++column;
            moved = true;
         } else if (row + 1 < totalRows) {
            ++row;
            column = 0;
            moved = true;
         }
      }

      // selectedIndex is recomputed only after a real move, so a blocked key press leaves the
      // index unchanged.
      if (moved) {
         selectedIndex = row * columnsPerRow + column;
         if (selectedIndex < 0) {
            selectedIndex = 0;
            column = 0;
         }

         if (selectedIndex >= itemCount) {
            selectedIndex = itemCount;
            column = itemCount % columnsPerRow - 1;
         }

      }
   }

   /**
    * Formats a value in hundredths as dollars with two decimals: 199 gives "$1.99", 5 gives
    * "$0.05" and 100 gives "$1.00".
    */
   private static String formatMoney(int cents) {
      int scaled = cents * 1;
      String result;
      return result = "$" + scaled / 100 + "." + (scaled % 100 < 10 ? "0" : "") + scaled % 100 + "";
   }
}
