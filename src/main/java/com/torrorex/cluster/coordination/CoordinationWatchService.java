/*
 * Maps each coordination name to a ZooKeeper node under a fixed prefix, and lets callers watch
 * that node or write to it. watch starts a Curator NodeCache per path and keeps it in watchMaps
 * until remove closes it; the cache's listener turns each observed change into a CoordinationEvent
 * for the caller's consumer. change creates or updates the node and records the write's
 * modification zxid with the name in changeOpCache, which the listener checks so that writes made
 * through this instance can be skipped. watch and change lock the instance, and the listener takes
 * the same lock for its lookup.
 */
package com.torrorex.cluster.coordination;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 监听服务
 * </p>
 *
 */
public class CoordinationWatchService {

    private final static Logger log = LoggerFactory.getLogger(CoordinationWatchService.class);

    //节点路径前缀，实际路径为 /coordination-watch-实际名称
    private final static String COORDINATION_PATH_PREFIX = "/coordination-watch-";

    //zk 连接框架
    private CuratorFramework client;
    /**
     * 过滤自身节点变化：记录本地修改产生的事务号与协调名称，60 秒后过期
     **/
    private final Cache<Long, String> changeOpCache;
    //监听注册点
    private Map<String, NodeCache> watchMaps;


    /**
     * 构造方法
     *
     * @param client curator framework
     */
    public CoordinationWatchService(CuratorFramework client) {
        this.client = client;
        watchMaps = Maps.newConcurrentMap();
        // Entries expire 60 seconds after being written, so a local change whose notification
        // arrives later than that is no longer recognised and reaches the consumer.
        changeOpCache = CacheBuilder.
                newBuilder().initialCapacity(200).
                concurrencyLevel(5).expireAfterWrite(60, TimeUnit.SECONDS).
                build();
    }

    /**
     * 监听一个指定的协调名称
     *
     * @param pointName             协调名称
     * @param nodeChangedConsumer   节点变更回调
     * @return 是否注册监听成功
     */
    public boolean watch(String pointName, Consumer<CoordinationEvent> nodeChangedConsumer) {
        return watch(pointName, nodeChangedConsumer, true);
    }

    /**
     * 监听一个指定的协调名称，可按节点修改事务号忽略本地发起的变更
     *
     * @param pointName             协调名称
     * @param nodeChangedConsumer   节点变更回调
     * @param ignoreLocalChange     本地变更是否忽略
     * @return 是否注册监听成功
     */
    public synchronized boolean watch(String pointName, Consumer<CoordinationEvent> nodeChangedConsumer, boolean ignoreLocalChange) {
        // For example pointName "orders" gives "/coordination-watch-orders", resolved inside the
        // Curator namespace set on the client.
        String path = COORDINATION_PATH_PREFIX + pointName;
        // A second watch on the same name is rejected with false instead of replacing the running
        // cache and its listener.
        if (watchMaps.containsKey(path)) {
            log.warn(String.format("point name[%s] have already watch", path));
            return false;
        }
        try {
            // 节点不存在时也可注册监听，节点创建或数据变更后触发回调
            NodeCache cache = new NodeCache(client, path, false);
            try {
                // start(true) reads the node before returning; if that fails the cache is closed
                // here so it is not left running, and the outer catch returns false.
                cache.start(true);
            } catch (Exception e) {
                cache.close();
                throw e;
            }
            cache.getListenable().addListener(() -> {
                // When the cache holds no data, such as when the node is absent, the change is
                // logged and no event is sent.
                if (cache.getCurrentData() == null) {
                    log.error("node data is abnormal,can not get data,maybe node is not exists");
                    return;
                }
                if (ignoreLocalChange) {//开启忽略本地变化
                    Stat stat = cache.getCurrentData().getStat();
                    long modificationXid = stat.getMzxid();
                    String changeOpPointName;
                    // 等待进行中的本地变更记录其事务号后再判断
                    synchronized (this) {
                        changeOpPointName = changeOpCache.getIfPresent(modificationXid);
                    }
                    // Skips only when change recorded this zxid for this same name; e.g. after
                    // change stores 42→"orders", a notification with mzxid 42 is dropped, while
                    // one with 43 from another writer is delivered.
                    if (pointName.equals(changeOpPointName)) {
                        // 忽略此次变化
                        return;
                    }
                }
                CoordinationEvent event = new CoordinationEvent();
                event.setPointName(pointName);
                event.setData(cache.getCurrentData().getData());
                nodeChangedConsumer.accept(event);
                log.debug(String.format("node %s is change new data is [%s]", cache.getCurrentData().getPath(), new String(event.getData())));
            });
            watchMaps.put(path, cache);
            log.info(String.format("point name[%s] begin watch", path));
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 节点变更，同时触发变更事件
     *
     * @param pointName 协调名称
     * @param data      节点变更携带数据
     */
    public synchronized void change(String pointName, String data) {
        String path = COORDINATION_PATH_PREFIX + pointName;
        try {
            // Existence decides between create and setData; either way the write's own Stat
            // supplies the mzxid to record.
            Stat stat = client.checkExists().forPath(path);
            if (stat == null) {
                log.info("node is not exists,will create it");
                //创建时即写入数据，以创建产生的修改事务号为依据
                stat = new Stat();
                client.create().storingStatIn(stat).forPath(path, data.getBytes());
            } else {
                //以 setData 产生的修改事务号为依据
                stat = client.setData().forPath(path, data.getBytes());
            }
            long modificationXid = stat.getMzxid();
            log.debug(String.format("point name[%s] change with data [%s]", path, data));
            //放到缓存中，监听时据此忽略本地发起的变化
            changeOpCache.put(modificationXid, pointName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 不再监听此事件，对应 watch 方法
     *
     * @param pointName 协调名称
     * @return 是否成功
     */
    public boolean remove(String pointName) {
        String path = COORDINATION_PATH_PREFIX + pointName;
        // The map entry is dropped only after close succeeds, so a failed close keeps the name
        // counted as watched.
        if (watchMaps.containsKey(path)) {
            NodeCache cache = watchMaps.get(path);
            try {
                cache.close();
                watchMaps.remove(path);
                return true;
            } catch (IOException e) {
                log.error(String.format("point name[%s] have close watch error ", path) + e.getMessage(), e);
                return false;
            }
        } else {
            log.warn(String.format("point name[%s] have not watch", path));
            return false;
        }
    }
}
