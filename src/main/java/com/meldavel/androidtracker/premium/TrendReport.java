/*
 * Loads report options from the server into two spinners, then fetches trend data for the chosen
 * time frame and reporting value and draws it as a combined bar and line chart with AChartEngine.
 * The flow is getSetupData, then parseSeatupDataJson fills the spinner lists and calls
 * getReportData, whose callback runs parseReportDataJson, which fills six parallel series lists
 * and calls updateChartBar. Spinner positions index straight into the adapter lists, so both lists
 * must be filled before any report request reads them. Every network callback checks
 * isViewAttached, which onDestroy clears, so late responses skip their UI work.
 */
package com.meldavel.androidtracker.premium;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.ReportingValueItem;
import com.meldavel.androidtracker.models.TimeFrameItem;
import com.meldavel.androidtracker.utils.Utilities;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen that shows goal, today and average figures above a chart for one reporting value over one
 * time frame.
 */
public class TrendReport extends SpActivity {
    private final static String TAG = TrendReport.class.getSimpleName();
    /**
     * Single loading dialog shared by all report requests, so overlapping requests reuse it
     * instead of stacking new ones.
     */
    private ProgressDialog progressDialog1 = null;

    /**
     * tvKeyGoalLow shows the chart title in the graph key, not a goal value.
     */
    TextView tvGoalAmt, tvTodayAmt, tvAverageAmt, tvKeyGoalLow;
    Spinner spinReportingValue, spinTimeFrame;
    /**
     * Backing lists for the two spinner adapters; a spinner's selected position is used directly
     * as an index into these.
     */
    ArrayList<TimeFrameItem> adapterListTimeFrame = new ArrayList<TimeFrameItem>();
    ArrayList<ReportingValueItem> adapterListReportingValue = new ArrayList<ReportingValueItem>();
    RelativeLayout llBarGraph;
    GraphicalView mChartView;
    RelativeLayout rlGraphKey;

    /**
     * Parallel per-point lists: entry i of each describes data point i, and xList holds 1..n, so
     * all six must stay the same length for updateChartBar.
     */
    ArrayList<String> xLableList = new ArrayList<String>();
    ArrayList<Double> xList = new ArrayList<Double>();
    ArrayList<Double> goalHighList = new ArrayList<Double>();
    ArrayList<Double> goalLowList = new ArrayList<Double>();
    ArrayList<Double> actualList = new ArrayList<Double>();
    ArrayList<Double> averageList = new ArrayList<Double>();
    /**
     * Used both as the key text and as the tracked series title; rebuilt from each report
     * response.
     */
    String chartTitle = "";
    /**
     * Picks the chart's third series: the high-goal line when true, the average line when false.
     * It is false only when goal_high parsed below zero.
     */
    boolean ShowHighGoal = true;

    /**
     * Marks the view detached so pending network callbacks skip their UI work, and dismisses the
     * loading dialog so its window is not left on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        if (progressDialog1 != null) {
            if (progressDialog1.isShowing()) {
                progressDialog1.dismiss();
            }
        }
    }

    /**
     * Binds views, hooks both spinners so any selection change requests a new report, hides the
     * chart until data arrives, then starts the setup request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        activityName = "Premium Trend Report";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Premium Trend Report");

        tvGoalAmt = (TextView) findViewById(R.id.tvGoalAmt);
        tvTodayAmt = (TextView) findViewById(R.id.tvTodayAmt);
        tvAverageAmt = (TextView) findViewById(R.id.tvAverageAmt);
        rlGraphKey = (RelativeLayout) findViewById(R.id.rlGraphKey);
        tvKeyGoalLow = (TextView) findViewById(R.id.tvKeyGoalLow);

        spinTimeFrame = (Spinner) findViewById(R.id.spinTimeFrame);
        // Selection changes, including those made in code by setSelection after the adapters are
        // set, lead here and trigger a fresh report request.
        spinTimeFrame.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getReportData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinReportingValue = (Spinner) findViewById(R.id.spinReportingValue);
        spinReportingValue.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getReportData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        llBarGraph = (RelativeLayout) findViewById(R.id.llBarGraph);
        // Stays hidden until updateChartBar first draws a chart.
        llBarGraph.setVisibility(View.GONE);

        // Options must load before any report can be requested, since getReportData reads the
        // spinner lists.
        getSetupData();
    }

    /**
     * Requests the available time frames and reporting values (action 119); the callback either
     * shows the server's error text or hands the body to parseSeatupDataJson.
     */
    private void getSetupData() {
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=119&rFormat=json";
        // The shared standard query string from SPNetworkAsyncTask is appended to every request
        // this screen makes.
        requestURL = requestURL + "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Skips all UI work when the activity was destroyed before the response came back.
                if (TrendReport.this.isViewAttached) {
                    // A body containing "Error:" is shown to the user as is instead of being
                    // parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            parseSeatupDataJson(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Rebuilds both spinner lists from the setup response, applies each list's default selection,
     * then requests the first report; any failure shows an alert instead.
     */
    private void parseSeatupDataJson(String str) throws JSONException {
        // An empty body is treated as a connection problem and goes to the final else.
        if (str.length() > 0) {
            adapterListTimeFrame.clear();
            adapterListReportingValue.clear();

            // A top-level JSON value that is not an object is reported as a parse error.
            JSONObject joResp = new JSONObject(str);
            // Only success == 1 is accepted; a missing flag or any other value falls to the error
            // branch, which prefers the server's non-empty msg.
            if (joResp.has("success") && joResp.getInt("success") == 1) {
                int selItme = 0;
                if (joResp.has("timeframes")) {
                    JSONArray jsonList = joResp.getJSONArray("timeframes");
                    for (int idx = 0; idx < jsonList.length(); idx++) {
                        JSONObject row = jsonList.getJSONObject(idx);
                        int time_value = 0;
                        // time_value, defaultFlag and order default to 0 when absent.
                        if (row.has("time_value")) time_value = row.getInt("time_value");
                        // time_unit is required. Without it getString throws, and the caller shows
                        // an error, leaving the spinners empty.
                        String time_unit = row.getString("time_unit");
                        int defaultFlag = 0;
                        if (row.has("defaultFlag")) defaultFlag = row.getInt("defaultFlag");
                        // The last row flagged as default wins; with none flagged, the first row
                        // (index 0) is selected.
                        if (defaultFlag == 1) selItme = idx;
                        int order = 0;
                        if (row.has("order")) order = row.getInt("order");
                        TimeFrameItem tfi = new TimeFrameItem(time_value, time_unit, defaultFlag, order);
                        adapterListTimeFrame.add(tfi);
                    }
                }
                // The adapter is only replaced when at least one time frame arrived, so an empty
                // list leaves the previous adapter in place.
                if (adapterListTimeFrame.size() > 0) {
                    ArrayAdapter<TimeFrameItem> spinnerAdapterTimeFrame = new ArrayAdapter<TimeFrameItem>(getActivity(), android.R.layout.simple_spinner_item, adapterListTimeFrame);
                    spinnerAdapterTimeFrame.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinTimeFrame.setAdapter(spinnerAdapterTimeFrame);
                    spinTimeFrame.setSelection(selItme);
                }

                int selItem = 0;
                if (joResp.has("data_options")) {
                    JSONArray jsonList = joResp.getJSONArray("data_options");
                    for (int idx = 0; idx < jsonList.length(); idx++) {
                        JSONObject row = jsonList.getJSONObject(idx);
                        // name is required here, like time_unit above; a missing name throws and
                        // ends parsing.
                        String name = row.getString("name");
                        int defaultFlag = 0;
                        if (row.has("defaultFlag")) defaultFlag = row.getInt("defaultFlag");
                        if (defaultFlag == 1) selItem = idx;
                        int order = 0;
                        if (row.has("order")) order = row.getInt("order");
                        int nutrient_id = 0;
                        // A positive nutrient_id later makes getReportData request by id instead
                        // of by name.
                        if (row.has("nutrient_id")) nutrient_id = row.getInt("nutrient_id");
                        ReportingValueItem rvi = new ReportingValueItem(name, defaultFlag, order, nutrient_id);
                        adapterListReportingValue.add(rvi);
                    }
                }
                if (adapterListReportingValue.size() > 0) {
                    ArrayAdapter<ReportingValueItem> spinnerAdapterReportingValue = new ArrayAdapter<ReportingValueItem>(getActivity(), android.R.layout.simple_spinner_item, adapterListReportingValue);
                    spinnerAdapterReportingValue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinReportingValue.setAdapter(spinnerAdapterReportingValue);
                    spinReportingValue.setSelection(selItem);
                }
                // Called after both spinners have adapters and selections, so the report reads the
                // default pair.
                getReportData();
            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Shows the loading dialog if none is showing, builds the report URL (action 120) from the
     * selected time frame and reporting value, and sends it; the callback parses the result and
     * then dismisses the dialog.
     */
    private void getReportData() {
        // Reuses a dialog that is already showing, so several selection events in a row don't
        // stack dialogs; the dialog is indeterminate and can't be cancelled.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!getActivity().isFinishing()) {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Syncing  data...", true, false);
            }
        }
        // Positions index the adapter lists directly, so those lists must already hold the
        // spinner's items.
        int posTimeFrame = spinTimeFrame.getSelectedItemPosition();
        TimeFrameItem tfi = adapterListTimeFrame.get(posTimeFrame);

        int posReportingValue = spinReportingValue.getSelectedItemPosition();
        ReportingValueItem rvi = adapterListReportingValue.get(posReportingValue);
        String data_type = "";
        String nutrient_id = "";
        // Items with a positive nutrient_id are requested by id; the rest by their lowercased,
        // URL-encoded name, so a name such as "Net Carbs" becomes "&data_type=net+carbs". Only one
        // of the two parameters is ever non-empty.
        if (rvi.nutrient_id > 0) {
            nutrient_id = "&nutrient_id=" + rvi.nutrient_id;
        } else {
            try {
                data_type = "&data_type=" + URLEncoder.encode(rvi.name.toLowerCase(), "utf-8");
            } catch (Exception e) {
            }
        }

        // value_type is always requested as average; time_value and time_unit come from the
        // selected TimeFrameItem unencoded.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=120&value_type=average&time_value=" + tfi.time_value + "&time_unit=" + tfi.time_unit + data_type + nutrient_id + "&rFormat=json";
        requestURL = requestURL + "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // When the activity is finishing, nothing runs, including the dialog dismissal
                // below.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (TrendReport.this.isViewAttached) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        } else {
                            try {
                                parseReportDataJson(result);
                            } catch (JSONException e) {
                                Log.e(TAG, "json parse exception : " + e.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage("A server error occurred. Please try again.");
                                builder.setPositiveButton("ok", null);
                                builder.show();
                            }
                        }
                    }
                    // Dismissed after success, error text or a parse failure alike, as long as the
                    // activity is not finishing.
                    if (progressDialog1 != null) {
                        if (progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Parses the trend response into the shared series lists, fills the goal, today and average
     * texts, and redraws the chart; malformed or unsuccessful responses show an alert instead.
     */
    private void parseReportDataJson(String str) throws JSONException {
        if (str.length() > 0) {
            // Cleared first so a new response replaces the previous series instead of appending to
            // it.
            xLableList.clear();
            xList.clear();
            goalHighList.clear();
            goalLowList.clear();
            actualList.clear();
            averageList.clear();

            // JSONTokener lets a body that is valid JSON but not an object reach the "server
            // error" alert below instead of throwing.
            Object objResp = new JSONTokener(str).nextValue();
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("objTrendData")) {
                        JSONObject objTrendData = joResp.getJSONObject("objTrendData");

                        // Numbers arrive as strings and are parsed through Utilities; absent
                        // fields keep their 0 defaults.
                        double goal_low = 0D;
                        if (objTrendData.has("goal_low")) {
                            goal_low = Utilities.safeParseDouble(objTrendData.getString("goal_low"));
                        }
                        double goal_high = 0D;
                        if (objTrendData.has("goal_high")) {
                            goal_high = Utilities.safeParseDouble(objTrendData.getString("goal_high"));
                        }
                        // A negative goal_high means no upper goal: the goal text shows only the
                        // low value and the chart draws the average line instead. A goal_high of
                        // exactly 0 still counts as shown.
                        ShowHighGoal = (goal_high < 0D) ? false : true;

                        // Weights each point when value_type is "total"; absent means one day per
                        // point.
                        int days_per_data_point = 1;
                        if (objTrendData.has("days_per_data_point")) {
                            days_per_data_point = Utilities.safeParseInt(objTrendData.getString("days_per_data_point"));
                        }

                        chartTitle = "";
                        if (objTrendData.has("chart_title")) {
                            chartTitle = objTrendData.getString("chart_title");
                        }
                        if (objTrendData.has("x_label")) {
                            objTrendData.getString("x_label");
                        }
                        if (objTrendData.has("y_label")) {
                            String y_label = objTrendData.getString("y_label");
                            // Appends the unit unless it is empty, "kcal" or "min", so a title
                            // "Sodium" with y_label "mg" becomes "Sodium (mg)".
                            if (!y_label.isEmpty() && !y_label.equalsIgnoreCase("kcal") && !y_label.equalsIgnoreCase("min")) {
                                chartTitle += " (" + y_label + ")";
                            }
                        }
                        String value_type = "";
                        if (objTrendData.has("value_type")) {
                            value_type = objTrendData.getString("value_type");
                        }

                        double today_value = 0D;
                        if (objTrendData.has("today_value")) {
                            today_value = Utilities.safeParseDouble(objTrendData.getString("today_value"));
                        }

                        // Running totals for the average: point count and the number of days those
                        // points cover.
                        double sumValue = 0D;
                        int cntValue = 0;
                        int cntValueDays = 0;

                        if (objTrendData.has("data_list")) {
                            JSONArray jsonList = objTrendData.getJSONArray("data_list");
                            for (int idx = 0; idx < jsonList.length(); idx++) {
                                JSONObject row = jsonList.getJSONObject(idx);

                                // x values run 1..n, matching the i + 1 positions updateChartBar
                                // uses for text labels.
                                xList.add(Double.valueOf(idx + 1));
                                // The goal values are repeated for every point so each goal draws
                                // as a flat line.
                                goalHighList.add(goal_high);
                                goalLowList.add(goal_low);

                                double y_value = 0D;
                                if (row.has("y")) {
                                    y_value = Utilities.safeParseDouble(row.getString("y"));
                                }
                                actualList.add(y_value);

                                sumValue += y_value;
                                cntValue++;
                                // For example with days_per_data_point 7 and four points,
                                // cntValueDays ends at 28 while cntValue is 4.
                                cntValueDays += days_per_data_point;

                                String x_value = "";
                                if (row.has("x")) {
                                    x_value = row.getString("x");
                                }
                                // Labels fall back to the raw x text when neither date format
                                // parses.
                                String xLabel = x_value;
                                // A full "M/d/yyyy" date is shortened to month/day without the
                                // year.
                                SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy");
                                SimpleDateFormat dfo = new SimpleDateFormat("M/d");
                                try {
                                    Date date = df.parse(x_value);
                                    xLabel = dfo.format(date);
                                } catch (Exception e) {
                                    // Otherwise a US-locale "MMMM yyyy" month name is shortened to
                                    // its three-letter form.
                                    SimpleDateFormat df2 = new SimpleDateFormat("MMMM yyyy", Locale.US);
                                    SimpleDateFormat dfo2 = new SimpleDateFormat("MMM");
                                    try {
                                        Date date = df2.parse(x_value);
                                        xLabel = dfo2.format(date);
                                    } catch (Exception ee) {
                                    }
                                }
                                xLableList.add(xLabel);
                            }
                        }

                        // The "#" pattern prints whole numbers; DecimalFormat's default half-even
                        // rounding turns 12.5 into "12" and 13.5 into "14".
                        DecimalFormat formatter = new DecimalFormat("#");
                        if (ShowHighGoal) {
                            tvGoalAmt.setText(formatter.format(goal_low) + "-" + formatter.format(goal_high));
                        } else {
                            tvGoalAmt.setText(formatter.format(goal_low));
                        }
                        tvTodayAmt.setText(formatter.format(today_value));
                        // "total" values are averaged per day, others per point. With y values
                        // 700, 1400, 0 and 700 at 7 days per point the sum is 2800, giving 2800 /
                        // 28 = 100 for total and 2800 / 4 = 700 otherwise.
                        int avgDivider = cntValue;
                        if (value_type.equalsIgnoreCase("total")) avgDivider = cntValueDays;
                        double avgValue = 0D;
                        // The average stays 0 when there are no points or the sum is not positive.
                        if (avgDivider > 0 && sumValue > 0D) {
                            avgValue = sumValue / (double) avgDivider;
                        }
                        // averageList is filled after the loop to the same length as xList,
                        // keeping the lists parallel.
                        for (int i = 0; i < xList.size(); i++) {
                            averageList.add(avgValue);
                        }
                        tvAverageAmt.setText(formatter.format(avgValue));

                        tvKeyGoalLow.setText(chartTitle);
                        rlGraphKey.setVisibility(View.VISIBLE);

                        // Runs even with an empty data_list, drawing a chart with no points.
                        updateChartBar();
                    }
                } else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                            errMsg = "Error:  " + joResp.getString("msg");
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "A server error occurred. Please try again.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Replaces any previous chart with one built from the parallel lists: the tracked values as
     * bars, the low goal as a line, and either the high goal or the average as a second line.
     */
    private void updateChartBar() {
        llBarGraph.setVisibility(View.VISIBLE);

        // Removes the old chart first so repeated reports don't stack views in the container.
        if (mChartView != null) {
            llBarGraph.removeView(mChartView);
        }

        if (ShowHighGoal) {
        }

        // All four series are built, but only three are added to the dataset; only the tracked
        // series carries a title.
        XYSeries goalHighSeries = new XYSeries("");
        XYSeries goalLowSeries = new XYSeries("");
        XYSeries trackedSeries = new XYSeries(chartTitle);
        XYSeries averageSeries = new XYSeries("");
        for (int i = 0; i < xList.size(); i++) {
            goalHighSeries.add(xList.get(i).doubleValue(), goalHighList.get(i).doubleValue());
            goalLowSeries.add(xList.get(i).doubleValue(), goalLowList.get(i).doubleValue());
            trackedSeries.add(xList.get(i).doubleValue(), actualList.get(i).doubleValue());
            averageSeries.add(xList.get(i).doubleValue(), averageList.get(i).doubleValue());
        }
        // Series order matters: index 0 is tracked, 1 is low goal, 2 is high goal or average, and
        // both the renderer order and the chart type array below use these indexes.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(trackedSeries);
        dataset.addSeries(goalLowSeries);
        if (ShowHighGoal) {
            dataset.addSeries(goalHighSeries);
        } else {
            dataset.addSeries(averageSeries);
        }

        // Text sizes and widths are converted from sp and dp to pixels so they scale with screen
        // density.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
        float lWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        float bWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

        XYSeriesRenderer goalHighRenderer = new XYSeriesRenderer();
        goalHighRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_pink));
        goalHighRenderer.setFillPoints(true);
        goalHighRenderer.setLineWidth(lWidth);
        goalHighRenderer.setPointStrokeWidth(0);
        goalHighRenderer.setDisplayChartValues(false);
        goalHighRenderer.setChartValuesTextSize(pixels);
        goalHighRenderer.setAnnotationsTextSize(pixels);

        XYSeriesRenderer averageRenderer = new XYSeriesRenderer();
        averageRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_pink));
        averageRenderer.setFillPoints(true);
        averageRenderer.setLineWidth(lWidth);
        averageRenderer.setPointStrokeWidth(0);
        averageRenderer.setDisplayChartValues(false);
        averageRenderer.setChartValuesTextSize(pixels);
        averageRenderer.setAnnotationsTextSize(pixels);

        XYSeriesRenderer goalLowRenderer = new XYSeriesRenderer();
        goalLowRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_green));
        goalLowRenderer.setLineWidth(lWidth);
        goalLowRenderer.setPointStrokeWidth(0);
        goalLowRenderer.setDisplayChartValues(false);
        goalLowRenderer.setChartValuesTextSize(pixels);
        goalLowRenderer.setAnnotationsTextSize(pixels);

        // The tracked bars get no text sizes of their own, since chart values are not displayed.
        XYSeriesRenderer trackedRenderer = new XYSeriesRenderer();
        trackedRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.chart_blue));
        trackedRenderer.setFillPoints(true);
        trackedRenderer.setLineWidth(bWidth);
        trackedRenderer.setDisplayChartValues(false);

        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        // Zero automatic x labels, so only the text labels added below appear on the axis.
        multiRenderer.setXLabels(0);
        multiRenderer.setChartTitleTextSize(pixels);
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setLabelsTextSize(pixels);
        multiRenderer.setLegendTextSize(pixels);
        multiRenderer.setShowLegend(false);
        multiRenderer.setShowLabels(true);
        multiRenderer.setShowGrid(false);
        multiRenderer.setShowGridX(false);
        multiRenderer.setShowGridY(false);
        multiRenderer.setPanEnabled(false);
        multiRenderer.setZoomEnabled(false);
        multiRenderer.setLabelsColor(Color.BLACK);
        multiRenderer.setAxisTitleTextSize(pixels);
        multiRenderer.setMarginsColor(Color.WHITE);
        multiRenderer.setGridColor(Color.DKGRAY);
        // AChartEngine takes margins as top, left, bottom, right.
        int pixTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));
        int pixLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        int pixBot = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));
        int pixRight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
        multiRenderer.setMargins(new int[]{ pixTop, pixLeft, pixBot, pixRight });

        multiRenderer.setBarSpacing(.5D);
        multiRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

        // The time unit of the selected time frame decides label spacing below.
        int posTimeFrame = spinTimeFrame.getSelectedItemPosition();
        TimeFrameItem tfi = adapterListTimeFrame.get(posTimeFrame);

        Log.d(TAG, "data point count: " + xList.size());
        // Label every n-th data point so the x axis stays readable
        int inctFactor = 6;
        // With non-year units, under 14 points labels every point, 14 to 26 every third, 27 to 39
        // every fifth, and 40 or more every sixth; year units label every second point. For 30
        // points labels land on x = 1, 6, 11, 16, 21, 26.
        if (!tfi.time_unit.equalsIgnoreCase("year")) {
            if (xList.size() < 14) {
                inctFactor = 1;
            } else if (xList.size() < 27) {
                inctFactor = 3;
            } else if (xList.size() < 40) {
                inctFactor = 5;
            }
        } else {
            inctFactor = 2;
        }

        for (int i = 0; i < xList.size(); i = i + inctFactor) {
            // Index i maps to x position i + 1 because xList starts at 1.
            multiRenderer.addXTextLabel(i + 1, xLableList.get(i));
        }

        // Renderers are added in the same order as the dataset's series, so each series gets its
        // color and widths.
        multiRenderer.addSeriesRenderer(trackedRenderer);
        multiRenderer.addSeriesRenderer(goalLowRenderer);
        if (ShowHighGoal) {
            multiRenderer.addSeriesRenderer(goalHighRenderer);
        } else {
            multiRenderer.addSeriesRenderer(averageRenderer);
        }

        // Binds series 0 to a bar chart and series 1 and 2 to line charts, matching the dataset
        // order above.
        CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[]{
                new CombinedXYChart.XYCombinedChartDef(BarChart.TYPE, 0),
                new CombinedXYChart.XYCombinedChartDef(LineChart.TYPE, 1),
                new CombinedXYChart.XYCombinedChartDef(LineChart.TYPE, 2)
        };

        mChartView = ChartFactory.getCombinedXYChartView(getActivity(), dataset, multiRenderer, types);

        // The new chart fills the container and is kept in mChartView so the next redraw can
        // remove it.
        llBarGraph.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
