/*
 * Maps each name hash to its position in the key array through a HashMap, so lookup is one hash
 * probe instead of a scan. The statics are shared map state that is filled elsewhere and read
 * through ByteReader.markRow.
 */
import java.util.HashMap;

/**
 * Finds an index by its name hash. Its statics hold the map's five cell layers in 64 x 64 blocks
 * ([layer][block row][block column]), the map height in cells and the shade entries.
 */
final class GroupIndex {
   static byte[][][][] layers = new byte[5][][][];
   static int mapHeight;
   static int[] shadeLut;
   private final HashMap<Integer, Integer> indices = new HashMap<>();

   GroupIndex(int[] keys) {
      try {
         // from the end, so a key held twice finds its first index
         for(int i = keys.length - 1; i >= 0; --i) {
            this.indices.put(keys[i], i);
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "GroupIndex.<init>(" + (keys != null?"{...}":"null") + ')');
      }
   }

   /**
    * The index whose key is hash, or -1 where none is.
    */
   final int lookup(int hash, int check) {
      try {
         Integer index = this.indices.get(hash);
         // A miss gives -1, which no real index can be, since indices are never negative.
         return index == null?-1:index;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "GroupIndex.lookup(" + hash + ',' + check + ')');
      }
   }
}
