package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.desktop.util.TemplateException;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderWrapperException;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the <code>ProviderCaller</code> class which gets
 * content for a provider in a thread and puts the content into a monitor for
 * notification.
 *
 */
public class ProviderCaller extends Thread {
    
    private static final String sccsID =
        "%W% %G% Example Vendor";
    
    private static Debug debug = Debug.getInstance("iwtDesktop");

    /**
     * Resource bundle loaded with this caller's own locale.
     */
    private ResourceBundle bundle = null;

    /**
     * The provider to get content for.
     */
    private Provider provider = null;

    /**
     * Content that the provider created.
     */
    private StringBuffer content = null;


    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Monitor to place completed request into
     */
    private Monitor monitor = null;

    /**
     * Current user instance
     */
    private DesktopUser user = null;

    /**
     * The amount of time it takes the request to get the content.
     */
    private long responseTime = 0;

    /**
     * Defines whether we use cached content instead of trying
     * to get fresh content.
     */
    private boolean cached = false;

    /**
     * Keeps track if the thread was terminated.
     */
    private boolean terminated = false;


    /**
     * Flag which enables the detachable window feature when the
     * client is html basic.
     */
    private boolean genericHTML = true;

    /**
     * Constructor
     * @param user the DesktopUser instance which spawned this ProviderCaller
     * @param provider the Provider to get content for
     * @param monitor the Monitor that the content will be placed into
     * @param locale the locale used to load the resource bundle
     */
    public ProviderCaller(DesktopUser user, 
                          Provider provider,
                          Monitor monitor,
                          String locale,
                          HttpServletRequest request,
                          HttpServletResponse response) {
        
        this.user = user;
        this.provider = provider;
        this.monitor = monitor;
        this.bundle = Locale.getResourceBundle("iwtDesktop", locale);
        this.request = request;
        this.response = response;

        String clientType = null;
        // genericHTML defaults to true. A readable client property decides it. On ClientException
        // it falls back to whether the client type is "genericHTML". On SessionException it stays
        // true.
        try {
            clientType = this.user.getSession().getClientType();
            Client client = Client.getInstance(clientType);
            // Any property value other than "true", in any case, turns the flag off.
            this.genericHTML = 
                client.getProperty("genericHTML").equalsIgnoreCase("true");
        } catch ( SessionException se ) {
            if ( debug.warningEnabled() ) {
                debug.warning("ProviderCaller(): unable to read clientType "
                              + "from session", se);
            }
        } catch ( ClientException ce ) {
            if ( debug.warningEnabled() ) {
                debug.warning("ProviderCaller(): genericHTML not found for "
                              + "client type", ce);
            }
            // couldn't get data from client properties
            if ( clientType != null ) {
                this.genericHTML = clientType.equals("genericHTML");
            } else {
                // just use default which is genericHTML = true
            }
        }


    }



    /**
     * Generate the content for detached providers from html basic clients
     * @return StringBuffer the content for this type of provider
     */
    private StringBuffer genDetachedContent() {

        String name = provider.getName();
        int width;
        int height;

        StringBuffer set =  new StringBuffer(128) ;


        // Emits a script that opens the provider in a popup instead of showing content inline. For
        // example, the name "My Chan" gives targetprovider=My+Chan and window name 'My+Chan',
        // followed by the width and height.
        width = user.getDetachedProviderWidth(provider) ;
        height = user.getDetachedProviderHeight(provider);
        //set the content and return
        set.append("<script language=\"JavaScript\">\n")
            .append("launchPopup(")
            .append("'/DesktopServlet?action=popup&"
                    + "provider=iwtPopupProvider&")
            .append("targetprovider=" +
                        URLEncoder.encode(provider.getName()) + "' ,'"
                        + URLEncoder.encode(provider.getName()) + "', " +
                        + width + ", "+ height + ");\n")
            .append("</script>\n");

        return set;
    }




    /**
     * Returns the content created by this ProviderCaller.
     * @return the content StringBuffer if successful, otherwise null.
     */
    public StringBuffer getContent() {
        return content;
    }


    /**
     * Returns the provider that is associated with this ProviderCaller.
     * @return the provider that is associated with this ProviderCaller.
     */
    public Provider getProvider() {
        return provider;
    }


    /**
     * Returns the response time for the generation of the content.
     * @return the response time for the generation of the content.
     */
    public long getResponseTime() {
        return responseTime;
    }


    /**
     * Returns true if the thread for this ProviderCaller has been
     * terminated.
     * @return true if this ProviderCaller has been terminated. 
     */
    public boolean isTerminated() {
        return terminated;
    }
    
    /**
     * run() is invoked within the new thread's context
     */
    public void run() {

        // record the time
        long start = System.currentTimeMillis();
        // If the failure happens before the provider is read, name stays null and the fallback
        // content is put under a null key.
        String name = null;

        try {

            // A caller terminated before it runs fails at once and takes the fallback path below.
            if ( isTerminated() ) {
                throw new ProviderTerminatedException
                    ("attempt to run terminated provider");
            }

            // check the provider
            if (provider == null) {
                throw new NullProviderException
                    ("attempt to run with null provider!");
            }

            name = provider.getName();

            // For generic HTML clients, a detached provider renders only the launcher script and a
            // minimized one renders nothing. Other clients always get the full content.
            if ( provider.isDetached() && genericHTML ) {

                content =  genDetachedContent();

            } else if ( provider.isMinimized() && genericHTML  ) {

                content = new StringBuffer("");

            } else {

                // get the refresh time
                long refreshTime = provider.getRefreshTime();

                // get the time the content was created
                long createdTime = user.getCachedTime(provider.getName());

                // Times are in seconds. With createdTime 1000 and refreshTime 60, fresh content is
                // fetched from second 1060 on.
                long nowTime = (System.currentTimeMillis()/1000);
                // get content if there was no cached content, or the
                //  refresh time has passed.
                if ((createdTime == -1) || 
                        (nowTime >= (createdTime + refreshTime))) {

                    // Records which path produced the content, so the error path knows whether the
                    // cache was already the source.
                    cached = false;
                    content = provider.getContent(request,response);

                } else {
                    cached = true;
                    // get the content from cache
                    content = 
                        user.getCachedContent(provider.getName());
                }
            }

            // Treating null as a failure routes it through the fallback path below.
            if ( content == null ) {
                throw new DesktopException("couldn't fetch content!");
            }

            // put the response into the monitor
            monitor.put(name, content);

        } catch (Throwable t) {

            // Throwable is caught so the monitor always receives an entry for this provider;
            // otherwise its waiter could only stop at the timeout.
            debug.error("ProviderCaller.run()", t);

            if (t instanceof ProviderWrapperException) {
                ProviderWrapperException e = (ProviderWrapperException) t;
                debug.error("ProviderCaller.run() wrapped exception", 
                            e.getWrappedException());
            }

            // The stale cache entry is tried only when a fresh fetch was attempted.
            if ( !usingCachedContent() ) {
                try {
                    // provider can be null here when run started without one. The resulting
                    // exception is caught and leads to the no-content message.
                    content = user.getCachedContent(provider.getName());
                } catch (Exception e) {
                    debug.error("ProviderCaller.run()", e);
                    content = null;
                }
            }

            // Last resort is the localized no-content template, or its plain text if the template
            // fails.
            if ( content == null ) {
                String noContent = bundle.getString("ProviderCaller-noContent");
                Hashtable env = new Hashtable();
                env.put("noContentMsg", noContent);
                try {
                    content = user.getTemplate("noContent.template", env);
                } catch (TemplateException te) {
                    debug.error("ProviderCaller.run(): had exception,"
                                + "getting template for noContent",te);
                    content = new StringBuffer(noContent);
                }
            }

            debug.error("ProviderCaller.run(): had exception, putting"
                        + " name=" + name);

            // put the response into the monitor
            monitor.put(name, content);
        }

        // Measured in milliseconds, on both the success and the failure path.
        responseTime = System.currentTimeMillis() - start;
    }


    /**
     * Terminates the threaded provider request (if interruptible)
     */
    public void terminate() {
        // The flag is set first, so a caller whose run has not yet begun stops at the isTerminated
        // check.
        terminated = true;
        interrupt(); // trigger InterruptedException in thread if interruptible
    }


    /**
     * Returns true if using cached content instead of fresh content
     * @return true if using cached content
     */
    public boolean usingCachedContent() {
        // True only when the content came from the cache on the normal path.
        return cached;
    }

}
