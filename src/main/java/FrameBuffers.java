/**
 * Holds one shared static table that FrameLoader.load reads once for each frame.
 */
final class FrameBuffers {
   /**
    * The sprite tables' pixels, palette indices.
    */
   static byte[][] pixels;
}
