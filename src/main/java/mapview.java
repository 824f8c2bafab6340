/*
 * Runs the viewer. main loads the archive into a TileMap, binds the int pixels of a BufferedImage
 * to PixelCanvas and shows them on an AWT canvas. It then redraws about every 100 ms until the
 * window closes. On each tick drawView picks the visible cells and drawCells paints the layers,
 * and the tick count drives the icon blink. On close the statics are released and the process
 * exits.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The viewer's start: opens the map archive named by the first argument and shows the map in a
 * window, the map icon named by the second (its zero-based sprite id) blinking.
 */
final class mapview {
   static boolean controlFlag;
   static boolean stopFlag;
   static boolean skipChecks;
   static int startCellY;
   /** The window's pixels each way, and the pixels a cell. */
   private static final int SIZE = 640;
   private static final int ZOOM = 4;
   /**
    * Volatile because the AWT event thread clears it and the main loop reads it.
    */
   private static volatile boolean open = true;

   public static void main(String[] args) throws IOException {
      TileMap map = load(Files.readAllBytes(Paths.get(args[0])));
      int highlightId = args.length > 1?Integer.parseInt(args[1]):-1;
      BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
      // PixelCanvas draws straight into the image's backing int array, so paint needs no copy;
      // TYPE_INT_RGB makes that buffer a DataBufferInt.
      PixelCanvas.bindPixels(((DataBufferInt)image.getRaster().getDataBuffer()).getData(), SIZE, SIZE);
      Canvas canvas = new Canvas() {
         public void paint(Graphics g) {
            g.drawImage(image, 0, 0, null);
         }

         // Painting without AWT's default clear to the background avoids a flicker on every
         // repaint.
         public void update(Graphics g) {
            this.paint(g);
         }
      };
      canvas.setPreferredSize(new Dimension(SIZE, SIZE));
      java.awt.Frame window = new java.awt.Frame("mapview");
      window.add(canvas);
      window.pack();
      window.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            open = false;
         }
      });
      window.setVisible(true);

      for(int tick = 1; open; ++tick) {
         long start = GameStrings.currentTime(-50);
         drawView(map, SIZE, SIZE, tick, highlightId);
         canvas.repaint();
         // Sleeps whatever is left of a 100 ms frame. A frame that ran long gives zero or less,
         // and applyTime then returns at once.
         GameStrings.applyTime(start + 100L - GameStrings.currentTime(-50), 37);
      }

      window.dispose();
      // Statics are released only after the window is gone, so no draw can still use them.
      TileMap.releaseStatics(12035);
      GameStrings.clearStatics((byte)-37);
      FileArchive.releaseStatics(1);
      ArchiveReader.clearStatics((byte)-23);
      FileArchive.clearMonitor(-27);
      PixelCanvas.releasePixels();
      System.exit(0);
   }

   /**
    * Reads the archive, loads its map area, and the map icon and scenery sprites.
    */
   static TileMap load(byte[] archive) throws IOException {
      ArchiveReader reader = new ArchiveReader(archive, false, false);
      TileMap map = new TileMap();
      map.loadRegion(reader, -29416);
      ByteReader.spriteCache = GameStrings.loadFrames(reader, GameStrings.mapFunctionLabel, true, GameStrings.mapFunctionLabel);
      FrameIndex.sprites = GameStrings.loadFrames(reader, FrameIndex.sceneryLabel, true, FrameIndex.sceneryLabel);
      return map;
   }

   /**
    * Draws the view centred on the start (TileMap.startCellX, startCellY), ZOOM pixels a cell,
    * kept inside the map, into the bound pixels of width x height.
    */
   static void drawView(TileMap map, int width, int height, int tick, int highlightId) {
      int across = Math.min(width / ZOOM, TileMap.mapWidth);
      int down = Math.min(height / ZOOM, GroupIndex.mapHeight);
      // Centres on the start, then clamps so the view neither runs past the far edge nor goes
      // below 0. For example, startCellX 10, across 160 and mapWidth 320 give min(-70, 160) = -70,
      // which is clamped to 0.
      int startRow = Math.max(0, Math.min(TileMap.startCellX - across / 2, TileMap.mapWidth - across));
      int startCol = Math.max(0, Math.min(startCellY - down / 2, GroupIndex.mapHeight - down));
      drawCells(map, startRow, startCol, startRow + across, startCol + down, width, height, tick, highlightId);
   }

   /**
    * Draws map columns startRow to endRow - 1 and flipped rows startCol to endCol - 1 over width x
    * height pixels from 0, 0: terrain, scenery, walls, then the map icons.
    */
   static void drawCells(TileMap map, int startRow, int startCol, int endRow, int endCol, int width, int height, int tick, int highlightId) {
      // Each pass paints over the one before, so terrain must come first and the icons last.
      map.drawTerrainBlocks(endCol, height, 0, width, startCol, 4096, startRow, 0, endRow);
      map.drawTileOverlays(endRow, startCol, (byte)-101, height, startRow, endCol, 0.0D, 0, 0, width);
      map.collectTileBorders(0, height, startRow, width, startCol, true, endRow, endCol, 0);
      map.drawTileHighlights(width, startCol, 0, height, -26808, endRow, endCol, tick, startRow, highlightId, 0);
   }
}
