/*
 * Opens the app's launcher activity under Robolectric against the local server and prints what the
 * screen, toasts and open dialogs show. It also holds the helpers that SearchActivityTest imports.
 * Every wait goes through idleUntil, which alternates running queued main-looper work with short
 * sleeps, so that work other threads post to the main looper gets done. search and click return
 * once 搜索 is enabled again, or when the timeout runs out.
 */
package com.priratra.qvodseed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.TorrentSite;

/**
 * The start command (see README): Robolectric, the host here, opens the launcher activity as Android does, types
 * -Dkeyword into the keyword field and taps 搜索 when one is given, and prints what the screen shows.
 * Not one of the tests: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Started before the activity, so the proxy properties are already set when the app makes
        // its first request.
        TorrentSite site = TorrentSite.start();
        // The activity comes from the package's launcher entry instead of a class name, so
        // whichever activity the manifest marks as launcher is the one opened.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.priratra.qvodseed");
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // the toast when no downloader app is installed comes from a thread of the app's
        idleUntil(() -> ShadowToast.shownToastCount() > 0, 300);
        // The wait above lasts only 300 ms because no toast may come. Whatever toast is latest by
        // then is the one printed.
        String toasts = ShadowToast.shownToastCount() > 0 ? "[toast] " + ShadowToast.getTextOfLatestToast() + "\n" : "";
        String keyword = System.getProperty("keyword", "");
        if (keyword.length() > 0)
        {
            // Remembers the count so that only a toast raised by the search is added, not the
            // startup one a second time.
            int shown = ShadowToast.shownToastCount();
            search(activity, keyword);
            if (ShadowToast.shownToastCount() > shown)
                toasts += "[toast] " + ShadowToast.getTextOfLatestToast() + "\n";
        }
        print(activity.getWindow().getDecorView(), "");
        System.out.print(toasts);
        // getShownDialogs lists every dialog ever shown, so closed ones are dropped by the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                print(dialog.getWindow().getDecorView(), "[dialog] ");
        site.stop();
    }
    
    // types keyword and taps 搜索, then waits for the answer
    static void search(Activity activity, String keyword) throws InterruptedException
    {
        ((TextView)activity.findViewById(R.id.keywords)).setText(keyword);
        click(activity, R.id.search);
    }
    
    // taps a button that starts a search (搜索, 上一页, 下一页): the app turns 搜索 back on when the answer is shown
    static void click(Activity activity, int id) throws InterruptedException
    {
        // Looked up before the click. If 搜索 is still enabled right after performClick, the first
        // check passes at once and click returns before the answer arrives.
        View search = activity.findViewById(R.id.search);
        activity.findViewById(id).performClick();
        idleUntil(search::isEnabled);
    }
    
    // runs the main looper, as the app's handler needs, until done holds (at most timeout milliseconds)
    static void idleUntil(BooleanSupplier done, long timeout) throws InterruptedException
    {
        // The deadline uses nanoTime, which is monotonic. For example, a timeout of 300 gives
        // 300,000,000 ns.
        long end = System.nanoTime() + timeout * 1000000L;
        // The looper is idled and done checked at least once, even with a timeout of 0. When time
        // runs out the method simply returns, so callers must check the result themselves.
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // The sleep lets other threads post their work before the next idle.
            Thread.sleep(20);
        }
        while (System.nanoTime() < end);
    }
    
    static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // Twenty seconds is the default wait for a search answer.
        idleUntil(done, 20000);
    }
    
    // prints each visible text under view
    static void print(View view, String prefix)
    {
        for (String text : texts(view, new ArrayList<String>()))
            System.out.println(prefix + text);
    }
    
    // a list gives all its rows, one line a row, as the user sees them when scrolling
    static List<String> texts(View view, List<String> texts)
    {
        // Views that are invisible or gone are skipped, along with everything under them.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Checked before the ViewGroup branch, because a ListView is also a ViewGroup whose
        // children would be only the rows laid out.
        if (view instanceof ListView)
        {
            ListView list = (ListView)view;
            ListAdapter adapter = list.getAdapter();
            // Each row's texts are joined with " | " behind "[row n]", where n counts from 1. A
            // list with no adapter adds nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                texts.add("[row " + (i + 1) + "] "
                    + String.join(" | ", texts(adapter.getView(i, null, list), new ArrayList<String>())));
        }
        else if (view instanceof TextView)
        {
            TextView text = (TextView)view;
            // An empty field shows its hint instead. A disabled view gets " (off)", so a disabled
            // 下一页 prints as "下一页 (off)".
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                texts.add(shown + (view.isEnabled() ? "" : " (off)"));
        }
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                texts(((ViewGroup)view).getChildAt(i), texts);
        return texts;
    }
}
