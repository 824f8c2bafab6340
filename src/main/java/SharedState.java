/**
 * Holds one static Object, created once when the class loads.
 */
final class SharedState {
   static Object monitor = new Object();
}
