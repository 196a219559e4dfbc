/*
 * Wraps the MIDP record store in static calls that each open the named store, do one operation and
 * close it again, turning any exception into a return value: false, -1 or the array {-1}. Only
 * createStore makes a missing store; the others open without creating, so they fail until it
 * exists. Two helpers convert between an int and four big-endian bytes, and openResource opens a
 * classpath resource as a data stream.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
   public static boolean createStore(String name) {
      try {
         // Opening with create set makes the store if it is missing, so true also covers a store
         // that already existed.
         RecordStore.openRecordStore(name, true).closeRecordStore();
         return true;
      } catch (Exception exception) {
         return false;
      }
   }

   public static boolean storeExists(String name) {
      try {
         // Opening without create fails on an absent store, so success shows it exists.
         RecordStore.openRecordStore(name, false).closeRecordStore();
         return true;
      } catch (Exception exception) {
         return false;
      }
   }

   public static int appendRecord(String name, byte[] data) {
      int recordId = -1;
      RecordStore store = null;

      try {
         // Returns the new record's id, or -1 when the store is missing or the add fails.
         recordId = (store = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception exception) {
         close(store);
      }

      return recordId;
   }

   public static boolean writeRecord(String name, int recordId, byte[] data) {
      RecordStore store = null;
      try {
         (store = RecordStore.openRecordStore(name, false)).setRecord(recordId, data, 0, data.length);
         store.closeRecordStore();
         return true;
      } catch (Exception exception) {
         close(store);
         return false;
      }
   }

   public static int getRecordCount(String name) {
      try {
         RecordStore store;
         int count = (store = RecordStore.openRecordStore(name, false)).getNumRecords();
         store.closeRecordStore();
         return count;
      } catch (Exception exception) {
         // -1 means the store could not be opened or counted.
         return -1;
      }
   }

   public static byte[] readRecord(String name, int recordId) {
      RecordStore store = null;
      try {
         // The buffer is sized from the record itself, so the whole record comes back.
         byte[] data = new byte[(store = RecordStore.openRecordStore(name, false)).getRecordSize(recordId)];
         store.getRecord(recordId, data, 0);
         store.closeRecordStore();
         return data;
      } catch (Exception exception) {
         close(store);
         return new byte[]{-1};
      }
   }

   /** Closes a store that a failed call left open; a null or closed store is passed over. */
   private static void close(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception exception) {
      }
   }

   public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
      // Big-endian; masking with 255 stops sign extension, so bytes 0, 0, 1, -1 give 256 + 255 =
      // 511.
      return ((b0 & 255) << 24) + ((b1 & 255) << 16) + ((b2 & 255) << 8) + (b3 & 255);
   }

   public static byte[] intToBytes(int value) {
      byte[] bytes = new byte[4];
      // Reverses bytesToInt: 511 gives 0, 0, 1, -1.
      bytes[0] = (byte)(value >> 24 & 255);
      bytes[1] = (byte)(value >> 16 & 255);
      bytes[2] = (byte)(value >> 8 & 255);
      bytes[3] = (byte)(value & 255);
      return bytes;
   }

   public static DataInputStream openResource(String path) {
      try {
         // Resolved through String's class; a missing resource or any exception gives null.
         InputStream stream = path.getClass().getResourceAsStream(path);
         return stream == null ? null : new DataInputStream(stream);
      } catch (Exception exception) {
         return null;
      }
   }
}
