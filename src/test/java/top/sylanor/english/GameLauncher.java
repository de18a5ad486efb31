package top.sylanor.english;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import example.api.ApiServer;

/**
 * The start: MainActivity run in Robolectric as the launcher runs it, with this class playing the
 * device, the app's API server and the game. Each line of the file named by -Dgame is a message
 * the game sends to "sendToNative"; @pause, @resume and @back are the user's own acts. Every
 * "sendToJS" answer is printed.
 * <p>
 * mvn -q test -Dtest=GameLauncher -Dgame=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    static final String ANDROID_ID = "5f2a9c0e7b1d4e36";
    static final File FOLDER = new File("/mnt/sdcard/sylaNor/english/");

    /** What the game received under "sendToJS". */
    final List<String> answers = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    EgretNativeAndroid engine;
    ApiServer api;

    /** The device and the app's API server (serving files from served), then the app started. */
    void start(File served) throws IOException {
        api = new ApiServer(served);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), "android_id", ANDROID_ID);
        for (int i = 1; i <= 3; i++) {
            Uri voice = Uri.fromFile(new File(FOLDER, "gameVoice" + i + ".mp3"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, voice),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        launch();
    }

    /** MainActivity started as the launcher starts it, the game listening for its answers. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = EgretNativeAndroid.running();
        engine.addGameCallback("sendToJS", message -> {
            answers.add(message);
            System.out.println("sendToJS: " + message);
        });
    }

    /** One line of the game file. */
    void send(String line) {
        switch (line) {
            case "@pause":
                controller.pause();
                break;
            case "@resume":
                controller.resume();
                break;
            case "@back":
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                        + (controller.get().isFinishing() ? ", finishing" : ""));
                break;
            default:
                engine.callFromGame("sendToNative", line);
        }
    }

    /** Runs the main looper, its clock going with real time, for that long. */
    void run(long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    @Test
    public void play() throws Exception {
        String game = System.getProperty("game");
        if (game == null) {
            throw new IllegalArgumentException("name the game file: -Dgame=FILE");
        }
        File file = new File(game).getAbsoluteFile();
        ShadowLog.stream = System.out;
        start(file.getParentFile());
        for (String line : Files.readAllLines(file.toPath())) {
            if (!line.isBlank()) {
                System.out.println("game: " + line);
                send(line.trim());
                run(300);
            }
        }
        run(3000);
    }
}
