/*
 * Answers authentication and path-access questions from a properties file that maps users to
 * passwords, users to access lists and role names to locations. Each public query lowercases the
 * user name, builds that user's UserAccessMap on first use by expanding the "name$access" entry
 * and caches it. reloadPermissionsFromDisk swaps in a newly loaded property set and rebuilds every
 * cached map. Path checks compare canonical paths, and a "*" entry grants every check that tests
 * root privileges first.
 */
package bracket.webservices.samples.fs;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded properties and a per-user cache of expanded access maps, both read by the query
 * methods below.
 */
class AccessController
{
    /**
     * Map key for the list of raw locations; the leading '#' keeps it apart from role keys, which
     * start with '@'.
     */
    private static final String ACCESSIBLE_RAW_LOCATIONS = "#raw_locations";
    /**
     * Matched case-insensitively by authenticate, which accepts this name with any password.
     */
    private static final String ANONYMOUS_USER = "anonymous";

    // stores roles and locations from an access control file
    private Properties props = null;

    // speeds up user access validations for frequent use
    private ConcurrentHashMap user_access_map_container = null;

    AccessController()
    {
        props = new Properties();
        user_access_map_container = new ConcurrentHashMap();
    }

    /**
     * The password is the value stored under the user name exactly as given, with no lowercasing,
     * and a null password never matches a stored one.
     */
    public boolean authenticate(String user, String password)
    {
        boolean authResult = false;
        if(user == null) return authResult;

        if(ANONYMOUS_USER.equalsIgnoreCase(user))
        {
            authResult = true;
        }
        else
        {
            String pass = props.getProperty(user);
            authResult = pass != null && pass.equals(password);
        }

        return authResult;
    }

    private void buildRecursive(String accessLocationOrRoleDelegation, UserAccessMap targetAccessMap, String originRole)
    {
        // Illegal state
        if(accessLocationOrRoleDelegation == null) return;

        StringTokenizer strtok = new StringTokenizer(accessLocationOrRoleDelegation, ",");
        // A role whose value holds exactly one location is stored as "@role" -> location. With two
        // or more, its locations go to the raw list and the role name itself is not recorded.
        boolean ignoreRoleNamingInMap = strtok.countTokens() > 1; // Strict mapping between roles and role delegation

        while(strtok.hasMoreTokens())
        {
            String token = strtok.nextToken().trim();
            if(token.startsWith("@"))
            {
                // The role key is looked up with its case as written. A missing role yields null,
                // which the recursive call ignores. A role that names itself leads to unbounded
                // recursion.
                buildRecursive(props.getProperty(token), targetAccessMap, token);
            }
            else
            {
                // For example, "a$access=/srv/x,@docs" with "@docs=/srv/docs" gives raw list
                // [/srv/x] plus "@docs" -> /srv/docs.
                if(ignoreRoleNamingInMap || originRole == null)
                {
                    // Add location to raw access map
                    List accessible_roots = (List)(targetAccessMap.get(ACCESSIBLE_RAW_LOCATIONS));
                    if(accessible_roots == null)
                    {
                        accessible_roots = new LinkedList();
                        targetAccessMap.put(ACCESSIBLE_RAW_LOCATIONS, accessible_roots);
                    }
                    accessible_roots.add(token);
                }
                else // Add role-location relation to map
                {
                    // Put replaces the value, so only one location is kept per role key.
                    targetAccessMap.put(originRole.toLowerCase(), token);
                }
            }
        }
    }

    /**
     * The key is the already lowercased user name, so the "$access" entry is found only if it is
     * written in lowercase.
     */
    private UserAccessMap buildUserAccessMap(String key)
    {
        String userMap = props.getProperty(key + "$access");
        UserAccessMap accessMap = new UserAccessMap();

        // create a user specific access map
        buildRecursive(userMap, accessMap, null);

        return accessMap;
    }

    /**
     * A user with no access entry gets an empty map and is refused every path, unless the entry
     * grants "*".
     */
    public boolean canUserAccessRawLocation(String user, String rawLocation)
    {
        if(user == null) return false;
        user = user.toLowerCase();

        // The container is concurrent, so this first read needs no lock; only building and
        // inserting a missing map are serialized, and the second lookup inside the lock keeps two
        // threads from both building it.
        UserAccessMap accessMap = (UserAccessMap)user_access_map_container.get(user);
        if(accessMap == null)
        {
            synchronized(this)
            {
                if((accessMap = (UserAccessMap)user_access_map_container.get(user)) == null)
                {
                    // build a user access map
                    accessMap = buildUserAccessMap(user);

                    // add to user access map container
                    user_access_map_container.put(user, accessMap);
                }
            }
        }

        // does the requested action belong to the predefined permissions, or is the raw location path
        // inside an assigned root within the requested location?
        return accessMap.canAccessRawLocation(rawLocation);
    }

    /**
     * Afterwards every check sees empty properties until permissions are loaded again. Cached maps
     * are rebuilt lazily from the empty set.
     */
    public void dispose()
    {
        this.props.clear();
        this.user_access_map_container.clear();
    }

    /**
     * Uses the same lazy build as canUserAccessRawLocation. The result mixes role keys, with their
     * '@' prefix, and raw locations, in no fixed order.
     */
    public String[] getAssignedAtomicRolesAndRawLocationsForUser(String user)
    {
        if(user == null) return new String[0];
        user = user.toLowerCase();

        UserAccessMap accessMap = (UserAccessMap)user_access_map_container.get(user);
        if(accessMap == null)
        {
            synchronized(this)
            {
                if((accessMap = (UserAccessMap)user_access_map_container.get(user)) == null)
                {
                    // build a user access map
                    accessMap = buildUserAccessMap(user);

                    // add to user access map container
                    user_access_map_container.put(user, accessMap);
                }
            }
        }

        return accessMap.getAssignedAtomicRolesAndRawLocations();
    }

    /**
     * Reads the live properties rather than the user's map, so the answer does not depend on
     * whether the user holds the role.
     */
    public String getDocumentRoot(String userName, String atomicRoleName)
    {
        if(atomicRoleName == null) return null;
        else return props.getProperty("@" + atomicRoleName.toLowerCase());
    }

    /**
     * Returns true for any location when the user holds "*", and false when the role is not bound
     * to a single location in the user's map.
     */
    public boolean isLocationInsideRoleForUser(String userName, String roleName, String rawLocation)
    {
        if(userName == null) return false;
        userName = userName.toLowerCase();

        UserAccessMap accessMap = (UserAccessMap)user_access_map_container.get(userName);
        if(accessMap == null)
        {
            synchronized(this)
            {
                if((accessMap = (UserAccessMap)user_access_map_container.get(userName)) == null)
                {
                    // build a user access map
                    accessMap = buildUserAccessMap(userName);

                    // add to user access map container
                    user_access_map_container.put(userName, accessMap);
                }
            }
        }

        // does the requested action belong to the predefined permissions, or is the raw location path
        // inside an assigned root within the requested location?
        return accessMap.isLocationInsideRole(roleName, rawLocation);
    }

    /**
     * Only roles stored under the strict one-location mapping count as assigned, apart from the
     * "*" case.
     */
    public boolean isUserAssignedRole(String user, String atomicRole)
    {
        if(user == null) return false;
        user = user.toLowerCase();

        UserAccessMap accessMap = (UserAccessMap)user_access_map_container.get(user);
        if(accessMap == null)
        {
            synchronized(this)
            {
                if((accessMap = (UserAccessMap)user_access_map_container.get(user)) == null)
                {
                    // build a user access map
                    accessMap = buildUserAccessMap(user);

                    // add to user access map container
                    user_access_map_container.put(user, accessMap);
                }
            }
        }

        return accessMap.isAssignedRole(atomicRole);
    }

    /**
     * True only when "*" reached the raw list, either directly or through a role that lists
     * several locations.
     */
    public boolean isUserHavingRootPrivileges(String user)
    {
        if(user == null) return false;
        user = user.toLowerCase();

        UserAccessMap accessMap = (UserAccessMap)user_access_map_container.get(user);
        if(accessMap == null)
        {
            synchronized(this)
            {
                if((accessMap = (UserAccessMap)user_access_map_container.get(user)) == null)
                {
                    // build a user access map
                    accessMap = buildUserAccessMap(user);

                    // add to user access map container
                    user_access_map_container.put(user, accessMap);
                }
            }
        }

        return accessMap.hasRootPrivileges();
    }

    /**
     * Synchronized on the same monitor as the lazy builds, so no map is built from a half-swapped
     * state.
     */
    public synchronized void reloadPermissionsFromDisk(String permissionsFileLocation) throws Exception
    {
        Properties newProps = new Properties();
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(permissionsFileLocation);
            // If loading fails, the exception propagates before the swap and the previous
            // properties stay in effect.
            newProps.load(in);

            // reset the permission properties
            props = newProps;

            // For each loaded user rebuild the cached UserAccessMap
            reloadUserAccessMaps();
        }
        finally
        {
            // Close errors are swallowed so they cannot hide an earlier exception or undo a load
            // that succeeded.
            if(in != null)
            {
                try{in.close();}catch(Exception ign){}
            }
        }
    }

    /**
     * Rebuilds only users already cached. Others are built on their next query from the new
     * properties.
     */
    private void reloadUserAccessMaps()
    {
        Iterator it = this.user_access_map_container.keySet().iterator();
        while(it.hasNext())
        {
            String key = (String)it.next();
            // Replacing values while iterating the concurrent map's key set is allowed and does
            // not add keys.
            this.user_access_map_container.put(key, buildUserAccessMap(key));
        }
    }

    private static class UserAccessMap extends HashMap
    {
        UserAccessMap()
        {
            super();
        }

        public boolean canAccessRawLocation(String absPath)
        {
            // Root privileges are checked before the null test, so a "*" user passes even a null
            // path.
            if(hasRootPrivileges()) return true;
            if(absPath == null)     return false;

            List accessibleRoots = (List)get(ACCESSIBLE_RAW_LOCATIONS);
            if(accessibleRoots == null) return false;

            for(int i = 0, fin = accessibleRoots.size(); i < fin; i++)
            {
                if(confirmAncestorDescendantRelation((String)(accessibleRoots.get(i)), absPath))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Both paths are canonicalized, and the ancestor is given a trailing separator unless the
         * lengths match or it already ends in one. For example, ancestor /srv/docs becomes
         * /srv/docs/, so /srv/docs/a passes but /srv/docs2/a fails. Equal-length paths are
         * compared as given, so /srv/docs matches itself.
         */
        private boolean confirmAncestorDescendantRelation(String ancestor, String descendant)
        {
            try
            {
                String normalizedAncestor = new File(ancestor).getCanonicalPath();
                String normalizedDescendant = new File(descendant).getCanonicalPath();
                if(normalizedAncestor.length() != normalizedDescendant.length() && !normalizedAncestor.endsWith("/") && !normalizedAncestor.endsWith("\\"))
                {
                    normalizedAncestor += System.getProperty("file.separator");
                }

                return normalizedDescendant.startsWith(normalizedAncestor);
            }
            catch(Exception e)
            {
                return false;
            }
        }

        public String[] getAssignedAtomicRolesAndRawLocations()
        {
            List namedRolesAndLocations = new LinkedList();
            Set keys = keySet();
            for(Iterator it = keys.iterator(); it.hasNext();)
            {
                String key = (String)it.next();
                if(ACCESSIBLE_RAW_LOCATIONS.equals(key))
                {
                    namedRolesAndLocations.addAll((List)get(ACCESSIBLE_RAW_LOCATIONS));
                }
                else
                {
                    namedRolesAndLocations.add(key);
                }
            }

            // Passing a typed array makes toArray return String[], so the cast holds.
            String[] result = new String[0];
            result = (String[])namedRolesAndLocations.toArray(result);
            return result;
        }

        public String getDocumentRoot(String atomicRole)
        {
            if(atomicRole == null) return null;
            else return (String)get("@" + atomicRole.toLowerCase());
        }

        public boolean hasRootPrivileges()
        {
            List accessibleRoots = (List)get(ACCESSIBLE_RAW_LOCATIONS);
            if(accessibleRoots == null) return false;

            for(int i = 0, fin = accessibleRoots.size(); i < fin; i++)
            {
                String accessibleRoot = (String)(accessibleRoots.get(i));
                // "*" counts only as an exact raw entry; a role bound to the single location "*"
                // does not grant it.
                if("*".equals(accessibleRoot)) return true;
            }

            return false;
        }

        public boolean isAssignedRole(String atomicRole)
        {
            if(hasRootPrivileges()) return true;
            if(atomicRole == null)  return false;

            return get("@" + atomicRole.toLowerCase()) != null;
        }

        /**
         * Compares the destination against the single location bound to the role, with the same
         * canonical prefix rule.
         */
        public boolean isLocationInsideRole(String atomicRole, String destLocation)
        {
            if(hasRootPrivileges()) return true;
            if(atomicRole == null)  return false;

            String sourceLocation = (String)get("@" + atomicRole.toLowerCase());
            if(sourceLocation == null) return false;

            return confirmAncestorDescendantRelation(sourceLocation, destLocation);
        }
    }
}
