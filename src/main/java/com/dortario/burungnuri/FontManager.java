package com.dortario.burungnuri;

/**
 * App-wide font holder, one instance created at startup.
 */
public class FontManager {

    static class SingletonHolder {
        static final FontManager INSTANCE = new FontManager();
    }

    private FontManager() {
    }
}
