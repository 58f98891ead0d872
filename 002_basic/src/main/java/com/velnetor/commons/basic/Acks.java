package com.velnetor.commons.basic;

import java.util.concurrent.Executor;

public final class Acks {
    private Acks() {
    }

    /**
     * 在 executor 中执行 task, 结束后 ack; 即使 task 抛出异常或 executor 拒绝执行, ack 也一定会被执行到
     */
    @SuppressWarnings("deprecation")
    public static void execute(Ack ack, Executor executor, Runnable task) {
        ack.safelyExecute(executor, task);
    }
}
