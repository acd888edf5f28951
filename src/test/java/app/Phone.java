package app;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts app.App once per test run the way the emulator does (MicroEmulator's Headless runner,
 * with in-memory record stores), waits for the intro to hand over to the main menu, and presses
 * keys on the game's canvas.
 */
final class Phone {
   private static boolean started;

   static synchronized void start() throws Exception {
      if (started) return;
      started = true;
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "app.App" });
      long end = System.currentTimeMillis() + 60000;
      while (GameMain.gameState != GameMain.SCREEN_MENU && System.currentTimeMillis() < end) {
         if (GameMain.inIntro && GameMain.instance != null) GameMain.instance.keyPressed(-5);
         Thread.sleep(200);
      }
   }

   /** Presses and releases each key, one frame apart. */
   static void keys(int... codes) throws InterruptedException {
      for (int i = 0; i < codes.length; i++) {
         GameMain.instance.keyPressed(codes[i]);
         GameMain.instance.keyReleased(codes[i]);
         Thread.sleep(150);
      }
   }

   interface Condition { boolean holds(); }

   static void await(String what, Condition c) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (!c.holds()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }
}
