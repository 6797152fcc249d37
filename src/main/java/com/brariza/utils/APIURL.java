/*
 * Holds every server endpoint the app calls as a fixed absolute string; none carries a query part,
 * since HttpUtils adds any parameters when a request is made.
 */
package com.brariza.utils;

public class APIURL {
	/**
	 * Like getWeight, sendWeight, unbind, noLoginAD and sendPhone, this path has no index.php
	 * segment, so the entries cannot be rebuilt from one shared prefix.
	 */
	public final static String mall = "https://www.healthhub.example/Proxynew/mall.html";// 商城
	public final static String login = "https://www.healthhub.example/index.php/Proxynew/login.html";//登录
	public final static String register = "https://www.healthhub.example/index.php/Proxynew/register.html";// 注册
	/**
	 * The only endpoint on a different host from the rest.
	 */
	public final static String update = "https://update.vitals.example/index.php/Proxynew/version.html";// 检查更新
	public final static String ad = "https://www.healthhub.example/index.php/Proxynew/getlistnews.html";// 安卓广告
	public final static String feedback = "https://www.healthhub.example/index.php/Proxynewnew/feedback.html";// 意见反馈
	/**
	 * PushService posts loginUserId here on every poll and reads "status" and "pushText" from the
	 * JSON reply.
	 */
	public final static String push = "https://www.healthhub.example/index.php/Proxynew/tsandroid.html";//推送
	public final static String getSettingMealTimeNodeUrl = "https://www.healthhub.example/index.php/Proxynew/setxtnodetime.html";//设置餐前餐后
	/**
	 * Holds the same address as healthyMainInfo; the two are separate constants, so editing one
	 * leaves the other unchanged.
	 */
	public final static String getInformationKnowledge = "https://www.healthhub.example/index.php/Proxynew/fetchLocalTitleList.html";//健康常识
	public final static String getGlocometerTime="https://www.healthhub.example/index.php/Proxynew/getxtnodetime.html";//获取血糖仪餐前餐后设置
	/**
	 * Holds the same address as getBloodGlucose, so each of the two constants must be edited on
	 * its own.
	 */
	public final static String getGlocometer = "https://www.healthhub.example/index.php/Proxynew/getxtlistlog.html";//血糖仪获取血糖值
	public final static String getGlocometerInformation="https://www.healthhub.example/index.php/Proxynew/getsearchlist.html";//血糖仪获取血糖进一步信息
	public final static String getFatData="https://www.healthhub.example/index.php/Proxynew/getfat.html";//获取脂肪仪数据
	public final static String sendFatData="https://www.healthhub.example/index.php/Proxynew/sendfat.html";//脂肪仪发送数据
	/**
	 * This and sendWeight also lack the .html suffix that most other paths end with.
	 */
	public final static String getWeight="https://www.healthhub.example/Proxynew/getweight";//获取体重数据
	public final static String sendWeight="https://www.healthhub.example/Proxynew/sendweight";//发送体重数据
	public final static String getBloodGlucose="https://www.healthhub.example/index.php/Proxynew/getxtlistlog.html";//获取血糖历史数据
	public final static String deleteFamily="https://www.healthhub.example/index.php/Proxynew/deluserinfo.html";//删除家庭成员
	public final static String modifyFamilyInfo="https://www.healthhub.example/index.php/Proxynew/saveuserinfo.html";//修改家庭成员
	public final static String addFamily="https://www.healthhub.example/index.php/Proxynew/adduserinfo.html";//添加家庭成员
	public final static String getFamilies="https://www.healthhub.example/index.php/Proxynew/familyuser.html";//获取家庭成员
	public final static String bindFamilies="https://www.healthhub.example/index.php/Proxynew/changeuseridtodevice.html";//绑定家庭成员
	public final static String unbind="https://www.healthhub.example/Proxynew/resetdevice.html";//解除绑定
	public final static String getBindedDevices="https://www.healthhub.example/index.php/Proxynew/devicelistuser.html";//获取设备已绑定用户信息
	public final static String getFamilyBloodPressure="https://www.healthhub.example/index.php/Proxynew/getxylistlog.html";//获取家庭成员血压信息
	public final static String healthyMainInfo="https://www.healthhub.example/index.php/Proxynew/fetchLocalTitleList.html";//获取健康常识首页信息
	public final static String getInformationKnowledgeContent="https://www.healthhub.example/index.php/Proxynew/fetchLocalSubContent.html";
	public final static String setOEM="https://www.healthhub.example/index.php/Proxynew/setoem.html";
	public final static String addDevices="https://www.healthhub.example/index.php/Proxynew/adddevice.html";
	public final static String noLoginAD="https://www.healthhub.example/Proxynew/admodel.html";
	/**
	 * Points at a page under Index rather than under the Proxynew path shared by the other
	 * endpoints.
	 */
	public final static String serviceItems="https://www.healthhub.example/Index/page/title/service.html";
	public final static String sendPhone="https://www.healthhub.example/Proxynew/sendsms.html";
}
