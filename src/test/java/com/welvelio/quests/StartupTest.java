/*
 * Starts the plug-in under different configurations. It enables and seeds one definition, with no
 * events, from DuneCore's database settings or from its own config carrying server-id arrakis. A
 * wrong server-id disables it before any table exists. An unreachable database and missing
 * settings both leave the engine off while the command still answers.
 */
package com.welvelio.quests;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartupTest extends Host {
    @Test void enablesWithCoreOrOwnDatabaseAndSeeds() throws Exception {
        assertTrue(ready().isEnabled());
        assertEquals("Buried Thunder", sql("SELECT title FROM dune_quest_definitions WHERE quest_key='buried-thunder'"));
        assertEquals("0", sql("SELECT COUNT(*) FROM dune_quest_events"));
        // Stopping and emptying the tables makes the second start seed again.
        server.stop(); emptyTables();
        // Core config is empty here; the plug-in's own file carries both the server-id and the
        // database section.
        start("", "server-id: arrakis\n" + CORE); until("quest engine ready");
        assertEquals("1", sql("SELECT COUNT(*) FROM dune_quest_definitions"));
    }

    @Test void refusesUnknownServerAndMissingOrDeadDatabase() throws Exception {
        // The server-id must name this server's world, so tatooine disables the plug-in.
        assertFalse(start(CORE, "server-id: tatooine\n").isEnabled());
        until("Invalid fixed server-id");
        // SHOW TABLES yields no row, which sql gives as null, so no table was created.
        assertNull(sql("SHOW TABLES LIKE 'dune_quest%'"));
        // This URL reaches no database, so storage fails at start.
        server.stop(); start("database:\n  jdbc-url: jdbc:mysql://localhost:1/none\n", null);
        until("Quest storage unavailable. No encounter or reward will be invented.");
        server.stop(); start("", null);
        until("Private MySQL quest settings required. Engine remains disabled.");
        // With the engine off the command still answers, with the unavailable message.
        server.dispatch(server.join("paul", "arrakis", "dune.quests.view"), "dunequests");
        until("Quest records are unavailable or permission is missing.");
    }
}
