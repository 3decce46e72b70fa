/*
 * Hands out ZooKeeper-backed reentrant mutexes through the injected Curator client; callers
 * acquire and release each returned lock themselves.
 */
package com.torrorex.cluster.coordination;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ConcurrentLockService {

    private static final Logger log = LoggerFactory.getLogger(ConcurrentLockService.class);

    @Autowired
    @Qualifier("CoordinationCuratorFramework")
    private CuratorFramework client;

    /**
     * 获取可重入互斥锁
     */
    public InterProcessMutex getMutexLock(String lockPath) {
        // Each call builds a fresh instance, so reentrancy holds only per returned instance, while
        // every process using the same lockPath contends for one lock.
        return new InterProcessMutex(client, lockPath);
    }

}
