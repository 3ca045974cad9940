/*
 * Collects an HTTP response body into one byte array. onSubscribe asks upstream for everything at
 * once, and each onNext copies the buffers into the stream in arrival order. The future from
 * getBody completes with those bytes on onComplete, or fails on onError. After the cap fails the
 * future, later buffers are dropped and the completion signal has no effect. onSubscribe must run
 * before onNext, since the cap check cancels through the stored subscription.
 */
package pl.peldatro.levelbridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * Collects a response body and fails with an IOException, cancelling the subscription, instead of
 * reading past LIMIT bytes.
 */
public final class BoundedBody implements HttpResponse.BodySubscriber<byte[]> {
    /**
     * 1 << 20 is 1,048,576 bytes. A body of exactly that size still passes, because the check
     * fails only when the total would exceed it.
     */
    static final int LIMIT = 1 << 20;
    private final CompletableFuture<byte[]> body = new CompletableFuture<>();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Flow.Subscription subscription;

    @Override
    public CompletionStage<byte[]> getBody() {
        return body;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> items) {
        for (ByteBuffer item : items) {
            // Once the cap has failed the future, the remaining buffers in this batch and in later
            // batches are skipped.
            if (body.isDone()) return;
            // With 1,048,576 bytes already held, a 1-byte buffer gives 1,048,577, which is over
            // LIMIT, so the body fails.
            if (bytes.size() + item.remaining() > LIMIT) {
                subscription.cancel();
                body.completeExceptionally(new IOException("Response body over " + LIMIT + " bytes"));
                return;
            }
            byte[] chunk = new byte[item.remaining()];
            item.get(chunk);
            bytes.write(chunk, 0, chunk.length);
        }
    }

    @Override
    public void onError(Throwable error) {
        body.completeExceptionally(error);
    }

    @Override
    public void onComplete() {
        // After a cap failure this does nothing, because a CompletableFuture completes only once,
        // so the IOException stands.
        body.complete(bytes.toByteArray());
    }
}
