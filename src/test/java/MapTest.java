/*
 * Loads the sample archive from MapArchiveWriter into a TileMap before each test, then checks what
 * loading leaves in static fields of several classes: map size, origin and start cell, per-region
 * layer blocks, the icon list and the shade tables. Rows come out flipped: archive row y is read
 * as 319 - y, because the sample is 320 cells high. The tests read static state, so each one sees
 * only the most recent load. The last test builds a crowded archive of its own to check the
 * 1500-icon cap and draws it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MapTest {
   private TileMap map;

   @BeforeEach
   void loadSample() throws IOException {
      map = new TileMap();
      // The index container is gzip, while sample() packs the map group as bzip2 in two chunks, so
      // this one load goes through both unpackers and the joining of chunks.
      map.loadRegion(new ArchiveReader(MapArchiveWriter.sample().write(MapArchiveWriter.GZIP), false, false), -29416);
   }

   @Test
   void headerSetsSizeOriginAndStart() {
      // regions 48 to 52 each way, start 50/50
      assertEquals(320, TileMap.mapWidth);
      // 320 is five regions (48 to 52) of 64 cells, the same both ways.
      assertEquals(320, GroupIndex.mapHeight);
      // 3072 is 48 * 64, the cell of the south-west corner region.
      assertEquals(3072, MapOrigin.baseX);
      assertEquals(3072, MapBase.baseY);
      // The start row counts from the north edge because rows are flipped: 3072 + 320 - 3200 =
      // 192.
      assertEquals(3072 + 320 - 3200, mapview.startCellY);
      // 3200 - 3072 = 128 is the start column, (50 - 48) * 64.
      assertEquals(3200 - 3072, TileMap.startCellX);
   }

   @Test
   void regionOnTheMapsEdgeIsNotStored() {
      // region 52/50 holds columns 256 to 319 and flipped rows 128 to 191: block [2][4]
      for(int layer = 0; layer < 5; ++layer) {
         // The sample writes a patch of lake overlay (270..275) and a tree (285/160) into region
         // 52/50, so a null block shows the region was dropped, not merely left empty.
         assertNull(GroupIndex.layers[layer][2][4]);
      }

      assertNull(CacheHandle.overlayBlocks[2][4]);
   }

   @Test
   void iconListHoldsTheIconsWrittenAtTheirFlippedRows() {
      Set<List<Integer>> written = new HashSet<>();
      for(int[] icon : MapArchiveWriter.ICONS) {
         // Leaves out the icon at 280/150, which lies in the skipped edge region.
         if(icon[0] < 256) {
            // An icon at 100/100 of kind 0 is expected as 100, 219, 0; the kind is compared
            // against tileFlags.
            written.add(List.of(icon[0], 319 - icon[1], icon[2]));
         }
      }

      Set<List<Integer>> listed = new HashSet<>();
      for(int i = 0; i < GameStrings.tileCount; ++i) {
         listed.add(List.of(map.tileX[i], map.tileY[i], map.tileFlags[i]));
      }

      // The sets drop duplicates, so this size check fails if the map lists any icon twice.
      assertEquals(written.size(), GameStrings.tileCount);
      assertEquals(written, listed);
   }

   @Test
   void cellAmongShadeIdsGetsAShadeAndCellBeyondThemNone() {
      // Column 130 lies in the stored region 50, where the sample writes a shade of 1 to 3 into
      // every cell.
      assertNotEquals(0, shadeAt(130, 319 - 130));
      // Column 30 lies in region 48, which has no block, so shadeAt returns 0.
      assertEquals(0, shadeAt(30, 319 - 130));
   }

   @Test
   void cellsPastTheFirst1500IconsAreStillReadWholeAndTheFirst1500Drawn() throws IOException {
      // an icon in each of 1600 cells, and scenery in the last
      MapArchiveWriter.MapArea area = new MapArchiveWriter.MapArea(48, 48, 52, 52, 50, 50);
      area.shadeEntries = new int[0];
      area.tileColours = new int[0];
      area.regions.add(new int[] {50, 50});
      // 25 columns (128 to 152) times 64 rows gives 1600 icon cells, all in region 50/50.
      for(int x = 128; x < 153; ++x) {
         for(int y = 128; y < 192; ++y) {
            area.icon[x][y] = 1;
         }
      }

      // Regions are written column by column, so 152/191 is the last cell read; its scenery comes
      // after the 1500th icon.
      area.scenery[152][191] = 1;
      MapArchiveWriter writer = new MapArchiveWriter();
      area.addTo(writer, 0, MapArchiveWriter.NONE, 1);
      writer.group(3, "mapfunction", MapArchiveWriter.NONE, 1).file(0, "mapfunction", MapArchiveWriter.sprites(15, 15, MapArchiveWriter.ICON_PALETTE, MapArchiveWriter.icon(0)));
      writer.group(4, "mapscene", MapArchiveWriter.NONE, 1).file(0, "mapscene", MapArchiveWriter.sprites(8, 8, MapArchiveWriter.SCENERY_PALETTE, MapArchiveWriter.tree(false)));
      TileMap crowded = mapview.load(writer.write(MapArchiveWriter.NONE));
      assertEquals(1500, GameStrings.tileCount);
      // The index works out to (128 & 63) << 6 | 24 = 24 in block [2][2]. Finding 1 in both layers
      // shows the reader went on to the end of the file after the list stopped growing.
      assertEquals(1, GroupIndex.layers[2][2][2][(319 - 191 & 63) << 6 | 152 & 63]);
      assertEquals(1, GroupIndex.layers[1][2][2][(319 - 191 & 63) << 6 | 152 & 63]);
      // all 1600 in view: the view marks the first 1500, and so does drawTileHighlights on its own
      int[] pixels = new int[640 * 640];
      PixelCanvas.bindPixels(pixels, 640, 640);
      mapview.drawView(crowded, 640, 640, 0, -1);
      // the 1500th, at 151/155 (flipped), is drawn last: its disc, 5 pixels below the cell centre
      assertEquals(0xe0c020, pixels[((155 - 112) * 4 + 7) * 640 + (151 - 48) * 4 + 2]);
      crowded.drawTileHighlights(640, 112, 0, 640, -26808, 208, 272, 0, 48, -1, 0);
   }

   private static int shadeAt(int x, int row) {
      // row >> 6 and x >> 6 pick the 64 x 64 block. Within it entries are row-major, so x 130 at
      // row 189 gives block [2][2] and index 61 * 64 + 2 = 3906.
      int[] block = FrameIndex.shadeTables[row >> 6][x >> 6];
      // A null block means no region was stored there, and that reads as shade 0.
      return block == null?0:block[(row & 63) << 6 | x & 63];
   }
}
