package com.brariza.data;

public class GlocometerData {
	public String time;// 测量时间
	public String mealMode;// 进餐方式
	public float booldSugarValue;// 血糖值
	public String detailMode;// 进餐标识

}
