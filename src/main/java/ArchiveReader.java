/*
 * Rebuilds an archive from an in-memory byte stream. readArchive reads an index block and hands it
 * to loadArchive, then reads one block per group into packedData at the slot given by groupIds.
 * Each block is a type byte, a four-byte length and a payload. The group loop reads groupCount and
 * groupIds only after the index has been loaded. The static fields hold encoded strings and tables
 * that clearStatics releases.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class ArchiveReader extends FileArchive {
   static ByteBuffer underscoreText;
   static ByteBuffer[] archiveNames;
   static long[] longValues;
   static int lastIndex;
   static byte[][] dataBlocks;
   static ByteBuffer markerText;
   static int pendingIndex;

   /**
    * The division throws for any check from 8 to 116, where (check - 62) / 55 truncates to zero.
    * Otherwise it is the CRC-32 of the first size bytes of data.
    */
   final static int crc32(int size, int check, byte[] data) {
      try {
         // throws ArithmeticException when (check - 62) / 55 is zero
         int guard = 110 / ((check - 62) / 55);
         return Decompressor.crc32(size, data, 0, (byte)124);
      } catch (RuntimeException e) {
         // On failure the exception is rewrapped with the call and its arguments; the array is
         // shown only as null or {...}, so its contents never enter the message.
         throw ExceptionWrapper.wrap(e, "u.O(" + size + ',' + check + ',' + (data != null?"{...}":"null") + ')');
      }
   }

   static {
      dataBlocks = new byte[250][];
      markerText = StringCodec.encode((byte)-77, "(U");
      lastIndex = -1;
      underscoreText = StringCodec.encode((byte)-77, "_");
      longValues = new long[32];
      pendingIndex = -1;
   }

   ArchiveReader(byte[] data, boolean discardAfterUse, boolean preserveData) throws IOException {
      this(data, discardAfterUse, preserveData, false);
   }

   /**
    * Nulls every static reference field whatever check is, so the arrays and encoded strings can
    * be collected; pendingIndex becomes 49 for any check other than -23.
    */
   public static void clearStatics(byte check) {
      try {
         archiveNames = null;
         underscoreText = null;
         longValues = null;
         markerText = null;
         if(check != -23) {
            pendingIndex = 49;
         }

         dataBlocks = null;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "u.P(" + check + ')');
      }
   }

   /**
    * Reads the index block, then one block per group, from stream; the constructor passes -1 for
    * check.
    */
   private void readArchive(int check, boolean flag, DataInputStream stream) throws IOException {
      boolean controlFlag = mapview.controlFlag;

      try {
         int type = stream.read();
         int length = stream.readInt();
         int storedLength = length;
         // With check -1, ~type equals check only when type is 0, so any non-zero type reads four
         // more payload bytes than the stored length: type 0 with length 100 reads 100, type 2
         // reads 104.
         if(~type != check) {
            length += 4;
         }

         // The five extra bytes go ahead of the payload and hold the type and stored length
         // written by putByte and putInt.
         ByteReader indexBuffer = new ByteReader(length - -5);
         indexBuffer.putByte(type, check - 1287058071);
         indexBuffer.putInt(storedLength, (byte)77);
         // The payload lands after the five header bytes, starting at the buffer's current
         // position.
         stream.readFully(indexBuffer.buffer, indexBuffer.position, length);
         this.loadArchive(check ^ 0xffffff99, indexBuffer.buffer);
         int group = 0;

         // Same as group < groupCount, so no group is read when groupCount is 0.
         while(~group > ~this.groupCount) {
            type = stream.read();
            length = stream.readInt();
            storedLength = length;
            // Same rule as the index block: a non-zero type, or any type while controlFlag is set,
            // adds four bytes.
            if(0 != type || controlFlag) {
               length += 4;
            }

            ByteReader groupBuffer = new ByteReader(length + 5);
            groupBuffer.putByte(type, check - 1287058071);
            groupBuffer.putInt(storedLength, (byte)106);

            // large groups are read in 32 MiB chunks
            while(33554432 < length) {
               // A 70,000,000-byte group takes two full chunks, leaving 2,891,136 bytes for the
               // final readFully.
               stream.readFully(groupBuffer.buffer, groupBuffer.position, 33554432);
               groupBuffer.position += 33554432;
               length -= 33554432;
               if(controlFlag) {
                  break;
               }
            }

            stream.readFully(groupBuffer.buffer, groupBuffer.position, length);
            // Each group's buffer is kept whole, header included, under its group id.
            this.packedData[this.groupIds[group]] = groupBuffer.buffer;
            ++group;
            // While controlFlag is set only the first group is read before returning.
            if(controlFlag) {
               return;
            }
         }

      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "u.N(" + check + ',' + flag + ',' + (stream != null?"{...}":"null") + ')');
      }
   }

   private ArchiveReader(byte[] data, boolean discardAfterUse, boolean preserveData, boolean flag) throws IOException {
      super(discardAfterUse, preserveData);

      try {
         // Passing -1 selects the type rule in readArchive; the byte array is read through a
         // DataInputStream, so an array shorter than the lengths it declares ends in an
         // EOFException from readFully.
         this.readArchive(-1, flag, new DataInputStream(new ByteArrayInputStream(data)));
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "u.<init>(" + (data != null?"{...}":"null") + ',' + discardAfterUse + ',' + preserveData + ',' + flag + ')');
      }
   }
}
