/*
 * Shows one family member's weight readings for a chosen time range as a line chart above a list.
 * Each range button, the family picker and the free-date dialog set strStartTime, strEndTime or
 * strFamilyID and then call requestData. requestData rebuilds the chart, queries the local
 * "weight" database, plots the readings and rebinds the list. The chart and list drive each other:
 * tapping a row draws a vertical marker and scrolls the X window, and tapping a chart point
 * highlights the matching row and adds a red dot. Both markers share mCurrentRenderer, so only one
 * marker exists at a time.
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

import com.brariza.adapter.WeightDetailsAdapter;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.WeightData;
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

public class WeightDetails extends FragmentActivity implements
		IFamiliesDialogListener, FreeDateFragment.DialogDoneListener {

	private static final String TAG = "WeightDetails";

	/**
	 * Order matters: the index of each id is the flag passed to switchBtnBackground (0 today, 1
	 * week, 2 month, 3 free), and onCreate clicks index 0.
	 */
	private int[] iTextViews = { R.id.tv_weight_details_today,
			R.id.tv_weight_details_week, R.id.tv_weight_details_month,
			R.id.tv_weight_details_free };

	private TextView tvTitle;
	private String strFamilyID;
	/**
	 * Filled on the first open of the family picker and reused afterwards.
	 */
	private String[] strFamilies;
	/**
	 * Both bounds are "yyyy/MM/dd HH:mm:ss" strings and are kept so that switching family reuses
	 * the current range.
	 */
	private String strStartTime;
	private String strEndTime;

	private CustomProgressDialog cpd;

	// 图表
	private GraphicalView mChartView;
	private LinearLayout layout;
	/**
	 * Series and renderers are matched by index, so every add or remove below changes both
	 * together.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * Renderer of the current selection marker, or null when none is drawn; removing it assumes
	 * the marker was the last series added.
	 */
	private XYSeriesRenderer mCurrentRenderer;

	private ListView lvData;
	private List<WeightData> wds;
	private WeightDetailsAdapter wda;

	/**
	 * Created on the first query and reused.
	 */
	private DbUtils db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weight_details);
		initViews();
		setListeners();
		cpd = CustomProgressDialog.createDialog(this);
		cpd.show();
		// Must be set before the click below, because requestData reads it.
		strFamilyID = BRARIZAApplication.familyUserId;
		// Loads today's range at start through the today view's click handler.
		findViewById(iTextViews[0]).performClick();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tv_weight_details_username);
		tvTitle.setText(BRARIZAApplication.familyUsername);
		layout = (LinearLayout) findViewById(R.id.ll_weight_details_chart);
		lvData = (ListView) findViewById(R.id.lv_weight_details_data);
		wds = new ArrayList<WeightData>();
		wda = new WeightDetailsAdapter(this, wds);
		lvData.setAdapter(wda);
		initRenderer();
	}

	private void setListeners() {
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Drops the previous marker by removing the last series, which keeps the series
				// and renderer lists aligned.
				if (mCurrentRenderer != null) {
					mRenderer.removeSeriesRenderer(mCurrentRenderer);
					mDataset.removeSeries(mDataset.getSeriesCount() - 1);
				}

				XYSeries xys = new XYSeries("");
				mDataset.addSeries(xys);

				// Vertical line at the row's x index, from y 10 to 190, inside the 0..200 Y axis.
				xys.add(position, 10);
				xys.add(position, 190);

				XYSeriesRenderer sr = new XYSeriesRenderer();
				sr.setPointStyle(PointStyle.POINT);
				sr.setDisplayChartValues(false);
				sr.setPointStrokeWidth(3);
				sr.setColor(Color.rgb(243, 163, 190));
				sr.setLineWidth(3);

				mCurrentRenderer = sr;
				mRenderer.addSeriesRenderer(sr);

				// Keeps an 11-unit window around the row when there are more than 11 readings.
				// With 20 readings: row 3 gives -1..10, row 10 gives 5..16, and row 17 (only 3
				// left) gives 9..20.
				if (wds.size() > 11) {
					if (position <= 4) {
						mRenderer.setXAxisMin(-1);
						mRenderer.setXAxisMax(10);
					} else if (wds.size() - position >= 6) {
						mRenderer.setXAxisMin(position - 5);
						mRenderer.setXAxisMax(position + 6);
					} else {
						mRenderer.setXAxisMin(wds.size() - 11);
						mRenderer.setXAxisMax(wds.size());
					}
				}

				mChartView.repaint();

				// Passes the selected index to the adapter and redraws the rows.
				wda.position = position;
				wda.notifyDataSetChanged();

			}
		});
	}

	/**
	 * Configures the shared renderer and creates a new chart view in the layout. It runs from
	 * initViews and again on every requestData after the old view is removed. The six dashed
	 * reference series are added here, before any weight series.
	 */
	private void initRenderer() {
		Resources res = getResources();

		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(res.getColor(R.color.white));
		mRenderer.setMarginsColor(res.getColor(R.color.white));

		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setLabelsTextSize(20);

		mRenderer.setShowLegend(false);
		// Margins are top, left, bottom, right; the left margin leaves room for the right-aligned
		// Y labels.
		mRenderer.setMargins(new int[] { 0, 33, 0, 0 });

		mRenderer.setPointSize(8.0f);

		mRenderer.setLabelsColor(res.getColor(R.color.gray_xyaxes_labels));
		mRenderer.setAxesColor(res.getColor(R.color.black));
		mRenderer.setXLabelsColor(res.getColor(R.color.black));
		mRenderer.setYLabelsColor(0, res.getColor(R.color.black));

		// Initial X window of -1..10, the same one the list handler uses for the first rows.
		mRenderer.setXAxisMin(-1);
		mRenderer.setXAxisMax(10);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(200);

		// Only these fixed Y labels show, because setXLabels(0) and setYLabels(0) turn off
		// automatic labels.
		mRenderer.addYTextLabel(40, "40");
		mRenderer.addYTextLabel(80, "80");
		mRenderer.addYTextLabel(120, "120");
		mRenderer.addYTextLabel(160, "160");

		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);

		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		layout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		mChartView.setClickable(false);
		mChartView.setVerticalScrollBarEnabled(false);

		mRenderer.setClickEnabled(true);
		// A hit within 20 pixels of a point counts, so getCurrentSeriesAndPoint can find it.
		mRenderer.setSelectableBuffer(20);
		mRenderer.setZoomEnabled(false, false);
		mChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.v(TAG, "onClick");
				SeriesSelection seriesSelection = mChartView
						.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {

					// drawWeight plots reading i at x = i, so the point's X value is used as the
					// row index.
					wda.position = (int) seriesSelection.getXValue();
					wda.notifyDataSetChanged();
					lvData.setSelection((int) seriesSelection.getXValue());

					if (mCurrentRenderer != null) {
						mRenderer.removeSeriesRenderer(mCurrentRenderer);
						mDataset.removeSeries(mDataset.getSeriesCount() - 1);
					}

					XYSeries xys = new XYSeries("");
					mDataset.addSeries(xys);

					// Single-point series that draws a filled red dot over the tapped point.
					xys.add(seriesSelection.getXValue(),
							seriesSelection.getValue());

					XYSeriesRenderer sr = new XYSeriesRenderer();
					sr.setPointStyle(PointStyle.CIRCLE);
					sr.setFillPoints(true);
					sr.setColor(Color.RED);

					mCurrentRenderer = sr;
					mRenderer.addSeriesRenderer(sr);

					mChartView.repaint();
					LogUtils.v(TAG, "run here");
				}
			}
		});

		// Reference lines at 80 and 120 use the title green; the lines at 0, 40, 160 and 200 use
		// the half-transparent color.
		drawStandard(120, res.getColor(R.color.green_title_bg));
		drawStandard(80, res.getColor(R.color.green_title_bg));
		drawStandard(40, res.getColor(R.color.transparent_half));
		drawStandard(160, res.getColor(R.color.transparent_half));
		drawStandard(200, res.getColor(R.color.transparent_half));
		drawStandard(0, res.getColor(R.color.transparent_half));
	}

	/**
	 * Draws a dashed horizontal line at the given Y value, spanning x -1..50.
	 */
	private void drawStandard(int value, int color) {
		// Calls repaint on mChartView, so the chart view must exist first; initRenderer creates it
		// before calling this.
		XYSeries xys = new XYSeries("");
		mDataset.addSeries(xys);
		xys.add(-1, value);
		xys.add(50, value);

		XYSeriesRenderer sr = new XYSeriesRenderer();
		sr.setPointStyle(PointStyle.POINT);
		sr.setPointStrokeWidth(8);
		sr.setFillPoints(true);
		sr.setStroke(BasicStroke.DASHED2);

		sr.setColor(color);

		mRenderer.addSeriesRenderer(sr);

		sr.setLineWidth(1);
		mChartView.repaint();
	}

	public void clickListeners(View v) {
		// Today's date in the same slash format that the range strings use.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
		Date date = new Date();
		String nowTime = sdf.format(date);
		switch (v.getId()) {
		case R.id.iv_weight_details_back:
			// Goes back by starting the Weight activity.
			startActivity(new Intent().setClass(WeightDetails.this,
					Weight.class));
			break;
		case R.id.tv_weight_details_username:
			if (strFamilies == null) {
				// The names are built once, in FamiliesIDAndName.list order; onListItemSelected
				// relies on that same order to map number back to an id.
				int size = FamiliesIDAndName.list.size();
				strFamilies = new String[size];
				for (int i = 0; i < size; i++) {
					System.out.println("i = " + i);
					strFamilies[i] = FamiliesIDAndName.list.get(i)
							.get("familyUsername").toString();
				}
			}
			FamiliesListDialogFragment.show(this,
					getString(R.string.select_family), strFamilies);
			break;
		case R.id.tv_weight_details_today:
		// The more-user button shares the today path.
		case R.id.iv_weight_details_more_user:
			strStartTime = nowTime + " 00:00:00";
			strEndTime = nowTime + " 23:59:59";
			requestData(BRARIZAApplication.UserID, strFamilyID,
					strStartTime, strEndTime);
			switchBtnBackground(0);
			break;
		case R.id.tv_weight_details_week:
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			// Calendar.roll does not carry into larger fields, so year and month are stepped back
			// by hand when the day is 7 or less. Jan 3: the year rolls back, January rolls to
			// December, then day 3-7 wraps to 27, giving Dec 27 of the previous year. Mar 5 in a
			// 28-day February gives Feb 26.
			if (calendar.get(Calendar.MONTH) < 1
					&& calendar.get(Calendar.DAY_OF_MONTH) <= 7) {
				calendar.roll(Calendar.YEAR, -1);
			}
			if (calendar.get(Calendar.DAY_OF_MONTH) <= 7) {
				calendar.roll(Calendar.MONTH, -1);
			}
			calendar.roll(Calendar.DAY_OF_MONTH, -7);// 获取一周前的同一天
			strStartTime = sdf.format(calendar.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID,
					strStartTime, strEndTime);
			switchBtnBackground(1);
			break;
		case R.id.tv_weight_details_month:
			calendar = Calendar.getInstance(Locale.CHINA);
			strEndTime = nowTime + " 23:59:59";
			LogUtils.v(TAG, "time = " + sdf.format(calendar.getTime()));
			// In January the year is rolled back first, because rolling the month only wraps
			// January to December. Jan 15 gives Dec 15 of the previous year.
			if (calendar.get(Calendar.MONTH) < 1) {
				calendar.roll(Calendar.YEAR, -1);
			}
			calendar.roll(Calendar.MONTH, -1);// 获取上一个月同一天
			strStartTime = sdf.format(calendar.getTime()) + " 00:00:00";
			requestData(BRARIZAApplication.UserID, strFamilyID,
					strStartTime, strEndTime);
			switchBtnBackground(2);
			break;
		case R.id.tv_weight_details_free:
			// The chosen range arrives later in onDialogDone.
			FreeDateFragment.DateFragment df = new FreeDateFragment.DateFragment();
			df.show(getSupportFragmentManager(), "freedate");
			switchBtnBackground(3);
			break;
		default:
			break;
		}
	}

	/**
	 * 查询本地数据库中的体重数据
	 * 
	 * @param loginid
	 *            登录人id
	 * @param familyid
	 *            家人id
	 * @param starttime
	 *            开始时间
	 * @param endtime
	 *            结束时间
	 */
	private void requestData(String loginid, String familyid,
			String starttime, String endtime) {

		cpd.show();

		// 清空图表
		mRenderer.removeAllRenderers();
		// Resetting mCurrentRenderer stops the click handlers from removing a non-marker series as
		// if it were the marker.
		mDataset.clear();
		mCurrentRenderer = null;
		// The old chart view is dropped and initRenderer builds a new one with fresh reference
		// lines.
		layout.removeAllViews();
		initRenderer();

		// 清空列表
		wds.clear();

		LogUtils.v(TAG, "loginid = " + loginid);
		LogUtils.v(TAG, "familyid = " + familyid);
		LogUtils.v(TAG, "starttime = " + starttime);
		LogUtils.v(TAG, "endtime = " + endtime);

		if (db == null) {
			db = DbUtils.create(this, "weight");
		}
		try {
			// The between test compares the stored date column with the two range strings built
			// above.
			wds = db.findAll(Selector.from(WeightData.class)
					.where("loginUserId", "=", loginid)
					.and("familyUserId", "=", familyid)
					.and("date", "between", new String[] { starttime, endtime }));

			// An empty list replaces null so that drawWeight and the adapter always get a list.
			if (wds == null) {
				wds = new ArrayList<WeightData>();
			}
			drawWeight();

			wda = null;
			// A new adapter is needed because wds now points to a different list than the one
			// bound in initViews.
			wda = new WeightDetailsAdapter(this, wds);
			wda.notifyDataSetChanged();
			lvData.setAdapter(wda);
			System.out.println("体重计的值------》wds  " + wds);
			if (wds == null || wds.size() == 0) {
				Toast.makeText(WeightDetails.this, R.string.no_data,
						Toast.LENGTH_SHORT).show();
			}

		} catch (DbException e) {
			LogUtils.e(TAG, "e = " + e.toString());
		}

		// Reached on success and after a DbException, so the progress dialog is closed either way.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}

	}

	/**
	 * 改变按钮背景
	 * 
	 * @param flag
	 *            按钮状态标志，0~3
	 */
	private void switchBtnBackground(int flag) {
		// Selects only the view at index flag and clears the others.
		for (int i = 0; i < iTextViews.length; i++) {
			TextView tvTemp = (TextView) findViewById(iTextViews[i]);
			if (i == flag) {
				tvTemp.setSelected(true);
			} else {
				tvTemp.setSelected(false);
			}
		}
	}

	/**
	 * Adds the weight series after the reference lines, one point per reading at x = index.
	 */
	private void drawWeight() {
		XYSeries xys = new XYSeries("");
		mDataset.addSeries(xys);
		XYSeriesRenderer sr = new XYSeriesRenderer();
		for (int i = 0; i < wds.size(); i++) {
			xys.add(i, wds.get(i).weight);
		}
		sr.setColor(Color.rgb(243, 163, 190));
		sr.setPointStyle(PointStyle.CIRCLE);
		sr.setPointStrokeWidth(3);
		sr.setFillPoints(true);
		sr.setLineWidth(5);
		sr.setChartValuesSpacing(8);
		sr.setChartValuesTextSize(20);
		mRenderer.addSeriesRenderer(sr);

		// Panning is limited to x -2..size+2 and y 0..200; with 5 readings that is -2..7.
		mRenderer.setPanLimits(new double[] { -2, wds.size() + 2, 0, 200 });

		mChartView.repaint();
	}

	@Override
	public void onFamiliesDialogCancel() {
	}

	@Override
	public void onListItemSelected(String value, int number) {
		tvTitle.setText(value);
		// number indexes FamiliesIDAndName.list, the same order used to build strFamilies; the
		// current range is kept.
		strFamilyID = FamiliesIDAndName.list.get(number).get("id")
				.toString();
		requestData(BRARIZAApplication.UserID, strFamilyID,
				strStartTime, strEndTime);

	}

	@Override
	public void onDialogDone(int action, String start, String end) {
		// Dashes in the dialog's dates become slashes to match the yyyy/MM/dd format of the other
		// ranges.
		strStartTime = start.replaceAll("-", "/") + " 00:00:00";
		strEndTime = end.replaceAll("-", "/") + " 23:59:59";
		requestData(BRARIZAApplication.UserID, strFamilyID,
				strStartTime, strEndTime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
