/*
 * Runs a timed worm-encounter quest engine on the arrakis server and shows quest menus to players.
 * A slow timer picks a random eligible player and asks the store to claim the due attempt. prepare
 * then spawns a worm through WormBridge, tags it with event, player and expiry data, and records
 * the assignment. A faster timer reconciles active events, finishing those whose player is no
 * longer eligible or whose deadline passed; worm deaths and chunk loads close out or retire tagged
 * worms. Storage calls run on a two-thread daemon pool, and their results return to the server
 * thread through main.
 */
package com.welvelio.quests;

import com.example.dunegui.NativeMenus;
import com.example.dunerealms.SafeWormPlacement;
import com.example.dunerealms.WormBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuneQuests extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Every QuestStore call runs on these two daemon threads so database waits never block the
     * server tick; daemon threads also do not keep the JVM alive at shutdown.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "DuneQuests-storage"); t.setDaemon(true); return t; });
    /**
     * Guards against overlapping runs of hourly and monitor: each is claimed with compareAndSet
     * and released only in the worker's finally, so a slow database query makes later timer ticks
     * return early.
     */
    private final AtomicBoolean dueBusy = new AtomicBoolean(), activeBusy = new AtomicBoolean();
    private volatile QuestStore store;
    private volatile boolean ready;
    private JavaPlugin core;
    private String serverId;
    private NamespacedKey eventKey, playerKey, expiryKey;
    /**
     * Holds the players who currently own an encounter, so hourly does not pick them again; it is
     * read and written only from server-thread code (timers, event handlers and main tasks), so a
     * plain HashSet is used.
     */
    private final Set<UUID> assigned = new HashSet<>();

    /**
     * Rejects null and any id outside the fixed list; onEnable throws on a rejected id, so the
     * plugin fails to enable.
     */
    static boolean validServer(String id) { return id != null && Set.of("arrakis","kaitain","giedi_prime","caladan","sigma_draconis_iv","lobby").contains(id); }

    @Override public void onEnable() {
        saveDefaultConfig(); serverId = getConfig().getString("server-id", "arrakis");
        if (!validServer(serverId)) throw new IllegalStateException("Invalid fixed server-id");
        core = (JavaPlugin) getServer().getPluginManager().getPlugin("DuneCore");
        eventKey = new NamespacedKey(this,"event"); playerKey = new NamespacedKey(this,"player"); expiryKey = new NamespacedKey(this,"expiry");
        getServer().getPluginManager().registerEvents(this,this); getCommand("dunequests").setExecutor(this);
        // When this plugin has no JDBC URL, the URL, username and password are taken from the
        // DuneCore config instead; the credentials are set on the loaded config so the store
        // constructor below reads them from one place.
        FileConfiguration own = getConfig(); String url = own.getString("database.jdbc-url","");
        if (url.isBlank()) {
            url = core.getConfig().getString("database.jdbc-url","");
            own.set("database.username", core.getConfig().getString("database.username",""));
            own.set("database.password", core.getConfig().getString("database.password",""));
        }
        try {
            store = new QuestStore(url, own.getString("database.username",""), own.getString("database.password",""));
            // Schema setup runs off-thread, and ready turns true only after it succeeds; until
            // then the timers and commands do nothing. If the constructor throws, store stays null
            // and ready stays false.
            worker.execute(() -> { try { store.initialize(); ready = true; getLogger().info("Authoritative MySQL quest engine ready; hidden definitions remain private."); } catch (Exception e) { getLogger().severe("Quest storage unavailable. No encounter or reward will be invented."); } });
        } catch (Exception e) { getLogger().severe("Private MySQL quest settings required. Engine remains disabled."); }
        // Bukkit ticks run nominally 20 per second, so hourly first fires after about 10 s and
        // then every 30 s, and monitor after 5 s and then every 2 s.
        getServer().getScheduler().runTaskTimer(this, this::hourly, 200L, 600L);
        getServer().getScheduler().runTaskTimer(this, this::monitor, 100L, 40L);
    }
    @Override public void onDisable() { ready = false; worker.shutdownNow(); }
    /**
     * Hops a worker result back onto the server thread; once the plugin is disabled the action is
     * dropped instead of scheduled.
     */
    private void main(Runnable action) { if (isEnabled()) getServer().getScheduler().runTask(this, action); }

    /**
     * The engine runs only where the configured id is arrakis and a world named arrakis (any
     * letter case) is loaded.
     */
    static boolean engineHost(String serverId, World world) { return "arrakis".equals(serverId) && world != null && world.getName().equalsIgnoreCase("arrakis"); }

    private void hourly() {
        World world = getServer().getWorld("arrakis");
        if (!ready || !engineHost(serverId, world) || !dueBusy.compareAndSet(false,true)) return;
        List<Player> eligible = world.getPlayers().stream().filter(SafeWormPlacement::eligible).filter(p->!assigned.contains(p.getUniqueId())).toList();
        Player chosen = eligible.isEmpty() ? null : eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
        // At two or more worms, or with no candidate, the store is still asked with a null player
        // and the reason; only an attempt that comes back carrying a player leads to prepare.
        boolean cap = WormBridge.count(core) >= 2; UUID player = chosen == null || cap ? null : chosen.getUniqueId(); String reason = cap ? "Two-worm hard limit occupied" : "No eligible online Arrakis survival player";
        worker.execute(() -> { try { QuestStore.Attempt attempt = store.claimDue(player,reason); if (attempt != null && attempt.player()!=null) main(() -> prepare(attempt)); } catch (Exception e) { getLogger().warning("Quest scheduling could not be verified; no encounter started."); } finally { dueBusy.set(false); } });
    }

    private void prepare(QuestStore.Attempt attempt) {
        Player target = getServer().getPlayer(attempt.player());
        // Eligibility and the worm count are checked again because they can change between the
        // timer tick and this later server-thread task.
        if (!SafeWormPlacement.eligible(target) || WormBridge.count(core) >= 2) { finish(attempt.id(),null,"skipped","Target eligibility changed or worm cap occupied",null); return; }
        Location at = SafeWormPlacement.find(target, ThreadLocalRandom.current());
        if (at == null) { finish(attempt.id(),null,"skipped","No safe unclaimed dry placement 48–80 blocks away",null); return; }
        UUID worm;
        // The three tags let wormDeath and chunkLoaded find this quest from the entity alone; the
        // expiry is the survive time plus two minutes, so survive 300 gives now + 300,000 +
        // 120,000 = now + 420,000 ms. A missing entity is thrown as a failure and ends as skipped.
        try { worm = WormBridge.encounter(core,target,at); Entity body = getServer().getEntity(worm); if (body == null) throw new IllegalStateException(); body.getPersistentDataContainer().set(eventKey,PersistentDataType.STRING,attempt.id().toString()); body.getPersistentDataContainer().set(playerKey,PersistentDataType.STRING,attempt.player().toString()); body.getPersistentDataContainer().set(expiryKey,PersistentDataType.LONG,System.currentTimeMillis()+attempt.definition().survive()*1000L+2*60_000L); assigned.add(attempt.player()); }
        catch (Exception e) { finish(attempt.id(),null,"skipped","Core refused unsafe placement or occupied cap",null); return; }
        // The assignment is confirmed off-thread, then the player is checked once more on the
        // server thread; if the store call throws, the spawned worm is retired and the attempt is
        // finished as failed.
        worker.execute(() -> { try { QuestStore.Event event = store.assign(attempt,worm); main(() -> { Player current = getServer().getPlayer(attempt.player()); if (!SafeWormPlacement.eligible(current)) { finish(event.id(),worm,"failed","Player left the eligible encounter",attempt.player()); return; } current.sendMessage(Component.text("Quest discovered: "+event.title()+". Survive "+attempt.definition().survive()+" seconds or defeat the worm. This encounter has no additional Dunemark payout.")); }); } catch (Exception e) { main(() -> WormBridge.retire(core,worm)); finish(attempt.id(),null,"failed","Assignment could not be confirmed",attempt.player()); } });
    }

    private void monitor() {
        World world = getServer().getWorld("arrakis");
        if (!ready || !engineHost(serverId, world) || !activeBusy.compareAndSet(false,true)) return;
        // Each pass clears assigned and rebuilds it from the store's active events whose player is
        // still eligible. Preparing events fail once two database minutes pass, and outcome is
        // passed true because eligibility was already checked. Storage errors are ignored until
        // the next pass.
        worker.execute(() -> { try { QuestStore.Active state = store.active(); main(() -> { assigned.clear(); for (QuestStore.Event event : state.events()) { if (event.status().equals("preparing")) { if (QuestRules.outcome(event,true,state.now()).equals("failed")) finish(event.id(),event.worm(),"failed","Encounter preparation interrupted",event.player()); continue; } Player player = event.player()==null?null:getServer().getPlayer(event.player()); if (!SafeWormPlacement.eligible(player)) { finish(event.id(),event.worm(),"failed","Player died, left Arrakis or entered a protected area",event.player()); continue; } assigned.add(event.player()); if (QuestRules.outcome(event,true,state.now()).equals("completed")) finish(event.id(),event.worm(),"completed","Survived the authoritative encounter duration",event.player()); } }); } catch (Exception ignored) {} finally { activeBusy.set(false); } });
    }

    private void finish(UUID event, UUID worm, String status, String reason, UUID player) {
        // store.finish reports whether the row changed. The worm is retired and the player
        // released from assigned even when the save fails, but the completion message is sent only
        // after a confirmed change.
        worker.execute(() -> { boolean changed=false; try { changed = store.finish(event,status,reason); } catch (Exception e) { getLogger().warning("Quest outcome could not be saved; no payout or success asserted."); } boolean confirmed = changed; main(() -> { if (worm != null) WormBridge.retire(core,worm); if (player != null) assigned.remove(player); Player owner = player==null?null:getServer().getPlayer(player); if (confirmed && owner!=null && status.equals("completed")) owner.sendMessage(Component.text("Quest completed. No additional Dunemark reward is configured.")); }); });
    }

    /**
     * Runs at MONITOR priority so the death is final; only entities carrying both tags count, and
     * tags that do not parse as UUIDs are ignored. No worm id is passed because the body is
     * already dead.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void wormDeath(EntityDeathEvent event) { String id = event.getEntity().getPersistentDataContainer().get(eventKey,PersistentDataType.STRING), player = event.getEntity().getPersistentDataContainer().get(playerKey,PersistentDataType.STRING); if (id == null || player == null) return; try { UUID owner = UUID.fromString(player); Player current = getServer().getPlayer(owner); finish(UUID.fromString(id),null,QuestRules.defeated(SafeWormPlacement.eligible(current)),SafeWormPlacement.eligible(current)?"Encounter worm defeated":"Player was no longer eligible",owner); } catch (IllegalArgumentException ignored) {} }
    /**
     * Retires any entity in a loading arrakis chunk whose expiry tag lies in the past, catching
     * worms that were not loaded when their encounter ended.
     */
    @EventHandler public void chunkLoaded(ChunkLoadEvent event) {
        if (!event.getWorld().getName().equalsIgnoreCase("arrakis")) return;
        for (Entity entity : event.getChunk().getEntities()) {
            Long expiry = entity.getPersistentDataContainer().get(expiryKey,PersistentDataType.LONG);
            if (expiry != null && expiry < System.currentTimeMillis()) WormBridge.retire(core,entity.getUniqueId());
        }
    }

    /**
     * Opens a 27-slot loading menu at once, with slot 22 closing it. The returned inventory is the
     * identity that current later compares against.
     */
    private Inventory loading(Player player, String title, boolean admin) {
        Inventory model = getServer().createInventory(null,27,title);
        NativeMenus.inventory(this,player,title,model,Map.of(22,player::closeInventory),() -> player.isOnline() && player.hasPermission(admin ? "dune.quests.admin" : "dune.quests.view"));
        return model;
    }
    /**
     * Guards async results: the player must still be online, be the same UUID, hold the permission
     * and still be viewing this exact menu.
     */
    private boolean current(Player p, UUID owner, Inventory model, boolean admin) { return p.isOnline() && p.getUniqueId().equals(owner) && p.hasPermission(admin ? "dune.quests.admin" : "dune.quests.view") && NativeMenus.isCurrent(p,model); }

    private void own(Player player) {
        if (!ready || !player.hasPermission("dune.quests.view")) { player.sendMessage("Quest records are unavailable or permission is missing."); return; }
        // Loads the player's events off-thread, then, if the loading menu is still current, lists
        // one choice per event with a detail page and a Back option that reloads this list; an
        // empty result shows a single placeholder choice.
        Inventory model = loading(player,"Discoveries · Loading",false); UUID owner = player.getUniqueId(); worker.execute(() -> { try { List<QuestStore.Event> rows = store.player(owner); main(() -> { if (!current(player,owner,model,false)) return; List<NativeMenus.Choice> choices = new ArrayList<>(); for (QuestStore.Event event : rows) choices.add(new NativeMenus.Choice(event.title()+" · "+event.status(), event.description(), () -> { if (player.isOnline() && player.hasPermission("dune.quests.view")) NativeMenus.show(this,player,event.title(),event.description()+"\nStatus: "+event.status()+"\nNo additional Dunemark payout is configured.",List.of(new NativeMenus.Choice("Back","Your discovered quests",()->own(player)))); })); if (choices.isEmpty()) choices.add(new NativeMenus.Choice("No discoveries yet","Quest opportunities are uncovered while playing.",()->{})); NativeMenus.show(this,player,"Your Discoveries","Only quests assigned to or discovered by your Minecraft UUID appear here.",choices); }); } catch (Exception unavailable) { main(() -> { if (current(player,owner,model,false)) player.sendMessage("Quest history could not be verified. Try again shortly."); }); } });
    }

    private void admin(Player player) {
        if (!ready || !player.hasPermission("dune.quests.admin")) { player.sendMessage("Current dune.quests.admin permission is required."); return; }
        // Lists each quest definition with its hidden flag, interval, survival time and version;
        // clicking one sends the admin, if still permitted, a chat link to the web quest panel.
        Inventory model = loading(player,"Quest Engine · Loading",true); UUID owner = player.getUniqueId(); worker.execute(() -> { try { List<QuestStore.Definition> definitions = store.definitions(); main(() -> { if (!current(player,owner,model,true)) return; List<NativeMenus.Choice> choices = new ArrayList<>(); for (QuestStore.Definition d : definitions) choices.add(new NativeMenus.Choice(d.title(), "Hidden: "+d.hidden()+" · interval "+d.interval()+"s · survival "+d.survive()+"s · version "+d.version(), () -> { if (player.hasPermission("dune.quests.admin")) player.sendMessage(Component.text("Open authoritative quest administration →").clickEvent(ClickEvent.openUrl("https://cp.questpanel.example/#quests"))); })); NativeMenus.show(this,player,"Quest Administration", "Worm cap: two, fixed. No additional Dunemark rewards. Configuration is versioned in the website control panel.", choices); }); } catch (Exception unavailable) { main(() -> player.sendMessage("Quest engine configuration is unavailable.")); } });
    }

    /**
     * Console and other non-player senders only get a message; exactly one argument equal to admin
     * opens the admin menu, and anything else opens the sender's own history.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { if (!(sender instanceof Player player)) { sender.sendMessage("Open the authenticated website quest administration panel."); return true; } if (args.length == 1 && args[0].equalsIgnoreCase("admin")) admin(player); else own(player); return true; }
}
