package bracket.webservices.client;

import java.util.HashMap;

/**
 * Stand-in for the host program's API, which can't be had here: a session that the host keeps
 * between requests of one browser, named by a cookie.
 */
public class ServiceSession
{
    final String id;
    private final HashMap attributes = new HashMap();
    private long last_access = System.currentTimeMillis();
    private int max_inactive_interval = 0; // seconds; 0 or less never expires
    private boolean valid = true;

    ServiceSession(String id)
    {
        this.id = id;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void setMaxInactiveInterval(int seconds)
    {
        max_inactive_interval = seconds;
    }

    /** Ends the session at once. */
    public void invalidate()
    {
        valid = false;
        attributes.clear();
    }

    /** Neither invalidated nor expired. */
    boolean isLive()
    {
        return valid && (max_inactive_interval <= 0 || System.currentTimeMillis() - last_access < max_inactive_interval * 1000L);
    }

    void touch()
    {
        last_access = System.currentTimeMillis();
    }
}
