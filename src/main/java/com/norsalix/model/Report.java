package com.norsalix.model;

/**
 * Holds one report row the way ReportLoader fills it: title and total as text from getString, and
 * count as an int from getInt, which also accepts a numeric string such as "3".
 */
public class Report {

    private String title;
    private int count;
    private String total;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
