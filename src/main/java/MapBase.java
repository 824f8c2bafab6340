/**
 * Holds baseY and the encoded name of the shades file.
 */
final class MapBase {
   static int baseY;
   static ByteBuffer heightFile = StringCodec.encode((byte)-77, "shades");
}
