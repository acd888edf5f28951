/*
 * Tests the SMS shop through the main menu. open walks the menu to a shop item and returns the
 * purchase it shows. Sends fail unless a test sets Connection.accept, and the After method clears
 * that flag again. The tests check the configuration read at start, that a failed send grants
 * nothing, and that a paid item raises the stored removal count.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The shop: purchases configured by /qy, sent by SMS, unpaid unless a test lets one through. */
public class ShopTest {
   @Before public void menu() throws Exception { start(); }

   /**
    * Resetting the flag keeps a paid send from carrying over into later tests, where sends are
    * expected to fail.
    */
   @After public void refuse() { Connection.accept = false; }

   private static Object field(SmsPurchase p, String name) throws Exception {
      // The purchase fields read here are private, so reflection is used to reach them.
      Field f = SmsPurchase.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(p);
   }

   /** Opens the shop's item (1..5). */
   private static SmsPurchase open(int item) throws Exception {
      // Nine presses of DOWN and one FIRE reach the shop from the top of the main menu.
      keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
      press(DOWN, item - 1);
      keys(FIRE);
      assertTrue(GameMain.instance.purchaseVisible);
      return GameMain.instance.currentPurchase;
   }

   @Test public void configurationComesFromQy() throws Exception {
      assertTrue(SmsPurchase.trialMode);
      assertEquals(0, SmsPurchase.appId);
      // The lines are joined before matching, so the check does not depend on where the text
      // wraps.
      String text = String.join("", (String[]) field(GameMain.instance.purchase2, "textLines"));
      assertTrue(text, text.startsWith("获得五次悔棋机会") && text.contains("您已经发送0条短信，还需发送1条短信"));
   }

   @Test public void failedSendGrantsNothing() throws Exception {
      byte takeBacks = GameMain.hintLeft;
      SmsPurchase p = open(2);
      assertSame(GameMain.instance.purchase2, p);
      // OK tries to send; with accept false no connection opens.
      keys(OK);
      assertEquals("send failed", 2, field(p, "state"));
      assertEquals(0, p.sentCount);
      assertFalse(p.finished);
      assertEquals(takeBacks, GameMain.hintLeft);
      // Three presses of BACK close the purchase and the shop and return to the main menu.
      keys(BACK, BACK, BACK);
      assertFalse(GameMain.instance.purchaseVisible);
      assertEquals(GameMain.SCREEN_MENU, GameMain.screenId);
   }

   @Test public void paidPurchaseRaisesTheRemovals() throws Exception {
      byte lives = GameMain.readKey(GameMain.lifeKey);
      Connection.accept = true;
      SmsPurchase p = open(1);
      keys(OK);
      assertEquals("bought", 1, field(p, "state"));
      // Item 1 adds 3 removals, both in memory and in the stored key.
      assertEquals(lives + 3, GameMain.lifeLeft);
      assertEquals(lives + 3, GameMain.readKey(GameMain.lifeKey));
      keys(OK, BACK);
      assertFalse(GameMain.instance.purchaseVisible);
      assertEquals(GameMain.SCREEN_MENU, GameMain.screenId);
   }
}
