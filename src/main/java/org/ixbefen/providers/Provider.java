/*
 * A serializable holder for one enabled flag, which starts as true.
 */
package org.ixbefen.providers;

import java.io.Serializable;

public class Provider implements Serializable {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private boolean enabled = true;

}
