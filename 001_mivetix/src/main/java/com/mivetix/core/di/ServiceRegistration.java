package com.mivetix.core.di;

/**
 * One service: its id, the interface it is resolved by, the class built for it and how long an
 * instance lives.
 */
public record ServiceRegistration(String serviceId, Class<?> serviceInterface, Class<?> implementation,
                                  Lifetime lifetime) {

    public enum Lifetime { SINGLETON, LAZY_SINGLETON, SCOPED, TRANSIENT, FACTORY, POOLED }
}
