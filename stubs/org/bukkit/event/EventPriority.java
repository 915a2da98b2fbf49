// Stand-in for Paper's EventPriority: handlers run in this order, MONITOR last.
package org.bukkit.event;

/**
 * Paper also has LOWEST, LOW, HIGH and HIGHEST.
 */
public enum EventPriority { NORMAL, MONITOR }
