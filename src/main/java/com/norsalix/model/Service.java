package com.norsalix.model;

import java.io.Serializable;

/**
 * Describes one service with its limits for numbers and amounts and its display colour; every
 * field starts at null or zero. It implements Serializable, so a whole instance can be put into an
 * Intent extra, which the dashboard test reads back under SERV.
 */
public class Service implements Serializable {

    private String name;
    private String code;
    private String type;
    private int confirmMode;
    private int numberMinLength;
    private int numberMaxLength;
    /**
     * Amount bounds as plain doubles, both 0 until set; the setters do not compare them.
     */
    private double minAmount;
    private double maxAmount;
    /**
     * A colour int of the kind ContactDatabase.saveService stores; 0 when never set, the same
     * value ContactDatabase.getColor returns for an unknown code.
     */
    private int color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getConfirmMode() {
        return confirmMode;
    }

    public void setConfirmMode(int confirmMode) {
        this.confirmMode = confirmMode;
    }

    public int getNumberMinLength() {
        return numberMinLength;
    }

    public void setNumberMinLength(int numberMinLength) {
        this.numberMinLength = numberMinLength;
    }

    public int getNumberMaxLength() {
        return numberMaxLength;
    }

    public void setNumberMaxLength(int numberMaxLength) {
        this.numberMaxLength = numberMaxLength;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
