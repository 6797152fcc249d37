package com.brariza.data;

/**
 * 血压数据
 * 
 */
public class BloodPressureData {
	/**
	 * One measurement; nothing here checks ranges or units.
	 */
	public float fLowPressure;// 血压低压
	public float fHighPressure;// 血压高压
	public float fPulse;// 血压脉搏
	public String strTime;// 测量时间
}
