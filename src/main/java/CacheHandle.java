/**
 * Shares one static grid, read by ByteReader.markRow and RegionData.countNeighbors.
 */
final class CacheHandle {
   /**
    * The layer-3 (overlay) id blocks, [block row][block column].
    */
   static FrameSizes[][] overlayBlocks;
}
