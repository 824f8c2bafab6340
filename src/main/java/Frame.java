/**
 * One palette sprite: its pixels are palette indices, 0 transparent, placed at its offsets within
 * its full size.
 */
final class Frame {
   private final int xOffset;
   private final int yOffset;
   private final int width;
   private final int height;
   /**
    * Row-major, width * height entries, each an index into palette read as unsigned.
    */
   private final byte[] pixels;
   private final int[] palette;
   private final int fullWidth;
   private final int fullHeight;

   Frame(int xOffset, int yOffset, int width, int height, byte[] pixels, int[] palette, int fullWidth, int fullHeight) {
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.width = width;
      this.height = height;
      this.pixels = pixels;
      this.palette = palette;
      this.fullWidth = fullWidth;
      this.fullHeight = fullHeight;
   }

   /**
    * Draws the sprite at its offsets from x, y, inside PixelCanvas's clip.
    */
   final void drawAt(int x, int y) {
      try {
         for(int row = 0; row < this.height; ++row) {
            for(int col = 0; col < this.width; ++col) {
               // Clipping is left to PixelCanvas. A sprite with offsets 2, 2 drawn at 10, 10
               // starts at 12, 12.
               this.plot(x + this.xOffset + col, y + this.yOffset + row, this.pixels[row * this.width + col]);
            }
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Frame.drawAt(" + x + ',' + y + ')');
      }
   }

   /**
    * Draws the sprite's full size stretched over drawWidth x drawHeight pixels from x, y.
    */
   final void drawScaled(int x, int y, int drawWidth, int drawHeight) {
      try {
         for(int dy = 0; dy < drawHeight; ++dy) {
            // Maps each destination row back to a full-size row by integer scaling, then removes
            // the offset. For example, fullHeight 8 drawn 4 high sends dy 1 to full row 2, and
            // with yOffset 1 that is pixel row 1.
            int row = dy * this.fullHeight / drawHeight - this.yOffset;
            for(int dx = 0; dx < drawWidth; ++dx) {
               int col = dx * this.fullWidth / drawWidth - this.xOffset;
               // Destination pixels in the frame's empty margin, outside the stored pixels, are
               // skipped. A drawWidth or drawHeight of 0 draws nothing and never divides.
               if(row >= 0 && row < this.height && col >= 0 && col < this.width) {
                  this.plot(x + dx, y + dy, this.pixels[row * this.width + col]);
               }
            }
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Frame.drawScaled(" + x + ',' + y + ',' + drawWidth + ',' + drawHeight + ')');
      }
   }

   private void plot(int x, int y, byte index) {
      try {
         // Other bytes are masked to 0 to 255 before the palette lookup, so palette must cover the
         // largest index used.
         if(index != 0) {
            // a line of one pixel: PixelCanvas drops it outside the clip
            PixelCanvas.drawHorizontalLine(x, y, 1, this.palette[index & 255]);
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Frame.plot(" + x + ',' + y + ',' + index + ')');
      }
   }
}
