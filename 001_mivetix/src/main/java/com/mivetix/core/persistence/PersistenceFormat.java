package com.mivetix.core.persistence;

/**
 * The file format a data store is written in.
 */
public enum PersistenceFormat { JSON }
