/*
 * Runs the application as a byte-coded screen state machine. update() handles input and
 * transitions once per frame, and paintState() draws the current state. Start-up runs through
 * these states in order: state 1 clears the screen, 2 shows the logos, 3 does the trial check and
 * picks fonts, 4 is optional language choice, 6 shows the splash, and 7 loads in steps through
 * runLoading(). It then reaches the main menu (8) or gameplay (12), which is delegated to a
 * FishGame screen. setState() keeps the previous state and menu so popups and help pages can
 * return. saveGame()/loadGame() persist settings and game values in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class Game {
    /**
     * Passed as the second argument to SmsSender.setTarget when the text-input screen (state 110)
     * is confirmed.
     */
    public static String siteUrl = "http://wap.site.example";
    public static String ratingsUrl = "http://scores.example:8080/ratings";
    /**
     * Set only by loadVersion(), after the first state transition has been requested.
     */
    public static boolean initialized = false;
    /**
     * Set true by resumeLater() and stored by a full saveGame().
     */
    public static boolean canResume = false;
    /**
     * Becomes true in state 3 if the clock moved backwards since the last check or expiryTime has
     * passed. While true, exiting through state 19 offers the toggle menu instead of returning to
     * the main menu.
     */
    public static boolean timeLimited = false;
    /**
     * -1 disables the trial check in state 3. Once the time has passed it is set to 0, which no
     * longer equals -1, so later checks still run.
     */
    public static long expiryTime = -1L;
    /**
     * Wall-clock time of the last trial check. A value of 0 is replaced by the current time when
     * saving or loading.
     */
    public static long lastCheckTime = 0L;
    public static Image logoImage = null;
    /**
     * Number appended to "logo" for the next logo image to load. It is incremented after each
     * successful load.
     */
    public static int logoIndex = 0;
    public static long logoStartTime = 0L;
    /**
     * Created in state 3. It receives every update() and paint() call while the state is 12.
     */
    private static FishGame currentScreen = null;
    /**
     * Menu-style states repaint only while this is true and clear it after painting. Any
     * transition, key movement or animation sets it again.
     */
    public static boolean needsRedraw = true;
    public static String version = "?.?.?";
    private static MenuList currentMenu = null;
    /**
     * Together with previousState, this lets help pages (15) and the input screen (110) return to
     * whatever opened them.
     */
    public static MenuList previousMenu = null;
    public static byte state = 0;
    /**
     * Holds the state that was current before the last setState() call.
     */
    public static byte previousState = 0;
    /**
     * Set when the game menu opens help page 36. It enables the left soft key there and lets
     * select open the bonus page.
     */
    public static boolean pendingLoad = false;
    /**
     * Text cell shown centred by states 14 and 16. It is chosen by state 108 and by the send
     * thread.
     */
    public static Cell popup = null;
    public static String symbol = "";
    public static MultiTapTextField inputField = null;
    /**
     * scrollTop and scrollBottom are the vertical layout of the input screen, computed by
     * game-menu item 2. scrollX is the left edge that centres the input field horizontally.
     */
    private static int scrollTop = 0;
    private static int scrollBottom = 0;
    private static int scrollX = 0;
    /**
     * Progress-bar insets and height, picked from the screen width in state 7.
     */
    public static short marginX = 0;
    public static short marginY = 0;
    public static short barHeight = 0;
    public static Cell activeHelp = null;
    /**
     * Half the screen height. Popups are centred vertically on this line.
     */
    public static int titleY = 0;
    public static MenuList langMenu = null;
    public static MenuList mainMenu = null;
    private static MenuList settingsMenu = null;
    private static MenuList optionsMenu = null;
    private static MenuList helpMenu = null;
    public static MenuList gameMenu = null;
    public static MenuList toggleMenu = null;
    /**
     * Text cells loaded from the language file by loadSprites(). Menus, help pages and soft keys
     * refer to them by fixed index.
     */
    public static Cell[] sprites = null;
    /**
     * Only created when Config.showMarks is set. drawSoftKeys() then paints them before the
     * soft-key labels.
     */
    public static Cell starMark = null;
    public static Cell hashMark = null;
    private static Image splashImage = null;
    public static SmsSender gameData = null;
    /**
     * Set once state 16 has painted its popup. This lets update() start sending only after the
     * "please wait" message is visible.
     */
    public static boolean drawnResults = false;
    /**
     * Armed by state 108 and consumed by state 16, so each request starts exactly one sender
     * thread.
     */
    public static boolean loadRequested = false;
    /**
     * Loading stage 0, 70, 90, 95 or 100. The value doubles as the percentage shown on the loading
     * bar.
     */
    public static int initStep = 0;
    /**
     * Time of the last repeated menu step. It is reset to 0 whenever no direction is held, so the
     * next press acts at once.
     */
    private static long lastKeyTime = 0L;
    public static byte margin = 1;

    public static void loadVersion() {
        String prop;

        // Reads the MIDlet-Version application property and falls back to "?.?.?" when it is
        // missing or empty.
        if ((prop = ((MIDlet) Midlet.instance).getAppProperty("MIDlet-Version")) != null && prop.length() != 0) {
            version = prop;
        } else {
            version = "?.?.?";
        }

        // Entering state 1 starts the start-up sequence in paintState().
        setState((byte) 1, null);
        initialized = true;
    }

    private static int runLoading() {
        // Performs one stage of loading per call and returns the progress percentage. A return of
        // 100 tells state 7 that loading is finished.
        short progress;
        switch (initStep) {
            case 0:
                // Caches one image per call until cacheNext reports 100. Until then the percentage
                // is scaled into 0..70 by how many names are done; for example, 5 of 10 names
                // gives 5*70/10 = 35.
                if ((progress = ImageCache.cacheNext()) == 100) {
                    initStep = 70;
                    return 70;
                }
                return ImageCache.cacheIndex * 70 / GameConstants.cachedNames.length;
            case 70:
                // If the language text file cannot be read, an error is shown and the language is
                // cleared to -1.
                if (!loadSprites("texts_" + Config.getLangCode() + ".bin")) {
                    ImageCache.showError("No lang: " + Config.getLangCode());
                    Config.languageId = -1;
                } else {
                    // Appends the version string and cell 38 to cell 37, which game-menu item 3
                    // shows as a help page.
                    sprites[37].append(new Cell(version + " ^"));
                    sprites[37].append(sprites[38]);
                }

                if (Config.showMarks) {
                    starMark = new Cell("*:");
                    hashMark = new Cell("#:");
                }
                initStep = 90;
                break;
            // Each of the following stages sets the next step, and the method returns it, giving
            // 90, 95 and finally 100.
            case 90:
                Achievements.load();
                SmsSender.loadProperties();
                gameData = new SmsSender();
                initStep = 95;
                break;
            case 95:
                // From here on, the menus are built from the loaded text cells. The origin (-1,
                // -2) is given to every menu.
                titleY = Config.screenHeight >> 1;
                mainMenu = new MenuList(new Cell[]{sprites[78], sprites[79], sprites[2], sprites[3], sprites[4], sprites[5], sprites[6]});
                mainMenu.setOrigin(-1, -2);
                settingsMenu = new MenuList(new Cell[]{sprites[9], sprites[10]});
                settingsMenu.setOrigin(-1, -2);
                optionsMenu = new MenuList(new Cell[]{sprites[164], sprites[240], sprites[25]});
                optionsMenu.setOrigin(-1, -2);
                // Options item 0 and item 1 each have two frames, where frame 0 means on. The
                // current Config flags choose which frame is shown.
                optionsMenu.setItemFrames(0, new Cell[]{sprites[165], sprites[166]});
                optionsMenu.setFrame(0, Config.animated ? 0 : 1);
                optionsMenu.setItemFrames(1, new Cell[]{sprites[241], sprites[242]});
                optionsMenu.setFrame(1, Config.showHints ? 0 : 1);
                // Each entry of Config.levelNames becomes one frame of options item 2, and
                // Config.languageId selects the frame.
                Cell[] langCells = new Cell[Config.levelNames.length];

                for (int ii = 0; ii < Config.levelNames.length; ii++) {
                    langCells[ii] = new Cell(Config.levelNames[ii]);
                }

                optionsMenu.setItemFrames(2, langCells);
                optionsMenu.setFrame(2, Config.languageId);
                helpMenu = new MenuList(new Cell[]{sprites[151], sprites[153], sprites[155], sprites[157], sprites[159], sprites[161], sprites[2]});
                helpMenu.setOrigin(-1, -2);
                gameMenu = new MenuList(new Cell[]{sprites[14], sprites[15], sprites[16], sprites[17]});
                gameMenu.setOrigin(-1, -2);
                toggleMenu = new MenuList(new Cell[]{sprites[41], sprites[42], sprites[43]});
                // The toggle menu gets its own cursor cell. Its item i pairs with
                // SmsSender.smsNumbers[i] and smsPrices[i] in state 111.
                toggleMenu.setCursor(sprites[40]);
                toggleMenu.setOrigin(-1, -2);

                // entries priced "0" are not selectable
                for (int ii = 0; ii < SmsSender.smsPrices.length; ii++) {
                    // A price consisting of the single character '0' disables that item.
                    if (SmsSender.smsPrices[ii].length() == 1 && SmsSender.smsPrices[ii].charAt(0) == '0') {
                        toggleMenu.setEnabled(ii, false);
                    }
                }
                // The input field is 11 line heights wide unless that reaches the screen width. In
                // that case one line height is left on each side; for example, with lineHeight 12
                // on a 128 px screen, the width becomes 128 - 24 = 104 and scrollX becomes 12.
                int inputWidth = 11 * Cell.lineHeight;
                if (inputWidth >= Config.screenWidth) inputWidth = Config.screenWidth - (Cell.lineHeight << 1);
                symbol = "+";
                inputField = new MultiTapTextField(symbol, inputWidth, -1, true);
                scrollX = (Config.screenWidth - inputWidth) >> 1;
                FishGame.initGameData();
                initStep = 100;
                break;
        }
        return initStep;
    }

    private static void resumeLater() {
        // Marks the game as resumable and asks the game screen to redraw. Used by exit-menu item 0
        // in state 19.
        canResume = true;
        FishGame.requestRedraw();
    }

    /**
     * Records the outgoing state and menu so that previousState and previousMenu can be restored.
     * It also always requests a repaint.
     */
    public static void setState(byte state, MenuList currentMenu) {
        // State 13 is the error screen. Once it is entered, every transition is ignored and only
        // the '0' key in update() leaves the application.
        if (Game.state == 13) return;

        previousState = Game.state;
        Game.state = state;
        Game.previousMenu = Game.currentMenu;
        Game.currentMenu = currentMenu;
        needsRedraw = true;
    }

    public static void update() {
        // The world advances only while neither achievements nor a send is active and the aquarium
        // has started.
        if (FishGame.world != null && !Achievements.active && !SmsSender.sending && Aquarium.started) {
            FishGame.world.update();
        }

        // With animation on, the background moves, so every frame must repaint.
        if (Config.animated) {
            needsRedraw = true;
        }

        // The achievements screen handles its own input, and the shared menu handling below is
        // skipped.
        if (state == 17) {
            Achievements.onBack();
        } else {
            boolean selectKey = false;
            if (currentMenu != null) {
                if (currentMenu.isMoving()) {
                    needsRedraw = true;
                }

                // Select is consumed here into the local flag selectKey, and the state switch
                // reads that flag. Up or down moves the current menu and returns early, so no
                // state logic runs on that frame.
                if (!(selectKey = KeyInput.selectHeld)) {
                    // held keys repeat the menu step at most every 300 ms
                    if (KeyInput.upHeld) {
                        // Holding a key moves the selection at most once per 300 ms; for example,
                        // presses arriving at 0, 100 and 350 ms step only at 0 and 350.
                        if (Midlet.frameStart - lastKeyTime > 300L) {
                            lastKeyTime = Midlet.frameStart;
                            currentMenu.selectPrevious();
                            needsRedraw = true;
                        }
                        return;
                    }
                    if (KeyInput.downHeld) {
                        if (Midlet.frameStart - lastKeyTime > 300L) {
                            lastKeyTime = Midlet.frameStart;
                            currentMenu.selectNext();
                            needsRedraw = true;
                        }
                        return;
                    }
                } else {
                    needsRedraw = true;
                    KeyInput.selectHeld = false;
                }
                // Reached only when no direction is held. Clearing the time makes the next press
                // step at once.
                lastKeyTime = 0L;
            }

            switch (state) {
                case 2:
                    // During the logos, '#' quits and select skips straight to state 3.
                    if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        Midlet.stopLoop();
                        return;
                    } else if (KeyInput.selectHeld) {
                        KeyInput.selectHeld = false;
                        setState((byte) 3, null);
                        return;
                    }
                    break;
                case 3:
                    // Runs once: state 3 creates the game screen, resets achievements and then
                    // leaves for 4 or 6 within the same call.
                    currentScreen = new FishGame();
                    Achievements.reset();
                    long nowTime;
                    // trial check: clock turned back or expiry time passed
                    if (!timeLimited && expiryTime != -1L) {
                        // If the last recorded check is later than now, the clock has been turned
                        // back, which also triggers the time limit.
                        if (lastCheckTime > (nowTime = System.currentTimeMillis())) {
                            timeLimited = true;
                        }

                        if (expiryTime < nowTime) {
                            timeLimited = true;
                            expiryTime = 0L;
                        }

                        // The check time is refreshed on every run and saved right away by
                        // Achievements.save(false).
                        lastCheckTime = System.currentTimeMillis();
                    }

                    Achievements.save(false);
                    // The language menu appears only when no language is set and there is more
                    // than one to choose from. Otherwise a single language is forced to index 0,
                    // and its font is loaded along with the base fonts.
                    if (Config.languageId == -1 && Config.levelNames.length > 1) {
                        Cell.loadFonts(new String[]{"en.fnt", "num.fnt"}, 3);
                        Cell[] choices = new Cell[Config.levelNames.length];

                        for (int i = 0; i < choices.length; i++) {
                            choices[i] = new Cell(Config.levelNames[i]);
                        }

                        langMenu = new MenuList(choices);
                        langMenu.setOrigin(-1, -2);
                        setState((byte) 4, langMenu);
                    } else {
                        if (Config.levelNames.length == 1) {
                            Config.languageId = 0;
                        }

                        Cell.loadFonts(new String[]{"en.fnt", "num.fnt", Config.getLangCode() + ".fnt"}, 3);
                        setState((byte) 6, null);
                    }

                    KeyInput.selectHeld = false;
                    break;
                case 4:
                    if (selectKey) {
                        // The highlighted entry becomes the language and is saved. If its font
                        // does not load, an error is shown and the language is cleared to -1
                        // before going on to the splash.
                        Config.languageId = (byte) langMenu.selected;
                        Achievements.save(false);
                        if (!Cell.loadFont(Config.getLangCode() + ".fnt")) {
                            ImageCache.showError("Font " + Config.getLangCode() + ".fnt not inited!");
                            Config.languageId = -1;
                        }

                        setState((byte) 6, null);
                    }
                    break;
                case 6:
                case 7:
                    // '#' quits during the splash or loading.
                    if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        Midlet.stopLoop();
                    }
                    break;
                case 8:
                    if (selectKey) {
                        KeyInput.clearLastKey();
                        // Items 0 and 1 both enter gameplay (state 12), putting the game screen in
                        // state 1 or 22 first. Items 2–5 open achievements, options, help and the
                        // game menu. Any other item opens the exit confirmation.
                        switch (mainMenu.selected) {
                            case 0:
                                FishGame.setState((byte) 1);
                                setState((byte) 12, null);
                                break;
                            case 1:
                                FishGame.setState((byte) 22);
                                setState((byte) 12, null);
                                break;
                            case 2:
                                setState((byte) 17, null);
                                break;
                            case 3:
                                setState((byte) 18, optionsMenu);
                                break;
                            case 4:
                                setState((byte) 10, helpMenu);
                                break;
                            case 5:
                                setState((byte) 109, gameMenu);
                                break;
                            default:
                                setState((byte) 9, settingsMenu);
                                settingsMenu.setCursor(sprites[11]);
                                settingsMenu.setOrigin(-1, -2);
                        }
                    } else if (KeyInput.hashHeld) {
                        // '#' on the main menu works like item 0 and starts gameplay.
                        KeyInput.hashHeld = false;
                        FishGame.setState((byte) 1);
                        setState((byte) 12, null);
                    }
                    break;
                case 9:
                    if (selectKey) {
                        // In the exit confirmation, item 0 quits and any other item goes back to
                        // the main menu.
                        if (settingsMenu.selected == 0) {
                            Midlet.stopLoop();
                        } else {
                            setState((byte) 8, mainMenu);
                        }
                    } else if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                    }
                    break;
                case 10:
                    if (selectKey) {
                        KeyInput.clearLastKey();
                        // Help item n shows cell 152 + 2n. Item 6 shows cell 163 and also sets the
                        // medal sprite as Cell's icon sprite.
                        switch (helpMenu.selected) {
                            case 0:
                                activeHelp = sprites[152];
                                break;
                            case 1:
                                activeHelp = sprites[154];
                                break;
                            case 2:
                                activeHelp = sprites[156];
                                break;
                            case 3:
                                activeHelp = sprites[158];
                                break;
                            case 4:
                                activeHelp = sprites[160];
                                break;
                            case 5:
                                activeHelp = sprites[162];
                                break;
                            case 6:
                                Cell.iconSprite = FishGame.medalSprite;
                                activeHelp = sprites[163];
                                break;
                            default:
                                ImageCache.showError("Unknown subhelp");
                        }

                        // Positions the chosen help page before state 15 draws it.
                        activeHelp.setPosition(Config.screenWidth - 20, Config.screenHeight - 20);
                        setState((byte) 15, null);
                        needsRedraw = true;
                    } else if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                        // Leaving with '#' resets the help menu to its first item for the next
                        // visit.
                        helpMenu.selectIndex(0);
                    }
                    break;
                case 13:
                    // Only the '0' key works on the error screen, and it quits.
                    if (KeyInput.lastKeyCode == '0') {
                        Midlet.stopLoop();
                    }
                    break;
                case 14:
                    if (KeyInput.hashHeld || KeyInput.fireHeld) {
                        KeyInput.fireHeld = false;
                        KeyInput.hashHeld = false;
                        KeyInput.clearLastKey();
                        // After a result popup, a pending game request returns to gameplay and
                        // resumes its saved state. Otherwise the main menu opens.
                        if (FishGame.needsFish) {
                            FishGame.needsFish = false;
                            setState((byte) 12, null);
                            currentScreen.resumePendingState();
                        } else {
                            setState((byte) 8, mainMenu);
                        }
                    }
                    break;
                case 15:
                    // Down and up call setChecked(true/false) on the help page, and each forces a
                    // repaint.
                    if (KeyInput.downHeld) {
                        needsRedraw = true;
                        activeHelp.setChecked(true);
                    } else if (KeyInput.upHeld) {
                        needsRedraw = true;
                        activeHelp.setChecked(false);
                    } else if (KeyInput.hashHeld) {
                        // setState has already moved the opener into previousState and
                        // previousMenu, so this returns to the screen that opened the page.
                        pendingLoad = false;
                        KeyInput.hashHeld = false;
                        setState(previousState, previousMenu);
                    } else if (pendingLoad && (KeyInput.selectHeld || KeyInput.fireHeld)) {
                        pendingLoad = false;
                        KeyInput.fireHeld = false;
                        KeyInput.selectHeld = false;
                        setState(previousState, previousMenu);
                        // The page is opened through the platform. A true result means the request
                        // cannot proceed while the application runs, so the loop stops.
                        if (Midlet.openPlatformUrl("http://wap.bonus.example/bonuses/")) {
                            Midlet.stopLoop();
                        } else {
                            needsRedraw = true;
                        }
                    }
                    break;
                case 16:
                    if (loadRequested) {
                        // The send starts on its own thread only after the waiting popup has been
                        // painted, so the frame loop keeps running during the blocking send. On
                        // success with a pending game request, timeLimits[selectedSlot] is added
                        // to money and the count is saved; either way, state 14 then shows the
                        // matching popup.
                        if (drawnResults) {
                            loadRequested = false;
                            // send in the background, then show the result message
                            Runnable senderTask = new Runnable() {
                                public final void run() {
                                    if (SmsSender.sendSms()) {
                                        if (FishGame.needsFish) {
                                            FishGame.money += GameConstants.timeLimits[FishGame.selectedSlot];
                                            Achievements.count++;
                                            Achievements.save(false);
                                            popup = sprites[146];
                                        } else {
                                            popup = sprites[29];
                                        }
                                    } else {
                                        popup = sprites[28];
                                    }

                                    KeyInput.clearLastKey();
                                    setState((byte) 14, null);
                                }
                            };
                            (new Thread(senderTask)).start();
                        }
                    }
                    break;
                case 18:
                    if (selectKey) {
                        // advanceFrame returns the item's new frame. For the two flags, frame 0
                        // means on. For the language item, the frame index is the new languageId.
                        switch (optionsMenu.selected) {
                            case 0:
                                Config.animated = optionsMenu.advanceFrame(0) == 0;
                                break;
                            case 1:
                                Config.showHints = optionsMenu.advanceFrame(1) == 0;
                                break;
                            case 2:
                                Config.languageId = optionsMenu.advanceFrame(2);
                                break;
                            default:
                                setState((byte) 8, mainMenu);
                        }
                    } else if (KeyInput.hashHeld) {
                        // Option changes are saved only on this '#' exit, which also resets the
                        // menu to its first item.
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                        optionsMenu.selectIndex(0);
                        Achievements.save(false);
                    }
                    break;
                case 19:
                    if (selectKey) {
                        // This exit confirmation reuses the settings menu. Item 0 resumes play.
                        // The other item opens the toggle menu while the time limit is active, or
                        // goes to the main menu otherwise.
                        if (settingsMenu.selected == 0) {
                            resumeLater();
                            setState((byte) 12, null);
                        } else if (timeLimited) {
                            toggleMenu.selectIndex(0);
                            toggleMenu.setOrigin(-1, -2);
                            // Moves the toggle menu up one line to leave room for the price line
                            // that state 111 paints below it.
                            toggleMenu.originY -= Cell.lineHeight;
                            setState((byte) 111, toggleMenu);
                        } else {
                            setState((byte) 8, mainMenu);
                        }
                    } else if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                    }
                    break;
                case 108:
                    // A one-frame step that arms the send, shows popup 27 and hands over to state
                    // 16.
                    loadRequested = true;
                    popup = sprites[27];
                    setState((byte) 16, null);
                    break;
                case 109:
                    if (selectKey) {
                        KeyInput.clearLastKey();
                        switch (gameMenu.selected) {
                            // Items 0, 1 and 3 open help pages 35, 36 and 37. Only page 36 sets
                            // pendingLoad, which enables its link.
                            case 0:
                                setState((byte) 15, null);
                                needsRedraw = true;
                                activeHelp = sprites[35];
                                activeHelp.setPosition(Config.screenWidth - 20, Config.screenHeight - 20);
                                break;
                            case 1:
                                setState((byte) 15, null);
                                needsRedraw = true;
                                activeHelp = sprites[36];
                                activeHelp.setPosition(Config.screenWidth - 20, Config.screenHeight - 20);
                                pendingLoad = true;
                                break;
                            case 2:
                                // Lays out prompt cell 30 to the screen width minus two character
                                // widths. The second setPosition call returns a count that, times
                                // the line height, gives the prompt height.
                                sprites[30].setPosition(Config.screenWidth - (Cell.charWidth << 1), 0);
                                int scrollDelta = sprites[30].setPosition(sprites[30].boxWidth, 0) * Cell.lineHeight;
                                // The prompt ends half a line above the vertical centre if it fits
                                // there; otherwise it starts at y = 2. For example, with a 160 px
                                // screen, 12 px lines and 3 rows, 74 >= 36 gives bottom 74 and top
                                // 38.
                                if ((Config.screenHeight >> 1) - (Cell.lineHeight >> 1) >= scrollDelta) {
                                    scrollBottom = (Config.screenHeight >> 1) - (Cell.lineHeight >> 1);
                                    scrollTop = scrollBottom - scrollDelta;
                                } else {
                                    scrollTop = 2;
                                    scrollBottom = scrollTop + scrollDelta;
                                }

                                setState((byte) 110, null);
                                break;
                            case 3:
                                setState((byte) 15, null);
                                needsRedraw = true;
                                activeHelp = sprites[37];
                                activeHelp.setPosition(Config.screenWidth - 20, Config.screenHeight - 20);
                                break;
                            default:
                                setState((byte) 8, mainMenu);
                        }
                    } else if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                        gameMenu.selectIndex(0);
                    }
                    break;
                case 110:
                    // A select while the last key was '5', or a '#' while it was Config.altKey, is
                    // passed to the text field instead of confirming or leaving.
                    if (KeyInput.selectHeld && KeyInput.lastKeyCode != '5') {
                        KeyInput.selectHeld = false;
                        // The typed text is handed to SmsSender.setTarget together with siteUrl,
                        // and then the send flow starts at state 108.
                        SmsSender.setTarget(inputField.text, Game.siteUrl);
                        setState((byte) 108, null);
                    } else if (KeyInput.hashHeld && KeyInput.lastKeyCode != Config.altKey) {
                        KeyInput.hashHeld = false;
                        setState(previousState, previousMenu);
                    } else {
                        inputField.update();
                    }
                    break;
                case 111:
                    if (selectKey) {
                        // Uses the number that pairs with the highlighted toggle item, together
                        // with the default text.
                        SmsSender.setTarget(SmsSender.smsNumbers[toggleMenu.selected], SmsSender.defaultSmsText);
                        setState((byte) 108, null);
                    } else if (KeyInput.hashHeld) {
                        KeyInput.hashHeld = false;
                        setState((byte) 8, mainMenu);
                    }
                    break;
                case 12:
                    // Gameplay receives every frame while the state is 12.
                    currentScreen.update();
            }
        }
    }

    /**
     * Paints the shared background under every menu and popup. Which path it takes depends on the
     * animation and preload flags.
     */
    public static void paintScreen(Graphics g) {
        if (Config.animated) {
            // The viewport is rebuilt only when marked dirty. The live world is painted unless
            // achievements or a send are showing, in which case the cached viewport is drawn
            // instead.
            if (Aquarium.viewport.dirty) {
                Aquarium.viewport.redraw();
            }

            if (!Achievements.active && !SmsSender.sending) {
                FishGame.world.paint(g);
            } else {
                Aquarium.viewport.render(g);
            }

            // Tiles the net image over the whole screen at its own width; for example, a 32 px net
            // on a 176 px screen draws at x = 0, 32, …, 160, and the last column is cut off by the
            // screen edge.
            for (int yy = 0; yy < Config.screenHeight; yy += FishGame.netWidth) {
                for (int xx = 0; xx < Config.screenWidth; xx += FishGame.netWidth) {
                    g.drawImage(FishGame.netImage, xx, yy, 0);
                }
            }
        } else if (TileScroller.preloaded) {
            Aquarium.viewport.render(g);

            for (int yy = 0; yy < Config.screenHeight; yy += FishGame.netWidth) {
                for (int xx = 0; xx < Config.screenWidth; xx += FishGame.netWidth) {
                    g.drawImage(FishGame.netImage, xx, yy, 0);
                }
            }
        } else {
            // Without animation or preloading, the net image is baked into the viewport background
            // while it is clean, and then the viewport is drawn.
            if (!Aquarium.viewport.dirty) {
                Aquarium.viewport.fillBackground(FishGame.netImage);
            }

            Aquarium.viewport.render(g);
        }
    }

    public static void paintState(Graphics g) {
        switch (state) {
            // Clears the screen once and moves straight to the logo sequence.
            case 1:
                g.setColor(0);
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                setState((byte) 2, null);
                break;
            case 2:
                // each logo image is shown for 2.5 seconds
                if (logoImage != null) {
                    // A logo stays until 2.5 s have passed since it loaded. It is then freed, and
                    // the next one is loaded on the same frame.
                    if (Midlet.frameStart - logoStartTime > 2500L) {
                        ImageCache.freeImage(logoImage);
                        logoImage = null;
                        System.gc();
                    } else {
                        g.setColor(16777215);
                        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        g.drawImage(logoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    }
                }

                if (logoImage == null) {
                    System.gc();
                    // Logos are tried as logo0, logo1, … in order. The first one that is missing
                    // ends the sequence and moves on to state 3.
                    logoImage = ImageCache.loadImage("logo" + logoIndex, false);
                    if (logoImage != null) {
                        logoStartTime = Midlet.frameStart;
                        logoIndex++;
                    } else {
                        setState((byte) 3, null);
                    }
                }
                break;
            case 4:
                // Draws a framed window of inset Cell.margin + margin; for example, 2 + 1 gives 3
                // px on each side. The language menu is painted on top of it.
                if (needsRedraw) {
                    g.setColor(3276800);
                    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                    g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    g.setColor(6553600);
                    int winX = Cell.margin + margin;
                    g.fillRect(winX, winX, Config.screenWidth - (winX << 1), Config.screenHeight - (winX << 1));
                    langMenu.paint(g);
                    needsRedraw = false;
                }
                break;
            case 6:
                System.gc();
                // The splash is drawn once. Unless Config.keepSplash is set, it is freed at once,
                // so state 7 then draws no splash.
                if ((splashImage = ImageCache.loadImage("splash", false)) != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                    g.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                    if (!Config.keepSplash) {
                        ImageCache.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                }

                // Prepares the name list that runLoading() caches from in stage 0.
                ImageCache.buildNameList();
                setState((byte) 7, null);
                break;
            case 7:
                // Runs one loading stage per painted frame, so the bar advances as the stages
                // finish.
                int progress = runLoading();
                if (splashImage != null) {
                    g.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                }

                // Widths up to 132 px, and exactly 176 or 208 px, use insets of 6/4 with a 2 px
                // bar. Widths of 240 px and above use 5/8 with 6 px. Any other width keeps the
                // values already stored.
                if (Config.screenWidth <= 132) {
                    marginX = 6;
                    marginY = 4;
                    barHeight = 2;
                } else if (Config.screenWidth != 176 && Config.screenWidth != 208) {
                    if (Config.screenWidth >= 240) {
                        marginX = 5;
                        marginY = 8;
                        barHeight = 6;
                    }
                } else {
                    marginX = 6;
                    marginY = 4;
                    barHeight = 2;
                }

                // progress bar made of 15 px segments on a 17 px pitch
                int barWidth = (Config.screenWidth - (marginX << 1)) * progress / 100;
                // Example: on a 176 px screen with marginX 6, the bar spans 164 px. At 35 % that
                // is 57 px, which gives 3 segments, each drawn as two half-height strips.
                int totalSegments = barWidth / 17;

                for (int nn = 0; nn < totalSegments; nn++) {
                    g.setColor(16748544);
                    g.fillRect(marginX + nn * 17 - 1, Config.screenHeight - marginY, 15, barHeight >> 1);
                    g.setColor(16732160);
                    g.fillRect(marginX + nn * 17, Config.screenHeight - marginY + (barHeight >> 1), 15, barHeight >> 1);
                }

                // When loading finishes, any kept splash is drawn a last time and freed. Hints on
                // lead to the main menu; hints off go straight into gameplay.
                if (progress == 100) {
                    if (splashImage != null) {
                        g.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                        ImageCache.freeImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }

                    if (Config.showHints) {
                        setState((byte) 8, mainMenu);
                    } else {
                        FishGame.setState((byte) 1);
                        setState((byte) 12, null);
                    }
                }
                break;
            case 8:
                if (needsRedraw) {
                    paintScreen(g);
                    mainMenu.paint(g);
                    // Soft-key arguments are indices into sprites, and a negative index leaves
                    // that side empty.
                    drawSoftKeys(g, 7, 78);
                    needsRedraw = false;
                }
                break;
            case 9:
            // State 19 shares the settings menu and its drawing with state 9.
            case 19:
                if (needsRedraw) {
                    paintScreen(g);
                    settingsMenu.paint(g);
                    drawSoftKeys(g, 7, 12);
                    needsRedraw = false;
                }
                break;
            case 10:
                if (needsRedraw) {
                    paintScreen(g);
                    helpMenu.paint(g);
                    drawSoftKeys(g, 7, 8);
                    needsRedraw = false;
                }
                break;
            case 12:
                currentScreen.paint(g);
                break;
            case 13:
                // The error screen repaints every frame with the last message, the memory
                // description and the exit hint.
                g.setColor(255);
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(16777215);
                g.drawString(ImageCache.lastMessage, 1, 1, 0);
                g.drawString(ImageCache.describeMemory(), 1, 40, 0);
                g.drawString("[0] - exit", 5, Config.screenHeight - 20, 0);
                break;
            case 14:
            case 16:
                paintScreen(g);
                // The popup is laid out on first use to the screen width minus four character
                // widths. It is then centred horizontally and around titleY by its row count.
                if (popup.boxWidth == 0) {
                    popup.setPosition(Config.screenWidth - (Cell.charWidth << 2), 0);
                }

                popup.drawAt(g, (Config.screenWidth - popup.boxWidth) >> 1, titleY - ((popup.rows * Cell.lineHeight) >> 1));
                // State 14 shows the dismiss key. State 16 shows no keys and only records that the
                // waiting popup is now visible.
                if (state != 16) {
                    drawSoftKeys(g, -1, 13);
                } else {
                    drawnResults = true;
                }
                break;
            case 15:
                if (needsRedraw) {
                    paintScreen(g);
                    activeHelp.drawAt(g, 10, 5);
                    // Left soft key 26 appears only on the page opened with pendingLoad.
                    drawSoftKeys(g, pendingLoad ? 26 : -1, 8);
                    needsRedraw = false;
                }
                break;
            case 17:
                paintScreen(g);
                Achievements.paint(g);
                break;
            case 18:
                if (needsRedraw) {
                    paintScreen(g);
                    optionsMenu.paint(g);
                    drawSoftKeys(g, 7, 8);
                    needsRedraw = false;
                }
                break;
            case 109:
                if (needsRedraw) {
                    paintScreen(g);
                    gameMenu.paint(g);
                    drawSoftKeys(g, 7, 8);
                    needsRedraw = false;
                }
                break;
            case 110:
                paintScreen(g);
                // The subtraction happens before the shift, so the prompt is centred horizontally.
                // The input field sits one line below scrollBottom.
                sprites[30].drawAt(g, Config.screenWidth - sprites[30].boxWidth >> 1, scrollTop);
                inputField.paint(g, scrollX, scrollBottom + Cell.lineHeight, true);
                drawSoftKeys(g, 13, 12);
                break;
            case 111:
                if (needsRedraw) {
                    paintScreen(g);
                    toggleMenu.paint(g);
                    // The price line goes one line below the menu. Label cell 44 returns its end
                    // x, and the selected entry's price is drawn one character width after that.
                    int chargeY = toggleMenu.originY + toggleMenu.contentHeight() + Cell.lineHeight;
                    int chargeX = sprites[44].paint(g, Cell.charWidth, chargeY) + Cell.charWidth;
                    Cell.drawText(g, "" + SmsSender.smsPrices[toggleMenu.selected], chargeX, chargeY);
                    drawSoftKeys(g, 7, 8);
                    needsRedraw = false;
                }
        }
    }

    /**
     * Draws the left and right soft-key labels on the bottom line. A negative index leaves that
     * side empty.
     */
    public static void drawSoftKeys(Graphics g, int leftSprite, int rightSprite) {
        int softY = Config.screenHeight - Cell.margin - margin;
        int leftX;
        if (leftSprite >= 0) {
            leftX = margin;
            if (Config.showMarks) {
                // The mark's paint call returns the x where the label should follow.
                leftX = starMark.paint(g, leftX, softY);
            }

            FishGame.drawTitledBox(g, sprites[leftSprite], leftX, softY);
        }

        if (rightSprite >= 0) {
            // Right-aligns the label and its optional mark; for example, screen 176, label 40,
            // mark 12 and margin 1 give x = 123.
            leftX = Config.screenWidth - (sprites[rightSprite].width + (Config.showMarks ? hashMark.width : 0)) - margin;
            if (Config.showMarks) {
                leftX = hashMark.paint(g, leftX, softY);
            }

            FishGame.drawTitledBox(g, sprites[rightSprite], leftX, softY);
        }
    }

    /**
     * Reads the text table from /res/<name> and builds one Cell per entry. Any exception,
     * including a null result from readSprites, leads to false.
     */
    private static boolean loadSprites(String spriteList) {
        try {
            DataInputStream res = new DataInputStream(Midlet.openResource("/res/" + spriteList));
            short[][] frames = readSprites(res);
            res.close();
            sprites = new Cell[frames.length];

            int idx;
            // The cells are filled from the last index down to 0.
            for (idx = frames.length; --idx >= 0; sprites[idx] = new Cell(frames[idx])) {
            }

            System.gc();
            return true;
        } catch (Exception error) {
            System.out.println("error: ".concat(String.valueOf(error)));
            return false;
        }
    }

    // format: entry count, then per entry a length followed by that many shorts
    private static short[][] readSprites(DataInputStream source) {
        // The count and each length are read as signed shorts. For example, the values 2, 1, 5, 2,
        // 7, 8 give the entries {5} and {7, 8}. A read error or a negative size returns null.
        short[][] frames = null;
        try {
            short total = source.readShort();
            frames = new short[total][];

            for (short ii = 0; ii < frames.length; ii++) {
                total = source.readShort();
                frames[ii] = new short[total];

                for (int jj = 0; jj < total; jj++) {
                    frames[ii][jj] = source.readShort();
                }
            }
        } catch (Exception error) {
            System.out.println("error: ".concat(String.valueOf(error)));
            return null;
        }
        return frames;
    }

    public static void saveState(DataOutputStream output) throws IOException {
        // Both values are written as shorts, so only their low 16 bits are stored, and loadState
        // reads them back in this order.
        output.writeShort(FishGame.money);
        output.writeShort(FishGame.totalSpent);
        Aquarium.saveState(output);
    }

    public static void saveGame(DataOutputStream output, boolean fullSave) throws IOException {
        // The settings block must keep exactly the order that loadGame reads. Adding or moving a
        // field changes the record layout for both methods.
        if (fullSave) {
            output.writeByte(Config.languageId);
            output.writeBoolean(canResume);
            output.writeBoolean(Config.musicOn);
            output.writeBoolean(Config.hintsOn);
            output.writeBoolean(Config.fullScreen);
            output.writeBoolean(Config.autoSave);
            output.writeBoolean(Config.animated);
            output.writeBoolean(Config.showHints);
            output.writeBoolean(timeLimited);
            // A check time that was never set is stored as the current time rather than 0.
            if (lastCheckTime == 0L) {
                lastCheckTime = System.currentTimeMillis();
            }

            output.writeLong(lastCheckTime);
            output.writeLong(expiryTime);
            output.writeInt(FishGame.frameCounter);
            output.writeInt(FishGame.pendingIndex);
        }

        saveState(output);
    }

    public static void loadState(DataInputStream input, boolean fullLoad) throws Exception {
        // Reads the two shorts that saveState writes. Then the aquarium reads its own part, using
        // restoreState on a full load and loadState otherwise.
        FishGame.money = input.readShort();
        FishGame.totalSpent = input.readShort();
        if (fullLoad) {
            Aquarium.restoreState(input);
        } else {
            Aquarium.loadState(input);
        }
    }

    public static void loadGame(DataInputStream in, boolean fullLoad) throws Exception {
        // Reads the fields in the same order saveGame writes them. A stored check time of 0
        // becomes the current time.
        if (fullLoad) {
            Config.languageId = in.readByte();
            canResume = in.readBoolean();
            Config.musicOn = in.readBoolean();
            Config.hintsOn = in.readBoolean();
            Config.fullScreen = in.readBoolean();
            Config.autoSave = in.readBoolean();
            Config.animated = in.readBoolean();
            Config.showHints = in.readBoolean();
            timeLimited = in.readBoolean();
            lastCheckTime = in.readLong();
            if (lastCheckTime == 0L) {
                lastCheckTime = System.currentTimeMillis();
            }

            expiryTime = in.readLong();
            FishGame.frameCounter = in.readInt();
            FishGame.pendingIndex = in.readInt();
        }
        loadState(in, fullLoad);
    }

    public static int getLangId() {
        // Returns Aquarium.computeScore() directly.
        return Aquarium.computeScore();
    }

    public static void resetGame() {
        needsRedraw = true;
        // Only during gameplay does this clear the aquarium's mode flags and return to the main
        // menu with its first item selected. In other states it only requests a repaint.
        if (state == 12) {
            Aquarium.hasKidCursor = false;
            Aquarium.addingFood = false;
            Aquarium.followCamera = false;
            Aquarium.levelRunning = false;
            Aquarium.feedingMode = false;
            mainMenu.selectIndex(0);
            setState((byte) 8, mainMenu);
        }
    }

    public static void stopAudio() {
        // Does nothing but call Achievements.save(false).
        Achievements.save(false);
    }
}
