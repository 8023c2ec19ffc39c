/*
 * Setters only store state and call refresh(), and refresh() does nothing until onCreateView has
 * built the header and the empty day grid, so the dialog can be configured before it is shown.
 * Every redraw works from shownMonth, which setSelectedDate moves to the selected day's month and
 * the arrows step by one within the range. onDestroyView nulls dayGrid, so setters called after
 * the views are gone change the stored state without drawing. A day tap passes that day's noon
 * time to the listener and does not dismiss the dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month calendar in a dialog: one month at a time within the range set by setDateRange, with
 * arrows to the month before and after. Days that have data (setMarkedDates) stand out, the
 * selected day is highlighted, and tapping a day tells the OnDateChosenListener; the listener
 * decides whether to dismiss. Each day cell carries its date as "yyyy-MM-dd" in its tag.
 */
public class DateChooseDialog extends DialogFragment {

    /**
     * timeMillis is 12:00:00.000 local time on the tapped day, because refresh builds each day
     * from a calendar set to noon.
     */
    public interface OnDateChosenListener {
        void onDateChosen(DateChooseDialog dialog, long timeMillis);
    }

    /**
     * The same pattern formats the selected day and every cell, so selection and marks are matched
     * by plain string equality; Locale.US keeps the digits ASCII to match "yyyy-MM-dd" texts.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Range ends as setDateRange stores them, with 1-based months; all four stay 0 until it is
     * called, and the arrows compare shownMonth against them.
     */
    private int startYear;
    private int startMonth;
    private int endYear;
    private int endMonth;
    /**
     * The month shown, as year * 12 + zero-based month.
     */
    private int shownMonth;
    /**
     * Defaults to now, but only setSelectedDate also moves shownMonth to this date's month.
     */
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * Looked up with contains for each cell, so a day is marked only when its exact "yyyy-MM-dd"
     * text is in the list.
     */
    private List<String> markedDates = new ArrayList<>();
    private OnDateChosenListener onDateChosenListener;
    private DialogInterface.OnDismissListener onDismissListener;

    private TextView monthText;
    private TextView prevText;
    private TextView nextText;
    private LinearLayout dayGrid;

    public static DateChooseDialog newInstance() {
        return new DateChooseDialog();
    }

    /**
     * Months are 1 to 12; both ends are included.
     */
    public void setDateRange(int startYear, int startMonth, int endYear, int endMonth) {
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.endYear = endYear;
        this.endMonth = endMonth;
    }

    /**
     * The highlighted day; the calendar opens on its month.
     */
    public void setSelectedDate(Calendar calendar) {
        // A clone, so later changes to the caller's Calendar do not move the highlight.
        selectedDate = (Calendar) calendar.clone();
        // For example, March 2024 has MONTH 2, so shownMonth = 2024 * 12 + 2 = 24290.
        shownMonth = selectedDate.get(Calendar.YEAR) * 12 + selectedDate.get(Calendar.MONTH);
        refresh();
    }

    /**
     * Days with data, as "yyyy-MM-dd" texts; null means none.
     */
    public void setMarkedDates(List list) {
        // A new list each call, so earlier marks are dropped; String.valueOf turns each element
        // into text, and a null element becomes "null".
        markedDates = new ArrayList<>();
        if (list != null) {
            for (Object date : list) {
                markedDates.add(String.valueOf(date));
            }
        }
        refresh();
    }

    /**
     * The list itself, not a copy, so changes made through it show up at the next redraw.
     */
    public List<String> getMarkedDates() {
        return markedDates;
    }

    public void setOnDateChosenListener(OnDateChosenListener listener) {
        onDateChosenListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The dialog fragment handles its own dismissal first, then the caller's listener runs.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole layout is built in code: padding around a header row and a vertical grid of
        // week rows.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelOffset(R.dimen.space_small);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevText = cell("<");
        monthText = cell("");
        nextText = cell(">");
        // Weights 1:5:1 give the month title five times the width of each arrow.
        header.addView(prevText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
        header.addView(nextText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        prevText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startYear * 12 + startMonth - 1 turns the 1-based start into a shownMonth index;
                // with a range starting 2023/1 the limit is 24276, and the arrow stops there.
                if (shownMonth > startYear * 12 + startMonth - 1) {
                    shownMonth--;
                    refresh();
                }
            }
        });
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same conversion for the end; a range ending 2024/12 stops at 24299.
                if (shownMonth < endYear * 12 + endMonth - 1) {
                    shownMonth++;
                    refresh();
                }
            }
        });
        root.addView(header);

        dayGrid = new LinearLayout(getActivity());
        dayGrid.setOrientation(LinearLayout.VERTICAL);
        root.addView(dayGrid);
        // First draw, now that monthText, the arrows and dayGrid exist.
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets refresh() see that the views are gone and return early.
        dayGrid = null;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelOffset(R.dimen.space_small);
        view.setPadding(0, padding, 0, padding);
        view.setText(text);
        return view;
    }

    /**
     * Redraws the shown month; weeks start on Monday.
     */
    private void refresh() {
        if (dayGrid == null) {
            return;
        }
        // Decodes shownMonth: 24290 / 12 = 2024 and 24290 % 12 = 2, shown below as month 3.
        int year = shownMonth / 12;
        int month = shownMonth % 12;
        monthText.setText(getString(R.string.date_choose_month_format, year, month + 1));
        // The enabled states use the same bounds as the arrow clicks.
        prevText.setEnabled(shownMonth > startYear * 12 + startMonth - 1);
        nextText.setEnabled(shownMonth < endYear * 12 + endMonth - 1);

        dayGrid.removeAllViews();
        Calendar day = Calendar.getInstance();
        // clear() also zeroes the milliseconds, so each day's time below is exactly noon.
        day.clear();
        day.set(year, month, 1, 12, 0, 0);
        // Blank cells before day 1 for a Monday-first week: DAY_OF_WEEK runs from Sunday=1 to
        // Saturday=7, so Monday gives (2+5)%7 = 0, Wednesday gives 2, and Sunday gives 6.
        int lead = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Days in the shown month, for example 29 for February 2024.
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        String selected = dayFormat.format(selectedDate.getTime());
        LinearLayout row = null;
        // Cell 0 always opens a row because 0 % 7 == 0, so row is set before the first addView; a
        // new row starts every seven cells.
        for (int i = 0; i < lead + days; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                dayGrid.addView(row);
            }
            TextView view = cell("");
            if (i >= lead) {
                // The same calendar is moved to each day in turn; with lead 2, cell 2 becomes day
                // 1.
                day.set(Calendar.DAY_OF_MONTH, i - lead + 1);
                // Copied into a final local so each click listener keeps its own day's time.
                final long timeMillis = day.getTimeInMillis();
                String date = dayFormat.format(day.getTime());
                view.setText(String.valueOf(i - lead + 1));
                view.setTag(date);
                // Selected and activated states let state-based drawables show the highlight and
                // the marks; the text colour and background below also mark them directly.
                view.setSelected(date.equals(selected));
                view.setActivated(markedDates.contains(date));
                view.setTextColor(getResources().getColor(markedDates.contains(date) ? R.color.date_choose_marked : R.color.date_choose_plain));
                if (date.equals(selected)) {
                    view.setBackgroundResource(R.drawable.date_choose_selected);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDateChosenListener != null) {
                            onDateChosenListener.onDateChosen(DateChooseDialog.this, timeMillis);
                        }
                    }
                });
            }
            // Each cell takes weight 1, so the seven cells of a week share the width equally.
            row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Empty cells keep the last week's days under their weekday names.
        for (int i = (lead + days) % 7; i > 0 && i < 7; i++) {
            // For example, lead 2 plus 29 days makes 31 cells; 31 % 7 = 3, so cells 3 to 6 are
            // added to fill the last row, and nothing is added when the count is a multiple of 7.
            row.addView(cell(""), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
