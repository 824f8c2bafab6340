/**
 * Copies length bytes from src at srcPos to dst at dstPos through System.arraycopy, and rethrows
 * any failure wrapped with its arguments.
 */
final class ArrayUtil {
   static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
      try {
         System.arraycopy(src, srcPos, dst, dstPos, length);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "ArrayUtil.copy(" + (src != null?"{...}":"null") + ',' + srcPos + ',' + (dst != null?"{...}":"null") + ',' + dstPos + ',' + length + ')');
      }
   }
}
