// Stand-in for Paper's Inventory used as a menu: a title and slots, each with a label and the action a click runs.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Inventory {
    public final String title;
    public final int size;
    public final Map<Integer, String> labels = new TreeMap<>();
    public final Map<Integer, Runnable> actions = new HashMap<>();
    public Inventory(int size, String title) { this.size = size; this.title = title; }
    /**
     * Runs a slot's action directly; Paper has no such method and reports clicks through
     * InventoryClickEvent.
     */
    public boolean click(int slot) { Runnable action = actions.get(slot); if (action != null) action.run(); return action != null; }
    @Override public String toString() { StringBuilder s = new StringBuilder(title); TreeSet<Integer> slots = new TreeSet<>(labels.keySet()); slots.addAll(actions.keySet()); for (int slot : slots) s.append("\n  ").append(slot).append(": ").append(labels.getOrDefault(slot, "")); return s.toString(); }
}
