// Stand-in for the Confluence host API: named locks (one node, so plain ReentrantLocks).
package com.atlassian.beehive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClusterLockService {
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    public Lock getLockForName(String name) {
        return locks.computeIfAbsent(name, n -> new ReentrantLock());
    }
}
