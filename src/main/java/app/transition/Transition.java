package app.transition;

/**
 * A transition shown when a resource is loaded.
 *
 * @param <R> the type of the resource.
 */
public interface Transition<R> {
}
