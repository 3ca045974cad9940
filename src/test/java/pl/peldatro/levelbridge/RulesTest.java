package pl.peldatro.levelbridge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void boundedBodyFailsAndCancelsPastItsCap() {
        AtomicBoolean cancelled = new AtomicBoolean();
        BoundedBody body = new BoundedBody();
        body.onSubscribe(new Flow.Subscription() {
            @Override public void request(long n) {}
            @Override public void cancel() { cancelled.set(true); }
        });
        body.onNext(List.of(ByteBuffer.allocate(BoundedBody.LIMIT)));
        body.onNext(List.of(ByteBuffer.allocate(1)));
        body.onComplete();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> body.getBody().toCompletableFuture().get());
        assertInstanceOf(IOException.class, failure.getCause());
        assertTrue(cancelled.get());
    }
}
