/*
 * Checks that after start-up the intro has ended, the main menu is showing, and SmsPurchase holds
 * the running game.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppTest {
   @Test public void introHandsOverToTheMainMenu() throws Exception {
      Phone.start();
      assertEquals(GameMain.SCREEN_MENU, GameMain.screenId);
      assertFalse(GameMain.inIntro);
      assertSame(GameMain.instance, SmsPurchase.game);
   }
}
