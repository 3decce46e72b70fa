/*
 * Carries one change notification from CoordinationWatchService to a watch callback: the point
 * name as passed to watch, without the path prefix, and the node's raw bytes.
 */
package com.torrorex.cluster.coordination;

/**
 * <p>
 * 协调事件
 * </p>
 *
 */
public class CoordinationEvent {

    //watch 的名称，也是注册的名称
    private String pointName;
    //变更事件携带的数据
    private byte[] data;

    public String getPointName() {
        return pointName;
    }

    public byte[] getData() {
        return data;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
