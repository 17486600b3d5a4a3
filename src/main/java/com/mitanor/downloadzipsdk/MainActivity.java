/*
 * Makes sure a zipped resource bundle is downloaded and unpacked before handing control to the
 * app's real start activity. onCreate reads a game id and a target activity class name from a JSON
 * file in assets. If a version-scoped preference already records a successful unzip, it jumps
 * straight to that class. Otherwise it inflates an assets-based layout, asks a server for the
 * bundle's path and size on a worker thread, and builds a resumable downloader whose download and
 * unzip progress comes back through the listener methods. A registered network callback tracks
 * Wi-Fi versus cellular, so metered downloads stay paused until the user chooses to continue.
 */
package com.mitanor.downloadzipsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;
import com.mitanor.downloadzipsdk.utils.AssetsViewHelper;
import com.mitanor.downloadzipsdk.utils.DensityUtil;
import com.mitanor.downloadzipsdk.utils.FileUtils;
import com.mitanor.downloadzipsdk.utils.HttpUtils;
import com.mitanor.downloadzipsdk.utils.HucDownloader;
import com.mitanor.downloadzipsdk.utils.NetworkUtils;
import com.mitanor.downloadzipsdk.utils.Utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnDownloadListener
{
    private ImageView mBottomBg;
    private ImageView mAppIcon;
    private TextView mAppName;
    private TextView mDownloadbtn;
    private TextView mAppSummary;
    private TextView mDownloadTitle;
    private ProgressBar mProgressBar;
    private Bitmap bottomBg;
    private HucDownloader downloader;
    private String mFilePath;
    private long mFileSize;
    private int mGameId;
    private String mStartActivity;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at zero
     * makes the first press always show the hint.
     */
    private long exitTime = 0;
    private static final String PREFERENCES_FILE_NAME = "mitanor";
    /**
     * Written by the network callback on validated networks and read by startDownloader to decide
     * whether to start at once.
     */
    private boolean isWifi;
    private AlertDialog alertDialog;
    /**
     * Set true by onLost and false by onAvailable; onDownloadFailed uses it to choose between a
     * generic failure text and the exception's own message.
     */
    private boolean isDisconnect;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * True from requestFileData until a request callback clears it, which stops the button from
     * firing overlapping requests; volatile because it may be written off the main thread and read
     * by the click listener.
     */
    private volatile boolean isRequesting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the file lacks a key, the JSONException leaves mGameId at 0 or mStartActivity null,
        // and the check below then takes the error-toast branch.
        String json = FileUtils.getAssetsJson("mitanor/mitanor.json", this);
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            mGameId = jsonObject.getInt("game_id");
            mStartActivity = jsonObject.getString("activity");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (mGameId != 0 && !TextUtils.isEmpty(mStartActivity))
        {
            // The flag lives in a preferences file named after the app version, e.g. "mitanor"
            // plus "1.2", so a new version name reads a fresh file, defaults to false and
            // downloads again.
            if (isUnZipSuccess())
            {
                startActivity();
            }
            else
            {
                View view = null;
                // Picks the landscape or portrait layout and its matching bottom background image
                // from assets.
                int ori = getResources().getConfiguration().orientation;
                if (ori == Configuration.ORIENTATION_LANDSCAPE)
                {
                    view = AssetsViewHelper.with(this).getAssetsLayout("activity_land_main.xml");
                    bottomBg = AssetsViewHelper.with(this).getImageFromAssetsFile("bf_land_main_bottom_bg.png");
                } else if (ori == Configuration.ORIENTATION_PORTRAIT)
                {
                    view = AssetsViewHelper.with(this).getAssetsLayout("activity_main.xml");
                    bottomBg = AssetsViewHelper.with(this).getImageFromAssetsFile("bf_main_bottom_bg.png");
                }
                setContentView(view);
                // initView must run first, because initData and the request path write into the
                // views it looks up.
                initView(view);
                initData();
                initNetWorkCallBack();
            }
        }
        else
        {
            Toast.makeText(this, "数据异常无法下载，请联系客服！", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView(View view)
    {
        // Widgets are found by tag strings in the assets-inflated tree; each cast assumes the tag
        // names a view of that type.
        mAppIcon = (ImageView) AssetsViewHelper.with(this).getViewByTag(view, "app_icon");
        mAppName = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "app_name");
        mDownloadbtn = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "app_download");
        mAppSummary = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "app_summary");
        mDownloadTitle = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "download_title");
        mBottomBg = (ImageView) AssetsViewHelper.with(this).getViewByTag(view, "bottom_bg");
        mProgressBar = (ProgressBar) AssetsViewHelper.with(this).getViewByTag(view, "progress_bar");
        // bottomBg was loaded in onCreate alongside the layout for the current orientation.
        mBottomBg.setImageBitmap(bottomBg);
        mDownloadbtn.setBackground(AssetsViewHelper.with(this).getDrawable("bf_download_btn_bg.xml"));
        mProgressBar.setProgressDrawable(AssetsViewHelper.with(this).getDrawable("greenprogress.xml"));
    }

    private void initData()
    {
        mAppIcon.setImageDrawable(Utils.getAppIcon(this));
        mAppName.setText(Utils.getAppName(this));
        // Fires the first file-info request immediately; the button listener below handles
        // retries.
        requestFileData();
        mDownloadbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button has three roles: with no downloader it retries the request unless one
                // is in flight, on a paused downloader it resumes, and otherwise it pauses.
                if (downloader == null)
                {
                    if (!isRequesting)
                    {
                        requestFileData();
                    }
                }
                else if (downloader.isPause())
                {
                    downloader.start();

                }
                else
                {
                    downloader.pause();
                }
            }
        });
    }

    private void initNetWorkCallBack()
    {
        networkCallback = new NetworkCallbackImpl();
        // A default request with no added constraints; the callback is registered once here and
        // unregistered in onDestroy.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request = builder.build();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void requestFileData()
    {
        // When there's no network, it shows a failure message and a retry label and returns
        // without setting isRequesting, so the button can try again.
        if (!NetworkUtils.checkNetwork(MainActivity.this))
        {
            mDownloadTitle.setText("网络链接失败，请检查网络连接。");
            mDownloadbtn.setText("重试");
            return;
        }
        else
        {
            mDownloadbtn.setText("暂停");
        }
        isRequesting = true;
        // The HTTP call runs on a new thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("app_id", String.valueOf(mGameId));
                // Sends the configured game id and the app's version, both as strings.
                paramsMap.put("code", Utils.getVersion(MainActivity.this) + "");
                HttpUtils.requestGet(paramsMap, MainActivity.this);
            }
        }).start();
    }

    private void startDownloader(String url)
    {
        // Saves to "mitanor.zip" in the app's private folder with breakpoint resume enabled, and
        // reports back through this activity's listener methods.
        downloader = new HucDownloader.Builder()
                .folder(FileUtils.getAppPrivateFilePath(this))
                .context(this)
                .name("mitanor.zip")
                .isBreakpoint(true)
                .listener(this)
                .url(url)
                .build();
        // Starts only if the last validated network was Wi-Fi or the active network isn't metered;
        // e.g. on cellular, isWifi is false and the network is metered, so the downloader is
        // created paused and the user must press continue.
        if (isWifi || !connectivityManager.isActiveNetworkMetered())
        {
            downloader.start();
        }
        else
        {
            downloader.pause();
            mDownloadTitle.setText("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
            mDownloadbtn.setText("继续");
        }
    }

    private void parseResponse(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            // Any server message is shown whether or not data is present; with no "data" object
            // nothing else happens.
            String msg = jsonObject.optString("msg");
            if (!TextUtils.isEmpty(msg))
            {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            JSONObject dataJson = jsonObject.optJSONObject("data");
            if (dataJson != null)
            {
                // A missing "path" or "size" throws into the catch block, which shows a data-error
                // toast instead of starting a download.
                mFilePath = dataJson.getString("path");
                mFileSize = dataJson.getLong("size");
                mAppSummary.setText("资源大小：" + FileUtils.byteTransform(mFileSize) + "/当前剩余：" + FileUtils.getSDFreeSpace());
                // The server path is passed through Utils.replaceString before it is used as the
                // download URL.
                startDownloader(Utils.replaceString(mFilePath));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "数据异常请联系在线客服", Toast.LENGTH_SHORT).show();
        }
    }

    private void startActivity()
    {
        try
        {
            // Loads the target class by the name from the assets JSON; finish() removes this
            // screen so Back won't return to it, and an unknown class name leaves the user on this
            // screen.
            Class activityClass = Class.forName(mStartActivity);
            startActivity(new Intent(MainActivity.this, activityClass));
            finish();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void commitSharedPreferences(boolean b)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME + Utils.getVersion(this), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("unzip_success", b);
        // commit() writes synchronously, so the flag is stored before startActivity finishes this
        // activity.
        editor.commit();
    }

    private boolean isUnZipSuccess()
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME + Utils.getVersion(this), MODE_PRIVATE);
        return preferences.getBoolean("unzip_success", false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null checks cover launches that skipped initNetWorkCallBack, i.e. an unzip already
        // recorded or bad config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && networkCallback != null)
        {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    //网络链接成功回调
    @Override
    public void onRequestSuccess(final String response)
    {
        // Hops to the UI thread because parseResponse touches views and shows toasts.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                isRequesting = false;
                parseResponse(response);
            }
        });
    }

    //网络链接失败回调
    @Override
    public void onRequestFailed(Exception e)
    {
        // Only clears the in-flight flag, so a later button press can request again; the on-screen
        // text stays as it was.
        isRequesting = false;
    }

    //开始下载回调
    @Override
    public void onDownloadStart()
    {
        mDownloadTitle.setText("开始下载资源");
        mDownloadbtn.setText("暂停");
    }

    @Override
    public void onDownloadPause()
    {
        mDownloadTitle.setText("下载已暂停");
        mDownloadbtn.setText("继续");
    }

    //正在下载回调
    @Override
    public void onDownloading(long total, long totalProgress, int percent)
    {
        mDownloadTitle.setText("正在下载中(" + percent + "%)");
        mProgressBar.setProgress(percent);
    }

    //下载完成回调
    @Override
    public void onDownloadCompleted(File file)
    {
        mDownloadTitle.setText("下载完成");
        mDownloadbtn.setVisibility(View.GONE);
    }

    //下载错误回调
    @Override
    public void onDownloadFailed(Exception e)
    {
        // After onLost the exception's message is shown; otherwise a generic failure text is
        // shown.
        if (!isDisconnect)
        {
            mDownloadTitle.setText("下载失败");
        }
        else
        {
            mDownloadTitle.setText(e.getMessage());
        }
    }

    //开始解压回调
    @Override
    public void onUnZipStart()
    {
        mDownloadTitle.setText("开始解压资源");
    }

    //解压进度更新回调
    @Override
    public void onUnZipProgress(int progress, String fileName)
    {
        mProgressBar.setProgress(progress);
        mDownloadTitle.setText("正在解压" + fileName + ",解压过程不消耗流量(" + progress + "%)");
    }

    //解压完成回调
    @Override
    public void onUnZipSuccess()
    {
        mDownloadTitle.setText("解压完成");
        // Records success before launching, so the next start goes straight to the target
        // activity.
        commitSharedPreferences(true);
        startActivity();
    }

    //解压错误回调
    @Override
    public void onUnZipFailed(Exception e)
    {
        mDownloadTitle.setText("解压失败");
        // Stores false, so the next launch tries the download and unzip again.
        commitSharedPreferences(false);
    }

    /**
     * Network callbacks arrive on a ConnectivityManager thread rather than the UI thread, which is
     * why the dialog is posted with runOnUiThread.
     */
    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback
    {
        //网络链接成功
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            isDisconnect = false;
        }

        //正在断开网络
        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
            super.onLosing(network, maxMsToLive);
        }

        //网络断开
        @Override
        public void onLost(Network network)
        {
            super.onLost(network);
            isDisconnect = true;
        }

        //网络能力改变
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Acts only on validated networks. Wi-Fi sets isWifi; cellular clears it, pauses any
            // download and asks the user; other transports leave the state unchanged.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            {
                // 判断网络连接方式
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    isWifi = true;

                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    isWifi = false;
                    if (downloader != null)
                    {
                        downloader.pause();
                    }
                    runOnUiThread(() -> showNormalDialog("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!"));
                }
            }
        }

        //网络连接属性改变
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
        {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    private void showNormalDialog(String summary)
    {
        // One dialog is created lazily and reused, and a second cellular callback while it is
        // showing returns early instead of stacking dialogs.
        if (alertDialog == null)
        {
            alertDialog = new AlertDialog.Builder(this).create();
        }
        if (alertDialog.isShowing())
            return;
        alertDialog.show();
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 450 by 250 dp, converted to pixels for this screen's density.
        params.width = DensityUtil.dip2px(this, 450);
        params.height = DensityUtil.dip2px(this, 250);
        window.setAttributes(params);
        // The window's content is replaced with an assets layout after show(), and the summary
        // text and buttons are looked up by tag.
        View view = AssetsViewHelper.with(this).getAssetsLayout("dialog_network_hint.xml");
        TextView tvSummary = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dialog_summary");
        TextView cancelBtn = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dowuload_cancel");
        TextView continueBtn = (TextView) AssetsViewHelper.with(this).getViewByTag(view, "dowuload_continue");
        window.setContentView(view);
        tvSummary.setText(summary);
        // Not cancelable, so the user must pick one of the two buttons.
        alertDialog.setCancelable(false);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel only dismisses, leaving the downloader paused until the main button
                // resumes it.
                alertDialog.dismiss();
            }
        });
        continueBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (downloader != null)
                {
                    downloader.start();
                }
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            // Two presses within 2000 ms exit; e.g. a press at 10000 ms shows the hint and stores
            // 10000, a press at 11500 (gap 1500) finishes, while one at 12500 (gap 2500) shows the
            // hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            else
            {
                finish();
            }
            // Consumes the back press so the default handling never closes the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
