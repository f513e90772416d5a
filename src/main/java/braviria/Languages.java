/*
 * Loads two YAML text tables, one of in-game messages and one of console messages, from the plugin
 * data folder under languages/<code>/. Keys missing from a table get English defaults, and the
 * table is saved back. A remote language server is then asked over HTTP for a newer version; if
 * there is one, each listed key is downloaded and the file is saved again. init drives the whole
 * sequence for each table in turn: load, fall back when the file is missing, fill defaults, run
 * the server update, and copy every key into a public String field. The two YamlConfiguration
 * fields are the state these methods share, so a table must be loaded before its check method
 * runs, and both must finish before the fields are read.
 */
package braviria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The public fields below hold the resolved texts; each stays null until init assigns it, so init
 * must run before any caller reads them.
 */
public class Languages extends JavaPlugin implements Listener {
    
    /**
     * Each field is assigned from the YAML key with exactly the same name. Starting_plugin through
     * End_group_editing, except Group_alredy_creting, come from console_lang; all the rest come
     * from game_lang. Placeholders such as %1, %p or %m are stored as they are and are not filled
     * in here.
     */
    public String Unknown_command, Commands_1, Description_addgroup,
            Description_reload, Description_edit, No_permission, Reloaded, Group_creating_step_1_1, Group_creating_step_1_2, Group_creating_step_1_3,
            Group_creating_step_2_1, Group_creating_step_2_2, Group_creating_step_2_3, Group_creating_step_2_4, Group_creating_step_2_5,
            Group_creating_step_2_6, Group_creating_step_3_1, Group_added_succesfully_1, Group_added_succesfully_2, Black, Dark_Blue,
            Dark_Green, Dark_Aqua, Dark_Red, Dark_Purple, Gold, Red, Gray, Dark_Gray, Blue, Green,
            Aqua, Light_Purple, Yellow, White, Nickname, Message, Creation_canceled, Group_exists, Permission_not_supported,
            Use, Group_edited, Quit_message, Current_page, Page_tutorial_1, Edit_starting, Page_tutorial_2, Incorrect_Value,
            Page_no_exist, Select_operation, ChatFormat, Join_message, Editing_step_2_2, For_delete, Deleting, Starting_plugin,
            Debug_enabled, Chat_format_started, Chat_format_ended, Stop_plugin, Player_op_disabling, Restore_op, Reloaded_by,
            Creating_group, Kicked_from_creator, Determining_format, Determed_group, Replacing_variables, Formated, Exit_from_creator,
            Created_group, Group_name, Group_format, Initialization_complete, Requested, Writed_message, Leave, Join, Group_alredy_creting,
            Editting_group, End_group_editing;
    /**
     * In-game message table, shared by init, game_lang_check and server_check; it is loaded,
     * completed with defaults and possibly updated from the server before its values are read.
     */
    private YamlConfiguration game_lang;
    /**
     * Console message table, handled the same way as game_lang but keyed by the separate console
     * language code.
     */
    private YamlConfiguration console_lang;

    /**
     * lang and consolelang name folders under languages/ and may differ. replace decides whether
     * texts from the server overwrite keys that already exist; because it is a local Boolean,
     * changes made to it here never reach the caller, and a null value would fail on unboxing at
     * the first !replace test.
     */
    public void init(String lang, String consolelang, File datafolder, Boolean replace) {
        // true when replace was switched on only because the language is fetched from the server
        Boolean lreplace = false;
        // loadConfiguration gives game_lang a non-null table before the explicit load, so the
        // fallback and default-filling steps below always have an object to work on, even when the
        // file is absent.
        game_lang = YamlConfiguration.loadConfiguration(new File(datafolder, "/languages/" + lang + "/game.yml"));
        try {
            // Loading again by path lets a missing file surface as FileNotFoundException, which is
            // what selects the server lookup and English fallback below.
            game_lang.load(datafolder + "/languages/" + lang + "/game.yml");
        } catch (FileNotFoundException ex) {
            BraviRia._log.log(Level.INFO, "[BraviRia] Language " + lang + " not found. Search on lang-server.example server..");
            String response;
            try {
                // Asks the server whether it has this language; any exception is turned into null
                // so it follows the same path as a negative answer.
                response = this.content("http://lang-server.example/plugin_connect.php?action=check&lang=" + lang);
            } catch (Exception e) {
                response = null;
            }
            // A null reply or one starting with ERR or FALSE counts as no language on the server;
            // any other reply means the server has it, and server_check below will fill the table.
            if (response == null || response.startsWith("ERR") || response.startsWith("FALSE")) {
                BraviRia._log.warning("No language " + lang.toUpperCase() + " on server or can't connect");
                BraviRia._log.log(Level.INFO, "[BraviRia] Language " + lang + " not found on server. Setting English.");
                try {
                    // English fallback. If this load succeeds, lang keeps its requested value, so
                    // game_lang_check later writes the English texts into the requested language's
                    // folder.
                    game_lang.load(datafolder + "/languages/en/game.yml");
                } catch (FileNotFoundException ex1) {
                    try {
                        BraviRia._log.info("[BraviRia] EN translation not found. Installing...");
                        // With no English file either, the table is saved as it stands as the
                        // English file, and lang becomes "en" so the defaults and the server
                        // update also target the English folder.
                        game_lang.save(datafolder + "/languages/en/game.yml");
                        lang = "en";
                    } catch (IOException ex2) {
                        Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex2);
                    }
                } catch (IOException ex1) {
                    Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex1);
                } catch (InvalidConfigurationException ex1) {
                    Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex1);
                }
            } else {
                // The server has the language but no local file exists, so replace is forced on;
                // server texts then overwrite the English defaults that game_lang_check is about
                // to insert. lreplace records that the flag was forced.
                if (!replace) {
                    lreplace = true;
                    replace = true;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex);
        }

        // Must run before server_check, because it guarantees a "version" key (defaulting to
        // "1.0") that server_check parses as a number.
        game_lang_check(datafolder, lang);

        try {
            // A version value that does not parse as a float makes server_check throw; the
            // exception is logged below and only the update is skipped, while the fields are still
            // filled.
            server_check("game", lang, game_lang.getString("version"), replace, datafolder);
        } catch (Exception ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Restores the caller's replace value, so the console table below makes its own decision
        // instead of inheriting a flag forced for the game table.
        if (lreplace) {
            replace = false;
        }

        // Because game_lang_check inserted every one of these keys when absent, each getString
        // here finds a value.
        this.Unknown_command = game_lang.getString("Unknown_command");
        this.Commands_1 = game_lang.getString("Commands_1");
        this.Description_addgroup = game_lang.getString("Description_addgroup");
        this.Description_reload = game_lang.getString("Description_reload");
        this.Description_addgroup = game_lang.getString("Description_addgroup");
        this.No_permission = game_lang.getString("No_permission");
        this.Reloaded = game_lang.getString("Reloaded");
        this.Group_creating_step_1_1 = game_lang.getString("Group_creating_step_1_1");
        this.Group_creating_step_1_2 = game_lang.getString("Group_creating_step_1_2");
        this.Group_creating_step_1_3 = game_lang.getString("Group_creating_step_1_3");
        this.Group_creating_step_2_1 = game_lang.getString("Group_creating_step_2_1");
        this.Group_creating_step_2_2 = game_lang.getString("Group_creating_step_2_2");
        this.Group_creating_step_2_3 = game_lang.getString("Group_creating_step_2_3");
        this.Group_creating_step_2_4 = game_lang.getString("Group_creating_step_2_4");
        this.Group_creating_step_2_5 = game_lang.getString("Group_creating_step_2_5");
        this.Group_creating_step_2_6 = game_lang.getString("Group_creating_step_2_6");
        this.Group_creating_step_3_1 = game_lang.getString("Group_creating_step_3_1");
        this.Group_added_succesfully_1 = game_lang.getString("Group_added_succesfully_1");
        this.Group_added_succesfully_2 = game_lang.getString("Group_added_succesfully_2");
        this.Black = game_lang.getString("Black");
        this.Dark_Blue = game_lang.getString("Dark_Blue");
        this.Dark_Green = game_lang.getString("Dark_Green");
        this.Dark_Aqua = game_lang.getString("Dark_Aqua");
        this.Dark_Red = game_lang.getString("Dark_Red");
        this.Dark_Purple = game_lang.getString("Dark_Purple");
        this.Gold = game_lang.getString("Gold");
        this.Gray = game_lang.getString("Gray");
        this.Dark_Gray = game_lang.getString("Dark_Gray");
        this.Blue = game_lang.getString("Blue");
        this.Red = game_lang.getString("Red");
        this.Green = game_lang.getString("Green");
        this.Aqua = game_lang.getString("Aqua");
        this.Light_Purple = game_lang.getString("Light_Purple");
        this.Yellow = game_lang.getString("Yellow");
        this.White = game_lang.getString("White");
        this.Nickname = game_lang.getString("Nickname");
        this.Message = game_lang.getString("Message");
        this.Creation_canceled = game_lang.getString("Creation_canceled");
        this.Group_exists = game_lang.getString("Group_exists");
        this.Permission_not_supported = game_lang.getString("Permission_not_supported");
        this.Use = game_lang.getString("Use");
        this.Description_edit = game_lang.getString("Description_edit");
        this.Edit_starting = game_lang.getString("Edit_starting");
        this.Page_tutorial_1 = game_lang.getString("Page_tutorial_1");
        this.Page_tutorial_2 = game_lang.getString("Page_tutorial_2");
        this.Current_page = game_lang.getString("Current_page");
        this.Incorrect_Value = game_lang.getString("Incorrect_Value");
        this.Page_no_exist = game_lang.getString("Page_no_exist");
        this.Select_operation = game_lang.getString("Select_operation");
        this.ChatFormat = game_lang.getString("ChatFormat");
        this.Join_message = game_lang.getString("Join_message");
        this.Quit_message = game_lang.getString("Quit_message");
        this.Editing_step_2_2 = game_lang.getString("Editing_step_2_2");
        this.Group_edited = game_lang.getString("Group_edited");
        this.For_delete = game_lang.getString("For_delete");
        this.Deleting = game_lang.getString("Deleting");
        this.Group_alredy_creting = game_lang.getString("Group_alredy_creting");

        // The console table goes through the same load, fallback, default and update sequence,
        // keyed by consolelang independently of lang.
        console_lang = YamlConfiguration.loadConfiguration(new File(datafolder, "/languages/" + consolelang + "/console.yml"));
        try {
            console_lang.load(datafolder + "/languages/" + consolelang + "/console.yml");
        } catch (FileNotFoundException ex) {
            BraviRia._log.log(Level.INFO, "[BraviRia] Console language " + consolelang + " not found. Search on lang-server.example server.");
            String response;
            try {
                // Same existence query as for the game table; a failed call becomes null.
                response = this.content("http://lang-server.example/plugin_connect.php?action=check&lang=" + consolelang);
            } catch (Exception e) {
                response = null;
            }
            // A null, ERR or FALSE reply selects the English console file.
            if (response == null || response.startsWith("ERR") || response.startsWith("FALSE")) {
                BraviRia._log.log(Level.INFO, "[BraviRia] Console language " + consolelang + " not found on server. Setting English.");
                try {
                    // If this load succeeds, consolelang is unchanged, so console_lang_check saves
                    // these English texts under the requested console language's folder.
                    console_lang.load(datafolder + "/languages/en/console.yml");
                } catch (FileNotFoundException ex1) {
                    try {
                        BraviRia._log.info("[BraviRia] Console EN translation not found. Installing...");
                        // Unlike the game branch, consolelang is not switched to "en" here, so
                        // later saves still go to the requested console language's folder.
                        console_lang.save(datafolder + "/languages/en/console.yml");
                    } catch (IOException ex2) {
                        Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex2);
                    }
                } catch (IOException ex1) {
                    Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex1);
                } catch (InvalidConfigurationException ex1) {
                    Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex1);
                }
            } else {
                // The same forcing of replace as for the game table, so server texts replace the
                // console defaults when only the server has this language.
                if (!replace) {
                    lreplace = true;
                    replace = true;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex);
        }

        // Fills the console defaults, including "version", before the server update reads them.
        console_lang_check(datafolder, consolelang);

        try {
            // A parse failure on the version is logged and leaves the console table as it was
            // filled locally.
            server_check("console", consolelang, console_lang.getString("version"), replace, datafolder);
        } catch (Exception ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (lreplace) {
        }

        // Each console key read here was guaranteed by console_lang_check, so none of these fields
        // is left null.
        this.Starting_plugin = console_lang.getString("Starting_plugin");
        this.Debug_enabled = console_lang.getString("Debug_enabled");
        this.Chat_format_started = console_lang.getString("Chat_format_started");
        this.Chat_format_ended = console_lang.getString("Chat_format_ended");
        this.Stop_plugin = console_lang.getString("Stop_plugin");
        this.Player_op_disabling = console_lang.getString("Player_op_disabling");
        this.Restore_op = console_lang.getString("Restore_op");
        this.Reloaded_by = console_lang.getString("Reloaded_by");
        this.Creating_group = console_lang.getString("Creating_group");
        this.Kicked_from_creator = console_lang.getString("Kicked_from_creator");
        this.Determining_format = console_lang.getString("Determining_format");
        this.Determed_group = console_lang.getString("Determed_group");
        this.Replacing_variables = console_lang.getString("Replacing_variables");
        this.Formated = console_lang.getString("Formated");
        this.Exit_from_creator = console_lang.getString("Exit_from_creator");
        this.Created_group = console_lang.getString("Created_group");
        this.Group_name = console_lang.getString("Group_name");
        this.Group_format = console_lang.getString("Group_format");
        this.Initialization_complete = console_lang.getString("Initialization_complete");
        this.Requested = console_lang.getString("Requested");
        this.Writed_message = console_lang.getString("Writed_message");
        this.Join = console_lang.getString("Join");
        this.Leave = console_lang.getString("Leave");
        this.Editting_group = console_lang.getString("Editting_group");
        this.End_group_editing = console_lang.getString("End_group_editing");
    }

    /**
     * Adds the English default for every expected game key that is absent; keys already present,
     * whether from a translation file or the server, keep their text. It runs on every init, so an
     * older file that lacks newer keys gains them, and the result is then saved under
     * languages/<lang>/game.yml.
     */
    private void game_lang_check(File datafolder, String lang) {
        if (!game_lang.contains("Unknown_command")) {
            game_lang.set("Unknown_command", "Unknown command");
        }
        if (!game_lang.contains("Commands_1")) {
            game_lang.set("Commands_1", "Commands:");
        }
        if (!game_lang.contains("Description_addgroup")) {
            game_lang.set("Description_addgroup", "Create new format group");
        }
        if (!game_lang.contains("Description_reload")) {
            game_lang.set("Description_reload", "Reload plugin");
        }
        if (!game_lang.contains("Description_edit")) {
            game_lang.set("Description_edit", "Edit format groups.");
        }
        if (!game_lang.contains("No_permission")) {
            game_lang.set("No_permission", "You don't have permission.");
        }
        if (!game_lang.contains("Reloaded")) {
            game_lang.set("Reloaded", "Plugin reloaded");
        }
        if (!game_lang.contains("Group_creating_step_1_1")) {
            game_lang.set("Group_creating_step_1_1", "Group creation started");
        }
        if (!game_lang.contains("Group_creating_step_1_2")) {
            game_lang.set("Group_creating_step_1_2", "To leave type %1");
        }
        if (!game_lang.contains("Group_creating_step_1_3")) {
            game_lang.set("Group_creating_step_1_3", "Type new group name:");
        }
        if (!game_lang.contains("Group_creating_step_2_1")) {
            game_lang.set("Group_creating_step_2_1", "Color's codes:");
        }
        if (!game_lang.contains("Group_creating_step_2_2")) {
            game_lang.set("Group_creating_step_2_2", "Type message format, where %p - player name, %m -  message");
        }
        if (!game_lang.contains("Group_creating_step_2_3")) {
            // The doubled backslash in the Java literal stores a single backslash character in the
            // text.
            game_lang.set("Group_creating_step_2_3", "Date\\Time: %dy - year, %dm - month, %dd - day, %th - hour, %tm - minute %ts - second");
        }
        if (!game_lang.contains("Group_creating_step_2_4")) {
            game_lang.set("Group_creating_step_2_4", "Use color code before part where you want to set color");
        }
        if (!game_lang.contains("Group_creating_step_2_5")) {
            game_lang.set("Group_creating_step_2_5", "Notice: Color will be changed from the current color code to the next color code");
        }
        if (!game_lang.contains("Group_creating_step_2_6")) {
            game_lang.set("Group_creating_step_2_6", "Example: %1");
        }
        if (!game_lang.contains("Group_creating_step_3_1")) {
            game_lang.set("Group_creating_step_3_1", "Continue: Type %1 or %2");
        }
        if (!game_lang.contains("Group_added_succesfully_1")) {
            game_lang.set("Group_added_succesfully_1", "Group added succesfully");
        }
        if (!game_lang.contains("Group_added_succesfully_2")) {
            game_lang.set("Group_added_succesfully_2", "Add this permission to group or player, that needs to be formated:");
        }
        if (!game_lang.contains("Black")) {
            game_lang.set("Black", "Black");
        }
        if (!game_lang.contains("Dark_Blue")) {
            game_lang.set("Dark_Blue", "Dark Blue");
        }
        if (!game_lang.contains("Dark_Green")) {
            game_lang.set("Dark_Green", "Dark Green");
        }
        if (!game_lang.contains("Dark_Aqua")) {
            game_lang.set("Dark_Aqua", "Dark Aqua");
        }
        if (!game_lang.contains("Dark_Red")) {
            game_lang.set("Dark_Red", "Dark Red");
        }
        if (!game_lang.contains("Dark_Purple")) {
            game_lang.set("Dark_Purple", "Dark Purple");
        }
        if (!game_lang.contains("Gold")) {
            game_lang.set("Gold", "Gold");
        }
        if (!game_lang.contains("Gray")) {
            game_lang.set("Gray", "Gray");
        }
        if (!game_lang.contains("Dark_Gray")) {
            game_lang.set("Dark_Gray", "Dark Gray");
        }
        if (!game_lang.contains("Blue")) {
            game_lang.set("Blue", "Blue");
        }
        if (!game_lang.contains("Green")) {
            game_lang.set("Green", "Green");
        }
        if (!game_lang.contains("Aqua")) {
            game_lang.set("Aqua", "Aqua");
        }
        if (!game_lang.contains("Red")) {
            game_lang.set("Red", "Red");
        }
        if (!game_lang.contains("Light_Purple")) {
            game_lang.set("Light_Purple", "Light Purple");
        }
        if (!game_lang.contains("Yellow")) {
            game_lang.set("Yellow", "Yellow");
        }
        if (!game_lang.contains("White")) {
            game_lang.set("White", "White");
        }
        if (!game_lang.contains("Nickname")) {
            game_lang.set("Nickname", "Nickname");
        }
        if (!game_lang.contains("Message")) {
            game_lang.set("Message", "Message");
        }
        if (!game_lang.contains("Creation_canceled")) {
            game_lang.set("Creation_canceled", "Creation canceled");
        }
        if (!game_lang.contains("Group_exists")) {
            game_lang.set("Group_exists", "Group is already created, meybe you should try another name? Disabling group creator.");
        }
        if (!game_lang.contains("Permission_not_supported")) {
            game_lang.set("Permission_not_supported", "Your permission %1 is no longer supported.");
        }
        if (!game_lang.contains("Use")) {
            game_lang.set("Use", "Use %1 for %2");
        }
       
        if (!game_lang.contains("Edit_starting")) {
            game_lang.set("Edit_starting", "Starting group editor");
        }
        if (!game_lang.contains("Page_tutorial_1")) {
            // The escaped quotes become literal double quotes around the %1 and %2 placeholders in
            // the stored text.
            game_lang.set("Page_tutorial_1", "Type \"%1\" for next page, \"%2\" for previous page");
        }
        if (!game_lang.contains("Page_tutorial_2")) {
            game_lang.set("Page_tutorial_2", "Type number of group you need to edit");
        }
        if (!game_lang.contains("Current_page")) {
            game_lang.set("Current_page", "Current page %1 of %2");
        }
        if (!game_lang.contains("Incorrect_Value")) {
            game_lang.set("Incorrect_Value", "Incorrect value");
        }
        if (!game_lang.contains("Page_no_exist")) {
            game_lang.set("Page_no_exist", "Page %1 no exist");
        }
        if (!game_lang.contains("Select_operation")) {
            game_lang.set("Select_operation", "Choose an action");
        }
        if (!game_lang.contains("ChatFormat")) {
            game_lang.set("ChatFormat", "Change group Chat message format");
        }
        if (!game_lang.contains("Join_message")) {
            game_lang.set("Join_message", "Change group Join message format");
        }
        if (!game_lang.contains("Quit_message")) {
            game_lang.set("Quit_message", "Change group Quit message format");
        }
        if (!game_lang.contains("Editing_step_2_2")) {
            game_lang.set("Editing_step_2_2", "Type message format, where %p - player name");
        }
        if (!game_lang.contains("Group_edited")) {
            game_lang.set("Group_edited", "Group edited");
        }
        if (!game_lang.contains("For_delete")) {
            game_lang.set("For_delete", "For deleting this param from FormatGroup type %1");
        }
        if (!game_lang.contains("Deleting")) {
            game_lang.set("Deleting", "Are you shure, what you want to delete this param? Type %1 or %2");
        }
        if (!game_lang.contains("Group_alredy_creting")) {
            game_lang.set("Group_alredy_creting", "Another user curently creating group with this name. Disable group creator.");
        }
        
        // A table without a version is treated as version 1.0, so any server version above 1.0
        // triggers an update in server_check.
        if (!game_lang.contains("version")) {
            game_lang.set("version", "1.0");
        }

        try {
            // A failed save is only logged; the in-memory table still holds the defaults, so init
            // can still fill the fields.
            game_lang.save(datafolder + "/languages/" + lang + "/game.yml");
        } catch (IOException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading languages", ex);
        }
    }

    /**
     * Console counterpart of game_lang_check: it inserts the English default for each absent
     * console key, keeps existing ones, and saves under languages/<lang>/console.yml.
     */
    private void console_lang_check(File datafolder, String lang) {
        if (!console_lang.contains("Starting_plugin")) {
            console_lang.set("Starting_plugin", "Starting plugin");
        }
        if (!console_lang.contains("Debug_enabled")) {
            console_lang.set("Debug_enabled", "Debug enabled. To disable edit config");
        }
        if (!console_lang.contains("Chat_format_started")) {
            console_lang.set("Chat_format_started", "Starting formatting you chat");
        }
        if (!console_lang.contains("Chat_format_ended")) {
            console_lang.set("Chat_format_ended", "Chat formating disabled");
        }
        if (!console_lang.contains("Stop_plugin")) {
            console_lang.set("Stop_plugin", "Goodbye");
        }
        if (!console_lang.contains("Player_op_disabling")) {
            console_lang.set("Player_op_disabling", "Player is op. Disabling op (for a bit).");
        }
        if (!console_lang.contains("Restore_op")) {
            console_lang.set("Restore_op", "Player is op. Restoring old state.");
        }
        if (!console_lang.contains("Reloaded_by")) {
            console_lang.set("Reloaded_by", "Plugin reloaded by %1");
        }
        if (!console_lang.contains("Creating_group")) {
            console_lang.set("Creating_group", "%1 creating new group");
        }
        if (!console_lang.contains("Kicked_from_creator")) {
            console_lang.set("Kicked_from_creator", "%1 kicked from group creator");
        }
        if (!console_lang.contains("Determining_format")) {
            console_lang.set("Determining_format", "Determining format");
        }
        if (!console_lang.contains("Determed_group")) {
            console_lang.set("Determed_group", "Group %1");
        }
        if (!console_lang.contains("Replacing_variables")) {
            console_lang.set("Replacing_variables", "Replacing variables");
        }
        if (!console_lang.contains("Formated")) {
            console_lang.set("Formated", "Formated");
        }
        if (!console_lang.contains("Exit_from_creator")) {
            console_lang.set("Exit_from_creator", "%1 exit from group creator");
        }
        if (!console_lang.contains("Created_group")) {
            console_lang.set("Created_group", "%1 created group");
        }
        if (!console_lang.contains("Group_name")) {
            console_lang.set("Group_name", "Group name: %1");
        }
        if (!console_lang.contains("Group_format")) {
            console_lang.set("Group_format", "Group format: %1");
        }
        if (!console_lang.contains("Initialization_complete")) {
            console_lang.set("Initialization_complete", "Initialization complete");
        }
        if (!console_lang.contains("Requested")) {
            console_lang.set("Requested", "Player %1 %2. Determing format.");
        }
        if (!console_lang.contains("Writed_message")) {
            console_lang.set("Writed_message", "writed message");
        }
        if (!console_lang.contains("Join")) {
            console_lang.set("Join", "joined");
        }
        if (!console_lang.contains("Leave")) {
            console_lang.set("Leave", "leave");
        }
        if (!console_lang.contains("Editting_group")) {
            console_lang.set("Editting_group", "%1 starting group editor");
        }
        if (!console_lang.contains("End_group_editing")) {
            console_lang.set("End_group_editing", "%1 ended editing group");
        }
        // Gives the console table the same 1.0 baseline that server_check compares against.
        if (!console_lang.contains("version")) {
            console_lang.set("version", "1.0");
        }

        try {
            // A save failure is logged while the in-memory defaults remain in use.
            console_lang.save(datafolder + "/languages/" + lang + "/console.yml");
        } catch (IOException ex) {
            Logger.getLogger(Languages.class.getName()).log(Level.SEVERE, "Error while loading console languages", ex);
        }
    }

    /**
     * Talks to the server in four steps: check existence, fetch the current version number, list
     * the key names, then fetch each key's text. type must be "game" or "console" to pick the
     * table; any other value still makes the requests, but nothing is set or saved. Parse errors
     * propagate to init.
     */
    private void server_check(String type, String lang, String version, Boolean replace, File datafolder) throws Exception {
        // Same existence check as in init, but narrowed by type, so a language can exist for one
        // table and not for the other.
        String response = content("http://lang-server.example/plugin_connect.php?action=check&lang=" + lang + "&type=" + type);
        if (response == null || response.startsWith("ERR") || response.startsWith("FALSE")) {
            BraviRia._log.warning("No language " + lang.toUpperCase() + " on server or can't connect");
        } else {
            response = content("http://lang-server.example/plugin_connect.php?action=checkversion&lang=" + lang + "&type=" + type);
            // Only null and ERR count as failures here, not FALSE; any other reply must parse as a
            // float, or the NumberFormatException below ends this method.
            if (response == null || response.startsWith("ERR")) {
                BraviRia._log.warning("Can't connect to server");
            } else {
                // Example: a stored "1.0" and a reply of "1.2" give 1.0 < 1.2, so the table is
                // updated; a reply of "1.0" or lower goes to the else branch and nothing is
                // downloaded.
                if (Float.parseFloat(version) < Float.parseFloat(response)) {
                    
                    // The target version that will be stored; it is lowered back to the old
                    // version if any key fails to download.
                    Float newversion = Float.parseFloat(response);
                    // The list reply is expected to be key names separated by commas.
                    response = content("http://lang-server.example/plugin_connect.php?action=list&lang=" + lang + "&type=" + type);

                    BraviRia._log.info("You language version is up to date");

                    if (response == null || response.startsWith("ERR")) {
                        BraviRia._log.warning("Can't connect to server");
                    } else {
                        // Example: "Gold,Red" yields two keys, each fetched separately; an empty
                        // reply splits into a single empty key.
                        String[] words = response.split(",");

                        for (int i = 0; i < words.length; i++) {
                            // One request per key, so a list of n keys costs n requests, and each
                            // reply is logged.
                            response = content("http://lang-server.example/plugin_connect.php?action=gettranslate&lang=" + lang + "&word=" + words[i] + "&type=" + type);
                            BraviRia._log.info("Setting " + words[i] + ": " + response);
                            if (response == null || response.startsWith("ERR")) { // The word keeps its text, and the old version is kept so that it is fetched again
                                newversion = Float.parseFloat(version);
                            } else if (replace) {
                                if (type.equals("game")) {
                                    game_lang.set(words[i], response);
                                } else {
                                    if (type.equals("console")) {
                                        console_lang.set(words[i], response);
                                    }
                                }
                            } else {
                                // With replace off, only absent keys are added. Since the check
                                // method already inserted every known key, only keys unknown to
                                // the defaults receive server text.
                                if (type.equals("game")) {
                                    if (!game_lang.contains(words[i])) {
                                        game_lang.set(words[i], response);
                                    }
                                } else {
                                    if (type.equals("console")) {
                                        if (!console_lang.contains(words[i])) {
                                            console_lang.set(words[i], response);
                                        }
                                    }
                                }
                            }
                            // The version is written after every key, so the last iteration
                            // decides the stored value; once a key fails, newversion stays at the
                            // old value for all later keys. Example: keys A, B and C with B
                            // failing leave "1.0" stored, so the next start fetches again.
                            if (type.equals("game")) {
                                game_lang.set("version", newversion);
                            } else {
                                if (type.equals("console")) {
                                    console_lang.set("version", newversion);
                                }
                            }
                        }
                        // The file is written once, after all keys are processed, so an exception
                        // mid-loop leaves the file on disk unchanged.
                        if (type.equals("game")) {
                            game_lang.save(datafolder + "/languages/" + lang + "/game.yml");
                        } else {
                            if (type.equals("console")) {
                                console_lang.save(datafolder + "/languages/" + lang + "/console.yml");
                            }
                        }
                    }
                } else {
                    // Reached when the stored version is greater than or equal to the server's.
                    BraviRia._log.info("You language version OK");
                }
            }
        }
    }

    /**
     * Performs a GET on the address and returns the whole body as one string, with line breaks
     * removed. Example: a reply of "1.2" followed by a newline returns "1.2". Any Throwable is
     * logged as a warning and null is returned instead of an exception, which is why every caller
     * tests for null.
     */
    private static String content(String pageAddress) throws Exception {
        try {
            StringBuilder sb = new StringBuilder();
            URL pageURL = new URL(pageAddress);
            URLConnection uc = pageURL.openConnection();

            // With no charset argument, InputStreamReader decodes the reply using the platform
            // default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            try {
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
            } finally {
                // Closing in finally releases the connection's stream even when readLine throws
                // midway.
                br.close();
            }
            return sb.toString();
        } catch (Throwable th) {
            // The message carries no exception or address, so the log shows only that some request
            // failed.
            Logger.getLogger(Languages.class.getName()).log(Level.WARNING, "[BraviRiaServer] Cann't connect ");
        }
        return null;
    }
}
