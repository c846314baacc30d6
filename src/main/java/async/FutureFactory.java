/*
 * Returns a new, incomplete raw CompletableFuture on each call to create().
 */
package async;

import java.util.concurrent.CompletableFuture;

/**
 * 构建异步任务对象
 */
public final class FutureFactory {
    public static CompletableFuture create() {
        return new CompletableFuture();
    }
}
