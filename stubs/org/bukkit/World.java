// Stand-in for Paper's World on the stand-in server: a name and the entities, players among them, that are in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public List<Player> getPlayers() { return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList(); }
}
