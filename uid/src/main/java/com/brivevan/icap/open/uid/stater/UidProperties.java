/*
 * Holds the settings bound from the uid.* properties, such as uid.data-center-id or
 * uid.zookeeper-url, through plain getters and setters.
 */
package com.brivevan.icap.open.uid.stater;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * UID配置，前缀uid
 */
@ConfigurationProperties("uid")
public class UidProperties {

    /**
     * Parent node under which the ZooKeeper worker nodes are created. In the test, setting it
     * together with zookeeperUrl yields the ZooKeeper-backed generator.
     */
    private String zookeeperPath;
    private String zookeeperUrl;
    /**
     * Stays 0 when not set. SnowflakeUidGenerator accepts only 0 to 31 for this value and for
     * workerId.
     */
    private long dataCenterId;
    private long workerId;

    public String getZookeeperPath() {
        return zookeeperPath;
    }

    public void setZookeeperPath(String zookeeperPath) {
        this.zookeeperPath = zookeeperPath;
    }

    public String getZookeeperUrl() {
        return zookeeperUrl;
    }

    public void setZookeeperUrl(String zookeeperUrl) {
        this.zookeeperUrl = zookeeperUrl;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public long getWorkerId() {
        return workerId;
    }

    public void setWorkerId(long workerId) {
        this.workerId = workerId;
    }
}
