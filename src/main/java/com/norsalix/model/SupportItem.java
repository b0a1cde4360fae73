package com.norsalix.model;

import java.io.Serializable;

/**
 * Holds one support ticket as five strings, each null until set; it implements Serializable, so an
 * instance can travel in an Intent extra.
 */
public class SupportItem implements Serializable {

    /**
     * Kept as text, not a number, so it is stored and compared exactly as given.
     */
    private String id;
    private String title;
    private String message;
    private String status;
    private String showDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
}
