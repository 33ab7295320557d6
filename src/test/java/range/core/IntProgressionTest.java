/*
 * Checks the int progression and range types: iteration order, the computed last element, empty
 * ranges, equality and hashing, toString, and refused steps.
 */
package range.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntProgressionTest {

    /**
     * Collects any Iterable into a list, so expected sequences can be compared with assertEquals.
     */
    private static List<Integer> list(Iterable<Integer> values) {
        List<Integer> out = new ArrayList<>();
        values.forEach(out::add);
        return out;
    }

    @Test
    public void iteratesARange() {
        assertEquals(Arrays.asList(2, 3, 4), list(new IntRange(2, 4)));
    }

    @Test
    public void stepsStopOnTheComputedLastElement() {
        // The last element is the largest one reached by steps from the start that is not past the
        // end: from 1 by 2, 6 is never hit, so the last is 5.
        IntProgression odd = new IntProgression(1, 6, 2);
        assertEquals(5, odd.getEndInclusive());
        assertEquals(Arrays.asList(1, 3, 5), list(odd));
        // Negative steps count down: from 5 by -3, the values 5, 2 and -1 are all at least -2, and
        // -4 would be past the end.
        assertEquals(Arrays.asList(5, 2, -1), list(new IntProgression(5, -2, -3)));
        assertEquals(Arrays.asList(), list(new IntRange(3, 1)));
        // An empty range's iterator throws at once instead of returning a value.
        assertThrows(NoSuchElementException.class, () -> new IntRange(3, 1).iterator().nextInt());
    }

    @Test
    public void emptyRangesAreEqualAndRangesPrintTheirBounds() {
        // Every empty range equals every other empty range, whatever its bounds, and all of them
        // share one hash code.
        assertEquals(new IntRange(5, 1), new IntRange(1, 0));
        assertEquals(new IntRange(5, 1).hashCode(), new IntRange(1, 0).hashCode());
        assertEquals(new IntRange(2, 4).hashCode(), new IntRange(2, 4).hashCode());
        assertNotEquals(new IntRange(2, 4), new IntRange(2, 5));
        assertEquals("2..4", new IntRange(2, 4).toString());
    }

    @Test
    public void zeroAndMinValueStepsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new IntProgression(0, 9, 0));
        // A step of Integer.MIN_VALUE is refused as well, besides zero; it has no positive
        // counterpart in int.
        assertThrows(IllegalArgumentException.class, () -> new IntProgression(0, 9, Integer.MIN_VALUE));
    }
}
