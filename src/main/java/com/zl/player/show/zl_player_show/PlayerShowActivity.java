/*
 * Plays back a recorded time range for one table from a video server onto a TextureView. It also
 * lets the user save a sub-range as an MP4 under the app's files directory, take snapshots, switch
 * to full screen, and return chosen clip names to the caller. onCreate reads the server, table id
 * and time range from the Intent, sends every button to one shared click listener, initialises the
 * SDK through preWork and lists the saved clips; playback starts once the texture surface exists.
 * SDK callbacks reach views through the handler or runOnUiThread. playHandle and downloadHandle
 * hold the open SDK sessions, with -1 meaning none, and onDestroy closes both before Cleanup.
 */
package com.zl.player.show.zl_player_show;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.garrevio.Code;
import cn.garrevio.MessageCallBack;
import cn.garrevio.VideoSDK;
import cn.garrevio.message.Capture;
import cn.garrevio.message.Progress;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PlayerShowActivity extends AppCompatActivity {
    private static final String TAG = PlayerShowActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSION = 10086;
    private FileAdapter adapter;
    private VideoSDK sdk = null;
    /**
     * Handle returned by sdk.PlayBack. Only values above zero count as an open session, so every
     * SDK call that takes it is guarded by a check for a value greater than 0.
     */
    private long playHandle = -1;
    /**
     * Handle returned by sdk.GetFileByName. Its value also acts as the start/stop switch of the
     * download button: positive means the next tap stops the download.
     */
    private long downloadHandle = -1;
    /**
     * Read only by pause(), which uses it to alternate between sending PAUSE and NORMAL.
     */
    private boolean pause = false;
    /**
     * True from the start to the end of a seek-bar drag, so that progress messages (what 2) do not
     * move the thumb away from the user's finger.
     */
    private boolean setProgress = false;
    TextureView textureView_view = null;
    TextView btn_startTime = null;
    TextView btn_endTime = null;
    Toolbar toolbar = null;
    RelativeLayout video_view = null;
    RelativeLayout wonderful_moments_actionView = null;
    SwipeMenuListView list_view = null;
    TextView btn_batch_actions = null;
    TextView tv_downloadProgress = null;
    SeekBar seekBar = null;
    Gson gson = new Gson();
    ImageButton btn_back = null;
    ImageButton btn_play = null;
    TextView Toolbar_down = null;
    TextView tv_play_startTime = null;
    TextView tv_play_endTime = null;
    LinearLayout topView = null;
    RelativeLayout control_panel = null;
    Button btn_down = null;
    ProgressBar downloadProgress = null;
    Button btn_reduce = null;
    Button btn_cancel = null;
    RelativeLayout action_down_view = null;
    View.OnClickListener clickListener = null;
    Surface surfaceObj = null;
    /**
     * The three defaults are replaced in onCreate from the Intent. The times must use the
     * "yyyy-MM-dd HH:mm:ss" form, because getProgressTime parses them with that pattern and replay
     * splits them on the space.
     */
    String _tableId = "28199_1";
    String _startTime = "2025-04-24 16:27:03";
    String _stopTime = "2025-04-24 16:28:19";
    /**
     * Joined as "host:port" for sdk.Init in preWork.
     */
    String _serverIP = "";
    int _serverPort = 0;
    /**
     * Maps list positions to checked flags. The batch button treats an empty array as nothing
     * chosen, and getSelectedFiles keeps only the true entries whose positions fall within the
     * list.
     */
    public SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Built as "billiards/<tableId>" in onCreate; download and loadDirectoryFiles both put it
     * under getFilesDir, so they read and write the same folder.
     */
    String relativePath = "";
    /**
     * Makes setDownView and cancelDownView no-ops when the panel is already in the requested
     * state, so repeated taps do not reset progress.
     */
    boolean isShowDownView = false;
    /**
     * Which download time the next seek-bar release writes into: 0 is the start button, 1 is the
     * end button, and -1 is neither.
     */
    int seekBarTimeIndex = -1;
    /**
     * Runs on the main thread, so SDK callbacks post here instead of touching views directly: what
     * 2 is playback progress, 3 is download percent, 4 is a COMMON_STATUS playback message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 2) {
                Progress progress = (Progress) msg.obj;
                // The thumb is left to the user while dragging.
                if (!setProgress) seekBar.setProgress(progress.progress);
                // Keeps only the text after the space, so "yyyy-MM-dd 16:27:40" is shown as
                // "16:27:40".
                tv_play_startTime.setText(progress.currentTime.split(" ")[1]);
            }
            if (msg.what == 3) {
                // The object is the boxed int percent posted by download(), so 42 is shown as
                // "42%".
                tv_downloadProgress.setText(String.format("%s%%", (int) msg.obj));
                downloadProgress.setProgress((int) msg.obj);
            }
            if (msg.what == 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };
    boolean isFull = false;
    /**
     * Captured once from the first layout of video_view and restored when leaving full screen;
     * both stay 0 if that layout never ran.
     */
    private int originalWidth = 0;
    private int originalHeight = 0;
    /**
     * Backing list of the adapter; its indexes match the list rows, so the swipe menu and
     * getSelectedFiles index into it directly.
     */
    List<FileData> savePathList = new ArrayList<>();
    /**
     * Set by download() and read again in its completion callback, so the file added to the list
     * is the one named by the most recent download() call.
     */
    String savePath = null;

    /**
     * Mirrors the last argument passed to replay; the play button passes its opposite, so a tap
     * stops playback or starts it again from _startTime.
     */
    boolean isPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_show);
        Window window = getWindow();
        window.setStatusBarColor(getColor(R.color.white));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Intent intent = getIntent();
        _serverIP = intent.getStringExtra("serverIP");
        // Port 18081 is used when the caller does not pass one.
        _serverPort = intent.getIntExtra("serverPort", 18081);
        _tableId = intent.getStringExtra("tableId");
        _startTime = intent.getStringExtra("startTime");
        _stopTime = intent.getStringExtra("endTime");
        // For example, table id "28199_1" gives "billiards/28199_1".
        relativePath = String.format("%s/%s", "billiards", _tableId);

        topView = findViewById(R.id.topView);
        video_view = findViewById(R.id.video_view);
        control_panel = findViewById(R.id.control_panel);
        textureView_view = findViewById(R.id.textureView_view);
        wonderful_moments_actionView = findViewById(R.id.wonderful_moments_actionView);
        btn_batch_actions = findViewById(R.id.btn_batch_actions);
        list_view = findViewById(R.id.list_view);
        seekBar = findViewById(R.id.seek_bar);

        toolbar = findViewById(R.id.toolbar);
        btn_back = findViewById(R.id.btn_back);
        btn_play = findViewById(R.id.btn_play);
        Toolbar_down = findViewById(R.id.Toolbar_down);
        btn_startTime = findViewById(R.id.btn_startTime);
        btn_endTime = findViewById(R.id.btn_endTime);
        action_down_view = findViewById(R.id.action_down_view);
        btn_down = findViewById(R.id.btn_down);
        downloadProgress = findViewById(R.id.downloadProgress);
        tv_downloadProgress = findViewById(R.id.tv_downloadProgress);
        btn_reduce = findViewById(R.id.btn_reduce);
        btn_cancel = findViewById(R.id.btn_cancel);
        tv_play_startTime = findViewById(R.id.tv_play_startTime);
        tv_play_endTime = findViewById(R.id.tv_play_endTime);


        // Sizes are only known after layout. Removing the listener after its first run keeps the
        // later full-screen MATCH_PARENT layout from overwriting the saved portrait size.
        video_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                originalWidth = video_view.getWidth();
                originalHeight = video_view.getHeight();
                //移除监听器，避免重复执行
                video_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // One listener handles every button registered below by switching on the view id;
        // btn_screenFull, btn_snapshop and btn_down are looked up only to register it.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.btn_back) {
                    finish();
                } else if (viewId == R.id.btn_play) {
                    replay(!isPlaying);
                } else if (viewId == R.id.Toolbar_down) {
                    setDownView();
                } else if (viewId == R.id.video_view) {
                    // INVISIBLE rather than GONE keeps the panel's space in the layout while it is
                    // hidden.
                    if (control_panel.getVisibility() == View.VISIBLE) {
                        control_panel.setVisibility(View.INVISIBLE);
                    } else {
                        control_panel.setVisibility(View.VISIBLE);
                    }
                } else if (viewId == R.id.btn_cancel) {
                    cancelDownView();
                } else if (viewId == R.id.btn_down) {
                    download();
                } else if (viewId == R.id.btn_batch_actions) {
                    // The batch button works in two stages. The first tap shows checkboxes. The
                    // second tap leaves selection mode if nothing is checked; otherwise it returns
                    // the names of the checked entries, joined by commas, as the "FILEPATHS"
                    // result and closes the screen.
                    if (adapter.isShowCheckBox) {
                        if (selectedItems.size() == 0) {
                            adapter.toggleShowCheckBox();
                            btn_batch_actions.setText("批量操作");
                        } else {
                            //选中数据
                            String selectedFiles = getSelectedFiles(selectedItems, savePathList).stream().map(FileData::getName).collect(Collectors.joining(","));
                            setResult(RESULT_OK, new Intent().putExtra("FILEPATHS", selectedFiles));
                            finish();
                        }
                    } else {
                        adapter.toggleShowCheckBox();
                        btn_batch_actions.setText("完成选择");
                    }
                } else if (viewId == R.id.btn_startTime) {
                    // Starts or ends the range selection used by the download panel: after tapping
                    // start or end, releasing the seek bar writes that time; reduce restores the
                    // full range.
                    setDownViewTime(0);
                } else if (viewId == R.id.btn_endTime) {
                    setDownViewTime(1);
                } else if (viewId == R.id.btn_reduce) {
                    setDownViewTime(-1);
                } else if (viewId == R.id.btn_screenFull) {
                    toggleFullScreen();
                } else if (viewId == R.id.btn_snapshop) {
                    capture();
                }
            }
        };
        video_view.setOnClickListener(clickListener);
        btn_back.setOnClickListener(clickListener);
        btn_play.setOnClickListener(clickListener);
        Toolbar_down.setOnClickListener(clickListener);
        btn_cancel.setOnClickListener(clickListener);
        btn_reduce.setOnClickListener(clickListener);
        btn_startTime.setOnClickListener(clickListener);
        btn_endTime.setOnClickListener(clickListener);
        btn_batch_actions.setOnClickListener(clickListener);
        findViewById(R.id.btn_screenFull).setOnClickListener(clickListener);
        findViewById(R.id.btn_snapshop).setOnClickListener(clickListener);
        findViewById(R.id.btn_down).setOnClickListener(clickListener);

        //初始化listview
        initListview();
        //创建sdk
        sdk = new VideoSDK();
        sdk.GetVersion(new char[200], 200);
        //textureView监听事件
        textureView_view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // replay passes this Surface to sdk.PlayBack, which is why playback waits for this
                // callback rather than starting in onCreate.
                surfaceObj = new Surface(surface);
                replay(true);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Stops playback once the surface it renders into is gone. Returning true tells
                // the TextureView to release the SurfaceTexture itself.
                if (surfaceObj != null) {
                    surfaceObj.release();
                    surfaceObj = null;
                    replay(false);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setProgress = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek-bar value is treated as a percentage of the full range; the same value
                // is also sent to the SDK as the PROGRESS argument.
                int progress = seekBar.getProgress();
                Log.i(TAG, String.format("进度设置: %d", progress));
                //获取seekbar当前时间
                String progressTime = getProgressTime(progress / 100.);
                if (seekBarTimeIndex == 0) {
                    btn_startTime.setText(progressTime);
                } else if (seekBarTimeIndex == 1) {
                    btn_endTime.setText(progressTime);
                }
                if (playHandle > 0) {
                    // The seek request runs on a new thread, so the SDK call is made off the main
                    // thread.
                    new Thread(() -> sdk.PlayBackControl(playHandle, Code.ReplayCode.PROGRESS.getCode(), progress)).start();
                }
                // Cleared only after the seek has been issued, so progress messages start moving
                // the thumb again.
                setProgress = false;
            }
        });

        //预设置
        preWork();
        loadDirectoryFiles();
    }


    /**
     * An index of -1 restores both buttons to the full range and removes the highlight. An index
     * of 0 highlights the start button, and any other value highlights the end button.
     */
    private void setDownViewTime(int i) {
        seekBarTimeIndex = i;
        if (seekBarTimeIndex == -1) {
            btn_startTime.setText(_startTime);
            btn_startTime.setBackground(null);
            btn_startTime.setTextColor(getResources().getColor(R.color.black));
            btn_endTime.setText(_stopTime);
            btn_endTime.setBackground(null);
            btn_endTime.setTextColor(getResources().getColor(R.color.black));
        } else {
            if (seekBarTimeIndex == 0) {
                btn_startTime.setBackgroundResource(R.drawable.bg_rounded_textview);
                btn_startTime.setTextColor(getResources().getColor(R.color.white));
                btn_endTime.setBackground(null);
                btn_endTime.setTextColor(getResources().getColor(R.color.black));
            } else {
                btn_startTime.setBackground(null);
                btn_startTime.setTextColor(getResources().getColor(R.color.black));
                btn_endTime.setBackgroundResource(R.drawable.bg_rounded_textview);
                btn_endTime.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void download() {
        // Once the button shows the finished label, taps do nothing until setDownView resets the
        // label.
        if (btn_down.getText().toString().contains("已完成")) {
            return;
        }
        // A tap during a download stops it and shows the stopped label; the next tap starts a new
        // request from scratch rather than resuming.
        if (downloadHandle > 0) {
            sdk.StopGetFile(downloadHandle);
            downloadHandle = -1;
            btn_down.setText("已停止");
            Toast.makeText(PlayerShowActivity.this, "停止下载", Toast.LENGTH_LONG).show();
            return;
        }
        // This is the same folder that loadDirectoryFiles scans, for example
        // <filesDir>/billiards/28199_1. It is created on first use, and the download is not
        // started if creation fails.
        savePath = String.format("%s/%s", getFilesDir().getAbsolutePath(), relativePath);
        btn_down.setText("正在下载");

        File dir = new File(savePath);
        if (!dir.exists()) {
            boolean isCreate = dir.mkdirs();
            if (!isCreate) {
                Toast.makeText(PlayerShowActivity.this, "创建保存目录失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The file name is "JongFlow" plus only the digits of the start text; a "yyyy-MM-dd
        // HH:mm:ss" start gives 14 digits. Two downloads with the same start therefore write to
        // the same file.
        savePath = savePath + String.format("/%s%s.mp4", "JongFlow", Objects.toString(btn_startTime.getText(), "").replaceAll("[^0-9]", ""));
        // The range is taken from the two buttons' text, which setDownViewTime and the seek bar
        // keep in full "yyyy-MM-dd HH:mm:ss" form.
        long handle = sdk.GetFileByName(_tableId, btn_startTime.getText().toString(), btn_endTime.getText().toString(), savePath, new MessageCallBack() {
            @Override
            public void onMessage(int type, String str) {
                Progress progress = gson.fromJson(str, Progress.class);
                Log.i(TAG, "GetFileByAlarmId:" + gson.toJson(progress));
                // Progress 0 is ignored; reaching 100 adds the finished file to the list once per
                // callback that reports 100 and closes the session, so the next press starts anew.
                if (progress.progress > 0) {
                    if (progress.progress < 100) {
                        runOnUiThread(() -> btn_down.setText("正在下载"));
                    } else {
                        runOnUiThread(() -> {
                            savePathList.add(new FileData(savePath, new File(savePath).length()));
                            adapter.notifyDataSetChanged();
                            btn_down.setText("已完成");
                            if (downloadHandle > 0) {
                                sdk.StopGetFile(downloadHandle);
                                downloadHandle = -1;
                            }
                        });
                    }
                    Message message = new Message();
                    message.what = 3;
                    message.obj = progress.progress;
                    handler.sendMessage(message);
                }
            }
        });
        // Only a positive handle is stored, so the stop branch above runs only for a session the
        // SDK actually opened.
        if (handle > 0) {
            downloadHandle = handle;
        }
    }

    private void capture() {
        // Snapshots are only taken while a playback session is open.
        if (playHandle > 0) {
            // When permission is missing, only a request is made and no snapshot is taken; the
            // user must tap again after granting it.
            if (!PermissionUtils.hasPermission(this)) {
                PermissionUtils.requestPermission(this);
            } else {
                File sdDir = null;
                boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (sdCardExist) {
                    sdDir = Environment.getExternalStorageDirectory();//获取根目录
                } else {
                    Toast.makeText(PlayerShowActivity.this, "未挂载存储卡，无法截图", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The file goes under the external storage root in "billiards", named by the
                // current second as a 14-digit timestamp. Two snapshots in the same second share
                // one name.
                String path = String.format("%s/%s", sdDir.getAbsolutePath(), String.format("billiards/%s.bmp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
                sdk.Capture(playHandle, path);
                Toast.makeText(PlayerShowActivity.this, "截图成功" + path, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setDownView() {
        // Returns early if the panel is already open, so an active download keeps its button text
        // and progress.
        if (isShowDownView) return;
        //开始
        btn_down.setText("开始下载");
        tv_downloadProgress.setText("0%");
        downloadProgress.setProgress(0);
        // Resets both time buttons to the full playback range and clears the seek-bar target.
        setDownViewTime(-1);
        action_down_view.setVisibility(View.VISIBLE);
        isShowDownView = true;
    }

    private void cancelDownView() {
        if (!isShowDownView) return;
        action_down_view.setVisibility(View.GONE);
        isShowDownView = false;

    }

    private void toggleFullScreen() {
        // isFull is flipped first, and the branch then applies the new state. Entering full screen
        // forces landscape and hides the toolbar, actions and list so video_view can fill the
        // screen. Leaving restores the size saved by the layout listener.
        isFull = !isFull;
        if (isFull) {
            hideSystemUI();
            toolbar.setVisibility(View.GONE);
            wonderful_moments_actionView.setVisibility(View.GONE);
            list_view.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = video_view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            video_view.setLayoutParams(layoutParams);
            // Posting defers the relayout until after the current layout-param change has been
            // queued.
            video_view.post(() -> {
                // 请求重新布局
                video_view.requestLayout();
                // 也可以使用 invalidate 方法来刷新视图
                video_view.invalidate();
            });
        } else {
            showSystemUI();
            toolbar.setVisibility(View.VISIBLE);
            wonderful_moments_actionView.setVisibility(View.VISIBLE);
            list_view.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = video_view.getLayoutParams();
            layoutParams.width = originalWidth;
            layoutParams.height = originalHeight;
            video_view.setLayoutParams(layoutParams);
        }
    }

    private void preWork() {
        // 设置消息回调函数
        sdk.SetMessageCallBack(new MessageCallBack() {
            @Override
            public void onMessage(int type, String str) {
                if (type == Code.MessageType.REAL_CAPTURE.getCode()) {
                    Capture capture = gson.fromJson(str, Capture.class);
                    Log.i(TAG, gson.toJson(capture));
                } else {
                    String msg = String.format("message: %s %s", type, str);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    Log.i(TAG, msg);
                }
            }
        });
        // 初始化结点
        long sdkInit = sdk.Init(String.format("%s:%s", _serverIP, _serverPort));
        Log.i(TAG, String.format("sdkInit: %d %s:%s", sdkInit, _serverIP, _serverPort));

        //获取sdk版本号
        long size = sdk.GetVersion(null, 0);
        if (size > 0) {
            char[] data = new char[(int) size];
            sdk.GetVersion(data, size);
            Log.i(TAG, String.format("version: %s ", String.valueOf(data)));
        }
    }

    /**
     * Switches sound for the current session only; it does nothing when no playback handle is
     * open.
     */
    private void openAudio(boolean open) {
        if (playHandle > 0) {
            if (open) {
                sdk.OpenSound(playHandle);
            } else {
                sdk.CloseSound(playHandle);
            }
        }
    }

    private void replay(boolean play) {
        // isPlaying is set before the SDK call, so it still reads true if PlayBack returns no
        // handle.
        isPlaying = play;
        if (!play) {
            if (playHandle > 0) {
                sdk.StopPlayBack(playHandle);
            }
            // The handle is reset even when no session was open, so later guarded calls always see
            // no session.
            playHandle = -1;
            btn_play.setImageResource(R.mipmap.al_play_start);
            return;
        } else {
            // Only the time part of each range bound is shown, for example "16:27:03".
            tv_play_startTime.setText(_startTime.split(" ")[1]);
            tv_play_endTime.setText(_stopTime.split(" ")[1]);
        }
        Log.i(TAG, String.format("replay: tableId: %s time: %s -> %s", _tableId, _startTime, _stopTime));

        // Each call opens a new session over the whole range on the current surface. Progress
        // (what 2) and status (what 4) messages go to the handler rather than to the views
        // directly.
        long handle = sdk.PlayBack(_tableId, _startTime, _stopTime, surfaceObj, new MessageCallBack() {
            @Override
            public void onMessage(int type, String str) {
                Log.i(TAG, String.format("%d %s", type, str));
                // COMMON_STATUS carries no Progress JSON, so it is forwarded as raw text before
                // parsing.
                if (type == Code.MessageType.COMMON_STATUS.getCode()) {
                    Message message = new Message();
                    message.what = 4;
                    message.obj = str;
                    handler.sendMessage(message);
                    return;
                }
                Progress progress = gson.fromJson(str, Progress.class);
                Message message = new Message();
                message.what = 2;
                message.obj = progress;
                handler.sendMessage(message);
            }
        });
        // The stop icon is shown only when the SDK returned a usable handle; on failure the icon
        // is left unchanged.
        if (handle > 0) {
            playHandle = handle;
            btn_play.setImageResource(R.mipmap.al_play_stop);
        }
    }

    private void pause() {
        if (playHandle > 0) {
            // Alternates between sending PAUSE and NORMAL on the same session; the 0 argument is
            // not used as a position here.
            if (!pause) {
                sdk.PlayBackControl(playHandle, Code.ReplayCode.PAUSE.getCode(), 0);
                pause = true;
            } else {
                sdk.PlayBackControl(playHandle, Code.ReplayCode.NORMAL.getCode(), 0);
                pause = false;
            }
        }
    }

    private void hideSystemUI() {
        // Full screen hides the status bar and forces landscape; showSystemUI undoes both.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void showSystemUI() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Also reapplies the white, light status bar that onCreate set up, since the full-screen
        // flag replaced it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Window window = getWindow();
        window.setStatusBarColor(getColor(R.color.white));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void initListview() {
        // The adapter and list share savePathList, so code that changes the list must call
        // notifyDataSetChanged.
        adapter = new FileAdapter(this, savePathList);
        list_view.setAdapter(adapter);

        @SuppressLint("RestrictedApi") SwipeMenuCreator creator = menu -> {
            // Each menu button is 80 dp wide; at a density of 2.0 that is 160 px.
            float itemWidth = 80 * menu.getContext().getResources().getDisplayMetrics().density;
// 创建编辑选项
            SwipeMenuItem editingItem = new SwipeMenuItem(getApplicationContext());
            editingItem.setBackground(new ColorDrawable(Color.parseColor("#FFBB86FC"))); // 编辑背景色
            editingItem.setWidth((int) itemWidth);
            editingItem.setTitle("编辑"); // 编辑按钮文本
            editingItem.setTitleColor(Color.WHITE);
            editingItem.setTitleSize(14);
            menu.addMenuItem(editingItem);
// 创建删除选项
            SwipeMenuItem deletingItem = new SwipeMenuItem(getApplicationContext());
            deletingItem.setBackground(new ColorDrawable(Color.parseColor("#F44336"))); // 删除背景色
            deletingItem.setWidth((int) itemWidth);
            deletingItem.setTitle("删除"); // 删除按钮文本
            deletingItem.setTitleColor(Color.WHITE);
            deletingItem.setTitleSize(14);
            menu.addMenuItem(deletingItem);
        };

        // 应用 SwipeMenuCreator
        list_view.setMenuCreator(creator);
// 设置菜单项点击监听
        list_view.setOnMenuItemClickListener((position, menu, index) -> {
            // Menu index 0 returns this one row's name as "FILEPATHS" and closes the screen. Index
            // 1 deletes the file and then removes the row. Returning false lets the list close the
            // swipe menu.
            switch (index) {
                case 0: {
                    // 编辑操作
                    setResult(RESULT_OK, new Intent().putExtra("FILEPATHS", savePathList.get(position).getName()));
                    finish();
                    break;
                }
                case 1: {
                    // 删除操作
                    deleteExternalFile(savePathList.get(position).getName());
                    savePathList.remove(position);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            return false;
        });
        list_view.setOnItemClickListener((parent, view, position, id) -> {
        });
    }

    /**
     * Closes the download and playback sessions and releases the SDK, so no callback reaches the
     * closed screen.
     */
    @Override
    public void onDestroy() {
        // Order matters: both sessions are stopped before Cleanup releases the SDK they depend on.
        if (downloadHandle > 0) {
            sdk.StopGetFile(downloadHandle);
            downloadHandle = -1;
        }
        replay(false);
        sdk.Cleanup();
        super.onDestroy();
    }

    /**
     * Keeps only entries whose flag is true and whose key is a valid index into data. Null input
     * gives an empty list. For {0:true, 2:false, 5:true} over three items, only item 0 is
     * returned; results follow ascending key order.
     */
    public static List<FileData> getSelectedFiles(SparseBooleanArray selectedItems, List<FileData> data) {
        // 创建存储选中项的列表
        List<FileData> result = new ArrayList<>();
        // 遍历 selectedItems，将选中的项加入到结果列表中
        if (selectedItems == null || data == null) return result;
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            boolean value = selectedItems.valueAt(i);
            if (value && key >= 0 && key < data.size()) {
                result.add(data.get(key));
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result goes to PermissionUtils, which made the request in capture().
        PermissionUtils.handleResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        // Forces portrait each time the activity resumes.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // 设置屏幕为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Deletes the file; one on external storage only while it is mounted, else returns false.
     */
    public boolean deleteExternalFile(String path) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // A path on external storage is deleted only while that storage is mounted; any other path
        // is always attempted.
        if (sdCardExist || !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            File file = new File(path);
            return file.delete();
        }
        return false;
    }

    /**
     * Returns the time that lies the given fraction of the way through the playback range,
     * dropping any fractional second. Below API 26 it returns an empty string, which the seek-bar
     * handler then writes into the selected time button.
     */
    public String getProgressTime(double percent) {
        String startTime = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 定义日期时间格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // 解析时间
            LocalDateTime time1 = LocalDateTime.parse(_startTime, formatter);
            LocalDateTime time2 = LocalDateTime.parse(_stopTime, formatter);
            // 创建一个Duration对象表示两个时间的差值
            Duration duration = Duration.between(time1, time2);
            long seconds = (long) (duration.getSeconds() * percent);
            startTime = time1.plusSeconds(seconds).format(formatter);
        }
        return startTime;
    }

    /**
     * Rebuilds savePathList from the clip folder. A missing folder leaves the list unchanged;
     * subfolders are skipped, and rows appear in listFiles order.
     */
    public void loadDirectoryFiles() {
        String savePath = String.format("%s/%s", getFilesDir().getAbsolutePath(), relativePath);
        File dir = new File(savePath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // The list is cleared only after the folder is known to exist, so earlier entries are
        // replaced rather than duplicated.
        savePathList.clear();
        for (File file : files) {
            if (file.isFile()) {
                savePathList.add(new FileData(file.getAbsolutePath(), file.length()));
            }
        }
        // The adapter update is posted with runOnUiThread, which runs it on the main thread.
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

}
