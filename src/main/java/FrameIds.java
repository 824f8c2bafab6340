/**
 * Holds the y offset table that FrameLoader.load reads, plus blockY.
 */
final class FrameIds {
   /**
    * The sprite tables' y offsets.
    */
   static int[] yOffsets;
   static int blockY;
}
