/**
 * A name in the archive: its bytes, and position, their count.
 */
final class ByteBuffer {
   /**
    * Only the first position bytes count toward hash and duplicate.
    */
   byte[] data;
   int position;

   final ByteBuffer duplicate(byte check) {
      try {
         ByteBuffer copy = FileArchive.newBuffer(this.position, (byte)127);
         // Only the first position bytes are copied, so the copy keeps the name and its length and
         // nothing past them.
         ArrayUtil.copy(this.data, 0, copy.data, 0, this.position);
         copy.position = this.position;
         return copy;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteBuffer.duplicate(" + check + ')');
      }
   }

   /**
    * The name's hash, as the archive index stores it.
    */
   final int hash(int check) {
      try {
         int hash = 0;
         for(int i = 0; i < this.position; ++i) {
            // The same recurrence as String.hashCode, but over unsigned bytes: "ab" gives 31 * 97
            // + 98 = 3105, and the sum wraps on overflow.
            hash = 31 * hash + (this.data[i] & 255);
         }

         return hash;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteBuffer.hash(" + check + ')');
      }
   }

   /**
    * Moves the cell cursor one row on; ByteReader.markRow loads the next blocks where the row
    * crosses into them.
    */
   static final void release(boolean flag) {
      try {
         // Adding 64 moves index down one row inside the block. When the new row is a multiple of
         // 64, the cursor has crossed into the next block row, so index and every layer block are
         // recomputed.
         if((++FrameInfo.row & 63) != 0) {
            FrameInfo.index += 64;
         } else {
            ByteReader.markRow(FrameInfo.column, FrameInfo.row, 14209);
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteBuffer.release(" + flag + ')');
      }
   }
}
