/*
 * Checks Disposable.Swap, a slot holding one Disposable; here each Disposable comes from
 * fromFuture and cancels its CompletableFuture when disposed. The first test walks update, replace
 * and dispose in turn; the second races dispose against update over a thousand rounds.
 */
package com.velnetor.commons.basic.dispose;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DisposablesTest {
    @Test
    void swapDisposesPreviousOnUpdateOnlyAndLaterOnesAfterDispose() {
        CompletableFuture<?> a = new CompletableFuture<>();
        CompletableFuture<?> b = new CompletableFuture<>();
        CompletableFuture<?> c = new CompletableFuture<>();
        CompletableFuture<?> d = new CompletableFuture<>();
        Disposable.Swap swap = Disposables.swap();
        // update disposes the Disposable it displaces, so a is cancelled; replace below swaps c in
        // without disposing b.
        swap.update(Disposables.fromFuture(a));
        swap.update(Disposables.fromFuture(b));
        assertTrue(a.isCancelled());
        swap.replace(Disposables.fromFuture(c));
        assertFalse(b.isCancelled());
        assertFalse(swap.isDisposed());

        swap.dispose();
        assertTrue(c.isCancelled());
        assertTrue(swap.isDisposed());
        // Once the swap is disposed, anything later passed to update is disposed at once rather
        // than held.
        Disposable late = Disposables.fromFuture(d);
        swap.update(late);
        assertTrue(d.isCancelled());
        assertTrue(late.isDisposed());
    }

    @Test
    void disposeRacingAnUpdateDisposesBoth() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 1000; i++) {
            CompletableFuture<?> a = new CompletableFuture<>();
            CompletableFuture<?> b = new CompletableFuture<>();
            Disposable.Swap swap = Disposables.swap();
            swap.update(Disposables.fromFuture(a));
            // Handshake: the worker sets 1 and spins until the main thread moves it to 2, so
            // dispose and update start as close together as possible.
            AtomicInteger step = new AtomicInteger();
            Future<?> disposed = other.submit(() -> {
                step.set(1);
                while (step.get() != 2) {
                    Thread.onSpinWait();
                }
                swap.dispose();
            });
            while (!step.compareAndSet(1, 2)) {
                Thread.yield();
            }
            swap.update(Disposables.fromFuture(b));
            disposed.get();
            // Whichever side wins the race, neither future may be left uncancelled.
            assertTrue(a.isCancelled() && b.isCancelled());
        }
        other.shutdown();
    }
}
