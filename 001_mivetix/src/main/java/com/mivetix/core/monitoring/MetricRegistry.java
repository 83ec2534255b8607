/*
 * Keeps metric descriptors keyed by metric id; the first registration for an id wins, and later
 * ones are logged and ignored. Lookups return null for unknown ids, and namespace queries filter
 * the full set.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricRegistry {

    private static final Logger log = LoggerFactory.getLogger(MetricRegistry.class);

    private final Map<String, MetricDescriptor> metrics = new ConcurrentHashMap<>();

    public void register(MetricDescriptor descriptor) {
        if (metrics.containsKey(descriptor.metricId())) {
            log.warn("Duplicate metric registration: {}", descriptor.metricId());
            return;
        }
        metrics.put(descriptor.metricId(), descriptor);
    }

    public MetricDescriptor get(String metricId) {
        return metrics.get(metricId);
    }

    public Collection<MetricDescriptor> getAll() {
        // Returns the map's live values view, so later registrations and removals show through it.
        return metrics.values();
    }

    public Collection<MetricDescriptor> getByNamespace(String namespace) {
        // Unlike getAll, this returns an immutable snapshot list.
        return metrics.values().stream().filter(m -> m.namespace().equals(namespace)).toList();
    }

    public int count() {
        return metrics.size();
    }

    public void unregister(String metricId) {
        metrics.remove(metricId);
        log.debug("Metric unregistered: {}", metricId);
    }

    public void clear() {
        metrics.clear();
    }
}
