/*
 * Builds 64-bit ids from the current millisecond, a data center id, a worker id and a
 * per-millisecond counter. getUID is synchronized, so the counter and the last timestamp stay
 * consistent when several threads call it.
 */
package com.brivevan.icap.open.uid.impl;

import com.brivevan.icap.open.uid.UidGenerator;

/**
 * 雪花算法ID生成器：41位毫秒时间（自2019-01-01起）+ 5位数据中心 + 5位工作机器 + 12位序列号，线程安全
 */
public class SnowflakeUidGenerator implements UidGenerator {

    private static final long EPOCH = 1546300800000L;
    private static final long MAX_ID = 31L;
    private static final long MAX_SEQUENCE = 4095L;

    private final long dataCenterId;
    private final long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeUidGenerator(long dataCenterId, long workerId) {
        if (dataCenterId < 0 || dataCenterId > MAX_ID || workerId < 0 || workerId > MAX_ID) {
            throw new IllegalArgumentException("dataCenterId和workerId须在0到" + MAX_ID + "之间");
        }
        this.dataCenterId = dataCenterId;
        this.workerId = workerId;
    }

    @Override
    public synchronized long getUID() {
        long timestamp = System.currentTimeMillis();
        // A clock that moved backwards could repeat ids already handed out, so the call fails
        // instead.
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("系统时钟回拨，拒绝生成ID，回拨毫秒数：" + (lastTimestamp - timestamp));
        }
        if (timestamp == lastTimestamp) {
            // Masking wraps the counter: 4095 + 1 = 4096 and 4096 & 4095 = 0, so this millisecond
            // is used up and the loop spins until the clock moves on.
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) {
                while ((timestamp = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Time sits above bit 22. For data center 3, worker 7 and sequence 5, the low 22 bits are
        // (3<<17)|(7<<12)|5 = 421893.
        return ((timestamp - EPOCH) << 22) | (dataCenterId << 17) | (workerId << 12) | sequence;
    }
}
