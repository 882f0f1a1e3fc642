/*
 * Sells a fixed VIP period through PayService.pay: DAYS days for PRICE yuan. On success it stores
 * today's day of year in date_cz2.txt and DAYS in days.txt, both in the qvodseed folder on
 * external storage, and then closes. A failed payment only shows a toast and leaves the page open.
 */
package com.priratra.qvodseed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import billing.PayService;

import java.util.Calendar;

// 充值页面：购买VIP天数
public class MyPayActivity extends Activity
{
    static final int DAYS = 30;
    
    static final int PRICE = 5;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        final String goods = "VIP会员" + DAYS + "天";
        ((TextView)findViewById(R.id.goodsName)).setText(goods + "：" + PRICE + "元");
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!PayService.pay(goods, PRICE))
                {
                    Toast.makeText(MyPayActivity.this, "支付失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                String dir = android.os.Environment.getExternalStorageDirectory().toString() + "/qvodseed/";
                // 保存充值的日期（今天是第*天）和VIP天数
                FileUtils.write2File(dir + "date_cz2.txt",
                    String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
                // This overwrites days.txt rather than adding to it, so paying again resets the
                // count to DAYS and does not extend it.
                FileUtils.write2File(dir + "days.txt", String.valueOf(DAYS));
                Toast.makeText(MyPayActivity.this, "充值成功，VIP" + DAYS + "天", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
