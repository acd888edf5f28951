package app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Text as TextPager lays it out for the help screen, and the soft keys drawn under the screens. */
public class ScreenTest {
   private Graphics g;

   @Before public void setUp() throws Exception {
      Phone.start();
      g = Image.createImage(320, 240).getGraphics();
      TextPager.clear();
   }

   private static String[] firstPage() throws Exception {
      Field f = TextPager.class.getDeclaredField("pages");
      f.setAccessible(true);
      return ((String[][]) f.get(null))[0];
   }

   @Test public void controlCharactersAreDroppedWhereTheyStand() throws Exception {
      TextPager.drawPage(g, "ab\u0001cd\nef\u0002", 0, 30, 0, 180);
      assertArrayEquals(new String[] { "abcd", "ef" }, firstPage());
      TextPager.clear();
      TextPager.drawPage(g, null, 0, 30, 0, 180); // no text is an empty page
      assertArrayEquals(new String[] { "" }, firstPage());
      TextPager.clear();
   }

   @Test public void boxedSoftKeysRestoreTheOrigin() {
      g.translate(5, 7);
      ResourceLoader.drawSoftKeys(g, 5, 5);
      assertEquals(5, g.getTranslateX());
      assertEquals(7, g.getTranslateY());
   }
}
