/*
 * Base for function objects that keeps their arity and renders them through the Kotlin reflection
 * factory.
 */
package lang.support;

import java.io.Serializable;

import kotlin.jvm.internal.FunctionBase;

public abstract class LambdaBase<R> implements LambdaType<R>, FunctionBase<R>, Serializable {

  private final int arity;

  public LambdaBase(int arity) {
    this.arity = arity;
  }

  @Override
  public int getArity() {
    return arity;
  }

  @Override
  public String toString() {
    String string = ReflectionHelper.renderLambda(this);
    // If rendering yields null, throws a NullPointerException instead of returning null from
    // toString.
    NullChecks.checkNotNullWithMessage(string, "Reflection.renderLambdaToString(this)");
    return string;
  }
}
