/*
 * Mutable record: id, status tag, weight, date, BMI, an int type, and two user-ID strings.
 */
package com.brariza.data;

public class WeightData {
	public int id;
	public int statusTag;
	public float weight;
	public String date;// 测量时间
	public float bmi;
	public int type;
	public String loginUserId;
	public String familyUserId;

}
