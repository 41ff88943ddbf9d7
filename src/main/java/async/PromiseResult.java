package async;

import java.util.concurrent.Callable;

import app.promise.Task2;

/**
 * A promise handed out lazily: the source is asked for it only when it is read.
 */
public class PromiseResult<T> {
    final Callable<? extends Task2> source;

    PromiseResult(Callable<? extends Task2> source) {
        this.source = source;
    }

    public static <T> PromiseResult<T> from(Callable<? extends Task2> source) {
        return new PromiseResult<>(source);
    }
}
