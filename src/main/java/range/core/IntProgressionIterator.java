/*
 * Yields start, start+step and so on until it has returned last, which IntProgression has already
 * set to a value the steps reach exactly.
 */
package range.core;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/** An iterator over a progression of values of type `Int`. */
public final class IntProgressionIterator extends IntIterator {
  private final int step;
  private final int last;
  private boolean hasRemaining;
  private int next;

  public IntProgressionIterator(int first, int last, int step) {
    this.step = step;
    this.last = last;
    // The progression is empty when the direction and bounds disagree, such as first 5 and last 3
    // with a positive step.
    this.hasRemaining = step > 0 ? first <= last : first >= last;
    // When empty, next is set to last, so the first nextInt throws NoSuchElementException.
    this.next = hasRemaining ? first : last;
  }

  @Override
  public int nextInt() {
    int value = next;
    if (value == last) {
      if (!hasRemaining) throw new NoSuchElementException();
      // last is returned once, and later calls throw.
      hasRemaining = false;
    } else {
      next += step;
    }
    return value;
  }

  @Override
  public boolean hasNext() {
    return hasRemaining;
  }
}
