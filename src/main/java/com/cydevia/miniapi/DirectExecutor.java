/*
 * Runs each task at once on the calling thread: the prompt's callbacks and fallback clicks.
 */
package com.cydevia.miniapi;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    // The number only tells the executor's uses apart; it does not change how tasks run.
    public DirectExecutor(int use) {
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
