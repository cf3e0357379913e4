package javax.discovery;

/**
 * The resolver that raised a service event.
 */
public interface Resolver {
}
