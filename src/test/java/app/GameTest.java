package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Games on the board screen, played through the keys as GameMain joins them. */
public class GameTest {
   @Before public void menu() throws Exception { start(); }

   @Test public void computerRepliesAndIllegalMovesAreRefused() throws Exception {
      GameScreen g = play(0);
      BoardGrid b = g.gameState.board;
      assertFalse(GameMain.isTwoPlayer);
      select(g, "a0");
      select(g, "a5"); // the rook cannot pass its own pawn
      // Leaves time for a refused move to show had it been taken.
      Thread.sleep(300);
      // A new game starts at moveCount 1, so nothing was played.
      assertEquals(1, b.moveCount);
      assertEquals(0, g.selectCount);
      move(g, "h2", "e2");
      // 14 is a red cannon: 'C' is index 5, plus 1, plus 8.
      assertEquals(14, b.cells[sq("e2")]);
      // Red's move and the computer's reply: 1 + 2 = 3.
      assertEquals(3, b.moveCount);
      assertEquals("red to move again", 0, b.sideToMove);
      leave(g);
   }

   @Test public void twoPlayersTakeTurns() throws Exception {
      GameScreen g = play(1);
      BoardGrid b = g.gameState.board;
      move(g, "h2", "e2");
      assertEquals(2, b.moveCount);
      assertEquals("black to move, no computer", 1, b.sideToMove);
      move(g, "h7", "e7");
      assertEquals(22, b.cells[sq("e7")]);
      assertEquals(0, b.sideToMove);
      leave(g);
   }

   /** The option prompt: a hint, a take-back and a removal, each spending its stored counter. */
   @Test public void optionPromptSpendsTheCounters() throws Exception {
      GameScreen g = play(0);
      BoardGrid b = g.gameState.board;
      hold(BACK, () -> g.showHint); // a soft key released after its frame acts once
      hold(BACK, () -> !g.showHint);
      assertFalse("the prompt closed", g.showHint);
      hold(OK, () -> g.showMenu);
      hold(OK, () -> !g.showMenu); // continue
      assertFalse("the game menu closed", g.showMenu);
      byte[] start = b.cells.clone();
      move(g, "h2", "e2");
      // The hint counter is undoLeft/undoKey and the take-back counter is hintLeft/hintKey, as
      // asserted below.
      byte hints = GameMain.undoLeft, takeBacks = GameMain.hintLeft, lives = GameMain.lifeLeft;
      keys(BACK, FIRE); // hint
      await("the hint", () -> g.isMoveRequested);
      assertTrue(b.isLegal(g.selectedIndex));
      assertEquals(hints - 1, GameMain.readKey(GameMain.undoKey));
      // Both half-moves go back, to the start position and moveCount 1.
      keys(BACK, DOWN, DOWN, FIRE); // take back both half-moves
      assertArrayEquals(start, b.cells);
      assertEquals(1, b.moveCount);
      assertEquals(takeBacks - 1, GameMain.readKey(GameMain.hintKey));
      // After a removal the computer replies, so moveCount reaches 2.
      keys(BACK, UP, FIRE); // remove a black piece, then the computer replies
      assertTrue(g.removePending);
      select(g, "h7");
      await("the reply", () -> b.moveCount == 2);
      assertEquals(0, b.cells[sq("h7")]);
      assertEquals(lives - 1, GameMain.readKey(GameMain.lifeKey));
      leave(g);
   }

   @Test public void savedGameContinuesFromItsPosition() throws Exception {
      GameScreen g = play(0);
      move(g, "b0", "c2");
      byte[] saved = g.gameState.board.cells.clone();
      keys(OK, DOWN, FIRE, FIRE); // game menu, save, slot 1
      assertTrue(g.recordManager.slotUsed[0]);
      keys(BACK);
      leave(g);
      // Continue is the sixth main-menu entry and opens the load screen.
      keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // continue
      assertEquals(GameMain.SCREEN_LOAD, GameMain.screenId);
      GameScreen resumed = play(0);
      assertNotSame(g, resumed);
      assertArrayEquals(saved, resumed.gameState.board.cells);
      // The saved position had red to move after black's reply.
      assertEquals(0, resumed.gameState.board.sideToMove);
      move(resumed, "h2", "e2");
      assertEquals(14, resumed.gameState.board.cells[sq("e2")]);
      leave(resumed);
   }
}
