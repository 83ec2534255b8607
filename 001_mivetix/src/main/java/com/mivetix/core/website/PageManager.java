package com.mivetix.core.website;

/**
 * The site's page store; the website manager only holds it.
 */
public class PageManager {
}
