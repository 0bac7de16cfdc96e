package com.dortario.burungnuri;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build targets Google Play: links are market:// sublinks such as
 * "details?id=x", with the play.google.com web page as fallback.
 */
final class MarketLinks {

    private MarketLinks() {
    }

    static boolean isAmazon() {
        return false;
    }

    /** "details?id=x" gives the Amazon id "android?p=x"; any other link gives "". */
    static String getAmazonId(String link) {
        String id = link.startsWith("details?") ? Uri.parse("market://" + link).getQueryParameter("id") : null;
        return id != null ? "android?p=" + id : "";
    }

    /** Views url in a new task, or fallbackUrl when nothing handles url. */
    static void openUrl(Context context, String url, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // fall back below
            }
        }
        context.startActivity(intent.setData(Uri.parse(fallbackUrl)));
    }

    static boolean isAlternate() {
        return false;
    }

    /** The play.google.com web address of a market sublink, or null for an empty link. */
    static String getAlternateUrl(Context context, String link) {
        if (link == null || link.length() == 0) {
            return null;
        }
        boolean app = link.startsWith("details?") || link.startsWith("developer?");
        return "http://play.google.com/store/" + (app ? "apps/" : "") + link;
    }
}
