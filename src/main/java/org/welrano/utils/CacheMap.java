package org.welrano.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Map for caches that are shared by every plug-in instance, whichever thread uses them.
 */
public class CacheMap<K, V> extends ConcurrentHashMap<K, V> {
}
