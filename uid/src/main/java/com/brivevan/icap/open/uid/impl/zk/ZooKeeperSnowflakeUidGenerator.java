/*
 * Extends the snowflake generator by letting ZooKeeper choose the worker id. It connects, makes
 * sure each node of the given path exists, then creates a sequential child node and takes that
 * node's number modulo 32 as the worker id. The session stays open for the generator's life, so an
 * ephemeral node lasts until close is called or the session ends. If connecting or registering
 * fails, the session is closed and an IllegalStateException is thrown.
 */
package com.brivevan.icap.open.uid.impl.zk;

import com.brivevan.icap.open.uid.impl.SnowflakeUidGenerator;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * 由ZooKeeper分配工作机器ID的雪花算法ID生成器：
 * 在zkPath下创建顺序节点，工作机器ID为节点序号对32取模
 */
public class ZooKeeperSnowflakeUidGenerator extends SnowflakeUidGenerator {

    private static final int SESSION_TIMEOUT = 30000;

    private final ZooKeeper zooKeeper;

    /**
     * @param persistent 为true时创建持久节点，否则创建临时节点（随会话结束删除）
     */
    public ZooKeeperSnowflakeUidGenerator(String zkPath, String zkUrl, long dataCenterId, boolean persistent) {
        this(connect(zkUrl), zkPath, dataCenterId, persistent);
    }

    /**
     * Takes the connected client as a parameter because the super call must come first. This lets
     * one client both feed register and be kept for close.
     */
    private ZooKeeperSnowflakeUidGenerator(ZooKeeper zooKeeper, String zkPath, long dataCenterId, boolean persistent) {
        super(dataCenterId, register(zooKeeper, zkPath, persistent));
        this.zooKeeper = zooKeeper;
    }

    private static ZooKeeper connect(String zkUrl) {
        CountDownLatch connected = new CountDownLatch(1);
        try {
            ZooKeeper zooKeeper = new ZooKeeper(zkUrl, SESSION_TIMEOUT, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            // If no SyncConnected event arrives within the session timeout, the client is closed
            // before failing, so no half-open session is left behind.
            if (!connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                zooKeeper.close();
                throw new IllegalStateException("连接ZooKeeper超时：" + zkUrl);
            }
            return zooKeeper;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("连接ZooKeeper失败：" + zkUrl, e);
        }
    }

    private static long register(ZooKeeper zooKeeper, String zkPath, boolean persistent) {
        try {
            StringBuilder parent = new StringBuilder();
            // Each ancestor is created in turn as an empty persistent node, so /uid/test creates
            // /uid and then /uid/test. Empty parts from leading or doubled slashes are skipped,
            // and nodes that already exist are left as they are.
            for (String part : zkPath.split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                parent.append('/').append(part);
                try {
                    zooKeeper.create(parent.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException ignored) {
                    // 父节点已存在
                }
            }
            String node = zooKeeper.create(parent + "/worker-", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    persistent ? CreateMode.PERSISTENT_SEQUENTIAL : CreateMode.EPHEMERAL_SEQUENTIAL);
            // ZooKeeper appends a zero-padded counter to the name, so worker-0000000033 gives 33 %
            // 32 = 1.
            return Long.parseLong(node.substring(node.lastIndexOf('-') + 1)) % 32;
        } catch (KeeperException | InterruptedException e) {
            try {
                // 注册失败，关闭已建立的会话
                zooKeeper.close();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("在ZooKeeper注册工作机器失败：" + zkPath, e);
        }
    }

    /**
     * 关闭ZooKeeper会话，临时节点随之删除
     */
    public void close() throws InterruptedException {
        zooKeeper.close();
    }
}
