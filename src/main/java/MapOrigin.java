/**
 * Holds the tile colour table, the cursor's overlay block and the reader for that block.
 */
final class MapOrigin {
   static int baseX;
   /**
    * The tile colours 0xRRGGBB, stored from index 1.
    */
   static int[] tileColours;
   /**
    * The cell cursor's layer-3 block.
    */
   static FrameSizes overlay;

   /**
    * The overlay colour under the cell cursor, 0 for none.
    */
   static final int readOverlay(byte check) {
      try {
         // Needs ByteReader.markRow first, and FrameSizes.prepare on the block so that colours
         // exists.
         return overlay == null?0:overlay.colours[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "MapOrigin.readOverlay(" + check + ')');
      }
   }
}
