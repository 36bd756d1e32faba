package com.baidu.location.indoor;

/**
 * Stand-in for the Baidu location SDK's indoor scanner, which no registry here serves. e() is the
 * indoor spid of the last scan; no scanner runs here, so there is none.
 */
public class f {

    private static final f instance = new f();

    public static f a() {
        return instance;
    }

    public String e() {
        return null;
    }
}
