/**
 * Holds shared encoded labels and counters along with helpers for timing, sleeping, opcode lookup
 * and frame loading. currentTime keeps a clock that does not go backwards by folding any backward
 * jump of the system clock into Timing.offset. applyTime sleeps through FrameSizes.sleep.
 * loadFrames resolves a group and a file by name in an archive and can first release the cached
 * frame arrays through clearFrameData. clearStatics and clearFrameData null static references so
 * they can be collected.
 */
final class GameStrings {
   static byte[] tempBuffer;
   static ByteBuffer craftingShopLabel;
   static ByteBuffer maceShopLabel;
   static ByteBuffer overviewLabel;
   static ByteBuffer extraLabel;
   static int currentValue;
   static int lastValue;
   static int tileCount;
   static int[] valueTable;
   static boolean enabled;
   static Navigator navigator;
   static ByteBuffer mapFunctionLabel;
   static ByteBuffer questStartLabel;

   static {
      maceShopLabel = StringCodec.encode((byte)-79, "Mace Shop");
      overviewLabel = StringCodec.encode((byte)-90, "Overview");
      craftingShopLabel = StringCodec.encode((byte)-89, "Crafting Shop");
      extraLabel = StringCodec.encode((byte)-127, "50(U");
      currentValue = 0;
      valueTable = new int[128];
      enabled = false;
      navigator = new Navigator();
      mapFunctionLabel = StringCodec.encode((byte)-127, "mapfunction");
      questStartLabel = StringCodec.encode((byte)-72, "Quest Start");
   }

   /**
    * Returns the opcode at FrameInfo.index, or 0 while ByteReader.opcodes is null; any check other
    * than -18807 also drops the shared navigator.
    */
   final static byte currentOpcode(int check) {
      try {
         if(check != -18807) {
            navigator = null;
         }

         return ByteReader.opcodes == null?0:ByteReader.opcodes[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.C(" + check + ')');
      }
   }

   public static void clearStatics(byte check) {
      try {
         maceShopLabel = null;
         craftingShopLabel = null;
         overviewLabel = null;
         tempBuffer = null;
         // The four fields above are released for any check; the rest only when check is -37.
         if(check != -37) {
            return;
         }

         mapFunctionLabel = null;
         navigator = null;
         extraLabel = null;
         valueTable = null;
         questStartLabel = null;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.B(" + check + ')');
      }
   }

   /**
    * Only check -6063 also releases LookupTable.palette and FrameIndex.xOffsets. loadFrames passes
    * -50, so those two survive.
    */
   final static void clearFrameData(int check) {
      try {
         // These four arrays are released for every check.
         FrameIds.yOffsets = null;
         FileArchive.widths = null;
         FrameSizes.heights = null;
         FrameBuffers.pixels = null;
         if(check != -6063) {
            return;
         }

         LookupTable.palette = null;
         FrameIndex.xOffsets = null;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.E(" + check + ')');
      }
   }

   final static void applyTime(long time, int check) {
      try {
         // ~time >= -1 holds exactly when time <= 0, so zero or negative durations return without
         // sleeping.
         if(~time >= -1L) {
            return;
         }

         // throws ArithmeticException when check / 37 is zero
         int guard = -79 / ((check - 0) / 37);
         // A multiple of ten is split into time - 1 and 1 ms, so 20 becomes 19 then 1; with
         // controlFlag set, the full time is then slept as well.
         if(0L == time % 10L) {
            FrameSizes.sleep(11580, time - 1L);
            FrameSizes.sleep(11580, 1L);
            if(!mapview.controlFlag) {
               return;
            }
         }

         FrameSizes.sleep(11580, time);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.D(" + time + ',' + check + ')');
      }
   }

   /**
    * Synchronized so that comparing and updating lastTick and offset happens as one step across
    * threads. Any check above -32 returns -126 without reading the clock.
    */
   final synchronized static long currentTime(int check) {
      try {
         if(check > -32) {
            return -126L;
         }

         long now = System.currentTimeMillis();
         // keeps the returned time from going backwards when the system clock does
         if(FrameSizes.lastTick > now) {
            Timing.offset += FrameSizes.lastTick + -now;
         }

         FrameSizes.lastTick = now;
         return now + Timing.offset;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.A(" + check + ')');
      }
   }

   final static Frame[] loadFrames(FileArchive archive, ByteBuffer fileName, boolean clear, ByteBuffer groupName) {
      try {
         if(clear) {
            // With clear set, the cached frame arrays are released before the lookup.
            clearFrameData(-50);
         }

         // The file lookup needs the group id, so these two lookups must stay in this order before
         // both ids go to FrameLoader.load.
         int groupId = archive.getGroupId(groupName, -25493);
         int fileId = archive.findFileId(groupId, (byte)-123, fileName);
         return FrameLoader.load(archive, 18, groupId, fileId);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "t.F(" + (archive != null?"{...}":"null") + ',' + (fileName != null?"{...}":"null") + ',' + clear + ',' + (groupName != null?"{...}":"null") + ')');
      }
   }
}
