/*
 * Polls a supplier on a single named thread at a fixed delay and replaces the MutableMapConfig
 * contents whenever the returned map differs. stop relies on start having run first, because the
 * scheduler is only created in start.
 */
package com.velnetor.commons.basic.config.spring;

import com.velnetor.commons.basic.concurrent.SimpleThreadFactory;
import com.velnetor.commons.basic.config.MutableMapConfig;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateConfigTask {
	private final MutableMapConfig config;
	private final Supplier<Map<String, String>> supplier;
	private final long mills;
	private ScheduledThreadPoolExecutor scheduler;

	public UpdateConfigTask(MutableMapConfig config, Supplier<Map<String, String>> supplier, Duration interval) {
		this.config = config;
		this.supplier = supplier;
		// One value serves as both the initial delay and the gap between polls, so the first check
		// comes one interval after start.
		this.mills = interval.toMillis();
	}

	@PostConstruct
	public void start() {
		this.scheduler = new ScheduledThreadPoolExecutor(1, new SimpleThreadFactory("UpdateConfigTask"));
		this.scheduler.scheduleWithFixedDelay(this::execute, mills, mills, TimeUnit.MILLISECONDS);
	}

	private void execute() {
		try {
			Map<String, String> map = supplier.get();
			// Map.equals compares contents, so an identical map causes no log and no setMap call.
			if (!map.equals(config.asMap())) {
				log.info("[config] changed from {} to {}", config.asMap(), map);
				config.setMap(map);
			}
		} catch (Throwable e) {
			log.error("[config] fail to get latest config from supplier", e);
		}
	}

	@PreDestroy
	public void stop() {
		// Interrupts a running poll and discards queued ones.
		this.scheduler.shutdownNow();
	}
}
