/*
 * Fetches the calorie report for one day from the server, shows its totals as formatted numbers
 * and draws them as a stacked bar chart. onCreate binds the views, hides the chart container,
 * picks the day and starts getThreadedHTTPData, whose background task hands the reply to
 * parseDataJson unless it is an error text. parseDataJson resets the shared total fields, fills
 * them from the report object, writes the labels and calls openChart, which reads those same
 * fields to build the chart. Every failure path ends in an "Oops" dialog, shown only when the
 * activity is not finishing, except a JSON parse error, which is only logged.
 */
package com.meldavel.androidtracker;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CaloriesDifferentialActivity extends SpActivity {

    private static final String TAG = CaloriesDifferentialActivity.class.getSimpleName();

    TextView tvEatenVal;
    TextView tvBMRVal;
    TextView tvExerciseVal;
    TextView tvTotalBurnVal;
    TextView tvDifVal;
    TextView tvBMRDesc;

    RelativeLayout llBarGraph;
    GraphicalView mChartView;

    private Date currentDate;

    private ProgressDialog progressDialog1 = null;

    /**
     * Totals from the latest report. parseDataJson resets and fills them, and openChart reads
     * them, so the labels and the chart always show the same response.
     */
    double dbCalEaten = 0;
    double dbCalBurn = 0;
    double dbBMR = 0;
    double dbTotalBurned = 0;
    double dbDifferential = 0;

    String descBMR = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Assigned before super.onCreate, so any use the base class makes of it during its own
        // onCreate already sees this name.
        activityName = "Calorie Differential";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calories_differential);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Calorie Differential");

        tvEatenVal = (TextView) findViewById(R.id.tvEatenVal);
        tvBMRVal = (TextView) findViewById(R.id.tvBMRVal);
        tvExerciseVal = (TextView) findViewById(R.id.tvExerciseVal);
        tvTotalBurnVal = (TextView) findViewById(R.id.tvTotalBurnVal);
        tvDifVal = (TextView) findViewById(R.id.tvDifVal);
        tvBMRDesc = (TextView) findViewById(R.id.tvBMRDesc);

        llBarGraph = (RelativeLayout) findViewById(R.id.llBarGraph);
        // The chart stays hidden until openChart shows it after a good report, so a failed load
        // leaves no empty chart frame.
        llBarGraph.setVisibility(View.GONE);

        // Uses the day already selected in the shared app context, or today when none is set.
        currentDate = appContext.currentDate;
        if (currentDate==null){
            currentDate = new Date();
        }

        getThreadedHTTPData();
    }

    private void getThreadedHTTPData(){

        // Month, day and four-digit year, zero-padded; Locale.US keeps the digits and slashes
        // fixed whatever the device language is.
        final String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        // The path is relative and ends with the standard query string built by
        // SPNetworkAsyncTask.getStandardQS.
        final String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=38&iGoalDate=" + sdf.format(currentDate) + "&rformat=json&" +  SPNetworkAsyncTask.getStandardQS(appContext,getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask()
        {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Results that arrive after the view is detached are dropped, but the progress
                // dialog below is still dismissed.
                if (isViewAttached) {
                    // Any reply containing "Error:" is shown word for word in the dialog and never
                    // parsed.
                    if (result.contains("Error:")) {
                        {
                            if (getActivity() != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage(result);
                                builder.setPositiveButton("ok", null);
                                if (getActivity().isFinishing() == false) {
                                    builder.show();
                                }
                            }
                        }
                    } else {
                        try {
                            parseDataJson(result);
                        } catch (JSONException e) {
                            // A parse failure is only logged, so no dialog appears and the labels
                            // keep their earlier text.
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }

                if (progressDialog1 != null && progressDialog1.isShowing())
                {
                    progressDialog1.dismiss();
                }
            }
        };


        spNetworkTask.execute(requestURL);
    }

    private void parseDataJson(String response) throws JSONException{

        // An empty reply skips parsing and shows the connection message instead.
        if (response.length() > 0) {

            // Zeroed first, so a reply without a usable report leaves zeros rather than an earlier
            // load's totals.
            dbCalEaten = 0;
            dbCalBurn = 0;
            dbBMR = 0;
            dbTotalBurned = 0;
            dbDifferential = 0;

            descBMR = "";

            // Process the response
            Object objResp = new JSONTokener(response).nextValue();
            if (objResp instanceof JSONObject) {

                JSONObject joResp = (JSONObject) objResp;

                // The success key must be present and equal 1; a missing key or any other value
                // goes to the error branch.
                if (joResp.has("success") && joResp.getInt("success")==1) {

                    // A successful reply without objReportCalDif changes no label, draws no chart
                    // and shows no dialog.
                    if (joResp.has("objReportCalDif")) {

                        JSONObject objReportCalDif = joResp.getJSONObject("objReportCalDif");

                        // Each value is read as a string and passed to safeParseDouble; a missing
                        // key makes getString throw, and that JSONException reaches the catch in
                        // onPostExecute.
                        dbCalEaten = Utilities.safeParseDouble(objReportCalDif.getString("dbCalEaten"));
                        dbCalBurn = Utilities.safeParseDouble(objReportCalDif.getString("dbCalBurn"));
                        dbBMR = Utilities.safeParseDouble(objReportCalDif.getString("dbBMR"));
                        dbTotalBurned = Utilities.safeParseDouble(objReportCalDif.getString("dbTotalBurned"));
                        dbDifferential = Utilities.safeParseDouble(objReportCalDif.getString("dbDifferential"));

                        descBMR = objReportCalDif.getString("descBMR");

                        // "#,###" groups thousands and drops the fraction with half-even rounding,
                        // so 1234.6 shows as "1,235", -250.4 as "-250" and 0 as "0".
                        DecimalFormat formatter = new DecimalFormat("#,###");

                        tvEatenVal.setText(formatter.format(dbCalEaten));
                        tvBMRVal.setText(formatter.format(dbBMR));
                        tvExerciseVal.setText(formatter.format(dbCalBurn));
                        tvTotalBurnVal.setText(formatter.format(dbTotalBurned));
                        tvDifVal.setText(formatter.format(dbDifferential));
                        tvBMRDesc.setText(descBMR);
                        openChart();
                    }
                }
                else {
                    if (getActivity() != null)
                    {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // The server's message is used only when it is present and non-empty, and
                        // it gets an "Error:  " prefix.
                        if ((joResp.has("msg"))&& (joResp.getString("msg").isEmpty() == false)){
                            // Show proper msg to user.
                            errMsg = "Error:  " + joResp.getString("msg");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);
                        if (getActivity().isFinishing() == false) {
                            builder.show();
                        }
                    }
                }
            }
            else {
                // A top-level array or bare value instead of an object counts as a server error.
                if (getActivity() != null)
                {
                    String errMsg = "A server error occurred. Please try again.";
                    // Show msg to user.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (getActivity().isFinishing() == false) {
                        builder.show();
                    }
                }
            }
        }
        else {
            // An empty reply gets the same connection message as a reply with no server msg.
            if (getActivity() != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                builder.setPositiveButton("ok", null);
                if (getActivity().isFinishing() == false) {
                    builder.show();
                }
            }
        }
    }

    private void openChart(){

        llBarGraph.setVisibility(View.VISIBLE);

        // Removes the previous chart so that a repeat call leaves one chart in the container, not
        // two stacked views.
        if(mChartView != null) {
            llBarGraph.removeView(mChartView);
        }

        // Three series of four slots each, in the same order as the titles. BMR and Exercise are
        // non-zero only in slot 3, so the heaped chart stacks them into one burned bar. Eaten is
        // non-zero only in slot 2. The outer slots stay zero and their labels are blank, which
        // pads both sides of the chart.
        String[] titles = new String[] { "BMR", "Exercise", "Calories Eaten" };
        String[] xLableListC = new String[] { "", "Calories Eaten", "Calories Burned", "" };

        List<double[]> values = new ArrayList<double[]>();
        // Example: BMR 1,500 and exercise 300 stack into one 1,800 bar under "Calories Burned",
        // next to the eaten bar.
        values.add(new double[] {0, 0, dbBMR, 0});
        values.add(new double[] {0, 0, dbCalBurn, 0});
        values.add(new double[] {0, dbCalEaten, 0, 0});

        // Color i is given to renderer i, and renderer i draws series i, so the order here must
        // match titles: pink for BMR, green for Exercise, blue for Calories Eaten.
        int[] colors = new int[] {ContextCompat.getColor(getActivity(),R.color.chart_pink),ContextCompat.getColor(getActivity(),R.color.chart_green),ContextCompat.getColor(getActivity(),R.color.chart_blue)};

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Scaled sp sizes follow the user's font setting: 12sp for the title, legend and axis
        // titles, and 10sp for the axis labels.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,12,metrics);

        float pixels10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,10,metrics);

        float axisTextPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1f,metrics);

        float axisPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1f,metrics);

        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

        // Turns off the numeric x labels, so only the text labels added below show.
        multiRenderer.setXLabels(0);

        multiRenderer.setChartTitle("Calorie Differential");
        multiRenderer.setChartTitleTextSize(pixels);

        multiRenderer.setYAxisMin(0);
        // Leaves 100 of headroom above the taller of total burned and eaten; a total burned of
        // 1,800 with less eaten gives an axis top of 1,900.
        multiRenderer.setYAxisMax(Math.max(dbTotalBurned, dbCalEaten) + 100);

        multiRenderer.setZoomButtonsVisible(false);

        multiRenderer.setShowCustomTextGridY(true);

        multiRenderer.setLabelsTextSize(pixels10);

        multiRenderer.setLegendTextSize(pixels);


        multiRenderer.setShowLegend(false);
        multiRenderer.setFitLegend(false);

        multiRenderer.setShowLabels(true);
        multiRenderer.setShowGrid(true);
        multiRenderer.setPanEnabled(false);
        multiRenderer.setZoomEnabled(false);

        multiRenderer.setLabelsColor(Color.BLACK);

        multiRenderer.setAxisTitleTextSize(pixels);

        multiRenderer.setMarginsColor(Color.WHITE);
        multiRenderer.setGridColor(Color.GRAY);

        // Margins in dp, rounded to whole pixels and passed in top, left, bottom, right order.
        int pixTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics));
        int pixLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics));
        int pixBot = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,metrics));
        int pixRight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics));


        multiRenderer.setMargins(new int[] { pixTop, pixLeft, pixBot, pixRight });

        multiRenderer.setBarSpacing(0.5);

        // One renderer per color, with value text off, so bars show no numbers.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);

            r.setDisplayChartValues(false);
            r.setChartValuesTextSize(pixels);
            multiRenderer.addSeriesRenderer(r);

        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // CategorySeries.toXYSeries numbers its points from 1, so slot k sits at x = k + 1. That
        // is why each text label goes at i + 1.
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            double[] v = values.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(v[k]);
            }
            dataset.addSeries(series.toXYSeries());
        }

        for (int i = 0; i < xLableListC.length; i++) {

            multiRenderer.addXTextLabel(i + 1, xLableListC[i]);

        }

        // HEAPED stacks the values that share an x position, which is what merges BMR and exercise
        // into one column.
        mChartView = ChartFactory.getBarChartView(getActivity(), dataset, multiRenderer, BarChart.Type.HEAPED);
        llBarGraph.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));


    }

}
