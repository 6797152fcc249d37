package com.brariza.utils;

public class APIURL {
	public final static String mall = "http://www.healthhub.example/Proxynew/mall.html";// 商城
	public final static String login = "http://www.healthhub.example/index.php/Proxynew/login.html";//登录
	public final static String register = "http://www.healthhub.example/index.php/Proxynew/register.html";// 注册
	public final static String update = "http://update.vitals.example/index.php/Proxynew/version.html";// 检查更新
	public final static String ad = "http://www.healthhub.example/index.php/Proxynew/getlistnews.html";// 安卓广告
	public final static String feedback = "http://www.healthhub.example/index.php/Proxynewnew/feedback.html";// 意见反馈
	public final static String push = "http://www.healthhub.example/index.php/Proxynew/tsandroid.html";//推送
	public final static String getSettingMealTimeNodeUrl = "http://www.healthhub.example/index.php/Proxynew/setxtnodetime.html";//设置餐前餐后
	public final static String getInformationKnowledge = "http://www.healthhub.example/index.php/Proxynew/fetchLocalTitleList.html";//健康常识
	public final static String getGlocometerTime="http://www.healthhub.example/index.php/Proxynew/getxtnodetime.html";//获取血糖仪餐前餐后设置
	public final static String getGlocometer = "http://www.healthhub.example/index.php/Proxynew/getxtlistlog.html";//血糖仪获取血糖值
	public final static String getGlocometerInformation="http://www.healthhub.example/index.php/Proxynew/getsearchlist.html";//血糖仪获取血糖进一步信息
	public final static String getFatData="http://www.healthhub.example/index.php/Proxynew/getfat.html";//获取脂肪仪数据
	public final static String sendFatData="http://www.healthhub.example/index.php/Proxynew/sendfat.html";//脂肪仪发送数据
	public final static String getWeight="http://www.healthhub.example/Proxynew/getweight";//获取体重数据
	public final static String sendWeight="http://www.healthhub.example/Proxynew/sendweight";//发送体重数据
	public final static String getBloodGlucose="http://www.healthhub.example/index.php/Proxynew/getxtlistlog.html";//获取血糖历史数据
	public final static String deleteFamily="http://www.healthhub.example/index.php/Proxynew/deluserinfo.html";//删除家庭成员
	public final static String modifyFamilyInfo="http://www.healthhub.example/index.php/Proxynew/saveuserinfo.html";//修改家庭成员
	public final static String addFamily="http://www.healthhub.example/index.php/Proxynew/adduserinfo.html";//添加家庭成员
	public final static String getFamilies="http://www.healthhub.example/index.php/Proxynew/familyuser.html";//获取家庭成员
	public final static String bindFamilies="http://www.healthhub.example/index.php/Proxynew/changeuseridtodevice.html";//绑定家庭成员
	public final static String unbind="http://www.healthhub.example/Proxynew/resetdevice.html";//解除绑定
	public final static String getBindedDevices="http://www.healthhub.example/index.php/Proxynew/devicelistuser.html";//获取设备已绑定用户信息
	public final static String getFamilyBloodPressure="http://www.healthhub.example/index.php/Proxynew/getxylistlog.html";//获取家庭成员血压信息
	public final static String healthyMainInfo="http://www.healthhub.example/index.php/Proxynew/fetchLocalTitleList.html";//获取健康常识首页信息
	public final static String unknown01="http://www.healthhub.example/index.php/Proxynew/fetchLocalSubContent.html";
	public final static String setOEM="http://www.healthhub.example/index.php/Proxynew/setoem.html";
	public final static String addDevices="http://www.healthhub.example/index.php/Proxynew/adddevice.html";
	public final static String noLoginAD="http://www.healthhub.example/Proxynew/admodel.html";
	public final static String serviceItems="http://www.healthhub.example/Index/page/title/service.html";
	public final static String sendPhone="http://www.healthhub.example/Proxynew/sendsms.html";
}
