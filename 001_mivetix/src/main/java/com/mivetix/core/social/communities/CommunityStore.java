package com.mivetix.core.social.communities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps communities by id, in memory. get returns null for an unknown id.
 */
public class CommunityStore {

    private final Map<String, Community> communities = new ConcurrentHashMap<>();

    public void add(Community community) {
        communities.put(community.id(), community);
    }

    public Community get(String id) {
        return communities.get(id);
    }

    public void remove(String id) {
        communities.remove(id);
    }
}
