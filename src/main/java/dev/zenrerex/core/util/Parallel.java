/*
 * Runs a per-row body over an index range and returns only once every row is done. The work runs
 * on a dedicated pool of low-priority daemon threads. Ranges under 64 rows run inline on the
 * caller. A call made from inside that pool parallelises there directly. Any other caller submits
 * the whole stream to the pool, blocks on it, and gets the body's unchecked exceptions rethrown
 * unchanged.
 */
package dev.zenrerex.core.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.stream.IntStream;

/**
 * 按行并行的简单辅助类。使用独立的守护线程池执行 {@link IntStream} 并行任务；
 * 若已在该线程池内调用，则直接在当前线程池中并行执行。
 */
public final class Parallel {
    /**
     * The pool keeps two processors free but has at least 2 workers: 8 processors give 6 workers,
     * and 3 or fewer give 2.
     */
    private static final ForkJoinPool POOL = new ForkJoinPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() - 2),
            p -> {
                ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
                t.setName("ZenreRex-Pixels-" + t.getPoolIndex());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }, null, false);

    private Parallel() {
    }

    /** 对 [0, rows) 中的每一行运行 {@code body}，同步完成。行数少于 64 时顺序执行。 */
    public static void rows(int rows, java.util.function.IntConsumer body) {
        if (rows < 64) {
            for (int i = 0; i < rows; i++) body.accept(i);
            return;
        }
        // A parallel stream started on a ForkJoinPool worker runs in that worker's pool, so a
        // nested call runs here instead of blocking a pool thread on get().
        if (Thread.currentThread() instanceof ForkJoinWorkerThread w && w.getPool() == POOL) {
            IntStream.range(0, rows).parallel().forEach(body);
            return;
        }
        try {
            POOL.submit(() -> IntStream.range(0, rows).parallel().forEach(body)).get();
        } catch (InterruptedException e) {
            // On interrupt the method returns without waiting, so some rows may not have run; the
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            // The body's own exception comes back wrapped, so it is unwrapped; only checked causes
            // get a new RuntimeException wrapper.
            Throwable c = e.getCause();
            if (c instanceof RuntimeException re) throw re;
            if (c instanceof Error er) throw er;
            throw new RuntimeException(c);
        }
    }
}
