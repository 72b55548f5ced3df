package callbacks;

/**
 * A callback that produces a result of type R.
 */
public interface ResultCallback<R> {
}
