/*
 * Deserializes entries in parallel. The list is split into chunks of ROWS_PER_PARALLEL_LOADER,
 * each chunk is loaded on the shared pool, and the results go to the callback one chunk at a time
 * on the calling thread, in chunk order.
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

public class AsyncPartitionableLoader implements AsyncProcessHelper {

    /**
     * With no core threads and a SynchronousQueue, every task runs on an idle or newly created
     * thread; idle threads end after 115 seconds.
     */
    static final ExecutorService executor = new ThreadPoolExecutor(0, 160000,
            115L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    public static void process(final List<String> serializedEntries,
                               final RegEntryLoader loader,
                               final LoaderResultCallback result) {

        List<CompletableFuture<List<RegEntry>>> futures = new ArrayList<>();

        // For example, 2500 entries make three tasks of 1000, 1000 and 500 rows.
        Lists.partition(serializedEntries, ROWS_PER_PARALLEL_LOADER)
             .forEach(partitionedEntries -> futures.add(CompletableFuture.supplyAsync(() -> loader.loadRows(partitionedEntries), executor)));

        for (CompletableFuture<List<RegEntry>> future : futures) {
            List<RegEntry> futureResult = null;
            try {
                // Each wait has its own 110 second limit; a failed or timed-out chunk is logged
                // and cancelled, and its rows never reach the callback.
                futureResult = future.get(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (futureResult != null && result != null) {
                    result.result(futureResult);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                ConfiLogger.log("Something went wrong with entry loading and de-serialization", e);
                future.cancel(true);
            }
        }

        // join rethrows, unchecked, for any chunk that failed or was cancelled above.
        futures.forEach(CompletableFuture::join);
        ConfiLogger.log("All data loading threads have finished");
    }

    public interface RegEntryLoader {

        List<RegEntry> loadRows(final List<String> partition);
    }

    public interface LoaderResultCallback {

        void result(List<RegEntry> loadedEntries);
    }
}
