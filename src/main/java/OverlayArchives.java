final class OverlayArchives {
   static ByteBuffer overlayArchive = StringCodec.encode((byte)-77, "overlay");
}
