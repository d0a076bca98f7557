/*
 * Builds the layout page of the user's preferences and stores what the user submits there. getEdit
 * sorts each movable selected provider into one of five multi-select lists, using its width, the
 * user's layout and, in layouts 3 and 4, its stored column. It then fills the template variables
 * and renders the template for that layout from templateMap. processEdit reverses this: each
 * submitted list gives its providers a column and rows, and the ordered names become the user's
 * new selected channels. Both methods read and change the user state held in super.user.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.desktop.util.channellist.ChannelListException;
import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.providers.ProviderWrapperException;
import com.meltatra.portalserver.util.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * This provider returns a differing layout template based on the layout
 * attribute of the user.
 */
public class LayoutProvider extends DesktopProvider {
    private static Debug debug = Debug.getInstance("iwtDesktop");
    /**
     * Keys are the layout numbers as strings, "1" to "4", because getEdit looks templates up with
     * Integer.toString(layout).
     */
    private static Map templateMap = null;

    static {
	templateMap = new HashMap();
	templateMap.put(Integer.toString(1), "layout1Template.html");
	templateMap.put(Integer.toString(2), "layout2Template.html");
	templateMap.put(Integer.toString(3), "layout3Template.html");
	templateMap.put(Integer.toString(4), "layout4Template.html");
    }

    /**
     * Builds one option line whose value is the provider name and whose text is its title; for pf
     * "news" and title "News" it gives <OPTION VALUE=news> News</OPTION>.
     */
    private static String genProviderOption(String pf, String title) {
	StringBuffer option = new StringBuffer(64);

	option.append("<OPTION VALUE=").append(pf).append("> ").append
	    (title).append("</OPTION>\n");

	return option.toString();
    }

    /**
     * Return the layout form on the preferences pages.
     */
    public StringBuffer getEdit(Map parameters) throws ProviderException {
	// Every list is as tall as the whole selected-channel count, including providers later
	// skipped, so with 6 selected channels each list gets SIZE=6.
	int size = -1;
	Object p = null;
	
	// determine how big to make the option lists

	List prof_selected = null;
	try {
	    prof_selected = super.user.getUserProviders();
	} catch (ChannelListException ce) {
	    throw new ProviderWrapperException("couldn't read selected " +
					    "channels", ce);
	}

	size = prof_selected.size();

	// build the user's lists of providers first

	StringBuffer column1Provider    = new StringBuffer();
	column1Provider.append("<SELECT NAME=\"one\" SIZE=").append(size).
	    append(" MULTIPLE>");

	// The select names cross over: the center list is posted as "three" and the right list as
	// "two". processEdit maps "two" to column 2 and "three" to column 3, so the center list stores
	// column 3 and the right list column 2.
	StringBuffer column2Provider = new StringBuffer();
	column2Provider.append("<SELECT NAME=\"three\" SIZE=").append(size).
	    append(" MULTIPLE>");

	StringBuffer column3Provider   = new StringBuffer();
	column3Provider.append("<SELECT NAME=\"two\" SIZE=").append(size).
	    append(" MULTIPLE>");
	
	StringBuffer column4Provider = new StringBuffer();
	column4Provider.append("<SELECT NAME=\"fulltop\" SIZE=").append(size).
	    append(" MULTIPLE>");
	
	StringBuffer column5Provider = new StringBuffer();
	column5Provider.append("<SELECT NAME=\"fullbottom\" SIZE=").append(size).
	    append(" MULTIPLE>");
	
	int layout = -1;
	try {
	    layout = super.user.getLayout();
	} catch (UnknownLayoutException ue) {
	    throw new ProviderWrapperException("unknown layout=" + layout, ue);
	}

	String title = null;
	boolean fulltop = false;
	boolean fullbottom = false;
	int width = -1;
	int col = -1;
	StringBuffer option = null;
		
	for (Iterator it = prof_selected.iterator(); it.hasNext(); ) {
	    String pf = (String)it.next();
	    Provider provider = 
		super.user.getProviderManager().getProvider(pf);

	    if (provider == null) {
		// should we throw an exception?
		debug.error("LayoutProvider.getEdit(): null providerName="
		    + pf);
		continue;
	    }
	    
	    width = provider.getWidth();
	    title = provider.getTitle();
	    col   = provider.getColumn();

	    // Non-movable providers appear in no list, yet processEdit keeps them selected through its
	    // hidden-provider pass.
	    if (!provider.isMovable()) {
		continue; // provider is not movable
	    }
	    
	    option = new StringBuffer(genProviderOption(pf, title));
	    
	    // Width 1 picks a list from the layout alone and is left out of layout 4. Width 2 also
	    // uses the stored column in layouts 3 and 4. Widths 3 and 4 go to the full-top and
	    // full-bottom lists. Any other width is placed in no list.
	    switch (width) {
		case 1:
		    switch (layout) {
			case 1:
			    column3Provider.append(option);
			    break;
			case 2:
			    column1Provider.append(option);
			    break;
			case 3:
			    column2Provider.append(option);
			    break;
			case 4:
			    if (debug.warningEnabled()) {
				debug.warning("LayoutProvider.getEdit(): attempt " +
				    "to display thick channel in" +
				    "thin-thin-thin layout");
			    }
			    break;
		    }
		    break;
		 
		case 2:
		    StringBuffer listToAddTo = null;
		    
		    switch (layout) {
			case 1:
			    column1Provider.append(option);
			    break;
			case 2:
			    column3Provider.append(option);
			    break;
			// In layout 3, column 1 goes to the left list and every other column to the right
			// list.
			case 3:
			    listToAddTo = (col == 1 ? 
				column1Provider : column3Provider);
			    listToAddTo.append(option);
			    break;
			case 4:
			    listToAddTo = null;
			    // Column 3 goes to the center list and column 2 to the right list, which matches
			    // the crossed select names. A provider therefore keeps its column when the page is
			    // submitted unchanged.
			    if (col == 1) {
				listToAddTo = column1Provider;
			    } else if (col == 3) { 
				listToAddTo = column2Provider;
			    } else if (col == 2) { 
				listToAddTo = column3Provider;
			    } 
			    listToAddTo.append(option);
			    break;
		    }
		    break;
		
		case 3:
		    column4Provider.append(option);
		    fulltop = true;
		    break;
		
		case 4:
		    column5Provider.append(option);
		    fullbottom = true;
		    break;
	    }
	}

	// Each list is closed only after the loop, since options are appended to it in channel order.
	column1Provider.append("</SELECT>");
	column2Provider.append("</SELECT>");
	column3Provider.append("</SELECT>");
	column4Provider.append("</SELECT>");
	column5Provider.append("</SELECT>");

	Hashtable vars	= getStandardTags(parameters);
	vars.put ("help_link", getHelpLink("layoutPage"));

	// make the user's provider list available in the column
	vars.put ("leftUserProviderList", column1Provider.toString());
	vars.put ("centerUserProviderList", column2Provider.toString());
	vars.put ("rightUserProviderList", column3Provider.toString());

	String type = super.user.getType();
	String locale = super.user.getLocale();
	String bundle = "iwtDesktop";

	TemplateElement e = new TemplateElement(getSession(), type,
	    locale, bundle, "arrangeProvider.js");
	vars.put ("arrangeProvider", e);

	e = new TemplateElement(getSession(), type,
	    locale, bundle, "removeProvider.js");
	vars.put ("removeProvider", e);
	
	e = new TemplateElement(getSession(), type,
	    locale, bundle, "performSubstitution.js");
	vars.put ("performSubstitution", e);

	e = new TemplateElement(getSession(), type,
	    locale, bundle, "performColumnSubstitution.js");
	vars.put ("performColumnSubstitution", e);

	e = new TemplateElement(getSession(), type,
	    locale, bundle, "selectAll.js");
	vars.put ("selectAll", e);

	e = new TemplateElement(getSession(), type,
	    locale, bundle, "switchColumns.js");
	vars.put ("switchColumns", e);

	// The full-width sections are rendered only when at least one movable provider of that width
	// exists. Otherwise an empty string fills the tag, so that section adds nothing to the page.
	if (fulltop) {
	    vars.put ("fulltopUserProviderList", column4Provider.toString());
	    e = new TemplateElement(getSession(), type,
		locale, bundle, "layoutFullTop.html");
	    vars.put ("layoutFullTop", e);
	} else {
	    vars.put ("layoutFullTop", new String());
	}

	if (fullbottom) {
	    vars.put ("fullbottomUserProviderList", column5Provider.toString());
	    e = new TemplateElement(getSession(), type,
		locale, bundle, "layoutFullBottom.html");
	    vars.put ("layoutFullBottom", e);
	} else {
	    vars.put ("layoutFullBottom", new String());
	}

	// The same layout number that chose the lists chooses the page template, so the list placement
	// and the template always agree.
	StringBuffer layoutBuf = 
	    getTemplate((String)templateMap.get(Integer.toString(layout)), vars);

	return layoutBuf;
    }

    /**
     * The layout provider always has an edit page.
     */
    public boolean isEditable() {
	return true;
    }

    /**
     * Retrieve and process the values in the layout provider edit page. Puts
     * the changes into the Profile.
     */
    public URL processEdit (Map parameters) throws ProviderException {
	// The cast requires the caller to pass a ParameterMap; any other Map raises ClassCastException
	// here.
	ParameterMap pmap = (ParameterMap)parameters;

	// only change providers if a layout was submitted
	String layoutID = pmap.getString("layoutID");
	// Without a layoutID, providers and channels stay unchanged, and only the base class processes
	// the form.
	if (layoutID != null) {
	    // The switch has only a default branch, so every numeric layoutID takes the same path. A
	    // non-numeric layoutID makes Integer.valueOf throw NumberFormatException.
	    switch (Integer.valueOf(layoutID).intValue()) {
		default:
		    String[] column1List = pmap.getArray("one");
		    String[] column2List = pmap.getArray("two");
		    String[] column3List = pmap.getArray("three");
		    String[] column4List = pmap.getArray("fulltop");
		    String[] column5List = pmap.getArray("fullbottom");

		    int p = -1;
		    List viewable = new ArrayList();

		    if (column1List != null) {
			for (p = 0; p < column1List.length; p++) {
			    // ".none" entries are skipped but still use up an index. For ["none-entry", "a"],
			    // "a" gets row 2, not row 1.
			    if (column1List[p].equals(".none"))
				continue;

			    Provider iProvider = 
				super.user.getProviderManager().getProvider(column1List[p]);
			    iProvider.setColumn(1);
			    iProvider.setRow(p+1);

			    viewable.add(column1List[p]);
			}
		    }
		    if (column2List != null) {
			for (p = 0; p < column2List.length; p++) {
			    if (column2List[p].equals(".none"))
				continue;

			    Provider iProvider = 
				super.user.getProviderManager().getProvider(column2List[p]);
			    iProvider.setColumn(2);
			    iProvider.setRow(p+1);

			    viewable.add(column2List[p]);
			}
		    }
		    if (column3List != null) {
			for (p = 0; p < column3List.length; p++) {
			    if (column3List[p].equals(".none"))
				continue;

			    Provider iProvider = 
				super.user.getProviderManager().getProvider(column3List[p]);
			    iProvider.setColumn(3);
			    iProvider.setRow(p+1);

			    viewable.add(column3List[p]);
			}
		    }
		    // Full-width providers get only a row; their stored column is left as it was.
		    if (column4List != null) {
			for (p = 0; p < column4List.length; p++) {
			    if (column4List[p].equals(".none"))
				continue;

			    Provider iProvider = 
				super.user.getProviderManager().getProvider(column4List[p]);
			    
			    iProvider.setRow(p+1);

			    viewable.add(column4List[p]);
			}
		    }

		    if (column5List != null) {
			for (p = 0; p < column5List.length; p++) {
			    if (column5List[p].equals(".none")) {
				continue;
			    }

			    Provider iProvider = 
				super.user.getProviderManager().getProvider(column5List[p]);
			    iProvider.setRow(p+1);

			    viewable.add(column5List[p]);
			}
		    }

		    // Add in hidden providers
		    List prof_selected = null;
		    
		    try {
			prof_selected = super.user.getUserProviders();
			} catch (ChannelListException ce) {
			throw new ProviderWrapperException("couldn't get selected" +
							" channels", ce);
		    }
		    
		    for (Iterator it = prof_selected.iterator(); it.hasNext(); ) {
			String pf = (String)it.next();
			Provider provider = 
			    super.user.getProviderManager().getProvider(pf);
			if (!viewable.contains(pf)) {
			    viewable.add(pf);
			}
		    }
			
		    // update the selected channels
		    try {
			// The new channel order is column 1, column 2, column 3, full top, full bottom, then
			// the remaining providers.
			super.user.setUserProviders(viewable);
		    } catch (ChannelListException ce) {
			throw new ProviderWrapperException("couldn't set selected" +
							" channels", ce);
		    }				
		    break;
	    }
	}
	
	// The base class handles the form even when no layout was submitted. Returning null passes no
	// URL back to the caller.
	super.processEdit(pmap);
	return null;
    }

}
