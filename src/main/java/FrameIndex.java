/**
 * The sprite tables' x offsets, the scenery sprites, the shade blocks, and the cell cursor's
 * layer-4 block.
 */
final class FrameIndex {
   static int[] xOffsets;
   static Frame[] sprites;
   /**
    * Passed by mapview.load to GameStrings.loadFrames to fill sprites.
    */
   static ByteBuffer sceneryLabel = StringCodec.encode((byte)-77, "mapscene");
   /**
    * Indexed [block row][block column], with 4096 colours per block; markRow puts the cursor's
    * block into Shading.shades.
    */
   static int[][][] shadeTables;
   static byte[] underlayFlags;

   /**
    * The underlay's flags under the cell cursor: its shape << 2 | rotation.
    */
   static final byte readUnderlayFlags(int check) {
      try {
         return underlayFlags == null?0:underlayFlags[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "FrameIndex.readUnderlayFlags(" + check + ')');
      }
   }
}
