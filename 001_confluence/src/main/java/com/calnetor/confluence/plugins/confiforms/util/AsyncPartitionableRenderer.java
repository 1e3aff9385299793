/*
 * Renders rows in parallel. Entries are split into chunks of ROWS_PER_PARALLEL_RENDER, the given
 * renderer handles each chunk on a shared pool, and the rendered strings reach the callback chunk
 * by chunk, in chunk order, on the calling thread. Timing is logged per chunk and for the whole
 * call.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.google.common.collect.Lists;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPartitionableRenderer implements AsyncProcessHelper {

    public static final String TYPE = "parallel";
    public static final int MAX_THREADS_COUNT = 32000;

    /**
     * Threads are created on demand up to MAX_THREADS_COUNT, and idle ones end after 115 seconds;
     * with a SynchronousQueue and the default abort policy, a submission while all of them are
     * busy is rejected.
     */
    static final ExecutorService executor = new ThreadPoolExecutor(0, MAX_THREADS_COUNT,
            115L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    public static void render(final List<RegEntry> entries,
                              final RegEntryRenderer renderer,
                              final RenderResultCallback result) {

        long start = System.currentTimeMillis();
        List<CompletableFuture<List<String>>> futures = new ArrayList<>();

        // For example, 900 entries become chunks of 400, 400 and 100.
        Lists.partition(entries, ROWS_PER_PARALLEL_RENDER)
             .forEach(partitionedEntries -> futures.add(CompletableFuture.supplyAsync(() -> {
                 long renderStart = System.currentTimeMillis();
                 try {
                     return renderer.renderRows(partitionedEntries);
                 } finally {
                     // Logged in finally so the duration appears even when renderRows throws.
                     ConfiLogger.log("Rendering thread '" + Thread.currentThread().getName() + "' have finished in " + (System.currentTimeMillis() - renderStart) + " ms");
                 }
             }, executor)));

        for (CompletableFuture<List<String>> future : futures) {
            List<String> futureResult = null;
            try {
                futureResult = future.get(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (futureResult != null && result != null) {
                    result.result(futureResult);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // A failed or timed-out chunk is logged, cancelled and left out of the result; the
                // join below rethrows for it.
                ConfiLogger.log("Something went wrong with rendering", e);
                future.cancel(true);
            }
        }

        futures.forEach(CompletableFuture::join);
        ConfiLogger.log("All rendering threads have finished in " + (System.currentTimeMillis() - start) + " ms");
    }

}
