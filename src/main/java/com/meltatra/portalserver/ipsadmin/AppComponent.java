package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.GenericNode;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A component in the old format, for -convert: a Component element whose Attribute elements sit
 * in an Attributes element and whose Privilege elements sit in a Privileges element. toXML()
 * prints it in the iwt:Component format that -import reads.
 */
public class AppComponent extends Component
{
	/**
	 * The Attributes and Privileges groups arrive as GenericNodes: their children are taken in
	 * their place.
	 */
	public void process(String category, Vector list, Hashtable ht, String parseroutput)
	{
		Vector elements = new Vector();
		for (int num = 0; num < list.size(); num++)
		{
			Object el = list.elementAt(num);
			if (el instanceof GenericNode)
			{
				elements.addAll(((GenericNode) el)._elems);
			}
			else
			{
				elements.addElement(el);
			}
		}
		super.process(category, elements, ht, parseroutput);
	}

	public String toXML()
	{
		String xml = super.toXML();
		System.out.print(xml);
		return xml;
	}
}
