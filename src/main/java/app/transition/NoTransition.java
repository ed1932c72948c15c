/*
 * Supplies one shared no-animation Transition and one shared factory that always returns it; both
 * are cast to whatever type the caller asks for.
 */
package app.transition;

/**
 * A Transition that performs no animation.
 *
 * @param <R> the type of resource that is being transcoded.
 */
public class NoTransition<R> implements Transition<R>
{
  private static final NoTransition<?> noTransition = new NoTransition<Object>();
  private static final TransitionFactory<?> noTransitionFactory =
      new Factory<Object>();

  @SuppressWarnings("unchecked")
  public static <R> Transition<R> getNoTransition()
  {
    return (Transition<R>) noTransition;
  }

  @SuppressWarnings("unchecked")
  public static <R> TransitionFactory<R> getNoTransitionFactory()
  {
    return (TransitionFactory<R>) noTransitionFactory;
  }

  public static class Factory<R> implements TransitionFactory<R>
  {

    @SuppressWarnings("unchecked")
    @Override
    public Transition<R> getTransition(boolean isFromMemoryCache, boolean isFirstResource)
    {
      // Every Factory, not only the shared one, returns the same static instance.
      return (Transition<R>) noTransition;
    }
  }
}
