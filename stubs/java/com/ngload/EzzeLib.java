// Stand-in for the outside ngload library, which no registry serves.
package com.ngload;

/**
 * The names of the portal's protocol: every request is one form field (getDefaultAction) posted
 * to the controller path, holding the encoded action, token and parameters.
 */
public class EzzeLib {

    public static String getController() {
        return "api";
    }

    public static String getAction() {
        return "action";
    }

    public static String getParameter() {
        return "params";
    }

    public static String getMethod() {
        return "POST";
    }

    public static String getDefaultAction() {
        return "data";
    }

    public static String getToken() {
        return "token";
    }
}
