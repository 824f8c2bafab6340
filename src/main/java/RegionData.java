/**
 * Holds the colours file's name and a counter over the two id block grids.
 */
final class RegionData {
   static ByteBuffer paletteFile = StringCodec.encode((byte)-77, "colours");

   /**
    * How many of the overlay and underlay id blocks hold a non-zero id at map column x and
    * flipped row.
    */
   static final int countNeighbors(int x, int check, int row) {
      try {
         int count = 0;
         for(FrameSizes[][] grid : new FrameSizes[][][]{CacheHandle.overlayBlocks, ArchiveHeader.underlayBlocks}) {
            // There is no bounds check here, unlike ByteReader.block, so x and row must lie inside
            // the grid. A cell with both an overlay and an underlay gives 2.
            FrameSizes block = grid[row >> 6][x >> 6];
            if(block != null && block.data[(row & 63) << 6 | x & 63] != 0) {
               ++count;
            }
         }

         return count;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "RegionData.countNeighbors(" + x + ',' + check + ',' + row + ')');
      }
   }
}
