/*
 * Checks the null-check helpers: the messages and top stack frame of their NullPointerExceptions,
 * equal that treats two nulls as equal, and the toString of a lambda-style class.
 */
package lang.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class NullChecksTest {

    private static void named(Object x) {
        // The method and parameter named in the message come from this frame, the caller of
        // checkNotNullParam, and not from the helper itself.
        NullChecks.checkNotNullParam(x, "x");
    }

    @Test
    public void nullsAreReportedFromTheCallersFrame() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> named(null));
        assertEquals("Parameter specified as non-null is null: method "
                + "lang.support.NullChecksTest.named, parameter x", e.getMessage());
        // The helper's own frames are dropped from the stack trace, so the top frame is the method
        // that made the check.
        assertEquals("named", e.getStackTrace()[0].getMethodName());
        e = assertThrows(NullPointerException.class, () -> NullChecks.checkNotNullWithMessage(null, "x"));
        assertEquals("x must not be null", e.getMessage());
        // Here the top frame is the lambda passed to assertThrows, and its class is the test
        // class.
        assertEquals(NullChecksTest.class.getName(), e.getStackTrace()[0].getClassName());
    }

    @Test
    public void twoNullsAreEqual() {
        assertTrue(NullChecks.equal(null, null));
        assertFalse(NullChecks.equal(null, "a"));
        assertFalse(NullChecks.equal("a", null));
        assertTrue(NullChecks.equal("a", "a"));
    }

    /** A lambda class as the compiler makes them: a LambdaBase that is also a function type. */
    static class Length extends LambdaBase<Integer> implements Function1<String, Integer> {
        Length() {
            super(1);
        }

        @Override
        public Integer invoke(String s) {
            return s.length();
        }
    }

    @Test
    public void lambdaPrintsItsFunctionType() {
        assertEquals("Function1<java.lang.String, java.lang.Integer>", new Length().toString());
    }
}
