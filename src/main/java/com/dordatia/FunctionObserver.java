/*
 * Adapts a Kotlin one-argument function into a LiveData Observer, so each value delivered to
 * onChanged is passed straight to that function. Equality and hash code follow the wrapped
 * function, so two wrappers around the same function compare equal.
 */
package com.dordatia;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionObserver<T> implements Observer<T>, FunctionAdapter {
    public final Function1<? super T, Unit> function;

    public FunctionObserver(Function1<? super T, Unit> function1) {
        Intrinsics.checkNotNullParameter(function1, "function");
        this.function = function1;
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(T value) {
        this.function.invoke(value);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only an object that is both an Observer and a FunctionAdapter can match; any other
        // object, including null, yields false.
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}
