/**
 * The viewer's start.
 */
final class mapview {
   static boolean controlFlag;
   static boolean stopFlag;
   static boolean skipChecks;
   static int worldOffset;
}
