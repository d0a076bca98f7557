package com.meltatra.portalserver.pll.server;

import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.NotificationSet;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The portal's notification receiver: takes a POSTed NotificationSet and hands it to the
 * handler that this JVM registered for its service with PLLClient.addNotificationHandler.
 * No handler for the service is answered 404, a message that is no NotificationSet 400.
 */
public class NotificationServlet extends HttpServlet
{
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        NotificationSet set;
        try {
            set = NotificationSet.parse(new String(req.getInputStream().readAllBytes(), "UTF-8"));
        } catch (IOException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        if (!PLLClient.handleNotification(set))
            res.sendError(HttpServletResponse.SC_NOT_FOUND,
                          "No handler for service " + set.getServiceID());
    }
}
