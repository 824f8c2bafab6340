/**
 * The cell cursor: the map column and flipped row under it, and the cell's index in its block.
 */
final class FrameInfo {
   /**
    * Kept in step with row by ByteReader.markRow and ByteBuffer.release.
    */
   static int index;
   static int column;
   static int row;
}
