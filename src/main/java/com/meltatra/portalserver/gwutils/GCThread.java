package com.meltatra.portalserver.gwutils;

/**
 * The daemons' memory watcher: a SystemMonitorThread with its defaults
 * (every 30 seconds, collecting when free memory falls under 70% of what it
 * was at the start).
 */
public class GCThread extends SystemMonitorThread {
}
