/*
 * Exercises QuestStore and QuestRules directly, with no server. Seeding is idempotent and each due
 * run can be claimed once. A claim with a target opens a preparing row, and one without a target
 * records a skip. Only a preparing row can be assigned and only an open row finished, and status
 * names and reason length are checked. Outcome thresholds are tested on events built in memory.
 */
package com.welvelio.quests;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class QuestStoreTest extends Host {
    @Test void seedsOnceAndClaimsEachDueRunOnce() throws Exception {
        // A second initialize() must not seed again.
        STORE.initialize(); STORE.initialize();
        assertEquals("1", sql("SELECT COUNT(*) FROM dune_quest_definitions"));
        // The seeded definition is not due until its next_run_at is reset.
        assertNull(STORE.claimDue(UUID.randomUUID(), ""), "the seed falls due in an hour");
        // A claim with a target and a blank reason opens a preparing row.
        due(); QuestStore.Attempt attempt = STORE.claimDue(UUID.randomUUID(), "");
        assertEquals("buried-thunder", attempt.definition().key());
        assertEquals("preparing", sql("SELECT status FROM dune_quest_events WHERE id=?", attempt.id()));
        // Claiming moves next_run_at forward, so the same due run is not claimed twice.
        assertNull(STORE.claimDue(UUID.randomUUID(), ""), "claiming moved next_run_at");
        // A null target with a reason writes the row as skipped at once.
        due(); QuestStore.Attempt skipped = STORE.claimDue(null, "No eligible online Arrakis survival player");
        assertEquals("skipped No eligible online Arrakis survival player", sql("SELECT CONCAT(status,' ',reason) FROM dune_quest_events WHERE id=?", skipped.id()));
    }

    @Test void assignAndFinishMoveOnlyOpenRows() throws Exception {
        STORE.initialize(); UUID player = UUID.randomUUID();
        due(); QuestStore.Attempt attempt = STORE.claimDue(player, "");
        QuestStore.Event event = STORE.assign(attempt, UUID.randomUUID());
        // The row has left preparing, so a second assign fails in SQL.
        assertThrows(SQLException.class, () -> STORE.assign(attempt, UUID.randomUUID()), "only a preparing row is assigned");
        // Only known status names are accepted.
        assertThrows(IllegalArgumentException.class, () -> STORE.finish(event.id(), "won", ""));
        // A reason longer than 500 characters is refused.
        assertThrows(IllegalArgumentException.class, () -> STORE.finish(event.id(), "failed", "x".repeat(501)));
        assertTrue(STORE.finish(event.id(), "completed", "done"));
        // false marks that no open row matched, since the event had already finished.
        assertFalse(STORE.finish(event.id(), "failed", "again"));
        // A preparing row can go straight to skipped.
        due(); assertTrue(STORE.finish(STORE.claimDue(player, "").id(), "skipped", "Target eligibility changed"));
        // The second row, skipped without being assigned, is not in the player's list.
        assertEquals(List.of(event.id()), STORE.player(player).stream().map(QuestStore.Event::id).toList());
    }

    @Test void outcomeRules() {
        // A preparing event whose start is 0 is still waiting at 119 999 ms and fails at 120 000
        // ms.
        assertEquals("waiting", QuestRules.outcome(event("preparing", 0), true, 119_999));
        assertEquals("failed", QuestRules.outcome(event("preparing", 0), true, 120_000));
        // A finished event stays waiting whatever the flag and time.
        assertEquals("waiting", QuestRules.outcome(event("completed", 0), false, 1_000_000));
        // With the flag false an assigned event fails even before its deadline.
        assertEquals("failed", QuestRules.outcome(event("assigned", 500), false, 0));
        // With the flag true it waits before deadline 500 and completes at exactly 500.
        assertEquals("waiting", QuestRules.outcome(event("assigned", 500), true, 499));
        assertEquals("completed", QuestRules.outcome(event("assigned", 500), true, 500));
        assertEquals("failed", QuestRules.defeated(false));
    }
    /**
     * Builds an event with every field fixed except status and deadline; the 0 is the time the 120
     * 000 ms preparation limit counts from.
     */
    private static QuestStore.Event event(String status, long deadline) { return new QuestStore.Event(UUID.randomUUID(), null, "k", "t", "d", status, 0, deadline, null); }
}
