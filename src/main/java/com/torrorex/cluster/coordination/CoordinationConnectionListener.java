/*
 * Receives Curator connection-state transitions for the client it is registered on, logs each at
 * debug level, and stores it in the CoordinationZkState singleton so other code can read the
 * latest state.
 */
package com.torrorex.cluster.coordination;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * zookeeper 连接状态监听器
 * </p>
 *
 */
public class CoordinationConnectionListener implements ConnectionStateListener {
    private final static Logger log = LoggerFactory.getLogger(CoordinationConnectionListener.class);

    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        log.debug(newState.toString());
        //记录最新的集群连接状态
        CoordinationZkState.getInstance().setState(newState);
    }
}
