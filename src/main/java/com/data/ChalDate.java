/*
 * Plain holder pairing a day-of-week index with its date text; nothing here checks that weekId is
 * in 0..6 or that the date has that form.
 */
package com.data;

/** A day of the week row: weekId 0 (Sunday) to 6 (Saturday) and the date as "yyyy.MM.dd". */
public class ChalDate {
    private int weekId;
    private String date;

    public int getWeekId() {
        return weekId;
    }

    public void setWeekId(int weekId) {
        this.weekId = weekId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
