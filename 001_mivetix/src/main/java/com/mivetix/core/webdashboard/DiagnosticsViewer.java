package com.mivetix.core.webdashboard;

/**
 * The dashboard's diagnostics view; the dashboard only holds it and hands it on.
 */
public class DiagnosticsViewer {
}
