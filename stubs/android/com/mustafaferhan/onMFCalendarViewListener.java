// Stand-in for the MFCalendarView library's listener (com.mustafaferhan): the library is not
// served by any registry these machines reach. Told of a month change and of a tapped day.
package com.mustafaferhan;

public interface onMFCalendarViewListener {

	/** month is 1 (January) to 12, year the full year, monthStr the month's name. */
	void onDisplayedMonthChanged(int month, int year, String monthStr);

	/** date is the tapped day as "yyyy-MM-dd". */
	void onDateChanged(String date);
}
