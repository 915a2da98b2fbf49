package com.welvelio.quests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts from empty quest tables on the MariaDB that db.url, db.user and db.password name. */
abstract class Host {
    /**
     * Each value falls back to its default when the property is not set.
     */
    static final String URL = System.getProperty("db.url", "jdbc:mysql://localhost:3306/dunequests"), USER = System.getProperty("db.user", "dunequests"), PASSWORD = System.getProperty("db.password", "dunequests");
    /**
     * DuneCore's config.yml text with the database section the engine reads its connection from.
     */
    static final String CORE = "database:\n  jdbc-url: " + URL + "\n  username: " + USER + "\n  password: " + PASSWORD + "\n";
    /**
     * Static and shared by all tests; tests that use it before a server runs call initialize()
     * themselves, because the tables were dropped.
     */
    static final QuestStore STORE = new QuestStore(URL, USER, PASSWORD);
    @TempDir File folder;
    Server server;

    /**
     * Both tables go, so seeding and claims start over in every test.
     */
    @BeforeEach void emptyTables() { sql("DROP TABLE IF EXISTS dune_quest_events"); sql("DROP TABLE IF EXISTS dune_quest_definitions"); }
    @AfterEach void stopServer() { if (server != null) server.stop(); }

    /** A new stand-in server with DuneCore's config.yml and, unless null, DuneQuests' own. */
    DuneQuests start(String core, String own) throws Exception {
        // Every start gets its own run directory, so a second start in one test does not see the
        // first start's files.
        File run = Files.createTempDirectory(folder.toPath(), "run").toFile(), plugins = new File(run, "plugins");
        // DuneCore's config is always written, even as empty text, while DuneQuests' own is
        // written only when given.
        new File(plugins, "DuneCore").mkdirs(); Files.writeString(new File(plugins, "DuneCore/config.yml").toPath(), core);
        if (own != null) { new File(plugins, "DuneQuests").mkdirs(); Files.writeString(new File(plugins, "DuneQuests/config.yml").toPath(), own); }
        // Server.start returns null when a dependency is missing, and the cast passes null on.
        server = new Server(run, "arrakis"); return (DuneQuests) server.start();
    }
    DuneQuests ready() throws Exception { DuneQuests plugin = start(CORE, null); until("quest engine ready"); return plugin; }

    /** Runs server ticks until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) throws Exception {
        // Each loop runs one tick roughly every 2 ms, far faster than 20 ticks a second, so
        // scheduler delays pass quickly: a 20-tick period comes round in about 40 ms. The limit is
        // ten seconds of wall time.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) { server.tick(); if (condition.getAsBoolean()) return; }
        fail("Timed out; the server printed " + server.output);
    }
    /**
     * Holds the list's lock while streaming, as a synchronized list needs. It returns the first
     * whole line containing the text, which may be an older line; callers clear output before
     * waiting for text seen before.
     */
    String until(String text) throws Exception { String[] found = new String[1]; await(() -> { synchronized (server.output) { server.output.stream().filter(l -> l.contains(text)).findFirst().ifPresent(l -> found[0] = l); } return found[0] != null; }); return found[0]; }

    /** Runs one statement; a query gives the first column of its first row, or null. */
    static String sql(String sql, Object... values) {
        // A new connection for every call, closed with the statement.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement q = c.prepareStatement(sql)) {
            // Every value is bound as its toString(), so UUIDs are compared as text.
            for (int i = 0; i < values.length; i++) q.setString(i + 1, values[i].toString());
            // execute() is false for an update, which gives null; an empty result also gives null.
            if (!q.execute()) return null; try (ResultSet r = q.getResultSet()) { return r.next() ? r.getString(1) : null; }
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * A next_run_at of 0 makes every definition due at the next check.
     */
    static void due() { sql("UPDATE dune_quest_definitions SET next_run_at=0"); }
}
