/*
 * Forms the base of a message's part tree: each part links to its parent and has an index,
 * mpindex, that is -1 when unset. The default methods report no content, not cached and nothing
 * loaded. Ref mirrors the parent chain; because getRef is overridden in Message, a part under a
 * Message gets a Message.Ref parent carrying folder and UID.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

public class MessagePart implements Cloneable, Serializable {

	public MessagePart parent = null;
	public int mpindex = -1;
	
	public MessagePart() {
		parent = null;   // highest level message
	}

	public MessagePart(MessagePart parentMessage, int index) {
		parent = parentMessage;
		mpindex = index;
	}

	public MessagePart(MessagePart parentMessage) {
		parent = parentMessage;
	}

	public String getMIMEType() {
		return "";
	}

	public boolean isCached() {
		return false;
	}

	public int load(Controller controller, boolean canDisplayAllTypes, boolean addToCache) {
		return 0;
	}
	
		public String getContentAsString() {
			return null;
		}

	public Ref getRef() {
		return new Ref(this);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public static class Ref implements Serializable {
		public Ref parent;
		public int mpindex = -1;

		public Ref(MessagePart p) {
			mpindex = p.mpindex;
			if (p.parent != null) {
				parent = p.parent.getRef();
			} else {
				parent = null;
			}
		}

		/**
		 * Builds arguments from the root outward, so a part with index 2 adds "&mpindex=2" after
		 * its parent's arguments.
		 */
		public String toArgString() {
			String args = "";

			if (parent != null) {
				args += parent.toArgString();
			}
			if (mpindex != -1) {
				args += "&mpindex=" + mpindex;
			}
			return args;
		}
	}
}
