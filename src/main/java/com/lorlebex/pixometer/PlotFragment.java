/*
 * Shows the readings of one meter as a chart in a dialog fragment, either as stepped bars of
 * consumption or cost per month between consecutive readings, or as raw reading points with a
 * straight estimate line. The meter arrives in the arguments bundle, and its readings are loaded
 * once from the database in onCreate. Every redraw clears the plot, rebuilds the series through
 * one of the two prepare methods, then setupPlot fixes the axes and boundaries and postSetup sets
 * the step counts and the bar fill. The prepare step has to run first, because it computes the
 * reading bounds and range bounds that setupPlot reads. The visible window lives in
 * startShowTimestamp and endShowTimestamp; the month, year and overall buttons, the two date
 * pickers and horizontal flings all change it and then call redrawPlot.
 */
package com.lorlebex.pixometer;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;

import com.androidplot.ui.SeriesAndFormatter;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.utils.CostUtil;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.PhysicalUnitConverter;
import com.lorlebex.pixometer.utils.Utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own touch, date-set and gesture listener, so plot touches, picker results and flings
 * all land in this one instance and share its window and mode fields.
 */
public class PlotFragment extends DialogFragment implements View.OnTouchListener, DatePickerDialog.OnDateSetListener, GestureDetector.OnGestureListener {
    private static final String TAG = PlotFragment.class.getCanonicalName();
    private static final String ARG_METER = "com.lorlebex.pixometer.plotfragment.ARG_METER";
    /**
     * Plot modes: currentMode holds one of these, and redrawPlot picks the matching prepare method
     * from it.
     */
    private static final int BAR_MODE = 1;
    private static final int DOMAIN_STEP_DISTANCE = 75;  // in dp (DENSITY-DEPENDENT DESIGN!)
    private static final int RANGE_STEP_DISTANCE = 50;  // in dp (DENSITY-DEPENDENT DESIGN!)
    private static final int LINE_MODE = 2;
    /**
     * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String CURRENT_MODE = "CURRENT_MODE";
    private static final String START_SHOW_TIMESTAMP = "START_SHOW_TIMESTAMP";
    private static final String END_SHOW_TIMESTAMP = "END_SHOW_TIMESTAMP";
    private static final String SELECTED_TIMEFRAME = "SELECTED_TIMEFRAME";
    /**
     * Timeframe codes: selectedTimeFrame marks which button shows as selected, and CUSTOM selects
     * none of them.
     */
    private static final int TIMEFRAME_CUSTOM = 0;
    private static final int TIMEFRAME_OVERALL = 1;
    private static final int TIMEFRAME_YEAR = 2;
    private static final int TIMEFRAME_MONTH = 3;
    private static final String RANGE_UNIT = "RANGE_UNIT";
    /**
     * Tags set on the picker view, so onDateSet can tell whether the start or the end bound was
     * chosen.
     */
    private static final String DATE_PICKER_START_TAG = "DATE_PICKER_START_TAG";
    private static final String DATE_PICKER_END_TAG = "DATE_PICKER_END_TAG";

    /**
     * Readings of mMeter, loaded once in onCreate; both prepare methods walk this list on every
     * redraw. It is null if loading was interrupted.
     */
    private List<ReadingModel> mReadings;
    private MeterModel mMeter;
    private XYPlot mySimpleXYPlot;

    private int currentMode = BAR_MODE;

    /**
     * selectedTimeFrame drives the button highlight, while lastTimeFrame keeps the last month or
     * year choice, so a fling shifts by that period even after the window has become custom.
     */
    private int selectedTimeFrame = TIMEFRAME_OVERALL;
    private int lastTimeFrame = TIMEFRAME_MONTH;
    private Button btnStartDate;
    private Button btnEndDate;

    private Button btnMonth;
    private Button btnYear;
    private Button btnOverall;
    /**
     * Bounds of the parsed readings, recomputed by each prepare method; they stay at
     * Long.MAX_VALUE and Long.MIN_VALUE when no reading parses.
     */
    private long firstReadingTimestamp;
    private long lastReadingTimestamp;
    /**
     * Visible window. Zero means unset, and then getFirstShowTime and getLastShowTime fall back to
     * the reading bounds.
     */
    private long startShowTimestamp;
    private long endShowTimestamp;
    /**
     * Range bounds of the plotted data, set by the prepare methods and padded by setupPlot.
     */
    private int lowestRange;

    private int highestRange;

    /**
     * True plots consumption per month in bar mode, false plots the estimated price; the options
     * menu flips it, and it also picks the plot title.
     */
    private boolean rangeIsUnit = true;

    /**
     * Kept from onCreateOptionsMenu so that onOptionsItemSelected can swap which of the two unit
     * items is visible.
     */
    private Menu menu;

    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private GestureDetectorCompat mDetector;

    /**
     * Passes the meter in the arguments bundle, which the platform keeps across recreation, so
     * onCreate can read it back.
     */
    public static PlotFragment newInstance(@NonNull MeterModel meter) {
        PlotFragment fragment = new PlotFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_METER, meter);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMeter = (MeterModel) getArguments().getSerializable(ARG_METER);
            mReadings = loadMeterReadingsFromDatabase(mMeter);
        }

        setHasOptionsMenu(true);

        // Restores what onSaveInstanceState wrote; the readings are not saved, so they are
        // reloaded from the database above.
        if (savedInstanceState != null) {
            currentMode = savedInstanceState.getInt(CURRENT_MODE, currentMode);
            startShowTimestamp = savedInstanceState.getLong(START_SHOW_TIMESTAMP, startShowTimestamp);
            endShowTimestamp = savedInstanceState.getLong(END_SHOW_TIMESTAMP, endShowTimestamp);
            selectedTimeFrame = savedInstanceState.getInt(SELECTED_TIMEFRAME);
            rangeIsUnit = savedInstanceState.getBoolean(RANGE_UNIT);
        }

        // The detector calls back into the OnGestureListener methods below, and onTouch feeds it
        // the plot's touch events.
        mDetector = new GestureDetectorCompat(getActivity(), this);
    }

    private List<ReadingModel> loadMeterReadingsFromDatabase(MeterModel meter) {
        DatabaseService database = new DatabaseManager(getActivity());
        try {
            database.openDatabase();

            // The return value is evaluated before the finally block closes the database, so the
            // list is fetched while the connection is still open. An interruption is printed and
            // the method returns null.
            return database.getReadingsForMeter(meter);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            database.closeDatabase();
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_MODE, currentMode);
        outState.putLong(START_SHOW_TIMESTAMP, startShowTimestamp);
        outState.putLong(END_SHOW_TIMESTAMP, endShowTimestamp);
        outState.putInt(SELECTED_TIMEFRAME, selectedTimeFrame);
        outState.putBoolean(RANGE_UNIT, rangeIsUnit);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_plot, container, false);

        btnStartDate = (Button) rootView.findViewById(R.id.btn_startDate);
        btnEndDate = (Button) rootView.findViewById(R.id.btn_endDate);
        btnMonth = (Button) rootView.findViewById(R.id.btn_month);
        btnYear = (Button) rootView.findViewById(R.id.btn_year);
        btnOverall = (Button) rootView.findViewById(R.id.btn_overall);

        // Each button hands off to a method that changes the window or opens a picker; picker
        // results arrive later in onDateSet.
        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartPickerDialog();
            }
        });
        btnEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndPickerDialog();
            }
        });
        btnMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeFrame(TIMEFRAME_MONTH);
            }
        });
        btnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeFrame(TIMEFRAME_YEAR);
            }
        });
        btnOverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverall();
            }
        });

        // Touches on the plot go to onTouch, which forwards them to the gesture detector so flings
        // can be detected.
        mySimpleXYPlot = (XYPlot) rootView.findViewById(R.id.mySimpleXYPlot);
        mySimpleXYPlot.setOnTouchListener(this);
        // Prepares the series for the restored mode before setupPlot, which reads the range and
        // reading bounds that preparation computes.
        if (currentMode == LINE_MODE) {
            prepareLinePlotData();
        } else {
            prepareBarPlotData();
        }

        setupPlot();

        selectPlotButton();
        selectTimeframeButton();

        // Set up the plot again once the layout has been measured
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setupPlot();
                // Removing the listener here makes the second setup run once, not on every later
                // layout pass.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return rootView;
    }

    /**
     * Clearing first drops the previous series, so the bar series is index 0 again when postSetup
     * reaches into the series registry.
     */
    private void redrawBarPlot() {
        mySimpleXYPlot.clear();
        prepareBarPlotData();
        setupPlot();
        selectPlotButton();
    }

    /**
     * Same sequence for line mode, which adds two series: the readings and the estimate.
     */
    private void redrawLinePlot() {
        mySimpleXYPlot.clear();
        prepareLinePlotData();
        setupPlot();
        selectPlotButton();
    }

    /**
     * Builds a stepped series in which each pair of consecutive readings becomes a horizontal
     * segment at the monthly rate between them, and neighbouring segments join through vertical
     * jumps. The gradient fill set later in postSetup turns the area under these steps into bars.
     */
    private void prepareBarPlotData() {
        currentMode = BAR_MODE;
        List<Number> domainAndRangeValues = new ArrayList<>();
        firstReadingTimestamp = Long.MAX_VALUE;
        lastReadingTimestamp = Long.MIN_VALUE;
        highestRange = 0;
        lowestRange = 0;
        // Zero marks that no earlier reading has been seen yet, so the first reading that parses
        // only sets the baseline.
        long lastTimestamp = 0;
        double lastValue = 0;
        // Walks the list from its end to its start. Each rate is this reading's value minus the
        // value of the reading visited just before it, divided by the gap between their
        // timestamps.
        for (int i = mReadings.size() - 1; i >= 0; --i) {
            ReadingModel reading = mReadings.get(i);
            try {
                long readingTimestamp = Utils.dateTimeFromString1(reading.getReadingDate()).getMillis();

                if (readingTimestamp > lastReadingTimestamp) {
                    lastReadingTimestamp = readingTimestamp;
                }
                if (readingTimestamp < firstReadingTimestamp) {
                    firstReadingTimestamp = readingTimestamp;
                }

                double value = Double.parseDouble(reading.getValue());

                // Example: two readings 100 apart whose timestamps are 61 days apart give an
                // interval of 5,270,400,000 / 2.6352E9 = 2.0 months, and a rate of 50 per month.
                if (lastTimestamp > 0) {
                    double interval = (readingTimestamp - lastTimestamp);
                    interval /= 2.6352E9;  // conversion of milliseconds to months (30.5 days)

                    // In cost mode the bar height is the reading's own estimated price, not a
                    // rate.
                    double units = rangeIsUnit
                            ? (value - lastValue) / interval
                            : reading.getEstimatedPriceValue();

                    // Four numbers make two x/y points, the start and the end of the interval,
                    // both at the same height.
                    domainAndRangeValues.add(lastTimestamp);
                    domainAndRangeValues.add(units);
                    domainAndRangeValues.add(readingTimestamp);
                    domainAndRangeValues.add(units);

                    // Only intervals that overlap the visible window can raise the ceiling, so
                    // bars outside the window do not flatten the visible ones. The value is
                    // truncated to an int.
                    if (units > highestRange && readingTimestamp >= getFirstShowTime() && lastTimestamp <= getLastShowTime()) {
                        highestRange = (int) units;
                    }
                }

                lastValue = value;
                lastTimestamp = readingTimestamp;
            } catch (Exception e) {
                Log.e(TAG, "Could not add reading to list", e);
            }
        }

        // Turn the above list into an XYSeries:
        SimpleXYSeries series = new SimpleXYSeries(
                domainAndRangeValues, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, mMeter.getPhysicalUnit());

        // Create a formatter to use for drawing a series using LineAndPointRenderer:
        final LineAndPointFormatter seriesFormat = new LineAndPointFormatter(
                Color.WHITE,                 // line color
                null,                       // point color - no points
                null,                       // fill color
                null);                      // text format

        // Change the width of the drawn line:
        Paint linePaint = seriesFormat.getLinePaint();
        // dpToPix scales the 2 dp line width by screen density.
        linePaint.setStrokeWidth(PixelUtils.dpToPix(2));
        seriesFormat.setLinePaint(linePaint);

        // Add to the plot:
        mySimpleXYPlot.addSeries(series, seriesFormat);
    }

    /**
     * Builds two series: every parsed reading as a labelled point, and a straight estimate line
     * across the visible window.
     */
    private void prepareLinePlotData() {
        currentMode = LINE_MODE;
        // Gets the whole reading list, not only the readings inside the visible window.
        double[] consumptionEstimation = CostUtil.getConsumptionEstimate(mMeter, mReadings);
        // Create the list of interleaved x/y values to plot:
        List<Number> domainAndRangeValues = new ArrayList<>();

        firstReadingTimestamp = Long.MAX_VALUE;
        lastReadingTimestamp = Long.MIN_VALUE;
        highestRange = 0;
        lowestRange = Integer.MAX_VALUE;

        // A reading whose date or value fails to parse is logged and left out, and the other
        // readings still plot.
        for (ReadingModel reading : mReadings) {
            try {
                long readingTimeStamp = Utils.dateTimeFromString1(reading.getReadingDate()).getMillis();
                double value = Double.parseDouble(reading.getValue());

                domainAndRangeValues.add(readingTimeStamp);
                domainAndRangeValues.add(value);

                if (readingTimeStamp > lastReadingTimestamp) {
                    lastReadingTimestamp = readingTimeStamp;
                }
                if (readingTimeStamp < firstReadingTimestamp) {
                    firstReadingTimestamp = readingTimeStamp;
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not add reading to list", e);
            }
        }

        // add estimation
        double firstValue = consumptionEstimation[2] + consumptionEstimation[0] * (getFirstShowTime() / 1000.0);
        // The estimate is linear in seconds: element 2 is the value at time zero and element 0 the
        // change per second, evaluated at both window edges. Example: with element 0 at 0.00001
        // and element 2 at -10000, a bound of 1,500,000,000 seconds gives -10000 + 15000 = 5000.
        double lastValue = consumptionEstimation[2] + consumptionEstimation[0] * (getLastShowTime() / 1000.0);

        List<Number> domainAndRangeEstimationValues = new ArrayList<>();
        domainAndRangeEstimationValues.add(getFirstShowTime());
        domainAndRangeEstimationValues.add(firstValue);
        domainAndRangeEstimationValues.add(getLastShowTime());
        domainAndRangeEstimationValues.add(lastValue);

        // The range follows the two end values of the estimate line, not the readings, and
        // replaces the bounds set before the reading loop.
        lowestRange = (int) firstValue;
        highestRange = (int) lastValue;

        SimpleXYSeries series = new SimpleXYSeries(
                domainAndRangeValues, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, mMeter.getPhysicalUnit());

        SimpleXYSeries estimationSeries = new SimpleXYSeries(
                domainAndRangeEstimationValues, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "estimate");

        // add data to line chart
        PointLabelFormatter textFormatter = new PointLabelFormatter(Color.BLACK);

        // A null line colour leaves the readings as unconnected points, each labelled in black.
        final LineAndPointFormatter seriesFormat = new LineAndPointFormatter(
                null,                       // line color
                getResources().getColor(R.color.lorlebexGreen), // point color
                null,                       // fill color
                textFormatter);                      // text format

        // The vertex paint is widened to 4 dp so the points show as visible dots.
        Paint vertexPaint = seriesFormat.getVertexPaint();
        vertexPaint.setStrokeWidth(PixelUtils.dpToPix(4));
        seriesFormat.setVertexPaint(vertexPaint);

        // Add to the plot:
        mySimpleXYPlot.addSeries(series, seriesFormat);

        // add estimation
        final LineAndPointFormatter estimationSeriesFormat = new LineAndPointFormatter(
                getResources().getColor(R.color.lorlebexDarkGreen),
                null,                       // point color
                null,                       // fill color
                null);                      // text format

        // The estimate is drawn as a 2 dp dark green line with no points.
        Paint linePaint = estimationSeriesFormat.getLinePaint();
        linePaint.setStrokeWidth(PixelUtils.dpToPix(2));
        estimationSeriesFormat.setLinePaint(linePaint);
        mySimpleXYPlot.addSeries(estimationSeries, estimationSeriesFormat);
    }

    /**
     * Configure the plot's appearance, value formatters and boundaries.
     */
    private void setupPlot() {
        // Used to change color of outline.
        Paint borderPaint = mySimpleXYPlot.getBorderPaint();
        borderPaint.setColor(Color.TRANSPARENT);
        mySimpleXYPlot.setBorderPaint(borderPaint);

        // Used to change padding around outline.
        mySimpleXYPlot.setPlotMargins(0, 0, 0, 0);

        // Change the text and size of the title
        Paint labelPaint = mySimpleXYPlot.getTitleWidget().getLabelPaint();
        labelPaint.setColor(Color.BLACK);
        // The title text is 16 dp, converted to pixels through the display density.
        labelPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        mySimpleXYPlot.getTitleWidget().setLabelPaint(labelPaint);
        mySimpleXYPlot.setTitle(String.format("%s", getString(rangeIsUnit ? R.string.average_consumtion : R.string.average_cost)));

        // Hide the legend
        mySimpleXYPlot.getLegendWidget().setVisible(false);

        // Set the margins
        mySimpleXYPlot.getGraphWidget().setMargins(
                PixelUtils.dpToPix(30), PixelUtils.dpToPix(22), PixelUtils.dpToPix(32), PixelUtils.dpToPix(18));

        // Set the formatter for the domain (x-axis) -> dates formatter
        mySimpleXYPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                // Domain values are epoch milliseconds and print as short local dates; the month
                // and year string only goes to the debug log.
                long timestamp = ((Number) object).longValue();
                Date date = new Date(timestamp);
                DebugLog.d(TAG, "formatting date=" + new SimpleDateFormat("MMMM yyyy", Locale.US).format(date));
                return dateFormat.format(date, buffer, field);
            }

            @Override
            public Object parseObject(String string, @NonNull ParsePosition position) {
                // Axis labels only need formatting, so parsing just returns null.
                return null;
            }
        });

        // Set the formatter for the range (y-axis) -> integer formatter
        mySimpleXYPlot.getGraphWidget().setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                // Range labels are truncated to whole numbers, so 12.9 prints as 12.
                int value = ((Number) object).intValue();
                String valueStr = String.format(Locale.US, "%d", value);
                DebugLog.d(TAG, "Formatting value=" + valueStr + " which was " + object);
                return new StringBuffer(valueStr);
            }

            @Override
            public Object parseObject(String string, @NonNull ParsePosition objectPosition) {
                return null;
            }
        });

        // shift range size upper and lower for 10%
        int rangeShift = (int) ((highestRange - lowestRange) * 0.1f);
        // Bars grow up from zero, so bar mode keeps a floor of 0, while line mode pads below and
        // clamps at 0. Example: line bounds 1000 and 1500 give a shift of 50 and a range of 950 to
        // 1550; bar bounds 0 and 200 give 0 to 220.
        int lowRange = currentMode == BAR_MODE
                ? 0
                : Math.max(0, lowestRange - rangeShift);

        // fix boundaries
        mySimpleXYPlot.setRangeBoundaries(lowRange, highestRange + rangeShift, BoundaryMode.FIXED);
        // Both axes are fixed, so the plot shows exactly the visible window instead of scaling to
        // the data, and the date buttons show the same two bounds.
        mySimpleXYPlot.setDomainBoundaries(getFirstShowTime(), getLastShowTime(), BoundaryMode.FIXED);
        btnStartDate.setText(dateFormat.format(new Date(getFirstShowTime())));
        btnEndDate.setText(dateFormat.format(new Date(getLastShowTime())));

        mySimpleXYPlot.redraw();

        // The padded rect has a usable size only after layout. On the first call it may be 0,
        // which the graph size guards skip; the global layout listener then repeats setupPlot.
        postSetup();
    }

    /**
     * Adjust the distance of domain and range values & add barPlot colors
     */
    private void postSetup() {
        // Calculate the rect area of the graph without padding (in dp)
        float density = getResources().getDisplayMetrics().density;
        // The padded rect is measured in pixels; dividing by density gives the dp values that the
        // step math below uses.
        float height = mySimpleXYPlot.getGraphWidget().getWidgetDimensions().paddedRect.height();
        float graphWidthDp = mySimpleXYPlot.getGraphWidget().getWidgetDimensions().paddedRect.width() / density;
        float graphHeightDp = height / density;

        // Set the distance of domain and range values
        if (graphWidthDp > 0) {
            // SUBDIVIDE splits the axis into this many parts, one per 75 dp of width. A 300 dp
            // wide graph gets 4 domain divisions, and a 250 dp tall one gets 5 range divisions at
            // 50 dp each.
            mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, Math.round(graphWidthDp / DOMAIN_STEP_DISTANCE));
        }
        if (graphHeightDp > 0) {
            mySimpleXYPlot.setRangeStep(XYStepMode.SUBDIVIDE, Math.round(graphHeightDp / RANGE_STEP_DISTANCE));
        }

        // Create the background-colors of the bars
        if (currentMode == BAR_MODE) {
            // bars shader (in pixels)
            float barY = height * 0.1f;
            float barHeight = height;
            Paint barFillPaint = new Paint();
            // The gradient runs vertically in pixels from 10% of the graph height down to its
            // bottom, going from full green to the transparent green, and clamps beyond those
            // ends.
            Shader shader = new LinearGradient(0, barY, 0, barHeight, getResources().getColor(R.color.lorlebexGreen),
                    getResources().getColor(R.color.lorlebexGreenTransparent), Shader.TileMode.CLAMP);

            barFillPaint.setShader(shader);
            // Index 0 is the bar series because redrawBarPlot cleared the plot before adding it;
            // its fill paint paints the area under the steps.
            SeriesAndFormatter seriesAndFormatter = mySimpleXYPlot.getSeriesRegistry().get(0);
            ((LineAndPointFormatter) seriesAndFormatter.getFormatter()).setFillPaint(barFillPaint);
        }
    }

    /**
     * Opens on the current start date and cannot pick a day after the current end.
     */
    public void showStartPickerDialog() {
        Calendar calendar = getCalendar(getFirstShowTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setTag(DATE_PICKER_START_TAG);
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setMaxDate(getLastShowTime());
        datePickerDialog.show();
    }

    /**
     * Mirror of the start picker: it opens on the end date and cannot pick a day before the
     * current start.
     */
    public void showEndPickerDialog() {
        Calendar calendar = getCalendar(getLastShowTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setTag(DATE_PICKER_END_TAG);
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setMinDate(getFirstShowTime());
        datePickerDialog.show();
    }

    @NonNull
    private Calendar getCalendar(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        // The pickers are seeded with the local calendar date of the bound, the one the buttons
        // show and onDateSet reads back.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Zero means no explicit bound, so the window starts at the first reading.
     */
    private long getFirstShowTime() {
        return startShowTimestamp == 0 ? firstReadingTimestamp : startShowTimestamp;
    }

    /**
     * Likewise, an unset end falls back to the last reading.
     */
    private long getLastShowTime() {
        return endShowTimestamp == 0 ? lastReadingTimestamp : endShowTimestamp;
    }

    /**
     * The window is anchored on the current time, not on the readings: it ends now and starts one
     * calendar month or one calendar year earlier.
     */
    private void showTimeFrame(int timePeriod) {
        int timeType = timePeriod == TIMEFRAME_YEAR
                ? Calendar.YEAR
                : Calendar.MONTH;

        Calendar calendar = Calendar.getInstance();
        endShowTimestamp = calendar.getTimeInMillis();
        calendar.add(timeType, -1);
        startShowTimestamp = calendar.getTimeInMillis();

        // lastTimeFrame records the period used by later flings, and selectedTimeFrame marks the
        // button.
        lastTimeFrame = timePeriod;
        selectedTimeFrame = timePeriod;
        selectTimeframeButton();

        redrawPlot();
    }

    /**
     * Pins the window to the reading bounds from the last prepare call, turning them into explicit
     * values that flings can shift.
     */
    private void showOverall() {
        startShowTimestamp = firstReadingTimestamp;
        endShowTimestamp = lastReadingTimestamp;
        // After the overall view, flings step by months.
        lastTimeFrame = TIMEFRAME_MONTH;
        selectedTimeFrame = TIMEFRAME_OVERALL;
        selectTimeframeButton();
        redrawPlot();
    }

    private void selectPlotButton() {
    }

    /**
     * One button is selected for month, year or overall, and none for a custom window.
     */
    private void selectTimeframeButton() {
        btnMonth.setSelected(selectedTimeFrame == TIMEFRAME_MONTH);
        btnYear.setSelected(selectedTimeFrame == TIMEFRAME_YEAR);
        btnOverall.setSelected(selectedTimeFrame == TIMEFRAME_OVERALL);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Starts from now and replaces only the date, so the bound keeps the current time of day
        // in the default time zone, the zone getCalendar used to seed the picker.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // The tag set when the picker was opened decides which bound is written.
        if (datePicker.getTag().toString().equals(DATE_PICKER_START_TAG)) {
            startShowTimestamp = calendar.getTimeInMillis();
        } else if (datePicker.getTag().toString().equals(DATE_PICKER_END_TAG)) {
            endShowTimestamp = calendar.getTimeInMillis();
        }

        // A picked date makes the window custom, which clears all three buttons; lastTimeFrame is
        // kept, so flings still step by the earlier period.
        selectedTimeFrame = TIMEFRAME_CUSTOM;
        selectTimeframeButton();

        redrawPlot();
    }

    /**
     * Rebuilds the whole plot in the current mode; callers change the window or the unit before
     * calling it.
     */
    private void redrawPlot() {
        if (currentMode == BAR_MODE) {
            redrawBarPlot();
        } else if (currentMode == LINE_MODE) {
            redrawLinePlot();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.kwh_eur, menu);

        // The unit item is titled with the meter's unit, and only the item that matches
        // rangeIsUnit is shown.
        menu.findItem(R.id.action_kwh).setTitle(PhysicalUnitConverter.displayStringForPhysicalUnit(mMeter.getPhysicalUnit()));

        menu.findItem(R.id.action_eur).setVisible(!rangeIsUnit);
        menu.findItem(R.id.action_kwh).setVisible(rangeIsUnit);

        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without a positive cost factor neither item toggles, and the selection goes to the
        // superclass.
        if (mMeter.getCostFactor() > 0.0f) {
            switch (item.getItemId()) {
                // The visible item names the mode now shown; tapping it switches to the other mode
                // and swaps which item is visible.
                case R.id.action_eur:
                    menu.findItem(R.id.action_kwh).setVisible(true);
                    menu.findItem(R.id.action_eur).setVisible(false);
                    rangeIsUnit = true;
                    redrawPlot();
                    return true;
                case R.id.action_kwh:
                    menu.findItem(R.id.action_eur).setVisible(true);
                    menu.findItem(R.id.action_kwh).setVisible(false);
                    rangeIsUnit = false;
                    redrawPlot();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts as horizontal when the x speed times 1.5 is at least the y speed.
        // Example: vx = -1000 and vy = 1200 give 1500 >= 1200, a forward move, because a leftward
        // swipe has a negative vx.
        if (Math.abs(velocityX) * 1.5f >= Math.abs(velocityY)) {
            flingTime(velocityX < 0);
        }
        // Returning true reports every fling as handled, vertical ones included.
        return true;
    }

    /**
     * Shifts the window forward or back by one month or one year, chosen by lastTimeFrame, and
     * keeps the window's length.
     */
    private void flingTime(boolean forward) {
        int direction = forward ? 1 : -1;
        int rangeCalendarMode = lastTimeFrame == TIMEFRAME_YEAR ? Calendar.YEAR : Calendar.MONTH;

        long currentTimestampStart;
        long currentTimestampEnd;

        // Turns any unset bound into a concrete value first, because the animation steps add
        // offsets to these fields directly; shifting a zero would start from the epoch.
        endShowTimestamp = getLastShowTime();
        startShowTimestamp = getFirstShowTime();
        Calendar futureDate = Calendar.getInstance();
        // Both branches measure one period from the current end, forward from the end or back to
        // it, so shiftTime is positive and the sign comes from direction.
        if (forward) {
            futureDate.setTimeInMillis(getLastShowTime());
            currentTimestampStart = futureDate.getTimeInMillis();
            futureDate.add(rangeCalendarMode, direction);
            currentTimestampEnd = futureDate.getTimeInMillis();
        } else {
            futureDate.setTimeInMillis(getLastShowTime());
            currentTimestampEnd = futureDate.getTimeInMillis();
            futureDate.add(rangeCalendarMode, direction);
            currentTimestampStart = futureDate.getTimeInMillis();
        }

        // Example: a forward month that spans 31 days gives 2,678,400,000 ms, moved in steps of
        // 178,560,000 ms.
        final long shiftTime = (currentTimestampEnd - currentTimestampStart);

        // Animate the shift in 15 steps at about 30 frames per second
        Handler handler = new Handler();
        // Step i runs at i * 33 ms, since 1000 / 30 is the integer 33, so the last step lands at
        // 495 ms; each step rebuilds the whole plot.
        int nSteps = 15;
        for (int i = 1; i <= nSteps; i++) {
            final int finalD = direction;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A step left over after the plot was closed has nothing to draw on.
                    if (!isAdded()) {
                        return;
                    }
                    // Integer division drops up to 14 ms of the shift in total. Both bounds move
                    // by the same offset, so the window length stays the same.
                    long offset = shiftTime / 15;

                    endShowTimestamp = endShowTimestamp + (finalD * offset);
                    startShowTimestamp = startShowTimestamp + (finalD * offset);

                    // A shifted window matches no preset, so the buttons clear; lastTimeFrame
                    // stays, so the next fling uses the same period.
                    selectedTimeFrame = TIMEFRAME_CUSTOM;
                    selectTimeframeButton();

                    redrawPlot();
                }
            }, i * (1000 / 30));
        }
    }

    /**
     * Of the gesture callbacks, only onFling acts on the plot.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Scrolls are reported as consumed but move nothing; only flings shift the window.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * Returning true consumes each touch, so the plot keeps receiving the rest of each gesture and
     * the detector sees it whole.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mDetector.onTouchEvent(motionEvent);
        return true;
    }
}
