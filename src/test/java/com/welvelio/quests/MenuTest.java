package com.welvelio.quests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MenuTest extends Host {
    @Test void ownQuestsNewestFirstWithDetailAndBack() throws Exception {
        // The UUID the joining player is expected to carry, so that these records appear in his
        // list.
        STORE.initialize(); UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:paul".getBytes());
        // First run: claimed, given a worm, then finished as completed.
        due(); STORE.finish(STORE.assign(STORE.claimDue(id, ""), UUID.randomUUID()).id(), "completed", "done");
        // The second run stays assigned. Moving the completed row 1 s back makes the order strict,
        // so newest first puts the open quest in slot 0.
        due(); STORE.assign(STORE.claimDue(id, ""), UUID.randomUUID()); sql("UPDATE dune_quest_events SET assigned_at=assigned_at-1000 WHERE status='completed'");
        ready(); Player paul = server.join("paul", "arrakis", "dune.quests.view");
        server.dispatch(paul, "dunequests");
        String menu = until("Your Discoveries");
        // Slot 0 holds the newer assigned quest with its description, and slot 1 the older
        // completed one.
        assertTrue(menu.contains("0: Buried Thunder · assigned — An immense sandworm has found your trail.") && menu.contains("1: Buried Thunder · completed"), menu);
        // Clicking a quest opens its detail.
        paul.getOpenInventory().click(1); until("Status: completed");
        // Output is cleared first, or until would match the earlier list line; slot 0 of the
        // detail leads back.
        server.output.clear(); paul.getOpenInventory().click(0); until("Your Discoveries");
    }

    @Test void emptyListMissingPermissionAndClosedLoadingMenu() throws Exception {
        ready(); Player paul = server.join("paul", "arrakis", "dune.quests.view"), irulan = server.join("irulan", "arrakis");
        // This player joined without dune.quests.view.
        server.dispatch(irulan, "dunequests"); until("[to irulan] Quest records are unavailable or permission is missing.");
        server.dispatch(irulan, "dunequests admin"); until("[to irulan] Current dune.quests.admin permission is required.");
        // An empty list still shows a placeholder in slot 0.
        server.dispatch(paul, "dunequests"); until("0: No discoveries yet");
        // The loading menu is clicked at slot 22 straight away, before the answer can come back;
        // the test expects that click to close it.
        server.output.clear(); server.dispatch(paul, "dunequests"); paul.getOpenInventory().click(22);
        // About 300 ticks, each followed by a 2 ms sleep, give the answer time to arrive.
        for (int i = 0; i < 300; i++) { server.tick(); Thread.sleep(2); }
        assertFalse(server.output.toString().contains("Your Discoveries"), "the answer for a closed menu is dropped");
    }

    @Test void adminListsDefinitionsAndSendsPanelLink() throws Exception {
        // The second definition's next_run_at lies far ahead, so it never falls due during the
        // test.
        ready(); sql("INSERT INTO dune_quest_definitions(quest_key,title,description,interval_seconds,survive_seconds,next_run_at,updated_at,updated_by) VALUES('glass-storm','Glass Storm','A storm.',7200,600,9999999999999,0,'test')");
        Player leto = server.join("leto", "arrakis", "dune.quests.admin");
        server.dispatch(leto, "dunequests admin");
        String menu = until("Quest Administration");
        // Both definitions are listed hidden, with interval, survival time and version 1.
        assertTrue(menu.contains("0: Buried Thunder — Hidden: true · interval 3600s · survival 300s · version 1") && menu.contains("1: Glass Storm — Hidden: true · interval 7200s · survival 600s · version 1"), menu);
        // Clicking a definition sends a clickable link to the admin panel.
        leto.getOpenInventory().click(1); until("[to leto] Open authoritative quest administration → [link: https://cp.questpanel.example/#quests]");
        // The console gets a text reply instead of a menu.
        server.dispatch(server.console, "dunequests"); until("[console] Open the authenticated website quest administration panel.");
    }
}
