/*
 * Prints console arguments passed from the page as JavaScript arrays to standard output. The
 * length is read first, then each indexed element, and the elements are joined with no separator:
 * log("a", 1) prints "a1". If the first element is a string containing "%", the array's own
 * toString is printed instead and nothing is substituted. printLog drops messages starting with
 * "fullPage:", and assertLog prints an "Assert:" line first.
 */
package com.MireTra;

import netscape.javascript.JSObject;

public class JConsole {
    public void printLog(Object argArray) {
        int arrLength = (int) ((JSObject) argArray).getMember("length");
        String msg = "";
        for (int iIndex = 0; iIndex < arrLength; iIndex++) {
            Object arg = ((JSObject) argArray).getMember(String.valueOf(iIndex));
            if (iIndex == 0 && arg instanceof String && arg.toString().indexOf("%") >= 0) {
                System.out.println(argArray.toString());
                return;
            }
            msg += String.valueOf(arg);
        }
        if (msg.startsWith("fullPage:")) {
            return;
        }
        System.out.println(msg);
    }

    public void assertLog(Object argArray) {
        int arrLength = (int) ((JSObject) argArray).getMember("length");
        String msg = "";
        System.out.println("Assert:");
        for (int iIndex = 0; iIndex < arrLength; iIndex++) {
            Object arg = ((JSObject) argArray).getMember(String.valueOf(iIndex));
            if (iIndex == 0 && arg instanceof String && arg.toString().indexOf("%") >= 0) {
                System.out.println(argArray.toString());
                return;
            }
            msg += String.valueOf(arg);
        }
        System.out.println(msg);
    }
}
