/**
 * Keeps the bits of value that mask selects; for example, 300 with mask 255 gives 44.
 */
final class Util {
   static int wrap(int value, int mask) {
      try {
         return value & mask;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "Util.wrap(" + value + ',' + mask + ')');
      }
   }
}
