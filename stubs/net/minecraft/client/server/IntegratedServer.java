// Stand-in for the host (Minecraft 1.20.1): the single-player game's integrated server, reduced to
// its thread, its world and its player.
package net.minecraft.client.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.logging.LogUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;

public class IntegratedServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final Level level = new Level(false);
    private final ServerPlayer player = new ServerPlayer(level, "Player");
    private volatile Thread serverThread;

    public Level level() { return level; }
    public ServerPlayer player() { return player; }

    /** Runs the task on the server thread: at once when already there, else after what is queued. */
    public CompletableFuture<Void> submit(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            run(task);
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            serverThread = Thread.currentThread();
            run(task);
        }, thread);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("Error executing task on Server", e);
        }
    }

    /** Waits until every task queued so far has run, as a server tick does. */
    public void waitForTasks() {
        try {
            submit(() -> {}).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
