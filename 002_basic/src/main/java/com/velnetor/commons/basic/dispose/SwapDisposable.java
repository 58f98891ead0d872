/*
 * Holds one current Disposable in an atomic reference; dispose swaps in the DISPOSED sentinel and
 * disposes what was held, update disposes the value it displaces while replace leaves it alive,
 * and once the held value reports disposed any incoming value is disposed at once.
 */
package com.velnetor.commons.basic.dispose;

import java.util.concurrent.atomic.AtomicReference;

class SwapDisposable extends AtomicReference<Disposable> implements Disposable.Swap {
    @Override
    public void dispose() {
        Disposable d = get();
        if (d != null && d != Disposables.DISPOSED) {
            // Only the thread whose CAS wins disposes d, so it is disposed once; a loser re-reads
            // and retries.
            if (compareAndSet(d, Disposables.DISPOSED)) {
                d.dispose();
            } else {
                dispose();
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return Disposables.isDisposed(get());
    }

    @Override
    public void update(Disposable d) {
        update0(d, true);
    }

    @Override
    public void replace(Disposable d) {
        update0(d, false);
    }

    private void update0(Disposable d, boolean disposePrev) {
        for (; ; ) {
            Disposable old = get();
            // Setting the same instance again is a no-op, so it is not disposed by update.
            if (old == d) {
                return;
            }
            // After disposal the slot stays closed: the new value is disposed instead of stored.
            if (old != null && old.isDisposed()) {
                if (old != Disposables.DISPOSED) {
                    compareAndSet(old, Disposables.DISPOSED);
                }
                if (d != null) {
                    d.dispose();
                }
                return;
            }
            if (compareAndSet(old, d)) {
                if (disposePrev && old != null) {
                    old.dispose();
                }
                return;
            }
        }
    }
}
