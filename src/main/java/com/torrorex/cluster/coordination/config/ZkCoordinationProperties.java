/*
 * Spring Boot binds the settings under the coordination.zk prefix into this mutable holder through
 * its setters, keeping the ZooKeeper connection string and an optional curator namespace.
 */
package com.torrorex.cluster.coordination.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * zookeeper 协调配置，前缀 coordination.zk
 * </p>
 *
 */
@ConfigurationProperties(prefix = "coordination.zk")
public class ZkCoordinationProperties {

    /**
     * zookeeper 连接地址，如 127.0.0.1:2181
     */
    private String address;

    /**
     * curator 命名空间，可不填
     */
    private String namespace;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Stays null when coordination.zk.namespace is not supplied.
     */
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
