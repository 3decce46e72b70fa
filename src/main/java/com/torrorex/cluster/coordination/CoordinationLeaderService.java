package com.torrorex.cluster.coordination;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 协调主节点服务
 * </p>
 *
 */
@Service
public class CoordinationLeaderService {

}
