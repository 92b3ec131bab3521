package bracket.webservices.client;

/**
 * Stand-in for the host program's API, which can't be had here: told of each state change of a
 * service (2 = stopped, 3 = running).
 */
public interface ServiceStateListener
{
    void serviceStateChanged(AbstractFileService service, int oldState, int newState);
}
