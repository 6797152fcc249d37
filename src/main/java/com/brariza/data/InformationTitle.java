/*
 * The same fields as InformationData without content: id, title and title URL.
 */
package com.brariza.data;

public class InformationTitle {
	public int id;
	public String title;
	public String titleUrl;

}
