/*
 * A single static string-to-string map, shared process-wide and null until assigned.
 */
package com.brariza.data;

import java.util.Map;

/**
 * Map<String,String>数据存储
 * 
 */
public class MapStore {
	public static Map<String, String> map;
}
