/*
 * Stores timed sandworm-survival quest definitions and the per-player events made from them in
 * MySQL, taking every timestamp from the database clock. initialize creates both tables and seeds
 * one definition. claimDue then locks the earliest due definition, moves its next run forward and
 * inserts a 'preparing' or 'skipped' event, all in one transaction. assign turns a preparing event
 * into 'assigned' with a worm and a deadline, and finish closes an open event. Each public call
 * opens and closes its own connection from the Connections supplier.
 */
package com.welvelio.quests;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class QuestStore {
    private final Connections connections;

    /**
     * Any source of connections can be plugged in through the single-argument constructor in place
     * of the DriverManager lambda built from a URL.
     */
    @FunctionalInterface public interface Connections { Connection open() throws SQLException; }
    /**
     * Mirrors one dune_quest_definitions row; interval and survive are seconds, held by the table
     * checks to 3600–604800 and 60–1800.
     */
    public record Definition(String key, String title, String description, boolean hidden, int interval, int survive, int version) {}
    /**
     * Times are epoch milliseconds; player and worm are null when their columns are NULL, and
     * deadline is 0 when deadline_at is NULL, as getLong returns 0 for SQL NULL.
     */
    public record Event(UUID id, UUID player, String key, String title, String description, String status, long assigned, long deadline, UUID worm) {}
    /**
     * The id names the event row that assign or finish must later be given.
     */
    public record Attempt(UUID id, UUID player, Definition definition) {}
    /**
     * The time is read on the same connection as the events, so deadlines can be compared against
     * the database clock.
     */
    public record Active(List<Event> events, long now) {}

    public QuestStore(String url, String user, String password) {
        // A null URL or any non-MySQL JDBC URL is rejected before any connection is tried.
        if (url == null || !url.startsWith("jdbc:mysql://")) throw new IllegalArgumentException("Private MySQL settings required");
        connections = () -> {
            // The lambda runs on every open, so the driver class is looked up each time; its
            // absence surfaces as an SQLException, the only checked type callers handle.
            try { Class.forName("com.mysql.cj.jdbc.Driver"); } catch (ClassNotFoundException e) { throw new SQLException("Driver unavailable"); }
            Properties p = new Properties(); p.setProperty("user", user); p.setProperty("password", password);
            // Timeouts are milliseconds: 3 seconds to connect, 5 seconds per socket read.
            p.setProperty("connectTimeout", "3000"); p.setProperty("socketTimeout", "5000");
            p.setProperty("connectionTimeZone", "UTC"); return DriverManager.getConnection(url, p);
        };
    }
    public QuestStore(Connections c) { connections = c; }

    // Current time in milliseconds, taken from the database clock.
    public static long now(Connection c) throws SQLException {
        // Seconds with millisecond fraction are scaled and cast to an integer, so 12.345 seconds
        // becomes 12345.
        try (Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3))*1000 AS SIGNED)")) {
            if (!r.next()) throw new SQLException("Clock unavailable"); return r.getLong(1);
        }
    }

    /**
     * Safe to call repeatedly: tables are created only if absent and the seed row uses INSERT
     * IGNORE.
     */
    public void initialize() throws SQLException {
        try (Connection c = connections.open(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS dune_quest_definitions(quest_key VARCHAR(64) PRIMARY KEY,title VARCHAR(120) NOT NULL,description TEXT NOT NULL,engine VARCHAR(32) NOT NULL DEFAULT 'worm-survival',enabled BOOLEAN NOT NULL DEFAULT TRUE,hidden BOOLEAN NOT NULL DEFAULT TRUE,interval_seconds INT NOT NULL,survive_seconds INT NOT NULL,reward_dunemarks BIGINT NOT NULL DEFAULT 0,version INT NOT NULL DEFAULT 1,next_run_at BIGINT NOT NULL,updated_at BIGINT NOT NULL,updated_by VARCHAR(64) NOT NULL,CONSTRAINT dune_quest_reward_zero CHECK(reward_dunemarks=0),CONSTRAINT dune_quest_interval_bounds CHECK(interval_seconds BETWEEN 3600 AND 604800),CONSTRAINT dune_quest_survive_bounds CHECK(survive_seconds BETWEEN 60 AND 1800)) ENGINE=InnoDB");
            // Title and description are copied into each event along with the definition version,
            // so later edits to a definition leave recorded events unchanged.
            s.execute("CREATE TABLE IF NOT EXISTS dune_quest_events(id VARCHAR(36) PRIMARY KEY,definition_key VARCHAR(64) NOT NULL,definition_version INT NOT NULL,player_uuid VARCHAR(36),server_id VARCHAR(32) NOT NULL,status VARCHAR(20) NOT NULL,assigned_at BIGINT NOT NULL,deadline_at BIGINT,completed_at BIGINT,worm_uuid VARCHAR(36),reason VARCHAR(500) NOT NULL DEFAULT '',title_snapshot VARCHAR(120) NOT NULL,description_snapshot TEXT NOT NULL,INDEX dune_quest_player(player_uuid,assigned_at),INDEX dune_quest_active(status,server_id),FOREIGN KEY(definition_key) REFERENCES dune_quest_definitions(quest_key)) ENGINE=InnoDB");
            long now = now(c);
            // The seeded definition first comes due one hour after the current database time.
            try (PreparedStatement q = c.prepareStatement("INSERT IGNORE INTO dune_quest_definitions(quest_key,title,description,interval_seconds,survive_seconds,next_run_at,updated_at,updated_by) VALUES('buried-thunder','Buried Thunder','An immense sandworm has found your trail. Survive the encounter or defeat it.',3600,300,?,?, 'system')")) {
                q.setLong(1, now + 3_600_000L); q.setLong(2, now); q.executeUpdate();
            }
        }
    }

    private static Definition definition(ResultSet r) throws SQLException { return new Definition(r.getString("quest_key"), r.getString("title"), r.getString("description"), r.getBoolean("hidden"), r.getInt("interval_seconds"), r.getInt("survive_seconds"), r.getInt("version")); }
    private static Event event(ResultSet r) throws SQLException { String player = r.getString("player_uuid"), worm = r.getString("worm_uuid"); return new Event(UUID.fromString(r.getString("id")), player == null ? null : UUID.fromString(player), r.getString("definition_key"), r.getString("title_snapshot"), r.getString("description_snapshot"), r.getString("status"), r.getLong("assigned_at"), r.getLong("deadline_at"), worm == null ? null : UUID.fromString(worm)); }

    // Locks the next due definition, reschedules it and records an attempt; a null player records a skipped run.
    public Attempt claimDue(UUID player, String skipReason) throws SQLException {
        try (Connection c = connections.open()) {
            // The select, reschedule and insert must commit together, or a definition could be
            // rescheduled without an event or claimed twice.
            c.setAutoCommit(false);
            try {
                long now = now(c); Definition d;
                // SKIP LOCKED makes a concurrent claimer pass over a row another transaction holds
                // instead of waiting; at most one definition is claimed per call even when several
                // are due.
                try (PreparedStatement q = c.prepareStatement("SELECT * FROM dune_quest_definitions WHERE enabled AND engine='worm-survival' AND next_run_at<=? ORDER BY next_run_at,quest_key LIMIT 1 FOR UPDATE SKIP LOCKED")) {
                    // Nothing due: the transaction is rolled back and null returned.
                    q.setLong(1, now); try (ResultSet r = q.executeQuery()) { if (!r.next()) { c.rollback(); return null; } d = definition(r); }
                }
                // The next run counts from now, not from the old due time: due at T, claimed at T
                // plus 10 minutes with interval 3600 gives T plus 70 minutes. The long multiplier
                // keeps 604800 seconds from overflowing int.
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_quest_definitions SET next_run_at=? WHERE quest_key=?")) { q.setLong(1, now + d.interval() * 1000L); q.setString(2, d.key()); q.executeUpdate(); }
                UUID id = UUID.randomUUID();
                try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_quest_events(id,definition_key,definition_version,player_uuid,server_id,status,assigned_at,title_snapshot,description_snapshot,reason) VALUES(?,?,?,?,'arrakis',?,?,?,?,?)")) {
                    // A null player gives a 'skipped' row carrying skipReason; otherwise a
                    // 'preparing' row with an empty reason.
                    q.setString(1, id.toString()); q.setString(2, d.key()); q.setInt(3, d.version()); q.setString(4, player == null ? null : player.toString()); q.setString(5, player == null ? "skipped" : "preparing"); q.setLong(6, now); q.setString(7, d.title()); q.setString(8, d.description()); q.setString(9, player == null ? skipReason : ""); q.executeUpdate();
                }
                c.commit(); return new Attempt(id, player, d);
            } catch (Exception e) { c.rollback(); throw e; }
        }
    }

    public Event assign(Attempt attempt, UUID worm) throws SQLException {
        try (Connection c = connections.open()) {
            // With survive 300 the deadline is now plus 300000 ms; assigned_at is reset to this
            // moment.
            long now = now(c), deadline = now + attempt.definition().survive() * 1000L;
            // The status guard makes this succeed only while the event is still preparing; a
            // finished or missing attempt throws.
            try (PreparedStatement q = c.prepareStatement("UPDATE dune_quest_events SET status='assigned',worm_uuid=?,assigned_at=?,deadline_at=? WHERE id=? AND status='preparing'")) { q.setString(1, worm.toString()); q.setLong(2, now); q.setLong(3, deadline); q.setString(4, attempt.id().toString()); if (q.executeUpdate() != 1) throw new SQLException("Quest attempt changed"); }
            return new Event(attempt.id(), attempt.player(), attempt.definition().key(), attempt.definition().title(), attempt.definition().description(), "assigned", now, deadline, worm);
        }
    }

    public boolean finish(UUID id, String status, String reason) throws SQLException {
        // The reason limit matches the 500-character column.
        if (!Set.of("completed", "failed", "skipped").contains(status) || reason == null || reason.length() > 500) throw new IllegalArgumentException("Invalid event outcome");
        // Only open events change, so a second finish returns false rather than overwriting the
        // first outcome.
        try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("UPDATE dune_quest_events SET status=?,reason=?,completed_at=? WHERE id=? AND status IN ('assigned','preparing')")) {
            q.setString(1, status); q.setString(2, reason); q.setLong(3, now(c)); q.setString(4, id.toString()); return q.executeUpdate() == 1;
        }
    }

    /**
     * Returns at most the 100 oldest open events, with the database time read after the rows.
     */
    public Active active() throws SQLException { try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_quest_events WHERE server_id='arrakis' AND status IN ('assigned','preparing') ORDER BY assigned_at LIMIT 100"); ResultSet r = q.executeQuery()) { List<Event> events = new ArrayList<>(); while (r.next()) events.add(event(r)); return new Active(events, now(c)); } }
    /**
     * Requiring a deadline keeps out events that were never assigned, such as skipped runs; the
     * newest 50 come first.
     */
    public List<Event> player(UUID id) throws SQLException { try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_quest_events WHERE player_uuid=? AND deadline_at IS NOT NULL AND status IN ('assigned','completed','failed','discovered') ORDER BY assigned_at DESC LIMIT 50")) { q.setString(1, id.toString()); try (ResultSet r = q.executeQuery()) { List<Event> events = new ArrayList<>(); while (r.next()) events.add(event(r)); return events; } } }
    /**
     * Lists every definition, enabled or not, ordered by key.
     */
    public List<Definition> definitions() throws SQLException { try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_quest_definitions ORDER BY quest_key"); ResultSet r = q.executeQuery()) { List<Definition> rows = new ArrayList<>(); while (r.next()) rows.add(definition(r)); return rows; } }
}
