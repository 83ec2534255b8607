/*
 * Filters history entries with criteria that combine a severity set, a category set and a source
 * module. Every field must match, and an empty set or a null module lets any value through. The
 * engine also holds one global criteria object, starting as accept-all.
 */
package com.mivetix.core.notification;

import java.util.List;
import java.util.Set;

/**
 * Selects history entries by severity, category and source module.
 */
public class NotificationFilterEngine {

    /** An empty set or a null module accepts every value of that field. */
    public record FilterCriteria(Set<NotificationEventBus.Severity> severities,
                                 Set<NotificationEventBus.Category> categories, String sourceModule) {
        /**
         * The sets are copied, so later changes by the caller do not affect the filter. A null set
         * becomes empty, meaning accept all, and a null element throws.
         */
        public FilterCriteria {
            severities = severities != null ? Set.copyOf(severities) : Set.of();
            categories = categories != null ? Set.copyOf(categories) : Set.of();
        }

        /**
         * Example: severities {HIGH}, no categories and module "Chat" match an event with HIGH,
         * PLUGIN and "chat", because the module is compared ignoring case.
         */
        boolean matches(NotificationEventBus.NotificationEvent event) {
            return (severities.isEmpty() || severities.contains(event.severity()))
                    && (categories.isEmpty() || categories.contains(event.category()))
                    && (sourceModule == null || sourceModule.equalsIgnoreCase(event.sourceModule()));
        }
    }

    /**
     * volatile makes a criteria object set by setGlobalFilter visible to other threads without
     * locking.
     */
    private volatile FilterCriteria globalFilter = new FilterCriteria(Set.of(), Set.of(), null);

    public List<NotificationHistory.HistoryEntry> applyFilter(List<NotificationHistory.HistoryEntry> entries,
                                                             FilterCriteria criteria) {
        return entries.stream().filter(e -> criteria.matches(e.event())).toList();
    }

    public FilterCriteria getGlobalFilter() {
        return globalFilter;
    }

    public void setGlobalFilter(FilterCriteria criteria) {
        this.globalFilter = criteria;
    }
}
