/*
 * At class load, picks once the factory that renders lambdas for LambdaBase.toString: the full
 * Kotlin reflection implementation if it can be loaded and instantiated, else the default factory.
 */
package lang.support;

import kotlin.jvm.internal.ReflectionFactory;

public class ReflectionHelper {
  private static final ReflectionFactory reflectionFactory;

  static {
    ReflectionFactory instance = null;
    try {
      Class<?> rfi = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
      instance = (ReflectionFactory) rfi.newInstance();
    } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException unused) {
      // falls back to the default factory below
    }
    // instance is still null after any caught failure, for example ClassNotFoundException when
    // kotlin-reflect is not on the classpath.
    reflectionFactory = instance != null ? instance : new ReflectionFactory();
  }

  public static String renderLambda(LambdaBase<?> lambda) {
      return reflectionFactory.renderLambdaToString(lambda);
  }
}
