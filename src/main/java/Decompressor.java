/*
 * Turns one stored container into its plain bytes. A ByteReader reads the header; type 0 is copied
 * straight out, and types 1 and 2 are streamed through bzip2 or gzip into an array of the stated
 * unpacked size. crc32 is a separate helper over any slice of bytes. Both methods wrap every
 * failure, I/O ones included, in ExceptionWrapper.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Unpacks the archive's containers: a type byte and an int length, then for type 0 that many
 * bytes; for types 1 (bzip2 stored without its head) and 2 (gzip) the unpacked length as an int,
 * then the packed bytes.
 */
final class Decompressor {
   /**
    * Put back in front of the packed bytes, because the container leaves the stream's head out.
    */
   private static final byte[] BZIP2_HEAD = {'B', 'Z', 'h', '1'};

   static byte[] decompress(int check, byte[] container) {
      try {
         ByteReader reader = new ByteReader(container);
         int type = reader.readUByte(check);
         int length = reader.readInt((byte)check);
         if(type == 0) {
            byte[] data = new byte[length];
            // Offset 5 skips the type byte and the 4-byte length.
            ArrayUtil.copy(container, 5, data, 0, length);
            return data;
         }

         byte[] data = new byte[reader.readInt((byte)check)];
         // Offset 9 skips the type, the packed length and the unpacked length; here length is the
         // packed size.
         InputStream packed = new ByteArrayInputStream(container, 9, length);
         if(type == 1) {
            packed = new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream(BZIP2_HEAD), packed));
         } else {
            packed = new GZIPInputStream(packed);
         }

         // readFully throws EOFException if the stream ends before data is full, so partly filled
         // bytes are never returned.
         new DataInputStream(packed).readFully(data);
         return data;
      } catch (IOException | RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Decompressor.decompress(" + check + ',' + (container != null?"{...}":"null") + ')');
      }
   }

   /**
    * The CRC-32 of size bytes of data from offset.
    */
   static int crc32(int size, byte[] data, int offset, byte check) {
      try {
         CRC32 crc = new CRC32();
         crc.update(data, offset, size);
         // getValue holds the unsigned CRC in a long; the cast keeps its 32 bits, so values above
         // 0x7fffffff come out negative.
         return (int)crc.getValue();
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Decompressor.crc32(" + size + ',' + (data != null?"{...}":"null") + ',' + offset + ',' + check + ')');
      }
   }
}
