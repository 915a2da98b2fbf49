// Stand-in for Paper's Chunk: the stand-in server keeps each world in one chunk.
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World world) { public Entity[] getEntities() { return world.entities.toArray(Entity[]::new); } }
