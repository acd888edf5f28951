package app;

import static org.junit.Assert.*;

import org.microemu.app.Headless;

/**
 * Starts app.App once per test run the way the emulator does (MicroEmulator's Headless runner,
 * with in-memory record stores), waits for the intro to hand over to the main menu, and works the
 * game through the keys of its canvas.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
   private static boolean started;

   /**
    * Synchronized so the emulator is launched only once per run.
    */
   static synchronized void start() throws Exception {
      if (!started) {
         started = true;
         // With the system class loader the tests read the same static GameMain state the MIDlet
         // uses.
         Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "app.App" });
         // The intro gets up to 60 s, with FIRE pressed every 200 ms to skip it.
         long end = System.currentTimeMillis() + 60000;
         while (GameMain.screenId != GameMain.SCREEN_MENU && System.currentTimeMillis() < end) {
            if (GameMain.inIntro && GameMain.instance != null) GameMain.instance.keyPressed(FIRE);
            Thread.sleep(200);
         }
      }
      // after a failed test
      if (GameMain.instance.purchaseVisible) keys(BACK, BACK);
      if (GameMain.screenId == GameMain.SCREEN_GAME) leave(GameMain.instance.game);
      else if (GameMain.screenId != GameMain.SCREEN_MENU) keys(BACK);
      assertEquals("the main menu", GameMain.SCREEN_MENU, GameMain.screenId);
   }

   /** Presses and releases each key, and waits until the frame that took it has ended. */
   static void keys(int... codes) throws InterruptedException {
      for (int code : codes) hold(code, () -> true);
   }

   /** Presses a key, releases it once acted holds (the emulator releases after a frame), and waits for that frame to end. */
   static void hold(int code, Condition acted) throws InterruptedException {
      // Keys are sent from the test thread while the game's own frames run.
      GameMain.instance.keyPressed(code);
      waitFor("key " + code + " to act", acted);
      GameMain.instance.keyReleased(code);
      // releasedCount drops back to 0 once a frame has taken the release.
      waitFor("key " + code + " to be released", () -> GameMain.instance.releasedCount == 0);
      Thread.sleep(60);
   }

   static void press(int code, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) keys(code);
   }

   interface Condition { boolean holds(); }

   static void await(String what, Condition c) throws InterruptedException {
      waitFor(what, c);
      Thread.sleep(800); // the frame that got there ends (the computer's reply pauses 500 ms)
   }

   private static void waitFor(String what, Condition c) throws InterruptedException {
      // Each wait is limited to 30 s; the message reports the screen and game state.
      long end = System.currentTimeMillis() + 30000;
      while (!c.holds()) {
         GameScreen g = GameMain.instance.game;
         assertTrue("timed out waiting for " + what + " on screen " + GameMain.screenId + (g == null ? ""
               : ", phase " + g.phase + ", menu " + g.showMenu + " " + g.menuSelection + ", busy " + g.isMoveBusy),
               System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   /** Picks entry of the list on screen (selection 0) and waits for the board to take keys. */
   static GameScreen play(int entry) throws InterruptedException {
      // The list starts at selection 0, so entry is the number of DOWN presses.
      press(DOWN, entry);
      keys(FIRE);
      await("the board", () -> GameMain.instance.game != null && GameMain.instance.game.showBubble);
      return GameMain.instance.game;
   }

   /** Point like "h2": file a..i from red's left, rank 0..9 from red's side. */
   static int sq(String p) { return BoardGrid.index(p.charAt(0) - 'a' + 3, 12 - (p.charAt(1) - '0')); }

   /** Moves the board cursor onto point p (board not flipped) and presses select. */
   static void select(GameScreen g, String p) throws InterruptedException {
      // "h2" gives x = 10 - 3 = 7 and y = 10 - 3 = 7.
      int x = BoardGrid.columnOf(sq(p)) - 3, y = BoardGrid.rowOf(sq(p)) - 3;
      // cursorRow holds the column and cursorCol the row, so x is compared with cursorRow.
      press(x > g.cursorRow ? RIGHT : LEFT, Math.abs(x - g.cursorRow));
      press(y > g.cursorCol ? DOWN : UP, Math.abs(y - g.cursorCol));
      keys(FIRE);
   }

   /** Plays from-to and, unless two players share the phone, waits for the computer's reply. */
   static void move(GameScreen g, String from, String to) throws InterruptedException {
      BoardGrid b = g.gameState.board;
      int count = b.moveCount;
      select(g, from);
      select(g, to);
      // In phase 3, the finished game as after a mate, no reply follows, so one move is enough.
      await("the move", () -> b.moveCount >= count + (GameMain.isTwoPlayer || g.phase == 3 ? 1 : 2) && !g.isMoveBusy);
   }

   /** Leaves the game through the game menu's "main menu" entry. */
   static void leave(GameScreen g) throws InterruptedException {
      if (!g.showMenu) keys(OK);
      while (g.menuSelection != 5) keys(DOWN);
      keys(FIRE);
      await("the main menu", () -> GameMain.screenId == GameMain.SCREEN_MENU);
   }
}
