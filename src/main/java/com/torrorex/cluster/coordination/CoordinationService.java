package com.torrorex.cluster.coordination;

import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 协调服务
 * </p>
 *
 */
public class CoordinationService {

    private final static Logger log = LoggerFactory.getLogger(CoordinationService.class);

    /**
     * curator 客户端
     */
    private CuratorFramework client;

    /**
     * 监听协调
     */
    private CoordinationWatchService coordinationWatchService;

    /**
     * 构造方法
     *
     * @param client curator framework
     */
    public CoordinationService(CuratorFramework client) {
        // One watch service per client, so watches registered through this service share its cache
        // of local changes.
        this.client = client;
        coordinationWatchService = new CoordinationWatchService(client);
    }

    /**
     * 获取 curator 客户端
     *
     * @return CuratorFramework
     */
    public CuratorFramework getClient() {
        return client;
    }

    /**
     * 监听一个指定的协调名称
     *
     * @param pointName             协调名称，无需以 “/” 起始，路径前缀已包含 “/”
     * @param nodeChangedConsumer   节点变更回调
     * @return 是否注册监听成功
     */
    public boolean watch(String pointName, Consumer<CoordinationEvent> nodeChangedConsumer) {
        // Defaults to ignoring changes made by this process through change.
        return watch(pointName, nodeChangedConsumer, true);
    }

    /**
     * 监听一个指定的协调名称
     *
     * @param pointName             协调名称，无需以 “/” 起始，路径前缀已包含 “/”
     * @param nodeChangedConsumer   节点变更回调
     * @param ignoreLocalChange     本地变更是否忽略
     * @return 是否注册监听成功
     */
    public boolean watch(String pointName, Consumer<CoordinationEvent> nodeChangedConsumer, boolean ignoreLocalChange) {
        // Returns false when the same name is already watched or the node cache fails to start.
        return coordinationWatchService.watch(pointName, nodeChangedConsumer, ignoreLocalChange);
    }

    /**
     * 节点变更，同时触发变更事件
     *  @param pointName 协调名称，无需以 “/” 起始，路径前缀已包含 “/”
     * @param data      节点变更携带数据信息
     */
    public void change(String pointName, String data) {
        // Errors are logged, not thrown, so callers cannot tell whether the write happened.
        this.coordinationWatchService.change(pointName, data);
    }

}
