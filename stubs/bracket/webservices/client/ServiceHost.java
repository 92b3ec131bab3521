package bracket.webservices.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the host program, which can't be had here. It loads one service by class name,
 * calls init with session.owner and session.home, prints each state change, starts the service and
 * serves it over HTTP on 127.0.0.1 at {@code /bws/<owner>/<name>[$<hint>][/<path info>]}. With a
 * display, a window holds the service's panel and a Start/Stop button.
 * Arguments, each optional: port (8080), session owner (user.name), session home (user.home),
 * service class.
 */
public class ServiceHost implements HttpHandler
{
    public static final String BASE = "/bws";

    public final AbstractFileService service;
    private final String owner;
    private final HttpServer server;
    private final Map sessions = new HashMap();
    private boolean disposed = false;

    public ServiceHost(int port, String owner, String home, String serviceClass) throws Exception
    {
        this.owner = owner;
        service = (AbstractFileService)Class.forName(serviceClass).getDeclaredConstructor().newInstance();
        Map props = new HashMap();
        props.put("session.owner", owner);
        props.put("session.home", home);
        service.init(props);
        service.addServiceStateListener(new ServiceStateListener()
        {
            public void serviceStateChanged(AbstractFileService s, int oldState, int newState)
            {
                System.out.println(s.getName() + ": " + stateName(oldState) + " -> " + stateName(newState));
            }
        });
        service.start();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "/", this);
        server.start();
    }

    static String stateName(int state)
    {
        return state == 3 ? "running" : state == 2 ? "stopped" : String.valueOf(state);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** Disposes the service, once. */
    public synchronized void dispose()
    {
        if(!disposed) service.dispose();
        disposed = true;
    }

    /** Disposes the service and stops serving. */
    public void close()
    {
        dispose();
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException
    {
        // "<owner>/<name>[$<hint>][/<path info>]"
        String[] parts = ex.getRequestURI().getPath().substring(BASE.length() + 1).split("/", 3);
        String segment = parts.length > 1 ? parts[1] : "";
        int dollar = segment.indexOf('$');
        ServiceResponse resp = new ServiceResponse();
        if(!parts[0].equals(owner) || !service.getName().equals(dollar < 0 ? segment : segment.substring(0, dollar)))
        {
            resp.setResponseCode(404);
        }
        else
        {
            Map params = new HashMap();
            addParameters(ex.getRequestURI().getRawQuery(), params);
            addParameters(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"), params);
            // Requests are handled one at a time on the server's own thread, so sessions needs no lock.
            // Dropping ended sessions here leaves the request only live ones to find.
            for(Iterator it = sessions.values().iterator(); it.hasNext();)
            {
                if(!((ServiceSession)it.next()).isLive()) it.remove();
            }
            ServiceRequest req = new ServiceRequest(BASE, dollar < 0 ? null : segment.substring(dollar + 1), parts.length > 2 ? parts[2] : null,
                                                    params, sessions, sessionId(ex.getRequestHeaders().getFirst("Cookie")), resp);
            try
            {
                service.doServe(req, resp);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        Map all = new HashMap(resp.headers);
        Map serviceHeaders = service.getServiceHeaders();
        if(serviceHeaders != null) all.putAll(serviceHeaders);
        for(Iterator it = all.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            // the server writes Content-length itself
            if(!"Content-length".equalsIgnoreCase((String)e.getKey())) ex.getResponseHeaders().set((String)e.getKey(), String.valueOf(e.getValue()));
        }
        byte[] b = resp.body.toByteArray();
        ex.sendResponseHeaders(resp.code == 0 ? 500 : resp.code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void addParameters(String encoded, Map params) throws IOException
    {
        if(encoded == null || encoded.length() == 0) return;
        String[] pairs = encoded.split("&");
        for(int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if(eq > 0) params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
    }

    private static String sessionId(String cookieHeader)
    {
        if(cookieHeader == null) return null;
        String[] cookies = cookieHeader.split(";");
        for(int i = 0; i < cookies.length; i++)
        {
            String c = cookies[i].trim();
            if(c.startsWith(ServiceRequest.SESSION_COOKIE + "=")) return c.substring(ServiceRequest.SESSION_COOKIE.length() + 1);
        }
        return null;
    }

    public static void main(String[] args) throws Exception
    {
        String owner = args.length > 1 ? args[1] : System.getProperty("user.name");
        final ServiceHost host = new ServiceHost(args.length > 0 ? Integer.parseInt(args[0]) : 8080, owner,
                                                 args.length > 2 ? args[2] : System.getProperty("user.home"),
                                                 args.length > 3 ? args[3] : "bracket.webservices.samples.fs.FileSystemService");
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                host.close();
            }
        });
        System.out.println("Open http://127.0.0.1:" + host.getPort() + BASE + "/" + owner + "/" + host.service.getName());
        if(!GraphicsEnvironment.isHeadless())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    host.showWindow();
                }
            });
        }
    }

    /** The service's panel and a Start/Stop button; closing the window ends the host. */
    void showWindow()
    {
        JFrame frame = new JFrame(service.getName());
        final JButton startStop = new JButton("Stop");
        startStop.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean running = startStop.getText().equals("Stop");
                if(running) service.stop();
                else service.start();
                startStop.setText(running ? "Start" : "Stop");
            }
        });
        frame.getContentPane().add(service.getGUI(), BorderLayout.CENTER);
        frame.getContentPane().add(startStop, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
