/*
 * Drives the file system service end to end over HTTP. setUp builds a temporary tree of folders
 * and files, captures standard output, starts a ServiceHost on a free loopback port and loads
 * permissions through the service's panel. Each test then sends requests through call, which keeps
 * the last connection in last and carries the session cookie from one call to the next. The tests
 * assert on the returned HTML, bytes, status codes and headers, and they regenerate permissions
 * and apply them with reload when they need other role names.
 */
package bracket.webservices.samples.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bracket.webservices.client.AbstractFileService;
import bracket.webservices.client.ServiceHost;
import bracket.webservices.client.ServiceStateListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each feature of the service, driven over HTTP through the host stand-in. */
public class FileSystemServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceHost host;
    private String home, docs, shared, cookie;
    private HttpURLConnection last;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The zero byte, 0xff and newline make downloads compare byte for byte: call decodes as
     * ISO-8859-1, which maps each byte to one char.
     */
    private final byte[] content = {0, 1, (byte)0xff, 'a', '\n'};

    @Before
    public void setUp() throws Exception
    {
        docs = tmp.newFolder("docs").getPath();
        shared = tmp.newFolder("shared").getPath();
        tmp.newFolder("docs", "sub");
        tmp.newFolder("secret");
        tmp.newFolder("pub");
        tmp.newFolder("fs-home");
        Files.write(new File(docs, "a.bin").toPath(), content);
        Files.write(new File(tmp.getRoot(), "secret/s.txt").toPath(), content);
        Files.write(new File(tmp.getRoot(), "fs-home/bgimg.jpg").toPath(), content);
        home = tmp.newFolder("home").getPath();
        // Standard output is redirected before the host is built, so the state change printed
        // while the service starts lands in printed.
        System.setOut(new PrintStream(printed, true));
        // Port 0 lets the system pick a free port, and call reads the real one through getPort.
        host = new ServiceHost(0, "owner", home, FileSystemService.class.getName());
        reload(permissions("docs", "public-servicehome"));
    }

    @After
    public void tearDown()
    {
        host.close();
        System.setOut(stdout);
    }

    private String permissions(String docsRole, String homeRole) throws Exception
    {
        File f = tmp.newFile();
        String r = tmp.getRoot().getPath();
        // alice (password secret) gets role docsRole and the raw folder shared, anonymous gets
        // pub, and root gets *. docsRole maps to docs, pub to pub and homeRole to fs-home, so a
        // test can rename either role.
        Files.write(f.toPath(), ("alice=secret\nalice$access=@" + docsRole + "," + shared + "\nanonymous$access=@pub\nroot=rootpw\nroot$access=*\n@"
                                 + docsRole + "=" + docs + "\n@pub=" + r + "/pub\n@" + homeRole + "=" + r + "/fs-home\n").getBytes());
        return f.getPath();
    }

    /** Types the path into the service's panel and presses Enter; answers the panel. */
    private FileSystemService.FileSystemServiceGUI reload(String path)
    {
        FileSystemService.FileSystemServiceGUI gui = (FileSystemService.FileSystemServiceGUI)host.service.getGUI();
        gui.authorities_file.setText(path);
        // postActionEvent runs the field's action listeners on this thread, as pressing Enter
        // would, so the reload has finished when this returns.
        gui.authorities_file.postActionEvent();
        return gui;
    }

    /** GETs, or POSTs the form when given, at the service URL plus suffix; answers the body. */
    private String call(String suffix, String form) throws Exception
    {
        last = (HttpURLConnection)new URL("http://127.0.0.1:" + host.getPort() + ServiceHost.BASE + "/owner/fs" + suffix).openConnection();
        if(cookie != null) last.setRequestProperty("Cookie", cookie);
        if(form != null)
        {
            // Writing a body turns the request into a POST carrying the form.
            last.setDoOutput(true);
            last.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Reading a header sends the request. Only the cookie's name=value is kept, without its
        // attributes; with no Set-Cookie, the earlier cookie stays.
        String set = last.getHeaderField("Set-Cookie");
        if(set != null) cookie = set.substring(0, set.indexOf(';'));
        // For codes of 400 and above, getInputStream throws, so the body comes from the error
        // stream, which is null when there is no body.
        InputStream in = last.getResponseCode() < 400 ? last.getInputStream() : last.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
    }

    private String fapath(String suffix, String path) throws Exception
    {
        return call(suffix, "fapath=" + URLEncoder.encode(path, "UTF-8"));
    }

    private String login(String user, String password) throws Exception
    {
        return call("", "username=" + user + "&password=" + password);
    }

    @Test
    public void startLoadsTheServiceAndPrintsItsState() throws Exception
    {
        assertTrue(printed.toString().contains("fs: stopped -> running"));
        assertTrue(call("", null).contains("File system service welcomes you"));
    }

    @Test
    public void stoppedServiceAnswers503() throws Exception
    {
        host.service.stop();
        assertTrue(call("", null).contains("The service is currently not running."));
        assertEquals(503, last.getResponseCode());
    }

    @Test
    public void loginFormKeepsHintAndFapath() throws Exception
    {
        // The hint docs and a fapath query parameter reach the login page, which is expected to
        // carry both into its form.
        String form = call("$docs?fapath=%2Fsomewhere", null);
        assertTrue(form.contains("action=\"/bws/owner/fs$docs\""));
        assertTrue(form.contains("<input type=hidden name=fapath value=\"/somewhere\" />"));
        assertTrue(login("alice", "wrong").contains("Username: <input"));
        assertEquals(null, cookie);
    }

    @Test
    public void anonymousLogsInWithAnyPasswordAndSeesItsRole() throws Exception
    {
        String page = login("anonymous", "anything");
        assertTrue(cookie != null);
        assertTrue(page.contains("title=\"pub\" href=\"javascript:void(0);\" onclick=go(this);>pub</a>"));
    }

    @Test
    public void rootFoldersShowRolesRawLocationsOrFileSystemRoots() throws Exception
    {
        String page = login("alice", "secret");
        assertTrue(page.contains("<a id=\"" + docs + "\" name=\"docs\" title=\"docs\""));
        // shared is a raw location, not a role, so it shows its folder name and a different title.
        assertTrue(page.contains("<a id=\"" + shared + "\" name=\"shared\" title=\"-erase-hint-if-any-present-inside-form-action-\""));
        // A path outside every location is expected to fall back to the list of root folders.
        assertTrue(fapath("", "/no/such/path").contains("Available root folders for you are listed below"));
        cookie = null;
        assertTrue(login("root", "rootpw").contains("File System Root"));
    }

    @Test
    public void browseListsADirectory() throws Exception
    {
        login("alice", "secret");
        // The suffix $docs/docs gives hint docs and path info docs, with the folder itself as
        // fapath; 5 below is the length of content.
        String page = fapath("$docs/docs", docs);
        assertTrue(page.contains(">sub</a></td><td align=left class=dirtype>Directory</td>"));
        assertTrue(page.contains(">a.bin</a></td><td align=left class=filetype>File</td><td align=left class=filesize>5</td>"));
    }

    @Test
    public void downloadSendsTheBytes() throws Exception
    {
        login("alice", "secret");
        assertEquals(new String(content, "ISO-8859-1"), fapath("$docs/a.bin", docs + "/a.bin"));
        assertEquals(200, last.getResponseCode());
    }

    @Test
    public void outsideAccessIs403() throws Exception
    {
        login("alice", "secret");
        assertTrue(fapath("", tmp.getRoot() + "/secret/s.txt").contains("Access denied"));
        assertEquals(403, last.getResponseCode());
    }

    @Test
    public void roleHintAllowsOnlyTheRoleFolder() throws Exception
    {
        login("alice", "secret");
        fapath("$docs", docs + "/a.bin");
        assertEquals(200, last.getResponseCode());
        // With hint docs, only that role's folder counts, so shared is refused even though alice
        // holds it as a raw location; the next call, without a hint, expects it to be allowed.
        fapath("$docs", shared);
        assertEquals(403, last.getResponseCode());
        fapath("", shared);
        assertEquals(200, last.getResponseCode());
    }

    @Test
    public void logoutEndsTheSession() throws Exception
    {
        login("alice", "secret");
        assertTrue(call("$action-logout", null).contains("<form action=\"/bws/owner/fs\" method=POST>"));
        // The cookie still names the ended session, so this request gets the login form.
        assertTrue(fapath("", docs).contains("Username: <input"));
    }

    @Test
    public void publicServiceHomeNeedsNoLogin() throws Exception
    {
        // No login is needed: the public-servicehome hint serves files from the folder of the role
        // with that name, fs-home.
        assertEquals(new String(content, "ISO-8859-1"), call("$public-servicehome/bgimg.jpg", null));
        assertEquals("image/jpeg", last.getContentType());
        call("$public-servicehome/none.jpg", null);
        assertEquals(404, last.getResponseCode());
        // Renaming the role to other leaves no role named public-servicehome, so even an existing
        // file is expected to answer 404.
        reload(permissions("docs", "other"));
        call("$public-servicehome/bgimg.jpg", null);
        assertEquals(404, last.getResponseCode());
    }

    @Test
    public void exceptionGives501Page() throws Exception
    {
        // Only the role name changes, to Docs; the test expects the login to fail inside the
        // service and answer with its 501 page.
        reload(permissions("Docs", "public-servicehome"));
        assertTrue(login("alice", "secret").contains("The service encountered an exception"));
        assertEquals(501, last.getResponseCode());
    }

    @Test
    public void panelReloadsPermissionsAndSavesThePath() throws Exception
    {
        String perms = permissions("docs", "public-servicehome");
        FileSystemService.FileSystemServiceGUI gui = reload(perms);
        assertEquals("Permissions reloaded using file '" + perms + "'", gui.status_msg.getText());
        // The panel is expected to save the path in a settings file under the session home, which
        // the next start reads back.
        assertTrue(Files.readString(new File(home, "bwebservices/fs/settings").toPath()).contains("sec_file=" + perms));
        reload("  ");
        assertEquals("  ", gui.authorities_file.getText());
        reload(tmp.getRoot() + "/missing");
        assertTrue(gui.status_msg.getText().startsWith("Error: "));
        assertEquals(java.awt.Color.red, gui.status_msg.getForeground());
    }

    @Test
    public void nextStartWithTheSameHomeKeepsThePermissions() throws Exception
    {
        // A fresh host with the same home is expected to find alice's rules without a reload, from
        // the saved settings.
        host.close();
        host = new ServiceHost(0, "owner", home, FileSystemService.class.getName());
        assertTrue(login("alice", "secret").contains("name=\"docs\""));
    }

    @Test
    public void serviceHeadersComeWithEveryResponse() throws Exception
    {
        call("", null);
        assertEquals("fs", last.getHeaderField("BracketServiceName"));
        assertEquals("1.0", last.getHeaderField("BracketServiceVersion"));
    }

    @Test
    public void disposeTellsListenersAndLeavesTheService503() throws Exception
    {
        final List changes = new LinkedList();
        host.service.addServiceStateListener(new ServiceStateListener()
        {
            public void serviceStateChanged(AbstractFileService s, int oldState, int newState)
            {
                changes.add(oldState + "->" + newState);
            }
        });
        // ServiceHost.dispose disposes only once, so the close in tearDown doesn't dispose the
        // service again; the only change expected is running (3) to stopped (2).
        host.dispose();
        assertEquals("[3->2]", changes.toString());
        call("", null);
        assertEquals(503, last.getResponseCode());
    }
}
