/*
 * A labelled, coloured marker at a millisecond position on a timeline.
 */
package com.mivetix.modules.replay;

public record TimelineMarker(String id, String label, long positionMs, String color) {}
