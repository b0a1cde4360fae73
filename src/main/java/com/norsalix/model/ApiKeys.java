package com.norsalix.model;

/**
 * Actions and parameter keys of the portal's protocol.
 */
public class ApiKeys {

    // login action, e-mail, verification action, register action, name, password
    public static final String[] AUTH_KEYS = {"login", "email", "verify", "register", "name", "password"};
    // device id, e-mail, mobile
    public static final String[] USER_KEYS = {"device_id", "email", "mobile"};
    // verification code, verification type
    public static final String[] VERIFY_KEYS = {"code", "type"};
    public static final String[] forgotPassKeys = {"device_id", "email", "mobile"};
    public static final String[] redeemKeys = {"voucher", "pin"};
    // number, amount, type, provider, route
    public static final String[] requestKeys = {"number", "amount", "type", "provider", "route"};
    // action, view key, view value, offset
    public static final String[] HISTORY = {"history", "view", "all", "start"};
    public static final String[] SEARCH = {"search"};
    public static final String[] paramKeys = {"view", "all", "search", "start"};
    public static final String[] PAGING_FIELDS = {"view", "all", "search", "start"};
    // view key, new ticket action, subject, message, view value
    public static final String[] SUPPORT_FIELDS = {"view", "support_new", "subject", "message", "all"};

    public static String domainAction() {
        return "domain";
    }

    public static String servicesAction() {
        return "services";
    }

    public static String forgotPassAction() {
        return "forgot_password";
    }

    public static String redeemAction() {
        return "redeem";
    }

    public static String paymentHistoryAction() {
        return "payments";
    }

    public static String getReportAction() {
        return "report";
    }

    public static String supportListAction() {
        return "support";
    }

    public static String getPinKey() {
        return "pin";
    }
}
