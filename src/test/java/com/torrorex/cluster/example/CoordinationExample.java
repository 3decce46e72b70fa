/*
 * Example runner in which the first non-option argument names a point and the rest are values to
 * set on it. It watches the point, prints the connection state, then for each value takes a
 * ZooKeeper mutex, changes the point, holds the lock a second and releases it. Instances started
 * against the same address therefore apply their changes one at a time.
 */
package com.torrorex.cluster.example;

import com.torrorex.cluster.coordination.ConcurrentLockService;
import com.torrorex.cluster.coordination.CoordinationService;
import com.torrorex.cluster.coordination.CoordinationZkState;
import com.torrorex.cluster.coordination.annotation.EnableCoordination;

import java.util.List;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * <p>
 * 示例应用：监听一个协调名称，并在分布式锁内依次变更它
 * </p>
 * 参数：{@code --coordination.zk.address=127.0.0.1:2181 <pointName> <value>...}
 *
 */
@SpringBootApplication
@EnableCoordination
public class CoordinationExample implements ApplicationRunner {

    @Autowired
    private CoordinationService coordinationService;

    @Autowired
    private ConcurrentLockService concurrentLockService;

    public static void main(String[] args) {
        // The context is closed once run returns, so the process ends after the final wait.
        SpringApplication.run(CoordinationExample.class, args).close();
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        List<String> words = args.getNonOptionArgs();
        if (words.isEmpty()) {
            System.out.println("usage: CoordinationExample --coordination.zk.address=<host:port> <pointName> <value>...");
            return;
        }
        String pointName = words.get(0);
        // 默认忽略本实例自身的变更，只打印其他实例的变更
        coordinationService.watch(pointName,
                event -> System.out.println("received " + event.getPointName() + " = " + new String(event.getData())));
        System.out.println("connection state: " + CoordinationZkState.getInstance().getState());
        InterProcessMutex lock = concurrentLockService.getMutexLock("/coordination-example-lock");
        // With only a point name given, subList(1, 1) is empty and the instance just watches and
        // waits.
        for (String value : words.subList(1, words.size())) {
            // acquire has no timeout and blocks until any other instance releases the lock.
            lock.acquire();
            try {
                coordinationService.change(pointName, value);
                System.out.println("changed " + pointName + " = " + value);
                // Sleeping while holding the lock keeps other instances waiting at least one
                // second between changes.
                Thread.sleep(1000);
            } finally {
                lock.release();
            }
        }
        // 等待其他实例的变更
        Thread.sleep(5000);
    }
}
