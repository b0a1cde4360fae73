package com.norsalix.model;

/**
 * Holds one payment entry as four strings, each null until set; amount stays text, so no numeric
 * parsing or rounding happens here.
 */
public class Payment {

    private String title;
    private String note;
    private String amount;
    /**
     * Display text, not a parsed date.
     */
    private String showDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }
}
