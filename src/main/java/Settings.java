/**
 * Holds the map group's encoded name and the reader for the cursor's overlay flags.
 */
final class Settings {
   static ByteBuffer mapGroup = StringCodec.encode((byte)-77, "map");
   /**
    * The cell cursor's layer-3 flags block.
    */
   static byte[] overlayFlags;

   /**
    * The overlay's flags under the cell cursor: its shape << 2 | rotation.
    */
   static final byte readOverlayFlags(int check) {
      try {
         // An absent block reads as 0, that is shape 0 with rotation 0.
         return overlayFlags == null?0:overlayFlags[FrameInfo.index];
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Settings.readOverlayFlags(" + check + ')');
      }
   }
}
