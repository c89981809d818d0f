package com.zl.player.show.zl_player_show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerShowActivityTest {
    static final String TABLE = "28199_1";
    static final String START = "2025-04-24 16:27:03";
    static final String END = "2025-04-24 16:28:19";

    /** Starts the screen as its caller does, with serverIP 127.0.0.1 and the default port. */
    static PlayerShowActivity open(String start, String end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerShowActivity.class)
                .putExtra("serverIP", "127.0.0.1")
                .putExtra("tableId", TABLE)
                .putExtra("startTime", start)
                .putExtra("endTime", end);
        return Robolectric.buildActivity(PlayerShowActivity.class, intent).setup().get();
    }

    static File clipDir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "billiards/" + TABLE);
        dir.mkdirs();
        return dir;
    }

    /** Runs the main looper until the condition holds, as the SDK's threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensScreenInitsSdkAndListsClips() throws Exception {
        Files.write(new File(clipDir(), "JongFlow1.mp4").toPath(), new byte[2048]);
        PlayerShowActivity activity = open(START, END);
        String log = ShadowLog.getLogsForTag("PlayerShowActivity").stream().map(l -> l.msg)
                .collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("sdkInit: 0 127.0.0.1:18081"));
        assertTrue(log, log.matches("(?s).*version: \\S.*"));
        assertEquals(1, activity.list_view.getCount());
        assertEquals(2048, ((FileData) activity.list_view.getItemAtPosition(0)).getSize());
    }
}
