package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The battle record and the options, written to their record stores and read back. */
public class StoreTest {
   @Before public void menu() throws Exception { start(); }

   /** Drops GameSaveStore's cache, so the next load reads the record store. */
   private static void forget(String cache) throws Exception {
      Field f = GameSaveStore.class.getDeclaredField(cache);
      f.setAccessible(true);
      f.set(null, null);
   }

   @Test public void oneWinOneLossIsHalf() throws Exception {
      GameSaveStore.recordResult(5, true);
      GameSaveStore.recordResult(5, false);
      forget("scoreRecords");
      // Two games, one won: 1 * 100 / 2 = 50.
      assertArrayEquals(new int[] { 2, 50 }, GameSaveStore.loadScores(5));
   }

   @Test public void optionIsStoredAndTakesEffect() throws Exception {
      keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // settings: the computer moves first
      forget("options");
      // Option 0 set to 1 means the computer moves first, shown as flipOnStart.
      assertArrayEquals(new int[] { 1, 0, 0, 1 }, GameSaveStore.loadOptions());
      assertTrue(GameMain.instance.flipOnStart);
      keys(BACK);
      GameScreen g = play(0);
      assertTrue(ChessGame.flipBoard);
      // The computer's opening move takes moveCount from 1 to 2.
      await("the computer's first move", () -> g.gameState.board.moveCount == 2);
      byte lives = ChessGame.lifeCount;
      keys(BACK, DOWN, FIRE); // remove a red piece: the rook on a0 is i9 seen from black's side
      select(g, "i9");
      await("the removal and the reply", () -> g.gameState.board.cells[sq("a0")] == 0 && g.gameState.board.moveCount == 3);
      assertEquals("a removal on the flipped board spends a life", lives - 1, ChessGame.lifeCount);
      leave(g);
      // Choosing the same option again restores red moving first.
      keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, BACK);
      assertFalse(GameMain.instance.flipOnStart);
   }
}
