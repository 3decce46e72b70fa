/*
 * Builds and starts the Curator client from ZkCoordinationProperties and exposes it, plus a
 * CoordinationService bound to it, as Spring beans.
 */
package com.torrorex.cluster.coordination.config;

import com.torrorex.cluster.coordination.CoordinationConnectionListener;
import com.torrorex.cluster.coordination.CoordinationService;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * zookeeper 自动装配
 * </p>
 *
 */
@Configuration
@EnableConfigurationProperties(ZkCoordinationProperties.class)
public class ZkCoordinationAutoConfiguration {

    @Autowired
    private ZkCoordinationProperties properties;

    /**
     * Retries failed operations up to 3 times with exponential backoff starting at 1000 ms;
     * session and connection timeouts are both 5000 ms, and the namespace prefixes every path the
     * client uses.
     */
    @Bean("CoordinationCuratorFramework")
    public CuratorFramework curatorFramework(){
        //重试机制
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        //创建客户端
        CuratorFramework client = CuratorFrameworkFactory.builder()
                .connectString(properties.getAddress())
                .sessionTimeoutMs(5000).connectionTimeoutMs(5000)
                .retryPolicy(retryPolicy)
                .namespace(properties.getNamespace()).build();
        // The listener is added before start so the first CONNECTED transition is already recorded
        // in CoordinationZkState.
        client.getConnectionStateListenable().addListener(new CoordinationConnectionListener());
        //开始连接
        client.start();
        return client;
    }

    @Bean
    public CoordinationService coordinationService(@Autowired @Qualifier("CoordinationCuratorFramework") CuratorFramework client){
        return new CoordinationService(client);
    }

}
