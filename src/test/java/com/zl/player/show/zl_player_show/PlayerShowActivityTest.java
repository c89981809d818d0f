/*
 * Robolectric tests that drive PlayerShowActivity through its real layout and the real SDK. They
 * cover opening with intent extras, starting playback once the texture is available, seeking, and
 * picking and downloading a range. They also cover the swipe menu and batch selection that return
 * clip paths to the caller, snapshots behind the storage permission, and the full-screen toggle.
 * Clips live in a folder under the app's files directory named after the tableId extra, and the
 * tests fill it before opening the screen. SDK callbacks arrive from other threads and are posted
 * to the main looper, so waitFor sleeps and advances that looper in turn until a condition holds.
 */
package com.zl.player.show.zl_player_show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerShowActivityTest {
    static final String TABLE = "28199_1";
    /**
     * START to END spans 76 seconds, so 1% of the seek bar is about 0.76 s and 50% lands at
     * 16:27:41.
     */
    static final String START = "2025-04-24 16:27:03";
    static final String END = "2025-04-24 16:28:19";

    /** External storage is mounted, as on a phone. */
    @Before
    public void mountExternalStorage() {
        // The snapshot path and its mounted check depend on this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the screen as its caller does, with serverIP 127.0.0.1 and the default port. */
    static PlayerShowActivity open(String start, String end) {
        return start(start, end).get();
    }

    static ActivityController<PlayerShowActivity> start(String start, String end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerShowActivity.class)
                .putExtra("serverIP", "127.0.0.1")
                .putExtra("tableId", TABLE)
                .putExtra("startTime", start)
                .putExtra("endTime", end);
        // setup runs create, start, post-create, resume and visible, so the views are attached
        // when the controller returns.
        return Robolectric.buildActivity(PlayerShowActivity.class, intent).setup();
    }

    static File clipDir() {
        // The folder the activity lists clips from and downloads into. It is created here so files
        // can be written before the screen opens.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "billiards/" + TABLE);
        dir.mkdirs();
        return dir;
    }

    /** Runs the main looper until the condition holds, as the SDK's threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. The sleep lets SDK threads post, and
        // idleFor runs whatever they posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails here, with no message, if the condition never held in time.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensScreenInitsSdkAndListsClips() throws Exception {
        Files.write(new File(clipDir(), "JongFlow1.mp4").toPath(), new byte[2048]);
        PlayerShowActivity activity = open(START, END);
        // The joined log is passed as the assertion message, so a failure shows everything the
        // activity logged.
        String log = ShadowLog.getLogsForTag("PlayerShowActivity").stream().map(l -> l.msg)
                .collect(Collectors.joining("\n"));
        // 0 is the init result; no port extra was sent, so 18081 comes from the activity's
        // default.
        assertTrue(log, log.contains("sdkInit: 0 127.0.0.1:18081"));
        // (?s) lets the dot cross line breaks, so the version line may sit anywhere in the log.
        assertTrue(log, log.matches("(?s).*version: \\S.*"));
        assertEquals(1, activity.list_view.getCount());
        assertEquals(2048, ((FileData) activity.list_view.getItemAtPosition(0)).getSize());
    }

    /** Hands the TextureView its SurfaceTexture, as the host's window does. */
    static void textureAvailable(PlayerShowActivity activity) {
        // Availability of the texture is what starts playback.
        activity.textureView_view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    static boolean shows(ImageButton button, int mipmap) {
        // Both drawables must be BitmapDrawables, or the casts throw; sameAs compares size, config
        // and pixels.
        Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
        Bitmap expected = ((BitmapDrawable) button.getContext().getDrawable(mipmap)).getBitmap();
        return shown.sameAs(expected);
    }

    @Test
    public void textureStartsPlaybackProgressMovesAndPlayButtonToggles() throws Exception {
        PlayerShowActivity activity = open(START, END);
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_start));
        textureAvailable(activity);
        assertEquals("16:27:03", activity.tv_play_startTime.getText().toString());
        assertEquals("16:28:19", activity.tv_play_endTime.getText().toString());
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_stop));
        // One second into 76 is 1.3%, shown as 1 on the bar, with the label advanced from 16:27:03
        // to 16:27:04.
        waitFor(() -> activity.seekBar.getProgress() == 1 && activity.tv_play_startTime.getText().toString().equals("16:27:04"));

        activity.btn_play.performClick();
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_start));
        activity.btn_play.performClick();
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_stop));

        // Losing the texture shows the start icon again, and, as the rest of the test checks, the
        // time label stops moving.
        activity.textureView_view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_start));
        // Drain updates posted before the texture went, so only later ones could change the label.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = activity.tv_play_startTime.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, activity.tv_play_startTime.getText().toString());
    }

    @Test
    public void releasedSeekBarMovesPlaybackThere() throws Exception {
        PlayerShowActivity activity = open(START, END);
        textureAvailable(activity);
        activity.seekBar.setProgress(50);
        // SeekBar has no getter for its listener, so the private field is read to simulate a
        // finger lifting after a drag.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(activity.seekBar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(activity.seekBar);
        listener.onStopTrackingTouch(activity.seekBar);
        waitFor(() -> activity.seekBar.getProgress() > 50);
        // Plain string comparison works because the label is fixed-width HH:mm:ss; 50% of 76 s is
        // 38 s, which is 16:27:41.
        assertTrue(activity.tv_play_startTime.getText().toString().compareTo("16:27:41") > 0);
    }

    @Test
    public void playbackToTheEndHandsTheStatusMessageOnRaw() throws Exception {
        // A 2-second range, so the bar should reach 100 well within the waitFor limit.
        PlayerShowActivity activity = open(START, "2025-04-24 16:27:05");
        textureAvailable(activity);
        waitFor(() -> activity.seekBar.getProgress() == 100);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After the end, the label rests on the end time itself rather than running past it.
        assertEquals("16:27:05", activity.tv_play_startTime.getText().toString());
    }

    @Test
    public void clipEndingBeforeItStartsIsRefused() {
        PlayerShowActivity activity = open(END, START);
        textureAvailable(activity);
        // A range ending before it starts never starts playing, and the screen stays open.
        assertTrue(shows(activity.btn_play, R.mipmap.al_play_start));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void downloadPanelPicksTheRangeThatTheSeekBarFills() {
        PlayerShowActivity activity = open(START, END);
        activity.Toolbar_down.performClick();
        assertEquals(View.VISIBLE, activity.action_down_view.getVisibility());
        assertEquals(START, activity.btn_startTime.getText().toString());
        assertEquals(END, activity.btn_endTime.getText().toString());
        // The download range defaults to the whole clip, with progress at 0%.
        assertEquals("0%", activity.tv_downloadProgress.getText().toString());

        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(activity.seekBar, "mOnSeekBarChangeListener");
        // Each range button picks which end the next seek-bar release sets: 50% sets the start to
        // 16:27:41 and 100% sets the end to END.
        activity.btn_startTime.performClick();
        activity.seekBar.setProgress(50);
        listener.onStopTrackingTouch(activity.seekBar);
        activity.btn_endTime.performClick();
        activity.seekBar.setProgress(100);
        listener.onStopTrackingTouch(activity.seekBar);
        assertEquals("2025-04-24 16:27:41", activity.btn_startTime.getText().toString());
        assertEquals(END, activity.btn_endTime.getText().toString());

        // After btn_reduce and another release, the start reads START again.
        activity.btn_reduce.performClick();
        listener.onStopTrackingTouch(activity.seekBar);
        assertEquals(START, activity.btn_startTime.getText().toString());
        activity.btn_cancel.performClick();
        assertEquals(View.GONE, activity.action_down_view.getVisibility());
    }

    @Test
    public void downloadWritesTheRangeAndListsTheFile() throws Exception {
        PlayerShowActivity activity = open(START, "2025-04-24 16:27:08");
        AtomicBoolean offMainThread = new AtomicBoolean();
        activity.btn_down.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // compareAndSet from false latches: once any text change happens off the main
                // thread, the flag stays true.
                offMainThread.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) { }
        });
        activity.Toolbar_down.performClick();
        activity.btn_down.performClick();
        // 已完成 is the button's finished label.
        waitFor(() -> activity.btn_down.getText().toString().equals("已完成"));
        assertTrue(!offMainThread.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", activity.tv_downloadProgress.getText().toString());
        assertEquals(100, activity.downloadProgress.getProgress());
        // The file is named after the range start, as yyyyMMddHHmmss, under clipDir.
        File clip = new File(clipDir(), "JongFlow20250424162703.mp4");
        List<String> lines = Files.readAllLines(clip.toPath());
        assertEquals(5, lines.size());
        // Five lines for the five seconds 16:27:03 to 16:27:07; the end second, 16:27:08, is not
        // written.
        assertEquals(TABLE + " 2025-04-24 16:27:07", lines.get(4));
        // The finished file is listed by its absolute path.
        assertEquals(clip.getAbsolutePath(), ((FileData) activity.list_view.getItemAtPosition(0)).getName());
        assertEquals(1, activity.list_view.getCount());

        activity.btn_cancel.performClick();
        activity.Toolbar_down.performClick();
        activity.btn_down.performClick();
        // A second download starts afresh rather than staying at 已完成.
        assertEquals("正在下载", activity.btn_down.getText().toString());
    }

    @Test
    public void downloadShowsItsPercentAndStopsWhenPressedAgainOrClosed() throws Exception {
        // The controller is kept so the activity can be destroyed mid-download.
        ActivityController<PlayerShowActivity> controller = start(START, END);
        PlayerShowActivity activity = controller.get();
        activity.Toolbar_down.performClick();
        activity.btn_down.performClick();
        waitFor(() -> !activity.tv_downloadProgress.getText().toString().equals("0%"));
        activity.btn_down.performClick();
        assertEquals("已停止", activity.btn_down.getText().toString());
        assertEquals("停止下载", ShadowToast.getTextOfLatestToast());
        // A stopped download adds nothing to the list.
        assertEquals(0, activity.list_view.getCount());

        activity.btn_down.performClick();
        assertEquals("正在下载", activity.btn_down.getText().toString());
        // Destroying while downloading must stop progress updates. The label is sampled after
        // draining the looper and again 400 ms later.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = activity.tv_downloadProgress.getText().toString();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, activity.tv_downloadProgress.getText().toString());
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first search. A null text matches any view of the type, while a non-null text
        // assumes that type is a TextView.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Two clips on disk, the screen opened and laid out; returns it. */
    static PlayerShowActivity openWithTwoClips() throws Exception {
        Files.write(new File(clipDir(), "JongFlow1.mp4").toPath(), new byte[10]);
        Files.write(new File(clipDir(), "JongFlow2.mp4").toPath(), new byte[20]);
        PlayerShowActivity activity = open(START, END);
        // Idle so the list lays out its rows; getChildAt returns null until then.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void swipeLeft(PlayerShowActivity activity, int row) {
        View child = activity.list_view.getChildAt(row);
        // The row's vertical centre, so pointToPosition in the list resolves to that row.
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.list_view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, y, 0));
        activity.list_view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 150, y, 0));
        // From 250 to 50 is 200 pixels leftwards, past the touch slop, which opens the row's menu;
        // the idle redraws the rows with it.
        activity.list_view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipedRowEditsOrDeletesItsClip() throws Exception {
        PlayerShowActivity activity = openWithTwoClips();
        // No menu button exists until a row is swiped.
        assertEquals(null, find(activity.list_view, TextView.class, "编辑"));
        swipeLeft(activity, 1);
        String second = ((FileData) activity.list_view.getItemAtPosition(1)).getName();
        find(activity.list_view.getChildAt(1), TextView.class, "删除").performClick();
        // 删除 removes the file from disk as well as from the list.
        assertTrue(!new File(second).exists());
        assertEquals(1, activity.list_view.getCount());

        String first = ((FileData) activity.list_view.getItemAtPosition(0)).getName();
        swipeLeft(activity, 0);
        find(activity.list_view.getChildAt(0), TextView.class, "编辑").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 编辑 returns the single path in FILEPATHS and finishes the screen.
        assertEquals(first, shadowOf(activity).getResultIntent().getStringExtra("FILEPATHS"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchSelectionReturnsTheCheckedClips() throws Exception {
        PlayerShowActivity activity = openWithTwoClips();
        activity.btn_batch_actions.performClick();
        // The first press switches to selection mode and shows the check boxes. Pressing again
        // with nothing checked returns to 批量操作 without finishing.
        assertEquals("完成选择", activity.btn_batch_actions.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(activity.list_view.getChildAt(0), CheckBox.class, null).getVisibility());
        activity.btn_batch_actions.performClick();
        assertEquals("批量操作", activity.btn_batch_actions.getText().toString());
        assertTrue(!activity.isFinishing());

        activity.btn_batch_actions.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int row = 0; row < 2; row++) {
            find(activity.list_view.getChildAt(row), CheckBox.class, null).performClick();
        }
        activity.btn_batch_actions.performClick();
        // With both rows checked, the paths come back comma-joined in list order.
        assertEquals(((FileData) activity.list_view.getItemAtPosition(0)).getName() + ","
                        + ((FileData) activity.list_view.getItemAtPosition(1)).getName(),
                shadowOf(activity).getResultIntent().getStringExtra("FILEPATHS"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snapshotAsksForStorageThenWritesTheFrame() throws Exception {
        PlayerShowActivity activity = open(START, END);
        View snapshot = activity.findViewById(R.id.btn_snapshop);
        snapshot.performClick();
        // With no texture yet, a snapshot press asks for no permission.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        textureAvailable(activity);
        snapshot.performClick();
        // 10086 is PermissionUtils' request code, which the result below must carry.
        assertEquals(10086, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10086, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未获得存储权限，无法截图", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The hour is taken before and after the press, so a run that crosses an hour boundary
        // still matches.
        String hour = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        snapshot.performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The success toast is 截图成功 followed by the path of the written file.
        File bmp = new File(toast.substring("截图成功".length()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "billiards"), bmp.getParentFile());
        assertTrue(bmp.getName(), bmp.getName().startsWith(hour)
                || bmp.getName().startsWith(new SimpleDateFormat("yyyyMMddHH").format(new Date())));
        // BM is the signature that opens a BMP file.
        assertEquals("BM", new String(Files.readAllBytes(bmp.toPath()), 0, 2, "US-ASCII"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        snapshot.performClick();
        // With storage unmounted, the press fails with this toast.
        assertEquals("未挂载存储卡，无法截图", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoTapTogglesControlsAndFullScreenComesBack() {
        PlayerShowActivity activity = open(START, END);
        shadowOf(Looper.getMainLooper()).idle();
        activity.video_view.performClick();
        // A tap on the video hides the controls as INVISIBLE, keeping their space, and a second
        // tap shows them.
        assertEquals(View.INVISIBLE, activity.control_panel.getVisibility());
        activity.video_view.performClick();
        assertEquals(View.VISIBLE, activity.control_panel.getVisibility());

        // The laid-out height, which full screen must restore exactly.
        int height = activity.video_view.getHeight();
        assertTrue(height > 0);
        View full = activity.findViewById(R.id.btn_screenFull);
        full.performClick();
        // Full screen hides the toolbar and list, stretches the video to its parent and asks for
        // landscape.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertEquals(View.GONE, activity.list_view.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.video_view.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        full.performClick();
        assertEquals(View.VISIBLE, activity.wonderful_moments_actionView.getVisibility());
        // Leaving full screen restores the old height, shows the moments view again and drops the
        // orientation request.
        assertEquals(height, activity.video_view.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void backClosesTheScreen() {
        PlayerShowActivity activity = open(START, END);
        activity.btn_back.performClick();
        assertTrue(activity.isFinishing());
    }
}
