package com.torrorex.cluster.coordination.annotation;

import com.torrorex.cluster.coordination.ConcurrentLockService;
import com.torrorex.cluster.coordination.config.ZkCoordinationAutoConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * 开启分布式协调能力
 * </p>
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({ZkCoordinationAutoConfiguration.class, ConcurrentLockService.class})
public @interface EnableCoordination {
}
