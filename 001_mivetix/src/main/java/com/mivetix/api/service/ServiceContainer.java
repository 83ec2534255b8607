package com.mivetix.api.service;

import java.util.Optional;

/**
 * Holds the running client's services, one per type.
 */
public interface ServiceContainer {

    <T> void register(Class<T> type, T service);

    <T> Optional<T> get(Class<T> type);

    /** Returns the service registered under type; throws IllegalStateException when there is none. */
    <T> T require(Class<T> type);
}
