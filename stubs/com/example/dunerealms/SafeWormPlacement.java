// Stand-in for DuneCore's worm placement: who may meet a worm (the stand-in server has survival players only), and where it surfaces.
package com.example.dunerealms;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SafeWormPlacement {
    private SafeWormPlacement() {}
    public static boolean eligible(Player player) { return player != null && player.isOnline() && !player.isDead() && player.getWorld().getName().equals("arrakis"); }
    /** A point 48 to 80 blocks from the player, in a direction and at a distance drawn from random. */
    public static Location find(Player player, Random random) {
        double angle = random.nextDouble() * 2 * Math.PI, distance = 48 + random.nextDouble() * 32; Location at = player.getLocation();
        return new Location(at.world(), at.x() + Math.cos(angle) * distance, at.y(), at.z() + Math.sin(angle) * distance);
    }
}
