final class LookupTable {
   /**
    * The sprite tables' palette.
    */
   static int[] palette;
   static ByteBuffer archive = StringCodec.encode((byte)-77, "underlay");
}
