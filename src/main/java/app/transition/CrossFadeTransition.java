package app.transition;

import android.graphics.drawable.Drawable;

/**
 * A cross fade transition.
 *
 * @param <T> The type of the Drawable that is being animated.
 */
public class CrossFadeTransition<T extends Drawable> implements Transition<T>
{

  /**
   * DrawableTransitionFactory passes a delegate transition and its duration.
   */
  public CrossFadeTransition(Transition<T> transition, int duration)
  {
  }
}
