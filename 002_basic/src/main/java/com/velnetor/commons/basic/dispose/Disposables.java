/*
 * Helpers for Disposable: a shared already-disposed marker, a factory for swap disposables, and an
 * adapter that disposes by cancelling a Future.
 */
package com.velnetor.commons.basic.dispose;

import java.util.Objects;
import java.util.concurrent.Future;

public final class Disposables {
    /**
     * 已释放的标记
     */
    public static final Disposable DISPOSED = new Disposable() {
        @Override
        public void dispose() {
        }

        @Override
        public boolean isDisposed() {
            return true;
        }
    };

    private Disposables() {
    }

    public static boolean isDisposed(Disposable d) {
        // Identity check only: a fromFuture disposable that is already cancelled still returns
        // false here.
        return d == DISPOSED;
    }

    public static Disposable.Swap swap() {
        return new SwapDisposable();
    }

    /**
     * 释放时取消 future, 但不中断正在执行的任务
     */
    public static Disposable fromFuture(Future<?> future) {
        Objects.requireNonNull(future);
        return new Disposable() {
            @Override
            public void dispose() {
                future.cancel(false);
            }

            @Override
            public boolean isDisposed() {
                // A future that completed normally reports false, since only cancellation counts
                // as disposed.
                return future.isCancelled();
            }
        };
    }
}
