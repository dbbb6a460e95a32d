/*
 * Supplies a UidGenerator bean to Spring Boot applications when the UidGenerator class is on the
 * classpath and no other bean of that type exists. The choice of generator depends on the bound
 * UidProperties: a ZooKeeper-backed snowflake generator when ZooKeeper settings are present,
 * otherwise a plain snowflake generator built from fixed ids.
 */
package com.brivevan.icap.open.uid.stater;

import com.brivevan.icap.open.uid.UidGenerator;
import com.brivevan.icap.open.uid.impl.SnowflakeUidGenerator;
import com.brivevan.icap.open.uid.impl.zk.ZooKeeperSnowflakeUidGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(UidGenerator.class)
@EnableConfigurationProperties({UidProperties.class})
public class UidAutoConfigure {
    private Logger logger = LoggerFactory.getLogger(UidAutoConfigure.class);

    // Bound from configuration through the EnableConfigurationProperties registration above.
    @Autowired
    private UidProperties properties;

    @Bean
    @ConditionalOnMissingBean
    UidGenerator uidGenerator() {
        logger.info("Config for UID: zkPath: {}, zkUrl: {}, dataCenterId: {}, workerId: {}", properties.getZookeeperPath(), properties.getZookeeperUrl(), properties.getDataCenterId(), properties.getWorkerId());
        // Both values must be non-null; setting only one of them falls through to the plain
        // generator.
        if(properties.getZookeeperPath() != null && properties.getZookeeperUrl() != null) {
            logger.info("Use ZooKeeperSnowflakeUidGenerator for UidGenerator.");
            // The configured workerId is not passed on this branch.
            return new ZooKeeperSnowflakeUidGenerator(properties.getZookeeperPath(), properties.getZookeeperUrl(), properties.getDataCenterId(), false);
        } else {
            logger.info("Use SnowflakeUidGenerator for UidGenerator.");
            return new SnowflakeUidGenerator(properties.getDataCenterId(), properties.getWorkerId());
        }
    }
}
