/**
 * A 64 x 64 block of overlay or underlay ids and their colours. The statics are the sprite
 * tables' heights and the clock's helpers.
 */
final class FrameSizes {
   static int[] heights;
   static long lastTick;
   /**
    * 4096 ids, one per cell, laid out as (row & 63) << 6 | x & 63.
    */
   byte[] data;
   int[] colours;

   /**
    * Looks up the colour of every id through MapOrigin.tileColours; id 0 gets 0.
    */
   final void prepare(int check) {
      try {
         this.colours = new int[4096];
         for(int i = 0; i < 4096; ++i) {
            // Ids are read unsigned, so tileColours needs entries up to the highest id, at most
            // 255; id 5 takes tileColours[5].
            this.colours[i] = MapOrigin.tileColours[this.data[i] & 255];
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "FrameSizes.prepare(" + check + ')');
      }
   }

   /**
    * Sleeps for ms milliseconds.
    */
   static final void sleep(int check, long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Restores the interrupt flag instead of throwing, so the caller just returns early and
         // later waits still see the interrupt.
         Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "FrameSizes.sleep(" + check + ',' + ms + ')');
      }
   }

   /**
    * The colour of a cell with no terrain.
    */
   static final int fillColour(boolean flag) {
      return 0;
   }
}
