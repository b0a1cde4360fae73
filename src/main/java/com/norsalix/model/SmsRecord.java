package com.norsalix.model;

/**
 * Carries one row of ContactDatabase's numbers table. ContactDatabase.values copies each field to
 * the column of the same meaning, and number is the unique key that updateRecord matches on.
 */
public class SmsRecord {

    private String number;
    /**
     * Stored in a REAL column.
     */
    private double amount;
    private String type;
    private String serviceCode;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}
