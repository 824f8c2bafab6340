/**
 * Holds only the encoded name of the overlay file.
 */
final class OverlayArchives {
   static ByteBuffer overlayFile = StringCodec.encode((byte)-77, "overlay");
}
