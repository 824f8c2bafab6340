/**
 * The cell cursor's layer-1 (scenery), layer-4 colour and shade blocks, and their readers.
 */
final class Shading {
   static byte[] scenery;
   static FrameSizes underlay;
   /**
    * The cursor's shade block from FrameIndex.shadeTables, which readUnderlay falls back to.
    */
   static int[] shades;

   /**
    * The scenery sprite plus 1 under the cell cursor, 0 for none.
    */
   static final byte readScenery(int check) {
      try {
         return scenery == null?0:scenery[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Shading.readScenery(" + check + ')');
      }
   }

   /**
    * The underlay colour under the cell cursor: its layer-4 colour where it has one, else its
    * shade, else 0.
    */
   static final int readUnderlay(boolean flag) {
      try {
         // A block that exists but holds colour 0 at this cell still falls through to the shade.
         int colour = underlay == null?0:underlay.colours[FrameInfo.index];
         if(colour == 0 && shades != null) {
            colour = shades[FrameInfo.index];
         }

         return colour;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Shading.readUnderlay(" + flag + ')');
      }
   }
}
