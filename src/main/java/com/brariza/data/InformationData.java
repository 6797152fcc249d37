/*
 * Plain mutable record of an int id plus title, title URL and content strings.
 */
package com.brariza.data;

public class InformationData {
	public int id;
	public String title;
	public String titleUrl;
	public String content;

}
