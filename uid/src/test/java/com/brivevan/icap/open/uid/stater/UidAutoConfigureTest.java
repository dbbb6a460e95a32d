/*
 * Exercises the generators and the auto-configuration: a plain snowflake bean built from uid.*
 * properties, uniqueness under four threads, rejection of an out-of-range worker id, a
 * user-defined bean being returned unchanged, and distinct ZooKeeper-assigned worker ids from an
 * embedded server started in the test.
 */
package com.brivevan.icap.open.uid.stater;

import com.brivevan.icap.open.uid.UidGenerator;
import com.brivevan.icap.open.uid.impl.SnowflakeUidGenerator;
import com.brivevan.icap.open.uid.impl.zk.ZooKeeperSnowflakeUidGenerator;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.junit.jupiter.api.Assertions.*;

class UidAutoConfigureTest {

    /**
     * Loads only UidAutoConfigure, so each test adds just the properties or beans it needs.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(UidAutoConfigure.class));

    /**
     * Reads the worker id back from bits 12 to 16, so worker 7 shifted left by 12 gives 7 again.
     */
    private static long workerOf(long uid) {
        return (uid >> 12) & 31;
    }

    /**
     * Sums the session ids in every expiry bucket, which gives the number of sessions the server
     * still tracks.
     */
    private static int openSessions(ZooKeeperServer server) {
        return server.getSessionExpiryMap().values().stream().mapToInt(Set::size).sum();
    }

    @Test
    void snowflakeFromPropertiesGivesUniqueIncreasingIds() {
        runner.withPropertyValues("uid.data-center-id=3", "uid.worker-id=7").run(context -> {
            UidGenerator generator = context.getBean(UidGenerator.class);
            assertEquals(SnowflakeUidGenerator.class, generator.getClass());
            long previous = 0;
            for (int i = 0; i < 10000; i++) {
                long uid = generator.getUID();
                // Ids from one thread must rise strictly, because the timestamp sits in the high
                // bits and the counter breaks ties within a millisecond.
                assertTrue(uid > previous);
                previous = uid;
            }
            assertEquals(3, (previous >> 17) & 31);
            assertEquals(7, workerOf(previous));
        });
    }

    @Test
    void idsFromSeveralThreadsStayUnique() throws Exception {
        UidGenerator generator = new SnowflakeUidGenerator(1, 1);
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int t = 0; t < 4; t++) {
            pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    ids.add(generator.getUID());
                }
            });
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        // Four threads each add 20000 ids, so a set of 80000 means no id was duplicated.
        assertEquals(80000, ids.size());
    }

    @Test
    void outOfRangeWorkerIsRefused() {
        // 32 is one past 31, the largest 5-bit value.
        assertThrows(IllegalArgumentException.class, () -> new SnowflakeUidGenerator(0, 32));
    }

    @Test
    void userBeanWins() {
        UidGenerator own = () -> 42L;
        runner.withBean(UidGenerator.class, () -> own)
                .run(context -> assertSame(own, context.getBean(UidGenerator.class)));
    }

    @Test
    void zooKeeperGivesDistinctWorkerIds() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the system pick a free port, which is read back below to build the connect
        // URL.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(server);
        String url = "127.0.0.1:" + factory.getLocalPort();
        try {
            runner.withPropertyValues("uid.zookeeper-path=/uid/test", "uid.zookeeper-url=" + url).run(context -> {
                UidGenerator first = context.getBean(UidGenerator.class);
                assertEquals(ZooKeeperSnowflakeUidGenerator.class, first.getClass());
                // A second registration under the same path gets the next sequence number, so its
                // worker id modulo 32 differs from the first one.
                ZooKeeperSnowflakeUidGenerator second = new ZooKeeperSnowflakeUidGenerator("/uid/test", url, 0, false);
                assertNotEquals(workerOf(first.getUID()), workerOf(second.getUID()));
                second.close();
            });
            // Counted after the context has closed, as the baseline for the failing call below.
            int sessions = openSessions(server);
            // The URL suffix acts as a chroot that the server does not have, so creating the path
            // fails. The generator must then close its own session, which leaves the count
            // unchanged.
            assertThrows(IllegalStateException.class, () -> new ZooKeeperSnowflakeUidGenerator("/uid/test", url + "/missing", 0, false));
            assertEquals(sessions, openSessions(server));
        } finally {
            factory.shutdown();
        }
    }
}
