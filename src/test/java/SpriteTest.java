/*
 * Decodes the sample's icon and scenery sprite groups, stored without compression, and compares
 * each frame against a picture built straight from the writer's sprite. Each frame is drawn at 0,0
 * into a zeroed buffer of its file's full size. A second test feeds a sprite file straight to
 * FileArchive.loadIndex and checks that createView uses the loaded tables once and then clears
 * them.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class SpriteTest {
   @Test
   void loadFramesGivesSizesOffsetsAndPixels() throws IOException {
      ArchiveReader archive = new ArchiveReader(MapArchiveWriter.sample().write(MapArchiveWriter.NONE), false, false);
      Frame[] icons = GameStrings.loadFrames(archive, GameStrings.mapFunctionLabel, true, GameStrings.mapFunctionLabel);
      Frame[] scenery = GameStrings.loadFrames(archive, FrameIndex.sceneryLabel, true, FrameIndex.sceneryLabel);
      // sample() writes four icon kinds, 0 to 3.
      assertEquals(4, icons.length);
      assertArrayEquals(picture(MapArchiveWriter.icon(3), MapArchiveWriter.ICON_PALETTE, 15), render(icons[3], 15));
      // The tree has offset 1, 0, so its pixels land one column right in the 8 x 8 picture.
      assertArrayEquals(picture(MapArchiveWriter.tree(false), MapArchiveWriter.SCENERY_PALETTE, 8), render(scenery[0], 8));
      // the bush is stored column-major and decodes as its row-major picture
      assertArrayEquals(picture(MapArchiveWriter.bush(false), MapArchiveWriter.SCENERY_PALETTE, 8), render(scenery[1], 8));
      // the icons' rim is palette entry 0x000000, which reads as 1
      assertEquals(1, render(icons[0], 15)[7]);
   }

   @Test
   void createViewTakesTheSpriteTablesAndReleasesThem() throws IOException {
      FileArchive.loadIndex(MapArchiveWriter.sprites(8, 8, MapArchiveWriter.SCENERY_PALETTE, MapArchiveWriter.tree(false)), (byte)-46);
      // createView(true) must build a view from the loaded tables and then null every one of them.
      assertNotNull(TileMap.createView(true));
      assertNull(FrameIds.yOffsets);
      assertNull(FileArchive.widths);
      assertNull(FrameSizes.heights);
      assertNull(FrameBuffers.pixels);
      assertNull(LookupTable.palette);
      assertNull(FrameIndex.xOffsets);
      // With the tables cleared, a second call has nothing to build from and gives null.
      assertNull(TileMap.createView(false));
   }

   private static int[] render(Frame frame, int size) {
      int[] pixels = new int[size * size];
      // Binds a fresh zeroed buffer, so pixels the frame leaves transparent stay 0.
      PixelCanvas.bindPixels(pixels, size, size);
      frame.drawAt(0, 0);
      return pixels;
   }

   /** The sprite at its offsets, each index's colour, entry 0x000000 read as 1. */
   private static int[] picture(MapArchiveWriter.Sprite sprite, int[] palette, int size) {
      int[] pixels = new int[size * size];
      for(int y = 0; y < sprite.height; ++y) {
         for(int x = 0; x < sprite.width; ++x) {
            int index = sprite.pixels[y * sprite.width + x];
            // Index 0 is transparent and leaves the 0 already there.
            if(index != 0) {
               // Black maps to 1 so that a drawn rim pixel can be told apart from an untouched 0.
               pixels[(y + sprite.yOffset) * size + x + sprite.xOffset] = palette[index] == 0?1:palette[index];
            }
         }
      }

      return pixels;
   }
}
