/*
 * Process-wide in-memory cache of checkout queue lists, keyed by a string. Synchronized methods
 * guard the map, and each stored list is a fresh ArrayList copy, so later changes to the caller's
 * list do not reach the cache.
 */
package com.drarodor.cloud2.activity.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 出院结算取号缓存（内存），按键保存队列列表的副本
 */
public class CheckOutHodler {

	private static CheckOutHodler instance;
	private final Map<String, ArrayList<CheckoutQueue>> cache = new HashMap<>();

	public static synchronized CheckOutHodler getInstance() {
		if (instance == null) {
			instance = new CheckOutHodler();
		}
		return instance;
	}

	public synchronized void cacheCheckoutInfo(String key, List<CheckoutQueue> queues) {
		// A second call with the same key replaces the earlier list.
		cache.put(key, new ArrayList<>(queues));
	}

	public synchronized ArrayList<CheckoutQueue> getCheckoutInfoFromCache(String key) {
		// Returns the stored list itself, not a copy, or null for a key never cached.
		return cache.get(key);
	}
}
