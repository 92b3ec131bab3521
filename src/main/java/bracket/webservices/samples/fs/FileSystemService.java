/*
 * Serves browsing and download of the local file system over a request/response service framework,
 * with access governed by an AccessController. doServe answers a 503 page unless status is 3,
 * serves the public home folder for the public hint, and otherwise either continues a valid
 * session or authenticates the username and password parameters, creating a session on success and
 * sending a login form on failure. _sendFileContents checks the requested fapath, then hands a
 * file to the inherited sendFileContents or falls back to an HTML listing built by
 * sendDirectoryElements, whose links submit a hidden form back to the service. init must run
 * before start, doServe or listener calls, because it creates the controller, headers and listener
 * list; start and stop move status between 2 and 3 and notify listeners. A Swing panel reloads the
 * permissions file and stores its path in a settings properties file under the session home, which
 * init reads back.
 */
package bracket.webservices.samples.fs;

import bracket.webservices.client.AbstractFileService;
import bracket.webservices.client.ServiceRequest;
import bracket.webservices.client.ServiceResponse;
import bracket.webservices.client.ServiceSession;
import bracket.webservices.client.ServiceStateListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** A bracket file system service. The file system service grants access to the file system. The access may be restricted based on session authentication of users.
 */
public final class FileSystemService
     extends AbstractFileService
     {

  /**
   * Properties key under which the settings file keeps the permissions file path; init reads it
   * and the GUI writes it after a successful reload.
   */
  private static final String SEC_FILE_PATH_KEY               = "sec_file";
  /**
   * Service hint for public resources; doServe serves it without any session or login, and every
   * generated page loads its background image through it.
   */
  private static final String SERVICE_HOME_HINT               = "public-servicehome";
  /**
   * Service hint that invalidates the current session; the Logout link on every listing targets
   * it.
   */
  private static final String LOGOUT_HINT                     = "action-logout";
  private static final String _BGIMG_NAME                     = "bgimg.jpg";

  /**
   * Starts empty so getClasspathEntries returns an array before any setter call;
   * setClasspathEntries replaces null with an empty array.
   */
  private String[]          classpathEntries                  = new String[0];
  private String            name                              = "fs";
  /**
   * Status codes as used here: 2 is stopped, 3 is running, and dispose sets -999.
   */
  private int               status                            = 2;
  /**
   * Only 1000 or 1001 are accepted by setStartMode.
   */
  private int               start_mode                        = 1000;
  /**
   * Second path segment of every URL the generated pages build, set from the "session.owner"
   * property in init.
   */
  private String            session_owner                     = null;
  private String            session_home                      = null;
  private Map               service_headers                   = null;

  /**
   * Package-private so the GUI panel can reload permissions through it; it is null before init and
   * after dispose.
   */
  AccessController          access_controller                 = null;

  /**
   * Created in init, so init must run before listeners are added or state events are fired.
   */
  private LinkedList        service_state_listeners            = null;

  private FileSystemServiceGUI gui                            = null;

  /**
   * Grants access only after the controller approves the user for fapath. A nonexistent path or a
   * missing parameter falls back to the user's root listing. An approved path with a parent goes
   * to the inherited sendFileContents, with the parent folder as base. An approved path without a
   * parent, such as a file system root, is listed as a directory. The request must carry a session
   * holding "username", because the session is used without a null check.
   */
  private void _sendFileContents(ServiceRequest req, ServiceResponse resp) throws Exception
   {
    String fapath = (String)req.getParameter("fapath");
    
    if (fapath != null)
     {
      File fileToAccess = new File(fapath);
      
      if (fileToAccess.exists() == true)
       {
        boolean userCanAccess = false;
        ServiceSession sess = req.getSession(false);
        // The "username" attribute is stored in doServe right after a successful login.
        String username = (String)sess.getAttribute("username");

        String serviceHint = req.getServiceHint();

        // Without a hint the path is checked as a raw location; with one it must lie inside the
        // role the hint names, which is the title a listing link sends as "$hint" in the form
        // action.
        if (serviceHint == null)
          userCanAccess = access_controller.canUserAccessRawLocation(username, fapath);
        else
          userCanAccess = access_controller.isLocationInsideRoleForUser(username, serviceHint, fapath);

        // The inner else pairs with the getParent test and the outer else with the access test, so
        // only a denied user reaches handleFileNoAccess.
        if (userCanAccess == true)
          if (fileToAccess.getParent() != null)
           {
            // the name of the requested element is passed on as request context data
            req.setRequestContextData(fileToAccess.getName());
            sendFileContents(fileToAccess.getParent(), req, resp);
            return;
           }
          else
            handleDirectory(fileToAccess, req, resp);
        else
          handleFileNoAccess(fileToAccess, req, resp);
       }
      else
        sendUserAccessRootFolders(req, resp);
     }
    else
      sendUserAccessRootFolders(req, resp);
   }

  private void _sendFileSystemRoots(ServiceRequest req, ServiceResponse resp) throws Exception
   {
    // send roots of file system
    sendDirectoryElements(null, File.listRoots(), req, resp);
   }

  private void _sendUserAccessRoots(String username, ServiceRequest req, ServiceResponse resp) throws Exception
   {
    String[] roots = access_controller.getAssignedAtomicRolesAndRawLocationsForUser(username);

    // A null result from the controller writes no response body here.
    if (roots != null)
     {
      TransientFileElementWrapper[] uroots = new TransientFileElementWrapper[roots.length];
      TransientFileElementWrapper tfew = null;

      for (int i=0; i<roots.length; i++)
       {
        // The substring after "@" is computed both for the lookup and for the hint, and both only
        // when it is non-empty.
        if (roots[i].startsWith("@") == true)
         {
          String docroot = access_controller.getDocumentRoot(username,
                                                               roots[i].length() > 1
                                                              ? roots[i].substring(1)
                                                              : null
                                                            );
          tfew = new TransientFileElementWrapper(docroot);
          if (roots[i].length() > 1)
           {
            String sh = roots[i].substring(1);
            tfew.service_hint = sh;
            tfew.display_string = sh;
           }
         }
        else
          tfew = new TransientFileElementWrapper(roots[i]);

        uroots[i] = tfew;
       }
      sendDirectoryElements(null, uroots, req, resp);
     }
   }

  /** Adds a service state listener. */
  public void addServiceStateListener(ServiceStateListener l)
   { if (l != null) service_state_listeners.add(l); }

  /**
   * doServe passes the raw request parameters, so either value may be null when the form fields
   * are absent.
   */
  private boolean authenticate(String username, String passwordToken)
   { return access_controller.authenticate(username, passwordToken); }

  /**
   * Returns the input unchanged when decoding throws, for example on a malformed sequence like
   * "%zz"; the one-argument URLDecoder.decode uses the platform default encoding.
   */
  private String decode(String s)
   {
    try
     { s = URLDecoder.decode(s); }
    catch (Exception e) // ignore
     { }

    return s;
   }

  // Escapes characters that would break out of a quoted HTML attribute value.
  private static String escapeHtml(String s)
   {
    // s must not be null, because s.length() would throw. Example: a"b<c becomes a&quot;b&lt;c.
    // Both quote kinds are escaped so the value is safe inside either '...' or "..." attributes.
    StringBuffer sb = new StringBuffer(s.length());
    // Each input character is examined once, so an "&" produced by an earlier replacement is never
    // escaped again.
    for (int i=0; i<s.length(); i++)
     {
      char c = s.charAt(i);
      switch (c)
       {
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        default:  sb.append(c);
       }
     }
    return sb.toString();
   }

  /** Disposes resources of the service. Answers true if successful operation, false otherwise. */
  public boolean dispose()
   {
    // stop must run while the listener list still exists, because it notifies listeners of the 3
    // to 2 change; it does nothing when status is already 2.
    stop(); // attempt to bring service to notrunning state, but ignore if it fails

    classpathEntries = null;
    
    service_state_listeners = null;
    
    service_headers         = null;

    // The controller is disposed before the reference is dropped so it can release what it holds.
    if (access_controller != null)
      access_controller.dispose();
    access_controller       = null;

    if (gui != null)
      gui.dispose();
    gui                     = null;

    // -999 differs from 3, so doServe answers every later request with the not-running page.
    status                  = -999; // intentionally disposed

    return true;
   }

  // Handles a request to the service.
  public void doServe(ServiceRequest req, ServiceResponse resp) throws Exception
   {
    // Any status other than 3 gets this page, including 2 right after init and -999 after dispose.
    if (status != 3)
     {
      // Content-length is taken from the encoded byte array rather than the string length, so
      // non-ASCII text under the platform charset still gets a correct length.
      byte[] b = ("<html><head><title>File System Service</title></head><body>" +
                     "<h3>This service provides access to the file system of the user who is running this service. The access may be restricted based on login information.<br>" +
                     "<font color=red>The service is currently not running.</font>" +
                  "</h3></body></html>").getBytes();
      resp.setResponseCode(503);
      resp.setResponseMessage("Service not running");
      resp.setParameter("Content-length", String.valueOf(b.length));
      resp.setParameter("Content-type", "text/html");
      resp.getResponseWriter().write(b, 0, b.length);
     }
    else
     {
      // service is running
      String serviceHint = req.getServiceHint();

      // The public hint skips session and login checks entirely; its files come from the document
      // root the controller reports for a null user.
      if (SERVICE_HOME_HINT.equalsIgnoreCase(serviceHint) == true) // a request for public resources of the service, such as the background image
       {
        String f = access_controller.getDocumentRoot(null, SERVICE_HOME_HINT);
        sendFileContents(f, req, resp);
       }
      else      
       try
        {
         ServiceSession in_sess = req.getSession(false);

         // Logout does not return early: the invalidated session then goes through the
         // session-validity check below, which normally leads to the login form.
         if (LOGOUT_HINT.equalsIgnoreCase(serviceHint) == true)
           if(in_sess != null)
             in_sess.invalidate(); // logout
           
         // Login is skipped only when the session object exists and the requested session id is
         // also valid.
         if (in_sess != null && req.isRequestedSessionIdValid() == true)
           // (possibly) authenticated activity scenario
           _sendFileContents(req, resp);
         else
          {
           // no valid session: authenticate the supplied credentials
           String username = null, password = null;
           
           // fapath is read before authentication so the login form can carry it as a hidden
           // field, letting the user land on the requested path right after logging in.
           String fapath = (String)(req.getParameter("fapath")); // -- fapath may or may not be present

           username = (String)req.getParameter("username");

           password = (String)req.getParameter("password");

           // Anonymous access relies on the controller accepting "anonymous" with an empty
           // password; any rejection answers the login form with code 200.
           if (authenticate(username, password) == false)
            {
             // not authenticated
             // send the login form
             StringBuffer contentbuf = new StringBuffer();
             contentbuf.append("<html><head><title>File System Service</title>");
             // The background URL has the form base/owner/name$public-servicehome/bgimg.jpg; with
             // owner "u" and name "fs" the tail is "/u/fs$public-servicehome/bgimg.jpg".
             contentbuf.append(new StringBuffer("</head><body background=")
                                  .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                                  .append("/")
                                  .append(session_owner)
                                  .append("/")
                                  .append(getName())
                                  .append("$")
                                  .append(SERVICE_HOME_HINT)
                                  .append("/")
                                  .append(URLEncoder.encode(_BGIMG_NAME))
                                  .append(">")
                               .toString()
                              );
             contentbuf.append("<center>");
             contentbuf.append("<h2>File system service welcomes you</h2>");
             contentbuf.append("<br><br><font color=red>The access to file system is protected. Please provide login information to continue.</font>");
             contentbuf.append("<br><font color=gray><i>To login anonymously use the username <b>anonymous</b> and leave password field as blank.</i></font>");
             contentbuf.append("<br><font color=gray><i>With anonymous login you should be able to access public folders, if any available.</i></font>");
             // The action keeps the requested hint, escaped, but drops the logout hint, so
             // submitting the form after a logout logs in instead of logging out again.
             contentbuf.append(new StringBuffer("<br><br><form action=\"")
                                  .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                                  .append("/")
                                  .append(session_owner)
                                  .append("/")
                                  .append(getName())
                                  .append(serviceHint == null || serviceHint.equals(LOGOUT_HINT)
                                          ? ""
                                          : new StringBuffer("$")
                                              .append(escapeHtml(serviceHint))
                                             .toString()
                                         )
                                  .append("\" method=POST>") // form points back to the service requested by the user
                               .toString()
                              );
             // The original fapath is echoed escaped, so quotes or angle brackets in the path stay
             // inside the attribute value.
             if (fapath != null)
               contentbuf.append(new StringBuffer("<input type=hidden name=fapath value=\"").append(escapeHtml(fapath)).append("\" />").toString());
             contentbuf.append("Username: <input type=text name=username value=\"\"/>");
             contentbuf.append("<br>Password: <input type=password name=password value=\"\" />");
             contentbuf.append("<br><br><input type=submit name=submit value=\"Login\" />");
             contentbuf.append("</form>");
             contentbuf.append("</center>");
             contentbuf.append("</body></html>");

             byte[] b = contentbuf.toString().getBytes();

             resp.setResponseCode(200);
             resp.setResponseMessage("OK");
             resp.setParameter("Content-length", String.valueOf(b.length));
             resp.setParameter("Content-type", "text/html");
             resp.getResponseWriter().write(b, 0, b.length);
            }
           else
            {
             // A new session is created only after successful authentication and expires after 120
             // seconds without requests.
             ServiceSession sess = req.getSession(true);
             sess.setMaxInactiveInterval(120); // two minutes of inactivity
             sess.setAttribute("username", username);

             // The first authenticated response already shows the requested file or the root
             // listing, with no extra round trip.
             _sendFileContents(req, resp);
            }
          } 
        }
       catch (Exception e)
        {
         // exception occurred
         byte[] b = ("<html><head><title>Exception occurred</title></head><body><h3>The service encountered an exception while accessing the file system.<br>Error is: <font color=red>"+escapeHtml(String.valueOf(e.getMessage()))+"</font></h3></body></html>").getBytes();
         // String.valueOf turns a null exception message into the text "null", so escapeHtml never
         // receives null here.
         resp.setResponseCode(501);
         resp.setResponseMessage("Exception occurred");
         resp.setParameter("Content-length", String.valueOf(b.length));
         resp.setParameter("Content-type", "text/html");
         resp.getResponseWriter().write(b, 0, b.length);
         // The exception is rethrown after the error page is written, so the caller still sees the
         // failure.
         throw e;
        }
     }
   }

  private void fireServiceStateEvent(int oldState, int newState)
   {
    // Listeners are notified synchronously on the caller's thread, in the order they were added.
    for (int i=0; i<service_state_listeners.size(); i++)
      ((ServiceStateListener)service_state_listeners.get(i)).serviceStateChanged(this, oldState, newState);
   }

  /** Returns the classpath entries set for this service. */
  public String[] getClasspathEntries()
   { return classpathEntries; }
  
  private String getDefaultPathOfServiceSettingsFileUnderSessionHome()
   {
    // With session home "/h" and name "fs", the result on a Unix-style separator is
    // "/h/bwebservices/fs/settings".
    return new StringBuffer(String.valueOf(getDefaultPathOfServiceSettingsFolderUnderSessionHome()))
                   .append(System.getProperty("file.separator"))
                    .append("settings")
               .toString();
   }
  
  private String getDefaultPathOfServiceSettingsFolderUnderSessionHome()
   {
    // A null session_home yields the literal segment "null" through String.valueOf instead of
    // throwing.
    return new StringBuffer(String.valueOf(session_home))
                   .append(System.getProperty("file.separator"))
                    .append("bwebservices")
                      .append(System.getProperty("file.separator"))
                        .append(getName())
               .toString();
   }

  /** Returns a short meaningful description of the service. This is for presentation purposes only and need not be unique. */
  public String getDescription()
   { return "Grants access to the file system. The access may be restricted based on login."; }

  /** Returns the UI associated with this service, creating it on first use. */
  public Component getGUI()
   {
    if (gui == null)
      synchronized(this)
       {
        // Checked again inside the lock so two threads arriving together create only one panel.
        if (gui == null)
          gui = new FileSystemServiceGUI(this);
       }
    return gui;
   }

  /** Returns the fully qualified class name of this service as its id. */
  public String getId()
   { return FileSystemService.class.getName(); }

  /** Returns the string representation of the last status. This service always answers an empty string. */
  public String getLastStatusString()
   { return ""; }
   
  /** Returns the default instance name of the service. */
  public String getName()
   { return name; }

  /** Returns the response headers of this service. Answers null if the service has not been initialized. */
  public Map getServiceHeaders()
   { return service_headers; }

  /** Returns the mode in which the service should be started. */
  public int getStartMode()
   { return start_mode; }

  /** Returns the current status of service. */
  public int getStatus()
   { return status; }

  /** Returns version string of this service. This is for presentation purposes only. */
  public String getVersion()
   { return "1.0"; }

  /** Executes when a directory is to be handled. Sends back listing of files inside the directory. */
  protected void handleDirectory(File matchingFile, ServiceRequest req, ServiceResponse resp) throws Exception
   {
    // send file elements of requested path; a directory that can't be read lists as empty
    File[] elements = matchingFile.listFiles();
    sendDirectoryElements(matchingFile, elements == null ? new File[0] : elements, req, resp);
   }

  /** Pre-processing hook for a file. Does nothing. */
  protected void handlePreProcess(File f)
   { }

  /** Initializes the service with the specified map of session properties. */
  public void init(Map props)
   {
    // Both properties may be absent, and then stay null; props itself must not be null.
    session_owner = (String)props.get("session.owner");
    session_home  = (String)props.get("session.home");

    // Creates the folder that later holds the settings file; a failure is ignored, and a later
    // save of that file then fails.
    try
     { new File(getDefaultPathOfServiceSettingsFolderUnderSessionHome()).mkdirs(); }
    catch (Exception e)
     { }
    
    service_headers = new HashMap();
    service_headers.put("BracketServiceName", getName());
    service_headers.put("BracketServiceVersion", getVersion());

    // A fresh controller is built on each init and only then loaded with permissions.
    access_controller = new AccessController();

    // When no path is stored, getProperty returns null and new File(null) throws a
    // NullPointerException, which is caught, so the controller starts without loaded permissions.
    try
     { access_controller.reloadPermissionsFromDisk(new File(loadServiceSettingsFromUnderSessionHome().getProperty(SEC_FILE_PATH_KEY)).getAbsolutePath()); }
    catch (Exception e)
     { } // ignore
    
    service_state_listeners = new LinkedList();
    // init leaves the service stopped, so doServe answers 503 until start is called.
    status = 2;
   }
  
  private Properties loadServiceSettingsFromUnderSessionHome()
   {
    // A missing or unreadable settings file yields an empty Properties object rather than an
    // error.
    Properties p = new Properties();
    FileInputStream iStr = null;
    
    try
     {
      iStr = new FileInputStream(getDefaultPathOfServiceSettingsFileUnderSessionHome());
      p.load(iStr);
     }
    catch (Exception e)
     { } // do nothing
    finally
     {
      if (iStr != null)
        try { iStr.close(); } catch (Exception e) { } // ignore error
     }
    
    return p;
   }

  /** Removes a service state listener. */
  public void removeServiceStateListener(ServiceStateListener l)
   { if (l != null) service_state_listeners.remove(l); }
   
  final void saveServiceSettingUnderSessionHome(String key, String value) throws IOException
   { 
    // A null key is ignored silently; IOExceptions from opening or storing the file reach the
    // caller, which is the GUI listener.
    if (key == null)
      return;
    
    // Read-modify-write: existing keys are loaded first so rewriting the whole file keeps them.
    Properties p = loadServiceSettingsFromUnderSessionHome();
    p.setProperty(key, value);
    
    FileOutputStream oStr = null;
    
    try
     {
      oStr = new FileOutputStream(getDefaultPathOfServiceSettingsFileUnderSessionHome());
      p.store(oStr, new StringBuffer("Settings file of ").append(getName()).append(" service.").toString());
     }
    finally
     {
      if (oStr != null)
        try { oStr.close(); } catch (Exception e) { } // ignore error
     }
   }

  /**
   * Renders a listing page where each link carries the absolute path in id, the element name in
   * name, and the target hint in title. go(a) rebuilds the form action from these and submits the
   * hidden fapath form. For example, a link with title "docs" and name "a b" posts to
   * .../owner/fs$docs/a%20b with fapath set to the link id. A null path selects the roots view
   * with no size column.
   */
  private void sendDirectoryElements(File path, File[] elements, ServiceRequest req, ServiceResponse resp) throws Exception
   {
    String serviceHint = req.getServiceHint();
    // Sentinel title meaning "no hint": go() then builds the action without "$hint", so following
    // a raw-location root leaves any role context behind.
    String REMOVE_SERVICE_HINT_ECHO = "-erase-hint-if-any-present-inside-form-action-";

    StringBuffer buffer = new StringBuffer();
    buffer.append("<html><head><title>File System Service</title>");
    buffer.append("<style type=\"text/css\">"); // embedded styles of table
    buffer.append("table.bottomBorder { border-collapse:collapse; }");
    buffer.append("table.bottomBorder td, table.bottomBorder th { border-bottom:1px solid lightgray;padding:2px; }");
    buffer.append(".fileroottype { color:red; }");
    buffer.append(".filetype { color:gray; }");
    buffer.append(".dirtype { color:black; }");
    buffer.append(".filesize { color:gray; }");
    buffer.append(".htitle {font-size:25px; }");
    buffer.append("</style>");
    buffer.append("<script type=\"text/javascript\">"); // function that builds the form action for the clicked link and submits the form
    buffer.append("function go(a)");
    buffer.append("{");
    buffer.append("  var formObj=document._form;");
    buffer.append("  var formAction=formObj.action;");
    // An empty title, used for ordinary entries inside a directory, keeps the form's current
    // action and so the current page's hint.
    buffer.append("  if (a.title!=\"\")");
    buffer.append("    if (a.title==\""+REMOVE_SERVICE_HINT_ECHO+"\")");
    buffer.append(new StringBuffer("      formAction='")
                     .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                     .append("/")
                     .append(session_owner)
                     .append("/")
                     .append(getName())
                     .append("';")
                 .toString()
                );
    buffer.append("    else");
    buffer.append(new StringBuffer("      formAction='")
                     .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                     .append("/")
                     .append(session_owner)
                     .append("/")
                     .append(getName())
                     .append("$'+a.title;")
                 .toString()
                );
    // The element name is URL-encoded by the browser and added as a trailing path segment; the
    // server reads the real location from fapath.
    buffer.append("  if (a.name!=\"\")");
    buffer.append("    formAction=formAction+'/'+encodeURIComponent(a.name);");
    buffer.append("  formObj.action=formAction;");
    buffer.append("  formObj.fapath.value=a.id;");
    buffer.append("  formObj.submit();");
    buffer.append("}");
    buffer.append("</script>");
    buffer.append(new StringBuffer("</head><body background=")
                         .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                         .append("/")
                         .append(session_owner)
                         .append("/")
                         .append(getName())
                         .append("$")
                         .append(SERVICE_HOME_HINT)
                         .append("/")
                         .append(URLEncoder.encode(_BGIMG_NAME))
                         .append(">")
                     .toString()
                   );
    // The default action mirrors the current hint so entries with an empty title stay within the
    // same role.
    buffer.append(new StringBuffer("<form name=_form action='")
                         .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                         .append("/")
                         .append(session_owner)
                         .append("/")
                         .append(getName())
                         .append(serviceHint == null ? "" : new StringBuffer("$").append(escapeHtml(serviceHint)).toString())
                         .append("' method=POST>")
                     .toString()
                   ); // form points back to the service at its original path
    buffer.append("<input type=hidden name=fapath value=\"\" />");
    buffer.append("</form>");
    
    buffer.append("<table width=100%><tr><td width=90% align=left valign=center class=htitle>");
    
    // The heading shows the escaped path being listed, or the roots title when path is null.
    if (path != null)
      buffer.append(new StringBuffer("<b>Accessing location: <font color=blue>").append(escapeHtml(path.getPath())).append("</font></b>").toString());
    else
      buffer.append("<b>Available root folders for you are listed below</b>");
    
    buffer.append("</td><td width=10% align=right valign=center>");
    
    buffer.append(new StringBuffer("<a href='")
                         .append(req.constructOriginalRequestURIWithoutPathInfoAndQueryString())
                         .append("/")
                         .append(session_owner)
                         .append("/")
                         .append(getName())
                         .append("$")
                         .append(LOGOUT_HINT)
                         .append("'>Logout</a>")
                         .toString()
                  );
    
    buffer.append("</td></tr></table>");
    
    buffer.append("<br>");
    buffer.append("<table width=100% class=bottomBorder>"); // embedded styles of table
    buffer.append("<tr><th width=50% align=left>Name</th><th width=20% align=left>Type</th><th width=30% align=left>Size (bytes)</th></tr>");

    // Each element becomes one table row; an empty array yields only the header row.
    for (int i=0; i<elements.length; i++)
     {
      buffer.append("<tr>");

      if (path != null)
       {
        buffer.append("<td align=left>");

        // Wrapped roots link through their own hint and label; plain files reuse the current hint
        // by giving the link an empty title.
        if (elements[i] instanceof TransientFileElementWrapper)
         {
          TransientFileElementWrapper tfew = (TransientFileElementWrapper)(elements[i]);
          buffer.append(new StringBuffer("<a id=\"")
                               .append(escapeHtml(tfew.getAbsolutePath()))
                               .append("\" name=\"")
                               .append(escapeHtml(tfew.getName()))
                               .append("\" title=\"")
                               .append(escapeHtml(tfew.service_hint == null ? REMOVE_SERVICE_HINT_ECHO : tfew.service_hint))
                               .append("\" href=\"javascript:void(0);\" onclick=go(this);>")
                               .append(escapeHtml(tfew.display_string != null ? tfew.display_string : tfew.getName()))
                               .append("</a>")
                           .toString()
                          );
         }
        else
          buffer.append(new StringBuffer("<a id=\"")
                               .append(escapeHtml(elements[i].getAbsolutePath()))
                               .append("\" name=\"")
                               .append(escapeHtml(elements[i].getName()))
                               .append("\" title=\"\" href=\"javascript:void(0);\" onclick=go(this);>")
                               .append(escapeHtml(elements[i].getName()))
                               .append("</a>")
                           .toString()
                      );
        buffer.append("</td>");

        // Directories get no size; for files the size is File.length in bytes.
        if (elements[i].isDirectory() == true)
         {
          buffer.append("<td align=left class=dirtype>Directory</td>");
          buffer.append("<td align=left></td>"); // empty size column
         }
        else
         {
          buffer.append("<td align=left class=filetype>File</td>");
          buffer.append(new StringBuffer("<td align=left class=filesize>").append(elements[i].length()).append("</td>").toString());
         }
       }
      else // a null path means root locations are to be sent
       {
        buffer.append("<td align=left>");
        // For a plain root such as "/", getName is empty, so the name attribute is left empty,
        // go() appends no segment, and the label uses getPath.
        if (elements[i] instanceof TransientFileElementWrapper)
         {
          TransientFileElementWrapper tfew = (TransientFileElementWrapper)(elements[i]);
          buffer.append(new StringBuffer("<a id=\"")
                               .append(escapeHtml(tfew.getAbsolutePath()))
                               .append("\" name=\"")
                               .append(escapeHtml(tfew.getName()))
                               .append("\" title=\"")
                               .append(escapeHtml(tfew.service_hint == null ? REMOVE_SERVICE_HINT_ECHO : tfew.service_hint))
                               .append("\" href=\"javascript:void(0);\" onclick=go(this);>")
                               .append(escapeHtml(tfew.display_string != null ? tfew.display_string : tfew.getName()))
                               .append("</a>")
                           .toString()
                          );
         }
        else
          buffer.append(new StringBuffer("<a id=\"")
                               .append(escapeHtml(elements[i].getAbsolutePath()))
                               .append("\" name=\"")
                               .append("\" title=\"\" href=\"javascript:void(0);\" onclick=go(this);>")
                               .append(escapeHtml(elements[i].getPath()))
                               .append("</a>")
                           .toString()
                        );
        buffer.append("</td>");

        // Wrapped entries come from the controller's assignments and plain ones from
        // File.listRoots, so the type label tells them apart.
        buffer.append(new StringBuffer("<td align=left class=fileroottype>")
                             .append(elements[i] instanceof TransientFileElementWrapper ? "Restricted Access Root" : "File System Root")
                             .append("</td>")
                         .toString()
                     );
        buffer.append("<td align=left></td>"); // empty size column
       }
      buffer.append("</tr>");
     }

    buffer.append("</table>");
    buffer.append("</body></html>");

    // Encoded once so Content-length matches the bytes actually written.
    byte[] b = buffer.toString().getBytes();

    resp.setResponseCode(200);
    resp.setResponseMessage("OK");
    resp.setParameter("Content-length", String.valueOf(b.length));
    resp.setParameter("Content-type", "text/html");
    resp.getResponseWriter().write(b, 0, b.length);
   }

  private void sendUserAccessRootFolders(ServiceRequest req, ServiceResponse resp) throws Exception
   {
    ServiceSession sess = req.getSession(false);
    String username = (String)sess.getAttribute("username");

    // A user with root privileges sees every file system root; everyone else sees only the roots
    // assigned by the controller.
    if (access_controller.isUserHavingRootPrivileges(username) == true)
      _sendFileSystemRoots(req, resp);
    else
      _sendUserAccessRoots(username, req, resp);
   }

  /** Sets the classpath entries of the service. A null value clears the entries. */
  public void setClasspathEntries(String[] paths)
   {
    // The given array is stored as is, not copied.
    if (paths != null)
      classpathEntries = paths;
    else
      classpathEntries = new String[0];
   }

  /** Sets the mode in which the service should be started. Values other than 1000 and 1001 are ignored. */
  public void setStartMode(int mode)
   { if (mode == 1000 || mode == 1001) start_mode = mode; }

  /** Starts the service. Answers true if successful operation, false otherwise. */
  public boolean start()
   {
    // Calling start while running returns true without firing an event.
    if (status == 3)
      return true;

    status = 3;
    
    // The event reports 2 as the old state whatever status held before, including -999 after
    // dispose.
    fireServiceStateEvent(2, 3);
    
    return true;
   }

  /** Stops the service. Answers true if successful operation, false otherwise. */
  public boolean stop()
   {
    // Calling stop while stopped returns true without firing an event.
    if (status == 2)
      return true;

    status = 2;
    
    fireServiceStateEvent(3, 2);
    
    return true;
   }


  /**
   * A File that also carries a role hint and a display label, so an assigned root can show a role
   * name and route its links through that hint; both are null for raw locations.
   */
  private static class TransientFileElementWrapper extends File
   {
    String service_hint;
    String display_string;

    TransientFileElementWrapper(String path)
     {
      super(path);
      service_hint   = null;
      display_string = null;
     }

   } // end of static inner class

  
  /**
   * Operator panel for reloading permissions: a path field, a Reload button and a status area,
   * with both Enter in the field and the button handled by one listener.
   */
  static class FileSystemServiceGUI extends JPanel
   {
    /**
     * The enclosing service whose controller this panel reloads and whose settings file it writes.
     */
    final FileSystemService service;
    JTextField authorities_file;
    JButton reload_authorities;
    JTextArea status_msg;
    
    ActionListener alistener;
    
    FileSystemServiceGUI(FileSystemService svc)
     {
      super();
      
      service           = svc;
      authorities_file  = null;
      reload_authorities= null;
      status_msg        = null;
      
      alistener = new ActionListener()
                      {
                       public void actionPerformed(ActionEvent e)
                        {
                         // Empty or blank input only returns focus to the field, without touching
                         // the controller.
                         String f = authorities_file.getText().trim();
                         if (f.equals("") == true)
                          {
                           authorities_file.requestFocus();
                           return;
                          }

                         try
                          {
                           // The path is saved only after the reload succeeds, so a file that
                           // fails to load is never stored for the next init.
                           service.access_controller.reloadPermissionsFromDisk(f);
                           authorities_file.setText("");
                           authorities_file.requestFocus();
                           updateStatusMessage(new StringBuffer("Permissions reloaded using file '").append(f).append("'").toString(), Color.black);
                           
                           try
                            { service.saveServiceSettingUnderSessionHome(SEC_FILE_PATH_KEY, f); }
                           catch (IOException ioe)
                            {
                             // A save failure is reported in red, but the permissions just loaded
                             // stay in effect for this session.
                             updateStatusMessage(new StringBuffer("Permissions reloaded using file '").append(f).append("' but failed to save the path of file for future sessions. Security settings inside this session will be enforced in full force as declared inside the permissions file but for future sessions you may have to reload the permissions by explicitly pointing to the file as you did this time.").toString(), Color.red);
                            }
                          }
                         catch(Exception re)
                          { updateStatusMessage(new StringBuffer("Error: ").append(re.getMessage()).toString(), Color.red); }
                        }
                      };

      // init runs after the listener exists, because init attaches it to the field and the button.
      init();
     }

    /**
     * Only the component references are dropped; the panel's components still hold the listener.
     */
    void dispose()
     {
      authorities_file   = null;
      reload_authorities = null;
      status_msg         = null;
     }

    void init()
     {
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createLineBorder(Color.black));
      
      // The placeholder is real field text, so pressing Reload without editing tries to load a
      // file by that name.
      authorities_file = new JTextField("<type path of permissions properties file here>");
      authorities_file.addActionListener(alistener);
      
      reload_authorities = new JButton("Reload");
      reload_authorities.addActionListener(alistener);

      status_msg = new JTextArea("");
      status_msg.setLineWrap(true);
      status_msg.setBorder(BorderFactory.createEmptyBorder());
      // The text area takes the panel background so the status reads like a label rather than an
      // input.
      status_msg.setBackground(getBackground());

      Container c = new JPanel(new BorderLayout());
      c.add(new JLabel("Reload permissions: "), BorderLayout.WEST);
      c.add(authorities_file, BorderLayout.CENTER);
      c.add(reload_authorities, BorderLayout.EAST);
      add(c, BorderLayout.NORTH);

      add(status_msg, BorderLayout.SOUTH);
     }
    
    /**
     * Sets text and colour, then revalidates the area and its parent so wrapped messages of a
     * different length are laid out again before the repaint.
     */
    void updateStatusMessage(String msg, Color fg)
     {
      status_msg.setText(msg);
      status_msg.setForeground(fg);
      status_msg.revalidate();
      if (status_msg.getParent() != null)
        status_msg.getParent().validate();
      status_msg.repaint();
     }

   } // end of static inner class


  } // end of main class
