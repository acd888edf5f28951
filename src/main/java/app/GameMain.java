package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: its own thread runs one frame of the current screen (intro, menus, purchase
 * overlay or the board) and then repaints, and paint draws that screen. Keys are latched per
 * frame, so a tap shorter than a frame is still seen once.
 */
public final class GameMain extends Canvas implements Runnable {

    /** Screen ids; 3, 13, 27 and 100 are the ones the game code names. */
    static final byte SCREEN_GAME = 1, SCREEN_MENU = 3, SCREEN_LOAD = 4, SCREEN_RECORD = 5,
            SCREEN_OPTIONS = 6, SCREEN_HELP = 7, SCREEN_SHOP = 8, SCREEN_DUEL = 9,
            SCREEN_STAGES = 13, SCREEN_CAMPAIGN = 27, SCREEN_EXIT = 100;
    /** Key masks of ResourceLoader.keyMask: up (-1, 2), down (-2, 8), confirm (-6, 5, fire), back (-7). */
    static final int KEY_UP = 1025, KEY_DOWN = 65538, KEY_OK = 1056784, KEY_BACK = 2097152;

    /**
     * The constructor sets this; refresh and playMoveClick go through it.
     */
    static GameMain instance;
    /** The current screen id; IntroScreen writes 16 or 3 here directly. */
    static int screenId;
    static boolean inIntro;

    /** Two players on one device: no computer moves. */
    static boolean isTwoPlayer;
    static int moveCounter;
    static boolean inCheck;
    static boolean hasCaptured;
    /** One hint taken from BoardGrid.replayData[resumeSlot] instead of the search. */
    static boolean hasResume;
    static int resumeSlot;
    /** The player's last move, compared with the replayed main line. */
    static int resumeCheck;
    /** The opponent or stage a game keeps as opponentSide; -1 draws one at random. */
    static int resumeIndex = -1;
    static int boardStyle;
    static boolean pauseRequested;
    static boolean pendingAction;
    static boolean selectionChanged;
    static int lastSelected;

    /** Saved with each game: the campaign flag ("独霸天下"), the campaign game is a new game
     * ("新局") rather than an endgame, the stage id, the difficulty, and a duel ("英雄对决"). */
    static boolean inCampaign;
    static boolean campaignNewGame;
    static int stageId;
    static int difficulty;
    static boolean isDuel;

    /** Paid counters: removals (lifeLeft), take-backs (hintLeft), hints (undoLeft), each in its store. */
    static RecordStore lifeKey, hintKey, undoKey;
    static byte lifeLeft, hintLeft, undoLeft;
    byte[] item1Data = { 3 }, item2Data = { 5 }, item3Data = { 5 };
    byte item1Amount = 3, item2Amount = 5, item3Amount = 5;

    SmsPurchase activation, purchase1, purchase2, purchase3, purchase4, purchase5, currentPurchase;
    boolean purchaseVisible;
    boolean showActivation;

    PlayerSettings settings;
    int musicMode = 1;
    boolean isEffectOn = true;
    /** 1 when the menu music is on. */
    int musicOption = 1;
    boolean isPlaying;
    private Player player;

    int menuIndex;
    /** The mask of the last key pressed before this frame. */
    int keyState;
    /** Keys pressed since the last frame began, those of this frame, and the last one of them. */
    private int pressed, latched, lastKey;
    /** Releases wait until a frame has seen their key; the array also guards the key fields. */
    private final int[] released = new int[8];
    int releasedCount;
    int clickNote = 72;
    /** The main-menu entry that started the game in progress; saved with it. */
    byte selectedId;
    int screenShake = -240;
    boolean paused;
    boolean flipOnStart;
    int startLevel;
    int seedA, seedB, seedC, seedD;
    int frameTicks = 1;
    final String[] stageNames = { "单车擒王", "双车错", "马后炮", "铁门栓", "重炮", "卧槽马", "白脸将", "闷宫", "天地炮" };
    int currentStage;
    int currentStageGroup;
    boolean dirtyRecord, dirtyPrefs, dirtyBoard, dirtyOption, dirtyKey;

    private IntroScreen intro;
    GameScreen game;
    private GameSaveStore saves;
    private int selection;
    private int[] options;
    private final TextScroller scroller = new TextScroller();
    private static final String[] MENU = { "人机对战", "双人对战", "残局挑战", "英雄对决", "独霸天下", "继续游戏",
            "战绩", "设置", "帮助", "商店", "退出" };
    private static final String[] SHOP = { "三次换棋", "五次悔棋", "五次提示", "道具四", "道具五" };

    public GameMain(App app) {
        instance = this;
        SmsPurchase.game = this;
        setFullScreenMode(true);
        settings = new PlayerSettings();
        options = GameSaveStore.loadOptions();
        applyOptions();
        GameSaveStore.loadScores(0);
        GameSaveStore.loadGoldBoard();
        while (currentStage < 8 && won(0, currentStage) && won(1, currentStage)) currentStage++;
        try {
            RecordStore[] keys = { lifeKey = RecordStore.openRecordStore("chesslife", true),
                    hintKey = RecordStore.openRecordStore("chesshint", true), undoKey = RecordStore.openRecordStore("chessundo", true) };
            // A new store starts with the free uses, so a purchase always adds to a stored count.
            for (int i = 0; i < keys.length; i++) writeKey(keys[i], new byte[] { readKey(keys[i]) });
        } catch (Exception e) {
            ResourceLoader.printError(e);
        }
        SmsPurchase.initialize(getWidth(), getHeight());
        intro = new IntroScreen();
        inIntro = true;
        // The thread starts last, so the loop sees every field set.
        new Thread(this).start();
    }

    /** Stage (0..8) of the current group is won as an endgame (row 0) or as a duel (row 1). */
    private boolean won(int row, int stage) {
        // There are nine stages per group, so stage 2 of group 1 is index 11.
        return ChessGame.winFlags[row][stage + 9 * currentStageGroup];
    }

    private void applyOptions() {
        flipOnStart = options[0] == 1;
        // Stored options 1..2 use 0 for on; options[3] uses 1 for music on.
        settings.soundOn = options[1] == 0;
        isEffectOn = options[2] == 0;
        musicOption = options[3];
    }

    public void run() {
        // Images load through the MIDlet, which is current only once App has shown this canvas.
        while (!isShown()) delay(50);
        while (screenId != SCREEN_EXIT) {
            long start = System.currentTimeMillis();
            int releases;
            // Presses gathered since the last frame become this frame's input, and later ones
            // wait. The release count is fixed here, so releases during the frame also wait.
            synchronized (released) {
                latched = pressed;
                pressed = 0;
                keyState = lastKey;
                lastKey = 0;
                releases = releasedCount;
            }
            try {
                frame();
            } catch (Exception e) {
                ResourceLoader.printError(e);
            }
            // The flag lasts only for the frame in which it was set.
            pendingAction = false;
            synchronized (released) {
                // A press acts in the one frame that takes it: its held flag drops after that frame,
                // also when the emulator's release comes later, unless the key was pressed again.
                for (int code = -7; code <= Canvas.KEY_NUM9; code++) {
                    if ((ResourceLoader.keyMask(code) & latched & ~pressed) != 0) ResourceLoader.releaseKey(code);
                }
                // Only releases counted before the frame are applied; later ones shift to the
                // front.
                for (int i = 0; i < releases; i++) ResourceLoader.releaseKey(released[i]);
                releasedCount -= releases;
                System.arraycopy(released, releases, released, 0, releasedCount);
            }
            refresh();
            // A frame longer than 50 ms gives a non-positive delay, which delay skips.
            delay((int) (50 - (System.currentTimeMillis() - start)));
        }
        App.instance.quitAfterDelay();
    }

    private void frame() {
        if (inIntro) {
            intro.update();
            // The intro ends when it writes screen 16 or clears inIntro.
            if (screenId == 16 || !inIntro) {
                inIntro = false;
                intro = null;
                setScreen(SCREEN_MENU);
            }
            return;
        }
        if (showActivation && activation.finished) showActivation = false;
        // While the purchase overlay shows, it takes every frame and the screen below stands
        // still.
        if (purchaseVisible) {
            currentPurchase.update();
            return;
        }
        switch (screenId) {
        case SCREEN_GAME:
            if (game.phase == 3 && wasPressed(KEY_OK)) pendingAction = true;
            game.handleInput();
            break;
        case SCREEN_MENU:
            selection = select(MENU.length);
            if (wasPressed(KEY_OK)) chooseMenu();
            break;
        case SCREEN_STAGES:
        case SCREEN_DUEL:
            selection = select(9);
            if (wasPressed(KEY_OK)) {
                if (screenId == SCREEN_STAGES) startStage(selection, false);
                else startDuel(selection, false);
            }
            break;
        case SCREEN_CAMPAIGN:
            selection = select(2);
            if (wasPressed(KEY_OK)) {
                // Entry 0 is the current stage's duel, and entry 1 is its endgame.
                if (selection == 0) startDuel(currentStage, true);
                else startStage(currentStage, true);
            }
            break;
        case SCREEN_LOAD:
            selection = select(2);
            // Confirm does nothing on an empty slot.
            if (wasPressed(KEY_OK) && saves.slotUsed[selection]) resumeGame(selection);
            break;
        case SCREEN_OPTIONS:
            selection = select(4);
            if (wasPressed(KEY_OK)) {
                // Every option toggles between 0 and 1.
                options[selection] = 1 - options[selection];
                GameSaveStore.saveOptions(options);
                applyOptions();
            }
            break;
        case SCREEN_HELP:
            int page = scroller.lineIndex;
            if (wasPressed(KEY_UP)) scroller.scrollUp();
            if (wasPressed(KEY_DOWN)) scroller.scrollDown();
            // A page turn clears what TextPager held for the old page.
            if (page != scroller.lineIndex) TextPager.clear();
            break;
        case SCREEN_SHOP:
            selection = select(SHOP.length);
            if (wasPressed(KEY_OK)) {
                SmsPurchase[] items = { purchase1, purchase2, purchase3, purchase4, purchase5 };
                currentPurchase = items[selection];
                currentPurchase.reset();
                purchaseVisible = true;
            }
            break;
        }
        // Back returns to the menu from every screen except the game and the menu; the overlay has
        // already returned above.
        if (screenId != SCREEN_GAME && screenId != SCREEN_MENU && wasPressed(KEY_BACK)) {
            setScreen(SCREEN_MENU);
        }
    }

    private int select(int count) {
        // The selection wraps: up from 0 with 11 entries gives 10.
        if (wasPressed(KEY_UP)) return (selection + count - 1) % count;
        if (wasPressed(KEY_DOWN)) return (selection + 1) % count;
        return selection;
    }

    private void chooseMenu() {
        // The cases follow the order of MENU.
        switch (selection) {
        case 0:
        case 1:
            inCampaign = campaignNewGame = isDuel = false;
            stageId = 0;
            // An opponent of -1 draws one at random.
            startGame(-1, selection == 1, -1, null);
            break;
        case 2: setScreen(SCREEN_STAGES); break;
        case 3: setScreen(SCREEN_DUEL); break;
        case 4: setScreen(SCREEN_CAMPAIGN); break;
        case 5: setScreen(SCREEN_LOAD); break;
        case 6: setScreen(SCREEN_RECORD); break;
        case 7: setScreen(SCREEN_OPTIONS); break;
        case 8: setScreen(SCREEN_HELP); break;
        case 9: setScreen(SCREEN_SHOP); break;
        default: setScreen(SCREEN_EXIT);
        }
    }

    /** In trial mode only the first stage is open; a later one shows the activation purchase. */
    private boolean licensed(int stage) {
        // Stage 0 is always open.
        if (stage == 0 || !SmsPurchase.trialMode || activation.finished) return true;
        showActivation = true;
        currentPurchase = activation;
        purchaseVisible = true;
        return false;
    }

    private void startStage(int stage, boolean campaign) {
        if (!licensed(stage)) return;
        inCampaign = campaign;
        campaignNewGame = isDuel = false;
        stageId = stage;
        startGame(stage, false, stage, null);
    }

    private void startDuel(int opponent, boolean campaign) {
        // Only campaign duels are checked for the licence.
        if (campaign && !licensed(opponent)) return;
        inCampaign = campaignNewGame = campaign;
        isDuel = true;
        stageId = opponent;
        startGame(-1, false, opponent, null);
        // recordIndex is set after startGame, which replaced game.
        game.recordIndex = opponent;
    }

    /** Builds the board screen; selectedId keeps the main-menu entry so a saved game can return to it. */
    private void startGame(int slot, boolean twoPlayer, int opponent, byte[] cells) {
        // The id is 2 for a stage, 3 for a duel, 1 for two players and 0 against the computer.
        selectedId = (byte) (slot != -1 ? 2 : isDuel ? 3 : twoPlayer ? 1 : 0);
        isTwoPlayer = twoPlayer;
        resumeIndex = opponent;
        // In a duel one hint comes from replayData[opponent]; only the first opponent has a main line.
        hasResume = isDuel;
        resumeSlot = opponent;
        // (int) keeps the low 32 bits and each shift steps 8 bits, so the low bytes of
        // seedA..seedD are bytes 0..3 of the time.
        long seed = System.currentTimeMillis();
        seedA = (int) seed;
        seedB = (int) (seed >> 8);
        seedC = (int) (seed >> 16);
        seedD = (int) (seed >> 24);
        // min caps stages 6..8 at 12.
        menuIndex = Math.min(currentStage, 6) * 2;
        // Music stops when a game starts.
        stop();
        // game is set before screenId, so paint never meets the game screen without a board.
        game = new GameScreen(this, slot, twoPlayer, cells);
        screenId = SCREEN_GAME;
    }

    /** Rebuilds saved slot i from what GameSaveStore.loadGame read back. */
    private void resumeGame(int i) {
        inCampaign = ChessGame.campaignFlags[i];
        campaignNewGame = ChessGame.newGameFlags[i];
        stageId = saves.slotStage[i];
        difficulty = saves.slotDifficulty[i];
        isDuel = saves.slotDuel[i];
        // The slot's colour replaces flipOnStart only while GameScreen is built; the player's
        // option is restored afterwards.
        boolean flip = flipOnStart;
        flipOnStart = saves.slotRed[i];
        // Menu entry 2 was a stage game, which passes the stage as slot; entry 1 was two players.
        startGame(saves.slotMenuEntry[i] == 2 ? stageId : -1, saves.slotMenuEntry[i] == 1, saves.slotOpponent[i], saves.boardStates[i]);
        flipOnStart = flip;
        if (isDuel) game.recordIndex = saves.slotOpponent[i];
        ChessGame.lifeCount = saves.slotFlag[i];
        // This is set after construction, so it replaces the side GameScreen chose.
        game.gameState.board.sideToMove = saves.slotSideToMove[i];
        game.phase = 1;
    }

    /** Switches to screen id and sets it up; 100 ends the MIDlet. */
    public void setScreen(byte id) {
        screenId = id;
        selection = 0;
        // Leaving the game screen drops the board.
        game = screenId == SCREEN_GAME ? game : null;
        // Menu music starts only when nothing is playing.
        if (id == SCREEN_MENU && !isPlaying) playMusic("musicM", true, 1);
        if (id == SCREEN_LOAD) {
            // Saves are read anew on each visit, so games saved since then appear.
            saves = new GameSaveStore();
            saves.loadGame();
        }
        if (id == SCREEN_HELP) {
            TextPager.clear();
            scroller.setText("操作说明\n行棋规则", 0, 0, 0, 0, 0);
            scroller.resetScroll();
        }
        // The endgame is preselected when the current stage's duel is already won.
        if (id == SCREEN_CAMPAIGN) selection = won(1, currentStage) ? 1 : 0;
        if (id == SCREEN_RECORD) selection = -1; // nothing to choose
    }

    /** The help pages, one per TextScroller line; up and down page through them. */
    private static final String[] HELP = { "方向键或2、4、6、8移动光标，5或确定键选子、落子。\n左软键打开游戏菜单，右软键打开提示、换棋、悔棋。\n上下键翻页，返回键回到主菜单。",
            "红方先行。将帅不出九宫，不能照面；士走斜线守九宫；象走田字，不能过河，塞象眼不能走；"
                    + "马走日字，蹩马腿不能走；车走直线；炮隔一子吃子；兵卒过河后可以横走。\n将死对方或对方无子可走即胜。" };

    protected void paint(Graphics g) {
        if (inIntro) {
            // A local copy is used because the frame thread may clear intro meanwhile.
            IntroScreen screen = intro;
            if (screen != null) screen.paint(g);
            return;
        }
        if (purchaseVisible) {
            currentPurchase.paint(g, null);
            return;
        }
        // A local copy is used because setScreen may clear game on the other thread.
        GameScreen screen = game;
        if (screenId == SCREEN_GAME && screen != null) {
            screen.renderScreen(g);
            return;
        }
        // This drops any translation left by game drawing; the menus use a fixed 320 x 240 layout.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 320, 240);
        g.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);
        g.setFont(ResourceLoader.textFont);
        int row = ResourceLoader.textFont.getHeight() + 2;
        String[] lines = null;
        String title = null;
        switch (screenId) {
        case SCREEN_MENU:
            title = "中国象棋";
            lines = MENU;
            break;
        case SCREEN_STAGES:
        case SCREEN_DUEL:
            title = screenId == SCREEN_STAGES ? "残局挑战" : "英雄对决";
            lines = new String[9];
            for (int i = 0; i < 9; i++) {
                lines[i] = (screenId == SCREEN_STAGES ? stageNames[i] : "对手" + (i + 1)) + (won(screenId == SCREEN_STAGES ? 0 : 1, i) ? "  已胜" : "");
            }
            break;
        case SCREEN_CAMPAIGN:
            title = "独霸天下  第" + (currentStage + 1) + "关 " + stageNames[currentStage];
            lines = new String[] { "新局：英雄对决" + (won(1, currentStage) ? "  已胜" : ""),
                    "残局：" + stageNames[currentStage] + (won(0, currentStage) ? "  已胜" : "") };
            break;
        case SCREEN_LOAD:
            title = "继续游戏";
            lines = new String[2];
            for (int k = 0; k < 2; k++) {
                int[] d = saves.slotData[k];
                lines[k] = !saves.slotUsed[k] ? "<空>" : d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + ":" + d[4] + " "
                        + (ChessGame.campaignFlags[k] ? "独霸天下 " + (ChessGame.newGameFlags[k] ? "新局" : "残局-" + stageNames[saves.slotStage[k]])
                                : saves.slotDuel[k] ? "英雄对决" : "切磋研习");
            }
            break;
        case SCREEN_RECORD:
            title = "战绩";
            lines = new String[9];
            for (int i = 0; i < 9; i++) {
                int[] score = GameSaveStore.loadScores(i);
                lines[i] = "第" + (i + 1) + "局  对局" + score[0] + "  胜率" + score[1] + "%";
            }
            break;
        case SCREEN_OPTIONS:
            title = "设置";
            lines = new String[] { options[0] == 0 ? "玩家先行" : "电脑先行", settings.soundOn ? "音效：开" : "音效：关",
                    isEffectOn ? "特效：开" : "特效：关", musicOption == 1 ? "音乐：开" : "音乐：关" };
            break;
        case SCREEN_HELP:
            TextPager.drawPage(g, HELP[scroller.lineIndex], 0, 30, 0, 180);
            g.setClip(0, 0, 320, 240);
            break;
        case SCREEN_SHOP:
            title = "商店";
            lines = SHOP;
            break;
        }
        if (title != null) {
            g.setColor(0xffffff);
            g.drawString(title, 160, 4, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; lines != null && i < lines.length; i++) {
            // 16776960 is 0xFFFF00, the colour of the selected line.
            g.setColor(i == selection ? 16776960 : 0xffffff);
            g.drawString(lines[i], 160, 8 + row * (i + 1), Graphics.TOP | Graphics.HCENTER);
        }
        ResourceLoader.drawSoftKeys(g, 6, 6);
    }

    protected void keyPressed(int keyCode) {
        ResourceLoader.pressKey(keyCode);
        synchronized (released) {
            // lastKey keeps only the latest press, while pressed collects all of them.
            lastKey = ResourceLoader.keyMask(keyCode);
            pressed |= lastKey;
        }
        if (purchaseVisible) {
            // The overlay reads raw codes: -6 or -5 is OK, -7 is select, -1 is up and -2 is down.
            SmsPurchase.okPressed = keyCode == -6 || keyCode == -5;
            SmsPurchase.selectPressed = keyCode == -7;
            SmsPurchase.upPressed = keyCode == -1;
            SmsPurchase.downPressed = keyCode == -2;
        }
        IntroScreen screen = intro;
        // Any key lets the intro move on.
        if (inIntro && screen != null) screen.canGoOn = true;
    }

    /** Releases are applied after the next frame, so that frame still sees the key. */
    protected void keyReleased(int keyCode) {
        synchronized (released) {
            // At most eight releases wait; further ones before the next frame are dropped.
            if (releasedCount < released.length) released[releasedCount++] = keyCode;
        }
    }

    protected void hideNotify() {
        pauseRequested = true;
        paused = true;
    }

    protected void showNotify() {
        pauseRequested = false;
        paused = false;
    }

    /** True when a key of mask was pressed before this frame began. */
    public boolean wasPressed(int mask) {
        return (latched & mask) != 0;
    }

    /** IntroScreen's per-frame hook; the loop already paces and repaints its frames. */
    static void tick() {
    }

    static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }

    static void delay(int ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            ResourceLoader.printError(e);
        }
    }

    /** Draws the w x h part of img that starts at (sx, sy), at (x, y). */
    static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The clip limits drawing to the target, and the offset puts image point (sx, sy) at (x,
        // y): sx 20 draws the image 20 pixels left of x.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // This restores the caller's clip.
        g.setClip(cx, cy, cw, ch);
    }

    /** The click of a quiet move. */
    static void playMoveClick() {
        instance.playTone(instance.clickNote);
    }

    void playTone(int note) {
        if (settings.soundOn) {
            try {
                // The tone lasts 100 ms at volume 60.
                Manager.playTone(note, 100, 60);
            } catch (Exception e) {
                ResourceLoader.printError(e);
            }
        }
    }

    /** Plays /name.mid when the music is on; a missing player or sound device is only printed. */
    void playMusic(String name, boolean loop, int count) {
        // The previous player is closed first, even when music is off.
        stop();
        if (musicOption != 1) return;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            // A loop count of -1 repeats forever; otherwise the tune plays count times.
            player.setLoopCount(loop ? -1 : count);
            player.start();
            isPlaying = true;
        } catch (Exception e) {
            ResourceLoader.printError(e);
        }
    }

    void stop() {
        isPlaying = false;
        if (player != null) player.close();
        player = null;
    }

    void restartMusic() {
        playMusic("musicM", true, 1);
    }

    void toggleMusic() {
        musicMode = settings.soundOn ? 1 : 0;
        if (!settings.soundOn) settings.reset();
    }

    void release() {
        game = null;
    }

    void clear() {
        ResourceLoader.clearImageCache();
    }

    void stopAll() {
        settings.reset();
        stop();
    }

    /** The count in record 1 of key, or 3 while nothing was stored. */
    static byte readKey(RecordStore key) {
        try {
            // A store with no records added reports 1 as the next id, and its first record then
            // gets id 1.
            if (key.getNextRecordID() != 1) return key.getRecord(1)[0];
        } catch (Exception e) {
            ResourceLoader.printError(e);
        }
        return 3;
    }

    static void writeKey(RecordStore key, byte[] data) {
        try {
            // The first write adds record 1, and later writes replace it.
            if (key.getNextRecordID() == 1) key.addRecord(data, 0, data.length);
            else key.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            ResourceLoader.printError(e);
        }
    }
}
