/*
 * A portal channel that greets the user with an editable greeting followed by the session's client
 * ID. getEdit shows the current greeting in a form field, processEdit stores the submitted value,
 * and getContent shows it; both outputs pass the greeting through escape.
 */
package examples;

import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.providers.InvalidEditFormDataException;
import com.meltatra.portalserver.providers.ProviderAdapter;
import com.meltatra.portalserver.providers.ProviderException;

import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example channel of the README: greets the user by name, with a greeting the user edits.
 * Listed in a profile's iwtDesktop-allProviders as "hello|examples.HelloChannel".
 */
public class HelloChannel extends ProviderAdapter {

    private String greeting = "Hello";

    public String getTitle() {
        return "Hello";
    }

    public String getDescription() {
        return "Greets you by name.";
    }

    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response) {
        // With greeting "Hi & bye" and client ID "ann" this yields "Hi &amp; bye, ann!".
        return new StringBuffer(escape(greeting)).append(", ").append(getSession().getClientID()).append('!');
    }

    public boolean isEditable() {
        return true;
    }

    public StringBuffer getEdit(Map parameters) {
        return new StringBuffer("Greeting: <input type=\"text\" name=\"greeting\" value=\"")
            .append(escape(greeting)).append("\">");
    }

    public URL processEdit(Map parameters) throws ProviderException {
        String g = ((ParameterMap) parameters).getString("greeting");
        // A null or blank value is refused and the old greeting stays; otherwise the trimmed value
        // is kept, so " Hey " becomes "Hey".
        if (g == null || g.trim().length() == 0) {
            throw new InvalidEditFormDataException("The greeting must not be empty.");
        }
        greeting = g.trim();
        return null; // back to the front page
    }

    private static String escape(String s) {
        // The & must be replaced first, or the & of the entities made for <, > and " would become
        // &amp;lt; and the like.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
