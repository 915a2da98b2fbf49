// Stand-in for DuneCore's worm API: spawns worm entities on the stand-in server, never more than two alive at once.
package com.example.dunerealms;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Encounter refuses when two or more worms are counted, logs the horizontal distance, and returns
 * a fresh random id.
 */
public final class WormBridge {
    private WormBridge() {}
    public static int count(JavaPlugin core) { return core.getServer().count("worm"); }
    public static UUID encounter(JavaPlugin core, Player player, Location at) {
        if (count(core) >= 2) throw new IllegalStateException("Two worms are alive");
        Entity worm = new Entity(UUID.randomUUID(), "worm", at);
        core.getLogger().info("Worm " + worm.getUniqueId() + " surfaced " + Math.round(Math.hypot(at.x() - player.getLocation().x(), at.z() - player.getLocation().z())) + " blocks from " + player.getName());
        return worm.getUniqueId();
    }
    public static void retire(JavaPlugin core, UUID id) { Entity worm = core.getServer().getEntity(id); if (worm != null && worm.type.equals("worm")) { worm.remove(); core.getLogger().info("Worm " + id + " retired"); } }
}
