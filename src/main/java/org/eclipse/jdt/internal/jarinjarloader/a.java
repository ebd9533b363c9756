/*
 * Holds one string field and one string array field, and no methods.
 */
package org.eclipse.jdt.internal.jarinjarloader;

class a {

	String a;
	String[] b;
}
