/*
 * Stand-in for the map file the viewer was once served: writes packed map archives in the format
 * that ArchiveReader, TileMap.loadRegion and GameStrings.loadFrames read, and, from main, the
 * sample map. Not part of the viewer: the tests build their archives with it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

final class MapArchiveWriter {
   /** Container types. */
   static final int NONE = 0, BZIP2 = 1, GZIP = 2;

   /** One group: its files are written in that many chunks where it has more than one. */
   static final class Group {
      final int id;
      final String name;
      final int type;
      final int chunks;
      final List<Integer> fileIds = new ArrayList<>();
      final List<String> fileNames = new ArrayList<>();
      final List<byte[]> files = new ArrayList<>();

      Group(int id, String name, int type, int chunks) {
         this.id = id;
         this.name = name;
         this.type = type;
         this.chunks = chunks;
      }

      /** Adds a file; ids go up. */
      Group file(int fileId, String fileName, byte[] data) {
         fileIds.add(fileId);
         fileNames.add(fileName);
         files.add(data);
         return this;
      }

      /** A group of one file is that file; of several, their chunks, the size table, the chunk count. */
      byte[] pack() throws IOException {
         if (files.size() == 1) {
            return files.get(0);
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         ByteArrayOutputStream sizes = new ByteArrayOutputStream();
         DataOutputStream table = new DataOutputStream(sizes);
         for (int chunk = 0; chunk < chunks; chunk++) {
            int previous = 0;
            for (byte[] file : files) {
               int from = file.length * chunk / chunks;
               int size = file.length * (chunk + 1) / chunks - from;
               out.write(file, from, size);
               table.writeInt(size - previous);
               previous = size;
            }
         }
         table.writeByte(chunks);
         out.write(sizes.toByteArray());
         return out.toByteArray();
      }
   }

   final List<Group> groups = new ArrayList<>();

   /** Adds a group; ids go up. */
   Group group(int id, String name, int type, int chunks) {
      Group group = new Group(id, name, type, chunks);
      groups.add(group);
      return group;
   }

   /** The archive: the index container, then each group's container in the order of their ids. */
   byte[] write(int indexType) throws IOException {
      List<byte[]> containers = new ArrayList<>();
      for (Group group : groups) {
         containers.add(container(group.type, group.pack()));
      }
      ByteArrayOutputStream index = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(index);
      out.writeByte(5);
      out.writeByte(1);
      out.writeShort(groups.size());
      int previous = 0;
      for (Group group : groups) {
         out.writeShort(group.id - previous);
         previous = group.id;
      }
      for (Group group : groups) {
         out.writeInt(hash(group.name));
      }
      for (byte[] container : containers) {
         CRC32 crc = new CRC32();
         crc.update(container);
         out.writeInt((int) crc.getValue());
      }
      for (Group group : groups) {
         out.writeInt(0);
      }
      for (Group group : groups) {
         out.writeShort(group.files.size());
      }
      for (Group group : groups) {
         previous = 0;
         for (int fileId : group.fileIds) {
            out.writeShort(fileId - previous);
            previous = fileId;
         }
      }
      for (Group group : groups) {
         for (String fileName : group.fileNames) {
            out.writeInt(hash(fileName));
         }
      }
      ByteArrayOutputStream archive = new ByteArrayOutputStream();
      archive.write(container(indexType, index.toByteArray()));
      for (byte[] container : containers) {
         archive.write(container);
      }
      return archive.toByteArray();
   }

   /** Type byte, packed length, the unpacked length where packed, then the bytes. */
   static byte[] container(int type, byte[] data) throws IOException {
      byte[] packed = data;
      if (type != NONE) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         try (OutputStream out = type == BZIP2 ? new BZip2CompressorOutputStream(buffer, 1) : new GZIPOutputStream(buffer)) {
            out.write(data);
         }
         packed = buffer.toByteArray();
         if (type == BZIP2) {
            packed = Arrays.copyOfRange(packed, 4, packed.length); // the "BZh1" head is not stored
         }
      }
      ByteArrayOutputStream container = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(container);
      out.writeByte(type);
      out.writeInt(packed.length);
      if (type != NONE) {
         out.writeInt(data.length);
      }
      out.write(packed);
      return container.toByteArray();
   }

   /** A name's hash, over its characters as bytes. */
   static int hash(String name) {
      int hash = 0;
      for (int i = 0; i < name.length(); i++) {
         hash = 31 * hash + (name.charAt(i) & 0xff);
      }
      return hash;
   }

   /** One palette sprite: indices into its file's palette, 0 transparent, row by row. */
   static final class Sprite {
      final int xOffset, yOffset, width, height;
      final byte[] pixels;
      final boolean columnMajor;

      Sprite(int xOffset, int yOffset, int width, int height, byte[] pixels, boolean columnMajor) {
         this.xOffset = xOffset;
         this.yOffset = yOffset;
         this.width = width;
         this.height = height;
         this.pixels = pixels;
         this.columnMajor = columnMajor;
      }
   }

   /**
    * A sprite file: each sprite's flag (0 row-major, 1 column-major) and pixels, then the palette
    * from entry 1 (three bytes each), the full size, the palette size less one, the x offsets, y
    * offsets, widths and heights, and the sprite count.
    */
   static byte[] sprites(int fullWidth, int fullHeight, int[] palette, Sprite... sprites) throws IOException {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);
      for (Sprite sprite : sprites) {
         out.writeByte(sprite.columnMajor ? 1 : 0);
         for (int i = 0; i < sprite.pixels.length; i++) {
            int x = sprite.columnMajor ? i / sprite.height : i % sprite.width;
            int y = sprite.columnMajor ? i % sprite.height : i / sprite.width;
            out.writeByte(sprite.pixels[y * sprite.width + x]);
         }
      }
      for (int i = 1; i < palette.length; i++) {
         out.writeByte(palette[i] >> 16);
         out.writeShort(palette[i]);
      }
      out.writeShort(fullWidth);
      out.writeShort(fullHeight);
      out.writeByte(palette.length - 1);
      for (Sprite sprite : sprites) {
         out.writeShort(sprite.xOffset);
      }
      for (Sprite sprite : sprites) {
         out.writeShort(sprite.yOffset);
      }
      for (Sprite sprite : sprites) {
         out.writeShort(sprite.width);
      }
      for (Sprite sprite : sprites) {
         out.writeShort(sprite.height);
      }
      out.writeShort(sprites.length);
      return file.toByteArray();
   }

   /**
    * A map area of whole regions and its layers, indexed [x][y] in cells from its south-west
    * corner (y grows north, the order the files store a region's cells in).
    */
   static final class MapArea {
      final int minX, minY, maxX, maxY, startX, startY;
      final int width, height;
      /** Shade entries: lightness | saturation << 10 | hue << 20, each 0 to 85. */
      int[] shadeEntries;
      /** Tile colours 0xRRGGBB of overlay and underlay ids from 1. */
      int[] tileColours;
      final byte[][] shade, overlay, overlayFlags, underlay, underlayFlags, wall, scenery, icon;
      /** The regions written, {x, y}, in order. */
      final List<int[]> regions = new ArrayList<>();

      MapArea(int minX, int minY, int maxX, int maxY, int startX, int startY) {
         this.minX = minX;
         this.minY = minY;
         this.maxX = maxX;
         this.maxY = maxY;
         this.startX = startX;
         this.startY = startY;
         width = (maxX - minX + 1) * 64;
         height = (maxY - minY + 1) * 64;
         shade = new byte[width][height];
         overlay = new byte[width][height];
         overlayFlags = new byte[width][height];
         underlay = new byte[width][height];
         underlayFlags = new byte[width][height];
         wall = new byte[width][height];
         scenery = new byte[width][height];
         icon = new byte[width][height];
      }

      /** Adds the six map files to the archive as one group. */
      Group addTo(MapArchiveWriter writer, int groupId, int type, int chunks) throws IOException {
         ByteArrayOutputStream size = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(size);
         for (int value : new int[] {minX, minY, maxX, maxY, startX, startY}) {
            out.writeShort(value);
         }
         ByteArrayOutputStream colours = new ByteArrayOutputStream();
         out = new DataOutputStream(colours);
         for (int[] entries : new int[][] {shadeEntries, tileColours}) {
            out.writeShort(entries.length);
            for (int entry : entries) {
               out.writeInt(entry);
            }
         }
         return writer.group(groupId, "map", type, chunks)
               .file(0, "size", size.toByteArray())
               .file(1, "colours", colours.toByteArray())
               .file(2, "shades", regions((x, y, cell) -> cell.write(shade[x][y])))
               .file(3, "overlay", regions((x, y, cell) -> idAndFlags(cell, overlay[x][y], overlayFlags[x][y])))
               .file(4, "underlay", regions((x, y, cell) -> idAndFlags(cell, underlay[x][y], underlayFlags[x][y])))
               .file(5, "locations", regions((x, y, cell) -> {
                  if (wall[x][y] != 0) {
                     cell.write(wall[x][y]);
                  }
                  if (scenery[x][y] != 0) {
                     cell.write(28 + scenery[x][y]);
                  }
                  if (icon[x][y] != 0) {
                     cell.write(159 + icon[x][y]);
                  }
                  cell.write(0);
               }));
      }

      private static void idAndFlags(ByteArrayOutputStream cell, byte id, byte flags) {
         cell.write(id);
         if (id != 0) {
            cell.write(flags);
         }
      }

      interface CellWriter {
         void write(int x, int y, ByteArrayOutputStream cell);
      }

      /** Per region: its x and y, then its 4096 cells, 64 a column, south to north. */
      private byte[] regions(CellWriter cells) {
         ByteArrayOutputStream file = new ByteArrayOutputStream();
         for (int[] region : regions) {
            file.write(region[0]);
            file.write(region[1]);
            for (int x = 0; x < 64; x++) {
               for (int y = 0; y < 64; y++) {
                  cells.write((region[0] - minX) * 64 + x, (region[1] - minY) * 64 + y, file);
               }
            }
         }
         return file.toByteArray();
      }
   }

   /** Map icon kinds: yellow, blue, red, green. */
   static final int[] ICON_PALETTE = {0, 0x000000, 0xe0c020, 0x3080e0, 0xd03030, 0x30b040, 0xffffff};
   static final int[] SCENERY_PALETTE = {0, 0x1e6b1e, 0x2f9a2f, 0x6b4a2b};

   /** Icon sprite k (15 x 15): a disc of colour 2 + k with a black rim and a white centre. */
   static Sprite icon(int kind) {
      byte[] pixels = new byte[15 * 15];
      for (int y = 0; y < 15; y++) {
         for (int x = 0; x < 15; x++) {
            int distance = (x - 7) * (x - 7) + (y - 7) * (y - 7);
            pixels[y * 15 + x] = (byte) (distance <= 2 ? 6 : distance <= 30 ? 2 + kind : distance <= 49 ? 1 : 0);
         }
      }
      return new Sprite(0, 0, 15, 15, pixels, false);
   }

   /** Scenery sprite 1, a tree, 6 x 7 at 1, 0 of 8 x 8: a crown over a trunk. */
   static Sprite tree(boolean columnMajor) {
      byte[] pixels = new byte[6 * 7];
      for (int y = 0; y < 7; y++) {
         for (int x = 0; x < 6; x++) {
            int distance = (2 * x - 5) * (2 * x - 5) + (2 * y - 5) * (2 * y - 5);
            pixels[y * 6 + x] = (byte) (y < 5 ? (distance <= 12 ? 2 : distance <= 26 ? 1 : 0) : x == 2 || x == 3 ? 3 : 0);
         }
      }
      return new Sprite(1, 0, 6, 7, pixels, columnMajor);
   }

   /** Scenery sprite 2, a bush, 4 x 3 at 2, 4 of 8 x 8. */
   static Sprite bush(boolean columnMajor) {
      return new Sprite(2, 4, 4, 3, new byte[] {0, 2, 2, 0, 2, 2, 1, 2, 1, 1, 1, 1}, columnMajor);
   }

   /** The cells of icons {x, y, kind} in the sample, from its south-west corner. */
   static final int[][] ICONS = {{140, 175, 0}, {171, 141, 1}, {158, 140, 2}, {184, 184, 3}, {100, 100, 0},
         {220, 220, 2}, {280, 150, 1}};

   /**
    * The sample map: regions 48 to 52 each way, starting at 50/50, with regions 49 to 51 stored
    * and one on the east edge (52/50), which the viewer skips.
    */
   static MapArea sampleMap() {
      MapArea map = new MapArea(48, 48, 52, 52, 50, 50);
      map.shadeEntries = new int[] {30 | 42 << 10 | 24 << 20, 22 | 40 << 10 | 25 << 20, 50 | 40 << 10 | 10 << 20};
      map.tileColours = new int[] {0x2850a8, 0x8a7350, 0x5c8a30};
      for (int rx = 49; rx <= 51; rx++) {
         for (int ry = 49; ry <= 51; ry++) {
            map.regions.add(new int[] {rx, ry});
            if (map.regions.size() == 2) {
               map.regions.add(new int[] {52, 50});
            }
         }
      }
      for (int[] region : map.regions) {
         for (int x = (region[0] - 48) * 64; x < (region[0] - 47) * 64; x++) {
            for (int y = (region[1] - 48) * 64; y < (region[1] - 47) * 64; y++) {
               int lake = (x - 140) * (x - 140) + (y - 175) * (y - 175);
               map.shade[x][y] = (byte) (lake <= 144 ? 3 : 1 + (x / 16 + y / 16) % 2);
            }
         }
      }
      // a lake (overlay 1) whose edge cells take shapes 1 to 11 in all four rotations
      int edge = 0;
      for (int x = 120; x < 160; x++) {
         for (int y = 155; y < 195; y++) {
            if (inLake(x, y)) {
               map.overlay[x][y] = 1;
               if (!inLake(x - 1, y) || !inLake(x + 1, y) || !inLake(x, y - 1) || !inLake(x, y + 1)) {
                  map.overlayFlags[x][y] = (byte) ((1 + edge % 11) << 2 | edge / 11 % 4);
                  edge++;
               }
            }
         }
      }
      // the same on the skipped edge region
      for (int x = 270; x < 276; x++) {
         for (int y = 150; y < 156; y++) {
            map.overlay[x][y] = 1;
         }
      }
      // a path (underlay 2) and a field (underlay 3) with shaped corners
      for (int x = 128; x < 192; x++) {
         map.underlay[x][155] = map.underlay[x][156] = 2;
      }
      for (int x = 180; x < 188; x++) {
         for (int y = 180; y < 188; y++) {
            map.underlay[x][y] = 3;
         }
      }
      map.underlayFlags[180][180] = 3 << 2 | 0;
      map.underlayFlags[187][180] = 3 << 2 | 1;
      map.underlayFlags[187][187] = 3 << 2 | 2;
      map.underlayFlags[180][187] = 3 << 2 | 3;
      // a building: straight walls 1 to 4, corners 9 to 12, inner corners 17 to 20
      for (int i = 165; i <= 177; i++) {
         map.wall[165][i - 30] = 1;
         map.wall[i][147] = 2;
         map.wall[177][i - 30] = 3;
         map.wall[i][135] = 4;
      }
      map.wall[165][147] = 9;
      map.wall[177][147] = 10;
      map.wall[177][135] = 11;
      map.wall[165][135] = 12;
      map.wall[168][144] = 17;
      map.wall[174][144] = 18;
      map.wall[174][138] = 19;
      map.wall[168][138] = 20;
      // a pen of darker wall 5 to 8, and the diagonals 25 to 28
      for (int i = 132; i <= 138; i++) {
         map.wall[132][i] = 5;
         map.wall[i][138] = 6;
         map.wall[138][i] = 7;
         map.wall[i][132] = 8;
      }
      for (int i = 0; i < 4; i++) {
         map.wall[150 + 3 * i][150] = (byte) (25 + i);
      }
      // trees and bushes: a wood in the south-west, a few by the lake
      for (int x = 70; x < 125; x += 6) {
         for (int y = 70 + x % 4; y < 125; y += 5) {
            map.scenery[x][y] = (byte) (x % 5 == 0 ? 2 : 1);
         }
      }
      map.scenery[155][172] = map.scenery[158][176] = map.scenery[186][160] = 1;
      map.scenery[152][168] = 2;
      map.scenery[285][160] = 1;
      for (int[] icon : ICONS) {
         map.icon[icon[0]][icon[1]] = (byte) (icon[2] + 1);
      }
      return map;
   }

   private static boolean inLake(int x, int y) {
      return (x - 140) * (x - 140) + (y - 175) * (y - 175) <= 81;
   }

   /** The sample archive: the map group (bzip2, in two chunks), the icons (gzip), the scenery (none). */
   static MapArchiveWriter sample() throws IOException {
      MapArchiveWriter writer = new MapArchiveWriter();
      sampleMap().addTo(writer, 0, BZIP2, 2);
      writer.group(3, "mapfunction", GZIP, 1)
            .file(0, "mapfunction", sprites(15, 15, ICON_PALETTE, icon(0), icon(1), icon(2), icon(3)));
      writer.group(4, "mapscene", NONE, 1)
            .file(0, "mapscene", sprites(8, 8, SCENERY_PALETTE, tree(false), bush(true)));
      return writer;
   }

   /** Writes the sample archive to the path given. */
   public static void main(String[] args) throws IOException {
      Files.write(Paths.get(args[0]), sample().write(GZIP));
   }
}
