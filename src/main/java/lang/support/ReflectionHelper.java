package lang.support;

public class ReflectionHelper {
  private static final T3.f_2 reflectionFactory;

  static {
    T3.f_2 instance = null;
    // Uses the reflection factory implementation when it loads and casts; each listed failure
    // leaves instance null.
    try {
      Class<?> rfi = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
      instance = (T3.f_2) rfi.newInstance();
    } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException unused) {
      // falls back to the default factory below
    }
    reflectionFactory = instance != null ? instance : new T3.f_2();
  }

  private static final V3.a_2[] emptyClassArray = new V3.a_2[0];

  public static String renderLambda(LambdaBase<?> lambda) {
      return reflectionFactory.b(lambda);
  }
}
