package bracket.webservices.client;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host program's API, which can't be had here: one request to a service, as the
 * host hands it to doServe. The URL is {@code <base>/<owner>/<name>[$<hint>][/<path info>]}.
 */
public class ServiceRequest
{
    static final String SESSION_COOKIE = "BWSSESSION";

    private final String base;
    private final String service_hint;
    private final String path_info;
    private final Map parameters;
    private final Map sessions;
    private final ServiceResponse response;
    private final ServiceSession requested_session;
    private ServiceSession session;
    private Object context_data = null;

    ServiceRequest(String base, String serviceHint, String pathInfo, Map parameters, Map sessions, String sessionId, ServiceResponse response)
    {
        this.base = base;
        this.service_hint = serviceHint;
        this.path_info = pathInfo;
        this.parameters = parameters;
        this.sessions = sessions;
        this.response = response;
        // the host has already dropped sessions that are no longer live
        requested_session = session = sessionId == null ? null : (ServiceSession)sessions.get(sessionId);
        if(session != null) session.touch();
    }

    public String constructOriginalRequestURIWithoutPathInfoAndQueryString()
    {
        return base;
    }

    public String getParameter(String name)
    {
        return (String)parameters.get(name);
    }

    /** The element path after the service segment, or null. */
    public String getPathInfo()
    {
        return path_info;
    }

    public Object getRequestContextData()
    {
        return context_data;
    }

    public String getServiceHint()
    {
        return service_hint;
    }

    /** The live session, or with create a new one (sent as a cookie); else null. */
    public ServiceSession getSession(boolean create)
    {
        if(session != null && session.isLive()) return session;
        session = null;
        if(create)
        {
            session = new ServiceSession(UUID.randomUUID().toString());
            sessions.put(session.id, session);
            response.setParameter("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=" + base + "; HttpOnly");
        }
        return session;
    }

    /** Whether the session named by the request's cookie is live; false once it is invalidated. */
    public boolean isRequestedSessionIdValid()
    {
        return requested_session != null && requested_session.isLive();
    }

    public void setRequestContextData(Object data)
    {
        context_data = data;
    }
}
