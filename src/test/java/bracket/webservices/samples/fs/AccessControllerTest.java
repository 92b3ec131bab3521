/*
 * Checks access rules read from a permissions text file with lines such as user=password,
 * user$access=locations and @role=locations. Each test goes through load, which writes the text,
 * builds a fresh AccessController and reloads it from that file, and then asserts paths, roles or
 * logins.
 */
package bracket.webservices.samples.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The access rules that the service's requests rest on. */
public class AccessControllerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AccessController load(File perms, String text) throws Exception
    {
        Files.write(perms.toPath(), text.getBytes());
        AccessController ac = new AccessController();
        ac.reloadPermissionsFromDisk(perms.getPath());
        return ac;
    }

    @Test
    public void pathsEscapingARootAreRefused() throws Exception
    {
        String r = tmp.getRoot().getPath();
        AccessController ac = load(tmp.newFile(), "u$access=" + r + "/a\n");
        assertTrue(ac.canUserAccessRawLocation("u", r + "/a/x"));
        // This path starts with the allowed text but normalizes to r/b/x, which lies outside r/a,
        // so it is expected to be refused.
        assertFalse(ac.canUserAccessRawLocation("u", r + "/a/../b/x"));
        // r/ab shares the text r/a but not a whole path segment, so it is expected to be refused
        // too.
        assertFalse(ac.canUserAccessRawLocation("u", r + "/ab/x"));
    }

    @Test
    public void roleOfSeveralLocationsLandsInTheRawList() throws Exception
    {
        AccessController ac = load(tmp.newFile(), "u$access=@multi\n@multi=/a,/b\n");
        assertArrayEquals(new String[] {"/a", "/b"}, ac.getAssignedAtomicRolesAndRawLocationsForUser("u"));
        assertTrue(ac.canUserAccessRawLocation("u", "/b/x"));
        // The role multi names two locations, so it is expected in the raw list rather than as an
        // assigned role.
        assertFalse(ac.isUserAssignedRole("u", "multi"));
    }

    @Test
    public void reloadRebuildsCachedUsersAndAFailedOneKeepsTheOld() throws Exception
    {
        File perms = tmp.newFile();
        AccessController ac = load(perms, "u=pw\nu$access=/a\n");
        assertTrue(ac.canUserAccessRawLocation("u", "/a/x"));
        Files.write(perms.toPath(), "u=pw\nu$access=/b\n".getBytes());
        ac.reloadPermissionsFromDisk(perms.getPath());
        assertFalse(ac.canUserAccessRawLocation("u", "/a/x"));
        try
        {
            // The file doesn't exist, and the exception is swallowed; the asserts after it expect
            // the rules of the last good load to stay in force.
            ac.reloadPermissionsFromDisk(perms.getPath() + ".missing");
        }
        catch(Exception expected)
        {
        }
        assertTrue(ac.authenticate("u", "pw"));
        assertTrue(ac.canUserAccessRawLocation("u", "/b/x"));
    }
}
