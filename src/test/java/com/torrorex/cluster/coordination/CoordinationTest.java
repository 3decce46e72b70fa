/*
 * These tests run every case against one in-process ZooKeeper TestingServer that is shared by the
 * whole class and started once. Before each test a fresh Spring context is started through
 * @EnableCoordination, pointed at that server with namespace "test", and the curator bean is
 * fetched by name; the context is closed after the test. A second context started the same way
 * plays a remote instance, so change events can be checked between two instances. Other cases
 * check watch removal, mutex exclusion, and connection state as the server stops and restarts.
 */
package com.torrorex.cluster.coordination;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrorex.cluster.coordination.annotation.EnableCoordination;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 协调能力测试：每个用例通过 @EnableCoordination 启动上下文，连接进程内的 zookeeper
 * </p>
 *
 */
class CoordinationTest {

    @Configuration
    @EnableCoordination
    static class Application {
    }

    /**
     * Static and shared by all tests; connectionStateFollowsServer stops and restarts it, so later
     * tests depend on the restart bringing it back.
     */
    private static TestingServer server;

    private ConfigurableApplicationContext context;

    private CuratorFramework client;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void startContext() {
        context = start();
        client = context.getBean("CoordinationCuratorFramework", CuratorFramework.class);
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    /**
     * Address and namespace are passed as command-line properties, so each call yields an
     * independent context on the same server and namespace, which lets one test act as two
     * instances.
     */
    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(Application.class).run(
                "--coordination.zk.address=" + server.getConnectString(), "--coordination.zk.namespace=test");
    }

    /**
     * Re-checks the condition every 50 ms and fails the test once 20 s have passed with it still
     * false; for example, a condition that turns true after 120 ms passes on the third or fourth
     * check.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * poll returns null after 20 s without an event, and the assertion turns that into a clear
     * failure instead of a later NullPointerException.
     */
    private static CoordinationEvent next(BlockingQueue<CoordinationEvent> events) throws InterruptedException {
        CoordinationEvent event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull(event, "no event");
        return event;
    }

    @Test
    void enableStartsClientAndKeepsConnectionState() throws Exception {
        assertNotNull(context.getBean(CoordinationService.class));
        assertEquals(CuratorFrameworkState.STARTED, client.getState());
        // Connection state is awaited rather than asserted at once, since it may reach CONNECTED
        // only after the context has started.
        await(() -> CoordinationZkState.getInstance().getState() == ConnectionState.CONNECTED);
    }

    @Test
    void changeReachesWatchersButOwnChangeOnlyWhenAsked() throws Exception {
        CoordinationService watcher = context.getBean(CoordinationService.class);
        BlockingQueue<CoordinationEvent> events = new LinkedBlockingQueue<>();
        BlockingQueue<CoordinationEvent> echoes = new LinkedBlockingQueue<>();
        try (ConfigurableApplicationContext other = start()) {
            CoordinationService remote = other.getBean(CoordinationService.class);
            remote.change("point", "created");
            // The first watch on a name returns true and a second one on the same name returns
            // false, so echoes never receives "point" events.
            assertTrue(watcher.watch("point", events::add));
            assertFalse(watcher.watch("point", echoes::add));
            // Passing false as the third argument makes this instance receive its own changes, as
            // the "echo" check below shows.
            assertTrue(watcher.watch("echo", echoes::add, false));

            remote.change("point", "first");
            CoordinationEvent event = next(events);
            assertEquals("point", event.getPointName());
            assertArrayEquals("first".getBytes(), event.getData());
            // Reading without a namespace shows the value stored at
            // /test/coordination-watch-point: the "test" namespace prefixes the path and the node
            // name is coordination-watch- plus the point name.
            assertArrayEquals("first".getBytes(),
                    client.usingNamespace(null).getData().forPath("/test/coordination-watch-point"));

            // The two-argument watch skips this instance's own change; because the queue is FIFO,
            // the next event on events being "second" proves that "own" never arrived.
            watcher.change("point", "own");
            watcher.change("echo", "own");
            assertArrayEquals("own".getBytes(), next(echoes).getData());
            remote.change("point", "second");
            assertArrayEquals("second".getBytes(), next(events).getData());

            BlockingQueue<CoordinationEvent> created = new LinkedBlockingQueue<>();
            assertTrue(watcher.watch("created", created::add));
            watcher.change("created", "own");
            // The client works under the "test" namespace, and version 0 means the node was
            // written only once, by this change creating it, even though the watch was registered
            // before it existed.
            assertEquals(0, client.checkExists().forPath("/coordination-watch-created").getVersion());
            remote.change("created", "remote");
            // The remote change still reaches a watch registered before the node existed.
            assertArrayEquals("remote".getBytes(), next(created).getData());
        }
    }

    @Test
    void removeStopsWatch() throws Exception {
        // Built directly on the shared client rather than taken from the context, and watched with
        // false so that its own changes are delivered.
        CoordinationWatchService watchService = new CoordinationWatchService(client);
        BlockingQueue<CoordinationEvent> removed = new LinkedBlockingQueue<>();
        BlockingQueue<CoordinationEvent> kept = new LinkedBlockingQueue<>();
        watchService.watch("removed", removed::add, false);
        watchService.watch("kept", kept::add, false);
        // remove reports true only for a name that is currently watched, so a second removal
        // returns false.
        assertTrue(watchService.remove("removed"));
        assertFalse(watchService.remove("removed"));
        watchService.change("removed", "after");
        watchService.change("kept", "after");
        assertArrayEquals("after".getBytes(), next(kept).getData());
        // Checked only after the "kept" event has arrived, which gives the earlier change to
        // "removed" time to show up had that watch survived.
        assertTrue(removed.isEmpty());
    }

    @Test
    void mutexIsHeldByOneAtATime() throws Exception {
        ConcurrentLockService lockService = context.getBean(ConcurrentLockService.class);
        // Two separate InterProcessMutex instances on one path; reentrancy is per instance, so
        // even on the same thread the second cannot acquire while the first holds the lock.
        InterProcessMutex first = lockService.getMutexLock("/lock");
        InterProcessMutex second = lockService.getMutexLock("/lock");
        first.acquire();
        assertFalse(second.acquire(200, TimeUnit.MILLISECONDS));
        first.release();
        assertTrue(second.acquire(5, TimeUnit.SECONDS));
        second.release();
    }

    @Test
    void connectionStateFollowsServer() throws Exception {
        CoordinationZkState state = CoordinationZkState.getInstance();
        await(() -> state.getState() == ConnectionState.CONNECTED);
        // After the server stops, the state leaves CONNECTED; after restart Curator reports
        // RECONNECTED, not CONNECTED, and the restart also keeps the server usable for later
        // tests.
        server.stop();
        await(() -> state.getState() != ConnectionState.CONNECTED);
        server.restart();
        await(() -> state.getState() == ConnectionState.RECONNECTED);
    }
}
