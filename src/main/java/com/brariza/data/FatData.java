/*
 * Mutable record of one entry: an int id and status tag, seven float values, a date, and two
 * user-ID strings.
 */
package com.brariza.data;

public class FatData {
	public int id;
	public int statusTag;
	public float weight;
	public String weightDate;
	public float bmiValue;
	public float fatValue;
	public float muscleValue;
	public float waterValue;
	public float boneValue;
	public float calorie;
	public String loginUserId;
	public String familyUserId;

}
