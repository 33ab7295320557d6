/*
 * Static null-check helpers. Each one throws a NullPointerException only when its value is null,
 * and every throw passes through trimStackTrace so the trace starts at the calling code. The
 * parameter variant builds its message from the caller's class and method, which it reads from the
 * current thread's stack.
 */
package lang.support;

import java.util.Arrays;

public class NullChecks {
  private NullChecks() {
  }

  public static boolean equal(Object a, Object b) {
    // Null-safe equality: two nulls are equal, a null never equals a non-null, and otherwise the
    // first argument's equals decides.
    return a == null ? b == null : a.equals(b);
  }

  public static void checkNotNull(Object value) {
    if (value == null) {
      throwNpe();
    }
  }

  public static void checkNotNullWithMessage(Object value, String message) {
    if (value == null) {
      // The message is the given text plus " must not be null", so "x" gives "x must not be null".
      throw asNullPointerException(new NullPointerException(message + " must not be null"));
    }
  }

  public static void checkNotNullParam(Object value, String param) {
    if (value == null) {
      throwParamNpe(param);
    }
  }

  private static String nonNullParameterMessage(String name) {
    // index 4 skips this helper chain and points at the caller of checkNotNullParam
    StackTraceElement stackElement = Thread.currentThread().getStackTrace()[4];
    return "Parameter specified as non-null is null: "
        + "method " + stackElement.getClassName() + "." + stackElement.getMethodName() + ", "
        + "parameter " + name;
  }

  private static <T extends Throwable> T asNullPointerException(T throwable) {
    return trimStackTrace(throwable, NullChecks.class.getName());
  }

  // drops every frame up to and including the last one from the given class
  static <T extends Throwable> T trimStackTrace(T throwable, String classNameToDrop) {
    StackTraceElement[] elements = throwable.getStackTrace();
    // If no frame matches, lastProlog stays -1, the copy starts at index 0 and the whole trace is
    // kept.
    int size = elements.length, lastProlog = -1;
    for (int i = 0; i < size; i++) {
      StackTraceElement element = elements[i];
      if (classNameToDrop.equals(element.getClassName())) {
        lastProlog = i;
      }
    }
    throwable.setStackTrace(Arrays.copyOfRange(elements, lastProlog + 1, size));
    return throwable;
  }

  public static String concatToString(String s, Object obj) {
    // A null obj is appended as the text "null".
    return s + obj;
  }

  public static void throwNpe() {
    throw asNullPointerException(new NullPointerException());
  }

  private static void throwParamNpe(String param) {
    throw asNullPointerException(new NullPointerException(nonNullParameterMessage(param)));
  }
}
