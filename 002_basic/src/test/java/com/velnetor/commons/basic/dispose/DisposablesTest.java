package com.velnetor.commons.basic.dispose;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DisposablesTest {
    @Test
    void swapDisposesPreviousOnUpdateOnlyAndLaterOnesAfterDispose() {
        CompletableFuture<?> a = new CompletableFuture<>();
        CompletableFuture<?> b = new CompletableFuture<>();
        CompletableFuture<?> c = new CompletableFuture<>();
        CompletableFuture<?> d = new CompletableFuture<>();
        Disposable.Swap swap = Disposables.swap();
        swap.update(Disposables.fromFuture(a));
        swap.update(Disposables.fromFuture(b));
        assertTrue(a.isCancelled());
        swap.replace(Disposables.fromFuture(c));
        assertFalse(b.isCancelled());
        assertFalse(swap.isDisposed());

        swap.dispose();
        assertTrue(c.isCancelled());
        assertTrue(swap.isDisposed());
        Disposable late = Disposables.fromFuture(d);
        swap.update(late);
        assertTrue(d.isCancelled());
        assertTrue(late.isDisposed());
    }
}
