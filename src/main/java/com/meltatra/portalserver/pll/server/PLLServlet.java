package com.meltatra.portalserver.pll.server;

import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.ResponseSet;

import java.io.IOException;
import java.util.Hashtable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes a POSTed RequestSet, hands its Requests to the RequestHandler of its service (svcid) and
 * writes back the ResponseSet. The services are the servlet's init parameters: the name is the
 * service ID, the value the RequestHandler class, made once with its public no-arg constructor
 * on first use. A service not named there is answered 404, a message that is no RequestSet 400.
 */
public class PLLServlet extends HttpServlet
{
    private Hashtable handlers = new Hashtable();

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        RequestSet set;
        try {
            set = RequestSet.parse(new String(req.getInputStream().readAllBytes(), "UTF-8"));
        } catch (IOException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        RequestHandler handler = getHandler(set.getServiceID());
        if (handler == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND,
                          "Unknown service " + set.getServiceID());
            return;
        }
        ResponseSet out = handler.process(set.getRequests());
        out.setRequestID(set.getRequestID());
        byte[] body = out.toXMLString().getBytes("UTF-8");
        res.setContentType("text/xml; charset=UTF-8");
        res.setContentLength(body.length);
        res.getOutputStream().write(body);
    }

    private synchronized RequestHandler getHandler(String service) throws ServletException
    {
        RequestHandler handler = (RequestHandler) handlers.get(service);
        if (handler != null)
            return handler;
        String className = getInitParameter(service);
        if (className == null)
            return null;
        try {
            handler = (RequestHandler) Class.forName(className.trim())
                .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Can't make the handler of service " + service
                                       + ": " + e);
        }
        handlers.put(service, handler);
        return handler;
    }
}
