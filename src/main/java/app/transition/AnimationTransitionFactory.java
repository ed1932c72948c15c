package app.transition;

/**
 * A factory class that produces a cached {@link AnimationTransition} for the first resource of a
 * load that is not from the memory cache, and no transition otherwise.
 *
 * @param <R> The type of the Object that is being animated.
 */
public class AnimationTransitionFactory<R> implements TransitionFactory<R> {
  private final AnimationTransition.AnimationFactory animationFactory;

  AnimationTransitionFactory(AnimationTransition.AnimationFactory animationFactory) {
    this.animationFactory = animationFactory;
  }

  private Transition<R> cachedTransition;

  @Override
  public Transition<R> getTransition(boolean isFromMemoryCache, boolean isFirstResource) {
    // Only the first resource of a load not from memory animates; all else gets the shared
    // NoTransition.
    if (isFromMemoryCache || !isFirstResource) {
      return NoTransition.getNoTransition();
    }

    // Created lazily and reused for every later call, with no locking.
    if (cachedTransition == null) {
      cachedTransition = new AnimationTransition<R>(animationFactory);
    }

    return cachedTransition;
  }
}
