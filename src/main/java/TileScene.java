/**
 * Keeps the sprite tables that TileMap.createView hands it.
 */
final class TileScene {
   /**
    * The arrays are kept as given, not copied, so later changes to them show here.
    */
   private final int[] yOffsets;
   private final int[] widths;
   private final int[] heights;
   private final int[] palette;
   private final byte[][] pixels;

   TileScene(int[] yOffsets, int[] widths, int[] heights, int[] palette, byte[][] pixels) {
      this.yOffsets = yOffsets;
      this.widths = widths;
      this.heights = heights;
      this.palette = palette;
      this.pixels = pixels;
   }
}
