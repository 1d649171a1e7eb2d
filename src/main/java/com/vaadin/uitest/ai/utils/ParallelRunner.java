package com.vaadin.uitest.ai.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * Runs a function for every item on a number of threads.
 */
public class ParallelRunner {

    /**
     * Waits for all items, then rethrows the first failure in item order, so the caller sees the
     * exception the function threw.
     */
    public <T, R> List<R> execute(List<T> items, Function<T, R> function, int parallel) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, parallel));
        try {
            List<Future<R>> futures = new ArrayList<>();
            for (T item : items) {
                futures.add(executor.submit(() -> function.apply(item)));
            }
            List<R> results = new ArrayList<>();
            Exception failure = null;
            for (Future<R> future : futures) {
                try {
                    results.add(future.get());
                } catch (ExecutionException e) {
                    if (failure == null) {
                        failure = e.getCause() instanceof Exception cause ? cause : e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
            return results;
        } finally {
            executor.shutdown();
        }
    }
}
