/*
 * Holds the most recent Curator connection state in a lazily created process-wide singleton,
 * written by the connection listener and readable from any thread.
 */
package com.torrorex.cluster.coordination;

import org.apache.curator.framework.state.ConnectionState;

/**
 * <p>
 * zookeeper 集群状态
 * </p>
 *
 */
public class CoordinationZkState {
    /**
     * 单例实例
     */
    private static volatile CoordinationZkState instance;

    public static CoordinationZkState getInstance() {
        // Double-checked locking: the volatile field makes a thread that sees a non-null instance
        // also see it fully constructed.
        if (instance == null) {
            synchronized (CoordinationZkState.class) {
                if (instance == null) {
                    instance = new CoordinationZkState();
                }
            }
        }
        return instance;
    }

    /**
     * 集群连接状态
     **/
    private volatile ConnectionState state;

    /**
     * 单例
     */
    private CoordinationZkState() {
    }

    /**
     * Null until the first connection-state event is recorded.
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * 根据最近一次的观察的结果设置状态
     *
     * @param state 观察到的状态
     */
    public void setState(ConnectionState state) {
        this.state = state;
    }


}
