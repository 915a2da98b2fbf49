// Stand-in for DuneCore's menu library: opens inventories as menus on the stand-in server, where a click runs a slot's action.
package com.example.dunegui;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class NativeMenus {
    private NativeMenus() {}
    public record Choice(String label, String description, Runnable action) {}
    /** Opens model as the player's menu; a click on a slot runs its action only while allowed holds. */
    public static void inventory(JavaPlugin plugin, Player player, String title, Inventory model, Map<Integer, Runnable> actions, BooleanSupplier allowed) {
        actions.forEach((slot, action) -> model.actions.put(slot, () -> { if (allowed.getAsBoolean()) action.run(); })); player.openInventory(model);
    }
    public static boolean isCurrent(Player player, Inventory inventory) { return player.getOpenInventory() == inventory; }
    /** A new menu: one slot a choice, then the body in the last slot. */
    public static void show(JavaPlugin plugin, Player player, String title, String body, List<Choice> choices) {
        Inventory menu = plugin.getServer().createInventory(null, Math.min(54, (choices.size() / 9 + 1) * 9), title);
        for (int i = 0; i < choices.size() && i < menu.size - 1; i++) { menu.labels.put(i, choices.get(i).label() + " — " + choices.get(i).description()); menu.actions.put(i, choices.get(i).action()); }
        menu.labels.put(menu.size - 1, body.replace("\n", " / ")); player.openInventory(menu);
    }
}
