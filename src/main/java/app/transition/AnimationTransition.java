package app.transition;

/**
 * A Transition built from an {@link AnimationFactory}.
 *
 * @param <R> the type of resource that is being transcoded.
 */
public class AnimationTransition<R> implements Transition<R> {
  interface AnimationFactory{

  }

  /**
   * Package-private; AnimationTransitionFactory creates it and caches one instance.
   */
  AnimationTransition(AnimationFactory animationFactory) {
  }
}
