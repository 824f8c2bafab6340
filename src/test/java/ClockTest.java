/*
 * Checks that GameStrings.currentTime never runs behind FrameSizes.lastTick or behind its own last
 * result, and that applyTime returns early for times of zero and below.
 */
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClockTest {
   @Test
   void currentTimeNeverGoesBackWhenTheClockDoes() {
      // Setting lastTick a minute ahead acts as if the system clock had gone back by that much.
      long later = System.currentTimeMillis() + 60000L;
      FrameSizes.lastTick = later;
      long first = GameStrings.currentTime(-50);
      assertTrue(first >= later);
      assertTrue(GameStrings.currentTime(-50) >= first);
   }

   @Test
   void applyTimeReturnsAtOnceForZeroAndBelow() {
      // a check of 0 throws once the time gets past the early return
      GameStrings.applyTime(0L, 0);
      GameStrings.applyTime(-5L, 0);
      assertThrows(RuntimeException.class, () -> GameStrings.applyTime(1L, 0));
   }
}
