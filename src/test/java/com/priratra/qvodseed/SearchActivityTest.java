/*
 * Drives SearchActivity under Robolectric against the local HTTP server that TorrentSite.start
 * serves, covering search, paging, taking a magnet link, the five-a-day limit and VIP recharge.
 * Expected rows come from the same catalogue file the server reads. State is kept in two places.
 * The first is the counter files under qvodseed on external storage, which the read and write
 * helpers access through FileUtils. The second is the qvodshowad property and PayService's paid
 * answer, both of which reset() clears after every test. Each search waits through Start.search
 * and Start.click, which idle the main looper until 搜索 is enabled again.
 */
package com.priratra.qvodseed;

import static com.priratra.qvodseed.Start.click;
import static com.priratra.qvodseed.Start.idleUntil;
import static com.priratra.qvodseed.Start.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import billing.PayService;
import site.TorrentSite;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
    /**
     * Started once for the class and stopped after it. Starting it also sets the JVM's
     * http.proxyHost and http.proxyPort, which is the route the app's requests take.
     */
    static TorrentSite site;
    
    /**
     * Each entry is a catalogue line split on tabs: name, size, date and info hash, in the order
     * assertRow compares them. Lines are kept when they contain linux in any case, and the tests
     * take linux.get(i) as the i-th match across pages.
     */
    static List<String[]> linux = new ArrayList<String[]>();
    
    /**
     * This is the day of year at the moment the test instance is built. Tests compare date.txt and
     * date_cz2.txt against it.
     */
    final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    
    @BeforeClass
    public static void startSite() throws Exception
    {
        site = TorrentSite.start();
        for (String line : Files.readAllLines(new File("stubs/site/catalogue.txt").toPath(), StandardCharsets.UTF_8))
            if (line.toLowerCase().contains("linux"))
                linux.add(line.split("\t"));
    }
    
    @AfterClass
    public static void stopSite()
    {
        site.stop();
    }
    
    @After
    public void reset()
    {
        // Only these two process-wide switches are reset, so the next test starts with qvodshowad
        // unset and PayService answering unpaid. Files under qvodseed are not touched here.
        System.clearProperty("qvodshowad");
        PayService.setPaidForTest(false);
    }
    
    static SearchActivity open()
    {
        // Each call builds a new activity through create, start, resume and visible. Opening again
        // therefore re-runs the startup work, such as the day check that
        // dailyLimitForOrdinaryUsers relies on.
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }
    
    static File file(String name)
    {
        // This is the same folder MyPayActivity writes to: qvodseed under external storage.
        return new File(Environment.getExternalStorageDirectory(), "qvodseed/" + name);
    }
    
    static String read(String name)
    {
        return FileUtils.readFromFile(file(name).getPath());
    }
    
    static void write(String name, Object text)
    {
        FileUtils.write2File(file(name).getPath(), String.valueOf(text));
    }
    
    // name, size, date, magnet link of the list's row
    static String[] row(SearchActivity activity, int position)
    {
        ListView list = activity.findViewById(R.id.List);
        // A fresh row view is asked from the adapter rather than read from the ListView's
        // children. That way rows 3 to 19 can be read even if they are not laid out.
        View row = list.getAdapter().getView(position, null, list);
        return new String[] {text(row, R.id.name), text(row, R.id.size), text(row, R.id.date), text(row, R.id.action)};
    }
    
    static String text(View view, int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }
    
    static void take(SearchActivity activity, int position)
    {
        ListView list = activity.findViewById(R.id.List);
        list.getAdapter().getView(position, null, list).findViewById(R.id.copy).performClick();
    }
    
    // a dialog's button runs its listener through the main looper
    static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    static void assertRow(String[] torrent, String[] row)
    {
        assertEquals(torrent[0], row[0]);
        assertEquals(torrent[1], row[1]);
        assertEquals(torrent[2], row[2]);
        // The fourth catalogue field is the info hash, and the action column must show it as a
        // full magnet link.
        assertEquals("magnet:?xt=urn:btih:" + torrent[3], row[3]);
    }
    
    static void installDownloader()
    {
        // Registers a package with the downloader's name in Robolectric's package manager. The
        // app's check for it then succeeds, and the tests start intents with no not-installed
        // toast.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.xunlei.downloadprovider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
    
    @Test
    public void startOnAFreshDevice() throws Exception
    {
        SearchActivity activity = open();
        // The toast is expected from a background thread, so the main looper is idled until one
        // has been shown.
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("检测到您未安装迅雷软件，请先安装迅雷软件，否则无法操作不便", ShadowToast.getTextOfLatestToast());
        // A first start is expected to write today's day of year to date.txt and a zero count to
        // sum.txt.
        assertEquals(String.valueOf(today), read("date.txt"));
        assertEquals("0", read("sum.txt"));
        assertEquals(0, ((LinearLayout)activity.findViewById(R.id.AdLinearLayout)).getChildCount());
        
        // Setting qvodshowad to 1 makes the second open expect the banner, whose first child
        // carries the 广告 text.
        System.setProperty("qvodshowad", "1");
        LinearLayout ad = open().findViewById(R.id.AdLinearLayout);
        assertEquals("广告", ((TextView)ad.getChildAt(0)).getText().toString());
    }
    
    @Test
    public void searchByKeyword() throws Exception
    {
        SearchActivity activity = open();
        search(activity, "LINUX");
        // The count of 50 is expected from the site's header, which reports the whole catalogue
        // size rather than the number of matches.
        assertEquals("当前服务器有50个种子", text(activity.getWindow().getDecorView(), R.id.amount));
        assertEquals("第1页", text(activity.getWindow().getDecorView(), R.id.currentpage));
        // A page holds 20 rows, the same as TorrentSite.PAGE_SIZE. The upper-case keyword still
        // finds the lower-case-filtered linux lines.
        for (int i = 0; i < 20; i++)
            assertRow(linux.get(i), row(activity, i));
        
        // A keyword that matches nothing gets the server's No result page. The app is expected to
        // show a toast and fill the first rows with a retry hint and no link.
        search(activity, "没有这个种子");
        assertEquals("搜索失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("由于服务器在国外，连接不稳定", row(activity, 0)[0]);
        assertEquals("3次以内，就可以，请重试", row(activity, 1)[0]);
        assertEquals("", row(activity, 2)[3]);
    }
    
    @Test
    public void pageThroughResults() throws Exception
    {
        // ShadowDialog counts every dialog shown so far. The expected counts therefore say that
        // one appears with page 1, none with page 2 and another with page 3.
        System.setProperty("qvodshowad", "1");
        SearchActivity activity = open();
        search(activity, "linux");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(activity, R.id.nextpage);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(activity, R.id.nextpage);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("第3页", text(activity.getWindow().getDecorView(), R.id.currentpage));
        // Page 3 holds only linux.get(40) to linux.get(42). Rows 3 to 19 are still built but
        // blank, and 下一页 turns off.
        assertRow(linux.get(40), row(activity, 0));
        assertRow(linux.get(42), row(activity, 2));
        assertEquals("", row(activity, 3)[0]);
        assertEquals("", row(activity, 19)[3]);
        assertFalse(activity.findViewById(R.id.nextpage).isEnabled());
        
        // Two taps on 上一页 go from page 3 back to page 1. There 上一页 is off and 下一页 is on again.
        click(activity, R.id.lastpage);
        click(activity, R.id.lastpage);
        assertEquals("第1页", text(activity.getWindow().getDecorView(), R.id.currentpage));
        assertRow(linux.get(0), row(activity, 0));
        assertFalse(activity.findViewById(R.id.lastpage).isEnabled());
        assertTrue(activity.findViewById(R.id.nextpage).isEnabled());
    }
    
    @Test
    public void takeAResult() throws Exception
    {
        SearchActivity activity = open();
        search(activity, "linux");
        // One take is expected to do five things: copy the magnet link, start an ACTION_VIEW
        // intent on it, show a toast and a dialog, and raise sum.txt from 0 to 1.
        take(activity, 2);
        String magnet = "magnet:?xt=urn:btih:" + linux.get(2)[3];
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(magnet, clipboard.getText().toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(magnet, intent.getDataString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1", read("sum.txt"));
        
        // a device where no app opens magnet links: the link stays on the clipboard
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent. This take is still expected to copy the link and count it, so sum.txt
        // reaches 2.
        take(activity, 3);
        assertEquals("magnet:?xt=urn:btih:" + linux.get(3)[3], clipboard.getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        assertEquals("2", read("sum.txt"));
        
        // the empty rows past a short page hold no link
        search(activity, "freebsd");
        // freebsd matches at most one name, so row 1 is blank. Taking it must leave sum.txt at 2.
        take(activity, 1);
        assertEquals("无效地址，无法复", ShadowToast.getTextOfLatestToast());
        assertEquals("2", read("sum.txt"));
        
        search(activity, "没有这个种子");
        take(activity, 0);
        assertEquals("无效地址，无法复", ShadowToast.getTextOfLatestToast());
        // A row without a link starts no intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("2", read("sum.txt"));
    }
    
    @Test
    public void dailyLimitForOrdinaryUsers() throws Exception
    {
        installDownloader();
        SearchActivity activity = open();
        search(activity, "linux");
        // Four takes on a fresh day raise sum.txt to 4 and show no dialog. Each take starts an
        // intent because the downloader is registered.
        for (int i = 0; i < 4; i++)
        {
            take(activity, i);
            assertNotNull(shadowOf(activity).getNextStartedActivity());
        }
        assertNull(ShadowDialog.getLatestDialog());
        
        // Reopening keeps the count, because it lives in sum.txt rather than in the activity. The
        // fifth take brings it to 5 along with the limit dialog.
        activity = open();
        search(activity, "linux");
        take(activity, 4);
        assertEquals("5", read("sum.txt"));
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("普通用户每天只能下载5次,（或者VIP用户使用期限到期），请明天再来或者立即充值",
            shadowOf(limit).getMessage().toString());
        // The negative button, 充值, must start MyPayActivity. The positive button, pressed at the
        // next take, must finish SearchActivity.
        press(limit, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MyPayActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        take(activity, 5);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        
        // Writes a day other than today so that the next open treats it as a new day and resets
        // sum.txt. For example, today 100 writes 99, while today 1 writes 2 because day 0 does not
        // exist.
        write("date.txt", today == 1 ? 2 : today - 1);
        open();
        assertEquals("0", read("sum.txt"));
    }
    
    // the limit dialog's 充值, as on the 5th take of the day, opens the recharge page
    ActivityController<MyPayActivity> rechargeAtTheLimit() throws Exception
    {
        // Seeding today's date and a count of 4 puts the app one take from the limit. A single
        // take then brings the dialog without four real takes.
        write("date.txt", today);
        write("sum.txt", 4);
        SearchActivity activity = open();
        search(activity, "linux");
        take(activity, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPayActivity.class.getName(), intent.getComponent().getClassName());
        // MyPayActivity is built from the very intent the dialog started, and the controller is
        // returned after setup.
        return Robolectric.buildActivity(MyPayActivity.class, intent).setup();
    }
    
    @Test
    public void rechargeUnpaid() throws Exception
    {
        MyPayActivity pay = rechargeAtTheLimit().get();
        assertEquals("VIP会员30天：5元", text(pay.getWindow().getDecorView(), R.id.goodsName));
        // reset() left PayService answering unpaid. The click must therefore show a toast, keep
        // the page open and write neither file, and read turns the missing days.txt into "0".
        pay.findViewById(R.id.button1).performClick();
        assertEquals("支付失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertFalse(file("date_cz2.txt").exists());
        assertEquals("0", read("days.txt"));
        assertFalse(open().vip);
    }
    
    @Test
    public void vipDays() throws Exception
    {
        // With payments answering paid, the click stores today and 30, then finishes the page.
        PayService.setPaidForTest(true);
        MyPayActivity pay = rechargeAtTheLimit().get();
        pay.findViewById(R.id.button1).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(String.valueOf(today), read("date_cz2.txt"));
        assertEquals("30", read("days.txt"));
        
        System.setProperty("qvodshowad", "1");
        installDownloader();
        // Dialogs are counted before the take, to prove a VIP take at the limit adds none even
        // though qvodshowad is set.
        int dialogs = ShadowDialog.getShownDialogs().size();
        SearchActivity activity = open();
        assertEquals(0, ((LinearLayout)activity.findViewById(R.id.AdLinearLayout)).getChildCount());
        search(activity, "linux");
        take(activity, 5);
        // The take that rechargeAtTheLimit made raised sum.txt to 5. After this VIP take it is
        // still 5, and the intent still carries row 5's link.
        assertEquals("5", read("sum.txt"));
        assertEquals("magnet:?xt=urn:btih:" + linux.get(5)[3], shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        
        // A recharge day 31 days back exceeds the 30 VIP days; for example, today 100 writes 69.
        // The next open must then zero days.txt and show the banner again.
        write("date_cz2.txt", today - 31);
        activity = open();
        assertEquals("0", read("days.txt"));
        assertEquals(1, ((LinearLayout)activity.findViewById(R.id.AdLinearLayout)).getChildCount());
    }
}
