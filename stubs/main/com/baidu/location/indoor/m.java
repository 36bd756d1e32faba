package com.baidu.location.indoor;

/**
 * Stand-in for the Baidu location SDK's indoor signal scanner, which no registry here serves: the
 * floor name (b) and the signal count (a) of the last scan of a kind. No scanner runs here, so
 * there is no floor and no signal.
 */
public class m {

    public static String b(int kind) {
        return null;
    }

    public static int a(int kind) {
        return 0;
    }
}
