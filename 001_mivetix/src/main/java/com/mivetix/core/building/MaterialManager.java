package com.mivetix.core.building;

/**
 * The building toolkit's material manager. The toolkit only hands it out; nothing in the program
 * calls on it yet, so it holds no members.
 */
public class MaterialManager {
}
