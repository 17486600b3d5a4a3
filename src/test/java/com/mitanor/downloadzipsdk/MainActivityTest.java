/*
 * End-to-end tests of MainActivity against a local ResourceServer: they drive network reports,
 * clicks and dialogs, and read views by tag. serve starts the server on a free port and points
 * HttpUtils.SERVER_URL at it, and every test starts one, so stopServer always has a server to
 * stop. Waits go through Launch.idleUntil, which lets posted work run.
 */
package com.mitanor.downloadzipsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import com.mitanor.downloadzipsdk.utils.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import stubs.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private HttpServer server;
    private MainActivity activity;

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private void open(String folder, boolean wifi) throws Exception
    {
        serve(folder);
        activity = Launch.open(wifi);
    }

    private void serve(String folder) throws Exception
    {
        server = ResourceServer.start(0, new File(folder));
        HttpUtils.SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private View view(String tag)
    {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private String text(String tag)
    {
        return ((TextView) view(tag)).getText().toString();
    }

    /**
     * Waits, up to about 30 seconds, until the title begins with the given text.
     */
    private boolean shows(String title) throws Exception
    {
        return Launch.idleUntil(() -> text("download_title").startsWith(title));
    }

    private void assertGameStarted() throws Exception
    {
        assertTrue(Launch.idleUntil(activity::isFinishing));
        assertEquals("GameActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiDownloadsUnzipsAndStartsGameThenStartsItAtOnce() throws Exception
    {
        // The stubs folder holds 10001.zip, so Wi-Fi leads straight to download, unzip and the
        // game. The second activity gets no network report yet still starts the game.
        open("stubs", true);
        assertGameStarted();
        assertTrue(text("app_summary").startsWith("资源大小：23.82KB/当前剩余："));
        // The unzipped config shows extraction kept its paths under the external files folder.
        assertEquals("level=1\nspeed=3\n", new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "res/config/game.txt").toPath())));
        activity = Robolectric.setupActivity(MainActivity.class);
        assertGameStarted();
    }

    @Test
    public void screenOpensFromItsOwnLayoutInEachOrientation() throws Exception
    {
        // Landscape should give a horizontal row, and portrait, set at the end of the first pass,
        // a vertical one.
        RuntimeEnvironment.setQualifiers("land");
        for (int orientation : new int[]{LinearLayout.HORIZONTAL, LinearLayout.VERTICAL})
        {
            open("stubs", false);
            stopServer();
            assertEquals(orientation, ((LinearLayout) view("app_icon").getParent()).getOrientation());
            assertEquals("游戏资源下载", text("app_name"));
            assertTrue(view("app_download").getBackground() instanceof StateListDrawable);
            ((ProgressBar) view("progress_bar")).setProgress(40);
            // Progress 40 gives level 4000 of 10000 on the progress layer, so the clip layer built
            // by AssetsViewHelper follows the bar.
            assertEquals(4000, ((LayerDrawable) ((ProgressBar) view("progress_bar")).getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getLevel());
            RuntimeEnvironment.setQualifiers("port");
        }
    }

    @Test
    public void mobileDataWaitsThenButtonOrCellularPausesAndDownloadResumesAfterPartialFile() throws Exception
    {
        File zip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "mitanor.zip");
        // Eight bytes on disk make the download resume from byte 8, so the finished file has the
        // zip's length but wrong first bytes and cannot be unzipped.
        Files.write(zip.toPath(), "PARTIAL!".getBytes());
        open("stubs", false);
        assertTrue(shows("您当前正在使用数据流量") && text("app_download").equals("继续"));
        view("app_download").performClick();
        // The first click starts the download and the second pauses it.
        view("app_download").performClick();
        assertTrue(shows("下载已暂停"));
        ((TextView) view("download_title")).setText("");
        view("app_download").performClick();
        // A cellular report during the download pauses it and brings up the warning dialog.
        Launch.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(shows("下载已暂停"));
        var dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        assertTrue(((TextView) window.findViewWithTag("dialog_summary")).getText().toString().startsWith("您当前正在使用数据流量"));
        window.findViewWithTag("dowuload_cancel").performClick();
        assertFalse(dialog.isShowing());
        // A second cellular report shows the same dialog again.
        Launch.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(Launch.idleUntil(dialog::isShowing));
        window.findViewWithTag("dowuload_continue").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shows("解压失败"));
        assertEquals(new File("stubs/10001.zip").length(), zip.length());
        // The default is true, so false proves the flag was stored after the failed unzip.
        assertFalse(activity.getSharedPreferences("mitanor1", MainActivity.MODE_PRIVATE).getBoolean("unzip_success", true));
    }

    @Test
    public void unknownAppAndNoNetworkAreReportedAndBackKeyExitsOnSecondPress() throws Exception
    {
        // The src folder holds no zip for the app, so the server answers with the not-found
        // message, which appears as a toast.
        serve("src");
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        view("app_download").performClick();
        Thread.sleep(500);
        assertTrue(Launch.idleUntil(() -> "没有找到该游戏的资源".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", text("app_summary"));
        stopServer();
        // With no active network, opening the activity shows the connection failure and a retry
        // button.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("stubs", false);
        assertTrue(shows("网络链接失败，请检查网络连接。") && text("app_download").equals("重试"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns; the second finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
