/**
 * Draws in software into one shared int array of packed 0xRRGGBB pixels, stored row by row with
 * width as the stride. bindPixels must run before any drawing: it sets the buffer, its size and a
 * clip rectangle covering it. Every drawing method then trims its work to clipMinX..clipMaxX and
 * clipMinY..clipMaxY, with minimums inclusive and maximums exclusive. The translucent variants mix
 * each channel as (alpha * source + (256 - alpha) * destination) >> 8. releasePixels drops the
 * buffer, after which drawing needs a new bindPixels.
 */
class PixelCanvas extends BaseCanvas {
   static int clipMinX;
   static int clipMinY;
   static int clipMaxX;
   static int clipMaxY;
   static int width;
   private static int height;
   /**
    * Packed 0xRRGGBB values; the pixel at (x, y) lives at x + y * width.
    */
   static int[] pixels;

   static {
      clipMinX = 0;
      clipMinY = 0;
      clipMaxX = 0;
      clipMaxY = 0;
   }

   /**
    * Clips the rectangle, then blends color over each covered pixel with weight alpha out of 256;
    * a rectangle clipped to zero or negative size leaves both loops empty.
    */
   static final void blendRect(int x, int y, int rectWidth, int rectHeight, int color, int alpha) {
      if(x < clipMinX) {
         rectWidth -= clipMinX - x;
         x = clipMinX;
      }

      if(y < clipMinY) {
         rectHeight -= clipMinY - y;
         y = clipMinY;
      }

      if(x + rectWidth > clipMaxX) {
         rectWidth = clipMaxX - x;
      }

      if(y + rectHeight > clipMaxY) {
         rectHeight = clipMaxY - y;
      }

      // Source channels are premultiplied once; alpha 64 with red 255 over red 0 gives (64 * 255 +
      // 192 * 0) >> 8 = 63.
      int inverseAlpha = 256 - alpha;
      int red = alpha * (color >> 16 & 255);
      int green = alpha * (color >> 8 & 255);
      int blue = alpha * (color & 255);
      // rowSkip moves offset from the end of one clipped row to the start of the next.
      int rowSkip = width - rectWidth;
      int offset = x + y * width;

      for(int row = 0; row < rectHeight; ++row) {
         for(int col = -rectWidth; col < 0; ++col) {
            int blended = (red + inverseAlpha * (pixels[offset] >> 16 & 255) >> 8 << 16) + (green + inverseAlpha * (pixels[offset] >> 8 & 255) >> 8 << 8) + (blue + inverseAlpha * (pixels[offset] & 255) >> 8);
            pixels[offset++] = blended;
         }

         offset += rowSkip;
      }

   }

   /**
    * Fills a solid disc row by row using integer error terms instead of square roots; radius 0
    * becomes one clipped pixel, and a negative radius uses its magnitude.
    */
   private static final void fillCircle(int centerX, int centerY, int radius, int color) {
      if(radius == 0) {
         setPixel(centerX, centerY, color);
      } else {
         if(radius < 0) {
            radius = -radius;
         }

         // top and bottom are clamped to the clip; bottom is exclusive, hence radius + 1.
         int top = centerY - radius;
         if(top < clipMinY) {
            top = clipMinY;
         }

         int bottom = centerY + radius + 1;
         if(bottom > clipMaxY) {
            bottom = clipMaxY;
         }

         int y = top;
         int radiusSq = radius * radius;
         int halfWidth = 0;
         int dy = centerY - top;
         int outerError = dy * dy;
         int innerError = outerError - dy;
         // Clamping centerY keeps the upper loop from passing bottom when the clip cuts the disc
         // above its centre.
         if(centerY > bottom) {
            centerY = bottom;
         }

         // upper half: the row widens until it reaches the circle edge
         while(y < centerY) {
            // halfWidth grows until both error terms exceed radius squared, so each row reaches
            // the circle's edge at that height.
            while(innerError <= radiusSq || outerError <= radiusSq) {
               outerError += halfWidth << 1;
               innerError += (halfWidth++ << 1) + 1;
            }

            // Upper rows cover left up to but not including right.
            int left = centerX - halfWidth + 1;
            if(left < clipMinX) {
               left = clipMinX;
            }

            int right = centerX + halfWidth;
            if(right > clipMaxX) {
               right = clipMaxX;
            }

            int offset = left + y * width;

            for(int x = left; x < right; ++x) {
               pixels[offset++] = color;
            }

            ++y;
            outerError -= (dy-- << 1) - 1;
            innerError -= dy << 1;
         }

         // The lower half reuses radius as its shrinking half width, starting from the full
         // radius.
         dy = y - centerY;
         outerError = dy * dy + radiusSq;
         int lowerError = outerError - radius;
         innerError = outerError - dy;

         // lower half: the row narrows as it moves away from the centre
         while(y < bottom) {
            // radius shrinks until one error term falls within radius squared.
            while(innerError > radiusSq && lowerError > radiusSq) {
               innerError -= (radius-- << 1) - 1;
               lowerError -= radius << 1;
            }

            int rowStart = centerX - radius;
            if(rowStart < clipMinX) {
               rowStart = clipMinX;
            }

            int rowEnd = centerX + radius;
            // Lower rows include rowEnd, so it is clamped to the last column inside the clip.
            if(rowEnd > clipMaxX - 1) {
               rowEnd = clipMaxX - 1;
            }

            int rowOffset = rowStart + y * width;

            for(int x = rowStart; x <= rowEnd; ++x) {
               pixels[rowOffset++] = color;
            }

            ++y;
            innerError += dy << 1;
            lowerError += (dy++ << 1) + 1;
         }

      }
   }

   /**
    * Alpha 0 draws nothing and alpha 256 uses the opaque fillCircle; other values run the same
    * two-pass scan but blend each pixel the way blendRect does.
    */
   static final void fillCircleAlpha(int centerX, int centerY, int radius, int color, int alpha) {
      if(alpha != 0) {
         if(alpha == 256) {
            fillCircle(centerX, centerY, radius, color);
         } else {
            if(radius < 0) {
               radius = -radius;
            }

            int inverseAlpha = 256 - alpha;
            int red = alpha * (color >> 16 & 255);
            int green = alpha * (color >> 8 & 255);
            int blue = alpha * (color & 255);
            int top = centerY - radius;
            if(top < clipMinY) {
               top = clipMinY;
            }

            int bottom = centerY + radius + 1;
            if(bottom > clipMaxY) {
               bottom = clipMaxY;
            }

            int y = top;
            int radiusSq = radius * radius;
            int halfWidth = 0;
            int dy = centerY - top;
            int outerError = dy * dy;
            int innerError = outerError - dy;
            if(centerY > bottom) {
               centerY = bottom;
            }

            while(y < centerY) {
               while(innerError <= radiusSq || outerError <= radiusSq) {
                  outerError += halfWidth << 1;
                  innerError += (halfWidth++ << 1) + 1;
               }

               int left = centerX - halfWidth + 1;
               if(left < clipMinX) {
                  left = clipMinX;
               }

               int right = centerX + halfWidth;
               if(right > clipMaxX) {
                  right = clipMaxX;
               }

               int offset = left + y * width;

               for(int x = left; x < right; ++x) {
                  int blended = (red + inverseAlpha * (pixels[offset] >> 16 & 255) >> 8 << 16) + (green + inverseAlpha * (pixels[offset] >> 8 & 255) >> 8 << 8) + (blue + inverseAlpha * (pixels[offset] & 255) >> 8);
                  pixels[offset++] = blended;
               }

               ++y;
               outerError -= (dy-- << 1) - 1;
               innerError -= dy << 1;
            }

            dy = -dy;
            outerError = dy * dy + radiusSq;
            int lowerError = outerError - radius;
            innerError = outerError - dy;

            while(y < bottom) {
               while(innerError > radiusSq && lowerError > radiusSq) {
                  innerError -= (radius-- << 1) - 1;
                  lowerError -= radius << 1;
               }

               int rowStart = centerX - radius;
               if(rowStart < clipMinX) {
                  rowStart = clipMinX;
               }

               int rowEnd = centerX + radius;
               if(rowEnd > clipMaxX - 1) {
                  rowEnd = clipMaxX - 1;
               }

               int rowOffset = rowStart + y * width;

               for(int x = rowStart; x <= rowEnd; ++x) {
                  int blended = (red + inverseAlpha * (pixels[rowOffset] >> 16 & 255) >> 8 << 16) + (green + inverseAlpha * (pixels[rowOffset] >> 8 & 255) >> 8 << 8) + (blue + inverseAlpha * (pixels[rowOffset] & 255) >> 8);
                  pixels[rowOffset++] = blended;
               }

               ++y;
               innerError += dy << 1;
               lowerError += (dy++ << 1) + 1;
            }

         }
      }
   }

   /**
    * Draws length pixels rightward from (x, y); a row outside the clip draws nothing, and a length
    * clipped to zero or below leaves the loop empty.
    */
   static final void drawHorizontalLine(int x, int y, int length, int color) {
      if(y >= clipMinY && y < clipMaxY) {
         if(x < clipMinX) {
            length -= clipMinX - x;
            x = clipMinX;
         }

         if(x + length > clipMaxX) {
            length = clipMaxX - x;
         }

         int offset = x + y * width;

         for(int i = 0; i < length; ++i) {
            pixels[offset + i] = color;
         }

      }
   }

   /**
    * Same clipping as blendRect, but overwrites each pixel with color.
    */
   static final void fillRect(int x, int y, int rectWidth, int rectHeight, int color) {
      if(x < clipMinX) {
         rectWidth -= clipMinX - x;
         x = clipMinX;
      }

      if(y < clipMinY) {
         rectHeight -= clipMinY - y;
         y = clipMinY;
      }

      if(x + rectWidth > clipMaxX) {
         rectWidth = clipMaxX - x;
      }

      if(y + rectHeight > clipMaxY) {
         rectHeight = clipMaxY - y;
      }

      int rowSkip = width - rectWidth;
      int offset = x + y * width;

      for(int row = -rectHeight; row < 0; ++row) {
         for(int col = -rectWidth; col < 0; ++col) {
            pixels[offset++] = color;
         }

         offset += rowSkip;
      }

   }

   /**
    * Drops the reference to the buffer; draw calls need a new bindPixels afterwards.
    */
   public static void releasePixels() {
      pixels = null;
   }

   /**
    * Outlines the rectangle with four lines: width 10 and height 4 at (0, 0) use rows 0 and 3 and
    * columns 0 and 9, and each corner is written by two lines.
    */
   static final void drawRect(int x, int y, int rectWidth, int rectHeight, int color) {
      drawHorizontalLine(x, y, rectWidth, color);
      drawHorizontalLine(x, y + rectHeight - 1, rectWidth, color);
      drawVerticalLine(x, y, rectHeight, color);
      drawVerticalLine(x + rectWidth - 1, y, rectHeight, color);
   }

   /**
    * Raises the lower bounds to 0 and lowers the upper bounds to width and height before storing
    * the clip.
    */
   private static final void setClipBounds(int minX, int minY, int maxX, int maxY) {
      if(minX < 0) {
         minX = 0;
      }

      if(minY < 0) {
         minY = 0;
      }

      if(maxX > width) {
         maxX = width;
      }

      if(maxY > height) {
         maxY = height;
      }

      clipMinX = minX;
      clipMinY = minY;
      clipMaxX = maxX;
      clipMaxY = maxY;
   }

   /**
    * Works like drawHorizontalLine but steps by width, so each pixel goes one row down.
    */
   static final void drawVerticalLine(int x, int y, int length, int color) {
      if(x >= clipMinX && x < clipMaxX) {
         if(y < clipMinY) {
            length -= clipMinY - y;
            y = clipMinY;
         }

         if(y + length > clipMaxY) {
            length = clipMaxY - y;
         }

         int offset = x + y * width;

         for(int i = 0; i < length; ++i) {
            pixels[offset + i * width] = color;
         }

      }
   }

   public PixelCanvas() {
   }

   /**
    * Zeroes all width * height pixels. For 20 pixels, the first loop clears indexes 0 to 15 in two
    * passes of eight, and the second loop clears 16 to 19.
    */
   static final void clearPixels() {
      int index = 0;
      int end;

      // cleared eight pixels per pass, then the remainder one by one
      for(end = width * height - 7; index < end; pixels[index++] = 0) {
         pixels[index++] = 0;
         pixels[index++] = 0;
         pixels[index++] = 0;
         pixels[index++] = 0;
         pixels[index++] = 0;
         pixels[index++] = 0;
         pixels[index++] = 0;
      }

      for(end += 7; index < end; pixels[index++] = 0) {
         ;
      }

   }

   /**
    * Writes the pixel only when it lies inside the clip; fillCircle uses it for a zero radius.
    */
   private static final void setPixel(int x, int y, int color) {
      if(x >= clipMinX && y >= clipMinY && x < clipMaxX && y < clipMaxY) {
         pixels[x + y * width] = color;
      }
   }

   /**
    * Binds a buffer of bufferWidth * bufferHeight pixels and resets the clip to the whole buffer,
    * replacing any earlier clip.
    */
   static final void bindPixels(int[] buffer, int bufferWidth, int bufferHeight) {
      pixels = buffer;
      width = bufferWidth;
      height = bufferHeight;
      setClipBounds(0, 0, bufferWidth, bufferHeight);
   }
}
