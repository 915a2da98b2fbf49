/*
 * Maps an event's stored status and database times to the outcome strings that DuneQuests hands to
 * finish.
 */
package com.welvelio.quests;

import java.util.Set;

public final class QuestRules {
    private QuestRules() {}
    public static String outcome(QuestStore.Event event, boolean eligible, long databaseNow) {
        // An event still preparing fails after 120,000 ms: assigned at 1,000,000 and now at
        // 1,125,000 gives 125,000, so failed.
        if (event.status().equals("preparing")) return databaseNow - event.assigned() >= 120_000L ? "failed" : "waiting";
        if (!event.status().equals("assigned")) return "waiting";
        if (!eligible) return "failed";
        return databaseNow >= event.deadline() ? "completed" : "waiting";
    }
    public static String defeated(boolean eligible) { return eligible ? "completed" : "failed"; }
    public static boolean playerVisible(String status) { return Set.of("assigned","completed","failed","discovered").contains(status); }
}
