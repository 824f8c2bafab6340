/**
 * Holds a single static long that the whole program shares.
 */
final class Timing {
   /**
    * Added to the system clock by GameStrings.currentTime, so the time it returns never goes back.
    */
   static long offset;
}
