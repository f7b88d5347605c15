// Stand-in for the MFCalendarView library's month view (com.mustafaferhan): the library is not
// served by any registry these machines reach. A small working month calendar: a header with the
// month's name and previous/next buttons, a row of weekday names and a grid of day cells. Days
// given to setEvents are marked with a dot under the number, the selected day is highlighted. It opens on the
// current month with today selected.
package com.mustafaferhan;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keys every day as a zero-padded yyyy-MM-dd string built in Locale.US, and setEvents, the
 * selection and onDateChanged all use that form; render lays the shown month into a fixed 6-by-7
 * grid, shifted by the locale's first weekday, and blanks and untags the cells outside the month
 * so that clicks on them are ignored.
 */
public class MFCalendarView extends LinearLayout {

	private static final int WEEKS = 6;
	private static final int SELECTED_COLOR = Color.rgb(0x1e, 0x6f, 0xd9);

	private final Calendar displayed = Calendar.getInstance();
	private final TextView title;
	private final TextView[] cells = new TextView[WEEKS * 7];
	private final Set<String> events = new HashSet<String>();
	private String selected;
	private onMFCalendarViewListener listener;

	public MFCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		selected = dayKey(displayed);
		displayed.set(Calendar.DAY_OF_MONTH, 1);

		LinearLayout header = new LinearLayout(context);
		Button previous = new Button(context);
		previous.setText("<");
		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(-1);
			}
		});
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(1);
			}
		});
		header.addView(previous);
		header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		header.addView(next);
		addView(header);

		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		LinearLayout weekdayRow = new LinearLayout(context);
		for (int i = 0; i < 7; i++) {
			int day = (displayed.getFirstDayOfWeek() - 1 + i) % 7 + 1;
			weekdayRow.addView(cell(context, weekdays[day]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekdayRow);

		OnClickListener dayClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() == null) {
					return;
				}
				selected = (String) v.getTag();
				render();
				if (listener != null) {
					listener.onDateChanged(selected);
				}
			}
		};
		for (int week = 0; week < WEEKS; week++) {
			LinearLayout row = new LinearLayout(context);
			for (int i = 0; i < 7; i++) {
				TextView cell = cell(context, "");
				cell.setOnClickListener(dayClick);
				cells[week * 7 + i] = cell;
				row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(row);
		}
		render();
	}

	public void setOnCalendarViewListener(onMFCalendarViewListener listener) {
		this.listener = listener;
	}

	/** Marks exactly the given days ("yyyy-MM-dd"). */
	public void setEvents(ArrayList<String> dates) {
		events.clear();
		events.addAll(dates);
		render();
	}

	private static TextView cell(Context context, String text) {
		TextView cell = new TextView(context);
		cell.setText(text);
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 8, 0, 8);
		return cell;
	}

	private static String dayKey(Calendar day) {
		return String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
	}

	private String monthName() {
		return new DateFormatSymbols().getMonths()[displayed.get(Calendar.MONTH)];
	}

	private void showMonth(int step) {
		displayed.add(Calendar.MONTH, step);
		render();
		if (listener != null) {
			listener.onDisplayedMonthChanged(displayed.get(Calendar.MONTH) + 1,
					displayed.get(Calendar.YEAR), monthName());
		}
	}

	private void render() {
		title.setText(monthName() + " " + displayed.get(Calendar.YEAR));
		int offset = (displayed.get(Calendar.DAY_OF_WEEK) - displayed.getFirstDayOfWeek() + 7) % 7;
		int days = displayed.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar day = (Calendar) displayed.clone();
		for (int i = 0; i < cells.length; i++) {
			TextView cell = cells[i];
			int dayOfMonth = i - offset + 1;
			if (dayOfMonth < 1 || dayOfMonth > days) {
				cell.setText("\n ");
				cell.setTag(null);
				cell.setBackgroundColor(Color.TRANSPARENT);
				continue;
			}
			day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			String key = dayKey(day);
			boolean isSelected = key.equals(selected);
			cell.setTag(key);
			cell.setText(dayOfMonth + (events.contains(key) ? "\n\u2022" : "\n "));
			cell.setBackgroundColor(isSelected ? SELECTED_COLOR : Color.TRANSPARENT);
			cell.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
		}
	}
}
