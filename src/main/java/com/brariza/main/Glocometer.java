/*
 * Shows one family member's blood-sugar readings for a chosen date range and meal filter, as a
 * line chart above a list. A tap on a range tab, a meal filter, a family pick or a custom date
 * result calls requestData. requestData resets the chart and the list, then posts the query. The
 * answer comes back in TaskCompleted, which fills the list and plots it through drawBloodSugar.
 * The chart's dataset holds the reference lines from initRenderer first and then the data series.
 * A highlight series, when present, is always the last one, and both tap handlers rely on that
 * order.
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

import com.brariza.adapter.GlocometerAdapter;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.GlocometerData;
import com.brariza.dialogs.FamiliesListDialogFragment;
import com.brariza.interfaces.IFamiliesDialogListener;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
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

public class Glocometer extends FragmentActivity implements
		IFamiliesDialogListener, AsyncTaskUtils.AsyncTaskCompleted,
		FreeDateFragment.DialogDoneListener {
	private final static String TAG = "Glocometer";
	private TextView titleText;
	private LinearLayout layout;
	/**
	 * Renderer of the current highlight series, or null when nothing is highlighted; its series is
	 * always the last in mDataset, so removing the last series removes the highlight.
	 */
	private XYSeriesRenderer mCurrentRenderer;
	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private ListView lvData;
	/**
	 * Readings in server order; a reading's index is both its list row and its x value on the
	 * chart.
	 */
	private ArrayList<GlocometerData> list;
	private GlocometerAdapter adapter;
	private CustomProgressDialog cpd;
	private String strFamilyID;
	/**
	 * Display names built once from FamiliesIDAndName.list on first use, in the same order, so a
	 * dialog index also indexes that list.
	 */
	private String[] strFamilies;
	/**
	 * Current range, kept so that meal filters and family changes re-query the same dates; "today"
	 * holds bare dates, the other ranges carry times of day.
	 */
	private String strStartTime, strEndTime;
	/**
	 * Range tabs; the array index is the flag passed to switch1BtnBackground.
	 */
	private int[] iTextViews = { R.id.tv_glucometer_details_today,
			R.id.tv_glucometer_details_week, R.id.tv_glucometer_details_month,
			R.id.tv_glucometer_details_select };
	/**
	 * Meal filters; the array index equals the mealMode string sent for that button (0 all, 1
	 * before, 2 after).
	 */
	private int[] whenDinner = { R.id.all, R.id.before, R.id.after };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glucometer_details);
		initView();
		setListeners();
		strFamilyID = BRARIZAApplication.familyUserId;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String nowTime = sdf.format(new Date());
		strStartTime = nowTime;
		strEndTime = nowTime;
		// Simulates a tap on the first range tab, so the first load takes the same path as a user
		// tap.
		findViewById(iTextViews[0]).performClick();
		findViewById(whenDinner[0]).setSelected(true);
	}

	private void initView() {
		titleText = (TextView) findViewById(R.id.tv_glucometer_details_username);
		titleText.setText(BRARIZAApplication.familyUsername);
		layout = (LinearLayout) findViewById(R.id.ll_glucometer_details_chart);
		lvData = (ListView) findViewById(R.id.lv_glucometer_details_data);
		list = new ArrayList<GlocometerData>();
		adapter = new GlocometerAdapter(this, list);
		lvData.setAdapter(adapter);
		initRenderer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
	}

	/**
	 * Dispatches every tap by view id; each range tab resets the meal filter to "all" and queries
	 * with mealMode "0".
	 */
	public void clickListeners(View v) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date date = new Date();
		String nowTime = sdf.format(date);
		switch (v.getId()) {
		case R.id.tv_glucometer_details_username:
		case R.id.iv_glucometer_details_more_user:
			if (strFamilies == null) {
				int size = FamiliesIDAndName.list.size();
				strFamilies = new String[size];
				for (int i = 0; i < size; i++) {
					System.out.println("i = " +i);
					strFamilies[i] = FamiliesIDAndName.list.get(i).get("familyUsername").toString();
				}
			}
			FamiliesListDialogFragment.show(this,
					getString(R.string.select_family), strFamilies);
			break;
		case R.id.iv_glucometer_details_back:
			startActivity(new Intent().setClass(Glocometer.this,
					MainActivity.class));
			break;
		case R.id.iv_glucometer_set:
			startActivity(new Intent().setClass(Glocometer.this,
					GlocometerTimeSet.class));
			break;
		case R.id.tv_glucometer_details_today:
			strStartTime = nowTime;
			strEndTime = nowTime;
			requestData(BRARIZAApplication.UserID, strFamilyID, nowTime, nowTime,
					"0", 0, 40);
			switch1BtnBackground(0);
			switch2BtnBackground(0);
			break;
		// The start comes from a Calendar rolled back seven days of the month; roll never carries
		// into larger fields, so the month and year are stepped back by hand when the day is 7 or
		// less.
		case R.id.tv_glucometer_details_week:// 往前推7天
			Calendar cal = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			if (cal.get(Calendar.MONTH) < Calendar.FEBRUARY && cal.get(Calendar.DAY_OF_MONTH) <= 7) {
				cal.roll(Calendar.YEAR, -1);
			}
			if (cal.get(Calendar.DAY_OF_MONTH) <= 7) {
				cal.roll(Calendar.MONTH, -1);
			}
			cal.roll(Calendar.DAY_OF_MONTH, -7);
			strStartTime = sdf.format(cal.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime, "0", 0, 40);
			switch1BtnBackground(1);
			switch2BtnBackground(0);
			break;
		case R.id.tv_glucometer_details_month:
			Calendar cal2 = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			LogUtils.v(TAG, "time = " + sdf.format(cal2.getTime()));
			// Rolling MONTH back from January wraps to December without touching the year, so the
			// year is rolled back first; the range then starts on the same day of the previous
			// month.
			if (cal2.get(Calendar.MONTH) < Calendar.FEBRUARY) {
				cal2.roll(Calendar.YEAR, -1);
			}
			cal2.roll(Calendar.MONTH, -1);
			strStartTime = sdf.format(cal2.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime, "0", 0, 40);
			switch1BtnBackground(2);
			switch2BtnBackground(0);
			break;
		// The range is not queried here; the picked dates arrive later through onDialogDone.
		case R.id.tv_glucometer_details_select:
			FreeDateFragment.DateFragment df = new FreeDateFragment.DateFragment();
			df.show(getSupportFragmentManager(), "freedate");
			switch1BtnBackground(3);
			switch2BtnBackground(0);
			break;
		// Meal filters re-query the stored range and change only the mealMode.
		case R.id.all:
			switch2BtnBackground(0);
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime, "0", 0, 40);
			break;
		case R.id.before:
			switch2BtnBackground(1);
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime, "1", 0, 40);
			break;
		case R.id.after:
			switch2BtnBackground(2);
			requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
					strEndTime, "2", 0, 40);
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
				// Removes the previous highlight, which must be the last series; otherwise a data
				// or reference series would be dropped.
				if (mCurrentRenderer != null) {
					mRenderer.removeSeriesRenderer(mCurrentRenderer);
					mDataset.removeSeries(mDataset.getSeriesCount() - 1);
				}

				XYSeries series = new XYSeries("");
				mDataset.addSeries(series);
				// Two points at the same x draw a vertical marker from 0 to 25, the full fixed Y
				// range.
				series.add(position, 0);
				series.add(position, 25);

				XYSeriesRenderer renderer = new XYSeriesRenderer();
				renderer.setPointStyle(PointStyle.POINT);
				renderer.setDisplayChartValues(false);
				renderer.setPointStrokeWidth(3);
				renderer.setColor(Color.rgb(243, 163, 190));

				renderer.setLineWidth(3);

				mCurrentRenderer = renderer;
				mRenderer.addSeriesRenderer(renderer);
				// With more than 11 readings the 11-wide X window follows the row; for example,
				// with 20 readings, row 8 shows 3..14, and row 17 (only 3 from the end) shows
				// 9..20.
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

				// The adapter uses position to mark the selected row.
				adapter.position = position;
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Marks only the range tab at index flag as selected; switch2BtnBackground does the same for
	 * the meal filters.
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

	private void switch2BtnBackground(int flag) {
		for (int i = 0; i < whenDinner.length; i++) {
			TextView tvTemp = (TextView) findViewById(whenDinner[i]);
			if (i == flag) {
				tvTemp.setSelected(true);
			} else {
				tvTemp.setSelected(false);
			}
		}
	}

	/**
	 * Runs once at start and again on every request, creating a new GraphicalView on the same
	 * renderer and dataset; the six reference lines it adds are always the first series.
	 */
	private void initRenderer() {
		Resources res = getResources();
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(res.getColor(R.color.white));
		mRenderer.setMarginsColor(res.getColor(R.color.white));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setShowLegend(false);
		mRenderer.setMargins(new int[] { 0, 33, 0, 0 });
		mRenderer.setPointSize(8);

		mRenderer.setLabelsColor(res.getColor(R.color.gray_xyaxes_labels));
		mRenderer.setAxesColor(res.getColor(R.color.black));
		mRenderer.setXLabelsColor(res.getColor(R.color.black));
		mRenderer.setYLabelsColor(0, res.getColor(R.color.black));

		// 设置x轴y轴的数值范围
		mRenderer.setXAxisMin(-1);
		mRenderer.setXAxisMax(10);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(25);

		// 不显示自动生成的Y轴标签，所以自定义标签
		mRenderer.addYTextLabel(5, "5");
		mRenderer.addYTextLabel(10, "10");
		mRenderer.addYTextLabel(15, "15");
		mRenderer.addYTextLabel(20, "20");
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

		// 标签数分别为0，所以自动生成的标签不显示
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		// 往布局中添加绘制图
		mChartView = ChartFactory
				.getLineChartView(this, mDataset, mRenderer);
		layout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mChartView.setClickable(false);
		mChartView.setVerticalScrollBarEnabled(false);

		mRenderer.setClickEnabled(true);
		// Taps within 20 pixels of a point count as selecting it, since the chart view itself is
		// not made clickable.
		mRenderer.setSelectableBuffer(20);
		mRenderer.setZoomEnabled(false, false);

		mChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.v(TAG, "onClick");
				SeriesSelection seriesSelection = mChartView
						.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					// The x value of the tapped point is cast to int and used as the list row to
					// select and scroll to.
					adapter.position = (int) seriesSelection.getXValue();
					adapter.notifyDataSetChanged();
					lvData.setSelection((int) seriesSelection.getXValue());
					if (mCurrentRenderer != null) {
						mRenderer.removeSeriesRenderer(mCurrentRenderer);
						mDataset.removeSeries(mDataset.getSeriesCount() - 1);
					}

					// A single red filled circle drawn over the tapped point replaces any earlier
					// highlight.
					XYSeries series = new XYSeries("");
					mDataset.addSeries(series);
					series.add(seriesSelection.getXValue(),
							seriesSelection.getValue());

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

		// Dashed horizontal lines at 0 to 25 in steps of 5, with 10 and 15 drawn in the green
		// colour.
		drawStandard(15, res.getColor(R.color.green_title_bg));
		drawStandard(10, res.getColor(R.color.green_title_bg));
		drawStandard(5, res.getColor(R.color.transparent_half));
		drawStandard(20, res.getColor(R.color.transparent_half));
		drawStandard(25, res.getColor(R.color.transparent_half));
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
		// A dashed horizontal line from x -1 to 50 at height value, added as a separate series
		// with its own renderer.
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

	@Override
	public void onDialogDone(int flag, String starttime, String endtime) {
		requestData(BRARIZAApplication.UserID, strFamilyID, starttime, endtime,
				"0", 0, 40);
		strStartTime = starttime;
		strEndTime = endtime;
	}

	@Override
	public void onListItemSelected(String value, int number) {
		titleText.setText(value);
		// number indexes FamiliesIDAndName.list, the same order used to build strFamilies.
		strFamilyID = FamiliesIDAndName.list.get(number).get("id").toString();
		requestData(BRARIZAApplication.UserID, strFamilyID, strStartTime,
				strEndTime, "0", 0, 40);
		switch2BtnBackground(0);
	}

	@Override
	public void onFamiliesDialogCancel() {
	}

	/**
	 * index and length are not sent; the request carries only the five named fields, and the
	 * answer arrives in TaskCompleted.
	 */
	private void requestData(String loginid, String familyid, String starttime,
			String endtime, String mealMode, int index, int length) {
		cpd = CustomProgressDialog.createDialog(this);
		cpd.show();
		LogUtils.v(TAG, "loginUserId = " + loginid);
		LogUtils.v(TAG, "btime = " + starttime);
		LogUtils.v(TAG, "etime = " + endtime);
		LogUtils.v(TAG, "familyUserId = " + familyid);
		LogUtils.v(TAG, "index = " + 0);
		LogUtils.v(TAG, "length = " + 40);
		// Renderers and dataset are cleared before initRenderer runs again, or the reference lines
		// would pile up; mCurrentRenderer is nulled so no handler removes a data series as the old
		// highlight.
		mRenderer.removeAllRenderers();
		mDataset.clear();
		mCurrentRenderer = null;
		layout.removeAllViews();
		initRenderer();
		list.clear();
		System.out.println("loginid="+loginid);
		System.out.println("familyid="+familyid);
		System.out.println("starttime="+starttime);
		System.out.println("endtime="+endtime);
		System.out.println("mealMode="+mealMode);
		new AsyncTaskUtils(this,
				"https://www.glucose-service.example/index.php/Proxynew/getxtlistlog.html",
				new String[] { "loginUserId", "familyUserId", "btime", "etime",
						"mealMode" }, new String[] { loginid, familyid,
						starttime, endtime, mealMode }).requestService(AsyncTaskUtils.POSTREQUEST);
	}

	@Override
	public void TaskCompleted(Object result) {
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		if (result == null) {
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			LogUtils.v(TAG, "result = " + result.toString());
			System.out.println("Glocometerresult = "+result.toString());
			try {
				JSONObject jsonObj = new JSONObject(result.toString());
				if (jsonObj.getInt("returnCode") == 1) {
					if (jsonObj.getInt("count") != 0) {
						JSONArray jsonArr = jsonObj
								.getJSONArray("bloodSugarDic");
						JSONObject jsonObj1 = null;
						for (int i = 0; i < jsonArr.length(); i++) {
							jsonObj1 = jsonArr.getJSONObject(i);
							GlocometerData glocometerData = new GlocometerData();
							// Replacing spaces with newlines splits date and time onto two lines
							// in the list row.
							glocometerData.time = jsonObj1.getString("time")
									.replace(" ", "\n");
							glocometerData.booldSugarValue = (float) jsonObj1
									.getDouble("bloodSugarValue");
							glocometerData.mealMode = jsonObj1
									.getString("mealMode");
							glocometerData.detailMode = jsonObj1
									.getString("detailMealMode");
							list.add(glocometerData);
						}
						adapter.notifyDataSetChanged();
						// Plotted after the list is full, so each point's x equals its row index.
						drawBloodSugar(0);
					} else {
						Toast.makeText(this, R.string.no_data,
								Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, jsonObj.getString("str"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Flag 0 plots every reading at x = index; flag 1 only sets a colour and adds no points.
	 */
	private void drawBloodSugar(int flag) {
		XYSeries series = new XYSeries("");
		mDataset.addSeries(series);
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		switch (flag) {
		case 0:// 全部
			for (int i = 0; i < list.size(); i++) {
				series.add(i, list.get(i).booldSugarValue);
			}
			renderer.setColor(Color.rgb(242, 148, 58));
			break;
		case 1:
			renderer.setColor(Color.rgb(61, 183, 224));
			break;
		default:
			break;
		}
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setPointStrokeWidth(3);
		renderer.setFillPoints(true);
		renderer.setLineWidth(5);
		renderer.setChartValuesSpacing(8);
		renderer.setChartValuesTextSize(20);
		mRenderer.addSeriesRenderer(renderer);
		// Panning is limited to x from -2 to size+2 and y from 0 to 200.
		mRenderer.setPanLimits(new double[] { -2, list.size() + 2, 0, 200 });
		mChartView.repaint();
	}
}
