/*
 * Plain holder of three public String fields, with no behavior.
 */
package com.brariza.data;

public class BeforeTimeData {
	public String beforeBreakfastTime;
	public String beforeLaunchTime;
	public String beforeDinnerTime;

}
