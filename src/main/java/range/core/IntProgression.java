/*
 * Arithmetic integer sequence from start towards endInclusive in fixed steps, iterated by
 * IntProgressionIterator. The constructor rejects a zero step and Integer.MIN_VALUE. It then
 * replaces endInclusive with the last value the steps actually reach, so the iterator can stop on
 * equality.
 */
package range.core;

import kotlin.collections.IntIterator;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/** An {@link Iterable} implementation that defines an arithmetic sequence of integers. */
public class IntProgression implements Iterable<Integer> {

  public static final Companion COMPANION = new Companion(null);
  private final int start;
  private final int endInclusive;
  private final int step;

  public IntProgression(int start, int endInclusive, int step) {
    if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
    if (step == Integer.MIN_VALUE)
      throw new IllegalArgumentException(
          "Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
    this.start = start;
    // Start 1, end 10 and step 4 store 9 as the last element, giving 1, 5, 9.
    this.endInclusive = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
    this.step = step;
  }

  public final int getStart() {
    return start;
  }

  public final int getEndInclusive() {
    return endInclusive;
  }

  @Override
  public IntIterator iterator() {
    // Each call returns a fresh iterator, so the progression can be walked many times.
    return new IntProgressionIterator(start, endInclusive, step);
  }

  public static final class Companion {
    private Companion() {}

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
