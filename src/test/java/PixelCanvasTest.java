/*
 * Checks PixelCanvas drawing into a bound 4 x 4 buffer. JUnit makes a new instance for each test,
 * so each test starts from an all-zero buffer.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PixelCanvasTest {
   private final int[] pixels = new int[4 * 4];

   PixelCanvasTest() {
      PixelCanvas.bindPixels(pixels, 4, 4);
   }

   @Test
   void blendRectAtHalfAlphaOverBlackGivesHalfEachChannel() {
      PixelCanvas.blendRect(0, 0, 4, 4, 0xffffff, 128);
      for(int pixel : pixels) {
         // 255 * 128 / 256 = 127 per channel, blended over black.
         assertEquals(0x7f7f7f, pixel);
      }
   }

   @Test
   void rectanglesPartlyOutsideAreClippedToTheBuffer() {
      // Spans x -2 to 1 and y -1 to 0; clipping leaves only pixels 0 and 1 of row 0. The second
      // rectangle keeps only 3/3.
      PixelCanvas.fillRect(-2, -1, 4, 2, 5);
      PixelCanvas.fillRect(3, 3, 4, 4, 7);
      assertArrayEquals(new int[] {
            5, 5, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 7}, pixels);
   }

   @Test
   void fillCircleAlphaIsOpaqueAt256AndBlendedBelow() {
      PixelCanvas.fillCircleAlpha(1, 1, 1, 0xffffff, 256);
      assertEquals(0xffffff, pixels[1 * 4 + 1]);
      PixelCanvas.fillCircleAlpha(1, 1, 1, 0, 128);
      // Blending black over white at 128 gives 0x7f7f7f, the same value as blendRect.
      assertEquals(0x7f7f7f, pixels[1 * 4 + 1]);
      // The corner lies outside radius 1 and must stay 0.
      assertEquals(0, pixels[3 * 4 + 3]);
   }

   @Test
   void clearPixelsClearsASizeThatIsNotAMultipleOfEight() {
      // 20 pixels is two groups of 8 plus 4. The buffer is filled with 9 so that any pixel the
      // clear misses shows up.
      int[] odd = new int[5 * 4];
      java.util.Arrays.fill(odd, 9);
      PixelCanvas.bindPixels(odd, 5, 4);
      PixelCanvas.clearPixels();
      assertArrayEquals(new int[20], odd);
   }
}
