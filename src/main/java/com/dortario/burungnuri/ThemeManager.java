package com.dortario.burungnuri;

/**
 * App-wide theme holder, one instance created at startup.
 */
public class ThemeManager {

    static class SingletonHolder {
        static final ThemeManager INSTANCE = new ThemeManager();
    }

    private ThemeManager() {
    }
}
