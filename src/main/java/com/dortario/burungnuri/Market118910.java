/*
 * Opens the store page named by the Market118910_sublink string resource. The URL form depends on
 * which store MarketLinks reports: Amazon URLs built from an extracted id, an alternate URL, or
 * Play Store market and web URLs.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.widget.Toast;

public class Market118910 {

    public void runIntent(Context context) {

        String link = context.getApplicationContext().getResources().getString(R.string.Market118910_sublink);

        if (MarketLinks.isAmazon()) {

            String appId = MarketLinks.getAmazonId(link);

            // An empty id leaves nothing to open, so the user gets a short toast instead.
            if (appId.length() > 0) {

                String amazonUrl = "amzn://apps/" + appId;
                String browserUrl = "http://www.amazon.com/gp/mas/dl/" + appId;

                MarketLinks.openUrl(context, amazonUrl, browserUrl);

            } else {

                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketLinks.isAlternate()) {

            String linkUrl = MarketLinks.getAlternateUrl(context, link);

            // A null or empty alternate URL is ignored without any message.
            if (linkUrl != null && !linkUrl.equals("")) {

                MarketLinks.openUrl(context, linkUrl, linkUrl);
            }

        } else {

            String marketUrl = "market://" + link;
            String browserUrl = "http://play.google.com/store/" + link;

            if (link.startsWith("details?") || link.startsWith("developer?")) {

                browserUrl = "http://play.google.com/store/apps/" + link;
            }

            MarketLinks.openUrl(context, marketUrl, browserUrl);
        }
    }
}
