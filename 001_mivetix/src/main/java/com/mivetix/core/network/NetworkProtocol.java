package com.mivetix.core.network;

/**
 * The transport an endpoint speaks; its lower-case name is the scheme shown for the endpoint.
 */
public enum NetworkProtocol { TCP, UDP }
