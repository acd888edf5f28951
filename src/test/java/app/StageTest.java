/*
 * Tests the endgame stages, the trial gate and the duels through the menus. The first stage is won
 * twice, and the test checks that the battle record (read by reflection) counts each game and each
 * win and that GOLD brings the win back. Entering a later stage in trial mode shows the activation
 * purchase and no game starts. A duel gives hints along a replay line, and one move off that line
 * brings up the lost prompt.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Endgame stages, the trial gate and duels. */
public class StageTest {
   @Before public void menu() throws Exception { start(); }

   /** Games played and won of index 0 in the battle record. */
   private static int[] scores() throws Exception {
      // scoreRecords is a private static cache, so it is read by reflection without reloading.
      java.lang.reflect.Field f = GameSaveStore.class.getDeclaredField("scoreRecords");
      f.setAccessible(true);
      int[] all = (int[]) f.get(null);
      return new int[] { all[0], all[1] };
   }

   @Test public void firstStageIsWonAndRemembered() throws Exception {
      keys(DOWN, DOWN, FIRE);
      assertEquals(GameMain.SCREEN_STAGES, GameMain.screenId);
      int[] before = scores();
      // Stage entry 0 is stored under record slot 0.
      GameScreen g = play(0);
      assertEquals(0, g.recordSlot);
      byte[] start = g.gameState.board.cells.clone();
      move(g, "a1", "a8"); // check; black's only move is the king up
      move(g, "b2", "b9"); // mate
      assertEquals(3, g.phase);
      assertEquals(1, g.resultCode);
      // A non-negative menuOffset shows the result menu has appeared after the banner.
      await("the result menu after the banner", () -> g.menuOffset >= 0);
      keys(DOWN, FIRE); // play again
      assertEquals(0, g.phase);
      assertArrayEquals(start, g.gameState.board.cells);
      // Choosing play again counts the finished game before the board is reset to the start of the
      // stage.
      assertEquals("played", before[0] + 1, scores()[0]);
      await("the board", () -> g.frameDelay == 0 && g.showBubble);
      move(g, "a1", "a8");
      move(g, "b2", "b9");
      keys(FIRE); // a confirm during the banner leaves at once
      await("the main menu", () -> GameMain.screenId == GameMain.SCREEN_MENU);
      assertEquals("played", before[0] + 2, scores()[0]);
      assertEquals("won", before[1] + 2, scores()[1]);
      // The flag is cleared by hand, so only loadGoldBoard can set it back.
      ChessGame.winFlags[0][0] = false;
      GameSaveStore.loadGoldBoard();
      assertTrue("the win is read back from GOLD", ChessGame.winFlags[0][0]);
   }

   @Test public void trialKeepsLaterStagesShut() throws Exception {
      GameMain m = GameMain.instance;
      // The second stage is locked in trial mode, so selecting it opens the activation purchase
      // and no game starts.
      keys(DOWN, DOWN, FIRE, DOWN, FIRE);
      assertTrue(m.purchaseVisible);
      assertSame(m.activation, m.currentPurchase);
      assertTrue(m.showActivation);
      keys(BACK);
      assertFalse(m.purchaseVisible);
      assertFalse(m.showActivation);
      assertEquals(GameMain.SCREEN_STAGES, GameMain.screenId);
      assertNull(m.game);
      keys(BACK);
   }

   @Test public void duelFollowsTheMainLine() throws Exception {
      keys(DOWN, DOWN, DOWN, FIRE);
      GameScreen g = play(0);
      assertEquals(0, g.recordIndex);
      assertEquals(0, g.opponentSide);
      keys(BACK, FIRE); // the hint replays the line's first move
      int[] line = BoardGrid.replayData[0];
      GameScreen first = g;
      // The hint move is packed from the line's first pair, with the second value shifted up eight
      // bits.
      await("the hint", () -> first.selectedIndex == (line[1] << 8) + line[0]);
      leave(g);
      keys(DOWN, DOWN, DOWN, FIRE);
      g = play(0);
      move(g, "b0", "c2");
      // After b0 to c2 the position has left the line, so asking for a hint ends in the lost
      // prompt.
      keys(BACK, FIRE); // off the line
      GameScreen second = g;
      await("the prompt", () -> second.isGameLost);
      keys(OK); // start again
      assertFalse(g.isGameLost);
      // Starting again restores the starting move count of 1.
      assertEquals(1, g.gameState.board.moveCount);
      await("the board", () -> second.frameDelay == 0 && second.showBubble);
      leave(g);
   }
}
