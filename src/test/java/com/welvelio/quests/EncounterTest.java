package com.welvelio.quests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class EncounterTest extends Host {
    /**
     * Set by encounter() or by a test's own join; status() filters on its UUID.
     */
    Player paul;
    /** Starts the engine, lets paul join and makes the seeded quest due; returns the worm sent at paul. */
    Entity encounter() throws Exception {
        // The join comes before due(), so a player is eligible when the run falls due; ready() has
        // already waited for the engine, which creates and seeds the tables that due() updates.
        ready(); paul = server.join("paul", "arrakis"); due();
        until("Quest discovered: Buried Thunder. Survive 300 seconds or defeat the worm.");
        // Only an assigned row whose deadline is exactly 300 000 ms after assignment matches, the
        // 300 seconds of the message. With no match sql gives null and UUID.fromString(null)
        // throws, failing the test.
        return server.getEntity(UUID.fromString(sql("SELECT worm_uuid FROM dune_quest_events WHERE status='assigned' AND player_uuid=? AND deadline_at=assigned_at+300000", paul.getUniqueId())));
    }
    /**
     * Reads the first row for the player as "status: reason"; the tests keep one row per player.
     */
    String status() { return sql("SELECT CONCAT(status,': ',reason) FROM dune_quest_events WHERE player_uuid=?", paul.getUniqueId()); }

    @Test void dueQuestSendsTaggedWormAtEligiblePlayer() throws Exception {
        Entity worm = encounter(); DuneQuests plugin = (DuneQuests) server.getPlugin("DuneQuests");
        // The unfiltered id query relies on the table holding this single event.
        assertEquals(sql("SELECT id FROM dune_quest_events"), worm.getPersistentDataContainer().get(new NamespacedKey(plugin, "event"), PersistentDataType.STRING));
        assertEquals(paul.getUniqueId().toString(), worm.getPersistentDataContainer().get(new NamespacedKey(plugin, "player"), PersistentDataType.STRING));
        // The deadline is 300 s after assignment and the expiry more than 400 s ahead, so the tag
        // outlives the deadline by at least 100 s.
        assertTrue(worm.getPersistentDataContainer().get(new NamespacedKey(plugin, "expiry"), PersistentDataType.LONG) > System.currentTimeMillis() + 400_000);
    }

    @Test void skipsWithoutEligiblePlayerOrAtTwoWorms() throws Exception {
        ready(); due();
        // No player has joined yet, so the first due run is recorded as skipped with this reason.
        await(() -> "No eligible online Arrakis survival player".equals(sql("SELECT reason FROM dune_quest_events WHERE status='skipped'")));
        // The player is eligible now, but two worms beside him reach the limit, so the second run
        // is skipped without a target, as player_uuid IS NULL shows.
        paul = server.join("paul", "arrakis"); new Entity(UUID.randomUUID(), "worm", paul.getLocation()); new Entity(UUID.randomUUID(), "worm", paul.getLocation()); due();
        await(() -> "1".equals(sql("SELECT COUNT(*) FROM dune_quest_events WHERE reason='Two-worm hard limit occupied' AND player_uuid IS NULL")));
    }

    @Test void monitorCompletesAtDeadline() throws Exception {
        // A deadline of 0 is already past, so the monitor's next check completes the event, as
        // outcome gives completed once the time reaches the deadline.
        encounter(); sql("UPDATE dune_quest_events SET deadline_at=0");
        until("[to paul] Quest completed. No additional Dunemark reward is configured.");
        assertEquals("completed: Survived the authoritative encounter duration", status());
        // Completion also retires the encounter's worm.
        assertEquals(0, server.count("worm"));
    }

    @Test void monitorFailsLeftPlayerAndStalePreparation() throws Exception {
        // STORE creates the tables itself because no server runs yet. Its claim, with a random
        // target and a blank reason, leaves a preparing row. assigned_at=0 ages that row far past
        // the 120 000 ms after which outcome fails a preparation. The update comes before
        // encounter(), so only the stale row is touched.
        STORE.initialize(); due(); UUID stale = STORE.claimDue(UUID.randomUUID(), "").id(); sql("UPDATE dune_quest_events SET assigned_at=0");
        // Quitting removes the player from the world, making him ineligible.
        encounter(); server.quit(paul);
        await(() -> "failed: Player died, left Arrakis or entered a protected area".equals(status()) && server.count("worm") == 0);
        assertEquals("failed: Encounter preparation interrupted", sql("SELECT CONCAT(status,': ',reason) FROM dune_quest_events WHERE id=?", stale));
    }

    @Test void killingTaggedWormCompletesItsEvent() throws Exception {
        // An untagged worm dies first, so its death goes through the same handlers before the
        // tagged one.
        Entity worm = encounter(); server.kill(new Entity(UUID.randomUUID(), "worm", paul.getLocation()));
        server.kill(worm);
        await(() -> "completed: Encounter worm defeated".equals(status()));
        // until matches a line that only starts with this text.
        until("[to paul] Quest completed.");
    }

    @Test void chunkLoadRetiresOnlyExpiredTaggedWorms() throws Exception {
        // With no database settings the engine stays off, so the clean-up shown below rests on the
        // expiry tag alone.
        DuneQuests plugin = start("", null); paul = server.join("paul", "arrakis");
        Entity expired = new Entity(UUID.randomUUID(), "worm", paul.getLocation()), live = new Entity(UUID.randomUUID(), "worm", paul.getLocation());
        // The expiry is 1 ms past for one worm and 60 s ahead for the other.
        expired.getPersistentDataContainer().set(new NamespacedKey(plugin, "expiry"), PersistentDataType.LONG, System.currentTimeMillis() - 1);
        live.getPersistentDataContainer().set(new NamespacedKey(plugin, "expiry"), PersistentDataType.LONG, System.currentTimeMillis() + 60_000);
        // The Chunk holds every entity of the world, so both worms are offered to the handler.
        server.callEvent(new ChunkLoadEvent(new Chunk(server.getWorld("arrakis"))));
        assertNull(server.getEntity(expired.getUniqueId()));
        assertNotNull(server.getEntity(live.getUniqueId()));
    }
}
