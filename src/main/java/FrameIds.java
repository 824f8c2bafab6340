final class FrameIds {
   /**
    * The sprite tables' y offsets.
    */
   static int[] ids;
   static int cellY;
}
