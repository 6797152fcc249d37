/*
 * Plain holder of three public String fields, with no behavior.
 */
package com.brariza.data;

public class AfterTimeData {
	public String afterBreakfastTime;
	public String afterLaunchTime;
	public String afterDinnerTime;

}
