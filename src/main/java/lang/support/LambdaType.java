/*
 * Empty marker interface over a result type R, which LambdaBase implements.
 */
package lang.support;

public interface LambdaType<R> {
}
