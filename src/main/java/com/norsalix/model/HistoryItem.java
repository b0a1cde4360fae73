package com.norsalix.model;

/**
 * Holds one history entry as seven strings, each null until set; the setters store values without
 * any check.
 */
public class HistoryItem {

    private String service;
    /**
     * Kept as a string, so leading zeros and a plus sign survive unchanged.
     */
    private String number;
    private String line1;
    private String line2;
    /**
     * Free text as received; nothing here limits it to a fixed set of values or parses it.
     */
    private String status;
    /**
     * Stored as display text; no date parsing or formatting happens here.
     */
    private String showDate;
    private String provider;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
