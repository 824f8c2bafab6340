/*
 * Draws the sample map's start region into a 256 x 256 array at 4 pixels a cell, then checks
 * chosen pixels for terrain, walls, scenery and icons. index turns a cell and a pixel inside it
 * into an array index, flipping y because rows count from the south. The map is loaded once for
 * all tests, and every draw rebinds PixelCanvas to the array first.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start region, columns 128 to 191 and flipped rows 128 to 191, drawn 4 pixels a cell.
 */
class DrawingTest {
   private static TileMap map;
   private final int[] pixels = new int[256 * 256];

   @BeforeAll
   static void loadSample() throws IOException {
      map = mapview.load(MapArchiveWriter.sample().write(MapArchiveWriter.GZIP));
   }

   private void draw(int tick, int highlightId) {
      PixelCanvas.bindPixels(pixels, 256, 256);
      mapview.drawCells(map, 128, 128, 192, 192, 256, 256, tick, highlightId);
   }

   /** The index of the pixel dx, dy into cell x, y (y from the south, as written). */
   private static int index(int x, int y, int dx, int dy) {
      // Flipped row 191 - y is drawn from the top. Cell 140, 170 at pixel 2, 2 gives (21 * 4 + 2)
      // * 256 + 12 * 4 + 2 = 22066.
      return ((191 - y) * 4 + dy) * 256 + (x - 128) * 4 + dx;
   }

   private int at(int x, int y, int dx, int dy) {
      return pixels[index(x, y, dx, dy)];
   }

   @Test
   void startViewShowsTerrainLakeWallsSceneryAndIcons() {
      draw(0, -1);
      // Map row 130 in a 320-row map flips to 319 - 130 = 189, which is block row 2, cell (61 <<
      // 6) | 60 = 3964.
      int row = 319 - 130;
      assertEquals(FrameIndex.shadeTables[row >> 6][188 >> 6][(row & 63) << 6 | 188 & 63], at(188, 130, 2, 2));
      assertNotEquals(0, at(188, 130, 2, 2));
      assertEquals(0x2850a8, at(140, 170, 2, 2));
      // the building's west wall (shape 1): its left pixel column
      assertEquals(0xcccccc, at(165, 141, 0, 1));
      // the darker diagonals 27 and 28, drawn as 25 (up from the bottom left) and 26 (down from the top left)
      assertEquals(0xcc0000, at(156, 150, 1, 2));
      assertEquals(0xcc0000, at(159, 150, 1, 1));
      // a tree at 186/160: its crown, drawn 8 x 8 from 2 pixels up and left of the cell
      assertEquals(0x2f9a2f, at(186, 160, 1, 0));
      // icon 1 at 171/141: its disc, 3 pixels right of the cell centre
      assertEquals(0x3080e0, at(171, 141, 5, 2));
   }

   @Test
   void highlightedIconBlinks() {
      draw(5, 1);
      // At tick 5 the icon shows its own colour; at tick 1 the same pixel turns white, and a pixel
      // further down changes as well.
      int[] hidden = pixels.clone();
      assertEquals(0x3080e0, at(171, 141, 5, 2));
      draw(1, 1);
      assertEquals(0xffffff, at(171, 141, 5, 2));
      assertNotEquals(hidden[index(171, 141, 2, 14)], at(171, 141, 2, 14));
   }

   @Test
   void wholeMapDrawsUpToTheGridsEdge() {
      // the cursor's last step in each column goes one row past the grid
      int[] whole = new int[320 * 320];
      PixelCanvas.bindPixels(whole, 320, 320);
      mapview.drawCells(map, 0, 0, 320, 320, 320, 320, 0, -1);
      // One pixel a cell here, so the index is pixel column 140 on row 152 from the top.
      assertEquals(0x2850a8, whole[(319 - 167) * 320 + 140]);
   }

   @Test
   void sceneryIsNotDrawnWithFewerPixelsThanCellsAcross() {
      PixelCanvas.bindPixels(pixels, 256, 256);
      // pixels is fresh for each test under JUnit's per-method lifecycle, so it starts at zero.
      // With 32 pixels across for 64 cells, the pass must leave it that way.
      map.drawTileOverlays(192, 128, (byte)-101, 256, 128, 192, 0.0D, 0, 0, 32);
      assertArrayEquals(new int[pixels.length], pixels);
      map.drawTileOverlays(192, 128, (byte)-101, 256, 128, 192, 0.0D, 0, 0, 256);
      assertNotEquals(0, Arrays.stream(pixels).max().getAsInt());
   }
}
