/*
 * Formats chat lines, join messages and quit messages per permission group on a Bukkit server, and
 * runs chat-driven wizards that add groups or edit their formats. Global switches and fallback
 * formats come from config.yml in config, while formats.yml in base holds one top-level section
 * per group with optional format, JoinMessage and QuitMessage keys. init loads both and must run
 * before any handler, since the Boolean flags stay null until then. The join, quit and chat
 * handlers pick the last group, in key order, whose ccf.<group> permission the player holds and
 * which has the wanted key, then expand %p, & colour codes and date and time tokens. The /ccf or
 * /braviria command starts a wizard by writing the player's state through setCreatorParam; from
 * then on each chat message from that player is cancelled and read as the next answer, with state
 * kept in the parallel lists Creator and Createparams.
 */
package braviria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.Metrics;

/**
 * Minecraft plugin for per-group chat, join and quit formats
 */
public class BraviRia extends JavaPlugin implements Listener {

    // Default variables
    public static final Logger _log = Logger.getLogger("Minecraft");
    /**
     * Contents of config.yml, obtained from getConfig in init; checkconfig fills its missing keys
     * with defaults before any flag is read from it.
     */
    private FileConfiguration config;
    /**
     * Contents of formats.yml. Each top-level key is a group name; the handlers, the edit wizard
     * and editgroup all turn the key set into an array of names and work with positions in that
     * array.
     */
    private FileConfiguration base;
    /**
     * Read from global.enabled in init. When false the chat handler leaves ordinary chat
     * unformatted, but onJoin and onQuit still apply their formats because they never test it.
     */
    private Boolean enabled;
    private Boolean debug;
    /**
     * Read from changenick.authors; only the chat handler consults it before applying its fixed
     * format for two fixed player names, while onJoin applies its own fixed format for those names
     * regardless.
     */
    private Boolean changenickAuthors;
    private Boolean metrics;
    /**
     * Only switches on extra warning output, in the server log at enable time and to each joining
     * player; nothing in this class sets it to true.
     */
    public Boolean experemental = false;
    /**
     * Players currently inside the add or edit wizard. Position i here matches position i of
     * Createparams, so every insertion or removal has to be made in both lists together.
     */
    private ArrayList<Player> Creator = new ArrayList<Player>();
    /**
     * One String[6] per wizard player, with slots operation 0, group 1, format 2, step 3, edittype
     * 4 and page 5, as mapped by the get, set and del methods below.
     */
    private Vector Createparams = new Vector();
    /**
     * Supplies the message texts; their %1 and %2 markers are filled in with String.replace at
     * each use, and init passes it the languages read from config.yml.
     */
    Languages lang = new Languages();

    @Override
    public void onEnable() {
        // Must come first: the Boolean flags are null until init reads them, and the checks below
        // would throw when unboxing null.
        init();
        _log.info("[BraviRia] " + lang.Starting_plugin);
        if (debug) {
            _log.warning("[BraviRiaDebug] " + lang.Debug_enabled);
        }
        if (enabled) {
            _log.info("[BraviRia] " + lang.Chat_format_started);
        }
        if (experemental) {
            _log.warning("[BraviRiaExperemental] WARNING! YOU USING AN EXPEREMENTAL VERSION OF BraviRia");
        }
        // Metrics are started only here; a later /ccf reload rereads the flag but neither starts
        // nor stops them.
        if (metrics) {
            try {
                Metrics initmetrics = new Metrics(this);
                initmetrics.start();
                _log.info("[BraviRia] Metrics enabled");
            } catch (IOException e) {
                _log.info("[BraviRia] Metrics enabling error");
            }
        }
        // Registers this class as its own listener after init, so no event reaches a handler
        // before config and base are loaded.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // enabled keeps the value from the most recent init, so a reload that turned formatting
        // off also suppresses this end message.
        if (enabled) {
            _log.info("[BraviRia] " + lang.Chat_format_ended);
        }
        _log.info("[BraviRia] " + lang.Stop_plugin);
    }

    /**
     * Handles both command names the same way. A player's op status is dropped for the whole
     * method, so hasPermission answers without the op grant, and is given back before returning;
     * no branch returns early, so every path reaches that restore, and the final true keeps the
     * server from printing its own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Ugly things about permissions
        Boolean op = false;
        if (sender.isOp() && sender instanceof Player) { // The console and other senders that are no player can't change their op
            op = true;
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
            }
            sender.setOp(false);
        }
        // Any one of the three command nodes or the wildcard opens the command; each subcommand
        // below checks its own node again.
        if (!sender.hasPermission("ccfcmds.reload") && !sender.hasPermission("ccfcmds.addgroup") && !sender.hasPermission("ccfcmds.edit") && !sender.hasPermission("ccfcmds.*")) {
            sender.sendMessage(ChatColor.RED + lang.No_permission);
            // Holders of only the older ccf.reload or ccf.addgroup nodes are told which new node
            // goes with each subcommand.
            if (sender.hasPermission("ccf.reload") || sender.hasPermission("ccf.addgroup")) {
                sender.sendMessage(ChatColor.GREEN + "[CCF] Old permissions is no longer supported, please use ccfcmds.* or one of this:");
                sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.reload").replace("%2", "/ccf reload"));
                sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.addgroup").replace("%2", "/ccf addgroup"));
                sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.edit").replace("%2", "/ccf edit"));
            }
        } else {
            // Any other command name routed to this plugin does nothing beyond the op restore.
            if (command.getName().equalsIgnoreCase("braviria") || command.getName().equalsIgnoreCase("ccf")) {
                if (args.length > 0) {
                    // Reload reruns init, which rereads both files and every flag; sessions in
                    // Creator are left as they are. The first debug line tests the flags as they
                    // were before init and the second as they are after, so toggling debug in the
                    // file shows only one of them.
                    if (args[0].equalsIgnoreCase("reload") && (sender.hasPermission("ccfcmds.reload") || sender.hasPermission("ccfcmds.*"))) { // Filter for reload command and its permissions
                        // Let's check is debug and plugin enabled for enabling and disabling log messages for them
                        if (debug && enabled) {
                            _log.info("[BraviRiaDebug] " + lang.Chat_format_ended);
                        }
                        // Time for raloading
                        init(); // Init config files and set default variables
                        sender.sendMessage(ChatColor.GREEN + lang.Reloaded);
                        // Again checking debug and enabled
                        if (debug && enabled) {
                            _log.info("[BraviRiaDebug] " + lang.Chat_format_started);
                        }
                        // Logged whether or not debug is on, naming the sender.
                        _log.info("[BraviRia] " + lang.Reloaded_by.replace("%1", sender.getName()));
                    } else if ((args[0].equalsIgnoreCase("addgroup") || args[0].equalsIgnoreCase("edit")) && !(sender instanceof Player)) { // The creators take their answers from a player's chat
                        sender.sendMessage(ChatColor.RED + "[CCF] /ccf " + args[0].toLowerCase() + " is for players only");
                    } else if (args[0].equalsIgnoreCase("addgroup") && (sender.hasPermission("ccfcmds.addgroup") || sender.hasPermission("ccfcmds.*"))) { // Filter for addgroup command and its permissions
                        if (debug) { // Check debug
                            _log.info("[BraviRiaDebug] " + lang.Creating_group.replace("%1", sender.getName()));
                        }
                        sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Group_creating_step_1_1);
                        sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_2.replace("%1", "\"exit\""));
                        sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_3);
                        // Writing operation enrols the player in Creator; step 0 makes his next
                        // chat message the group name.
                        setCreatorParam((Player) sender, "operation", "add");
                        setCreatorParam((Player) sender, "step", "0");
                    } else if (args[0].equalsIgnoreCase("edit") && (sender.hasPermission("ccfcmds.edit") || sender.hasPermission("ccfcmds.*"))) { // Filter for edit command and its permissions
                        // Prepare for editing
                        if (debug) { // Debugging part
                            _log.info("[BraviRiaDebug] " + lang.Editting_group.replace("%1", sender.getName()));
                        }
                        sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Edit_starting);
                        sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_2.replace("%1", "\"exit\""));
                        sender.sendMessage(ChatColor.WHITE + lang.Page_tutorial_1.replace("%1", "next").replace("%2", "prev"));
                        sender.sendMessage(ChatColor.WHITE + lang.Page_tutorial_2);
                        // getKeys(false).toString() gives text like "[vip, admin]"; the brackets
                        // are cut off and the rest split on ", ". With no groups the result is one
                        // empty string rather than an empty array.
                        String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
                        // Ten names per page plus one: 25 groups give 25/10+1 = 3 pages.
                        Integer pages = (groups.length / 10) + 1;
                        sender.sendMessage(ChatColor.WHITE + lang.Current_page.replace("%1", "1").replace("%2", Integer.toString(pages)));
                        // Shows page 1 numbered from 1; the number a player types back is reduced
                        // by one to index this same order of keys.
                        for (int i = 0; i < 10 && i < groups.length; i++) {
                            sender.sendMessage(ChatColor.GOLD + Integer.toString(i + 1) + ". " + ChatColor.WHITE + groups[i]);
                            // The wizard state is written on each pass of the listing loop;
                            // repeating the same values changes nothing, and since the array has
                            // at least one entry the loop runs at least once.
                            setCreatorParam((Player) sender, "operation", "edit");
                            setCreatorParam((Player) sender, "step", "0");
                            setCreatorParam((Player) sender, "page", "1");
                        }
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Unknown_command);
                    }
                } else {
                    // Without arguments only the subcommands the sender holds a node for are
                    // listed.
                    sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Commands_1);
                    if (sender.hasPermission("ccfcmds.addgroup") || sender.hasPermission("ccfcmds.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/ccf addgroup - " + lang.Description_addgroup);
                    }
                    if (sender.hasPermission("ccfcmds.reload") || sender.hasPermission("ccfcmds.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/ccf reload - " + lang.Description_reload);
                    }
                    if (sender.hasPermission("ccfcmds.edit") || sender.hasPermission("ccfcmds.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/ccf edit - " + lang.Description_edit);
                    }
                }
            }
        }
        if (op) {
            sender.setOp(true);
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Restore_op);
            }
        }
        return true;
    }

    /**
     * Clears any wizard session of the leaving player first, so his slots in Creator and
     * Createparams do not outlive him, then sets the quit message from the group formats.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (Creator.contains(event.getPlayer())) {
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Kicked_from_creator.replace("%1", event.getPlayer().getName()));
            }
            delCreatorParam(event.getPlayer(), "all");
        }
        Boolean op = false;
        // Op is dropped while group nodes are checked, so an op matches only the groups granted to
        // him rather than every group, and is given back once the message is set.
        if (event.getPlayer().isOp() && !event.getPlayer().getName().equals("CONSOLE")) { // DeOP user while checking group permissions, OP is restored afterwards
            op = true;
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
            }
            event.getPlayer().setOp(false);
        }
        String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
        // Fallback used when no matching group has a QuitMessage key.
        String format = config.getString("defaults.leave_format");
        if (debug) {
            _log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Leave));
        }
        // Later matches overwrite earlier ones, so of several matching groups the last in key
        // order wins; a matching group without QuitMessage keeps whatever format was chosen before
        // it.
        for (int i = 0; i < groups.length; i++) {
            if (event.getPlayer().hasPermission("ccf." + groups[i])) {
                if (debug) {
                    _log.info("[BraviRiaDebug] " + lang.Determed_group.replace("%1", groups[i]));
                }
                if (base.contains(groups[i] + ".QuitMessage")) {
                    format = base.getString(groups[i] + ".QuitMessage");
                    if (debug) {
                        _log.info("[BraviRiaDebug] " + lang.Determining_format);
                    }
                }
            }
        }
        if (debug) {
            _log.info("[BraviRiaDebug] " + lang.Formated);
        }
        // %p is replaced before & becomes §, and the date and time tokens use SimpleDateFormat
        // patterns, so "%th:%tm" at twenty past two in the afternoon becomes "14:20".
        String formattedtext = format.replace("%p", event.getPlayer().getName()).replace("&", "§").replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss"));
        event.setQuitMessage(formattedtext);
        if (op) {
            event.getPlayer().setOp(true);
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Restore_op);
            }
        }
    }

    /**
     * Builds the join message the way onQuit builds the quit message, from each group's
     * JoinMessage key with defaults.join_format as fallback.
     */
    @EventHandler(ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Boolean op = false;
        if (event.getPlayer().isOp() && !event.getPlayer().getName().equals("CONSOLE")) { // DeOP user while checking group permissions, OP is restored afterwards
            op = true;
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
            }
            event.getPlayer().setOp(false);
        }
        String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
        String format = config.getString("defaults.join_format");
        if (debug) {
            _log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Join));
        }
        // Sent to each joining player whenever experemental is set.
        if (experemental) {
            event.getPlayer().sendMessage(ChatColor.RED + "WARNING! Worked experemetal version of BraviRia!");
        }
        for (int i = 0; i < groups.length; i++) {
            if (event.getPlayer().hasPermission("ccf." + groups[i])) {
                if (debug) {
                    _log.info("[BraviRiaDebug] " + lang.Determed_group.replace("%1", groups[i]));
                }
                if (base.contains(groups[i] + ".JoinMessage")) {
                    format = base.getString(groups[i] + ".JoinMessage");
                    if (debug) {
                        _log.info("[BraviRiaDebug] " + lang.Determining_format);
                    }
                }
            }
        }
        // These two names always get the fixed format below, overriding any group or default
        // format; unlike the chat handler, no config switch governs this.
        if ("ccf_author_one".equals(event.getPlayer().getName()) || "ccf_author_two".equals(event.getPlayer().getName())) {
            format = "&2[CCF]%p&f connected";
        }
        if (debug) {
            _log.info("[BraviRiaDebug] " + lang.Formated);
        }
        // Each gettime call reads the clock anew, so the six tokens come from separate reads of
        // the time.
        String formattedtext = format.replace("%p", event.getPlayer().getName()).replace("&", "§").replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss"));
        event.setJoinMessage(formattedtext);
        if (op) {
            event.getPlayer().setOp(true);
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Restore_op);
            }
        }
    }

    /**
     * Runs on the asynchronous chat thread, also for events other plugins have already cancelled.
     * A player outside the wizard gets his line formatted when formatting is on; a wizard player's
     * message is cancelled and handled as an answer by the edit or add branch, chosen by his
     * stored operation. An IOException from saving formats.yml leaves the handler.
     */
    @EventHandler(ignoreCancelled = false)
    public void AsyncPlayerChatEvent(AsyncPlayerChatEvent event) throws IOException {
        // Both stay null for players outside the wizard; the wizard branches below run only for
        // wizard players, so they use them without checks.
        Integer opstep = null;
        Player opuser = null;
        if (Creator.contains(event.getPlayer())) { // Player is in the add or edit creator, so the message is a creator answer, not chat
            // getCreatorParam yields "0" when no step is stored, and every stored step is a
            // number, so parseInt gets digits here.
            opstep = Integer.parseInt(getCreatorParam(event.getPlayer(), "step"));
            opuser = event.getPlayer();
        }
        // Wizard players are excluded even when formatting is on, so their answers fall through to
        // the branches below.
        if (enabled && (!Creator.contains(event.getPlayer()))) {
            Boolean op = false;
            if (event.getPlayer().isOp()) { // An op has every permission, so only the permissions set for him count; his op is left alone, as this runs off the main thread
                op = true;
                if (debug) {
                    _log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
                }
            }
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Writed_message));
            }
            String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
            String format = config.getString("defaults.message_format");
            for (int i = 0; i < groups.length; i++) {
                // For an op hasPermission is true for every node, so a group counts for him only
                // when the node is actually set on him; anyone else needs only hasPermission.
                if (event.getPlayer().hasPermission("ccf." + groups[i]) && (!op || event.getPlayer().isPermissionSet("ccf." + groups[i]))) {
                    if (debug) {
                        _log.info("[BraviRiaDebug] " + lang.Determed_group.replace("%1", groups[i]));
                    }
                    if (base.contains(groups[i] + ".format")) {
                        format = base.getString(groups[i] + ".format");
                        if (debug) {
                            _log.info("[BraviRiaDebug] " + lang.Determining_format);
                        }
                    }
                }
            }
            // Applied after group selection, so when changenick.authors is true it overrides any
            // group format for these names.
            if (changenickAuthors && ("ccf_author_one".equals(event.getPlayer().getName()) || "ccf_author_two".equals(event.getPlayer().getName()))) {
                format = "&2[CCF]%p&f: %m";
            }
            String formattedtext;
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Replacing_variables);
            }
            // ccf.cmr lets & codes in the player's own text become colours. Without it only the
            // format's & codes are converted, because & is replaced before the message is
            // inserted.
            if (event.getPlayer().hasPermission("ccf.cmr") && (!op || event.getPlayer().isPermissionSet("ccf.cmr"))) {
                // %m must be replaced last: "%tm" and "%dm" also end in "%m", so inserting the
                // message first would turn "%tm" into "%t" followed by the message. The message's
                // own % signs are doubled because Bukkit passes the chat format through
                // String.format, where "%%" prints a single %.
                formattedtext = format.replace("%p", event.getPlayer().getName()).replace("&", "§").replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss")).replace("%m", event.getMessage().replace("&", "§").replace("%", "%%"));
            } else {
                formattedtext = format.replace("&", "§").replace("%p", event.getPlayer().getName()).replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss")).replace("%m", event.getMessage().replace("%", "%%"));
            }
            event.setFormat(formattedtext);
            if (op) {
                if (debug) {
                    _log.info("[BraviRiaDebug] " + lang.Restore_op);
                }
            }
            if (debug) {
                _log.info("[BraviRiaDebug] " + lang.Formated);
            }
        } else if ("edit".equals(getCreatorParam(event.getPlayer(), "operation"))) {
            // The edit node is checked again on every answer, so a wizard player who lacks it has
            // his messages passed to normal chat, uncancelled and not formatted by this plugin.
            if (Creator.contains(event.getPlayer()) && (event.getPlayer().hasPermission("ccfcmds.edit") || event.getPlayer().hasPermission("ccfcmds.*"))) {
                // page was set to 1 when the wizard started, so parseInt has a value here.
                Integer oppage = Integer.parseInt(getCreatorParam(event.getPlayer(), "page"));
                // Cancelled so the answer is never broadcast to other players.
                event.setCancelled(true);
                // Only the exact lowercase word exit leaves; the session is dropped without a
                // message to the player.
                if (event.getMessage().equals("exit")) {
                    delCreatorParam(event.getPlayer(), "all");
                    if (debug) {
                        _log.info("[BraviRiaDebug] " + lang.Exit_from_creator.replace("%1", event.getPlayer().getName()));
                    }
                } else {
                    // Answers are processed by step in the order 3, 1, 0, each block possibly
                    // raising opstep, and only then is the prompt for the resulting step shown by
                    // the chain below; this order keeps an answer that advances one step from also
                    // being read as the answer to the next. At step 3, no goes back to the colour
                    // help and yes moves on to step 4; any other text stays at 3 and becomes the
                    // new format.
                    if (opstep == 3) {
                        if (event.getMessage().toLowerCase().equals("no")) {
                            opstep = 2;
                            setCreatorParam(event.getPlayer(), "step", "2");
                        } else if (event.getMessage().toLowerCase().equals("yes")) {
                            opstep++;
                            setCreatorParam(event.getPlayer(), "step", opstep.toString());
                        }
                    }
                    // Step 1 expects 1 for chat format, 2 for join message or 3 for quit message.
                    // A valid choice raises opstep to 2 without storing it: the step-2 prompt
                    // below stores step 3 at once, so step 2 is never kept between messages.
                    if (opstep == 1) {
                        // Text that is not a whole number makes parseInt throw, and the handler
                        // ends there with the stored step unchanged.
                        Integer edit_type = Integer.parseInt(event.getMessage());
                        if (edit_type < 4 && edit_type > 0) {
                            opstep++;
                            setCreatorParam(event.getPlayer(), "edittype", edit_type.toString());
                        } else {
                            opuser.sendMessage(ChatColor.RED + lang.Incorrect_Value);
                        }
                    }
                    // At step 0, next and prev move the stored page without range checks, which
                    // the listing below applies; any other text is a 1-based number from the list,
                    // so 12 selects index 11, the second entry of page 2.
                    if (opstep == 0) {
                        if (event.getMessage().toLowerCase().equals("next")) {
                            oppage++;
                            setCreatorParam(event.getPlayer(), "page", oppage.toString());
                        } else if (event.getMessage().toLowerCase().equals("prev")) {
                            oppage--;
                            setCreatorParam(event.getPlayer(), "page", oppage.toString());
                        } else {
                            String[] checks = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
                            Integer group = Integer.parseInt(event.getMessage()) - 1;
                            // Valid numbers run from 1 to the number of keys; the key list is read
                            // again here, so the stored index refers to the key order at this
                            // moment.
                            if (checks.length > group && group >= 0) {
                                opstep++;
                                setCreatorParam(event.getPlayer(), "step", opstep.toString());
                                setCreatorParam(event.getPlayer(), "group", group.toString());
                            } else {
                                opuser.sendMessage(ChatColor.RED + lang.Incorrect_Value);
                            }
                        }
                    }
                    // Still at step 0 after a page move or a rejected number, so the page is
                    // clamped and shown again.
                    if (opstep == 0) {
                        String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
                        Integer pages = (groups.length / 10) + 1;
                        // An out-of-range page is reported and replaced by the nearest valid one:
                        // with 3 pages, next from page 3 stores 4, which is reported and set back
                        // to 3.
                        if (oppage > pages) {
                            opuser.sendMessage(ChatColor.RED + lang.Page_no_exist.replace("%1", Integer.toString(oppage)));
                            oppage = pages;
                            setCreatorParam(event.getPlayer(), "page", oppage.toString());
                        } else if (oppage < 1) {
                            opuser.sendMessage(ChatColor.RED + lang.Page_no_exist.replace("%1", Integer.toString(oppage)));
                            oppage = 1;
                            setCreatorParam(event.getPlayer(), "page", oppage.toString());
                        }
                        opuser.sendMessage(ChatColor.YELLOW + lang.Current_page.replace("%1", Integer.toString(oppage)).replace("%2", Integer.toString(pages)));
                        // Page p shows indexes (p-1)*10 to (p-1)*10+9, numbered from (p-1)*10+1,
                        // so page 2 of 25 groups lists 11 to 20.
                        for (int i = (oppage - 1) * 10; i < (((oppage - 1) * 10) + 10) && i < groups.length; i++) {
                            opuser.sendMessage(ChatColor.GOLD + Integer.toString(i + 1) + ". " + ChatColor.WHITE + groups[i]);
                        }
                    } else if (opstep == 1) {
                        // Reached right after a group was picked, or after an invalid choice at
                        // step 1, which shows the menu again.
                        opuser.sendMessage(ChatColor.GREEN + lang.Select_operation);
                        opuser.sendMessage(ChatColor.GOLD + "1. " + ChatColor.WHITE + lang.ChatFormat);
                        opuser.sendMessage(ChatColor.GOLD + "2. " + ChatColor.WHITE + lang.Join_message);
                        opuser.sendMessage(ChatColor.GOLD + "3. " + ChatColor.WHITE + lang.Quit_message);
                    } else if (opstep == 2) {
                        // Colour help for the new text; this is the only prompt that stores its
                        // own advance, to step 3.
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_1);
                        opuser.sendMessage(ChatColor.WHITE + "&0 - " + ChatColor.BLACK + lang.Black);
                        opuser.sendMessage(ChatColor.WHITE + "&1 - " + ChatColor.DARK_BLUE + lang.Dark_Blue);
                        opuser.sendMessage(ChatColor.WHITE + "&2 - " + ChatColor.DARK_GREEN + lang.Dark_Green);
                        opuser.sendMessage(ChatColor.WHITE + "&3 - " + ChatColor.DARK_AQUA + lang.Dark_Aqua);
                        opuser.sendMessage(ChatColor.WHITE + "&4 - " + ChatColor.DARK_RED + lang.Dark_Red);
                        opuser.sendMessage(ChatColor.WHITE + "&5 - " + ChatColor.DARK_PURPLE + lang.Dark_Purple);
                        opuser.sendMessage(ChatColor.WHITE + "&6 - " + ChatColor.GOLD + lang.Gold);
                        opuser.sendMessage(ChatColor.WHITE + "&7 - " + ChatColor.GRAY + lang.Gray);
                        opuser.sendMessage(ChatColor.WHITE + "&8 - " + ChatColor.DARK_GRAY + lang.Dark_Gray);
                        opuser.sendMessage(ChatColor.WHITE + "&9 - " + ChatColor.BLUE + lang.Blue);
                        opuser.sendMessage(ChatColor.WHITE + "&a - " + ChatColor.GREEN + lang.Green);
                        opuser.sendMessage(ChatColor.WHITE + "&b - " + ChatColor.AQUA + lang.Aqua);
                        opuser.sendMessage(ChatColor.WHITE + "&c - " + ChatColor.RED + lang.Red);
                        opuser.sendMessage(ChatColor.WHITE + "&d - " + ChatColor.LIGHT_PURPLE + lang.Light_Purple);
                        opuser.sendMessage(ChatColor.WHITE + "&e - " + ChatColor.YELLOW + lang.Yellow);
                        opuser.sendMessage(ChatColor.WHITE + "&f - " + ChatColor.WHITE + lang.White);
                        opuser.sendMessage(ChatColor.GREEN + lang.Editing_step_2_2);
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_3);
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_4);
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_5);
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_6.replace("%1", "&4%p&f: %m"));
                        // Sending %delete% as the text removes the chosen key from the group
                        // instead of setting it.
                        opuser.sendMessage(ChatColor.RED + lang.For_delete.replace("%1", "%delete%"));
                        opstep++;
                        setCreatorParam(event.getPlayer(), "step", opstep.toString());
                    } else if (opstep == 3) {
                        // At step 3 any text other than yes or no is the new format; it is stored
                        // and previewed with %p shown as the language's nickname text, then yes or
                        // no is asked for.
                        String format = event.getMessage();
                        setCreatorParam(event.getPlayer(), "format", format);
                        if (format.equals("%delete%")) {
                            opuser.sendMessage(ChatColor.RED + lang.Deleting.replace("%1", "yes").replace("%2", "no"));
                        } else {
                            opuser.sendMessage(lang.Group_creating_step_2_6.replace("%1", ""));
                            opuser.sendMessage(format.replace("%p", lang.Nickname).replace("&", "§").replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss")));
                            opuser.sendMessage(lang.Group_creating_step_3_1.replace("%1", "yes").replace("%2", "no"));
                        }
                    } else if (opstep == 4) {
                        // Step 4 is reached only by yes at step 3; the stored group index, edit
                        // type and format are applied and the session ends.
                        Integer group = Integer.parseInt(getCreatorParam(event.getPlayer(), "group"));
                        Integer edit_type = Integer.parseInt(getCreatorParam(event.getPlayer(), "edittype"));
                        String format = getCreatorParam(event.getPlayer(), "format");
                        // Saves formats.yml on the chat thread; an IOException from the save
                        // propagates before the session is cleared.
                        editgroup(group, edit_type, format);
                        if (debug) {
                            _log.info("[BraviRiaDebug] " + lang.End_group_editing.replace("%1", opuser.getName()));
                        }
                        opuser.sendMessage(lang.Group_edited);
                        delCreatorParam(event.getPlayer(), "all");
                    }
                }
            }
        } else if ("add".equals(getCreatorParam(event.getPlayer(), "operation"))) {
            // opuser is non-null only for wizard players, so this also excludes everyone outside
            // the wizard; the addgroup node is checked again on every answer.
            if (Creator.contains(opuser) && (event.getPlayer().hasPermission("ccfcmds.addgroup") || event.getPlayer().hasPermission("ccfcmds.*"))) { // check addgroup command and opstep set
                event.setCancelled(true);
                Boolean readgroup = true;
                if (event.getMessage().equals("exit")) { // filter if player say "exit" in chat (means he wants to leave creator
                    // Unlike the edit wizard, leaving here is confirmed to the player.
                    opuser.sendMessage(ChatColor.GREEN + lang.Creation_canceled);
                    delCreatorParam(event.getPlayer(), "all");
                    if (debug) {
                        _log.info("[BraviRiaDebug] " + lang.Exit_from_creator.replace("%1", event.getPlayer().getName()));
                    }
                } else {
                    // no at the confirmation rewinds to step 0 with readgroup false, so the stored
                    // group name is kept and the step-0 code below shows the colour help again;
                    // the next message is then read as a new format.
                    if ((opstep == 2) && event.getMessage().toLowerCase().equals("no")) { // filter if user say "no" on added message confirmation
                        opstep = 0;
                        readgroup = false;
                    }
                    // Step 0 takes the message as the group name; it is refused if formats.yml
                    // already has a section of that name or another wizard session holds the same
                    // name in its group slot, and either refusal ends the session.
                    if (opstep == 0) { // filter for step 1 - recieving message
                        if (readgroup) { // filter for "no" on confirmation
                            setCreatorParam(event.getPlayer(), "group", event.getMessage());
                        }
                        if (base.isConfigurationSection(event.getMessage())) { // Are group exists in file?
                            opuser.sendMessage(ChatColor.RED + lang.Group_exists);
                            delCreatorParam(event.getPlayer(), "all");
                            if (debug) {
                                _log.info("[BraviRiaDebug] " + lang.Kicked_from_creator.replace("%1", event.getPlayer().getName()));
                            }
                        } else { // filter if player didn't canceled command, and group not exists
                            if (check_creating(event.getMessage(), event.getPlayer())) {
                                opuser.sendMessage(ChatColor.RED + lang.Group_alredy_creting);
                                delCreatorParam(event.getPlayer(), "all");
                                if (debug) {
                                    _log.info("[BraviRiaDebug] " + lang.Kicked_from_creator.replace("%1", event.getPlayer().getName()));
                                }
                            } else {
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_1);
                                opuser.sendMessage(ChatColor.WHITE + "&0 - " + ChatColor.BLACK + lang.Black);
                                opuser.sendMessage(ChatColor.WHITE + "&1 - " + ChatColor.DARK_BLUE + lang.Dark_Blue);
                                opuser.sendMessage(ChatColor.WHITE + "&2 - " + ChatColor.DARK_GREEN + lang.Dark_Green);
                                opuser.sendMessage(ChatColor.WHITE + "&3 - " + ChatColor.DARK_AQUA + lang.Dark_Aqua);
                                opuser.sendMessage(ChatColor.WHITE + "&4 - " + ChatColor.DARK_RED + lang.Dark_Red);
                                opuser.sendMessage(ChatColor.WHITE + "&5 - " + ChatColor.DARK_PURPLE + lang.Dark_Purple);
                                opuser.sendMessage(ChatColor.WHITE + "&6 - " + ChatColor.GOLD + lang.Gold);
                                opuser.sendMessage(ChatColor.WHITE + "&7 - " + ChatColor.GRAY + lang.Gray);
                                opuser.sendMessage(ChatColor.WHITE + "&8 - " + ChatColor.DARK_GRAY + lang.Dark_Gray);
                                opuser.sendMessage(ChatColor.WHITE + "&9 - " + ChatColor.BLUE + lang.Blue);
                                opuser.sendMessage(ChatColor.WHITE + "&a - " + ChatColor.GREEN + lang.Green);
                                opuser.sendMessage(ChatColor.WHITE + "&b - " + ChatColor.AQUA + lang.Aqua);
                                opuser.sendMessage(ChatColor.WHITE + "&c - " + ChatColor.RED + lang.Red);
                                opuser.sendMessage(ChatColor.WHITE + "&d - " + ChatColor.LIGHT_PURPLE + lang.Light_Purple);
                                opuser.sendMessage(ChatColor.WHITE + "&e - " + ChatColor.YELLOW + lang.Yellow);
                                opuser.sendMessage(ChatColor.WHITE + "&f - " + ChatColor.WHITE + lang.White);
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_2);
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_3);
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_4);
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_5);
                                opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_6.replace("%1", "&4%p&f: %m"));
                                // Advances to step 1, where the next message is taken as the
                                // format.
                                opstep++;
                                setCreatorParam(event.getPlayer(), "step", opstep.toString());
                            }
                        }
                    } else if (opstep == 1) { // step 2 - waiting for format
                        opuser.sendMessage(lang.Group_creating_step_2_6.replace("%1", ""));
                        String format = event.getMessage();
                        setCreatorParam(event.getPlayer(), "format", format);
                        // Preview with %p and %m shown as the language's nickname and message
                        // texts, so the player sees roughly how a chat line would render.
                        opuser.sendMessage(format.replace("%p", lang.Nickname).replace("%m", lang.Message).replace("&", "§").replace("%dy", gettime("yyyy")).replace("%dd", gettime("dd")).replace("%dm", gettime("MM")).replace("%th", gettime("HH")).replace("%tm", gettime("mm")).replace("%ts", gettime("ss")));
                        opuser.sendMessage(lang.Group_creating_step_3_1.replace("%1", "yes").replace("%2", "no"));
                        // Step 2 waits for yes or no; any other text is cancelled and leaves the
                        // step unchanged.
                        opstep++;
                        setCreatorParam(event.getPlayer(), "step", opstep.toString());
                    } else if ((opstep == 2) && event.getMessage().toLowerCase().equals("yes")) { // step 3 - waiting for accept message
                        // take the collected parameters from creator command structure
                        String groupname = getCreatorParam(event.getPlayer(), "group");
                        String format = getCreatorParam(event.getPlayer(), "format");
                        // Only the chat format is set for a new group; its join and quit messages
                        // fall back to the defaults until added through /ccf edit.
                        addnewgroup(groupname, format);
                        if (debug) {
                            _log.info("[BraviRiaDebug] " + lang.Created_group.replace("%1", event.getPlayer().getName()));
                            _log.info("[BraviRiaDebug] " + lang.Group_name.replace("%1", groupname));
                            _log.info("[BraviRiaDebug] " + lang.Group_format.replace("%1", format));
                        }
                        opuser.sendMessage(ChatColor.GREEN + lang.Group_added_succesfully_1);
                        opuser.sendMessage(ChatColor.GOLD + lang.Group_added_succesfully_2);
                        // The node players must be given; every handler matches groups by exactly
                        // ccf.<name>.
                        opuser.sendMessage(ChatColor.GOLD + "ccf." + groupname);
                        // Ending the session also frees the group name for check_creating.
                        delCreatorParam(event.getPlayer(), "all");
                    }
                }
            }
        }
    }

    /**
     * Sets or removes one key of the i-th group in the current key order and saves formats.yml.
     * edit_type 1, 2 and 3 select format, JoinMessage and QuitMessage; %delete% becomes null,
     * which Bukkit's set treats as removing the key. With keys [vip, admin], i 0, type 2 and "&a%p
     * is here" it writes vip.JoinMessage.
     */
    private void editgroup(Integer i, Integer edit_type, String format) throws IOException {
        String type = null;
        // Parsed the same way as the list the player picked from, so i names the same group as
        // long as formats.yml has not changed in between.
        String[] groups = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
        if (edit_type == 1) {
            type = ".format";
        } else if (edit_type == 2) {
            type = ".JoinMessage";
        } else if (edit_type == 3) {
            type = ".QuitMessage";
        }
        if (format.equals("%delete%")) {
            format = null;
        }
        base.set(groups[i] + type, format);
        base.save(this.getDataFolder() + "/formats.yml");
    }

    /**
     * Writes the group's format key and saves formats.yml in the data folder; set with a dotted
     * path creates the group section when it is missing.
     */
    private void addnewgroup(String groupname, String format) throws IOException {
        FileConfiguration.createPath(base.getConfigurationSection(""), groupname + ".format");
        base.set(groupname + ".format", format);
        base.save(this.getDataFolder() + "/formats.yml");
    }

    /**
     * Loads config.yml and formats.yml from the data folder, creating either when missing, fills
     * in config defaults and reads all flags; called from onEnable and from /ccf reload.
     */
    private void init() {// Init configuration files
        config = this.getConfig();
        Boolean readable = true;
        // The object from getConfig is reloaded from disk here; a missing file is written out and
        // then filled by the save in checkconfig.
        try {
            config.load(this.getDataFolder() + "/config.yml");
        } catch (FileNotFoundException ex) {
            _log.info("[BraviRiaDebug] Config not found. Creating...");
            try {
                config.save(this.getDataFolder() + "/config.yml");
            } catch (IOException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex);
        } catch (InvalidConfigurationException ex) {
            // A config.yml that is not valid YAML sets readable to false, so checkconfig fills
            // defaults only in memory and does not overwrite the file.
            readable = false;
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex);
        }
        // Runs before the flags are read, so each getBoolean and getString below finds a value.
        checkconfig(readable);// Add missing parameters to configuration
        enabled = config.getBoolean("global.enabled");
        debug = config.getBoolean("global.debug");
        metrics = config.getBoolean("global.metrics");
        changenickAuthors = config.getBoolean("changenick.authors");
        // Must follow checkconfig so both language keys and the replace flag are present.
        lang.init(config.getString("global.lang"), config.getString("global.console_lang"), this.getDataFolder(), config.getBoolean("global.replace"));
        // The explicit load below reads the file again and, unlike loadConfiguration, reports a
        // missing file by exception, which leads to creating it.
        base = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "formats.yml"));
        try {
            base.load(this.getDataFolder() + "/formats.yml");
        } catch (FileNotFoundException ex) {
            try {
                _log.info("[BraviRiaDebug] Base not found. Creating...");
                // An empty formats.yml is written and read back, leaving base with no groups.
                base.save(this.getDataFolder() + "/formats.yml");
            } catch (IOException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex1);
            }
            try {
                base.load(this.getDataFolder() + "/formats.yml");
            } catch (FileNotFoundException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex1);
            } catch (IOException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex1);
            } catch (InvalidConfigurationException ex1) {
                Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, "Error while loading base.yml", ex);
        }
        // debug is the value just read, so switching it on in the file shows this line on the
        // reload that reads it.
        if (debug) {
            _log.info("[BraviRiaDebug] " + lang.Initialization_complete);
        } // If not debug, shows nothing.
    }

    private void checkconfig(Boolean save) { // This method create missing parameters in config, and saves them unless config.yml couldn't be read
        // Each missing key gets its default: formatting, metrics and the fixed-name chat format
        // on, debug and replace off, English for both languages, and "%p: %m", "&e%p joined the
        // game" and "&e%p left the game" as fallback formats. Keys already present keep their
        // values.
        if (!config.contains("global.enabled")) {
            config.set("global.enabled", true);
        }
        if (!config.contains("global.debug")) {
            config.set("global.debug", false);
        }
        if (!config.contains("global.metrics")) {
            config.set("global.metrics", true);
        }
        if (!config.contains("global.lang")) {
            config.set("global.lang", "en");
        }
        if (!config.contains("global.console_lang")) {
            config.set("global.console_lang", "en");
        }
        if (!config.contains("global.replace")) {
            config.set("global.replace", false);
        }
        if (!config.contains("defaults.message_format")) {
            config.set("defaults.message_format", "%p: %m");
        }
        if (!config.contains("defaults.join_format")) {
            config.set("defaults.join_format", "&e%p joined the game");
        }
        if (!config.contains("defaults.leave_format")) {
            config.set("defaults.leave_format", "&e%p left the game");
        }
        if (!config.contains("changenick.authors")) {
            config.set("changenick.authors", true);
        }
        if (!save) { // A config.yml with an error is kept for its owner to mend
            return;
        }
        try {
            // The save writes every key back, so a readable config.yml is rewritten on each init.
            config.save(this.getDataFolder() + "/config.yml");
        } catch (IOException ex) {
            _log.severe(ex.toString());
        }
    }

    /**
     * Formats the current clock time with a SimpleDateFormat pattern, so "HH" gives the hour 00 to
     * 23; a new formatter per call means none is shared between the chat thread and the main
     * thread.
     */
    private String gettime(String param) {
        return new SimpleDateFormat(param).format(System.currentTimeMillis());
    }

    private String getCreatorParam(Player player, String param) { // This method returns param from creator command structure
        if (Creator.contains(player)) { // Check if player in creator
            Integer op;
            // Slots: operation 0, group 1, format 2, step 3, edittype 4, page 5; the same mapping
            // appears in setCreatorParam and delCreatorParam and must stay identical in all three.
            // Unknown names give null.
            if (param.equalsIgnoreCase("operation")) { // Find param
                op = 0;
            } else if (param.equalsIgnoreCase("group")) {
                op = 1;
            } else if (param.equalsIgnoreCase("format")) {
                op = 2;
            } else if (param.equalsIgnoreCase("step")) {
                op = 3;
            } else if (param.equalsIgnoreCase("edittype")) {
                op = 4;
            } else if (param.equalsIgnoreCase("page")) {
                op = 5;
            } else {
                return null;
            }
            // The player is in Creator here, so the index is not null and addresses his array in
            // Createparams.
            Integer index = getCreatorIndex(player);
            String[] groupParams = (String[]) Createparams.get(index);
            if (groupParams[op] != null) {
                return groupParams[op];
            } else {
                // Only step has a default, "0", so callers can parse it without a null check;
                // other empty slots return null.
                if (op == 3) {
                    return "0";
                }
            }
        }
        return null;
    }

    /**
     * Stores one named value in the player's slot array, enrolling him on first use; an unknown
     * name is only logged and does not enrol him.
     */
    private void setCreatorParam(Player player, String param, String info) {
        Integer op = null; // Find param
        if (param.equalsIgnoreCase("operation")) {
            op = 0;
        } else if (param.equalsIgnoreCase("group")) {
            op = 1;
        } else if (param.equalsIgnoreCase("format")) {
            op = 2;
        } else if (param.equalsIgnoreCase("step")) {
            op = 3;
        } else if (param.equalsIgnoreCase("edittype")) {
            op = 4;
        } else if (param.equalsIgnoreCase("page")) {
            op = 5;
        }
        if (op != null) {
            // The new player is appended to Creator, so getCreatorIndex gives size-1, which equals
            // Createparams' size while both lists are aligned, making the add an append at the
            // matching position.
            if (!Creator.contains(player)) { // Check is player in mass
                Creator.add(player);
                Integer index = getCreatorIndex(player);
                String[] groupParams = new String[6];
                Createparams.add(index, groupParams);
            }
            Integer index = getCreatorIndex(player);
            String[] groupParams = (String[]) Createparams.get(index);
            // The array is changed in place; the set stores the same reference back.
            groupParams[op] = info;
            Createparams.set(index, groupParams);
        } else {
            _log.warning("Can't set param " + param + " for player " + player.getName());
        }
    }

    /**
     * Clears one slot, or with "all" drops the player's whole session from both lists; for a
     * player outside the wizard it only logs a warning.
     */
    private void delCreatorParam(Player player, String param) {
        if (Creator.contains(player)) { // Check if player in creator
            Integer op = null; // Find param to delete
            if (param.equalsIgnoreCase("operation")) {
                op = 0;
            } else if (param.equalsIgnoreCase("group")) {
                op = 1;
            } else if (param.equalsIgnoreCase("format")) {
                op = 2;
            } else if (param.equalsIgnoreCase("step")) {
                op = 3;
            } else if (param.equalsIgnoreCase("edittype")) {
                op = 4;
            } else if (param.equalsIgnoreCase("page")) {
                op = 5;
            } else if (param.equalsIgnoreCase("all")) {
                // -1 marks removal of the whole session rather than a single slot.
                op = -1;
            } 
            Integer index = getCreatorIndex(player);
            if (op != -1) {
                String[] groupParams = (String[]) Createparams.get(index);
                groupParams[op] = null;
                Createparams.set(index, groupParams);
            } else {
                // intValue makes Vector remove by position; passing the Integer would select
                // remove(Object) and search for an equal element instead. Createparams is trimmed
                // before Creator so the index still matches when it is used.
                Createparams.remove(index.intValue());
                Creator.remove(player);
            }
        } else {
            _log.warning("Can't delete param " + param + " from player " + player.getName());
        }
    }

    /**
     * Position of the player in Creator, found by reference comparison, or null when he is not in
     * it.
     */
    private Integer getCreatorIndex(Player player) {
        if (Creator.contains(player)) {
            for (int i = 0; i < Creator.size(); i++) { // Cycle for finding out player id in mass
                if (Creator.get(i) == player) { // If it iteration is index
                    return i;
                }
            }
        }
        return null;
    }
    
    /**
     * True when some other wizard session already holds groupname in its group slot. The caller's
     * own slot, just set to this name by the step-0 code, is skipped by comparing positions, so
     * the caller is not refused because of himself.
     */
    private Boolean check_creating(String groupname, Player player) {
        for (int i = 0; i < Createparams.size(); i++) { // Cycle for finding out if others creating group same group as us
            String[] tocheck = (String[]) Createparams.get(i); 
            if (groupname.equals(tocheck[1])) {
                // The Integer from getCreatorIndex is unboxed against i; the caller is always in
                // Creator here, so it is never null.
                if (getCreatorIndex(player) != i) {
                    _log.info("Group "+groupname+" already creating");
                    return true;
                }
            }
        }
        // No other session claims the name, so creation may go on.
        return false;
    }
}
