package com.mivetix.core.airedstone;

/**
 * The redstone engineer's knowledge base. The manager only hands it out; nothing in the program
 * calls on it yet, so it holds no members.
 */
public class KnowledgeManager {
}
