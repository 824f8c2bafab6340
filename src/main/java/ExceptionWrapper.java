/**
 * The one exception the methods throw: the first cause, with the tag of every call it passed
 * through, the outermost first.
 */
final class ExceptionWrapper extends RuntimeException {
   /**
    * Tags separated by spaces, outermost call first; getMessage returns this string alone.
    */
   private String tags;

   private ExceptionWrapper(Throwable cause, String tag) {
      super(cause);
      this.tags = tag;
   }

   /**
    * Returns the exception to throw. A cause that is one already gets the tag put in front.
    */
   static ExceptionWrapper wrap(Throwable cause, String tag) {
      if(cause instanceof ExceptionWrapper) {
         ExceptionWrapper wrapper = (ExceptionWrapper)cause;
         // Each catch block on the way out puts its tag in front, so the outermost call's tag ends
         // up first and the original cause is never wrapped twice.
         wrapper.tags = tag + ' ' + wrapper.tags;
         return wrapper;
      }

      return new ExceptionWrapper(cause, tag);
   }

   public String getMessage() {
      return this.tags;
   }
}
