package com.mivetix.core.resourcepackstudio;

/**
 * The studio's asset browser. The studio only hands it out; nothing in the program calls on it
 * yet, so it holds no members.
 */
public class AssetBrowser {
}
