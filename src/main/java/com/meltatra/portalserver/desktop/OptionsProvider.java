/*
 * Serves the desktop options page and applies its submitted values. getEdit marks the radio button
 * for the user's current layout and fills in the current service timeout. processEdit parses and
 * checks the timeout, saves it, and then changes the layout only if it differs from the stored
 * one. Both go through the inherited tag, template and edit handling.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.desktop.util.channellist.ChannelListException;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.providers.InvalidEditFormDataException;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.providers.ProviderWrapperException;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

class OptionsProvider extends DesktopProvider {
    
    /**
     * Builds the edit form; a layout other than 1 to 4 leaves every layout option unchecked.
     */
    public StringBuffer getEdit(Map parameters) 
        throws ProviderException {
        
        String l1Checked = "";
        String l2Checked = "";
        String l3Checked = "";
        String l4Checked = "";

        int layout = -1;
        try {
            layout = user.getLayout();
        } catch (UnknownLayoutException e) {
            throw new ProviderWrapperException("unknown layout=" + layout,e);
        }
        // Exactly one of the four flags becomes "CHECKED"; for example, layout 3 sets only
        // layoutThreeChecked.
        switch (layout) {
        case 1:
            l1Checked = "CHECKED";
            break;
        case 2:
            l2Checked = "CHECKED";
            break;
        case 3:
            l3Checked = "CHECKED";
            break;
        case 4:
            l4Checked = "CHECKED";
            break;
        }

        Hashtable h = getStandardTags(parameters);
        h.put("help_link", getHelpLink("optionsPage"));

        h.put("layoutOneChecked", l1Checked);
        h.put("layoutTwoChecked", l2Checked);
        h.put("layoutThreeChecked", l3Checked);
        h.put("layoutFourChecked", l4Checked);

        // Get the service timeout
        int timeout = user.getServiceTimeout();
        // The stored timeout is shown as a plain integer string in the form field.
        String to = Integer.toString(timeout);
        h.put("serviceTimeout", to);
        
        return getTemplate("optionsTemplate.html", h);
    }

    public boolean isEditable() {
        return true;
    }



    /**
     * Processes an option request by storing updated fields into desktop
     * user profile.
     * @param parameters the form that contains the field values
     */
    public URL processEdit(Map parameters) 
        throws ProviderException {

        // The cast requires callers to pass a ParameterMap, not just any Map.
        ParameterMap optionsForm = (ParameterMap) parameters;

        String timeout = optionsForm.getString("serviceTimeout");
        int timeOutInt = -1;
        try {
            // A missing field counts as not a number as well, because the Integer constructor
            // throws NumberFormatException for null.
            timeOutInt = new Integer(timeout).intValue();
        } catch (NumberFormatException e) {
            String errMessage = bundle.getString("DesktopServlet-timeoutNAN");
            throw new InvalidEditFormDataException(errMessage);
        }
        // Zero is accepted and only negatives are rejected; for example, "30" is stored and "-5"
        // raises an error.
        if (timeOutInt < 0) {
            throw new InvalidEditFormDataException
                (bundle.getString("DesktopServlet-negativeTimeout"));
        } else {
            // The timeout is set before the layout is examined, so a later layout failure leaves
            // the new timeout in place on the user.
            user.setServiceTimeout(timeOutInt);
        }

        // get the layout
        String layoutS = optionsForm.getString("layout");
        int layout = -1;
        try {
            // An absent layout field leaves the current layout untouched.
            if (layoutS != null) {
                layout = Integer.parseInt(layoutS);
                if (layout != user.getLayout()) {
                    user.setLayout(layout);
                    // The profile is stored only when the layout actually changes, and the channel
                    // selection is reapplied so it matches the new layout.
                    user.store(); // store the new layout

                    // re-set the channel list after the layout change
                    user.getChannelList().setSelected(
                        user.getChannelList().getSelected());
                }
            }
        } catch (ProfileException e) {
            throw new ProviderWrapperException("couldn't store user",e);
        } catch (ChannelListException e) {
            throw new ProviderWrapperException("couldn't re-set channel list",
                                               e);
        } catch (UnknownLayoutException e) {
            throw new ProviderWrapperException("unknown layout",e);
        }

        super.processEdit(optionsForm);

        // Returning null means no redirect URL is supplied.
        return null;
    }
}
