package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.util.Debug;

import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
   *
 * This provider handles the presentation of a provider's edit form.
   * If an editable provider can handle the request, it return the edit
   * form in the return code.  Otherwise an appropriate error message
   * is generated.
   * <P>
   * Primarily serves as a message to indicate that the provider tag in
   * the URL is attempting to get the edit form, and that it is a valid
   * provider or not.
   *
   * @see         DesktopProvider
   *
   */

class EditProvider extends DesktopProvider {

    private static Debug debug = Debug.getInstance("iwtDesktop");

public EditProvider() {
		}

	/**
	 * Returns the edit form of the provider specified by the tag
	 * in the targetprovider request parameter.
	 * <P>
	 * If for some reason there was a problem with the provider's ability
	 * to provide a form, the validity of the provider is checked here and any
	 * error is thrown.
	 * <P>
	 * Unless the provider's edit type is 4, the form is wrapped in the
	 * "editTemplate.html" template.
   */
public StringBuffer getEdit(HttpServletRequest req, HttpServletResponse res)
        throws ProviderException {

	String strProvider = req.getParameter("targetprovider");

    // strProvider is whatever the request supplied and may be null when the parameter is absent.
    Provider provider = super.user.getProviderManager().getProvider(strProvider);

    if (provider == null) {
		throw new ProviderException("was null provider=" + strProvider);
    }
	if (!provider.isEditable()) {
		throw new ProviderException("attempt to edit non-editable channel=" + strProvider);
	}

	Hashtable ht = null;

	// if the provider throws an exception, log it and throw a new one
	StringBuffer editForm = null;

	try {
		// The original exception is logged here. The one thrown carries only a message, not the
		// cause.
		editForm = provider.getEdit(req, res);
	} catch (ProviderException pe) {
		debug.error("EditBuilder.gatherData()", pe);
		throw new ProviderException("error getting edit form for provider=" +
		  strProvider);
	}
	if (editForm == null) {
		throw new ProviderException("edit form was null for provider=" + strProvider);
	}

	// return edit immediately without processing if editType set to type 4
	if (provider.getEditType() == 4) {
		return editForm;
	}

	// replace default tags first
	ht = getStandardTags(((DesktopRequest) req).getParameterMap());

    ht.put("help_link", getHelpLink(provider));
    ht.put("title", provider.getTitle());
    ht.put("providerName", strProvider);
	// The provider's form is inserted as text into the contentOptions placeholder.
	ht.put("contentOptions", editForm.toString());

	StringBuffer sb = getTemplate("editTemplate.html", ht);
	return sb;
}

	/**
	 * Entry point call, this is how the Desktop identifies an EditProvider.
	 */
public boolean isEditable() {
        return true;
}

	/**
	 * Calls the processEdit() method of the provider listed in the
	 * targetprovider request parameter with the request.
	 * If the provider can't be found, null is returned; if it is not
	 * editable, an exception is thrown.
	 * <P>
	 * The provider's processEdit() method is expected to handle any parsing
	 * and selective update of attributes.
   */
public URL processEdit(HttpServletRequest req, HttpServletResponse res)
        throws ProviderException {
		
	String strProvider = req.getParameter("targetprovider");
    Provider provider = super.user.getProviderManager().getProvider(strProvider);

	// Unlike getEdit(), an unknown provider here yields null rather than an exception.
	if (provider == null) {
		debug.error("EditProvider.processEdit(): provider was null for providerName=" + strProvider);
		return null;
	}
	if (!provider.isEditable()) {
		throw new ProviderException("attempt to process non-editable channel=" + strProvider);
	}

	return provider.processEdit(req, res);
}
}
