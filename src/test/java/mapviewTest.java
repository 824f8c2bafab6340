/*
 * Loads the gzip-indexed sample through mapview.load and draws a 640 x 640 view around the start
 * cell. It then checks one pixel each for the lake overlay, an icon's disc and an unstored region.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class mapviewTest {
   @Test
   void drawViewFillsTheBoundBufferWithTheMapAroundTheStart() throws IOException {
      TileMap map = mapview.load(MapArchiveWriter.sample().write(MapArchiveWriter.GZIP));
      int[] pixels = new int[640 * 640];
      PixelCanvas.bindPixels(pixels, 640, 640);
      mapview.drawView(map, 640, 640, 1, -1);
      // centred on column 128 and flipped row 192: columns 48 to 207, rows 112 to 271
      assertEquals(0x2850a8, pixels[((319 - 170 - 112) * 4 + 2) * 640 + (140 - 48) * 4 + 2]);
      // icon 0 at 100/100: its disc, 3 pixels right of the cell centre
      assertEquals(0xe0c020, pixels[((319 - 100 - 112) * 4 + 2) * 640 + (100 - 48) * 4 + 5]);
      // column 50 lies in region 48, which the sample does not store
      assertEquals(0, pixels[300 * 640 + (50 - 48) * 4]);
   }
}
