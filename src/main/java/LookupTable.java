/**
 * Holds the shared sprite palette and the underlay file's encoded name.
 */
final class LookupTable {
   /**
    * The sprite tables' palette.
    */
   static int[] palette;
   static ByteBuffer underlayFile = StringCodec.encode((byte)-77, "underlay");
}
