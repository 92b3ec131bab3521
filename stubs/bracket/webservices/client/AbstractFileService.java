package bracket.webservices.client;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the host program's API, which can't be had here: the base class of a service that
 * serves files. The host calls the abstract service methods; sendFileContents and
 * handleFileNoAccess do the file work for subclasses.
 */
public abstract class AbstractFileService
{
    public abstract void init(Map props);

    public abstract boolean start();

    public abstract boolean stop();

    public abstract boolean dispose();

    public abstract void doServe(ServiceRequest req, ServiceResponse resp) throws Exception;

    public abstract String getName();

    public abstract Map getServiceHeaders();

    public abstract Component getGUI();

    public abstract void addServiceStateListener(ServiceStateListener l);

    /** Answers a requested directory. */
    protected abstract void handleDirectory(File matchingFile, ServiceRequest req, ServiceResponse resp) throws Exception;

    /** Called before a file is sent. */
    protected abstract void handlePreProcess(File f);

    /**
     * Sends the element inside folder that the request names: its context data when set, else its
     * path info. A directory goes to handleDirectory; a null folder, a missing element or one that
     * lies outside the folder answers 404.
     */
    protected void sendFileContents(String folder, ServiceRequest req, ServiceResponse resp) throws Exception
    {
        Object element = req.getRequestContextData() != null ? req.getRequestContextData() : req.getPathInfo();
        File f = folder == null || element == null ? null : new File(folder, element.toString());
        if(f == null || !f.exists() || !f.toPath().normalize().startsWith(new File(folder).toPath().normalize()))
        {
            sendPage(resp, 404, "Not Found", "Not found: " + element);
        }
        else if(f.isDirectory())
        {
            handleDirectory(f, req, resp);
        }
        else
        {
            handlePreProcess(f);
            byte[] b = Files.readAllBytes(f.toPath());
            String type = URLConnection.guessContentTypeFromName(f.getName());
            resp.setResponseCode(200);
            resp.setResponseMessage("OK");
            resp.setParameter("Content-length", String.valueOf(b.length));
            resp.setParameter("Content-type", type != null ? type : "application/octet-stream");
            resp.getResponseWriter().write(b, 0, b.length);
        }
    }

    /** Answers 403 for an element that the user may not reach. */
    protected void handleFileNoAccess(File f, ServiceRequest req, ServiceResponse resp) throws Exception
    {
        sendPage(resp, 403, "Forbidden", "Access denied: " + f.getPath());
    }

    private static void sendPage(ServiceResponse resp, int code, String message, String text) throws IOException
    {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] b = ("<html><head><title>" + message + "</title></head><body><h3>" + escaped + "</h3></body></html>").getBytes();
        resp.setResponseCode(code);
        resp.setResponseMessage(message);
        resp.setParameter("Content-length", String.valueOf(b.length));
        resp.setParameter("Content-type", "text/html");
        resp.getResponseWriter().write(b, 0, b.length);
    }
}
