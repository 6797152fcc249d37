/*
 * Process-wide static holder for three device strings and a list of string maps, all unset until
 * assigned.
 */
package com.brariza.data;

import java.util.List;
import java.util.Map;

/**
 * 返回绑定后的信息
 * 
 */
public class BindFamilyData {
	public static String strDeviceID;
	public static String strDeviceName;
	public static String strDeviceEID;
	public static List<Map<String, String>> list;
}
