/*
 * Shows, in a dialog, a 5×5 grid of week numbers 1 to 25 as tappable cells, with one cell
 * highlighted as chosen. In switch mode, a tap writes "第 N 周" into the given label. In
 * current-week mode, a tap stores the number as "firstweek" in the default `SharedPreferences`,
 * together with this week's Monday at midnight as "firstweek_timestamp". The static `currentWeek`
 * later turns those two values into today's week number. `fillWeekGrid` or `showWeekPicker` must
 * be called to build the grid and set it as content.
 */
package com.fendabex.GlutCT.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendabex.GlutCT.MainActivity;
import com.fendabex.GlutCT.R;
import com.fendabex.GlutCT.config.Constants;

import java.util.Calendar;

public class WeekChooserDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private GridLayout weekGrid;
    /**
     * The one-argument constructor sets this to true. Within `showWeekPicker`, its parameter of
     * the same name decides the mode instead.
     */
    private boolean currentWeekMode = false;
    private View view;
    private TextView weekLabel;
    /**
     * Each cell's height and width are in pixels, and they become 80 when `Constants.screenWidth`
     * is below 1080.
     */
    private int cellSize = 120;

    /**
     * This constructor leaves `weekLabel` null. `fillWeekGrid` and `showWeekPicker(false)` read
     * the label, so they need the two-argument constructor.
     */
    public WeekChooserDialog(Context context) {
        super(context);
        this.context = context;
        this.currentWeekMode = true;
        if (Constants.screenWidth < 1080) {
            cellSize = 80;
        }
    }

    public WeekChooserDialog(Context context, TextView week) {
        super(context);
        this.context = context;
        this.weekLabel = week;
        if (Constants.screenWidth < 1080) {
            cellSize = 80;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflated view is kept in fields but not set as content here; both grid builders
        // inflate their own copy.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_week, null);
        weekGrid = view.findViewById(R.id.GL);
    }

    public void fillWeekGrid() {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_week, null);
        weekGrid = view.findViewById(R.id.GL);
        weekGrid.setColumnCount(5);
        weekGrid.setRowCount(5);

        // Example: "第 5 周   " loses 第, 周 and spaces, leaving "5". Text without 周 gives 0, which
        // matches no cell, so nothing is highlighted. Any other character left over makes
        // `parseInt` throw.
        int weekStart = (weekLabel.getText().toString().contains("周") ? Integer.parseInt(weekLabel.getText().toString().replaceAll("[第周 ]", "")) : 0);
        // Cells are numbered row by row: row i, column j gets 5·i + j + 1, e.g. row 2, column 3 is
        // 14.
        int index = 1;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.columnSpec = GridLayout.spec(j);
                param.rowSpec = GridLayout.spec(i);
                TextView tv = new TextView(context);
                tv.setText("" + index);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                // A final copy of `index` is captured by the listener, since `index` keeps
                // changing.
                final int week = index;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label is written in the same "第 N 周" form that the parsing above
                        // reads back.
                        weekLabel.setText("第 " + week + " 周   ");
                        Toast.makeText(context, weekLabel.getText(), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
                tv.setHeight(cellSize);
                tv.setWidth(cellSize);
                if (index == weekStart) {
                    tv.setBackgroundResource(R.drawable.weekchooser_box_chosen);
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setBackgroundResource(R.drawable.weekchooser_box);
                }
                tv.setLayoutParams(param);
                weekGrid.addView(tv);
                ++index;
            }
        }
        setContentView(view);
    }

    public void showWeekPicker(final boolean currentWeekMode) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.getAppContext());
        final SharedPreferences.Editor editor = sp.edit();

        view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_week, null);
        weekGrid = view.findViewById(R.id.GL);
        TextView title = view.findViewById(R.id.week_choose_title);
        weekGrid.setColumnCount(5);
        weekGrid.setRowCount(5);
        // Outside switch mode this parses the stored "firstweek" value, defaulting to "0", and
        // current-week mode then overwrites it below. The parse still runs first, so that stored
        // value must be numeric.
        int chosenWeek = Integer.parseInt((!currentWeekMode && weekLabel.getText().toString().contains("周")) ? weekLabel.getText().toString().replaceAll("[第周 ]", "") : sp.getString("firstweek", "0"));
        if (!currentWeekMode) {
            title.setText("请选择要切换的周");
        } else {
            chosenWeek = currentWeek(sp);
            title.setText("请选择当前周");
        }
        int index = 1;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.columnSpec = GridLayout.spec(j);
                param.rowSpec = GridLayout.spec(i);
                TextView tv = new TextView(context);
                tv.setText("" + index);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                final int week = index;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!currentWeekMode) {
                            weekLabel.setText("第 " + week + " 周   ");
                            Toast.makeText(context, weekLabel.getText(), Toast.LENGTH_SHORT).show();
                        }
                        if (currentWeekMode) {
                            // Rolls today back to Monday 00:00:00.000 of the current week in the
                            // default time zone. This is the anchor that `currentWeek` counts
                            // from.
                            Calendar day = Calendar.getInstance();
                            day.setFirstDayOfWeek(Calendar.MONDAY);
                            day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            day.set(Calendar.HOUR_OF_DAY, 0);
                            day.set(Calendar.MINUTE, 0);
                            day.set(Calendar.SECOND, 0);
                            day.set(Calendar.MILLISECOND, 0);
                            Log.d("ContentValues", "onClick: " + day.getTimeInMillis() / 1000);
                            // Stored in whole seconds. Example: picking 3 on a Wednesday stores
                            // that week's Monday at midnight and "3".
                            editor.putString("firstweek_timestamp", String.valueOf(day.getTimeInMillis() / 1000));
                            editor.putString("firstweek", String.valueOf(week));
                            // `apply` saves the values without waiting for the write.
                            editor.apply();
                        }
                        // Both modes close the dialog after a tap.
                        dismiss();
                    }
                });
                tv.setHeight(cellSize);
                tv.setWidth(cellSize);
                if (index == chosenWeek) {
                    tv.setBackgroundResource(R.drawable.weekchooser_box_chosen);
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setBackgroundResource(R.drawable.weekchooser_box);
                }
                tv.setLayoutParams(param);
                weekGrid.addView(tv);
                ++index;
            }
        }
        setContentView(view);
    }

    /**
     * The current week, counted from the stored week number and the Monday it was picked on.
     */
    public static int currentWeek(SharedPreferences sp) {
        // This is the same Monday-midnight computation used when the anchor was stored. The
        // interval is therefore counted between week starts, whatever the day today.
        Calendar day = Calendar.getInstance();
        day.setFirstDayOfWeek(Calendar.MONDAY);
        day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // With nothing stored, the anchor defaults to second 1 of the epoch and the week number to
        // 1.
        long interval = day.getTimeInMillis() / 1000 - Long.parseLong(sp.getString("firstweek_timestamp", "1"));
        // whole-number division down to hours, only the last step is fractional
        int weeks = (int) (Math.ceil(interval / 7 / 60 / 60 / 24.0));
        // Example: an anchor 14 days back gives 1209600 s, then 172800, 2880, 48, and 48 / 24.0 =
        // 2.0. The ceiling is 2, so a stored week of 3 gives 5.
        return weeks + Integer.parseInt(sp.getString("firstweek", "1"));
    }

    /**
     * Left empty: each grid cell gets its own listener instead.
     */
    @Override
    public void onClick(View view) {
    }
}
