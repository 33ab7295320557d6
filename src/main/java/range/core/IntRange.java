/*
 * Progression with step 1 and value equality: every empty range equals every other empty range and
 * hashes to -1, and other ranges compare and hash by start and end.
 */
package range.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** An {@link IntProgression} implementation that defines an integer range. */
public final class IntRange extends IntProgression {

  public static final Companion COMPANION = new Companion(null);
  /**
   * Start 1 and end 0 make this range empty, since 1 > 0.
   */
  private static final IntRange EMPTY = new IntRange(1, 0);

  public IntRange(int start, int endInclusive) {
    super(start, endInclusive, 1);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof IntRange) {
      // 1..0 and 5..2 are equal because both are empty.
      return isEmpty() && ((IntRange) other).isEmpty()
          || getStart() == ((IntRange) other).getStart()
              && getEndInclusive() == ((IntRange) other).getEndInclusive();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // 2..5 hashes to 2 * 31 + 5 = 67.
    return isEmpty() ? -1 : getStart() * 31 + getEndInclusive();
  }

  public boolean isEmpty() {
    return getStart() > getEndInclusive();
  }

  @Override
  public String toString() {
    // Empty ranges print their bounds as they are, for example "1..0".
    return getStart() + ".." + getEndInclusive();
  }

  public static final class Companion {
    private Companion() {}

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
