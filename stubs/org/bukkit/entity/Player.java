// Stand-in for Paper's Player: an offline-mode player of the stand-in server; what it is sent and the menu it opens are printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> permissions;
    public volatile boolean online = true, dead;
    private volatile Inventory open;
    public Player(Server server, String name, Location at, Set<String> permissions) { super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "player", at); this.server = server; this.name = name; this.permissions = permissions; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public boolean isDead() { return dead; }
    /**
     * Only names in the given set count, unlike Paper, which also grants operators and permission
     * defaults.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }
    /**
     * Shows only the top-level text and click value and throws for a non-text component, unlike
     * Paper, which sends the whole component.
     */
    public void sendMessage(Component message) { ClickEvent click = message.clickEvent(); sendMessage(((TextComponent) message).content() + (click == null ? "" : " [link: " + click.value() + "]")); }
    public void openInventory(Inventory menu) { open = menu; server.print("[menu " + name + "] " + menu); }
    public Inventory getOpenInventory() { return open; }
    public void closeInventory() { if (open != null) server.print("[menu " + name + "] closed " + open.title); open = null; }
}
