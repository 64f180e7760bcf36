/*
 * Subtracts half of b, floored by the arithmetic shift, from a: (10, 7) gives 7.
 */
package unnamed;

public final class IntMath {

   public static final int halfDifference(int a, int b) {
      return a - (b >> 1);
   }
}
