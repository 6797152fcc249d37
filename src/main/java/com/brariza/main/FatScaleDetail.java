/*
 * Shows one family member's body-scale records from the local "fatdata" database as a line chart
 * with a list below it, for a chosen time range and one of six metrics (weight, water, bone, fat,
 * muscle, calorie). Each time-range or metric button, family choice and date-dialog result goes
 * through requestData. requestData empties the shared dataset, renderer and chart layout, rebuilds
 * the chart's axes and dashed reference lines through initRenderer, queries matching rows, then
 * plots them with drawMeasure and binds a new list adapter. Tapping a list row or a chart point
 * adds one highlight series, which must stay the last series so it can be removed again.
 */
package com.brariza.main;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.adapter.FatScaleAdapter;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.FatData;
import com.brariza.dialogs.FamiliesListDialogFragment;
import com.brariza.interfaces.IFamiliesDialogListener;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 脂肪称,数据详细页面
 */
public class FatScaleDetail extends FragmentActivity implements
		IFamiliesDialogListener, FreeDateFragment.DialogDoneListener {
	
	/**
	 * Log tag passed to LogUtils.
	 */
	private final static String TAG = "FatScaleDetail";
	/*图表*/
	private GraphicalView mChartView;
	/*数据   */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	/*创建线条图的渲染器  */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/*当前选中项的线条图渲染器   */
	private XYSeriesRenderer mCurrentRenderer;
	/*当前标题   */
	private TextView tvTitle;
	/*图表Layout*/
	private LinearLayout layout;
	/*数据展示列表   */
	private ListView lvData;
	/*适配器   */
	private FatScaleAdapter adapter;
	/*数据库对象   */
	private DbUtils db;
	/**
	 * Family display names for the picker, built on first use in the same order as
	 * FamiliesIDAndName.list so that the picked index maps back to that list's id.
	 */
	private String[] strFamilies;
	/*数据集合   */
	private List<FatData> list;
	/*进度条   */
	private CustomProgressDialog cpd;
	
	/**
	 * Id of the family member whose records are queried; it starts from the application-wide value
	 * and is changed by the family picker.
	 */
	private String strFamilyID;
	/*快速查看时间段按钮   */
	private int[] iTextViews = {R.id.tv_fat_scale_details_today,
								R.id.tv_fat_scale_details_week,
								R.id.tv_fat_scale_details_month,
								R.id.tv_fat_scale_details_select};
	/*体重、水分、骨骼、脂肪、肌肉、卡路里按钮  */
	private int[] weightOrFatRate = {R.id.weight,
									 R.id.water,
									 R.id.bone,
									 R.id.fat,
									 R.id.muscle,
									 R.id.calorie};
	/**
	 * Holds the current metric label; the row-click handler compares its text with "体重" and "卡路里"
	 * to size the highlight line, so those strings must match exactly.
	 */
	private TextView nameState;
	/*开始与结束时间   */
	private String strStartTime,strEndTime;
	/*键值   */
	private int key;
	
	/**
	 * Order matters: the progress dialog must exist before the clicks because requestData calls
	 * cpd.show(), and strFamilyID must be set first because both clicks query with it. The today
	 * click fills strStartTime and strEndTime, which the weight click then reuses, so the data is
	 * loaded twice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fat_scale_detail);
		initViews();
		setListeners();
		cpd = CustomProgressDialog.createDialog(this);
		cpd.show();
		
		strFamilyID = BRARIZAApplication.familyUserId;
		findViewById(iTextViews[0]).performClick();
		findViewById(weightOrFatRate[0]).performClick();
		
	}
	
	/**
	 * The layout must be looked up before initRenderer(1), which adds the chart view to it; the
	 * list and adapter start empty and are replaced by requestData.
	 */
	private void initViews(){
		tvTitle = (TextView)findViewById(R.id.tv_fat_scale_details_username);
		tvTitle.setText(BRARIZAApplication.familyUsername);
		nameState = (TextView)findViewById(R.id.nameState);
		lvData = (ListView)findViewById(R.id.lv_fat_scale_details_data);
		layout = (LinearLayout)findViewById(R.id.ll_fat_scale_details_chart);
		
		list = new ArrayList<FatData>();
		adapter = new FatScaleAdapter(this, list, 1);
		lvData.setAdapter(adapter);
		
		initRenderer(1);
	}
	
	/**
	 * A row click draws a vertical highlight at x = row index, because drawMeasure plots item i at
	 * x = i, then scrolls the chart to it.
	 */
	private void setListeners(){
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The highlight series is always the last one added, after the reference lines and
				// the data series, so removing the last series removes exactly the old highlight.
				if(mCurrentRenderer != null){
					mRenderer.removeSeriesRenderer(mCurrentRenderer);
					mDataset.removeSeries(mDataset.getSeriesCount() - 1);
				}
				XYSeries series = new XYSeries("");
				series.clear();
				mDataset.addSeries(series);
				// Both points share one x, so the series draws as a vertical bar: 20 to 190 for
				// weight, 200 to 1900 for calorie and 10 to 80 for the other metrics, just inside
				// each Y range.
				if(nameState.getText().toString().equals("体重")){
					series.add(position, 20);
					series.add(position,190);
				}else if(nameState.getText().toString().equals("卡路里")){
					series.add(position,200);
					series.add(position,1900);
				}else {
					series.add(position,10);
					series.add(position,80);
				}
				XYSeriesRenderer renderer = new XYSeriesRenderer();
				renderer.setPointStyle(PointStyle.POINT);
				renderer.setDisplayChartValues(false);
				renderer.setPointStrokeWidth(3);
				renderer.setColor(Color.rgb(243, 163, 190));
				renderer.setLineWidth(3);
				mCurrentRenderer = renderer;
				mRenderer.addSeriesRenderer(renderer);
				
				// The window stays 11 units wide and is only moved for more than 11 records.
				// Example with 20 records: row 3 gives -1..10, row 12 gives 7..18 (20-12=8 ≥ 6),
				// and row 17 gives 9..20 (20-17=3 < 6).
				if(list.size() > 11){
					if(position <= 4){
						mRenderer.setXAxisMin(-1);
						mRenderer.setXAxisMax(10);
					}else{
						if((list.size() - position) >= 6){
							mRenderer.setXAxisMin(position - 5);
							mRenderer.setXAxisMax(position + 6);
						}else{
							mRenderer.setXAxisMin(list.size() - 11);
							mRenderer.setXAxisMax(list.size());
						}
					}
				}
				
				mChartView.repaint();
				
				// Stores the chosen row on the adapter and refreshes the rows.
				adapter.position = position;
				adapter.notifyDataSetChanged();
				
			}
			
		});
		
	}
	
	/*初始化渲染器  */
	private void initRenderer(int flag){
		// Reconfigures the shared mRenderer for metric flag, creates a fresh chart view over
		// mDataset and mRenderer, and appends six reference-line series. Each call adds another
		// view and more series, so callers must clear the layout, dataset and renderers first, as
		// requestData does.
		Resources res = getResources();
		// mRenderer is reused across metric switches, so labels from the previous Y scale are
		// removed before new ones are added.
		mRenderer.clearYTextLabels();
		mRenderer.setApplyBackgroundColor(true);
		//设置背景颜色
		mRenderer.setBackgroundColor(res.getColor(R.color.white));
		//设置边界颜色
		mRenderer.setMarginsColor(res.getColor(R.color.white));
		//设置轴标题大小
		mRenderer.setAxisTitleTextSize(16);
		//设置坐标文字大小
		mRenderer.setLabelsTextSize(15);
		//不显示图例
		mRenderer.setShowLegend(false);
		//设置边距
		mRenderer.setMargins(new int[]{0,35, 0, 0});
		//设置点的大小
		mRenderer.setPointSize(8);
		//设置文字颜色
		mRenderer.setLabelsColor(res.getColor(R.color.gray_xyaxes_labels));
		//设置坐标轴颜色
		mRenderer.setAxesColor(res.getColor(R.color.black));
		mRenderer.setXLabelsColor(res.getColor(R.color.black));
		mRenderer.setYLabelsColor(0,res.getColor(R.color.black));
		// The initial X window of -1..10 fits the first ten points (x 0..9) with one unit of
		// margin on each side.
		mRenderer.setXAxisMin(-1);
		mRenderer.setXAxisMax(10);
		mRenderer.setYAxisMin(0);
		//每个y轴大小
		switch(flag){
		// Y scale by flag: 1 (weight) is 0..200 with labels every 40, 2 to 5 are 0..100 with
		// labels every 20, and 6 (calorie) is 0..2000 with labels every 400. Any other flag sets
		// no maximum and no labels.
		case 1:
			mRenderer.setYAxisMax(200);
			mRenderer.addYTextLabel(40, "40");
			mRenderer.addYTextLabel(80, "80");
			mRenderer.addYTextLabel(120, "120");
			mRenderer.addYTextLabel(160, "160");
			break;
		case 2:
			mRenderer.setYAxisMax(100);
			mRenderer.addYTextLabel(20, "20");
			mRenderer.addYTextLabel(40, "40");
			mRenderer.addYTextLabel(60, "60");
			mRenderer.addYTextLabel(80, "80");
			break;
		case 3:
			mRenderer.setYAxisMax(100);
			mRenderer.addYTextLabel(20, "20");
			mRenderer.addYTextLabel(40, "40");
			mRenderer.addYTextLabel(60, "60");
			mRenderer.addYTextLabel(80, "80");
			break;
		case 4:
			mRenderer.setYAxisMax(100);
			mRenderer.addYTextLabel(20, "20");
			mRenderer.addYTextLabel(40, "40");
			mRenderer.addYTextLabel(60, "60");
			mRenderer.addYTextLabel(80, "80");
			break;
		case 5:
			mRenderer.setYAxisMax(100);
			mRenderer.addYTextLabel(20, "20");
			mRenderer.addYTextLabel(40, "40");
			mRenderer.addYTextLabel(60, "60");
			mRenderer.addYTextLabel(80, "80");
			break;
		case 6:
			mRenderer.setYAxisMax(2000);
			mRenderer.addYTextLabel(400, "400");
			mRenderer.addYTextLabel(800, "800");
			mRenderer.addYTextLabel(1200, "1200");
			mRenderer.addYTextLabel(1600, "1600");
			break;
		}
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT,0);
		// Zero automatic label counts leave only the text labels added above on the axes.
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		//获取绘制线条图的view
		 mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		 //添加到布局
		 layout.addView(mChartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		 //添加点击事件
		 mChartView.setClickable(false);
		 // Calling setOnClickListener below makes the view clickable again, so taps still reach
		 // the listener.
		 mChartView.setVerticalScrollBarEnabled(false);
		 mRenderer.setClickEnabled(true);
		 // A touch within 20 pixels of a plotted point counts as selecting it; zoom is off on both
		 // axes.
		 mRenderer.setSelectableBuffer(20);
		 mRenderer.setZoomEnabled(false, false);
		 mChartView.setOnClickListener(new View.OnClickListener(){

			
		 @Override
		 public void onClick(View v) {
			 LogUtils.v(TAG, "onClick");
			 // Returns the point near the last touch, or null when none is within the selectable
			 // buffer, in which case nothing changes.
			 SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
			 if(seriesSelection != null){
				 // The X value is the list index because drawMeasure plots item i at x = i. The
				 // cast drops any fraction.
				 adapter.position = (int) seriesSelection.getXValue();
				 adapter.notifyDataSetChanged();
				 lvData.setSelection((int) seriesSelection.getXValue());
				 if(mCurrentRenderer != null){
					 mRenderer.removeSeriesRenderer(mCurrentRenderer);
					 mDataset.removeSeries(mDataset.getSeriesCount()-1);
				 }
				 
				 // Replaces any earlier highlight with one filled red circle at the touched point,
				 // added last so the next selection can remove it.
				 XYSeries series = new XYSeries("");
				 mDataset.addSeries(series);
				 series.add(seriesSelection.getXValue(), seriesSelection.getValue());
				 XYSeriesRenderer renderer = new XYSeriesRenderer();
				 renderer.setPointStyle(PointStyle.CIRCLE);
				 renderer.setFillPoints(true);
				 renderer.setColor(Color.RED);
				 mCurrentRenderer = renderer;
				 mRenderer.addSeriesRenderer(renderer);
					
				mChartView.repaint();
				LogUtils.v(TAG, "run here");
			 }
			 
		 }
		 });
		 
		 //画基准线
		 switch(flag){
		 // Each metric gets two lines in green_title_bg marking the middle band (80 and 120 for
		 // weight, 40 and 60 for flags 2 to 5, 800 and 1200 for calorie), plus transparent_half
		 // lines at the other label steps and at both Y ends.
		 case 1:
			 drawStandard(120, res.getColor(R.color.green_title_bg));
			 drawStandard(80, res.getColor(R.color.green_title_bg));
			 drawStandard(40, res.getColor(R.color.transparent_half));
			 drawStandard(160, res.getColor(R.color.transparent_half));
			 drawStandard(200, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		 case 2:
			 drawStandard(60, res.getColor(R.color.green_title_bg));
			 drawStandard(40, res.getColor(R.color.green_title_bg));
			 drawStandard(20, res.getColor(R.color.transparent_half));
			 drawStandard(80, res.getColor(R.color.transparent_half));
			 drawStandard(100, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		 case 3:
			 drawStandard(60, res.getColor(R.color.green_title_bg));
			 drawStandard(40, res.getColor(R.color.green_title_bg));
			 drawStandard(20, res.getColor(R.color.transparent_half));
			 drawStandard(80, res.getColor(R.color.transparent_half));
			 drawStandard(100, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		 case 4:
			 drawStandard(60, res.getColor(R.color.green_title_bg));
			 drawStandard(40, res.getColor(R.color.green_title_bg));
			 drawStandard(20, res.getColor(R.color.transparent_half));
			 drawStandard(80, res.getColor(R.color.transparent_half));
			 drawStandard(100, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		 case 5:
			 drawStandard(60, res.getColor(R.color.green_title_bg));
			 drawStandard(40, res.getColor(R.color.green_title_bg));
			 drawStandard(20, res.getColor(R.color.transparent_half));
			 drawStandard(80, res.getColor(R.color.transparent_half));
			 drawStandard(100, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		 case 6:
			 drawStandard(1200, res.getColor(R.color.green_title_bg));
			 drawStandard(800, res.getColor(R.color.green_title_bg));
			 drawStandard(400, res.getColor(R.color.transparent_half));
			 drawStandard(1600, res.getColor(R.color.transparent_half));
			 drawStandard(2000, res.getColor(R.color.transparent_half));
			 drawStandard(0, res.getColor(R.color.transparent_half));
			 break;
		}
		
	}
	/*画一条水平虚线基准线  */
	private void drawStandard(int value,int color){
		// A constant-y series from x = -1 to x = 50 draws as a dashed horizontal line across the
		// plot area; it is appended before any data series.
		XYSeries series = new XYSeries("");
		mDataset.addSeries(series);
		series.add(-1, value);
		series.add(50, value);
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setPointStrokeWidth(8);
		renderer.setFillPoints(true);
		renderer.setStroke(BasicStroke.DASHED2);
		renderer.setColor(color);
		mRenderer.addSeriesRenderer(renderer);
		renderer.setLineWidth(1);
		
		mChartView.repaint();
	}
		
	/**
	 * Dispatches on the clicked view's id. Time-range buttons set strStartTime and strEndTime,
	 * then reload as weight; metric buttons reuse the current range with a new flag.
	 */
	public void clickListeners(View v){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		Date date = new Date();
		String nowTime = sdf.format(date);
		switch (v.getId()) {
		case R.id.tv_fat_scale_details_username://用户名称
		case R.id.iv_fat_scale_details_more_user://更多

			// The name cache is built only once, so later changes to FamiliesIDAndName.list do not
			// reach the picker.
			if(strFamilies==null){//将familyAndId里的普通用户的名字赋给families数组
				int size  =FamiliesIDAndName.list.size();
				strFamilies = new String[size];
				for(int i=0;i<size;i++){
					System.out.println("i = "+i);
				    strFamilies[i]	= FamiliesIDAndName.list.get(i).get("familyUsername").toString();
				}

			}
			FamiliesListDialogFragment.show(this, getString(R.string.select_family), strFamilies);
			
			break;
		case R.id.iv_fat_scale_details_back://返回按钮
			// Opens FatScale with a new intent; this activity is not finished.
			startActivity(new Intent().setClass(this, FatScale.class));
			break;
		case R.id.tv_fat_scale_details_today://今天
			// The range is today's date from midnight to 23:59:59, written with dashes that
			// requestData turns into slashes.
			strStartTime = nowTime + " 00:00:00";
			strEndTime = nowTime + " 23:59:59";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, 1);
			switch1BtnBackground(0);
			switch2BtnBackground(0);
			nameState.setText("体重");
			break;
		case R.id.tv_fat_scale_details_week://本周
			// roll changes a single field without carrying into larger ones, so month and year are
			// stepped back by hand. For day 3, the month rolls back one, then rolling the day by
			// -7 wraps inside that month: in a 28-day month 3-7 wraps to 24. In January, the year
			// is rolled back first because rolling MONTH wraps to December without changing the
			// year.
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			if(cal.get(Calendar.MONTH)<1 && cal.get(Calendar.DAY_OF_MONTH) <= 7)//1月且日期不大于7号时，退回上一年
				cal.roll(Calendar.YEAR, -1);
			if(cal.get(Calendar.DAY_OF_MONTH) <= 7)//日期不大于7号时，退回上个月
				cal.roll(Calendar.MONTH, -1);
			cal.roll(Calendar.DAY_OF_MONTH, -7);
			strStartTime = sdf.format(cal.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, 1);
			switch1BtnBackground(1);
			switch2BtnBackground(0);
			nameState.setText("体重");
			break;
		case R.id.tv_fat_scale_details_month://本月
			// The start is the same day one month earlier; in January the year is rolled back
			// first, for the same reason as in the week case.
			Calendar clendar = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			LogUtils.v(TAG,"time = "+sdf.format(clendar.getTime()));
			if(clendar.get(Calendar.MONTH)<1)
				clendar.roll(Calendar.YEAR, -1);
			clendar.roll(Calendar.MONTH, -1);
			strStartTime = sdf.format(clendar.getTime()) + " 00:00:00";
			
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, 1);
			switch1BtnBackground(2);
			switch2BtnBackground(0);
			nameState.setText("体重");
			break;
		case R.id.tv_fat_scale_details_select://自由
			// No query runs here; data loads when the dialog reports back through onDialogDone.
			FreeDateFragment.DateFragment df = new FreeDateFragment.DateFragment();
			df.show(getSupportFragmentManager(), "freedate");
			switch1BtnBackground(3);
			switch2BtnBackground(0);
			nameState.setText("体重");
			break;
		// key records the selected metric (1 weight through 6 calorie), which also chooses the Y
		// scale and the field plotted.
		case R.id.weight://体重
			switch2BtnBackground(0);
			nameState.setText("体重");
			key = 1;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		case R.id.water://水分
			switch2BtnBackground(1);
			nameState.setText("水分");
			key = 2;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		case R.id.bone://骨骼
			switch2BtnBackground(2);
			nameState.setText("骨骼");
			key = 3;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		case R.id.fat://脂肪
			switch2BtnBackground(3);
			nameState.setText("脂肪");
			key = 4;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		case R.id.muscle://肌肉
			switch2BtnBackground(4);
			nameState.setText("肌肉");
			key = 5;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		case R.id.calorie://卡路里
			switch2BtnBackground(5);
			nameState.setText("卡路里");
			key = 6;
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, key);
			break;
		}
	}
	
	/*获取所选时间段的数据  */
	private void requestData(String loginid,String familyid,String starttime,String endtime,int flag){
		
		// Steps run in order: clear the old chart state and rebuild the axes, query, plot, rebind
		// the list, then dismiss the progress dialog.
		cpd.show();    
		
		// Clearing renderers and dataset together keeps series and renderers paired by index;
		// mCurrentRenderer is nulled so the next row or chart click does not remove a series that
		// no longer exists.
		mRenderer.removeAllRenderers();
		mDataset.clear();
		mCurrentRenderer = null;
		layout.removeAllViews();
		initRenderer(flag);//初始化图表
		
		// Empties the list the old adapter still holds before the query replaces the reference.
		list.clear();
		LogUtils.v(TAG, "loginid = " + loginid);
		LogUtils.v(TAG, "familyid = " + familyid);
		LogUtils.v(TAG, "starttime = " + starttime);
		LogUtils.v(TAG, "endtime = " + endtime);
		// The database handle is opened once and reused for later queries.
		if(db == null)
			db = DbUtils.create(this,"fatdata");
		try {
			// Rows must match the logged-in user, the family member and a weightDate between the
			// two bounds; the bounds are bound with slashes instead of dashes, and the comparison
			// is on strings.
			list = db.findAll(Selector.from(FatData.class)
                         .where("loginUserId", "=", loginid)
                         .and("familyUserId", "=", familyid)
                         .and("weightDate", "between", new String[]{starttime.replaceAll("-", "/"),endtime.replaceAll("-", "/")}));
			// An empty result is turned into an empty list so drawMeasure and the adapter can still
			// run.
			if(list == null) {
				list = new ArrayList<FatData>();
			}
			drawMeasure(flag);
			// findAll puts a new object in list, so a new adapter is built around it rather than
			// refreshing the old one.
			adapter = null;
			adapter = new FatScaleAdapter(this, list, flag);
			adapter.notifyDataSetChanged();
			lvData.setAdapter(adapter);
			if(list == null || list.size() == 0) {
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
		} catch (DbException e) {
			// On a database error the chart keeps only its reference lines and the list is not
			// rebound; the error is only logged.
			LogUtils.e(TAG,"e = " + e.toString());
		}
		
   
		// Runs on success and on failure, so the dialog shown at the start is always closed.
		if(cpd != null && cpd.isShowing())    
			cpd.dismiss();
	}
	
	/**
	 * Marks the time-range button at index flag (0 today, 1 week, 2 month, 3 free) as selected and
	 * clears the others; an out-of-range flag clears all.
	 */
	private void switch1BtnBackground(int flag){
		for(int i = 0; i < iTextViews.length; i++){
			TextView tvTemp = (TextView) findViewById(iTextViews[i]);
			if(i == flag){
				tvTemp.setSelected(true);
			}else{
				tvTemp.setSelected(false);
			}
		}
		
	}
	
	/**
	 * Same selection rule for the six metric buttons, indexed in the order of weightOrFatRate.
	 */
	private void switch2BtnBackground(int flag){
		for(int i = 0; i < weightOrFatRate.length; i++){
			TextView tvTemp = (TextView) findViewById(weightOrFatRate[i]);
			if(i == flag){
				tvTemp.setSelected(true);
			}else{
				tvTemp.setSelected(false);
			}
		}
	}
	/*按所选指标画数据曲线  */
	private void drawMeasure(int flag){
		
		// Plots one record per x step, x = list index and y = the field chosen by flag, so chart x
		// values and list positions line up. An empty list adds an empty series.
		XYSeries series = new XYSeries("");
		series.clear();
		mDataset.addSeries(series);
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		switch(flag){
		case 1:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).weight);
			}
			break;
		case 2:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).waterValue);
			}
			break;
		case 3:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).boneValue);
			}
			break;
		case 4:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).fatValue);
			}
			break;
		case 5:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).muscleValue);
			}
			break;
		case 6:
			for(int i= 0; i < list.size();i++){
				series.add(i, list.get(i).calorie);
			}
			break;
		}
		
		renderer.setColor(Color.rgb(243, 163, 190));
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setPointStrokeWidth(3);
		renderer.setFillPoints(true);
		renderer.setLineWidth(5);
		renderer.setChartValuesSpacing(8);
		renderer.setChartValuesTextSize(20);
		mRenderer.addSeriesRenderer(renderer);
		// Panning is limited to x from -2 to size+2 and y from 0 to 200 for every flag; with 5
		// records x runs from -2 to 7.
		mRenderer.setPanLimits(new double[]{-2,list.size()+2,0,200});
		mChartView.repaint();
	}
	
	/**
	 * Cancelling the family picker leaves the current view unchanged.
	 */
	@Override
	public void onFamiliesDialogCancel() {
		
		
	}

	/**
	 * number indexes FamiliesIDAndName.list directly, which works because strFamilies was built in
	 * that order; the current time range is kept and the metric resets to weight.
	 */
	@Override
	public void onListItemSelected(String value, int number) {
		tvTitle.setText(value);
		strFamilyID = FamiliesIDAndName.list.get(number).get("id").toString();
		requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, 1);
		switch2BtnBackground(0);
		nameState.setText("体重");
	}

	@Override
	public void onDialogDone(int flag, String starttime, String endtime) {
		strStartTime = starttime.replaceAll("-", "/") + " 00:00:00";
		strEndTime = endtime.replaceAll("-", "/") + " 23:59:59";
		requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime, strEndTime, 1);
		
	}
	
	/**
	 * Reports session resume and pause to the analytics agent, paired with onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
