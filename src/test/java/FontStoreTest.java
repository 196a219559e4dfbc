import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BitmapFont's wrapping and measuring, RecordStoreUtil's failure values, in the running game. */
public class FontStoreTest {
   /** The game's own menu font: every printable ASCII glyph 6 pixels wide, 7 high. */
   private static String[] wrap(String text, int width) {
      Object font = Emulator.get(Emulator.game(), "font");
      return (String[]) Emulator.call(font, "wrapText", text.toCharArray(), width);
   }

   @Test
   public void fontWrapsAndMeasures() {
      Object font = Emulator.get(Emulator.game(), "font");
      assertEquals(7, Emulator.call(font, "getLineHeight"));
      assertEquals(30, Emulator.call(font, "measureString", "HELLO"));
      assertEquals("a char outside the glyphs measures 0", 12, Emulator.call(font, "measureString", "A\u00e9B"));
      // 36 pixels hold six glyphs: the break comes after the last space, which stays on the line.
      assertArrayEquals(new String[] {"AAAA ", "BBBB"}, wrap("AAAA BBBB", 36));
      assertArrayEquals(new String[] {"AAAA BB"}, wrap("AAAA BB", 42));
      // A word longer than the line is cut where it overflows.
      assertArrayEquals(new String[] {"ABCDEF", "GH"}, wrap("ABCDEFGH", 36));
      // A newline ends the line and turns into a space; two make a blank line.
      assertArrayEquals(new String[] {"AB ", "CD"}, wrap("AB\nCD", 161));
      assertArrayEquals(new String[] {"AB ", " ", "CD"}, wrap("AB\n\nCD", 161));
      assertArrayEquals(new String[] {"AB "}, wrap("AB\n", 161));
      assertArrayEquals(new String[0], wrap("", 161));
   }

   @Test
   public void recordStoreFailuresGiveTheirValues() {
      Class<?> store = Emulator.type("RecordStoreUtil");
      assertFalse("storeExists does not create", (Boolean) Emulator.call(store, "storeExists", "nothing"));
      assertArrayEquals(new byte[] {-1}, (byte[]) Emulator.call(store, "readRecord", "nothing", 1));
      assertEquals(-1, Emulator.call(store, "getRecordCount", "nothing"));
      assertEquals(-1, Emulator.call(store, "appendRecord", "nothing", new byte[] {1}));
      assertFalse((Boolean) Emulator.call(store, "writeRecord", "nothing", 1, new byte[] {1}));
      assertFalse("no call above creates the store", (Boolean) Emulator.call(store, "storeExists", "nothing"));

      assertTrue((Boolean) Emulator.call(store, "createStore", "empty"));
      assertEquals(0, Emulator.call(store, "getRecordCount", "empty"));
      assertArrayEquals("a missing record", new byte[] {-1}, (byte[]) Emulator.call(store, "readRecord", "empty", 1));
      assertFalse((Boolean) Emulator.call(store, "writeRecord", "empty", 1, new byte[] {1}));
      assertEquals(1, Emulator.call(store, "appendRecord", "empty", new byte[] {4, 5}));
      assertArrayEquals(new byte[] {4, 5}, (byte[]) Emulator.call(store, "readRecord", "empty", 1));

      byte[] bytes = (byte[]) Emulator.call(store, "intToBytes", -2);
      assertArrayEquals(new byte[] {-1, -1, -1, -2}, bytes);
      assertEquals(-2, Emulator.call(store, "bytesToInt", bytes[0], bytes[1], bytes[2], bytes[3]));
      assertEquals(258, Emulator.call(store, "bytesToInt", (byte) 0, (byte) 0, (byte) 1, (byte) 2));
   }
}
