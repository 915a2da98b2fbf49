// Stand-in for Paper's JavaPlugin: a plug-in's name, data folder, config.yml, commands, logger and enabled state on the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
    private Server server;
    private String name;
    private File folder;
    private FileConfiguration config;
    private volatile boolean enabled;
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();

    /**
     * Paper has no public init; its plugin loader sets these fields before onEnable.
     */
    public final void init(Server server, String name, File folder, Collection<String> commands) {
        this.server = server; this.name = name; this.folder = folder; commands.forEach(c -> this.commands.put(c, new Command(c)));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() { @Override public void publish(LogRecord r) { server.print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); } @Override public void flush() {} @Override public void close() {} });
    }
    public void onEnable() {}
    public void onDisable() {}
    /** Enabling calls onEnable and disabling onDisable, each only on a change, as Paper does. */
    public final void setEnabled(boolean on) { if (enabled == on) return; enabled = on; if (on) onEnable(); else onDisable(); }
    public final boolean isEnabled() { return enabled; }
    public final String getName() { return name; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final Command getCommand(String name) { return commands.get(name); }
    public FileConfiguration getConfig() { if (config == null) config = new FileConfiguration(new File(folder, "config.yml")); return config; }
    /** Copies the plug-in's own config.yml into its data folder only when none is there. */
    public void saveDefaultConfig() {
        File file = new File(folder, "config.yml"); if (file.exists()) return; folder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { Files.copy(in, file.toPath()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
