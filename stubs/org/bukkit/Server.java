// Stand-in for the Paper server, the host program, and not Paper itself: worlds, players, entities, plug-ins loaded from
// plugin.yml, a 20 tick a second scheduler, events and menus, just enough to load and run DuneQuests. main() is a console:
// each typed line is one host action (README), and all that players are sent, the menus they see and the log are printed.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Task(JavaPlugin plugin, Runnable action, long period, long[] next) {}
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final CommandSender console = message -> print("[console] " + message);
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private volatile boolean running = true;

    public Server(File folder, String... worlds) { this.folder = folder; for (String w : worlds) this.worlds.put(w, new World(w)); }
    public void print(String line) { output.add(line); System.out.println(line); }

    /** Loads DuneCore's stand-in, then the plug-in that plugin.yml names, as Paper does; a failing onEnable leaves it disabled. */
    @SuppressWarnings("unchecked") public JavaPlugin start() throws Exception {
        enable(new JavaPlugin(), "DuneCore", List.of());
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) yml.get("name");
        for (Object d : (List<Object>) yml.getOrDefault("depend", List.of())) if (!plugins.containsKey(d)) { print("[SEVERE] Could not load " + name + ": unknown dependency " + d); return null; }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        return enable(plugin, name, ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet());
    }
    private JavaPlugin enable(JavaPlugin plugin, String name, Collection<String> commands) {
        plugins.put(name, plugin); plugin.init(this, name, new File(folder, "plugins/" + name), commands); print("[INFO] Enabling " + name);
        try { plugin.setEnabled(true); } catch (Throwable e) { print("[SEVERE] Error occurred while enabling " + name + " (Is it up to date?): " + e); plugin.setEnabled(false); }
        return plugin;
    }
    public void stop() { if (!running) return; List<JavaPlugin> all = new ArrayList<>(plugins.values()); Collections.reverse(all); all.forEach(p -> p.setEnabled(false)); running = false; print("[INFO] Server stopped"); }
    public Server getPluginManager() { return this; }
    public Server getScheduler() { return this; }
    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, JavaPlugin plugin) { for (Method m : listener.getClass().getMethods()) if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, m)); }
    /** Calls each enabled plug-in's handlers whose parameter matches the event, by priority, MONITOR last. */
    public void callEvent(Object event) {
        // Handlers run even after an event is cancelled; Bukkit skips handlers marked
        // ignoreCancelled once a Cancellable event is cancelled.
        handlers.stream().filter(h -> h.plugin.isEnabled() && h.method.getParameterTypes()[0].isInstance(event)).sorted(Comparator.comparing((Handler h) -> h.method.getAnnotation(EventHandler.class).priority())).forEach(h -> {
            try { h.method.invoke(h.listener, event); } catch (InvocationTargetException e) { print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause()); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        });
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable action, long delay, long period) { schedule(plugin, action, delay, period); }
    /** Runs the action on the server thread at the next tick; safe to call from any thread. */
    public void runTask(JavaPlugin plugin, Runnable action) { schedule(plugin, action, 1, 0); }
    private synchronized void schedule(JavaPlugin plugin, Runnable action, long delay, long period) { tasks.add(new Task(plugin, action, period, new long[] {tick + Math.max(1, delay)})); }
    /** One server tick: runs the tasks that are due; a disabled plug-in's tasks are dropped. */
    public void tick() {
        List<Task> due;
        synchronized (this) { tick++; due = tasks.stream().filter(t -> t.next[0] <= tick).toList(); tasks.removeIf(t -> t.plugin != null && !t.plugin.isEnabled() || t.next[0] <= tick && t.period == 0); due.forEach(t -> t.next[0] += t.period); }
        for (Task t : due) if (t.plugin == null || t.plugin.isEnabled()) try { t.action.run(); } catch (RuntimeException e) { print("[SEVERE] Task threw " + e); }
    }

    public World getWorld(String name) { return worlds.get(name); }
    private Stream<Entity> entities() { return worlds.values().stream().flatMap(w -> w.entities.stream()); }
    public Entity getEntity(UUID id) { return entities().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null); }
    public int count(String type) { return (int) entities().filter(e -> e.type.equals(type)).count(); }
    public Player getPlayer(UUID id) { return getEntity(id) instanceof Player p ? p : null; }
    public Player player(String name) { return entities().filter(e -> e instanceof Player p && p.getName().equals(name)).map(Player.class::cast).findFirst().orElseThrow(() -> new IllegalArgumentException("No player " + name)); }
    /**
     * The holder is ignored, where Bukkit's inventory returns it from getHolder.
     */
    public Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }

    /**
     * No PlayerJoinEvent is called here, unlike a join on Paper.
     */
    public Player join(String name, String world, String... permissions) { Player p = new Player(this, name, new Location(worlds.computeIfAbsent(world, World::new), 0, 64, 0), Set.of(permissions)); print(name + " joined " + world + " as " + p.getUniqueId()); return p; }
    /**
     * No PlayerQuitEvent is called, where Paper calls one; listeners only find the player gone.
     */
    public void quit(Player p) { p.online = false; p.remove(); print(p.getName() + " left the game"); }
    /** An entity or player dies: an entity leaves its world, a player stays dead in it. */
    public void kill(Entity e) { if (e instanceof Player p) p.dead = true; else e.remove(); print(e.type + " " + e.getUniqueId() + " died"); callEvent(new EntityDeathEvent(e)); }
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +"); String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin p : plugins.values()) { Command c = p.getCommand(words[0]); if (c == null) continue; if (p.isEnabled()) c.execute(sender, words[0], args); else sender.sendMessage("Command " + words[0] + " belongs to disabled plug-in " + p.getName()); return; }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** One typed host action; see the README for the list. */
    void handle(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 ? w[2] : "arrakis", w.length > 3 ? w[3].split(",") : new String[0]);
                case "quit" -> quit(player(w[1]));
                case "cmd" -> dispatch(player(w[1]), line.trim().split(" +", 3)[2]);
                case "console" -> dispatch(console, line.trim().split(" +", 2)[1]);
                case "click" -> { Inventory open = player(w[1]).getOpenInventory(); if (open == null || !open.click(Integer.parseInt(w[2]))) print("Nothing to click there"); }
                case "kill" -> kill(w[1].contains("-") ? getEntity(UUID.fromString(w[1])) : player(w[1]));
                case "load" -> callEvent(new ChunkLoadEvent(new Chunk(getWorld(w[1]))));
                case "stop" -> stop();
                case "" -> {}
                default -> print("Actions: join NAME [WORLD [PERMISSION,...]] | quit NAME | cmd NAME COMMAND | console COMMAND | click NAME SLOT | kill NAME|UUID | load WORLD | stop");
            }
        } catch (RuntimeException e) { print("Could not do that: " + e); }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"), "arrakis"); server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) { for (String line; (line = in.readLine()) != null; ) { String typed = line; server.runTask(null, () -> server.handle(typed)); } } catch (Exception ignored) {}
            server.runTask(null, () -> server.handle("stop"));
        });
        console.setDaemon(true); console.start();
        while (server.running) { server.tick(); Thread.sleep(50); }
        System.exit(0);
    }
}
