/**
 * The map header's file name, the sprite tables' full width, the layer-4 blocks, and the cell
 * cursor's layer-2 (map icon) block.
 */
final class ArchiveHeader {
   /**
    * The full sprite width that FrameLoader.load gives every frame it builds from the current
    * tables.
    */
   static int fullWidth;
   static int blockX;
   static FrameSizes[][] underlayBlocks;
   static ByteBuffer sizeFile = StringCodec.encode((byte)-77, "size");
   static byte[] icons;

   /**
    * Stores value at column x of the flipped row in the layer's block, made on first use.
    */
   static final void putTile(int row, byte value, int layer, byte check, int x) {
      try {
         // The block row array must already exist in the layer; only the 4096-byte block inside it
         // is made on demand.
         byte[][] blocks = GroupIndex.layers[layer][row >> 6];
         if(blocks[x >> 6] == null) {
            blocks[x >> 6] = new byte[4096];
         }

         // Within the block the cell sits at (row & 63) * 64 + (x & 63); for example, row 130 and
         // x 188 land in block [2][2] at 2 * 64 + 60 = 188.
         blocks[x >> 6][(row & 63) << 6 | x & 63] = value;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ArchiveHeader.putTile(" + row + ',' + value + ',' + layer + ',' + check + ',' + x + ')');
      }
   }

   /**
    * The map icon plus 1 under the cell cursor, 0 for none.
    */
   static final byte readSpriteId(boolean flag) {
      try {
         // FrameInfo.index uses the same 64 x 64 layout that putTile writes, so this is right only
         // after ByteReader.markRow has set icons for the cell's block.
         return icons == null?0:icons[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ArchiveHeader.readSpriteId(" + flag + ')');
      }
   }
}
