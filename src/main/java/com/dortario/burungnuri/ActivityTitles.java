package com.dortario.burungnuri;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of entry index of activity_000_classes, from activity_000_titles; the app name
     * for -1 or any index out of range.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
