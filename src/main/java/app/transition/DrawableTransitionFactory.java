package app.transition;

import android.graphics.drawable.Drawable;

/**
 * A factory class that produces cached cross fade transitions, and no transition for memory cache
 * loads.
 *
 * @param <T> The type of Drawable that will be shown.
 */
public class DrawableTransitionFactory<T extends Drawable> implements TransitionFactory<T> {


  private final AnimationTransitionFactory<T> transitionFactory;
  private final int duration;

  /**
   * The default of 300 is passed on as the duration of both the animation and each cross fade.
   */
  public DrawableTransitionFactory() {
    this(300);
  }

  public DrawableTransitionFactory(int durationMillis) {
    this(new AnimationTransitionFactory<T>(new DefaultAnimationFactory(durationMillis)),
        durationMillis);
  }

  DrawableTransitionFactory(AnimationTransitionFactory<T> transitionFactory, int duration) {
    this.transitionFactory = transitionFactory;
    this.duration = duration;
  }

  private CrossFadeTransition<T> crossFadeCache;

  /**
   * Built on first request and reused afterwards, with no locking, so later first-resource loads
   * share one instance.
   */
  private Transition<T> getCrossFadeCache() {
    if (crossFadeCache == null) {
      Transition<T> cache = transitionFactory.getTransition(false /*isFromMemory*/,
          true /*isFirstResource*/);
      crossFadeCache = new CrossFadeTransition<>(cache, duration);
    }
    return crossFadeCache;
  }

  private CrossFadeTransition<T> plainCache;

  private Transition<T> getPlainCache() {
    // The wrapped transition here is always the NoTransition, because AnimationTransitionFactory
    // returns it whenever isFirstResource is false.
    if (plainCache == null) {
      Transition<T> cache = transitionFactory.getTransition(false /*isFromMemory*/,
          false /*isFirstResource*/);
      plainCache = new CrossFadeTransition<>(cache, duration);
    }
    return plainCache;
  }

  @Override
  public Transition<T> getTransition(boolean isFromMemoryCache, boolean isFirstResource) {
    // Memory cache loads never animate, whatever isFirstResource is.
    if (isFromMemoryCache) {
      return NoTransition.getNoTransition();
    }
    return isFirstResource ? getCrossFadeCache() : getPlainCache();
  }

  private static class DefaultAnimationFactory implements AnimationTransition.AnimationFactory {
    DefaultAnimationFactory(int durationMillis) {
    }
  }
}
