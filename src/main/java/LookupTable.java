final class LookupTable {
   /**
    * The sprite tables' palette.
    */
   static int[] values;
   static ByteBuffer archive = StringCodec.encode((byte)-77, "underlay");
}
