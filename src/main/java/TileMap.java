final class TileMap
{
    /**
     * Count of valid entries in spriteIds, screenX and screenY. Appends stop at 1500, so a pass
     * marks at most its first 1500 cells.
     */
    private int pendingCount;
    /**
     * Sprite numbers of queued markers, stored as the read byte minus one so they index
     * ByteReader.spriteCache directly. Only the first pendingCount entries are meaningful, and the
     * constructor sizes this array and the two position arrays at 1500.
     */
    private int[] spriteIds;
    /**
     * Cell centre across, rowStart + rowSpan / 2, measured from the first cell of the pass rather
     * than from startX.
     */
    private int[] screenX;
    /**
     * Cell centre down, colStart + colSpan / 2; drawTileHighlights draws each marker with its
     * corner 7 pixels up and left of this point and its screenX.
     */
    private int[] screenY;
    /**
     * Encoded labels that releaseStatics nulls; copyHeightRows also nulls this one when its offset
     * argument is 126 or less, which loadRegion's 127 does not trigger.
     */
    static ByteBuffer dungeonLabel = StringCodec.encode((byte) -98, "Dungeon");
    static ByteBuffer hairDresserLabel = StringCodec.encode((byte) -96, "Hair Dressers");
    static ByteBuffer loadingLabel = StringCodec.encode((byte) -91, "Loading )3)3)3");
    /**
     * Filled by decodeTileOpcodes for opcodes 160 and up; GameStrings.tileCount is the fill
     * count.
     */
    int[] tileX;
    /**
     * Stored row of each recorded layer-2 cell, the same flipped row index that decodeTileOpcodes
     * passes to ArchiveHeader.putTile for that cell.
     */
    int[] tileY;
    /**
     * Opcode minus 160 for each recorded cell, so 0 to 95; this array is sized here, the other
     * five in the constructor, all at 1500 entries.
     */
    int[] tileFlags = new int[1500];
    /**
     * Map width in cells, (maxRegionX - minRegionX + 1) * 64 from the header; it is also the
     * number of heightRows columns and the bound that each region reader tests wx + 64 against.
     */
    static int mapWidth;
    static ByteBuffer clothesShopLabel = StringCodec.encode((byte) -88, "Clothes Shop");
    /**
     * Cell column of the start region relative to MapOrigin.baseX, set by loadRegion; a start
     * region 52 with minimum region 50 gives 128.
     */
    static int startCellX;
    static int spareCounter;

    /**
     * Builds a TileScene from the shared frame and lookup tables, or returns null when create is
     * false.
     */
    static final TileScene createView(boolean create)
    {
        try
        {
            if (!create)
            {
                return null;
            }

            // The scene is built first and GameStrings.clearFrameData runs after it; with create
            // false neither step happens.
            TileScene r = new TileScene(FrameIds.yOffsets, FileArchive.widths, FrameSizes.heights, LookupTable.palette,
                                     FrameBuffers.pixels);
            GameStrings.clearFrameData(-6063);
            return r;
        }
        catch (RuntimeException ex)
        {
            // ExceptionWrapper.wrap returns the exception to throw, tagged with the method tag and the
            // argument values. Every method here reports failures this way, with arrays shown only
            // as {...} or null.
            throw ExceptionWrapper.wrap(ex, new StringBuffer().append("q.L(").append(create).append(')').toString());
        }
    }

    /**
     * Walks grid cells startRow..endRow-1 by startCol..endCol-1, stretched over endX - startX
     * pixels across and endY - startY down. For each cell it draws the border shape and queues its
     * sprite marker at the cell centre.
     */
    final void collectTileBorders(int startY, int endY, int startRow, int endX, int startCol, boolean asc, int endRow, int endCol, int startX)
    {
        // Read once into a local. With it false, the do-while loops below run until their own exit
        // tests, and each shape branch leaves the border block right after drawing.
        boolean skip = mapview.skipChecks;

        try
        {
            if (!asc)
            {
                releaseStatics(-4);
            }

            // Grid rows map onto horizontal pixels and grid columns onto vertical pixels, so
            // rowStart and rowSpan below are x positions and colStart and colSpan are y positions.
            int rows = endRow - startRow;
            // The queue restarts at zero each pass, so markers from an earlier pass that were
            // never drawn are overwritten.
            this.pendingCount = 0;
            int cols = endCol - startCol;
            // Pixels per column in 16.16 fixed point. A cols of zero divides by zero, and the
            // ArithmeticException leaves through the catch below, wrapped like any other
            // RuntimeException.
            int yAspect = (endY - startY << 16) / cols;
            // Pixels per row in 16.16. With endX - startX = 100 and rows = 8 this is 819200, so
            // row 0 spans pixels 0 to 12 (819200 >> 16) and row 1 spans 12 to 25, giving widths of
            // 12 or 13 that add up to exactly 100.
            int xAspect = (endX - startX << 16) / rows;
            int x = 0;

            do
            {
                if (rows <= x)
                {
                    return;
                }

                // Each cell's start and end come from the same fixed-point product, so a cell's
                // end is the next cell's start with no gap or overlap; with more rows than pixels
                // some spans come out 0.
                int rowStart = x * xAspect >> 16;
                int rowEnd   = xAspect * (x + 1) >> 16;
                int rowSpan  = rowEnd - rowStart;

                // A row with a zero span is skipped whole: no markRow call and no per-cell reads
                // for it.
                if (rowSpan > 0 || skip)
                {
                    // Called once before the row's cells are read; 14209 is the third argument
                    // every draw pass here gives markRow.
                    ByteReader.markRow(x + startRow, startCol, 14209);
                    int col = 0;

                    do
                    {
                        if (col >= cols)
                        {
                            break;
                        }

                        int colEnd   = (col + 1) * yAspect >> 16;
                        int colStart = yAspect * col >> 16;
                        int colSpan  = colEnd - colStart;

                        // A zero-height cell reads neither its shape nor its sprite byte, but
                        // ByteBuffer.release still runs for it below.
                        if (colSpan > 0)
                        {
                            // The border shape byte, 0 to 255. After the remap below only 1 to 4,
                            // 9 to 12, 17 to 20, 25 and 26 draw anything; 0 and every other value
                            // draw nothing.
                            int shape = GameStrings.currentOpcode(-18807) & 0xff;

                            border:
                            {
                                if (shape != 0)
                                {
                                    int lastX;

                                    // lastX is the cell's last pixel column. For a one-pixel
                                    // cell rowEnd - 1 equals rowStart, so both branches give the
                                    // same value.
                                    if (rowSpan != 1)
                                    {
                                        lastX = rowEnd - 1;

                                        if (skip)
                                        {
                                            lastX = rowStart;
                                        }
                                    }
                                    else
                                    {
                                        lastX = rowStart;
                                    }

                                    int lastY;

                                    // lastY is the cell's last pixel row, chosen the same way
                                    // as lastX.
                                    if (colSpan == 1)
                                    {
                                        lastY = colStart;

                                        if (skip)
                                        {
                                            lastY = colEnd - 1;
                                        }
                                    }
                                    else
                                    {
                                        lastY = colEnd - 1;
                                    }

                                    // 0xCCCCCC; the remapped shapes switch to 0xCC0000.
                                    int borderColour = 13421772;

                                    // Shapes in these ranges are drawn as their base shape in the darker colour
                                    if (shape >= 5 && shape <= 8 || shape >= 13 && shape <= 16 || shape >= 21 && shape <= 24
                                            || shape == 27 || shape == 28)
                                    {
                                        // Example: shape 14 is drawn as shape 10, and 27 as 25.
                                        shape -= shape >= 27 ? 2 : 4;
                                        borderColour = 13369344;
                                    }

                                    // The nested tests form a dispatch in which each matching
                                    // shape draws and leaves the border block: 1 the left edge, 2
                                    // the top edge, 3 the right edge, 4 the bottom edge, 9 to 12 a
                                    // white side edge with a coloured top or bottom, 17 to 20 one
                                    // corner pixel, and 25 and 26 a diagonal.
                                    if (shape != 1)
                                    {
                                        if (shape == 2)
                                        {
                                            PixelCanvas.drawHorizontalLine(rowStart, colStart, rowSpan, borderColour);

                                            if (!skip)
                                            {
                                                break border;
                                            }
                                        }

                                        if (shape != 3)
                                        {
                                            if (shape == 4)
                                            {
                                                PixelCanvas.drawHorizontalLine(rowStart, lastY, rowSpan, borderColour);

                                                if (!skip)
                                                {
                                                    break border;
                                                }
                                            }

                                            if (shape == 9)
                                            {
                                                PixelCanvas.drawVerticalLine(rowStart, colStart, colSpan, 0xffffff);
                                                PixelCanvas.drawHorizontalLine(rowStart, colStart, rowSpan, borderColour);

                                                if (!skip)
                                                {
                                                    break border;
                                                }
                                            }

                                            // Shapes 10, 11 and 12 land on the code after their
                                            // failed tests: 10 draws white on the right with a
                                            // coloured top, 11 white on the right with a coloured
                                            // bottom, and 12 white on the left with a coloured
                                            // bottom.
                                            if (shape != 10)
                                            {
                                                if (shape != 11)
                                                {
                                                    if (shape != 12)
                                                    {
                                                        // Shapes 17 to 20 each draw a single pixel as a line
                                                        // of length 1: 17 the top-left corner, 18 top-right,
                                                        // 19 bottom-right and 20 bottom-left, each reached
                                                        // after its test fails.
                                                        if (shape != 17)
                                                        {
                                                            if (shape != 18)
                                                            {
                                                                if (shape != 19)
                                                                {
                                                                    if (shape != 20)
                                                                    {
                                                                        if (shape != 25)
                                                                        {
                                                                            // Shape 26 draws (rowStart + i, colStart + i) for i
                                                                            // below colSpan, a diagonal from the top-left corner
                                                                            // down and right; shape 25, after this block, runs
                                                                            // from the bottom-left corner up and right. Both use
                                                                            // colSpan as their length on both axes, so with
                                                                            // rowSpan 13 and colSpan 12 they cover 12 of the 13
                                                                            // columns.
                                                                            if (shape != 26)
                                                                            {
                                                                                break border;
                                                                            }

                                                                            int xPos = 0;

                                                                            while (colSpan > xPos)
                                                                            {
                                                                                PixelCanvas.drawHorizontalLine(rowStart + xPos, colStart + xPos, 1, borderColour);
                                                                                xPos++;

                                                                                if (skip)
                                                                                {
                                                                                    break;
                                                                                }
                                                                            }

                                                                            if (!skip)
                                                                            {
                                                                                break border;
                                                                            }
                                                                        }

                                                                        int xPos = 0;

                                                                        while (xPos < colSpan)
                                                                        {
                                                                            PixelCanvas.drawHorizontalLine(rowStart + xPos, lastY - xPos, 1, borderColour);
                                                                            xPos++;

                                                                            if (skip)
                                                                            {
                                                                                break;
                                                                            }
                                                                        }

                                                                        if (!skip)
                                                                        {
                                                                            break border;
                                                                        }
                                                                    }

                                                                    PixelCanvas.drawHorizontalLine(rowStart, lastY, 1, borderColour);

                                                                    if (!skip)
                                                                    {
                                                                        break border;
                                                                    }
                                                                }

                                                                PixelCanvas.drawHorizontalLine(lastX, lastY, 1, borderColour);

                                                                if (!skip)
                                                                {
                                                                    break border;
                                                                }
                                                            }

                                                            PixelCanvas.drawHorizontalLine(lastX, colStart, 1, borderColour);

                                                            if (!skip)
                                                            {
                                                                break border;
                                                            }
                                                        }

                                                        PixelCanvas.drawHorizontalLine(rowStart, colStart, 1, borderColour);

                                                        if (!skip)
                                                        {
                                                            break border;
                                                        }
                                                    }

                                                    PixelCanvas.drawVerticalLine(rowStart, colStart, colSpan, 0xffffff);
                                                    PixelCanvas.drawHorizontalLine(rowStart, lastY, rowSpan, borderColour);

                                                    if (!skip)
                                                    {
                                                        break border;
                                                    }
                                                }

                                                PixelCanvas.drawVerticalLine(lastX, colStart, colSpan, 0xffffff);
                                                PixelCanvas.drawHorizontalLine(rowStart, lastY, rowSpan, borderColour);

                                                if (!skip)
                                                {
                                                    break border;
                                                }
                                            }

                                            PixelCanvas.drawVerticalLine(lastX, colStart, colSpan, 0xffffff);
                                            PixelCanvas.drawHorizontalLine(rowStart, colStart, rowSpan, borderColour);

                                            if (!skip)
                                            {
                                                break border;
                                            }
                                        }

                                        // Shape 3 ends here: the right edge at lastX, the full
                                        // cell height.
                                        PixelCanvas.drawVerticalLine(lastX, colStart, colSpan, borderColour);

                                        if (skip)
                                        {
                                            PixelCanvas.drawVerticalLine(rowStart, colStart, colSpan, borderColour);
                                        }
                                    }
                                    else
                                    {
                                        // Shape 1: the left edge at rowStart, the full cell
                                        // height.
                                        PixelCanvas.drawVerticalLine(rowStart, colStart, colSpan, borderColour);
                                    }
                                }
                            }

                            // The sprite byte is read for each cell with a nonzero height, after
                            // the shape byte, whatever the shape was.
                            int sprite = 0xff & ArchiveHeader.readSpriteId(true);

                            // A sprite byte of 0 queues nothing, and once 1500 markers are queued
                            // later cells are not queued.
                            if ((sprite != 0 || skip) && this.pendingCount < 1500)
                            {
                                // Minus one, so sprite byte 1 becomes spriteCache index 0.
                                this.spriteIds[this.pendingCount] = sprite - 1;
                                // Cell centre: rowStart 12 with rowSpan 13 gives 18.
                                this.screenX[this.pendingCount] = rowStart + rowSpan / 2;
                                this.screenY[this.pendingCount] = colStart + colSpan / 2;
                                ++this.pendingCount;
                            }
                        }

                        // Runs after each column, including zero-height ones whose bytes were not
                        // read, and passes asc through unchanged.
                        ByteBuffer.release(asc);
                        col++;
                    }
                    while (!skip);
                }

                x++;
            }
            while (!skip);

            return;
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.N(").append(startY).append(',').append(endY).append(',').append(startRow)
                    .append(',').append(endX).append(',').append(startCol).append(',').append(asc).append(',').append(endRow)
                    .append(',').append(endCol).append(',').append(startX).append(')').toString());
        }
    }

    /**
     * Replaces the per-block grids with [height / 64][width / 64] arrays whose entries start null,
     * dropping every earlier block. loadRegion passes mapHeight then mapWidth, matching
     * CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX]. Example: 320 and 384 give
     * [5][6].
     */
    private void allocateRegions(byte check, int height, int width)
    {
        try
        {
            // Width becomes a block count; loadRegion passes multiples of 64, so the shift drops
            // nothing.
            width >>= 6;

            // A check below 58 returns with nothing allocated; the shift above only changes the
            // local copy.
            if (check < 58)
            {
                return;
            }

            height >>= 6;
            // Five grids with one row per block row and one entry per block column; the per-block
            // byte arrays stay null here.
            GroupIndex.layers[0] = new byte[height][width][];
            GroupIndex.layers[1] = new byte[height][width][];
            GroupIndex.layers[2] = new byte[height][width][];
            GroupIndex.layers[3] = new byte[height][width][];
            GroupIndex.layers[4] = new byte[height][width][];
            // Each block's FrameSizes is created by loadOverlayTiles or loadUnderlayTiles only
            // when that block's region holds a nonzero cell.
            CacheHandle.overlayBlocks = new FrameSizes[height][width];
            ArchiveHeader.underlayBlocks = new FrameSizes[height][width];
            // computeShadingMap creates a block's 4096-entry table the first time it writes a lit
            // cell there; blocks that get none stay null.
            FrameIndex.shadeTables = new int[height][width][];
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.B(").append(check).append(',').append(height).append(',').append(width)
                    .append(')').toString());
        }
    }

    /**
     * Builds per-block colour tables from the height bytes. Each height byte looks up a packed
     * hue, saturation and lightness in GroupIndex.shadeLut, the fields are summed over a window of
     * columns and then of rows around each cell, and the sums, scaled by 1 / 8533.0, pass through
     * hslToRgb into FrameIndex.shadeTables. translated false returns at once with nothing written.
     */
    private void computeShadingMap(boolean translated, byte[][] heightRows)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            if (!translated)
            {
                return;
            }

            // height is the length of each heightRows entry, and width the number of entries.
            int height = GroupIndex.mapHeight;
            int width = TileMap.mapWidth;
            // One running total per stored row k, carried from column to column as j advances.
            int[] row = new int[height];
            int i = 0;

            while (height > i)
            {
                row[i] = 0;
                i++;

                if (skip)
                {
                    break;
                }
            }

            int j = 5;

            // Each step adds row j + 5 and subtracts row j - 5, so row[k] moves as a ten-row
            // sliding sum and is not re-summed each time. j starts at 5 so j - 5 never goes below
            // 0, and it stops before width - 5 so j + 5 stays below width.
            while (j < width - 5)
            {
                byte[] inner = heightRows[j - 5];
                byte[] outer = heightRows[j + 5];
                int k = 0;

                while (k < height)
                {
                    // shadeLut packs three fields per entry, read below as lightness in bits 0 to
                    // 9, saturation in bits 10 to 19 and hue from bit 20 up. loadRegion never
                    // fills index 0, so a height byte of 0 looks up 0.
                    int a = GroupIndex.shadeLut[outer[k] & 0xff];
                    int b = GroupIndex.shadeLut[inner[k] & 0xff];

                    // An entry of 0 or less becomes 64, which adds to the lightness field only,
                    // when countNeighbors for that cell returns more than 0.
                    if (a <= 0 && (RegionData.countNeighbors(j + 5, 15956, k) > 0 || skip))
                    {
                        a = 64;
                    }

                    if (b <= 0 && (RegionData.countNeighbors(j - 5, 15956, k) > 0 || skip))
                    {
                        b = 64;
                    }

                    row[k] += a - b;
                    k++;

                    if (skip)
                    {
                        break;
                    }
                }

                // Colours are written only for columns 11 to width - 11, so the first eleven and
                // last ten columns get no shade entries.
                if (j > 10 && (j < width - 10 || skip))
                {
                    int hue = 0;
                    int saturation = 0;
                    int lightness = 0;
                    // A second window slides down this column's rows: col runs from 5 to height -
                    // 6, adding row[col + 5] and dropping row[col - 5], with each field kept in
                    // its own sum.
                    int col = 5;

                    do
                    {
                        if (height - 5 <= col)
                        {
                            break;
                        }

                        int added = row[col + 5];
                        int dropped = row[col - 5];
                        // Each field is unpacked from the totals on its own; hue takes everything
                        // from bit 20 up, sign included, while the other two are masked to 10
                        // bits.
                        lightness += (added & 0x3ff) - (dropped & 0x3ff);
                        saturation += (0x3ff & added >> 10) - (0x3ff & dropped >> 10);
                        hue += (added >> 20) - (dropped >> 20);

                        // A cell whose lightness sum is 0 or less is not written, so its entry, or
                        // its block's whole table, stays as it was.
                        if (lightness > 0)
                        {
                            // Block row and column of the cell: col 130 and j 70 give block
                            // [2][1].
                            int y = col >> 6;
                            int x = j >> 6;

                            if (FrameIndex.shadeTables[y][x] == null)
                            {
                                // 64 by 64 entries, one for each cell in the block.
                                FrameIndex.shadeTables[y][x] = new int[4096];
                            }

                            // A zero height byte stores 0 instead of a colour.
                            if ((heightRows[j][col] & 0xff) > 0)
                            {
                                // The row part goes in the upper six bits and the column part in
                                // the lower six, the same (row << 6) + column layout the tile
                                // loaders use for their block data.
                                FrameIndex.shadeTables[y][x][(Util.wrap(col, 63) << 6) + Util.wrap(j, 63)] =
                                        hslToRgb(lightness / 8533.0, saturation / 8533.0, 3, hue / 8533.0);

                                if (skip)
                                {
                                    FrameIndex.shadeTables[y][x][Util.wrap(63, j) + (Util.wrap(col, 63) << 6)] = 0;
                                }
                            }
                            else
                            {
                                FrameIndex.shadeTables[y][x][Util.wrap(63, j) + (Util.wrap(col, 63) << 6)] = 0;
                            }
                        }

                        col++;
                    }
                    while (!skip);
                }

                j++;

                if (skip)
                {
                    return;
                }
            }
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.G(").append(translated).append(',')
                    .append(heightRows != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Decodes the location file. For each region, two bytes give its column and row in 64-cell
     * units, then 4096 cells follow, each a run of opcodes ended by a zero byte. Each opcode goes
     * through ArchiveHeader.putTile to one of layers 0 to 2, and layer-2 cells are also appended
     * to tileX, tileY and tileFlags.
     */
    private void decodeTileOpcodes(int check, byte[] opcodes)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            if (check != 1682)
            {
                collectTileBorders(-19, -50, -75, -39, 56, true, 95, -115, -76);
            }

            int pos = 0;

            do
            {
                if (opcodes.length <= pos)
                {
                    return;
                }

                // Region numbers become cell offsets from the map origin. With minRegionX 50
                // (baseX 3200) and mapWidth 320, regions 51 to 53 give wx 64, 128 and 192 and are
                // decoded; region 50 gives 0 and region 54 gives 256, where 256 + 64 is not below
                // 320, so both are skipped.
                int wx = 64 * (opcodes[pos++] & 0xff) - MapOrigin.baseX;
                int wy = 64 * (opcodes[pos++] & 0xff) - MapBase.baseY;

                // Regions outside the strict interior still have to be read through, since a
                // cell's length is known only once its zero byte is found.
                if (wx <= 0 || wy <= 0 || mapWidth <= wx + 64 || wy + 64 >= GroupIndex.mapHeight)
                {
                    int x = 0;

                    while (x < 64)
                    {
                        int y = -64;

                        while (y < 0)
                        {
                            // skip the opcodes of this cell up to its terminating zero
                            while (opcodes[pos++] != 0 && !skip)
                            {
                            }

                            y++;

                            if (skip)
                            {
                                break;
                            }
                        }

                        x++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    if (!skip)
                    {
                        continue;
                    }
                }

                int x = 0;

                while (x < 64)
                {
                    // floorY starts at the region's highest stored row, mapHeight - wy - 1, and
                    // drops by one per cell, the same row each putTile call below derives from y.
                    // With mapHeight 320 and wy 128 the cells run from row 191 down to 128.
                    int floorY = -wy + GroupIndex.mapHeight - 1;
                    int y = -64;

                    while (y < 0)
                    {
                        while (true)
                        {
                            int opcode = opcodes[pos++] & 0xff;

                            if (opcode == 0)
                            {
                                break;
                            }

                            // Opcodes 1 to 28 go to layer 0 unchanged, 29 to 159 go to layer 1 as
                            // opcode - 28 (1 to 131), and 160 to 255 go to layer 2 as opcode - 159
                            // (1 to 96). The byte cast stores layer-1 values 128 to 131 as -128 to
                            // -125.
                            if (opcode < 29)
                            {
                                ArchiveHeader.putTile(-64 + (-wy + GroupIndex.mapHeight) + (-y - 1), (byte) opcode, 0, (byte) 98, wx + x);

                                // Continuing reads the cell's next opcode, so one cell can set
                                // several layers before its zero.
                                if (!skip)
                                {
                                    continue;
                                }
                            }

                            if (opcode < 160)
                            {
                                ArchiveHeader.putTile(-64 + GroupIndex.mapHeight - wy - 1 + -y, (byte) (opcode - 28), 1, (byte) 67, wx + x);

                                if (!skip)
                                {
                                    continue;
                                }
                            }

                            ArchiveHeader.putTile(-wy + (GroupIndex.mapHeight + (-64 - y) - 1), (byte) (opcode - 159), 2, (byte) 83, wx + x);

                            // Only the first 1500 layer-2 cells are recorded; tileX, tileY and
                            // tileFlags each hold 1500 entries. The cell's other opcodes are still read.
                            if (GameStrings.tileCount >= 1500)
                            {
                                continue;
                            }

                            this.tileX[GameStrings.tileCount] = x + wx;
                            this.tileY[GameStrings.tileCount] = floorY;
                            // Example: opcode 170 puts 11 on layer 2 and records flags 10.
                            this.tileFlags[GameStrings.tileCount] = opcode + -160;
                            ++GameStrings.tileCount;

                            if (skip)
                            {
                                break;
                            }
                        }

                        --floorY;
                        y++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    x++;

                    if (skip)
                    {
                        break;
                    }
                }
            }
            while (!skip);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.C(").append(check).append(',').append(opcodes != null ? "{...}" : "null")
                    .append(')').toString());
        }
    }

    /**
     * Copies height bytes into rows, indexed [column][stored row]. Each record is two region bytes
     * and then exactly 4096 data bytes, 64 per column, so a region outside the interior is passed
     * over with one fixed jump.
     */
    private void copyHeightRows(byte[] data, byte offset, byte[][] rows)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            if (offset <= 126)
            {
                dungeonLabel = null;
            }

            int pos = 0;

            do
            {
                if (pos >= data.length)
                {
                    return;
                }

                int wx = 64 * (data[pos++] & 0xff) - MapOrigin.baseX;
                int wy = 64 * (data[pos++] & 0xff) - MapBase.baseY;

                if (wx > 0 && wy > 0 && wx + 64 < mapWidth && wy + 64 < GroupIndex.mapHeight)
                {
                    int x = 0;

                    while (x < 64)
                    {
                        // rows[x + wx] is a whole column, of which this region writes 64 entries.
                        byte[] row = rows[x + wx];
                        // storedRow starts at the region's highest stored row and counts down.
                        int storedRow = GroupIndex.mapHeight - wy - 1;
                        int y = -64;

                        while (y < 0)
                        {
                            // Stored rows count down, so a column's first byte lands on the
                            // highest row: with mapHeight 320 and wy 128 it fills rows 191 down to
                            // 128.
                            row[storedRow--] = data[pos++];
                            y++;

                            if (skip)
                            {
                                break;
                            }
                        }

                        x++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    if (!skip)
                    {
                        continue;
                    }
                }

                // Reached only for regions outside the interior; interior regions have already
                // consumed their 4096 bytes and continue above.
                pos += 4096;
            }
            while (!skip);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.E(").append(data != null ? "{...}" : "null").append(',').append(offset)
                    .append(',').append(rows != null ? "{...}" : "null").append(')').toString());
        }
    }

    // Fills a tile cell of xStart x fillB pixels, split by shape and rotation into the fillA
    // colour and, when minimapOnly is set, the overlayRgb colour.
    private void fillTileShape(int wx, int rotation, int fillA, int fillB, boolean minimapOnly, int[] pixels, int check,
                               int shape, int overlayRgb, int xStart)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            // Shapes 9 and 10 are shape 1 turned one or three quarter steps, and 11 is shape 8
            // turned three. The rotation wraps with & 3 after the add, so rotation 3 with shape 9
            // becomes rotation 0 with shape 1.
            if (shape == 9 || skip)
            {
                rotation = 1 + rotation & 3;
                shape = 1;
            }

            if (shape == 10)
            {
                rotation = 3 + rotation & 3;
                shape = 1;
            }

            // After a row's xStart pixels, adding this moves wx to the same start column one
            // canvas row down. With a canvas width of 512 and xStart 12 it is 500.
            int nextYPos = PixelCanvas.width - xStart;

            if (shape == 11)
            {
                rotation = rotation + 3 & 3;
                shape = 8;
            }

            // The nesting below dispatches on shape. The innermost block holds shapes 3 and 5 to 8,
            // the code after it shape 4, then shape 2, and the code after this if shape 1. Each
            // rotation 0 to 3 has its own loop. In every loop the fillA part is always written,
            // and the other part gets overlayRgb only when minimapOnly is set; otherwise those
            // pixels keep what is already there. A shape of 0 or above 11 writes nothing.
            if (shape != 1 && !skip)
            {
                if (shape != 2 && !skip)
                {
                    // wx always moves right along a row and then down, whatever the loop counters
                    // do. A loop that counts x from xStart - 1 down to 0 mirrors the shape left to
                    // right, and one that counts y from fillB - 1 down mirrors it top to bottom,
                    // so one test yields several rotations.
                    if (shape == 3)
                    {
                        if (rotation != 0 && !skip)
                        {
                            if (rotation != 1 && !skip)
                            {
                                if (rotation == 2)
                                {
                                    int y = 0;
                                    while (y < fillB)
                                    {
                                        int x = 0;
                                        while (x < xStart)
                                        {
                                            pixel:
                                            {
                                                // Shape 3 with rotation 2 fills where x <= y >> 1, a wedge
                                                // that widens by one pixel every two rows.
                                                if (x <= y >> 1)
                                                {
                                                    pixels[wx] = fillA;
                                                    if (!skip)
                                                    {
                                                        break pixel;
                                                    }
                                                }
                                                if (minimapOnly)
                                                {
                                                    pixels[wx] = overlayRgb;
                                                }
                                            }
                                            ++wx;
                                            x++;
                                            if (skip)
                                            {
                                                break;
                                            }
                                        }
                                        wx += nextYPos;
                                        y++;
                                        if (skip)
                                        {
                                            return;
                                        }
                                    }
                                    return;
                                }

                                // Rotation 3 counts x down, so the fillA test x >= y << 1 is
                                // mirrored: fillA sits against the left edge, full width on row 0
                                // and two pixels narrower on each row below.
                                if (rotation == 3)
                                {
                                    int y = 0;
                                    while (y < fillB)
                                    {
                                        int x = xStart - 1;
                                        while (x >= 0)
                                        {
                                            if ((y << 1) > x)
                                            {
                                                if (minimapOnly || skip)
                                                {
                                                    pixels[wx] = overlayRgb;
                                                    if (skip)
                                                    {
                                                        pixels[wx] = fillA;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                pixels[wx] = fillA;
                                            }
                                            ++wx;
                                            x--;
                                            if (skip)
                                            {
                                                break;
                                            }
                                        }
                                        wx += nextYPos;
                                        y++;
                                        if (skip)
                                        {
                                            return;
                                        }
                                    }
                                    return;
                                }

                                return;
                            }

                            // Rotation 1 counts y down, so fillA, where x >= y << 1, is widest on
                            // the bottom row and anchored on the right; a 4 x 4 cell gets 4, 2, 0
                            // and 0 pixels from the bottom row up, 6 in all.
                            int y = fillB - 1;
                            while (y >= 0)
                            {
                                int x = 0;
                                while (x < xStart)
                                {
                                    if (y << 1 > x)
                                    {
                                        if (minimapOnly || skip)
                                        {
                                            pixels[wx] = overlayRgb;
                                            if (skip)
                                            {
                                                pixels[wx] = fillA;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        pixels[wx] = fillA;
                                    }
                                    ++wx;
                                    x++;
                                    if (skip)
                                    {
                                        break;
                                    }
                                }
                                wx += nextYPos;
                                y--;
                                if (skip)
                                {
                                    return;
                                }
                            }
                            return;
                        }

                        // Rotation 0 reverses both counters: fillA, where x <= y >> 1, lies
                        // against the right edge and is widest on the top row, one pixel narrower
                        // every two rows going down.
                        int y = fillB - 1;
                        while (y >= 0)
                        {
                            int x = xStart - 1;
                            while (x >= 0)
                            {
                                pixel:
                                {
                                    if (x <= y >> 1)
                                    {
                                        pixels[wx] = fillA;
                                        if (!skip)
                                        {
                                            break pixel;
                                        }
                                    }
                                    if (minimapOnly || skip)
                                    {
                                        pixels[wx] = overlayRgb;
                                    }
                                }
                                ++wx;
                                x--;
                                if (skip)
                                {
                                    break;
                                }
                            }
                            wx += nextYPos;
                            y--;
                            if (skip)
                            {
                                return;
                            }
                        }
                        return;
                    }

                    // Shape 5 uses the same slopes and counter directions as shape 3 for each
                    // rotation and fills the other side, with the boundary pixels in both; a 4 x 4
                    // cell with rotation 1 gets 12 pixels against shape 3's 6, 2 of them shared.
                    if (shape != 4 && !skip)
                    {
                        if (shape == 5)
                        {
                            if (rotation != 0 && !skip)
                            {
                                if (rotation != 1 && !skip)
                                {
                                    if (rotation == 2)
                                    {
                                        int y = 0;
                                        while (y < fillB)
                                        {
                                            int x = 0;
                                            while (x < xStart)
                                            {
                                                if (y >> 1 > x)
                                                {
                                                    if (minimapOnly || skip)
                                                    {
                                                        pixels[wx] = overlayRgb;
                                                        if (skip)
                                                        {
                                                            pixels[wx] = fillA;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                                ++wx;
                                                x++;
                                                if (skip)
                                                {
                                                    break;
                                                }
                                            }
                                            wx += nextYPos;
                                            y++;
                                            if (skip)
                                            {
                                                return;
                                            }
                                        }
                                        return;
                                    }

                                    if (rotation != 3 && !skip)
                                    {
                                        return;
                                    }

                                    int y = 0;
                                    while (y < fillB)
                                    {
                                        int x = xStart - 1;
                                        while (x >= 0)
                                        {
                                            if (x > y << 1)
                                            {
                                                if (minimapOnly || skip)
                                                {
                                                    pixels[wx] = overlayRgb;
                                                    if (skip)
                                                    {
                                                        pixels[wx] = fillA;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                pixels[wx] = fillA;
                                            }
                                            ++wx;
                                            x--;
                                            if (skip)
                                            {
                                                break;
                                            }
                                        }
                                        wx += nextYPos;
                                        y++;
                                        if (skip)
                                        {
                                            return;
                                        }
                                    }
                                    return;
                                }

                                int y = fillB - 1;
                                while (y >= 0)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        pixel:
                                        {
                                            if (y << 1 >= x)
                                            {
                                                pixels[wx] = fillA;
                                                if (!skip)
                                                {
                                                    break pixel;
                                                }
                                            }
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                            }
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y--;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            int y = fillB - 1;
                            while (y >= 0)
                            {
                                int x = xStart - 1;
                                while (x >= 0)
                                {
                                    pixel:
                                    {
                                        if (x >= y >> 1)
                                        {
                                            pixels[wx] = fillA;
                                            if (!skip)
                                            {
                                                break pixel;
                                            }
                                        }
                                        if (minimapOnly || skip)
                                        {
                                            pixels[wx] = overlayRgb;
                                        }
                                    }
                                    ++wx;
                                    x--;
                                    if (skip)
                                    {
                                        break;
                                    }
                                }
                                wx += nextYPos;
                                y--;
                                if (skip)
                                {
                                    return;
                                }
                            }
                            return;
                        }

                        if (shape == 6 || skip)
                        {
                            if (rotation == 0 || skip)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        // Shape 6 splits the cell in half. rotation 0 fills columns up
                                        // to and including xStart / 2, 1 the top rows up to fillB
                                        // / 2, 2 the columns from xStart / 2, and 3 the rows from
                                        // fillB / 2. With xStart 4, rotation 0 fills columns 0 to 2 and
                                        // rotation 2 fills columns 2 and 3, so column 2 is in both.
                                        if (x > xStart / 2)
                                        {
                                            if (minimapOnly)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            // Rotation 1 fills rows 0 to fillB / 2 inclusive: with fillB 8 that is
                            // rows 0 to 4, and rotation 3 fills rows 4 to 7, so row 4 is in both.
                            if (rotation == 1)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        if (y > fillB / 2)
                                        {
                                            if (minimapOnly)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rotation == 2 || skip)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        pixel:
                                        {
                                            if (x >= xStart / 2)
                                            {
                                                pixels[wx] = fillA;
                                                if (!skip)
                                                {
                                                    break pixel;
                                                }
                                            }
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                            }
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rotation == 3)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        if (fillB / 2 > y)
                                        {
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }
                        }

                        // All four rotations of shape 7 test x <= y - fillB / 2 and differ only in
                        // counter direction: 0 counts both up, 1 counts rows down, 2 counts both
                        // down and 3 counts columns down. Shape 8 below uses the same directions
                        // for the other side of the line.
                        if (shape == 7)
                        {
                            if (rotation == 0 || skip)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        pixel:
                                        {
                                            // Shape 7 moves the diagonal down by half the cell. rotation
                                            // 0 fills where x <= y - fillB / 2, so rows above
                                            // fillB / 2 get no fillA. In an 8 x 8 cell, rows 0 to
                                            // 3 get none, row 4 gets column 0 and row 7 gets
                                            // columns 0 to 3.
                                            if (y - fillB / 2 >= x)
                                            {
                                                pixels[wx] = fillA;
                                                if (!skip)
                                                {
                                                    break pixel;
                                                }
                                            }
                                            if (minimapOnly)
                                            {
                                                pixels[wx] = overlayRgb;
                                            }
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            // Rotation 1 counts y down, so fillA sits at the top left: in an 8 x 8
                            // cell row 0 gets columns 0 to 3, row 3 gets column 0 and rows 4 to 7
                            // get none.
                            if (rotation == 1)
                            {
                                int y = fillB - 1;
                                while (y >= 0)
                                {
                                    int x = 0;
                                    while (x < xStart)
                                    {
                                        if (x > y - fillB / 2)
                                        {
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x++;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y--;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rotation == 2)
                            {
                                int y = fillB - 1;
                                while (y >= 0)
                                {
                                    int x = xStart - 1;
                                    while (x >= 0)
                                    {
                                        pixel:
                                        {
                                            if (x <= y - fillB / 2)
                                            {
                                                pixels[wx] = fillA;
                                                if (!skip)
                                                {
                                                    break pixel;
                                                }
                                            }
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                            }
                                        }
                                        ++wx;
                                        x--;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y--;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rotation == 3 || skip)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = xStart - 1;
                                    while (x >= 0)
                                    {
                                        if (y - fillB / 2 < x)
                                        {
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x--;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }
                        }

                        // drawTerrainBlocks passes 4096 ^ 0xffffef93 and 4096 ^ 0xffffef85, which
                        // are -109 and -123, so its calls leave pendingCount alone here.
                        if (check > -102)
                        {
                            this.pendingCount = -48;
                        }

                        // Shape 8 carries on below. Any other value that reaches this point, such
                        // as 0, a value above 11, or shape 6 or 7 with a rotation outside 0 to 3,
                        // returns with nothing written.
                        if (shape != 8 && !skip)
                        {
                            return;
                        }

                        if (rotation == 0)
                        {
                            int y = 0;
                            while (y < fillB)
                            {
                                int x = 0;
                                while (x < xStart)
                                {
                                    // Shape 8 is the other side of that line: rotation 0 fills where x
                                    // >= y - fillB / 2, so rows above fillB / 2 are filled
                                    // entirely.
                                    if (x < y - fillB / 2)
                                    {
                                        if (minimapOnly)
                                        {
                                            pixels[wx] = overlayRgb;
                                            if (skip)
                                            {
                                                pixels[wx] = fillA;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        pixels[wx] = fillA;
                                    }
                                    ++wx;
                                    x++;
                                    if (skip)
                                    {
                                        break;
                                    }
                                }
                                wx += nextYPos;
                                y++;
                                if (skip)
                                {
                                    return;
                                }
                            }
                            return;
                        }

                        if (rotation != 1 && !skip)
                        {
                            // Rotation 2 counts both down: in an 8 x 8 cell only the top-right
                            // corner misses fillA, namely columns 5 to 7 of row 0, 6 and 7 of row
                            // 1 and 7 of row 2. Shape 7 with the same rotation fills that corner
                            // plus the boundary pixels.
                            if (rotation == 2)
                            {
                                int y = fillB - 1;
                                while (y >= 0)
                                {
                                    int x = xStart - 1;
                                    while (x >= 0)
                                    {
                                        if (y - fillB / 2 > x)
                                        {
                                            if (minimapOnly || skip)
                                            {
                                                pixels[wx] = overlayRgb;
                                                if (skip)
                                                {
                                                    pixels[wx] = fillA;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            pixels[wx] = fillA;
                                        }
                                        ++wx;
                                        x--;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y--;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rotation == 3)
                            {
                                int y = 0;
                                while (y < fillB)
                                {
                                    int x = xStart - 1;
                                    while (x >= 0)
                                    {
                                        pixel:
                                        {
                                            if (x >= y - fillB / 2)
                                            {
                                                pixels[wx] = fillA;
                                                if (!skip)
                                                {
                                                    break pixel;
                                                }
                                            }
                                            if (minimapOnly)
                                            {
                                                pixels[wx] = overlayRgb;
                                            }
                                        }
                                        ++wx;
                                        x--;
                                        if (skip)
                                        {
                                            break;
                                        }
                                    }
                                    wx += nextYPos;
                                    y++;
                                    if (skip)
                                    {
                                        return;
                                    }
                                }
                                return;
                            }

                            return;
                        }

                        int y = fillB - 1;
                        while (y >= 0)
                        {
                            int x = 0;
                            while (x < xStart)
                            {
                                pixel:
                                {
                                    if (y - fillB / 2 <= x)
                                    {
                                        pixels[wx] = fillA;
                                        if (!skip)
                                        {
                                            break pixel;
                                        }
                                    }
                                    if (minimapOnly || skip)
                                    {
                                        pixels[wx] = overlayRgb;
                                    }
                                }
                                ++wx;
                                x++;
                                if (skip)
                                {
                                    break;
                                }
                            }
                            wx += nextYPos;
                            y--;
                            if (skip)
                            {
                                return;
                            }
                        }
                        return;
                    }

                    // Shape 4 is shape 2's complement for each rotation: the same slope and
                    // counter directions, with fillA on the other side and the boundary pixels in
                    // both.
                    if (rotation != 0 && !skip)
                    {
                        if (rotation == 1)
                        {
                            int y = 0;
                            while (y < fillB)
                            {
                                int x = 0;
                                while (x < xStart)
                                {
                                    pixel:
                                    {
                                        if ((y << 1) >= x)
                                        {
                                            pixels[wx] = fillA;
                                            if (!skip)
                                            {
                                                break pixel;
                                            }
                                        }
                                        if (minimapOnly || skip)
                                        {
                                            pixels[wx] = overlayRgb;
                                        }
                                    }
                                    ++wx;
                                    x++;
                                    if (skip)
                                    {
                                        break;
                                    }
                                }
                                wx += nextYPos;
                                y++;
                                if (skip)
                                {
                                    return;
                                }
                            }
                            return;
                        }

                        if (rotation == 2)
                        {
                            int y = 0;
                            while (y < fillB)
                            {
                                int x = xStart - 1;
                                while (x >= 0)
                                {
                                    pixel:
                                    {
                                        if (y >> 1 <= x)
                                        {
                                            pixels[wx] = fillA;
                                            if (!skip)
                                            {
                                                break pixel;
                                            }
                                        }
                                        if (minimapOnly)
                                        {
                                            pixels[wx] = overlayRgb;
                                        }
                                    }
                                    ++wx;
                                    x--;
                                    if (skip)
                                    {
                                        break;
                                    }
                                }
                                wx += nextYPos;
                                y++;
                                if (skip)
                                {
                                    return;
                                }
                            }
                            return;
                        }

                        if (rotation != 3 && !skip)
                        {
                            return;
                        }

                        int y = fillB - 1;
                        while (y >= 0)
                        {
                            int x = xStart - 1;
                            while (x >= 0)
                            {
                                if (x > y << 1)
                                {
                                    if (minimapOnly)
                                    {
                                        pixels[wx] = overlayRgb;
                                        if (skip)
                                        {
                                            pixels[wx] = fillA;
                                        }
                                    }
                                }
                                else
                                {
                                    pixels[wx] = fillA;
                                }
                                ++wx;
                                x--;
                                if (skip)
                                {
                                    break;
                                }
                            }
                            wx += nextYPos;
                            y--;
                            if (skip)
                            {
                                return;
                            }
                        }
                        return;
                    }

                    int y = fillB - 1;
                    while (y >= 0)
                    {
                        int x = 0;
                        while (x < xStart)
                        {
                            pixel:
                            {
                                if (x >= y >> 1)
                                {
                                    pixels[wx] = fillA;
                                    if (!skip)
                                    {
                                        break pixel;
                                    }
                                }
                                if (minimapOnly || skip)
                                {
                                    pixels[wx] = overlayRgb;
                                }
                            }
                            ++wx;
                            x++;
                            if (skip)
                            {
                                break;
                            }
                        }
                        wx += nextYPos;
                        y--;
                        if (skip)
                        {
                            return;
                        }
                    }
                    return;
                }

                // Shape 2 is a wedge: rotations 0 and 2 fill x <= y >> 1 and rotations 1 and 3
                // fill x >= y << 1, each with its own counter directions. Rotation 0 counts y
                // down, so a 4 x 4 cell gets two pixels on each of the top two rows and one on
                // each of the bottom two, 6 in all.
                if (rotation == 0)
                {
                    int y = fillB - 1;
                    while (y >= 0)
                    {
                        int x = 0;
                        while (x < xStart)
                        {
                            if (x > y >> 1)
                            {
                                if (minimapOnly)
                                {
                                    pixels[wx] = overlayRgb;
                                    if (skip)
                                    {
                                        pixels[wx] = fillA;
                                    }
                                }
                            }
                            else
                            {
                                pixels[wx] = fillA;
                            }
                            ++wx;
                            x++;
                            if (skip)
                            {
                                break;
                            }
                        }
                        wx += nextYPos;
                        y--;
                        if (skip)
                        {
                            return;
                        }
                    }
                    return;
                }

                if (rotation != 1 && !skip)
                {
                    if (rotation == 2)
                    {
                        int y = 0;
                        while (y < fillB)
                        {
                            int x = xStart - 1;
                            while (x >= 0)
                            {
                                pixel:
                                {
                                    if (x <= y >> 1)
                                    {
                                        pixels[wx] = fillA;
                                        if (!skip)
                                        {
                                            break pixel;
                                        }
                                    }
                                    if (minimapOnly)
                                    {
                                        pixels[wx] = overlayRgb;
                                    }
                                }
                                ++wx;
                                x--;
                                if (skip)
                                {
                                    break;
                                }
                            }
                            wx += nextYPos;
                            y++;
                            if (skip)
                            {
                                return;
                            }
                        }
                        return;
                    }

                    if (rotation == 3)
                    {
                        int y = fillB - 1;
                        while (y >= 0)
                        {
                            int x = xStart - 1;
                            while (x >= 0)
                            {
                                if ((y << 1) > x)
                                {
                                    if (minimapOnly || skip)
                                    {
                                        pixels[wx] = overlayRgb;
                                        if (skip)
                                        {
                                            pixels[wx] = fillA;
                                        }
                                    }
                                }
                                else
                                {
                                    pixels[wx] = fillA;
                                }
                                ++wx;
                                x--;
                                if (skip)
                                {
                                    break;
                                }
                            }
                            wx += nextYPos;
                            y--;
                            if (skip)
                            {
                                return;
                            }
                        }
                        return;
                    }

                    return;
                }

                // Rotation 1 counts both up, so fillA, where x >= y << 1, is a wedge on the top
                // right: a 4 x 4 cell gets 4, 2, 0 and 0 pixels from the top row down.
                int y = 0;
                while (y < fillB)
                {
                    int x = 0;
                    while (x < xStart)
                    {
                        if (y << 1 > x)
                        {
                            if (minimapOnly || skip)
                            {
                                pixels[wx] = overlayRgb;
                                if (skip)
                                {
                                    pixels[wx] = fillA;
                                }
                            }
                        }
                        else
                        {
                            pixels[wx] = fillA;
                        }
                        ++wx;
                        x++;
                        if (skip)
                        {
                            break;
                        }
                    }
                    wx += nextYPos;
                    y++;
                    if (skip)
                    {
                        return;
                    }
                }
                return;
            }

            // Shape 1 rotations 0 and 1 fill x <= y, and rotations 2 and 3 fill x >= y; 1 and 3
            // count y down. So 0 fills the lower-left triangle, 1 the upper-left, 2 the
            // upper-right and 3 the lower-right, each with the diagonal included, and square only
            // when xStart equals fillB.
            if (rotation == 0)
            {
                int y = 0;
                while (y < fillB)
                {
                    int x = 0;
                    while (x < xStart)
                    {
                        // Shape 1 with rotation 0 fills on and below the diagonal, x <= y. In a 4 x 4
                        // cell that is 10 of the 16 pixels.
                        if (x > y)
                        {
                            if (minimapOnly || skip)
                            {
                                pixels[wx] = overlayRgb;
                                if (skip)
                                {
                                    pixels[wx] = fillA;
                                }
                            }
                        }
                        else
                        {
                            pixels[wx] = fillA;
                        }
                        ++wx;
                        x++;
                        if (skip)
                        {
                            break;
                        }
                    }
                    wx += nextYPos;
                    y++;
                    if (skip)
                    {
                        return;
                    }
                }
                return;
            }

            if (rotation == 1)
            {
                int y = fillB - 1;
                while (y >= 0)
                {
                    int x = 0;
                    while (x < xStart)
                    {
                        pixel:
                        {
                            if (y >= x)
                            {
                                pixels[wx] = fillA;
                                if (!skip)
                                {
                                    break pixel;
                                }
                            }
                            if (minimapOnly || skip)
                            {
                                pixels[wx] = overlayRgb;
                            }
                        }
                        ++wx;
                        x++;
                        if (skip)
                        {
                            break;
                        }
                    }
                    wx += nextYPos;
                    y--;
                    if (skip)
                    {
                        return;
                    }
                }
                return;
            }

            if (rotation == 2)
            {
                int y = 0;
                while (y < fillB)
                {
                    int x = 0;
                    while (x < xStart)
                    {
                        if (y > x)
                        {
                            if (minimapOnly)
                            {
                                pixels[wx] = overlayRgb;
                                if (skip)
                                {
                                    pixels[wx] = fillA;
                                }
                            }
                        }
                        else
                        {
                            pixels[wx] = fillA;
                        }
                        ++wx;
                        x++;
                        if (skip)
                        {
                            break;
                        }
                    }
                    wx += nextYPos;
                    y++;
                    if (skip)
                    {
                        return;
                    }
                }
                return;
            }

            if (rotation != 3 && !skip)
            {
                return;
            }

            int y = fillB - 1;
            while (y >= 0)
            {
                int x = 0;
                while (x < xStart)
                {
                    pixel:
                    {
                        if (y <= x)
                        {
                            pixels[wx] = fillA;
                            if (!skip)
                            {
                                break pixel;
                            }
                        }
                        if (minimapOnly)
                        {
                            pixels[wx] = overlayRgb;
                        }
                    }
                    ++wx;
                    x++;
                    if (skip)
                    {
                        break;
                    }
                }
                wx += nextYPos;
                y--;
                if (skip)
                {
                    return;
                }
            }
            return;
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.A(").append(wx).append(',').append(rotation).append(',').append(fillA)
                    .append(',').append(fillB).append(',').append(minimapOnly).append(',')
                    .append(pixels != null ? "{...}" : "null").append(',').append(check).append(',').append(shape).append(',')
                    .append(overlayRgb).append(',').append(xStart).append(')').toString());
        }
    }

    /**
     * Walks cells startRow..endRow-1 by startCol..endCol-1 over endX - startX pixels across and
     * endY - startY down, drawing FrameIndex.sprites[tile - 1] for each cell with a nonzero tile
     * byte. When fill is above -101, it clears the marker list and returns with nothing drawn.
     * When the span across is smaller than the cell count, it returns with the list untouched.
     */
    final void drawTileOverlays(int endRow, int startCol, byte fill, int endY, int startRow, int endCol, double yoff,
                                int startX, int startY, int endX)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            int rows = endRow - startRow;
            int cols = endCol - startCol;
            // Pixels per row and per column in 16.16, computed before the span test, so a rows or
            // cols of 0 throws ArithmeticException into the catch.
            int rowScale = (endX - startX << 16) / rows;
            int colScale = (endY - startY << 16) / cols;

            if (endX - startX >= endRow - startRow && !skip)
            {
                this.pendingCount = 0;

                if (fill > -101)
                {
                    return;
                }

                int rowi = 0;

                do
                {
                    if (rowi >= rows)
                    {
                        return;
                    }

                    // bx is the cell's left pixel and hx its width; a cell of width 0 is skipped
                    // with no markRow call.
                    int bx = rowScale * rowi >> 16;
                    int hx = -bx + (rowScale * (rowi + 1) >> 16);

                    if (hx > 0)
                    {
                        ByteReader.markRow(rowi + startRow, startCol, 14209);
                        int colj = 0;

                        do
                        {
                            if (colj >= cols)
                            {
                                break;
                            }

                            int by = colScale * colj >> 16;
                            int hy = (colScale * (colj + 1) >> 16) - by;

                            // A cell of height 0 reads no tile byte; release still runs for it
                            // below.
                            if (hy > 0 || skip)
                            {
                                int tile = 0xff & Shading.readScenery(7393);

                                if (tile != 0)
                                {
                                    if (tile != 47 && tile != 53)
                                    {
                                        // Drawn at twice the cell size with its corner moved back
                                        // by half a cell, so the sprite is centred on the cell:
                                        // with bx 24, by 36 and both spans 12 it covers 18 to 42
                                        // across and 30 to 54 down.
                                        FrameIndex.sprites[tile - 1].drawScaled(bx - hx / 2, by - hy / 2, 2 * hx, 2 * hy);

                                        if (skip)
                                        {
                                            FrameIndex.sprites[tile - 1].drawScaled(bx, by, 2 * hx + 1, 2 * hy + 1);
                                        }
                                    }
                                    else
                                    {
                                        // Tiles 47 and 53 are anchored at the cell's own corner
                                        // and sized one pixel over twice the span, so they extend
                                        // right and down from the cell: 25 by 25 for spans of 12.
                                        FrameIndex.sprites[tile - 1].drawScaled(bx, by, 2 * hx + 1, 2 * hy + 1);
                                    }
                                }
                            }

                            ByteBuffer.release(true);
                            colj++;
                        }
                        while (!skip);
                    }

                    rowi++;
                }
                while (!skip);

                return;
            }
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.K(").append(endRow).append(',').append(startCol).append(',').append(fill)
                    .append(',').append(endY).append(',').append(startRow).append(',').append(endCol).append(',')
                    .append(yoff).append(',').append(startX).append(',').append(startY).append(',').append(endX).append(')')
                    .toString());
        }
    }

    /**
     * Decodes the layer-3 records. Two bytes give the region's column and row in 64-cell units,
     * then come 4096 cells. Each cell is one byte, followed by a second only when the first is
     * nonzero. Nonzero cells go to putTile and into the region's block in CacheHandle.overlayBlocks,
     * which is created on first use and prepared once the region is done. Regions outside the map
     * are skipped cell by cell because their length depends on their content.
     */
    private void loadOverlayTiles(byte[] data, int check)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            int pos = 0;

            if (check != 1)
            {
                hslToRgb(-1.5957084175091911, -0.5657304389532118, 3, -0.3842114041924204);
            }

            do
            {
                if (data.length <= pos)
                {
                    return;
                }

                int wx = (data[pos++] & 0xff) * 64 - MapOrigin.baseX;
                int wy = 64 * (data[pos++] & 0xff) - MapBase.baseY;

                // The same strict-interior test as the other region readers: a region on the first
                // or last region column or row is skipped.
                if (wx > 0 && wy > 0 && wx + 64 < mapWidth && GroupIndex.mapHeight > wy + 64)
                {
                    // ArchiveHeader.blockX and FrameIds.blockY are statics shared with
                    // loadUnderlayTiles, rewritten for each region.
                    ArchiveHeader.blockX = wx >> 6;
                    // wy and mapHeight are both multiples of 64, so the region's 64 stored rows,
                    // mapHeight - wy - 64 to mapHeight - wy - 1, fall in one block row: with
                    // mapHeight 320 and wy 128 that is rows 128 to 191, block row 2.
                    FrameIds.blockY = -wy + GroupIndex.mapHeight - 1 >> 6;
                    int x = 0;

                    while (x < 64)
                    {
                        int y = -64;

                        while (y < 0)
                        {
                            // An id of zero is an empty cell with no second byte; any other id is
                            // followed by a flags byte, which goes to putTile on layer 3.
                            int id = data[pos++] & 0xff;

                            if (id != 0)
                            {
                                byte flags = data[pos++];
                                // The row counts down from mapHeight - wy - 1 as y runs from -64
                                // to -1, the same stored-row order copyHeightRows uses.
                                ArchiveHeader.putTile(-1 - y + (GroupIndex.mapHeight - (wy + 64)), flags, 3, (byte) 72, wx + x);

                                if (CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] == null || skip)
                                {
                                    CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] = new FrameSizes();
                                    CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].data = new byte[4096];
                                }

                                // -(1 + y) is the row within the block, 63 for the first cell and
                                // 0 for the last, so the index is row * 64 + x. Only the id is
                                // kept in the block; the flags go only to putTile.
                                CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].data[x + (-(1 + y) << 6)] = (byte) id;
                            }

                            y++;

                            if (skip)
                            {
                                break;
                            }
                        }

                        x++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    // A region whose cells are all zero never created its block, so that block
                    // stays null and is not prepared.
                    if (CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] == null)
                    {
                        continue;
                    }

                    CacheHandle.overlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].prepare(16497);

                    if (!skip)
                    {
                        continue;
                    }
                }

                // An outside region is read through cell by cell: 1 byte for a zero cell and 2
                // otherwise.
                int i = -4096;

                while (i < 0)
                {
                    if (data[pos++] != 0)
                    {
                        ++pos;
                    }

                    i++;

                    if (skip)
                    {
                        break;
                    }
                }
            }
            while (!skip);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.I(").append(data != null ? "{...}" : "null").append(',').append(check)
                    .append(')').toString());
        }
    }

    /**
     * Loads the whole map area from arch in a fixed order: header and map size, block grids, shade
     * and tile palettes, heights, layer 3, layer 4, opcode layers, then shading. Each step indexes
     * arrays sized or filled by an earlier one, so the order cannot change. Only check = -29416
     * gets past the header; then check + 29416 and check ^ 0xffff8d18 are both 0, the same third
     * argument the other getFileByName calls pass.
     */
    final void loadRegion(ArchiveReader arch, int check)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            // Header: min region column and row, max region column and row, then the start region's
            // column and row.
            ByteReader br = new ByteReader(arch.getFileByName(ArchiveHeader.sizeFile, Settings.mapGroup, check + 29416));
            int minRegionX = br.readUShort(-114);
            int minRegionY = br.readUShort(-66);
            int maxRegionX = br.readUShort(check + 29342);
            int maxRegionY = br.readUShort(check + 29326);
            int startRegionX = br.readUShort(-112);

            // Any other check returns after the first five header reads and leaves every map field
            // as it was.
            if (check != -29416)
            {
                return;
            }

            int startRegionY = br.readUShort(-59);
            br.reset((byte) 9);

            // Map size in cells, counting both end regions: minimum row 50 and maximum row 54 give
            // 64 * 5 = 320.
            GroupIndex.mapHeight = 64 * (maxRegionY - (minRegionY - 1));
            // Cell positions in every loader are offsets from these bases.
            MapOrigin.baseX = minRegionX * 64;
            mapWidth = (maxRegionX - minRegionX) * 64 + 64;
            MapBase.baseY = minRegionY * 64;
            // Taken from the map's far edge, baseY + mapHeight, less startRegionY regions.
            mapview.startCellY = MapBase.baseY + GroupIndex.mapHeight - 64 * startRegionY;
            // Start region column less the map's first region, in cells.
            startCellX = startRegionX * 64 - MapOrigin.baseX;
            // Must run before any loader, since the loaders write into the grids it creates; it
            // also drops any earlier map's blocks.
            allocateRegions((byte) 97, GroupIndex.mapHeight, mapWidth);

            ByteReader palette = new ByteReader(arch.getFileByName(RegionData.paletteFile, Settings.mapGroup, check + 29416));
            int count = palette.readUShort(check + 29298);
            // One extra slot so a height byte can index the table directly: entry 0 stays 0 and
            // entries 1 to count come from the file. A count of 0 gives a one-entry table.
            GroupIndex.shadeLut = new int[count + 1];
            int i = 0;

            while (count > i)
            {
                GroupIndex.shadeLut[i + 1] = palette.readInt((byte) -71);
                i++;

                if (skip)
                {
                    break;
                }
            }

            int tileCount = palette.readUShort(-57);
            // Same layout: entry 0 stays 0 and the file's colours fill entries 1 to tileCount.
            MapOrigin.tileColours = new int[tileCount + 1];
            int j = 0;

            while (tileCount > j)
            {
                MapOrigin.tileColours[1 + j] = palette.readInt((byte) -49);
                j++;

                if (skip)
                {
                    break;
                }
            }

            byte[] heightData = arch.getFileByName(MapBase.heightFile, Settings.mapGroup, 0);
            // Indexed [column][stored row]; columns of regions that copyHeightRows skips stay all
            // zero.
            byte[][] heightRows = new byte[mapWidth][GroupIndex.mapHeight];
            copyHeightRows(heightData, (byte) 127, heightRows);

            // Layer 3 goes into CacheHandle.overlayBlocks and layer 4 into
            // ArchiveHeader.underlayBlocks; both need the grids from allocateRegions.
            loadOverlayTiles(arch.getFileByName(OverlayArchives.overlayFile, Settings.mapGroup, 0), 1);
            loadUnderlayTiles(30399, arch.getFileByName(LookupTable.underlayFile, Settings.mapGroup, check ^ 0xffff8d18));

            byte[] locationData = arch.getFileByName(StringCodec.locationsFile, Settings.mapGroup, 0);
            // Reset before decoding, because decodeTileOpcodes appends after the current count and
            // stops recording at 1500.
            GameStrings.tileCount = 0;
            decodeTileOpcodes(1682, locationData);
            // Runs last because it reads heightRows, shadeLut and mapWidth and writes into the
            // shadeTables grid made by allocateRegions.
            computeShadingMap(true, heightRows);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.H(").append(arch != null ? "{...}" : "null").append(',').append(check)
                    .append(')').toString());
        }
    }

    /**
     * Draws the queued sprite markers and a flashing highlight on those matching highlightId, then
     * empties the queue. When the queue is empty on entry, it first fills it by walking the cell
     * grid as collectTileBorders does, but without drawing borders; markers already queued are
     * drawn as they stand.
     */
    final void drawTileHighlights(int endX, int startCol, int startY, int endY, int check, int endRow, int endCol,
                                  int tick, int startRow, int highlightId, int startX)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            // A non-empty queue is kept as it is, with positions from the pass that filled it.
            if (this.pendingCount == 0 || skip)
            {
                int rows = endRow - startRow;
                int xAspect = (endX - startX << 16) / rows;
                int cols = endCol - startCol;
                int yAspect = (endY - startY << 16) / cols;
                int x = 0;

                do
                {
                    if (rows <= x)
                    {
                        break;
                    }

                    int rowStart = x * xAspect >> 16;
                    int rowSpan  = -rowStart + ((1 + x) * xAspect >> 16);

                    if (rowSpan > 0)
                    {
                        ByteReader.markRow(startRow + x, startCol, 14209);
                        int col = 0;

                        do
                        {
                            if (col >= cols)
                            {
                                break;
                            }

                            int colEnd   = (col + 1) * yAspect >> 16;
                            int colStart = col * yAspect >> 16;
                            int colSpan  = colEnd - colStart;

                            if (colSpan > 0 || skip)
                            {
                                // Only the sprite byte is read for each cell here; no shape byte
                                // is read.
                                int sprite = ArchiveHeader.readSpriteId(true) & 0xff;

                                // A sprite byte of 0 queues nothing, and nothing is queued past
                                // 1500 entries.
                                if (sprite != 0 && this.pendingCount < 1500)
                                {
                                    this.spriteIds[this.pendingCount] = sprite - 1;
                                    this.screenX[this.pendingCount] = rowSpan / 2 + rowStart;
                                    this.screenY[this.pendingCount] = colSpan / 2 + colStart;
                                    ++this.pendingCount;
                                }
                            }

                            ByteBuffer.release(true);
                            col++;
                        }
                        while (!skip);
                    }

                    x++;
                }
                while (!skip);
            }

            if (check != -26808)
            {
                collectTileBorders(80, -17, -73, -47, 66, false, -122, 53, 116);
            }

            int i = 0;

            while (this.pendingCount > i)
            {
                // A marker whose cache slot is null is passed over; the others are drawn with
                // their corner 7 pixels up and left of the cell centre.
                if (ByteReader.spriteCache[this.spriteIds[i]] != null || skip)
                {
                    ByteReader.spriteCache[this.spriteIds[i]].drawAt(this.screenX[i] - 7, this.screenY[i] - 7);
                }

                i++;

                if (skip)
                {
                    break;
                }
            }

            // The highlight runs only for a positive tick; with a tick of 0 or less only the plain
            // markers are drawn.
            if (0 < tick || skip)
            {
                int j = 0;

                do
                {
                    if (j >= this.pendingCount)
                    {
                        break;
                    }

                    // highlightId is compared with the stored minus-one index, so it uses
                    // spriteCache numbering, not the raw sprite byte.
                    if (highlightId == this.spriteIds[j])
                    {
                        ByteReader.spriteCache[this.spriteIds[j]].drawAt(-7 + this.screenX[j], -7 + this.screenY[j]);

                        // The circles show for the first five of every ten ticks: tick 23 gives 3
                        // and draws them, tick 27 gives 7 and does not. The matching sprite is
                        // redrawn on every positive tick either way.
                        if (tick % 10 < 5 || skip)
                        {
                            // A size-15 circle of 0xFFFF00 at alpha 128, then a size-7 circle of
                            // 0xFFFFFF at alpha 256 over it, both centred on the cell.
                            PixelCanvas.fillCircleAlpha(this.screenX[j], this.screenY[j], 15, 16776960, 128);
                            PixelCanvas.fillCircleAlpha(this.screenX[j], this.screenY[j], 7, 16777215, 256);
                        }
                    }

                    j++;
                }
                while (!skip);
            }

            // Emptied on every normal exit, so the next pass starts fresh and this method rebuilds
            // the queue itself if nothing refills it first.
            this.pendingCount = 0;
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.F(").append(endX).append(',').append(startCol).append(',').append(startY)
                    .append(',').append(endY).append(',').append(check).append(',').append(endRow).append(',')
                    .append(endCol).append(',').append(tick).append(',').append(startRow).append(',')
                    .append(highlightId).append(',').append(startX).append(')').toString());
        }
    }

    /**
     * Same record layout as loadOverlayTiles, but for layer 4 and the blocks in
     * ArchiveHeader.underlayBlocks.
     */
    private void loadUnderlayTiles(int check, byte[] data)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            if (check != 30399)
            {
                drawTileHighlights(55, -35, 4, 78, 14, -40, -91, 2, -128, -14, -82);
            }

            int pos = 0;

            do
            {
                if (data.length <= pos)
                {
                    return;
                }

                int wx = 64 * (data[pos++] & 0xff) - MapOrigin.baseX;
                int wy = 64 * (data[pos++] & 0xff) - MapBase.baseY;

                // Outside regions fail this test and are read through cell by cell below; interior
                // ones skip to the decode.
                if (wx <= 0 || wy <= 0 || wx + 64 >= mapWidth || wy + 64 >= GroupIndex.mapHeight)
                {
                    int i = -4096;

                    while (i < 0)
                    {
                        if (data[pos++] != 0 || skip)
                        {
                            ++pos;
                        }

                        i++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    if (!skip)
                    {
                        continue;
                    }
                }

                // The same block row and column computation as loadOverlayTiles, written to the
                // same shared statics.
                FrameIds.blockY = -wy + GroupIndex.mapHeight - 1 >> 6;
                ArchiveHeader.blockX = wx >> 6;
                int x = 0;

                while (x < 64)
                {
                    int y = -64;

                    while (y < 0)
                    {
                        int id = data[pos++] & 0xff;

                        if (id != 0)
                        {
                            byte flags = data[pos++];
                            // Stored row mapHeight - wy - 65 - y, which counts down from mapHeight
                            // - wy - 1, the same order loadOverlayTiles uses.
                            ArchiveHeader.putTile(-1 - (y - GroupIndex.mapHeight) + (-wy - 64), flags, 4, (byte) 63, x + wx);

                            if (ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] == null || skip)
                            {
                                ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] = new FrameSizes();
                                ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].data = new byte[4096];
                            }

                            // Row within the block times 64 plus x, as in loadOverlayTiles; the
                            // flags byte reaches only putTile.
                            ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].data[(-(1 + y) << 6) + x] = (byte) id;
                        }

                        y++;

                        if (skip)
                        {
                            break;
                        }
                    }

                    x++;

                    if (skip)
                    {
                        break;
                    }
                }

                // Only blocks that received a nonzero cell exist to prepare.
                if (ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX] != null || skip)
                {
                    ArchiveHeader.underlayBlocks[FrameIds.blockY][ArchiveHeader.blockX].prepare(16497);
                }
            }
            while (!skip);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.M(").append(check).append(',').append(data != null ? "{...}" : "null")
                    .append(')').toString());
        }
    }

    // Converts lightness, saturation and hue to a packed 0xRRGGBB colour.
    private int hslToRgb(double l, double s, int check, double h)
    {
        boolean skip = mapview.skipChecks;
        double r;
        double g;
        double b;

        hsl:
        {
            try
            {
                // Grey is the default: r, g and b all start at l and stay there when s is 0.
                r = l;

                if (check != 3)
                {
                    allocateRegions((byte) 92, -128, 24);
                }

                g = l;
                b = l;

                // With saturation, q and p are the upper and lower channel levels: q is l * (1 +
                // s) below l 0.5 and l + s - l * s from 0.5 up, and p is 2l - q.
                if (s != 0.0)
                {
                    double q;

                    if (l < 0.5)
                    {
                        q = (s + 1.0) * l;

                        if (skip)
                        {
                            q = -(s * l) + (s + l);
                        }
                    }
                    else
                    {
                        q = -(s * l) + (s + l);
                    }

                    double p = 2.0 * l - q;
                    // Green uses the hue as given, blue uses the hue less one third, and red the
                    // hue plus one third, each brought back toward 0 to 1 by adding or subtracting
                    // 1.
                    double hg = h;

                    green:
                    {
                        // Each channel takes the same four steps on its hue t: below 1/6 it rises
                        // as p + (q - p) * 6t, below 1/2 it is q, below 2/3 it falls as p + (q -
                        // p) * (2/3 - t) * 6, and from 2/3 on it is p.
                        if (6.0 * hg < 1.0)
                        {
                            g = p + hg * ((-p + q) * 6.0);

                            if (!skip)
                            {
                                break green;
                            }
                        }

                        if (!(hg * 2.0 < 1.0))
                        {
                            if (!(3.0 * hg < 2.0))
                            {
                                g = p;

                                if (!skip)
                                {
                                    break green;
                                }
                            }

                            g = p + (q - p) * (0.6666666666666666 - hg) * 6.0;

                            if (skip)
                            {
                                g = q;
                            }
                        }
                        else
                        {
                            g = q;
                        }
                    }

                    double hb = h - 0.3333333333333333;

                    // Only a negative value is wrapped; h of exactly 1/3 gives 0 and stays 0.
                    if (hb < 0.0 || skip)
                    {
                        hb += 1.0;
                    }

                    double hr = 0.3333333333333333 + h;

                    blue:
                    {
                        if (!(1.0 > hb * 6.0))
                        {
                            if (1.0 > hb * 2.0)
                            {
                                b = q;

                                if (!skip)
                                {
                                    break blue;
                                }
                            }

                            if (!(2.0 > hb * 3.0))
                            {
                                b = p;

                                if (!skip)
                                {
                                    break blue;
                                }
                            }

                            b = p + 6.0 * ((-hb + 0.6666666666666666) * (-p + q));

                            if (skip)
                            {
                                b = p + (q - p) * 6.0 * hb;
                            }
                        }
                        else
                        {
                            b = p + (q - p) * 6.0 * hb;
                        }
                    }

                    // Only values above 1 are wrapped, so h of exactly 2/3 leaves hr at 1.0, which
                    // ends in the final p step.
                    if (1.0 < hr || skip)
                    {
                        hr -= 1.0;
                    }

                    if (6.0 * hr < 1.0)
                    {
                        r = hr * ((-p + q) * 6.0) + p;

                        if (!skip)
                        {
                            break hsl;
                        }
                    }

                    if (!(1.0 > 2.0 * hr))
                    {
                        if (!(3.0 * hr < 2.0))
                        {
                            r = p;

                            if (!skip)
                            {
                                break hsl;
                            }
                        }

                        r = p + (-hr + 0.6666666666666666) * (-p + q) * 6.0;

                        if (skip)
                        {
                            r = q;
                        }
                    }
                    else
                    {
                        r = q;
                    }
                }
            }
            catch (RuntimeException ex)
            {
                throw ExceptionWrapper.wrap(ex,
                        new StringBuffer().append("q.J(").append(l).append(',').append(s).append(',').append(check)
                        .append(',').append(h).append(')').toString());
            }
        }

        // Each channel is scaled by 256 and truncated, then packed as red << 16, green << 8 and
        // blue. Example: l 0.25, s 1.0, h 0.0 give q 0.5 and p 0, so red is q while green and blue
        // are p, and the result is 128 << 16, 0x800000.
        return (int) (256.0 * b) + ((int) (g * 256.0) << 8) + ((int) (r * 256.0) << 16);
    }

    /**
     * Paints cells startRow..endRow-1 by startCol..endCol-1 onto the canvas across startX..endX
     * and down startY..endY. Each cell gets its underlay colour and then its overlay colour, each
     * as a full rectangle or as one of fillTileShape's split shapes chosen by a flags byte. Any
     * check other than 4096 returns with nothing drawn.
     */
    final void drawTerrainBlocks(int endCol, int endY, int startX, int endX, int startCol, int check, int startRow,
                                 int startY, int endRow)
    {
        boolean skip = mapview.skipChecks;

        try
        {
            int rows = endRow - startRow;

            if (check != 4096)
            {
                return;
            }

            // 16.16 pixels per row across and per column down, as in collectTileBorders, but here
            // the spans are offset by startX and startY to give canvas positions.
            int xScale = (-startX + endX << 16) / rows;
            int cols = endCol - startCol;
            int yScale = (-startY + endY << 16) / cols;
            int x = 0;

            do
            {
                if (x >= rows)
                {
                    return;
                }

                int xStart = x * xScale >> 16;
                int xEnd   = xScale * (x + 1) >> 16;
                int xSpan  = xEnd - xStart;

                if (xSpan > 0)
                {
                    // check + 10113 is 14209 for the only check that gets this far, the value the
                    // other passes give markRow.
                    ByteReader.markRow(startRow + x, startCol, check + 10113);
                    int screenX    = xStart + startX;
                    int screenEndX = xEnd + startX;
                    int y = 0;

                    do
                    {
                        if (cols <= y)
                        {
                            break;
                        }

                        int yStart = y * yScale >> 16;
                        int yEnd   = (y + 1) * yScale >> 16;
                        int ySpan  = yEnd - yStart;

                        tile:
                        {
                            if (0 < ySpan || skip)
                            {
                                // For each cell the reads run underlay, overlay, underlay flags
                                // and, when there is an overlay, overlay flags; a cell with
                                // neither layer skips both flags reads.
                                int underlay = Shading.readUnderlay(false);
                                int screenY    = yStart + startY;
                                int screenEndY = yEnd + startY;
                                int overlay = MapOrigin.readOverlay((byte) -123);

                                // A cell with neither layer is filled with
                                // FrameSizes.fillColour(true) over its full span.
                                if (underlay == 0 && overlay == 0)
                                {
                                    PixelCanvas.fillRect(screenX, screenY, screenEndX - screenX, screenEndY - screenY,
                                                         FrameSizes.fillColour(true));

                                    if (!skip)
                                    {
                                        break tile;
                                    }
                                }

                                // Reached even when underlay is 0 and only the overlay is set, so
                                // such a cell is first painted with the value 0, in full or as a
                                // shape.
                                byte flags = FrameIndex.readUnderlayFlags(125);
                                // Bits 2 to 7 select the shape for fillTileShape and bits 0 and 1
                                // the rotation: flags 0x1D give shape 7 with rotation 1. Shape
                                // bits of 0 mean a plain rectangle.
                                int path = 0xfc & flags;

                                underlayShape:
                                {
                                    // A cell one pixel wide or tall is drawn as a plain rectangle
                                    // whatever its shape.
                                    if (path == 0 || xSpan <= 1 || ySpan <= 1)
                                    {
                                        PixelCanvas.fillRect(screenX, screenY, xSpan, ySpan, underlay);

                                        if (!skip)
                                        {
                                            break underlayShape;
                                        }
                                    }

                                    // The start index is screenY * canvas width + screenX.
                                    // minimapOnly true gives the part outside the underlay shape
                                    // fillColour, so the whole cell is painted.
                                    fillTileShape(screenX + PixelCanvas.width * screenY, flags & 3, underlay, ySpan, true,
                                                  PixelCanvas.pixels, check ^ 0xffffef93, path >> 2,
                                                  FrameSizes.fillColour(true), xSpan);
                                }

                                // Only positive overlay values are drawn.
                                if (0 < overlay)
                                {
                                    byte overlayFlags = Settings.readOverlayFlags(0);
                                    int overlayPath = 0xfc & overlayFlags;

                                    // A plain overlay fills the whole cell; fillTileShape is still
                                    // called after it, and with shape 0 it writes nothing.
                                    if (overlayPath == 0 || xSpan <= 1 || ySpan <= 1 || skip)
                                    {
                                        PixelCanvas.fillRect(screenX, screenY, xSpan, ySpan, overlay);
                                    }

                                    // minimapOnly is underlay == 0: over an underlay, the part
                                    // outside the overlay shape keeps the underlay pixels, and
                                    // with no underlay it takes fillColour.
                                    fillTileShape(screenY * PixelCanvas.width + screenX, 3 & overlayFlags, overlay, ySpan,
                                                  0 == underlay, PixelCanvas.pixels, check ^ 0xffffef85, overlayPath >> 2,
                                                  FrameSizes.fillColour(true), xSpan);
                                }
                            }
                        }

                        // Runs after each column, drawn or not.
                        ByteBuffer.release(true);
                        y++;
                    }
                    while (!skip);
                }

                x++;
            }
            while (!skip);
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex,
                    new StringBuffer().append("q.D(").append(endCol).append(',').append(endY).append(',').append(startX)
                    .append(',').append(endX).append(',').append(startCol).append(',').append(check).append(',')
                    .append(startRow).append(',').append(startY).append(',').append(endRow).append(')').toString());
        }
    }

    /**
     * All six marker and tile arrays hold 1500 entries, matching the caps that the append code
     * checks; tileFlags is sized at its declaration.
     */
    TileMap()
    {
        this.screenX = new int[1500];
        this.screenY = new int[1500];
        this.tileX = new int[1500];
        this.pendingCount = 0;
        this.spriteIds = new int[1500];
        this.tileY = new int[1500];
    }

    /**
     * Nulls the four encoded labels; with check 12035 it returns right after.
     */
    public static void releaseStatics(int check)
    {
        try
        {
            dungeonLabel = null;
            hairDresserLabel = null;
            clothesShopLabel = null;
            loadingLabel = null;

            if (check != 12035)
            {
                releaseStatics(85);
            }
        }
        catch (RuntimeException ex)
        {
            throw ExceptionWrapper.wrap(ex, new StringBuffer().append("q.O(").append(check).append(')').toString());
        }
    }
}
