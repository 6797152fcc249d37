/*
 * Shows one family member's blood pressure readings for a chosen time span, both as a list and as
 * an AChartEngine line chart. Each span button, the free date dialog and each change of member
 * call requestData, which resets the chart and list and sends a POST request. TaskCompleted parses
 * the reply into list and draws the high, low and pulse lines. Series and their renderers are
 * added to mDataset and mRenderer in the same order, and the selection marker is always the last
 * pair added, which is how it is found and removed.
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

import com.brariza.adapter.BloodPressureAdapter;
import com.brariza.data.BloodPressureData;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.dialogs.FamiliesListDialogFragment;
import com.brariza.interfaces.IFamiliesDialogListener;
import com.brariza.utils.APIURL;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 血压计,数据详细页面
 */
public class BloodPressure extends FragmentActivity implements
		IFamiliesDialogListener, AsyncTaskUtils.AsyncTaskCompleted,
		FreeDateFragment.DialogDoneListener {
	private final static String TAG = "BloodPressure";
	/* 当前标题 */
	private TextView titleText;
	/* 图表Layout */
	private LinearLayout layout;
	/* 当前选中项的线条图渲染器 */
	private XYSeriesRenderer mCurrentRenderer;
	/* 图表 */
	private GraphicalView mChartView;
	/**
	 * Shared by every chart view that initRenderer builds; requestData clears both before
	 * rebuilding.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/* 数据展示列表 */
	private ListView lvData;
	/**
	 * Holds readings in reply order, and index i is both the list row and the x value of that
	 * reading's points.
	 */
	private ArrayList<BloodPressureData> list;
	private BloodPressureAdapter adapter;
	private CustomProgressDialog cpd;
	/**
	 * The member whose data is requested; it starts as BRARIZAApplication.familyUserId and changes
	 * in onListItemSelected.
	 */
	private String strFamilyID;
	/**
	 * Built from FamiliesIDAndName.list the first time the member dialog opens and reused after
	 * that.
	 */
	private String[] strFamilies;
	/* 开始与结束时间 */
	private String strStartTime, strEndTime;
	/* 快速查看时间段按钮 */
	private int[] iTextViews = { R.id.tv_blood_pressure_details_today,
			R.id.tv_blood_pressure_details_week,
			R.id.tv_blood_pressure_details_month,
			R.id.tv_blood_pressure_details_select };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blood_pressure_details);
		// initView must run before the first request, because requestData needs layout, list and
		// adapter.
		initView();
		setListeners();
		strFamilyID = BRARIZAApplication.familyUserId;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String nowTime = sdf.format(new Date());
		strStartTime = nowTime;
		strEndTime = nowTime;
		// performClick on the today button runs clickListeners, so the first request covers today,
		// with start and end both set to the bare date.
		findViewById(iTextViews[0]).performClick();
	}

	private void initView() {
		titleText = (TextView) findViewById(R.id.tv_blood_pressure_details_username);
		titleText.setText(BRARIZAApplication.familyUsername);
		layout = (LinearLayout) findViewById(R.id.ll_blood_pressure_details_chart);
		lvData = (ListView) findViewById(R.id.lv_blood_pressure_details_data);
		list = new ArrayList<BloodPressureData>();
		adapter = new BloodPressureAdapter(this, list);
		lvData.setAdapter(adapter);
		initRenderer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void clickListeners(View v) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date date = new Date();
		String nowTime = sdf.format(date);
		switch (v.getId()) {
		case R.id.tv_blood_pressure_details_username:
		case R.id.iv_blood_pressure_details_more_user:
			// Names are copied in FamiliesIDAndName.list order, so the index the dialog returns
			// also indexes that list in onListItemSelected.
			if (strFamilies == null) {
				int size = FamiliesIDAndName.list.size();
				strFamilies = new String[size];
				for (int i = 0; i < size; i++) {
					strFamilies[i] = FamiliesIDAndName.list.get(i)
							.get("familyUsername").toString();
				}
			}
			FamiliesListDialogFragment.show(this,
					getString(R.string.select_family), strFamilies);
			break;
		case R.id.iv_blood_pressure_details_back:
			// Back starts MainActivity rather than finishing this screen.
			startActivity(new Intent().setClass(BloodPressure.this,
					MainActivity.class));
			break;
		case R.id.tv_blood_pressure_details_today:
			strStartTime = nowTime;
			strEndTime = nowTime;
			// Today uses the bare date for start and end, while the week and month spans add times
			// of day.
			requestData(BRARIZAApplication.UserID, strFamilyID, nowTime, nowTime);
			switch1BtnBackground(0);
			break;
		case R.id.tv_blood_pressure_details_week:// 往前推7天
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			// Calendar.roll changes one field without carrying into larger ones, so the year and
			// month are stepped back by hand first. A day of 7 or less in January also steps the
			// year back, and any day of 7 or less steps the month back, so the -7 roll of the day
			// wraps inside the previous month.
			if (cal.get(Calendar.MONTH) < Calendar.FEBRUARY
					&& cal.get(Calendar.DAY_OF_MONTH) <= 7) {
				cal.roll(Calendar.YEAR, -1);
			}
			if (cal.get(Calendar.DAY_OF_MONTH) <= 7) {
				cal.roll(Calendar.MONTH, -1);
			}
			cal.roll(Calendar.DAY_OF_MONTH, -7);
			strStartTime = sdf.format(cal.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime);
			switch1BtnBackground(1);
			break;
		case R.id.tv_blood_pressure_details_month:// 往前推一个月
			Calendar cal2 = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			// In January the year is stepped back first, because rolling the month by -1 wraps to
			// December without touching the year.
			if (cal2.get(Calendar.MONTH) < Calendar.FEBRUARY) {
				cal2.roll(Calendar.YEAR, -1);
			}
			cal2.roll(Calendar.MONTH, -1);
			strStartTime = sdf.format(cal2.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime);
			switch1BtnBackground(2);
			break;
		case R.id.tv_blood_pressure_details_select:// 自由选择
			// The chosen dates come back through onDialogDone, which sends the request.
			FreeDateFragment.DateFragment df = new FreeDateFragment.DateFragment();
			df.show(getSupportFragmentManager(), "freedate");
			switch1BtnBackground(3);
			break;
		default:
			break;
		}
	}

	private void setListeners() {
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Drops the previous marker, which is always the last series, before adding a new
				// one.
				if (mCurrentRenderer != null) {
					mRenderer.removeSeriesRenderer(mCurrentRenderer);
					mDataset.removeSeries(mDataset.getSeriesCount() - 1);
				}

				// 选中项的竖线
				XYSeries series = new XYSeries("");
				mDataset.addSeries(series);
				// The marker is a vertical line made of two points at the same x, from y 10 to
				// 190, inside the 0 to 200 axis.
				series.add(position, 10);
				series.add(position, 190);

				XYSeriesRenderer renderer = new XYSeriesRenderer();
				renderer.setPointStyle(PointStyle.POINT);
				renderer.setDisplayChartValues(false);
				renderer.setPointStrokeWidth(3);
				renderer.setColor(Color.rgb(243, 163, 190));

				renderer.setLineWidth(3);

				mCurrentRenderer = renderer;
				mRenderer.addSeriesRenderer(renderer);
				// With more than 11 readings, the x window stays 11 units wide around the tapped
				// row. For 20 readings, row 8 gives 3 to 14 (8-5 and 8+6). Row 17 leaves only 3
				// rows after it, so the window is pinned to 9 to 20.
				if (list.size() > 11) {
					if (position <= 4) {
						mRenderer.setXAxisMin(-1);
						mRenderer.setXAxisMax(10);
					} else if (list.size() - position >= 6) {
						mRenderer.setXAxisMin(position - 5);
						mRenderer.setXAxisMax(position + 6);
					} else {
						mRenderer.setXAxisMin(list.size() - 11);
						mRenderer.setXAxisMax(list.size());
					}
				}
				mChartView.repaint();

				// The same index highlights the matching list row.
				adapter.position = position;
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Marks only the button at index flag as selected, where 0 to 3 are today, week, month and
	 * free date.
	 */
	private void switch1BtnBackground(int flag) {
		for (int i = 0; i < iTextViews.length; i++) {
			TextView tvTemp = (TextView) findViewById(iTextViews[i]);
			if (i == flag) {
				tvTemp.setSelected(true);
			} else {
				tvTemp.setSelected(false);
			}
		}
	}

	/* 初始化渲染器 */
	private void initRenderer() {
		Resources res = getResources();
		// Runs again on every request, so it rebuilds the chart view on the cleared layout and
		// adds the reference lines again.
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(res.getColor(R.color.white));
		mRenderer.setMarginsColor(res.getColor(R.color.white));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setShowLegend(false);
		mRenderer.setMargins(new int[] { 0, 35, 0, 0 });
		mRenderer.setPointSize(8);

		mRenderer.setLabelsColor(res.getColor(R.color.gray_xyaxes_labels));
		mRenderer.setAxesColor(res.getColor(R.color.black));
		mRenderer.setXLabelsColor(res.getColor(R.color.black));
		mRenderer.setYLabelsColor(0, res.getColor(R.color.black));

		// 设置x轴y轴的数值范围
		mRenderer.setXAxisMin(-1);
		mRenderer.setXAxisMax(10);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(200);

		// 不显示自动生成的Y轴标签，所以自定义标签
		mRenderer.addYTextLabel(40, "40");
		mRenderer.addYTextLabel(80, "80");
		mRenderer.addYTextLabel(120, "120");
		mRenderer.addYTextLabel(160, "160");
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

		// 标签数分别为0，所以自动生成的标签不显示
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		// 往布局中添加绘制图
		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		layout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mChartView.setClickable(false);
		mChartView.setVerticalScrollBarEnabled(false);

		mRenderer.setClickEnabled(true);
		mRenderer.setSelectableBuffer(20);
		mRenderer.setZoomEnabled(false, false);

		mChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.v(TAG, "onClick");
				SeriesSelection seriesSelection = mChartView
						.getCurrentSeriesAndPoint();
				// getCurrentSeriesAndPoint returns null when the tap hits no point, and then
				// nothing changes.
				if (seriesSelection != null) {
					// The point's x value is a reading index, so it both highlights and scrolls to
					// the matching row.
					adapter.position = (int) seriesSelection.getXValue();
					adapter.notifyDataSetChanged();
					lvData.setSelection((int) seriesSelection.getXValue());
					if (mCurrentRenderer != null) {
						mRenderer.removeSeriesRenderer(mCurrentRenderer);
						mDataset.removeSeries(mDataset.getSeriesCount() - 1);
					}

					XYSeries series = new XYSeries("");
					mDataset.addSeries(series);
					// The marker here is a single filled red circle at the tapped point, unlike
					// the vertical line used for list taps.
					series.add(seriesSelection.getXValue(),
							seriesSelection.getValue());

					XYSeriesRenderer renderer = new XYSeriesRenderer();
					renderer.setPointStyle(PointStyle.CIRCLE);
					renderer.setFillPoints(true);
					renderer.setColor(Color.RED);

					mCurrentRenderer = renderer;
					mRenderer.addSeriesRenderer(renderer);

					mChartView.repaint();
				}
			}
		});

		// 正常血压上限 120/80
		drawStandard(120, res.getColor(R.color.green_title_bg));
		drawStandard(80, res.getColor(R.color.green_title_bg));
		// The lighter lines at 0, 40, 160 and 200 line up with the custom y labels and the axis
		// bounds.
		drawStandard(40, res.getColor(R.color.transparent_half));
		drawStandard(160, res.getColor(R.color.transparent_half));
		drawStandard(200, res.getColor(R.color.transparent_half));
		drawStandard(0, res.getColor(R.color.transparent_half));
	}

	/**
	 * 
	 * 为表格添加水平参考的虚线
	 * 
	 * @param value
	 * 
	 * @param color
	 */
	private void drawStandard(int value, int color) {
		XYSeries series = new XYSeries("");
		// The series and its renderer are added one after the other, so their indexes in mDataset
		// and mRenderer stay paired.
		mDataset.addSeries(series);
		// Spans x from -1 to 50, so the line covers the first window and later pans.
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

	@Override
	public void onDialogDone(int flag, String starttime, String endtime) {
		// The new span is stored as well, so changing the member later requests the same dates.
		requestData(BRARIZAApplication.UserID, strFamilyID, starttime, endtime);
		strStartTime = starttime;
		strEndTime = endtime;
	}

	@Override
	public void onListItemSelected(String value, int number) {
		titleText.setText(value);
		// number indexes FamiliesIDAndName.list because strFamilies was built from that list in
		// order.
		strFamilyID = FamiliesIDAndName.list.get(number).get("id").toString();
		requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
				strEndTime);
	}

	/**
	 * A cancel keeps the current member and the data already shown.
	 */
	@Override
	public void onFamiliesDialogCancel() {
	}

	/* 获取所选时间段的血压数据 */
	private void requestData(String loginid, String familyid, String starttime,
			String endtime) {
		cpd = CustomProgressDialog.createDialog(this);
		cpd.show();
		LogUtils.v(TAG, "loginUserId = " + loginid);
		LogUtils.v(TAG, "familyUserId = " + familyid);
		LogUtils.v(TAG, "btime = " + starttime);
		LogUtils.v(TAG, "etime = " + endtime);
		// Clears every series and renderer, including the reference lines and the marker, before
		// initRenderer builds a new chart view. The list and its highlighted index are reset
		// before the reply arrives.
		mRenderer.removeAllRenderers();
		mDataset.clear();
		mCurrentRenderer = null;
		layout.removeAllViews();
		initRenderer();
		list.clear();
		adapter.position = -1;
		// The reply arrives in TaskCompleted, and the four parameter names and values are paired
		// by array position.
		new AsyncTaskUtils(this, APIURL.getFamilyBloodPressure,
				new String[] { "loginUserId", "familyUserId", "btime", "etime" },
				new String[] { loginid, familyid, starttime, endtime })
				.requestService(AsyncTaskUtils.POSTREQUEST);
	}

	@Override
	public void TaskCompleted(Object result) {
		// The progress dialog is closed first, so it goes away on every outcome.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		if (result == null) {
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			LogUtils.v(TAG, "result = " + result.toString());
			try {
				JSONObject jsonObj = new JSONObject(result.toString());
				if (jsonObj.getInt("returnCode") == 1) {
					// A count of 0 shows a notice and refreshes the list that requestData has
					// already emptied.
					if (jsonObj.getInt("count") != 0) {
						JSONArray jsonArr = jsonObj
								.getJSONArray("bloodPressureDic");
						JSONObject jsonObj1 = null;
						for (int i = 0; i < jsonArr.length(); i++) {
							jsonObj1 = jsonArr.getJSONObject(i);
							BloodPressureData bpd = new BloodPressureData();
							// Spaces become line breaks, so the date and the time show on two
							// lines in the list.
							bpd.strTime = jsonObj1.getString("time").replace(
									" ", "\n");
							bpd.fHighPressure = (float) jsonObj1
									.getDouble("highPressure");
							bpd.fLowPressure = (float) jsonObj1
									.getDouble("lowPressure");
							bpd.fPulse = (float) jsonObj1.getDouble("pulse");
							list.add(bpd);
						}
						adapter.notifyDataSetChanged();
						drawBloodPressure();
					} else {
						Toast.makeText(this, R.string.no_data,
								Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
					}
				} else {
					// Any other return code shows the server's "str" message and leaves the list
					// empty.
					Toast.makeText(this, jsonObj.getString("str"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Readings parsed before an error stay in list, but the adapter is not notified
				// and no lines are drawn.
				LogUtils.e(TAG, "e = " + e.toString());
			}
		}
	}

	/* 画高压、低压、脉搏三条曲线 */
	private void drawBloodPressure() {
		Resources res = getResources();
		XYSeries seriesHigh = new XYSeries("");
		XYSeries seriesLow = new XYSeries("");
		XYSeries seriesPulse = new XYSeries("");
		// Each reading's x value is its index i, matching its list row.
		for (int i = 0; i < list.size(); i++) {
			seriesHigh.add(i, list.get(i).fHighPressure);
			seriesLow.add(i, list.get(i).fLowPressure);
			seriesPulse.add(i, list.get(i).fPulse);
		}
		addLine(seriesHigh,
				res.getColor(R.color.red_blood_pressure_data_blood_pressure_sel));
		addLine(seriesLow, res.getColor(R.color.blue_blood_pressure_data_time_sel));
		addLine(seriesPulse, res.getColor(R.color.green_blood_pressure_data_pulse_sel));
		// Panning stops two units beyond the readings on each side and at y 0 to 200, so 15
		// readings allow x from -2 to 17.
		mRenderer.setPanLimits(new double[] { -2, list.size() + 2, 0, 200 });
		mChartView.repaint();
	}

	/* 添加一条数据曲线 */
	private void addLine(XYSeries series, int color) {
		// Called after the reference lines exist, so the data lines follow them in series order.
		mDataset.addSeries(series);
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(color);
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setPointStrokeWidth(3);
		renderer.setFillPoints(true);
		renderer.setLineWidth(5);
		renderer.setChartValuesSpacing(8);
		renderer.setChartValuesTextSize(20);
		mRenderer.addSeriesRenderer(renderer);
	}
}
