/*
 * Runs one board-game session on a 320x240 MIDP canvas. It owns a Searcher whose BoardGrid holds
 * the position, applies the player's move in onTouch and the engine's reply in computerMove, and
 * paints the board, pieces, menus and animations in draw methods called from the GameMain canvas.
 * The move methods block their thread while an animation runs: they set a flag such as
 * isLoadingAnim, isEffectPlaying or isAnimatingMove, call repaint, and sleep until the matching
 * draw method clears the flag, so painting must go on while they wait. handleOptionAction and
 * handleMenuAction turn menu choices into hints, removals, take-backs, restarts and screen
 * changes, spending counters kept through GameMain keys, and onGameEnd sets the result and stores
 * stage win flags.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ChessGame
{
  public Searcher gameState;
  /**
   * Holds a column offset (column - 3) despite its name: computerMove stores columnOf into it, and
   * it is always passed as the first argument of BoardGrid.index.
   */
  public int cursorRow;
  /**
   * Holds a row offset (row - 3): computerMove stores rowOf into it, and it is passed as the
   * second argument of BoardGrid.index.
   */
  public int cursorCol;
  public int selectCount;
  /**
   * Lives for this game, copied from GameMain.lifeLeft by resetGame; removePiece spends them, and
   * option 1 of handleOptionAction arms a removal only while this is above zero.
   */
  public static byte lifeCount;
  public int selectedIndex;
  public int resultCode;
  public int boardOffsetY;
  /**
   * Value 3 marks a finished game, which blocks take-backs; computerMove sets 1 after the engine
   * has replied.
   */
  public int phase;
  public byte moveState;
  static GameMain gameCanvas;
  private Image cachedImage;
  /**
   * Static, so it is shared by every instance; when true, cells are mirrored through
   * BoardGrid.mirror for drawing and for removePiece, and stage games always start unflipped.
   */
  public static boolean flipBoard;
  public int savedLevel;
  public boolean showMenu;
  public boolean gameStarted;
  public int recordIndex;
  private int moveIndex;
  public static boolean moveChanged;
  private boolean allowUndo;
  /**
   * randomRow and opponentSide each lie in 0..8; computerMove compares opponentSide with 4 to
   * decide on a pause after a capture.
   */
  private int randomRow;
  public int opponentSide;
  public final GameSaveStore recordManager;
  private Random random;
  /**
   * A 9 by 10 grid that every option in handleOptionAction zeroes.
   */
  int[][] visitedGrid;
  public boolean repaintNeeded;
  public int recordSlot;
  Random shuffler;
  private boolean isResumed;
  public boolean showBubble;
  public int frameDelay;
  public byte dialogHeight;
  public byte cursorFrame;
  public boolean takeBackPrompt;
  public byte exitCode;
  public final String[] messages = { "已使用三次，请下局再使用", "只有您下子之后，方可悔棋", "您已经脱离主线。是否重新开始？" };
  public static boolean confirmExit;
  private byte animFrame;
  public byte introFrame;
  /**
   * Phase offsets for the ten tiles of the loading ring; with this identity order, tile i shows
   * frame (i + animFrame) % 10.
   */
  private int[] shuffleOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  public static boolean[] campaignFlags;
  public static boolean[] newGameFlags;
  public int menuSelection;
  /**
   * Check counters capped at 10 and zeroed by resetGame; drawPieces draws a flame over piece 9 or
   * 17 once the matching counter reaches 5.
   */
  private byte redCaptureCount;
  private byte blackCaptureCount;
  private byte redFrame;
  private byte blackFrame;
  int jitterX;
  int jitterY;
  int effectX;
  int effectY;
  private int animTicks;
  public int menuOffset;
  private boolean hasCapture;
  public boolean isLoadingAnim;
  private boolean isEffectPlaying;
  private boolean shouldWait;
  public boolean isAnimatingMove;
  /**
   * Triples of strings pushed by removePiece (board moveCount after the pass, cell index, removed
   * piece code); the take-back in handleOptionAction pops them three at a time.
   */
  public final Vector moveHistory;
  int fromIndex;
  int toIndex;
  public boolean isMoveRequested;
  /**
   * Set when a move gives check; computerMove waits for it to become false, and while it is set no
   * loading ring plays after a move.
   */
  public boolean isMoveBusy;
  public int lastMove;
  /**
   * Row 0 holds wins of stage games by recordSlot and row 1 wins by recordIndex, each indexed
   * stage + 9 * group over 27 entries; onGameEnd persists them.
   */
  public static boolean[][] winFlags;
  public boolean showHint;
  public byte aiLevel;
  /**
   * Set by option 1 in single-player; an unflipped removal spends a life only while this is set.
   */
  public boolean removePending;
  public int startCol;
  public int startRow;
  /**
   * 48 images indexed by piece code, plus 24 when GameMain.boardStyle is nonzero.
   */
  public static Image[] pieceImages;
  private static String[] pieceCodes;
  public boolean isGameLost;
  public int extraPieces;
  public boolean hintVisible;
  int slideOffset;

  /**
   * Fills pieceImages from pieceCodes and leaves null where no code exists; any loader exception
   * is rethrown as a RuntimeException that carries only its message, which aborts the constructor.
   */
  private static void loadImages()
  {
    pieceImages = new Image[48];
    int i = 0;
    try
    {
      for (i = 0; i < 48; i++) {
        if (pieceCodes[i] == null) {
          pieceImages[i] = null;
        }
        else {
          pieceImages[i] = ResourceLoader.loadImage(pieceCodes[i]);
        }
      }
    } catch (Exception localException) {
      throw new RuntimeException(localException.getMessage());
    }
  }

  /**
   * paramInt is the stage slot, or -1 for a free game; paramBoolean sets allowUndo; a non-null
   * byte array replaces the board cells once setup is done.
   */
  public ChessGame(GameMain paramGameMain, int paramInt, boolean paramBoolean, byte[] paramArrayOfByte)
  {
    this.hintVisible = false;
    this.slideOffset = 0;

    // Counters are reloaded from persistent keys for each new game, before resetGame copies
    // lifeLeft into lifeCount.
    GameMain.undoLeft = GameMain.readKey(GameMain.undoKey);
    GameMain.lifeLeft = GameMain.readKey(GameMain.lifeKey);
    GameMain.hintLeft = GameMain.readKey(GameMain.hintKey);
    cachedImage = null;
    savedLevel = 0;
    showMenu = false;
    recordIndex = -1;
    moveIndex = 0;
    allowUndo = false;
    randomRow = 0;
    opponentSide = 0;
    random = new Random();
    visitedGrid = new int[9][10];
    repaintNeeded = true;
    recordSlot = -1;
    frameDelay = 35;
    menuSelection = 0;
    menuOffset = 0;
    moveHistory = new Vector();

    fromIndex = -1;
    toIndex = -1;
    lastMove = -1;
    shuffler = new Random();

    gameCanvas = paramGameMain;
    recordSlot = paramInt;
    allowUndo = paramBoolean;

    // Resumed or stage games take opponentSide from GameMain.resumeIndex, and free games draw it
    // at random. Math.abs(nextInt() % 9) gives 0..8 because the remainder lies in -8..8. A clash
    // between the two values is redrawn only once, so they can still end up equal.
    if ((recordSlot != -1) || (GameMain.resumeIndex != -1)) {
      opponentSide = GameMain.resumeIndex;
      isResumed = true;
      randomRow = Math.abs(random.nextInt() % 9);
      if (randomRow == opponentSide) randomRow = Math.abs(random.nextInt() % 9);
    }
    else {
      isResumed = false;
      randomRow = Math.abs(random.nextInt() % 9);
      opponentSide = Math.abs(random.nextInt() % 9);
      if (randomRow == opponentSide) randomRow = Math.abs(random.nextInt() % 9);
    }

    if (recordSlot != -1)
      flipBoard = false;
    else {
      flipBoard = gameCanvas.flipOnStart;
    }

    savedLevel = gameCanvas.startLevel;
    gameState = new Searcher();
    gameState.board = new BoardGrid();
    // GameSaveStore is built around the same Searcher, so it sees the board that resetGame is
    // about to fill.
    recordManager = new GameSaveStore(gameState);

    // Runs after the board and save store exist, because it fills gameState.board.
    resetGame();

    // This is applied after resetGame, which would otherwise overwrite these cells and set
    // frameDelay back to 35.
    if (paramArrayOfByte != null) {
      frameDelay = 0;
      gameState.board.cells = paramArrayOfByte;
    }

    loadImages();
  }

  /**
   * Returns the session to its opening state. A free game builds the position from the canvas's
   * four seeds and a stage game loads its stage. The cursor goes to offset 7,7, the result to 0
   * and menuOffset to -30. Lives come back from GameMain.lifeLeft rather than from a fixed count.
   */
  public final void resetGame() {
    GameMain.moveCounter = 0;
    redCaptureCount = 0;
    blackCaptureCount = 0;
    lifeCount = GameMain.lifeLeft;

    moveIndex = 0;
    moveChanged = false;
    selectCount = 0;
    if (recordSlot == -1) {
      gameState.board.initBoard(ChessGame.gameCanvas.seedA, ChessGame.gameCanvas.seedB, ChessGame.gameCanvas.seedC, ChessGame.gameCanvas.seedD);
    }
    else
    {
      gameState.board.loadStage(recordSlot);
    }

    this.startRow = 7;
    this.startCol = 7;
    this.cursorCol = 7;
    this.cursorRow = 7;
    selectedIndex = 0;
    selectCount = 0;
    this.boardOffsetY = 58;
    this.phase = 0;
    this.moveState = 0;
    repaintNeeded = true;
    this.frameDelay = 35;

    showMenu = false;
    this.menuSelection = 0;
    this.menuOffset = -30;
    this.resultCode = 0;
  }

  /**
   * Draws yellow (0xFFFF00) text with its top-left corner at the given point, after widening the
   * clip to the whole 320x240 screen.
   */
  public static void drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2) { paramGraphics.setClip(0, 0, 320, 240);
    paramGraphics.setFont(ResourceLoader.textFont);
    paramGraphics.setColor(16776960);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, Graphics.TOP | Graphics.LEFT); }

  /**
   * Advances introFrame on each call and draws one third of the delZa sheet: calls 1 to 3 show the
   * first frame, 4 to 7 the second and 8 to 11 the third. The twelfth call draws nothing, resets
   * the counter and clears isAnimatingMove, which releases the wait loop in removePiece.
   */
  public final void drawRemoveAnim(Graphics paramGraphics, int paramInt1, int paramInt2) {
    this.introFrame += 1; if (this.introFrame < 4) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("delZa"), 0 * ResourceLoader.loadImage("delZa").getWidth() / 3, 0, ResourceLoader.loadImage("delZa").getWidth() / 3, ResourceLoader.loadImage("delZa").getHeight(), 0, paramInt1, paramInt2); return; }
    if (this.introFrame < 8) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("delZa"), 1 * ResourceLoader.loadImage("delZa").getWidth() / 3, 0, ResourceLoader.loadImage("delZa").getWidth() / 3, ResourceLoader.loadImage("delZa").getHeight(), 0, paramInt1, paramInt2); return; }
    if (this.introFrame < 12) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("delZa"), 2 * ResourceLoader.loadImage("delZa").getWidth() / 3, 0, ResourceLoader.loadImage("delZa").getWidth() / 3, ResourceLoader.loadImage("delZa").getHeight(), 0, paramInt1, paramInt2); return; }
    this.introFrame = 0;
    this.isAnimatingMove = false;
  }

  public final void drawOptionPrompt(Graphics paramGraphics)
  {
    // i places the panel so that it ends above the sure image at the bottom; j and k are the width
    // and one-third height of g5, which stacks three option labels.
    int i = 240 - ResourceLoader.loadImage("k5").getHeight() - ResourceLoader.loadImage("sure").getHeight() - 1;
    int j = ResourceLoader.loadImage("g5").getWidth();
    int k = ResourceLoader.loadImage("g5").getHeight() / 3;
    int m;
    if (this.showHint) {
      paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
      // slideOffset grows by 20 per frame up to 80, so the panel slides in from the right over
      // four frames.
      if (this.slideOffset < 80) this.slideOffset += 20;
      paramGraphics.drawImage(ResourceLoader.loadImage("k5"), 320 - this.slideOffset - 4, i, 0);
      for (m = 0; m < 3; m++) {
        // Each label gets a k-high clip window, and shifting the sheet up by m * k shows strip m;
        // rows are k + 5 apart.
        paramGraphics.setClip(320 - (this.slideOffset >> 1) - 40, i + 18 + m * (k + 5), j, k);
        paramGraphics.drawImage(ResourceLoader.loadImage("g5"), 320 - (this.slideOffset >> 1) - 40, i + 18 + m * (k + 5) - m * k, 0);
      }
      // The pointer sits on row aiLevel, using the same k + 5 spacing.
      GameMain.drawImage(paramGraphics, ResourceLoader.loadImage("shou"), 320 - ResourceLoader.imageWidth / 5, i + 32 + this.aiLevel * (k + 5), 22, ResourceLoader.imageHeight, 42, 0);

      ResourceLoader.drawSoftKeys(paramGraphics, 6, 6);
    }
  }

  public final void drawLoadAnim(Graphics paramGraphics) {
    // With effects off, both animations are dropped at once.
    if (!gameCanvas.isEffectOn) {
      animFrame = 0;
      isEffectPlaying = false;
      return;
    }if (isLoadingAnim) {
      // The loading ring lasts frameTicks * 15 frames, then ends and clears shouldWait.
      animFrame = (byte)(animFrame + 1); if (animFrame >= gameCanvas.frameTicks * 15) {
        animFrame = 0;
        isLoadingAnim = false;
        shouldWait = false;
      }
      paramGraphics.setClip(0, 0, 320, 240);
      // Shift binds looser than minus, so these read (320 - imageWidth) >> 1 and (240 -
      // imageHeight) >> 1.
      paramGraphics.drawImage(ResourceLoader.loadImage("load01"), 320 - ResourceLoader.imageWidth >> 1, 240 - ResourceLoader.imageHeight >> 1, 0);

      // x and y offsets of ten tiles placed around a ring.
      int[] arrayOfInt1 = { 22, 9, 1, 1, 9, 22, 35, 44, 43, 35 };
      int[] arrayOfInt2 = { 0, 4, 15, 29, 40, 44, 40, 29, 15, 4 };
      for (int i = 0; i < 10; i++) {
        // Tile i shows frame j of the ten 15-pixel frames in load02, because the image is shifted
        // left by j * 15 inside a 15x15 clip. For example, animFrame 3 gives tile 2 frame 5, and
        // the image is drawn at k - 75.
        int j = (shuffleOrder[i] + animFrame) % 10;
        int k = 100 - arrayOfInt1[i] + 25;
        int m = 113 - arrayOfInt2[i];
        paramGraphics.setClip(k, m, 15, 15);
        paramGraphics.drawImage(ResourceLoader.loadImage("load02"), k - j * 15, m, 0);
      }
    }
    if (isEffectPlaying) {
      // Capture effect: call 1 draws the first 60-pixel frame of za, call 2 the second, calls 3
      // and 4 the third, and call 5 ends it. animFrame is shared with the loading ring, so it is
      // reset whenever one animation hands over to the other.
      animFrame = (byte)(animFrame + 1); if (animFrame < 2) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("za"), 0, 0, 60, ResourceLoader.loadImage("za").getHeight(), 0, this.effectX - 17, this.effectY - 18); return; }
      if (animFrame < 3) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("za"), 60, 0, 60, ResourceLoader.loadImage("za").getHeight(), 0, this.effectX - 17, this.effectY - 18); return; }
      if (animFrame < 5) { ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("za"), 120, 0, 60, ResourceLoader.loadImage("za").getHeight(), 0, this.effectX - 17, this.effectY - 18); return; }
      animFrame = 0;
      isEffectPlaying = false;
      // After the capture effect, the loading ring follows only when shouldWait was set in
      // single-player and no check is pending.
      if ((shouldWait) && (!GameMain.isTwoPlayer) && (!this.isMoveBusy)) {
        animFrame = 0;
        this.isLoadingAnim = true;
      }
      shouldWait = false;
    }
  }

  /**
   * Draws the two save slots with a frame around row menuSelection. Each used slot shows slotData
   * fields 0 to 4 as a/b/c/d:e with a mode label below, and a wrapped help text follows in a box.
   */
  public final void drawSaveScreen(Graphics paramGraphics)
  {
    paramGraphics.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);

    int i = 320 - ResourceLoader.loadImage("ch").getWidth() >> 1;
    paramGraphics.drawImage(ResourceLoader.loadImage("ch"), i, 20, 0);
    paramGraphics.drawImage(ResourceLoader.loadImage("save"), 160, 20, Graphics.TOP | Graphics.HCENTER);

    int j = ResourceLoader.loadImage("rms_kuang").getHeight();
    paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
    paramGraphics.setClip(0, 0, 320, 240);
    paramGraphics.drawImage(ResourceLoader.loadImage("rms_kuang"), 24, 66 + this.menuSelection * j, 0);
    paramGraphics.setColor(16777215);
    paramGraphics.setFont(ResourceLoader.textFont);
    for (int k = 0; k < 2; k++) {
      if (this.recordManager.slotUsed[k]) {
        paramGraphics.drawString(String.valueOf(this.recordManager.slotData[k][0]) + "/" + String.valueOf(this.recordManager.slotData[k][1]) + "/" + String.valueOf(this.recordManager.slotData[k][2]) + "/" + String.valueOf(this.recordManager.slotData[k][3]) + ":" + String.valueOf(this.recordManager.slotData[k][4]), 28, 68 + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);

        // The mode label is chosen by campaignFlags first, then by slotDuel, then falls back to a
        // default label.
        if (campaignFlags[k]) {
          paramGraphics.drawString("独霸天下", 28, 68 + ResourceLoader.textFont.getHeight() + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);

          // A campaign slot that is not a new game shows its stage name by slotStage index, so that
          // id must be a valid index into stageNames.
          if (!newGameFlags[k])
            paramGraphics.drawString("残局-" + gameCanvas.stageNames[this.recordManager.slotStage[k]], 28 + ResourceLoader.textFont.stringWidth("独霸天下") + 4, 68 + ResourceLoader.textFont.getHeight() + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);
          else
            paramGraphics.drawString("新局", 28 + ResourceLoader.textFont.stringWidth("独霸天下") + 4, 68 + ResourceLoader.textFont.getHeight() + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        else if (this.recordManager.slotDuel[k])
          paramGraphics.drawString("英雄对决", 28, 68 + ResourceLoader.textFont.getHeight() + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);
        else
          paramGraphics.drawString("切磋研习", 28, 68 + ResourceLoader.textFont.getHeight() + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        // An empty slot gets a single placeholder line.
        paramGraphics.drawString("<空>", 28, 68 + k * ResourceLoader.loadImage("rms_kuang").getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }

    // The text is wrapped to 160 pixels in baseFont, and the lines are then drawn one fontHeight
    // apart.
    String[] arrayOfString = ResourceConfig.wrapText("保存当前的关卡，下次继续游戏,进入存档会重新开始这个关卡", 160, ResourceLoader.baseFont, '\n');
    paramGraphics.drawImage(ResourceLoader.loadImage("k2"), 20, 110, 0);
    paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
    paramGraphics.setClip(0, 0, 320, 240);
    paramGraphics.setFont(ResourceLoader.baseFont);
    for (int n = 0; n < arrayOfString.length; n++) {
      paramGraphics.drawString(arrayOfString[n], 20 + ResourceLoader.fontCharWidth, 140 + n * ResourceLoader.fontHeight, Graphics.TOP | Graphics.LEFT);
    }
    ResourceLoader.drawSoftKeys(paramGraphics, 6, 6);
  }

  /**
   * Draws the in-game menu from the gamemenu sheet, which holds six k-high entries. Five rows are
   * drawn, and row n maps to sheet entry m as 0→0, 1→2, 2→3, 3→5, 4→4, so entry 1 is never shown.
   */
  public final void drawGameMenu(Graphics paramGraphics) {
    paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
    paramGraphics.setClip(0, 0, 320, 240);

    paramGraphics.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);

    paramGraphics.drawImage(ResourceLoader.loadImage("kk2"), 0, 10, 0);
    int i = 320 - ResourceLoader.loadImage("gamemenu").getWidth() >> 1;
    int j = ResourceLoader.loadImage("gamemenu").getWidth();
    int k = ResourceLoader.loadImage("gamemenu").getHeight() / 6;
    int m = 0;
    for (int n = 0; n < 5; n++) {
      paramGraphics.setClip(i, 10 + n * (k + 5), j, k);
      if (n < 3) {
        if (n == 0)
          m = n;
        else
          m = n + 1;
      }
      else if (n == 3)
        m = 5;
      else if (n == 4) {
        m = 4;
      }
      paramGraphics.drawImage(ResourceLoader.loadImage("gamemenu"), i, 10 + n * (k + 5) - m * k, 0);
    }

    paramGraphics.setClip(0, 0, 320, 240);
    // The pointer row starts 10 pixels below the first entry and moves down by one entry height
    // plus 5 per selection.
    int n = 20 + this.menuSelection * (ResourceLoader.loadImage("gamemenu").getHeight() / 6 + 5);
    paramGraphics.setClip(280, n, 23, 25);
    animTicks += 1;
    // The pointer cycles five 21-pixel frames, one step per two ticks. For example, animTicks 7
    // gives frame 3, drawn at x = 280 - 63 = 217, so the 23-pixel clip at 280 shows that frame.
    paramGraphics.drawImage(ResourceLoader.loadImage("shou"), 280 - animTicks / 2 % 5 * 21, n, 20);
    paramGraphics.setClip(0, 0, 320, 240);

    paramGraphics.setClip(0, 0, 320, 240);
    ResourceLoader.drawSoftKeys(paramGraphics, 6, 6);
  }

  /**
   * Paints every piece on the playable cells of the 256-cell grid, mirrored when flipBoard is set,
   * plus a flame over piece 9 or 17 once its check counter reaches 5.
   */
  public final void drawPieces(Graphics paramGraphics)
  {
    // repaintNeeded is set just before it is tested, so the pieces are drawn on every call and the
    // flag ends false.
    this.repaintNeeded = true;
    if (this.repaintNeeded) {
      paramGraphics.setColor(16777215);

      for (int i = 0; i < 256; i++)
      {
        int m;
        int y;
        if (BoardGrid.isPlayable(i))
        {
          byte b1 = gameState.board.cells[i];
          if (b1 > 0) {
            // A cell value is the piece code; the offset of 24 selects the second image set.
            Image localImage = pieceImages[b1 + (GameMain.boardStyle != 0 ? 24 : 0)];
            // Column and row are shifted by 3 into screen cells; for example, column 5 gives x = 2
            // * cellWidth + cellWidth / 2 + 70. Rows are cellHeight + 1 apart, and a piece whose y
            // is above 133 is lifted 5 pixels.
            int k = (BoardGrid.columnOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * ResourceLoader.cellWidth + (ResourceLoader.cellWidth >> 1) + 70;
            m = this.boardOffsetY + (BoardGrid.rowOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * (ResourceLoader.cellHeight + 1) + 6;
            int j_ = m < 133 ? -5 : 0;
            boolean bool = (this.lastMove == i);
            if (!bool)
              paramGraphics.drawImage(localImage, k - 1, m + j_, Graphics.TOP | Graphics.LEFT);
            else
              paramGraphics.drawImage(localImage, k - 1, m + j_, Graphics.TOP | Graphics.LEFT);

            if (b1 == 9)
            {
              // Counts below 3 skip the cell and counts 3 and 4 take neither branch, so the flame
              // is drawn only at 5 or more.
              if ((this.redCaptureCount < 3) || (this.redCaptureCount >= 5)) {
                if (this.redCaptureCount < 5) {
                  continue;
                }
                int i1 = (BoardGrid.columnOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * ResourceLoader.cellWidth - 4;
                // The flame's row spacing uses cellHeight without the extra pixel that the piece
                // rows use.
                y = this.boardOffsetY + (BoardGrid.rowOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * ResourceLoader.cellHeight - 4;
                if (this.isMoveBusy) {
                  // The frame index stays within 0..3 and picks a quarter of the huo sheet.
                  this.redFrame = (byte)(this.redFrame + 1); this.redFrame = (byte)(this.redFrame / 2 % 4);
                } else {
                  this.redFrame = (byte)(this.redFrame + 1); this.redFrame = (byte)(this.redFrame % 4);
                }

                ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("huo"), ResourceLoader.loadImage("huo").getWidth() / 4 * this.redFrame, 0, ResourceLoader.loadImage("huo").getWidth() / 4, ResourceLoader.loadImage("huo").getHeight(), 0, i1 + 12, y - 16);
                continue;

              }

            }
            else if (b1 == 17) {
              if ((this.blackCaptureCount < 3) || (this.blackCaptureCount >= 5)) {
                if (this.blackCaptureCount < 5)
                {
                  continue;
                }
                int i1 = (BoardGrid.columnOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * ResourceLoader.cellWidth - 4;
                y = this.boardOffsetY + (BoardGrid.rowOf(flipBoard ? BoardGrid.mirror(i) : i) - 3) * ResourceLoader.cellHeight - 4;
                if (this.isMoveBusy) {
                  this.blackFrame = (byte)(this.blackFrame + 1); this.blackFrame = (byte)(this.blackFrame / 2 % 4);
                } else {
                  this.blackFrame = (byte)(this.blackFrame + 1); this.blackFrame = (byte)(this.blackFrame % 4);
                }

                ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("huo"), ResourceLoader.loadImage("huo").getWidth() / 4 * this.blackFrame, 0, ResourceLoader.loadImage("huo").getWidth() / 4, ResourceLoader.loadImage("huo").getHeight(), 0, i1 + 12, y - 20);
              }
            }
          }
        }
      }
      this.repaintNeeded = false;
    }
  }

  /**
   * Draws the background and the board centred at x 160; the two corner soft-key images are left
   * off while a hint, the menu, the take-back prompt or the lost flag is showing.
   */
  public final void drawBoard(Graphics paramGraphics) {
    paramGraphics.drawImage(ResourceLoader.loadImage("bg"), 0, 0, 0);

    paramGraphics.drawImage(ResourceLoader.loadImage("bobg3"), 160, 10, Graphics.TOP | Graphics.HCENTER);
    paramGraphics.setColor(255, 255, 0);
    if ((!this.showHint) && (!this.showMenu) && (!this.takeBackPrompt) && (!this.isGameLost)) {
      paramGraphics.setClip(0, 0, 320, 240);

      paramGraphics.drawImage(ResourceLoader.loadImage("menu"), 0, 240 - ResourceLoader.imageHeight, 0);

      paramGraphics.drawImage(ResourceLoader.loadImage("rpq"), 320 - ResourceLoader.imageWidth, 240 - ResourceLoader.imageHeight, 0);
    }
  }

  /**
   * Draws an image at board cell paramInt1, offset by paramInt6 and paramInt7 and clipped to
   * paramInt2 x paramInt3. Mode 1 cycles three 36-pixel frames, one per five ticks. Mode 2 cycles
   * five 21-pixel frames, one per two ticks, shifted -10 above y 140 and +3 otherwise. Any other
   * mode draws the whole image with a vertical offset of 13 below y 186, -4 above y 105, and 10 in
   * between.
   */
  public final void drawEffect(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    int i = (BoardGrid.columnOf(flipBoard ? BoardGrid.mirror(paramInt1) : paramInt1) - 3) * ResourceLoader.cellWidth + paramInt6 + 70;
    int j = this.boardOffsetY + (BoardGrid.rowOf(flipBoard ? BoardGrid.mirror(paramInt1) : paramInt1) - 3) * ResourceLoader.cellHeight + paramInt7;

    if (paramInt8 == 1) {
      this.animTicks += 1;
      paramGraphics.setClip(i - 5, j - 5, paramInt2, paramInt3);

      paramGraphics.drawImage(paramImage, i - 5 - this.animTicks / 5 % 3 * 36, j - 5, Graphics.TOP | Graphics.LEFT);

      paramGraphics.setClip(0, 0, 320, 240);
    } else if (paramInt8 == 2) {
      this.animTicks += 1;
      int k = j < 140 ? -10 : 3;
      paramGraphics.setClip(i - 4, j + k, paramInt2, paramInt3);
      paramGraphics.drawImage(paramImage, i - 4 - this.animTicks / 2 % 5 * 21, j + k, Graphics.TOP | Graphics.LEFT);

      paramGraphics.setClip(0, 0, 320, 240);
    } else {
      int k;
      if (j > 186)
        k = 13;
      else if (j < 105)
        k = -4;
      else {
        k = 10;
      }
      paramGraphics.setClip(i + (ResourceLoader.cellWidth >> 1) - 2, j + k, paramInt2, paramInt3);
      paramGraphics.drawImage(paramImage, i + (ResourceLoader.cellWidth >> 1) - 2, j + k, Graphics.TOP | Graphics.LEFT);
      paramGraphics.setClip(0, 0, 320, 240);
    }
  }

  /**
   * The pointer is drawn at 66 + menuOffset * 30, so offsets 0 and 1 point at the two items drawn
   * at y 66 and 96.
   */
  public final void drawResultMenu(Graphics paramGraphics) {
    paramGraphics.setColor(208, 159, 110);
    paramGraphics.fillRect(0, 0, 320, 240);
    paramGraphics.drawImage(ResourceLoader.loadImage("kuang2"), (360 - ResourceLoader.loadImage("kuang2").getWidth()) / 2, 20, 0);
    ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("pause"), 25, 0, 25, 13, 0, 167, 38);
    ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("option"), 0, 0, 7, 13, 0, 88, 66 + this.menuOffset * 30);
    ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("pause"), 0, 26, 51, 13, 0, 101, 66);
    ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("pause"), 0, 52, 51, 13, 0, 101, 96);
    paramGraphics.drawImage(ResourceLoader.loadImage("kuang"), 0, 240 - ResourceLoader.loadImage("kuang").getHeight(), 0);
    ResourceLoader.drawFrame(paramGraphics, ResourceLoader.loadImage("pause"), 0, 0, 25, 13, 0, 12, 223);
  }

  /**
   * Returns true and sets resultCode when play must stop. computerMove calls it with false before
   * the engine moves and with true after, so in single-player a board that is over gives 1 before
   * the reply and 2 after it.
   */
  private boolean onGameEnd(boolean paramBoolean)
  {
    if (gameState.board.isGameOver()) {
      if (GameMain.isTwoPlayer) {
        // With two players the result comes only from whose turn it is.
        this.resultCode = (gameState.board.sideToMove == 1 ? 1 : 2);
        // 胜负
      } else {
        this.resultCode = (paramBoolean ? 2 : 1);
      }if (this.resultCode == 1) {
        // Only result 1 marks a win flag, and the index stays inside the 27 entries only with a
        // slot in 0..8 and currentStageGroup in 0..2.
        if (this.recordSlot != -1)
          winFlags[0][(this.recordSlot + 9 * gameCanvas.currentStageGroup)] = true;
        else if ((this.recordSlot == -1) && (this.recordIndex != -1)) {
          winFlags[1][(this.recordIndex + 9 * gameCanvas.currentStageGroup)] = true;
        }

      }

      // Once both rows hold the current stage, currentStage and resumeIndex advance modulo 9 (so 8
      // wraps to 0), and only the record and preference dirty flags end up set.
      if ((winFlags[0][(gameCanvas.currentStage + 9 * gameCanvas.currentStageGroup)]) && (winFlags[1][(gameCanvas.currentStage + 9 * gameCanvas.currentStageGroup)]))
      {
        gameCanvas.currentStage = (++gameCanvas.currentStage % 9);
        GameMain.resumeIndex = (++GameMain.resumeIndex % 9);
        gameCanvas.dirtyRecord = true;
        gameCanvas.dirtyPrefs = true;
        gameCanvas.dirtyBoard = false;
        gameCanvas.dirtyOption = false;
        gameCanvas.dirtyKey = false;
      }

      try
      {
        // All 54 flags are written as booleans into record 1 of the GOLD store, which is added the
        // first time; a storage error is printed and the game still ends.
        RecordStore localRecordStore = RecordStore.openRecordStore("GOLD", true);
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        for (int i = 0; i < winFlags.length; i++)
          for (int j = 0; j < winFlags[0].length; j++) {
            localDataOutputStream.writeBoolean(winFlags[i][j]);
          }
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        if (localRecordStore.getNumRecords() != 0) {
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        }
        else
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        localRecordStore.closeRecordStore();
      } catch (Exception localException1) {
        localException1.printStackTrace();
      }

      return true;
    }

    // A third repetition ends the game. j is repetitionScore, negated after the engine's move, and
    // the condition reduces to j < -900 giving 1; for example, -950 gives 1, while 0 or 950 give
    // 2.
    int i = gameState.board.repetition(3);
    if (i > 0) {
      int j = paramBoolean ? -gameState.board.repetitionScore(i) : gameState.board.repetitionScore(i);

      this.resultCode = ((j <= 900) && (j < -900) ? 1 : 2);

      return true;
    }if (gameState.board.moveCount == 999) {
      this.resultCode = 2;
      return true;
    }

	// Prints the repetition value when play continues.
	System.out.println("vlRep=" + i);

    return false;
  }

  /**
   * Plays the player's move paramInt if it is legal, runs its animation and returns true. Returns
   * false for an illegal move or one that makeMove refuses. A pending press of digit key 9 is
   * consumed instead and reports true without moving.
   */
  public final boolean onTouch(int paramInt)
  {
    if (ResourceLoader.digitKeys[9]) {
      ResourceLoader.digitKeys[9] = false;
      return true;
    }

    if (gameState.board.isLegal(paramInt)) {
      // The destination is read before makeMove so that a capture can be told apart from a quiet
      // move.
      byte b = gameState.board.cells[BoardGrid.toCell(paramInt)];
      if (gameState.board.makeMove(paramInt)) {
        GameMain.moveCounter += 1;
        // resumeCheck keeps this move for the replay check in option 0 of handleOptionAction.
        GameMain.resumeCheck = paramInt;
        this.hasCapture = false;
        boolean bool = false;
        // Check sets isMoveBusy, which computerMove waits on, and bumps the black counter when
        // unflipped or the red counter when flipped.
        if (gameState.board.inCheck()) {
          this.isLoadingAnim = false;
          GameMain.inCheck = true;
          bool = true;
          this.isMoveBusy = true;
          if (flipBoard) {
            if (this.redCaptureCount < 10) this.redCaptureCount = (byte)(this.redCaptureCount + 1);
          } else if (this.blackCaptureCount < 10) this.blackCaptureCount = (byte)(this.blackCaptureCount + 1); 
        }
        if (b == 0) {
          this.shouldWait = false;
          this.isLoadingAnim = false;
          // The loading ring plays only in single-player with no check; this thread then repaints
          // every 80 ms until drawLoadAnim clears isLoadingAnim.
          if ((!GameMain.isTwoPlayer) && (!this.isMoveBusy)) {
            this.isLoadingAnim = true;
            this.shouldWait = true;
          }

          this.selectCount = 0;
          int i = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
          this.effectX = ((BoardGrid.columnOf(i) - 3) * ResourceLoader.cellWidth);
          this.effectY = (this.boardOffsetY + (BoardGrid.rowOf(i) - 3) * ResourceLoader.cellHeight);
          while (this.isLoadingAnim) {
            try {
              gameCanvas.repaint();
              Thread.sleep(80L);
            } catch (InterruptedException localInterruptedException1) {
              localInterruptedException1.printStackTrace();
            }
          }
        }
        if (b > 0) {
          this.hasCapture = true;
          this.isEffectPlaying = true;
          this.animFrame = 0;
          this.shouldWait = false;
          this.isLoadingAnim = false;
          // After a capture, the loading ring is chained on only when GameMain.hasCaptured is set.
          if ((!GameMain.isTwoPlayer) && (GameMain.hasCaptured) && (!this.isMoveBusy))
          {
            this.shouldWait = true;
          }
		  int i = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
          this.effectX = ((BoardGrid.columnOf(i) - 3) * ResourceLoader.cellWidth);
          this.effectY = (this.boardOffsetY + (BoardGrid.rowOf(i) - 3) * ResourceLoader.cellHeight);
          // Waits until the capture effect and any chained loading ring have both finished.
          while ((this.isEffectPlaying) || (this.isLoadingAnim)) {
            try {
              gameCanvas.repaint();
              Thread.sleep(80L);
            } catch (InterruptedException localInterruptedException3) {
              localInterruptedException3.printStackTrace();
            }
          }
        }
        int j = gameState.board.sideToMove == 1 ? this.randomRow : this.opponentSide;

        if (bool) {
          if ((!isResumed) && (j == 4)) {
            if (!gameCanvas.settings.soundOn);
          } else if (!gameCanvas.settings.soundOn);
        }
        else if ((!this.hasCapture) && (gameCanvas.settings.soundOn)) {
          GameMain.playMoveClick();
        }

        this.selectCount = 0;
        this.selectedIndex = paramInt;
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the opposing piece under the cursor as a whole turn: codes 10 to 15 on a flipped board
   * (at the mirrored cell) and 18 to 23 otherwise, so 9 and 17 cannot be removed. The turn is
   * passed, a history triple is pushed, the cell is cleared and the animation awaited, then the
   * engine replies; if computerMove returns false, phase becomes 3. Any other cell does nothing.
   */
  public final void removePiece()
  {
    int k;
    if (flipBoard) {
      int i = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
      int j = BoardGrid.mirror(i);
      k = gameState.board.cells[j];
      if ((k != 0) && (k > 9) && (k <= 15)) {
        gameState.board.passTurn();
        // The triple is pushed before the cell is cleared, so the stored code is the removed
        // piece; the take-back restores the piece from here.
        this.moveHistory.addElement(String.valueOf(gameState.board.moveCount));
        this.moveHistory.addElement(String.valueOf(j));
        this.moveHistory.addElement(String.valueOf(gameState.board.cells[j]));
        gameState.board.cells[j] = 0;
        // When flipped, a life is always used. Unflipped, one is used only when removePending
        // is set.
        lifeCount = (byte)(lifeCount - 1);
        // The new count is persisted through lifeKey at once.
        GameMain.lifeLeft -= 1;
        byte[] arrayOfByte = { GameMain.lifeLeft };

        GameMain.writeKey(GameMain.lifeKey, arrayOfByte);
        this.removePending = false;
        this.isAnimatingMove = true;
        // This blocks until drawRemoveAnim clears isAnimatingMove.
        while (this.isAnimatingMove) {
          try {
            gameCanvas.repaint();
            Thread.sleep(20L);
          } catch (InterruptedException localInterruptedException1) {
            localInterruptedException1.printStackTrace();
          }
        }

        if (!computerMove()) {
          this.moveState = 0;
          this.phase = 3;
          this.repaintNeeded = true;
        }
      }
    }
    else {
      int i = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
      k = gameState.board.cells[i];
      if ((k != 0) && (k > 17) && (k <= 23)) {
        gameState.board.passTurn();
        this.moveHistory.addElement(String.valueOf(gameState.board.moveCount));
        this.moveHistory.addElement(String.valueOf(i));
        this.moveHistory.addElement(String.valueOf(gameState.board.cells[i]));
        gameState.board.cells[i] = 0;
        if (this.removePending) {
          lifeCount = (byte)(lifeCount - 1);
          GameMain.lifeLeft -= 1;
          byte[] arrayOfByte = { GameMain.lifeLeft };

          GameMain.writeKey(GameMain.lifeKey, arrayOfByte);
        }

        this.removePending = false;

        this.isAnimatingMove = true;

        while (this.isAnimatingMove) {
          try {
            gameCanvas.repaint();
            Thread.sleep(20L);
          } catch (InterruptedException localInterruptedException3) {
            localInterruptedException3.printStackTrace();
          }
        }

        if (!computerMove()) {
          this.moveState = 0;
          this.phase = 3;
          this.repaintNeeded = true;
        }
      }
    }
  }

  /**
   * Lets the engine reply and returns true while the game goes on. It first waits, repainting
   * every 20 ms, until isMoveBusy is false. It returns false without moving if digit key 9 was
   * pressed or the player's move ended the game, and false after the reply if that move ended it.
   */
  public final boolean computerMove() {
    int i;
    if (ResourceLoader.digitKeys[9]) {
      ResourceLoader.digitKeys[9] = false;
      return false;
    }
    this.isMoveRequested = false;
    while (this.isMoveBusy) {
      try {
        gameCanvas.repaint();
        Thread.sleep(20L);
      } catch (InterruptedException localInterruptedException1) {
        localInterruptedException1.printStackTrace();
      }
    }

    if (onGameEnd(false))
      return false;

    // moveChanged enables take-back; on a flipped board, the engine's first move (moveIndex 0)
    // does not set it.
    if ((this.phase != 3) && (flipBoard) && (this.moveIndex != 0))
      moveChanged = true;
    else if ((this.phase != 3) && (!flipBoard)) {
      moveChanged = true;
    }
    this.moveIndex += 1;
    // The search also runs in two-player mode, but only single-player plays bestMove.
    gameState.iterativeDeepen();

    if (!GameMain.isTwoPlayer)
    {
      // The target cell is read before the move so that a capture can be detected.
      i = gameState.board.cells[BoardGrid.toCell(gameState.bestMove)];
      boolean k = gameState.board.makeMove(gameState.bestMove);
      this.selectedIndex = gameState.bestMove;
	  int j = BoardGrid.toCell(this.selectedIndex);
      if (flipBoard) {
        j = BoardGrid.mirror(j);
      }
      // The cursor follows the engine's destination, mirrored when flipped, so the capture effect
      // is drawn there.
      this.cursorRow = (BoardGrid.columnOf(j) - 3);
      this.cursorCol = (BoardGrid.rowOf(j) - 3);
      if (k) {
        this.hasCapture = false;
        if (i > 0) {
          this.hasCapture = true;
          this.isEffectPlaying = true;
          this.animFrame = 0;
          int m = BoardGrid.index(this.cursorRow + 3, this.cursorCol + 3);
          this.effectX = ((BoardGrid.columnOf(m) - 3) * ResourceLoader.cellWidth);
          this.effectY = (this.boardOffsetY + (BoardGrid.rowOf(m) - 3) * ResourceLoader.cellHeight);
        }
      }

      this.phase = 1;
      this.moveState = 0;
      this.repaintNeeded = true;
      boolean bool2 = false;
      // A check made by the engine bumps the red counter when unflipped and the black counter when
      // flipped.
      if (gameState.board.inCheck()) {
        this.isMoveBusy = true;
        bool2 = true;

        if (!ChessGame.flipBoard) { if (this.redCaptureCount < 10) this.redCaptureCount = (byte)(this.redCaptureCount + 1);
        } else if (this.blackCaptureCount < 10) this.blackCaptureCount = (byte)(this.blackCaptureCount + 1);
      }

      if (bool2) {
        if (this.opponentSide == 4) { if (!gameCanvas.settings.soundOn);
        } else if (!gameCanvas.settings.soundOn);
      }
      else if ((this.hasCapture) && (this.opponentSide == 4) && (gameCanvas.settings.soundOn)) {
        try {
          Thread.sleep(2000L);
        } catch (Exception localException1) {
          localException1.printStackTrace();
        }
      }
    }
    gameCanvas.repaint();
    try {
      Thread.sleep(500L);
    } catch (InterruptedException localInterruptedException3) {
      localInterruptedException3.printStackTrace();
    }
    // The cursor returns to its start offset, 7,7.
    this.cursorRow = startCol;
    this.cursorCol = startRow;
    if (!onGameEnd(true))
      return true;


    return false;
  }

  /**
   * Applies an in-game menu choice: 0 resumes, 1 loads the saved game, 2 and 3 toggle music and
   * effects, 4 restarts, 5 returns to the main menu and 6 exits. Choices 4 to 6 report through
   * GameSaveStore.recordResult for the slot modulo 9, counting resultCode 1 as a win.
   */
  public final void handleMenuAction(int paramInt)
  {
    switch (paramInt) {
    case 0:
      this.showMenu = false;
      break;
    case 1:
      this.recordManager.loadGame();
      this.gameStarted = true;
      this.showMenu = false;
      this.menuSelection = 0;

      return;
    case 2:
      // musicMode flips between 0 and 1 before toggleMusic acts on it.
      if (gameCanvas.musicMode == 1) gameCanvas.musicMode = 0; else
        gameCanvas.musicMode = 1;
      gameCanvas.toggleMusic();
      break;
    case 3:
      gameCanvas.isEffectOn = (!gameCanvas.isEffectOn);

      break;
    case 4:
      resetGame();
      if (this.recordSlot != -1)
        GameSaveStore.recordResult(this.recordSlot % 9, this.resultCode == 1);
      else if ((this.recordSlot == -1) && (this.recordIndex != -1)) {
        GameSaveStore.recordResult(this.recordIndex % 9, this.resultCode == 1);
      }

      break;
    case 5:
      if (this.recordSlot != -1)
        GameSaveStore.recordResult(this.recordSlot % 9, this.resultCode == 1);
      else if ((this.recordSlot == -1) && (this.recordIndex != -1)) {
        GameSaveStore.recordResult(this.recordIndex % 9, this.resultCode == 1);
      }

      // Music restarts on leaving only when musicOption is 1.
      if (gameCanvas.musicOption == 1) {
        gameCanvas.restartMusic();
      }
      gameCanvas.setScreen(GameMain.SCREEN_MENU);
      break;
    case 6:
      if (this.recordSlot != -1)
        GameSaveStore.recordResult(this.recordSlot % 9, this.resultCode == 1);
      else if ((this.recordSlot == -1) && (this.recordIndex != -1)) {
        GameSaveStore.recordResult(this.recordIndex % 9, this.resultCode == 1);
      }

      gameCanvas.setScreen(GameMain.SCREEN_EXIT);
    }
  }

  /**
   * Applies one of three options: 0 asks for a suggested move, 1 resigns or arms a piece removal,
   * and 2 takes back moves. Each one clears lastMove and visitedGrid and closes the prompt.
   */
  public final void handleOptionAction(int paramInt)
  {
    switch (paramInt) {
    case 0:
      this.showHint = false;
      this.lastMove = 0;
      for (int i = 0; i < 9; i++) {
        for (int j = 0; j < 10; j++) {
          this.visitedGrid[i][j] = 0;
        }
      }
      // The search runs first so that bestMove is ready.
      gameState.iterativeDeepen();

      // In replay mode the move comes from BoardGrid.replayData for resumeSlot unless that slot is
      // positive; hasResume is cleared, so this happens only once.
      if (GameMain.hasResume) {
        GameMain.hasResume = false;
        int j = GameMain.resumeSlot;
        if (j > 0) {
          this.selectedIndex = gameState.bestMove;
          this.isMoveRequested = true;
        }
        else if (GameMain.moveCounter == 0) {
          // Each move is stored as two entries, low part first: move = (entry[2n+1] << 8) +
          // entry[2n]. For example, entries 20 and 1 give 256 + 20 = 276.
          this.selectedIndex = ((BoardGrid.replayData[j][(GameMain.moveCounter << 1) + 1] << 8) + BoardGrid.replayData[j][(GameMain.moveCounter << 1)]);
          this.isMoveRequested = true;
        }
        else {
          // the replay data holds two entries per move
          if (GameMain.moveCounter << 1 >= BoardGrid.replayData[j].length) {
            this.isGameLost = true;
            return;
          }
          // The player's last move must equal the previous stored move; otherwise, as when the
          // data has run out, isGameLost is set and no charge is spent.
          if (GameMain.resumeCheck != ((BoardGrid.replayData[j][(GameMain.moveCounter << 1) + 1 - 2] << 8) + BoardGrid.replayData[j][(GameMain.moveCounter << 1) - 2]))
          {
            this.isGameLost = true;
            return;
          }
          this.selectedIndex = ((BoardGrid.replayData[j][(GameMain.moveCounter << 1) + 1] << 8) + BoardGrid.replayData[j][(GameMain.moveCounter << 1)]);
          this.isMoveRequested = true;
        }
      }
      else
      {
        this.selectedIndex = gameState.bestMove;
        this.isMoveRequested = true;
      }

      // A hint that is given spends one undoLeft charge and persists it through undoKey.
      GameMain.undoLeft -= 1;
      byte[] arrayOfByte = { GameMain.undoLeft };

      GameMain.writeKey(GameMain.undoKey, arrayOfByte);
      this.hintVisible = false;
      break;
    case 1:
      this.lastMove = 0;
      for (int i = 0; i < 9; i++)
        for (int j = 0; j < 10; j++) {
          this.visitedGrid[i][j] = 0;
        }

      // In two-player mode the side to move resigns: sideToMove decides resultCode, and the game
      // ends.
      if (GameMain.isTwoPlayer) {
        this.moveState = 0;
        this.resultCode = (gameState.board.sideToMove == 1 ? 1 : 2);

        this.phase = 3;
      }
      else if (lifeCount > 0) {
        this.removePending = true;
      }
      else {
        this.exitCode = 0;
        confirmExit = true;
      }
      this.showHint = false;
      this.hintVisible = false;
      break;
    case 2:
      // Take-back needs moveChanged and a game that has not ended.
      if ((moveChanged) && (this.phase != 3)) {
        this.lastMove = 0;
        for (int j = 0; j < 9; j++) {
          for (int k = 0; k < 10; k++) {
            this.visitedGrid[j][k] = 0;
          }
        }
        this.showHint = false;
        int k = 1;
        if (GameMain.isTwoPlayer) {
          // In two-player mode, two or fewer moves open the exit prompt; otherwise the take-back
          // prompt opens.
          if (gameState.board.moveCount <= 2) {
            this.exitCode = 1;
            confirmExit = true;
            this.takeBackPrompt = false;
            this.showHint = false;

            return;
          }
          this.takeBackPrompt = true;
        } else {
          // Single-player undoes two plies, and k stays 1 until one removal-related step is taken.
          // A triple whose stored moveCount equals board.moveCount - 1 marks a removal one ply
          // back. When flipped, that removal is undone first by restoring the piece, popping three
          // entries and passing the turn. When unflipped, the engine's move is taken back first,
          // and the removal is undone on the second pass, once the stored count no longer matches.
          // On a flipped board with moveCount 2 or less, a pass replaces the take-back.
          for (int m = 0; m < 2; m++)
            if ((flipBoard) && (gameState.board.moveCount <= 2)) {
              gameState.board.passTurn();
            } else if (this.moveHistory.size() > 0) {
              if (flipBoard)
              {
                if ((k != 0) && (Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) == gameState.board.moveCount - 1))
                {
                  gameState.board.cells[Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte)Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 1));

                  for (int n = 0; n < 3; n++) {
                    this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                  }
                  k = 0;

                  gameState.board.passTurn();
                } else {
                  gameState.board.takeBack();
                }
              } else if ((k != 0) && (Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) == gameState.board.moveCount - 1))
              {
                gameState.board.takeBack();

                k = 0;
              } else if ((k == 0) && (Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) != gameState.board.moveCount - 1))
              {
                gameState.board.cells[Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte)Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 1));

                for (int n = 0; n < 3; n++) {
                  this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                }
                gameState.board.passTurn();
              }
              else {
                gameState.board.takeBack();
              }
            }
            else gameState.board.takeBack();
        }
      }
      // When nothing has changed the exit prompt opens instead of using a hint charge; after the
      // game has ended nothing is taken back and no charge is used.
      if (!moveChanged) {
        this.exitCode = 1;
        confirmExit = true;
      }
      else if (this.phase != 3) {
        GameMain.hintLeft -= 1;
        byte[] arrayOfBytes = { GameMain.hintLeft };

        GameMain.writeKey(GameMain.hintKey, arrayOfBytes);
      }
      this.showHint = false;
      this.hintVisible = false;
    }
  }

  /**
   * Sets static defaults; pieceCodes lists image names by piece code, and entries 24 to 47 repeat
   * entries 0 to 23 for the second board style.
   */
  static
  {
    moveChanged = false;

    confirmExit = false;
    campaignFlags = new boolean[3];
    newGameFlags = new boolean[3];
    winFlags = new boolean[2][27];
    pieceCodes = new String[] { null, null, null, null, null, null, null, null, null, "rk", "ra", "rb", "rn", "rr", "rc", "rp", null, "bk", "ba", "bb", "bn", "br", "bc", "bp", null, null, null, null, null, null, null, null, null, "rk", "ra", "rb", "rn", "rr", "rc", "rp", null, "bk", "ba", "bb", "bn", "br", "bc", "bp" };
  }
}
