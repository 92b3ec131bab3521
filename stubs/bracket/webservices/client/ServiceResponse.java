package bracket.webservices.client;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host program's API, which can't be had here: what a service answers to one
 * request. The host sends it once doServe returns.
 */
public class ServiceResponse
{
    int code = 0;
    final Map headers = new LinkedHashMap();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void setResponseCode(int code)
    {
        this.code = code;
    }

    /** The stand-in's HTTP server sends the standard reason phrase of the code, so the message is not sent. */
    public void setResponseMessage(String message)
    {
    }

    /** Sets a response header. */
    public void setParameter(String name, String value)
    {
        headers.put(name, value);
    }

    public OutputStream getResponseWriter()
    {
        return body;
    }
}
