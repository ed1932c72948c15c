package app.transition;

/**
 * Gives the transition for a load.
 *
 * @param <R> the type of the resource.
 */
public interface TransitionFactory<R> {
    Transition<R> getTransition(boolean isFromMemoryCache, boolean isFirstResource);
}
