package com.mivetix.core.airedstone;

/**
 * The redstone engineer's logic analyzer. The manager only hands it out; nothing in the program
 * calls on it yet, so it holds no members.
 */
public class LogicAnalyzer {
}
