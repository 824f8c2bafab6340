/**
 * A big-endian byte buffer read and written at position. Its statics are the cell cursor's layer-0
 * block and the map icon sprites.
 */
final class ByteReader {
   /**
    * Layer 0 (wall shapes) of the block under the cell cursor, null where the block is absent.
    */
   static byte[] opcodes;
   /**
    * The map icon frames loaded by mapview.load.
    */
   static Frame[] spriteCache;
   byte[] buffer;
   /**
    * The next byte to read or write. Every read and write advances it, and running past the array
    * throws, wrapped.
    */
   int position;

   ByteReader(int size) {
      this(new byte[size]);
   }

   ByteReader(byte[] data) {
      try {
         this.buffer = data;
         this.position = 0;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.<init>(" + (data != null?"{...}":"null") + ')');
      }
   }

   /**
    * Writes one byte.
    */
   final void putByte(int value, int check) {
      try {
         this.buffer[this.position++] = (byte)value;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.putByte(" + value + ',' + check + ')');
      }
   }

   /**
    * Writes four bytes.
    */
   final void putInt(int value, byte check) {
      try {
         // Most significant byte first: 0x01020304 is written as 01 02 03 04.
         for(int shift = 24; shift >= 0; shift -= 8) {
            this.buffer[this.position++] = (byte)(value >> shift);
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.putInt(" + value + ',' + check + ')');
      }
   }

   final byte readByte(int check) {
      try {
         return this.buffer[this.position++];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.readByte(" + check + ')');
      }
   }

   final int readUByte(int check) {
      try {
         // Masking with 255 gives 0 to 255 instead of the signed -128 to 127 that readByte
         // returns.
         return this.buffer[this.position++] & 255;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.readUByte(" + check + ')');
      }
   }

   final int readUShort(int check) {
      try {
         // Java evaluates the left operand first, so the first byte read becomes the high byte:
         // bytes 01 02 give 258.
         return this.readUByte(check) << 8 | this.readUByte(check);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.readUShort(" + check + ')');
      }
   }

   /**
    * Three bytes: a sprite palette entry.
    */
   final int readUInt24(int check) {
      try {
         return this.readUShort(check) << 8 | this.readUByte(check);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.readUInt24(" + check + ')');
      }
   }

   final int readInt(byte check) {
      try {
         // The result is negative when the top bit is set; for example, FF FF FF FF gives -1.
         return this.readUShort(check) << 16 | this.readUShort(check);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.readInt(" + check + ')');
      }
   }

   final void reset(byte check) {
      try {
         this.position = 0;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.reset(" + check + ')');
      }
   }

   /**
    * XTEA-deciphers the whole 8-byte blocks from start to end in place, 32 rounds with the four
    * keys.
    */
   final void decrypt(int start, boolean flag, int end, int[] keys) {
      try {
         // decrypt sets position itself, so any earlier position is lost.
         this.position = start;
         // Bytes after the last whole block are left as they are; for example, start 0 and end 20
         // decipher bytes 0 to 15 and leave 16 to 19.
         for(int block = (end - start) / 8; block > 0; --block) {
            int first = this.readInt((byte)0);
            int second = this.readInt((byte)0);
            // 32 times 0x9e3779b9 modulo 2^32; each round takes one delta off, so sum reaches 0
            // after the last round.
            int sum = 0xc6ef3720;
            for(int round = 0; round < 32; ++round) {
               // Each round undoes the cipher in reverse: second first, with the key chosen by
               // bits 11 and 12 of sum, then first, with the key chosen by the low two bits.
               second -= (first << 4 ^ first >>> 5) + first ^ sum + keys[sum >>> 11 & 3];
               sum -= 0x9e3779b9;
               first -= (second << 4 ^ second >>> 5) + second ^ sum + keys[sum & 3];
            }

            // Steps back over the 8 bytes just read, so the deciphered pair overwrites them and
            // position again ends past the block.
            this.position -= 8;
            this.putInt(first, (byte)0);
            this.putInt(second, (byte)0);
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.decrypt(" + start + ',' + flag + ',' + end + ',' + (keys != null?"{...}":"null") + ')');
      }
   }

   /**
    * Puts the cell cursor on map column x and flipped row: FrameInfo.index is the cell within its
    * block, and each layer reader's block is the one holding the cell. A block outside the grid
    * reads as absent.
    */
   static final void markRow(int x, int row, int check) {
      try {
         // FrameInfo is one shared cursor, and every layer reader reads the blocks set here.
         // markRow must run before those readers, and again each time the cursor leaves its block.
         FrameInfo.column = x;
         FrameInfo.row = row;
         // For example, x 188 and row 130 give (2 << 6) | 60 = 188, inside block [2][2].
         FrameInfo.index = (row & 63) << 6 | x & 63;
         opcodes = block(GroupIndex.layers[0], x, row);
         Shading.scenery = block(GroupIndex.layers[1], x, row);
         ArchiveHeader.icons = block(GroupIndex.layers[2], x, row);
         Settings.overlayFlags = block(GroupIndex.layers[3], x, row);
         FrameIndex.underlayFlags = block(GroupIndex.layers[4], x, row);
         MapOrigin.overlay = block(CacheHandle.overlayBlocks, x, row);
         Shading.underlay = block(ArchiveHeader.underlayBlocks, x, row);
         Shading.shades = block(FrameIndex.shadeTables, x, row);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.markRow(" + x + ',' + row + ',' + check + ')');
      }
   }

   private static <T> T block(T[][] grid, int x, int row) {
      try {
         // Negatives are checked first because >> 6 would turn them into negative indices. The
         // column bound uses row 0's length for every block row, and a null entry inside the grid
         // is returned as it is.
         return x < 0 || row < 0 || row >> 6 >= grid.length || x >> 6 >= grid[0].length?null:grid[row >> 6][x >> 6];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ByteReader.block(" + (grid != null?"{...}":"null") + ',' + x + ',' + row + ')');
      }
   }
}
