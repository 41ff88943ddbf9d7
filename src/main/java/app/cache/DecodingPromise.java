/*
 * Wraps another Task2 and decodes each value it delivers before success or settled listeners see
 * it. Cancellation, state queries, listener removal and error listeners go straight to the wrapped
 * promise. Decoding goes through the provider, which gets a Pair of the raw value and the decoder
 * and returns a Task2 carrying the decoded result. Each onSuccess or onSettled registration runs
 * its own decode, so two listeners mean two decode calls on the same raw value.
 */
package app.cache;

import android.util.Pair;

import app.promise.Task2;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;

public class DecodingPromise implements Task2 {

    /**
     * Never null after construction, since both constructors reject null.
     */
    final Task2 promise;
    final Decoder decoder;
    /**
     * Maps a (raw value, decoder) pair to a Task2 whose success value is the decoded result;
     * callers cast the returned object to Task2.
     */
    final Provider<Pair, Object> provider;


    public DecodingPromise(Task2 promise, Decoder decoder) {
        this(promise, decoder, null);
    }
    public DecodingPromise(Task2 promise, Decoder decoder, Provider provider) {
        if (promise == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");

        if (decoder == null)
            throw new IllegalArgumentException("Given decoder can't not be NULL");

        this.promise = promise;
        this.decoder = decoder;
        // The default provider uses the decoder carried in the pair, which onSuccess and onSettled
        // always fill with this.decoder.
        this.provider = provider != null ? provider : pair -> {
            try {
                Decoder pairDecoder = (Decoder) pair.second;
                Object value = pairDecoder.decode(pair.first);
                return ImmediatePromise.resolved(value);
            } catch (Exception e) {
                e.printStackTrace();
                return ImmediatePromise.failed(e);
            }
        };
    }

    @Override
    public boolean cancel() {
        return promise != null && promise.cancel();
    }

    @Override
    public boolean isSettled() {
        return promise != null && promise.isSettled();
    }

    @Override
    public boolean removeListener(TaskHost taskFinishedListener) {
        return promise != null && promise.removeListener(taskFinishedListener);
    }

    @Override
    public Task2 onCancel(final TaskHost cancellationListener) {
        promise.onCancel(cancellationListener);
        return this;
    }

    @Override
    public Task2 onSettled(final TaskHost taskFinishedListener) {
        promise.onSettled(new TaskHost() {

            @Override
            public void onPromise(Object result) {
                handleResult((TaskResult) result);
            }

            void handleResult(TaskResult result) {
                // A null listener is still registered on the wrapped promise but receives nothing
                // and triggers no decode.
                if (taskFinishedListener != null) {
                    Object value = result.getValue();
                    Pair pair = Pair.create(value, decoder);
                    Task2 st = (Task2) provider.get(pair);
                    // On a decode failure the finally listener still gets the original error and
                    // state, with no value.
                    st.onSuccess(r -> passResult(taskFinishedListener, result, r)).onError(err -> passResult(taskFinishedListener, result, null));
                }
            }

            private void passResult(TaskHost per, TaskResult result, Object r) {
                per.onPromise(new TaskResult(r, result.getError(), result.getState()));
            }
        });
        return this;
    }

    @Override
    public boolean isCancelled() {
        return promise != null && promise.isCancelled();
    }

    @Override
    public Task2 onSuccess(final TaskHost successListener) {
        if (promise != null)
            promise.onSuccess(new TaskHost() {
                @Override
                public void onPromise(Object val) {
                    if (successListener != null) {
                        Pair pair = Pair.create(val, decoder);
                        Task2 st = (Task2) provider.get(pair);
                        // If decoding fails, the success listener is never called, and the error
                        // reaches no listener of this wrapper.
                        st.onSuccess(r-> passValue(successListener, r)).onError(er -> handleError((Throwable) er));
                    }
                }

                private void passValue(TaskHost success, Object r) {
                    success.onPromise(r);
                }
                private void handleError(Throwable er) {
                    //ignore error
                }
            });
        return this;
    }

    @Override
    public Task2 onError(final TaskHost errorListener) {
        // Error listeners see the wrapped promise's raw error; nothing is decoded on this path.
        promise.onError(errorListener);
        return this;
    }
}
