// Stand-in for Paper's Entity: an id, a type and a place in a world of the stand-in server, with persistent tags.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    public final String type;
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    public Entity(UUID id, String type, Location at) { this.id = id; this.type = type; location = at; at.world().entities.add(this); }
    public UUID getUniqueId() { return id; }
    /**
     * Returns the stored Location itself, unlike Paper, which returns a new copy on each call.
     */
    public Location getLocation() { return location; }
    public World getWorld() { return location.world(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void remove() { getWorld().entities.remove(this); }
}
