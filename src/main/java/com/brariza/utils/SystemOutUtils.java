/*
 * Sends any object's string form to standard output.
 */
package com.brariza.utils;

public class SystemOutUtils {
	public static void println(Object msg){
		System.out.println(msg);
	}
}
