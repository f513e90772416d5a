/*
 * Drives the BraviRia plug-in end to end through standin.Server: each test starts the server on a
 * temporary folder and feeds it console lines (join, quit, perm, op, chat and commands). It then
 * checks the printed text and the YAML files left in the plug-in's data folder. The langs folder
 * prepared in folders() is served by LangServer, so language downloads are answered from it. Tests
 * call start() themselves, so that some can write config.yml before the plug-in is enabled. stop()
 * disables the plug-in after each test.
 */
package braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Server;

/**
 * BraviRia through the stand-in server: players join, get permissions, chat and send
 * commands as on the console; each test reads what was printed and the files of the data folder.
 */
public class BraviRiaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private File data;
    private File langs;
    private Server server;

    @Before
    public void folders() throws IOException {
        // This must match the folder the Server gives the plug-in: <server folder>/plugins/<name
        // from plugin.yml>. Otherwise file() reads files that are never written.
        data = new File(tmp.getRoot(), "server/plugins/BraviRia");
        langs = tmp.newFolder("langs");
        // Version 1.1 with two German words. The language tests compare local versions of
        // languages/de/game.yml against this version.
        write(new File(langs, "de/game.yml"), "version: 1.1\nUnknown_command: Unbekannter Befehl\nReloaded: Neu geladen\n");
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private void start() throws Exception {
        // Autoflush makes each println land in printed at once, so run() can read output straight
        // after each line. UTF-8 keeps the § of colour codes intact.
        server = new Server(new File(tmp.getRoot(), "server"), langs, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Carries out the console lines and returns what they printed. */
    private String run(String... lines) {
        // The offset is in characters of the decoded buffer. Earlier output never changes, so the
        // substring holds exactly what these lines added.
        int from = printed.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) {
            server.line(line);
        }
        return printed.toString(StandardCharsets.UTF_8).substring(from);
    }

    private YamlConfiguration file(String name) {
        // A file that does not exist loads as an empty configuration, so its getString calls give
        // null rather than failing.
        return YamlConfiguration.loadConfiguration(new File(data, name));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void enableWritesDefaultsAndDisableSaysGoodbye() throws Exception {
        // No config.yml exists yet, so everything checked below comes from the defaults the
        // plug-in writes on enable.
        start();
        YamlConfiguration config = file("config.yml");
        assertTrue(config.getBoolean("global.enabled") && config.getBoolean("global.metrics") && config.getBoolean("changenick.authors"));
        assertFalse(config.getBoolean("global.debug") || config.getBoolean("global.replace"));
        assertEquals("en", config.getString("global.lang"));
        assertEquals("en", config.getString("global.console_lang"));
        assertEquals("%p: %m", config.getString("defaults.message_format"));
        assertEquals("&e%p joined the game", config.getString("defaults.join_format"));
        assertEquals("&e%p left the game", config.getString("defaults.leave_format"));
        assertTrue(new File(data, "formats.yml").isFile());
        assertEquals("Unknown command", file("languages/en/game.yml").getString("Unknown_command"));
        assertEquals("Starting plugin", file("languages/en/console.yml").getString("Starting_plugin"));
        String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("[BraviRia] Starting plugin") && log.contains("[BraviRia] Starting formatting you chat") && log.contains("Metrics enabled"));
        // Setting server to null keeps stop() in @After from disabling the plug-in a second time
        // and printing after the goodbye.
        server.stop();
        server = null;
        assertTrue(printed.toString(StandardCharsets.UTF_8).endsWith("[INFO] [BraviRia] Chat formating disabled\n[INFO] [BraviRia] Goodbye\n"));
    }

    @Test
    public void commandListFollowsPermissions() throws Exception {
        start();
        // Steve has no permission and is not op, so hasPermission is false for everything he asks.
        String none = run("join Steve", "chat Steve /ccf");
        assertTrue(none.contains("[Steve] §cYou don't have permission."));
        assertFalse(none.contains("Old permissions"));
        assertTrue(run("perm Steve ccf.reload", "chat Steve /ccf").contains("[Steve] §a[CCF] Old permissions is no longer supported"));

        // Alex is op, so Server's hasPermission is true for any permission, yet only reload is
        // listed. The list is expected to follow the permissions set by name, not op.
        String list = run("perm Alex ccfcmds.reload", "op Alex", "join Alex", "chat Alex /ccf");
        assertTrue(list.contains("[Alex] §f/ccf reload - Reload plugin"));
        assertFalse(list.contains("addgroup -") || list.contains("edit -"));
        assertTrue(server.isOp("Alex"));
        assertTrue(run("chat Alex /braviria foo").contains("[Alex] §a[CCF] Unknown command"));
        // The console is op with nothing set, yet all three commands are listed for it.
        String console = run("ccf");
        assertTrue(console.contains("/ccf addgroup - ") && console.contains("/ccf reload - ") && console.contains("/ccf edit - "));
        assertTrue(run("ccf addgroup").contains("[CONSOLE] §c[CCF] /ccf addgroup is for players only"));
    }

    @Test
    public void reloadReadsConfigAndFormatsAgain() throws Exception {
        start();
        run("perm Steve ccf.mod", "join Steve");
        // This config.yml holds only the message format. After reload, Alex, who is in no group,
        // chats as "[%p] %m" with %p=Alex and %m=hi, giving "[Alex] hi".
        write(new File(data, "config.yml"), "defaults:\n  message_format: '[%p] %m'\n");
        assertTrue(run("ccf reload").contains("[CONSOLE] §aPlugin reloaded"));
        assertTrue(run("join Alex", "chat Alex hi").endsWith("[Alex] hi\n"));
        // Steve got ccf.mod before joining, so once formats.yml is reloaded the mod format applies
        // to him.
        write(new File(data, "formats.yml"), "mod:\n  format: '<mod %p> %m'\n");
        run("ccf reload");
        assertTrue(run("chat Steve hi").endsWith("<mod Steve> hi\n"));

        // a config.yml with an error is left as it is, and the settings read before stay
        String broken = "defaults:\n  message_format: '%p> %m'\n   join_format: x\n";
        write(new File(data, "config.yml"), broken);
        run("ccf reload");
        // The broken file must not be replaced by defaults.
        assertEquals(broken, Files.readString(new File(data, "config.yml").toPath()));
        // Alex still gets "[%p] %m", the format read before the broken reload.
        assertTrue(run("chat Alex hi").endsWith("[Alex] hi\n"));
    }

    @Test
    public void addgroupWritesTheGroupThatChatThenUses() throws Exception {
        start();
        run("perm Steve ccfcmds.addgroup", "perm Steve ccf.vip", "join Steve");
        // The dialogue runs command, group name, then format. The reply previews the format with
        // sample words and &4 turned into §4.
        String steps = run("chat Steve /ccf addgroup", "chat Steve vip", "chat Steve &4%p&f: %m");
        assertTrue(steps.contains("[Steve] §4Nickname§f: Message"));
        // Confirming names the permission that puts a player in the new group.
        assertTrue(run("chat Steve yes").contains("[Steve] §6ccf.vip"));
        assertEquals("&4%p&f: %m", file("formats.yml").getString("vip.format"));
        // Steve already holds ccf.vip, so the new group applies at once, without a reload.
        assertTrue(run("chat Steve hi").endsWith("§4Steve§f: hi\n"));
    }

    @Test
    public void addgroupEndsOnExitExistingOrTakenName() throws Exception {
        start();
        write(new File(data, "formats.yml"), "vip:\n  format: '%p: %m'\n");
        // Server matches permissions by exact string, so "ccfcmds.*" counts only if the plug-in
        // checks that wildcard itself.
        run("ccf reload", "perm Steve ccfcmds.*", "perm Alex ccfcmds.*", "join Steve", "join Alex");
        assertTrue(run("chat Steve /ccf addgroup", "chat Steve exit").contains("[Steve] §aCreation canceled"));
        assertTrue(run("chat Steve /ccf addgroup", "chat Steve vip").contains("[Steve] §cGroup is already created"));
        // Steve's creation of mod is left open, so the name stays taken while Alex tries it.
        run("chat Steve /ccf addgroup", "chat Steve mod", "chat Alex /ccf addgroup");
        assertTrue(run("chat Alex mod").contains("[Alex] §cAnother user curently creating group with this name"));
        // After the rejection, Alex's next line is ordinary chat in the default "%p: %m", so his
        // dialogue has ended.
        assertTrue(run("chat Alex hello").endsWith("Alex: hello\n"));
        // Steve never confirmed, so nothing for mod reaches the file.
        assertFalse(file("formats.yml").contains("mod"));
    }

    @Test
    public void editWritesAndDeletesJoinMessage() throws Exception {
        start();
        // admin comes first and vip second; the numbers chosen in the edit dialogue follow this
        // order.
        write(new File(data, "formats.yml"), "admin:\n  format: '%p: %m'\nvip:\n  format: '%p: %m'\n");
        run("ccf reload", "perm Steve ccfcmds.edit", "perm Steve ccf.vip", "join Steve", "chat Steve /ccf edit");
        // 3 is beyond the two groups in the file.
        assertTrue(run("chat Steve 3").contains("[Steve] §cIncorrect value"));
        // 2 picks vip, and 4 is then refused as the next choice.
        assertTrue(run("chat Steve 2", "chat Steve 4").contains("[Steve] §cIncorrect value"));
        run("chat Steve 2", "chat Steve &a%p is here", "chat Steve yes");
        assertEquals("&a%p is here", file("formats.yml").getString("vip.JoinMessage"));
        assertNull(file("formats.yml").getString("admin.JoinMessage"));
        assertTrue(run("quit Steve", "join Steve").endsWith("§aSteve is here\n"));

        // %delete% with confirmation removes the key. contains() is false once get() finds nothing
        // at the path.
        run("chat Steve /ccf edit", "chat Steve 2", "chat Steve 2", "chat Steve %delete%", "chat Steve yes");
        assertFalse(file("formats.yml").contains("vip.JoinMessage"));
    }

    @Test
    public void chatFormatsNameMessageAndColours() throws Exception {
        start();
        write(new File(data, "formats.yml"), "vip:\n  format: '&4%p&f> %m'\n");
        run("ccf reload", "perm Steve ccf.vip", "join Steve", "join Alex");
        // The % in the message must not disturb the String.format the server applies to the chat
        // format. Without ccf.cmr, &a stays literal.
        assertTrue(run("chat Steve 100% &asure").endsWith("§4Steve§f> 100% &asure\n"));
        assertTrue(run("chat Alex hi").endsWith("Alex: hi\n"));
        assertTrue(run("perm Steve ccf.cmr", "chat Steve &asure").endsWith("§4Steve§f> §asure\n"));
        // Op alone does not turn on colour codes, although it makes hasPermission true for Alex.
        assertTrue(run("op Alex", "chat Alex &ahi").endsWith("Alex: &ahi\n") && server.isOp("Alex"));
    }

    @Test
    public void joinAndQuitMessagesOfTheGroupElseDefaults() throws Exception {
        start();
        // vip sets join and quit messages but no chat format.
        write(new File(data, "formats.yml"), "vip:\n  JoinMessage: '%p is in'\n  QuitMessage: '%p is out'\n");
        run("ccf reload", "perm Steve ccf.vip", "perm Steve ccfcmds.*", "perm Alex ccfcmds.*");
        assertTrue(run("join Steve").endsWith("Steve is in\n"));
        // Alex is in no group, so the default join_format applies, with &e shown as §e.
        assertTrue(run("join Alex").endsWith("§eAlex joined the game\n"));
        // Steve quits halfway through creating mod. His group's quit message is still shown.
        assertTrue(run("chat Steve /ccf addgroup", "chat Steve mod", "quit Steve").endsWith("Steve is out\n"));
        // Alex can now pick mod, so Steve's pending name was freed when he quit. The reply moves
        // on to the colour-code help.
        assertTrue(run("chat Alex /ccf addgroup", "chat Alex mod").contains("[Alex] §aColor's codes:"));
        assertTrue(run("chat Alex exit", "quit Alex").endsWith("§eAlex left the game\n"));
    }

    @Test
    public void languageMissingLocallyComesFromTheServer() throws Exception {
        // Written before start, so the first enable already asks for German.
        write(new File(data, "config.yml"), "global:\n  lang: de\n");
        start();
        // The German file is fetched from the server into the local languages folder, version
        // included.
        YamlConfiguration de = file("languages/de/game.yml");
        assertEquals("Unbekannter Befehl", de.getString("Unknown_command"));
        assertEquals("1.1", de.getString("version"));
        assertTrue(run("ccf foo").contains("[CONSOLE] §a[CCF] Unbekannter Befehl"));

        // a language the server lacks: English
        write(new File(data, "config.yml"), "global:\n  lang: fr\n");
        // LangServer has no fr folder, so its check answers FALSE and the messages stay English.
        assertTrue(run("ccf reload", "ccf foo").contains("[CONSOLE] §a[CCF] Unknown command"));

        // words are fetched only when the server's version is newer
        write(new File(data, "config.yml"), "global:\n  lang: de\n  replace: true\n");
        // Same version as the server, so nothing is fetched. Reloaded is missing locally and comes
        // out in English.
        write(new File(data, "languages/de/game.yml"), "version: 1.1\n");
        assertTrue(run("ccf reload").contains("[CONSOLE] §aPlugin reloaded"));
        // Older than the server's 1.1, so the words are fetched and Reloaded becomes German.
        write(new File(data, "languages/de/game.yml"), "version: 1.0\n");
        assertTrue(run("ccf reload").contains("[CONSOLE] §aNeu geladen"));

        // a word the server can't give keeps its text, and the version stays so that it is fetched again
        write(new File(langs, "de/game.yml"), "version: 1.2\nReloaded:\n");
        assertTrue(run("ccf reload").contains("[CONSOLE] §aNeu geladen"));
        // The version is not raised to 1.2, so a later reload fetches the words again.
        assertEquals("1.1", file("languages/de/game.yml").getString("version"));
    }
}
