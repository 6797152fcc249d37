/*
 * A single static list of string maps, shared process-wide and null until assigned.
 */
package com.brariza.data;

import java.util.List;
import java.util.Map;

/**
 * 家庭成员的ID和名称
 * 
 */
public class FamiliesIDAndName {
	public static List<Map<String, String>> list;
}
