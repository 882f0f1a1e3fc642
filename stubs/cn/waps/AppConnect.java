/*
 * Stand-in for the ad network's SDK (cn.waps.AppConnect), which no registry serves. It shows no real ads and
 * reaches no server: the online parameters are JVM system properties (e.g. -Dqvodshowad=1), and each ad is a
 * plain placeholder with the word 广告.
 */
package cn.waps;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppConnect
{
    private static AppConnect instance;
    
    public static synchronized AppConnect getInstance(Context context)
    {
        if (instance == null)
            instance = new AppConnect();
        return instance;
    }
    
    // the ad network's online parameter key, or defaultValue when it is not set
    public String getConfig(String key, String defaultValue)
    {
        return System.getProperty(key, defaultValue);
    }
    
    public void showBannerAd(Context context, LinearLayout layout)
    {
        layout.addView(placeholder(context), LinearLayout.LayoutParams.MATCH_PARENT,
            (int)(50 * context.getResources().getDisplayMetrics().density));
    }
    
    public void showPopAd(Context context)
    {
        TextView ad = placeholder(context);
        ad.setMinHeight((int)(120 * context.getResources().getDisplayMetrics().density));
        new AlertDialog.Builder(context).setView(ad).setPositiveButton("关闭", null).show();
    }
    
    private static TextView placeholder(Context context)
    {
        TextView ad = new TextView(context);
        ad.setText("广告");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(0xFF000000);
        ad.setBackgroundColor(0xFFFFCC33);
        return ad;
    }
}
