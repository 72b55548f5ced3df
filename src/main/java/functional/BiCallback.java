/*
 * Declares a callback that computes a result of type R from two arguments.
 */
package functional;

import callbacks.ResultCallback;

public interface BiCallback<P1, P2, R> extends ResultCallback<R> {
    R apply(P1 arg, P2 arg2);
}
