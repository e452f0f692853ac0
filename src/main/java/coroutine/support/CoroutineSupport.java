package coroutine.support;

import coroutine.support.a_2;
import coroutine.support.b_2;

/**
 * Exposes the marker that a suspending call returns, instead of a value, when it suspends.
 */
public abstract class CoroutineSupport extends b_2 {

    public static Object getCOROUTINE_SUSPENDED() {
        return a_2.COROUTINE_SUSPENDED;
    }
}
