package app.resource;

/**
 * A cached resource; its size counts against the memory cache's limit.
 *
 * @param <Z> the type of the resource.
 */
public interface Resource<Z> {
    int getSize();
}
