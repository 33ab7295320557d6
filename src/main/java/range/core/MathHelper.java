package range.core;

/**
 * Int max helper; on equal values a is returned.
 */
class MathHelper {

  /** Returns the greater of two values. */
  public static int max(int a, int b) {
    return a < b ? b : a;
  }
}
