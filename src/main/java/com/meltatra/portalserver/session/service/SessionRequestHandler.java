/*
 * Serves session requests that arrive over PLL. It parses each request's XML, dispatches on its
 * method attribute to SessionService, and writes the result as one SessionResponse element. Every
 * request gets its own Response, in the order the requests came.
 */
package com.meltatra.portalserver.session.service;

import com.meltatra.portalserver.pll.server.RequestHandler;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.pll.share.ResponseSet;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.share.SessionInfo;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * The session service over PLL, for other JVMs. A request is
 * <SessionRequest method="" sid="" [reset="" target="" url="" name="" value=""]/>;
 * the answer is <SessionResponse> with the Session elements asked for, or with
 * <Exception>message</Exception>.
 */
public class SessionRequestHandler implements RequestHandler {

    /**
     * Answers line up with requests by position, because each request adds exactly one Response.
     */
    public ResponseSet process(Vector requests) {
        ResponseSet set = new ResponseSet(SessionService.SESSION_SERVICE);
        for (int i = 0; i < requests.size(); i++) {
            set.addResponse(new Response(process(((Request) requests.elementAt(i)).getContent())));
        }
        return set;
    }

    private String process(String xml) {
        StringBuffer out = new StringBuffer("<SessionResponse>");
        // Any failure, including an unknown method, a parse error or a SessionService exception,
        // ends up in <Exception> inside the same SessionResponse, so the request is still
        // answered.
        try {
            SessionService ss = SessionService.getSessionService();
            Element req = SessionInfo.parseXML(xml);
            String method = req.getAttribute("method");
            SessionID sid = new SessionID(req.getAttribute("sid"));
            if (method.equals("GetSession")) {
                // Only the exact text "true" turns reset on. Any other value, or no value, leaves
                // it off.
                InternalSession sess = ss.getSession(sid, "true".equals(req.getAttribute("reset")));
                out.append(sess.toSessionInfo().toXMLString());
            } else if (method.equals("GetValidSessions")) {
                // Here the sid is turned into a Session and passed as the caller. The other
                // methods that need only an id take the SessionID directly.
                Vector infos = ss.getValidSessions(Session.getSession(sid));
                for (int i = 0; i < infos.size(); i++) {
                    out.append(((SessionInfo) infos.elementAt(i)).toXMLString());
                }
            } else if (method.equals("DestroySession")) {
                // The sid names the session asking. The target attribute names the session to
                // destroy.
                ss.destroySession(Session.getSession(sid), new SessionID(req.getAttribute("target")));
            } else if (method.equals("Logout")) {
                ss.logout(sid);
            } else if (method.equals("AddSessionListener")) {
                ss.addSessionListener(sid, req.getAttribute("url"));
            } else if (method.equals("AddSessionListenerOnAllSessions")) {
                ss.addSessionListenerOnAllSessions(Session.getSession(sid), req.getAttribute("url"));
            } else if (method.equals("SetProperty")) {
                ss.setProperty(sid, req.getAttribute("name"), req.getAttribute("value"));
            } else {
                throw new SessionException("unknown method " + method);
            }
        } catch (Exception e) {
            // The message is escaped for XML, and a null message is written as empty.
            out.append("<Exception>").append(SessionInfo.escape(e.getMessage())).append("</Exception>");
        }
        return out.append("</SessionResponse>").toString();
    }
}
