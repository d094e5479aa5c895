/*
 * Runs work on new threads. Do starts one thread per task and returns a Promise settled with the
 * task's value or the Throwable it threw. Await blocks the caller until its task's thread ends,
 * then rethrows what the task threw.
 */
package com.selrivan.tracker.util;

import java.util.concurrent.Callable;

import crawlink.Promise;

public class ThreadUtil {
    public static Promise Do(Runnable task) {
        return Do(() -> {
            task.run();
            // A Runnable settles its promise with a null result.
            return null;
        });
    }

    public static Promise Do(Callable<?> task) {
        Promise promise = new Promise();
        new Thread(() -> {
            try {
                promise.settle(task.call(), null);
            } catch (Throwable error) {
                promise.settle(null, error);
            }
        }).start();
        return promise;
    }

    public static void Await(Runnable task) throws Throwable {
        // The one-element array lets the lambda hand its throwable to the waiting thread; join
        // makes that write visible once it returns.
        Throwable[] error = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                error[0] = throwable;
            }
        });
        thread.start();
        thread.join();
        if (error[0] != null) throw error[0];
    }
}
