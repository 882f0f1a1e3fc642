/*
 * Runs a paged torrent search screen in which a search or page button starts searchRunnable on a
 * new thread. That thread fetches a results page over HTTP and regex-parses it into four 20-slot
 * arrays, then posts a Message that handler acts on to update the UI. MyAdapter always shows 20
 * rows read straight from those arrays, and each row's copy button puts its magnet link on the
 * clipboard and tries to open it with an ACTION_VIEW intent. onCreate must run first: it allocates
 * the arrays, reads the day, click-count and VIP files under external storage, and sets vip, which
 * decides the daily copy limit and the ads.
 */
package com.priratra.qvodseed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends Activity
{
    private List<Map<String, Object>> mData;
    
    LinearLayout layout;
    
    ProgressBar progressBar;
    
    ListView listview;
    
    /**
     * actionView is overwritten by every getView call, so it only ever points at the most recently
     * built row; each row's listener keeps its own reference instead.
     */
    TextView amount, actionView = null, currentpage;
    
    Button search, lastpage, nextpage;
    
    /**
     * Set by GetResults: true when the fetched page contains "pagination", otherwise false. It
     * picks message code 3 or 2 after a search and also gates the copy button.
     */
    boolean connect = true;
    
    EditText keywords;
    
    MyAdapter adapter;
    
    String qvodshowad;
    
    /**
     * Parallel arrays indexed by list row, so slot i of all four describes one result. GetResults
     * writes them on the worker thread and getView reads them by position.
     */
    String[] name, size, date, action;
    
    String allHtmlSource, totalseeds;
    
    ClipboardManager cmb;
    
    /**
     * Number of copies made today by a non-VIP user, mirrored in sum.txt; onCreate resets that
     * file to 0 on the first run of a new day.
     */
    int clicksum = 0;
    
    int totalpages = 0;
    
    /**
     * One-based page number put into the request path; the page buttons change it before each
     * fetch.
     */
    int textpage = 1;
    
    /**
     * Day-of-year values, except days, which is the VIP length in days; date_cz is the day the
     * code was redeemed and date0 the day stored at the last run.
     */
    int date0, days = 0, date_cz, dateToday;
    
    boolean vip = false;
    
    Calendar ca;
    
    // 提示未安装迅雷
    Runnable noXunleiRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The toast is posted to handler with code 1 so that it is shown from handler's thread
            // and not from this worker thread.
            Message msg = new Message();
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    };
    
    /**
     * Reads the keyword box and textpage when the thread runs, not when the button is clicked.
     */
    Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                GetResults(keywords.getText().toString().trim(), String.valueOf(textpage));
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            // A MalformedURLException is thrown before GetResults assigns connect, so in that case
            // connect keeps its value from the previous search.
            if (connect)
            {
                Message msg = new Message();
                msg.arg1 = 3;
                handler.sendMessage(msg);
            }
            else if (!connect)
            {
                Message msg = new Message();
                msg.arg1 = 2;
                handler.sendMessage(msg);
            }
        }
    };
    
    /**
     * Message codes in arg1: 1 shows the missing-download-app toast, 2 shows the failure rows, 3
     * shows the results, and 4 refreshes the seed count. It is created while the activity is
     * constructed, so it handles messages on that thread's looper.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.arg1 == 1)
            {
                Toast.makeText(SearchActivity.this, "检测到您未安装迅雷软件，请先安装迅雷软件，否则无法操作不便",
                    Toast.LENGTH_LONG)
                    .show();
            }
            if (msg.arg1 == 2)
            {
                adapter.notifyDataSetChanged();
                Toast.makeText(SearchActivity.this, "搜索失败，请重试", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                // Rows 0 and 1 are reused to show the failure text across the name, size and date
                // columns, so the loop below starts at row 2.
                name[0] = "由于服务器在国外，连接不稳定";
                size[0] = "一般来说";
                date[0] = "搜索";
                action[0] = "";
                name[1] = "3次以内，就可以，请重试";
                size[1] = "或无搜索结果";
                date[1] = "结果";
                action[1] = "";
                for (int i = 2; i < 20; i++)
                {
                    name[i] = "";
                    size[i] = "";
                    date[i] = "";
                    action[i] = "";
                }
                search.setEnabled(true);
                adapter.notifyDataSetChanged();
                // Setting the adapter again makes the list rebuild every row from the arrays just
                // changed.
                listview.setAdapter(adapter);
                return;
            }
            else if (msg.arg1 == 3)
            {
                // The click handlers enable both page buttons before each request, and these
                // checks disable them at the ends once totalpages is known. For example,
                // totalpages 3 and textpage 3 disables next page.
                if (textpage >= totalpages)
                    nextpage.setEnabled(false);
                if (textpage <= 1)
                    lastpage.setEnabled(false);
                progressBar.setVisibility(View.INVISIBLE);
                search.setEnabled(true);
                listview.setAdapter(adapter);
            }
            else if (msg.arg1 == 4)
            {
                // totalseeds is the last count matched in the fetched page by GetResults.
                amount.setText("当前服务器有" + totalseeds + "个种子");
            }
        }
    };
    
    Runnable searchFailedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Calls handleMessage directly, so code 2 runs on whatever thread runs this runnable
            // instead of being queued on handler.
            Message msg = new Message();
            msg.arg1 = 2;
            handler.handleMessage(msg);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serach);
        amount = findViewById(R.id.amount);
        keywords = findViewById(R.id.keywords);
        search = findViewById(R.id.search);
        listview = findViewById(R.id.List);
        layout = findViewById(R.id.layout);
        progressBar = findViewById(R.id.progressBar);
        lastpage = findViewById(R.id.lastpage);
        currentpage = findViewById(R.id.currentpage);
        nextpage = findViewById(R.id.nextpage);
        // 得到config参数
        qvodshowad = AppConnect.getInstance(this).getConfig("qvodshowad", "0");
        // Initial count shown until a fetched page reports one through message code 4.
        totalseeds = "1645441";
        name = new String[20];
        size = new String[20];
        date = new String[20];
        action = new String[20];
        cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // Every row starts with placeholder text so that getView, which always reads 20 slots, has
        // no nulls before the first search.
        for (int i = 0; i < 20; i++)
        {
            name[i] = "获取数据正在获取";
            size[i] = "稍后滑动";
            date[i] = "刷新";
            action[i] = "！！!";
        }
        // Checked once at startup; the warning goes through a thread and handler code 1.
        if (!(isAvilible(SearchActivity.this, "com.xunlei.downloadprovider")))
        {
            new Thread(noXunleiRunnable).start();
        }
        adapter = new MyAdapter(this);
        // 搜索
        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// A new search always starts at page 1. Next page is enabled up front and disabled
            	// later by the handler if there is only one page.
            	nextpage.setEnabled(true);
                textpage = 1;
                currentpage.setText("第" + textpage + "页");
                lastpage.setEnabled(false);
                // Pop-up ads need both a non-VIP user and the AppConnect config value qvodshowad
                // equal to "1".
                if ((!vip) && qvodshowad.equals("1"))
                    AppConnect.getInstance(SearchActivity.this).showPopAd(SearchActivity.this);
                new Thread(searchRunnable).start();
                layout.setVisibility(View.VISIBLE);
                // Search stays disabled until the handler receives code 2 or 3.
                search.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // 上一页
        lastpage.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // textpage is decremented before the request; the handler disables this button
                // when the page reaches 1, for example after going from page 2 to page 1.
                textpage--;
                currentpage.setText("第" + textpage + "页");
                lastpage.setEnabled(true);
                nextpage.setEnabled(true);
                // The ad is shown only when the page arrived at is odd: moving to 1, 3 or 5 shows
                // it, while 2 or 4 does not.
                if (textpage % 2 == 1 && (!vip) && qvodshowad.equals("1"))
                    AppConnect.getInstance(SearchActivity.this).showPopAd(SearchActivity.this);
                new Thread(searchRunnable).start();
                layout.setVisibility(View.VISIBLE);
                search.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // 下一页
        nextpage.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Incremented before the fetch; the handler disables next page once textpage
                // reaches totalpages.
                textpage++;
                currentpage.setText("第" + textpage + "页");
                lastpage.setEnabled(true);
                nextpage.setEnabled(true);
                if (textpage % 2 == 1 && (!vip) && qvodshowad.equals("1"))
                    AppConnect.getInstance(SearchActivity.this).showPopAd(SearchActivity.this);
                new Thread(searchRunnable).start();
                layout.setVisibility(View.VISIBLE);
                search.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // 计算每天的下载次数，每天第一次运行的时候清零
        ca = Calendar.getInstance();
        dateToday = ca.get(Calendar.DAY_OF_YEAR);// 得到年份中的当前日期DAY_OF_YEAR（今天是第*天）
        // date.txt holds the day-of-year of the last run. Integer.parseInt throws
        // NumberFormatException if readFromFile returns anything but an integer, so all four
        // counter files must already hold numbers.
        date0 =
            Integer.parseInt(FileUtils.readFromFile(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/date.txt"));
        // 日期不相同就计数器清零
        if (dateToday != date0)
        {
            // 保存日期
            FileUtils.write2File(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/date.txt", String.valueOf(dateToday));
            // 保存计数器
            FileUtils.write2File(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/sum.txt", "0");
        }
        // 计数器
        clicksum =
            Integer.parseInt(FileUtils.readFromFile(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/sum.txt"));
        // VIP天数
        days =
            Integer.parseInt(FileUtils.readFromFile(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/days.txt"));
        // 得到兑换码输入的日期
        date_cz =
            Integer.parseInt(FileUtils.readFromFile(android.os.Environment.getExternalStorageDirectory()
                .toString()
                + "/qvodseed/date_cz2.txt"));
        // 距输入兑换码的天数不超过days即为VIP
        int daynum = dateToday - date_cz;
        // Example: date_cz 100 and days 30 give vip on day 125 (daynum 25), but not on day 131
        // (daynum 31), which also resets days.txt to 0. After that reset, vip only holds when
        // daynum is 0 or less.
        if (daynum <= days)
        {
            vip = true;
        }
        else
        {
            vip = false;
            FileUtils.write2File(android.os.Environment.getExternalStorageDirectory().toString()
                + "/qvodseed/days.txt", "0");
        }
        if (!vip)
        {
            if (qvodshowad.equals("1"))
            {
                // The banner follows the same rule as the pop-up ads: non-VIP and config "1".
                LinearLayout adlayout = findViewById(R.id.AdLinearLayout);
                AppConnect.getInstance(this).showBannerAd(this, adlayout);
            }
        }
    }
    
    // 判断是否安装软件
    boolean isAvilible(Context context, String packageName)
    {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        // Package names are compared case-insensitively and the loop stops at the first match. The
        // full installed list is scanned on every call, which happens at startup and on each copy
        // click.
        boolean temp = false;
        // 逐一比较包名
        for (int i = 0; i < pinfo.size(); i++)
        {
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
            {
                temp = true;
                break;
            }
        }
        return temp;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Returns null for a status of -1 or 400 and above, an empty string on IOException, and
     * otherwise the body with every line ended by a newline.
     */
    public static String getHtmlContent(String address, String encode)
        throws MalformedURLException
    {
        URL url = new URL(address);
        StringBuffer contentBuffer = new StringBuffer();
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("User-Agent",
                "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            // Each timeout is 60 seconds, so a stalled server can hold the worker thread for about
            // a minute on the connect and again on the read.
            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);
            int responseCode = con.getResponseCode();
            // HttpURLConnection reports -1 when the reply is not valid HTTP.
            if (responseCode == -1)
            {
                System.out.println(url.toString() + " : connection is failure...");
                con.disconnect();
                return null;
            }
            if (responseCode >= 400)
            {
                System.out.println("请求失败:get response code: " + responseCode);
                con.disconnect();
                return null;
            }
            InputStream inStr = con.getInputStream();
            InputStreamReader istreamReader = new InputStreamReader(inStr, encode);
            BufferedReader buffStr = new BufferedReader(istreamReader);
            String str = null;
            while ((str = buffStr.readLine()) != null)
                contentBuffer.append(str + "\n");
            inStr.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any partial body already read is dropped, so callers see an empty string and not
            // half a page.
            contentBuffer = new StringBuffer("");
        }
        finally
        {
            // The finally block also runs after the early returns above.
            con.disconnect();
        }
        return contentBuffer.toString();
    }
    
    /**
     * Runs on the worker thread. It sets totalseeds, connect and totalpages and fills the four row
     * arrays; searchRunnable then picks a handler code from connect.
     */
    public void GetResults(final String keywordString, String pageString)
        throws MalformedURLException
    {
        String pageUrl = "http://www.torrentkitty.org/search/";
        // The single-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+', so keyword "foo bar" with page 2 gives the path "foo+bar/2".
        pageUrl += URLEncoder.encode(keywordString) + "/" + pageString;
        allHtmlSource = getHtmlContent(pageUrl, "UTF-8");
        // 请求失败时按无结果处理
        if (allHtmlSource == null)
            allHtmlSource = "";
        // 转义
        allHtmlSource = allHtmlSource.replace("&lt;", "<");
        // Entities are turned back into literal characters first because the patterns below match
        // raw '<', '>' and quotes.
        allHtmlSource = allHtmlSource.replace("&gt;", ">");
        allHtmlSource = allHtmlSource.replace("&quot;", "\"");
        allHtmlSource = allHtmlSource.replace("&#171;", "«");
        allHtmlSource = allHtmlSource.replace("&#187;", "»");
        // The log line shows the keyword unencoded, so it can differ from the URL actually
        // requested.
        Log.i("qvodseed", "http://www.torrentkitty.org/search/" + keywordString + "/" + pageString);
        // Collects the text at the start of each pagination link; it starts at 20 slots and
        // doubles as needed.
        String[] last = new String[20];
        {
            Pattern tpattern = null;
            Matcher tmatcher = null, tmatcher2 = null;
            int pages = 0;
            Pattern tpattern0 =
                Pattern.compile("Welcome to torrentkitty :\\s*(\\d+)\\s*torrents converted");
            Matcher tmatcher0 = tpattern0.matcher(allHtmlSource);
            // Each match posts code 4, so with several matches the last count found is the one
            // shown.
            while (tmatcher0.find())
            {
                totalseeds = tmatcher0.group(1);
                Message msg = new Message();
                msg.arg1 = 4;
                handler.sendMessage(msg);
            }
            // The presence of "pagination" is the only test used to decide whether the fetch
            // counts as a success.
            if (allHtmlSource.contains("pagination"))
            {
                Log.i("qvodseed", "contains");
                connect = true;
                tpattern =
                    Pattern.compile("(</div>\\s*?<div class=\"pagination\">"
                        + ".*?</div>)");
                tmatcher = tpattern.matcher(allHtmlSource);
                // Group 2 greedily takes up to five characters after each opening tag. For the
                // link "<a href=x>12</a>" it captures "12</a", which is why the text is later
                // split on '<'.
                Pattern tpattern2 = Pattern.compile("(<a.*?>)(.?.?.?.?.?)[^</a>]*?");
                // Only the last pagination block found supplies the link matcher.
                while (tmatcher.find())
                {
                    tmatcher2 = tpattern2.matcher(tmatcher.group(0));
                }
                // 分页不在一行时没有匹配
                while (tmatcher2 != null && tmatcher2.find())
                {
                    // 页码链接多于20个时加长数组
                    if (pages == last.length)
                        last = Arrays.copyOf(last, pages * 2);
                    last[pages] = tmatcher2.group(2);
                    pages++;
                    Log.i("qvodseed333", "page=" + pages);
                }
                // 页码链接不足两个时只有一页
                String page1 = pages >= 2 ? last[pages - 2] : "1";
                String[] last0 = page1.split("<");
                totalpages = Integer.parseInt(last0[0]);
            }
            else
                connect = false;
            // Counts the rows filled; it also marks where the clearing loop below starts.
            int index = 0;
            if (allHtmlSource.contains("archiveResult"))
            {
                // 正则解析
                tpattern = Pattern.compile("(<table id=\"archiveResult\">" + "[\\s\\S]*" + "</table>)");
                tmatcher = tpattern.matcher(allHtmlSource);
                // Each match is one table row: group 1 is the name cell, group 2 the size, group 3
                // the date and group 4 the cell holding the links.
                Pattern tpattern2 =
                    Pattern.compile("</tr>[\\s]*?" + "<tr.*?><td.*?>([\\s\\S]*?)</td>"
                        + "<td.*?>([\\s\\S]*?)</td><td.*?>([\\s\\S]*?)</td>"
                        + "<td.*?>([\\s\\S]*?)</td>[^</tr>]*");
                while (tmatcher.find())
                {
                    tmatcher2 = tpattern2.matcher(tmatcher.group(0));
                }
                Pattern tpattern3 =
                    Pattern.compile("Detail</a><a href=\"([\\s\\S]*?)\" "
                        + "rel=\"magnet\">[\\s\\S]*?[^</a>]");
                // Rows fill slots from 0 upward. The arrays hold 20, so a 21st matched row would
                // throw ArrayIndexOutOfBoundsException.
                while (tmatcher2.find())
                {
                    name[index] = tmatcher2.group(1);
                    size[index] = tmatcher2.group(2);
                    date[index] = tmatcher2.group(3);
                    // The magnet href is the one that follows the "Detail" link, and the last
                    // match wins. If none matches, action[index] keeps its earlier value.
                    Matcher tmatcher3 = tpattern3.matcher(tmatcher2.group(4));
                    while (tmatcher3.find())
                    {
                        action[index] = tmatcher3.group(1);
                    }
                    index++;
                }
            }
            // 不足20条时清空其余行
            for (; index < 20; index++)
            {
                name[index] = "";
                size[index] = "";
                date[index] = "";
                action[index] = "";
            }
        }
    }
    
    // 点击对话框
    public void showDialog(String string)
    {
        // Shown when the daily limit is hit. The first button closes the activity, while the
        // second opens MyPayActivity and leaves this screen open.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setTitle("注意")
                .setMessage(string)
                .setPositiveButton("退出", new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("充值", new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // 打开充值页面
                        Intent intent = new Intent(SearchActivity.this, MyPayActivity.class);
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }
    
    public void showNoticeDialog(String string)
    {
        // A one-button notice that only closes itself.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setTitle("注意")
                .setMessage(string)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    
    /**
     * Always reports 20 rows, with null items and id 0. Each row is built from the outer arrays by
     * position, so the arrays must already be allocated when the list first draws.
     */
    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        
        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount()
        {
            return 20;
        }
        
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call and convertView is ignored, so no listener
            // or text is carried over from a recycled row.
            convertView = mInflater.inflate(R.layout.item, null);
            TextView nameView = convertView.findViewById(R.id.name);
            TextView sizeView = convertView.findViewById(R.id.size);
            TextView dateView = convertView.findViewById(R.id.date);
            TextView copyView = convertView.findViewById(R.id.copy);
            actionView = convertView.findViewById(R.id.action);
            // 本行的链接
            final TextView rowActionView = actionView;
            copyView.setOnClickListener(new View.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v)
                {
                    // 空行没有链接
                    if (connect && rowActionView.getText().length() > 0)
                    {
                        // The counter is raised and saved before the limit check. Starting from 0,
                        // clicks 1 to 4 copy, click 5 reaches 5 and shows the limit dialog, and
                        // every later click still increments and saves the count.
                        if (!vip)
                        {
                            
                            clicksum++;
                            FileUtils.write2File(android.os.Environment.getExternalStorageDirectory()
                                .toString()
                                + "/qvodseed/sum.txt", String.valueOf(clicksum));
                            if (clicksum >= 5)
                            {
                                showDialog("普通用户每天只能下载5次,（或者VIP用户使用期限到期），请明天再来或者立即充值");
                            }
                            else
                            {
                                if (!(isAvilible(SearchActivity.this,
                                    "com.xunlei.downloadprovider")))
                                {
                                    showNoticeDialog("请先下载安装迅雷，否则无法直接使用，如果您不想使用迅雷，使用其他支持magnet链接的下载器也是可以的，地址以复制到剪贴板上");
                                }
                                // The clipboard is filled before the intent is tried, so the link
                                // stays available even when no app can open it.
                                cmb.setText(rowActionView.getText().toString());
                                Intent intent =
                                    new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(rowActionView.getText().toString()));
                                try
                                {
                                    // ACTION_VIEW with the magnet URI; ActivityNotFoundException
                                    // is caught when nothing handles it, and the toast below still
                                    // shows.
                                    SearchActivity.this.startActivity(intent);
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // 没有可打开链接的下载器，链接已在剪贴板上
                                    e.printStackTrace();
                                }
                                Toast.makeText(SearchActivity.this, "已复制到剪贴板",
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            // The VIP path is the same copy-and-open sequence, without counting or
                            // limiting clicks.
                            if (!(isAvilible(SearchActivity.this, "com.xunlei.downloadprovider")))
                            {
                                showNoticeDialog("请先下载安装迅雷，否则无法直接使用，如果您不想使用迅雷，使用其他支持magnet链接的下载器也是可以的，地址以复制到剪贴板上");
                            }
                            cmb.setText(rowActionView.getText().toString());
                            Intent intent =
                                new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(rowActionView.getText().toString()));
                            try
                            {
                                SearchActivity.this.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // 没有可打开链接的下载器，链接已在剪贴板上
                                e.printStackTrace();
                            }
                            Toast.makeText(SearchActivity.this, "已复制到剪贴板", Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                        Toast.makeText(SearchActivity.this, "无效地址，无法复", Toast.LENGTH_LONG)
                            .show();
                }
            });
            // 绑定view
            nameView.setText(name[position]);
            sizeView.setText(size[position]);
            dateView.setText(date[position]);
            // The action text holds the row's link, which the copy listener reads back later; an
            // empty string marks a row with no link.
            actionView.setText(action[position]);
            return convertView;
        }
    }
}
