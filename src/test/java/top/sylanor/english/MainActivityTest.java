/*
 * Drives MainActivity through GameLauncher the way the game would, then checks what comes back:
 * the sendToJS answers, files under FOLDER, log lines, requests seen by the API server and the
 * state of Robolectric shadows. Each test begins with FOLDER wiped and a fresh activity, server
 * and media info from GameLauncher.start. The private send helper clears the shared answers list,
 * so it returns only replies that arrive while its own messages are handled. Work that ends later,
 * such as network calls or playback, is awaited by running the main looper in real time through
 * await.
 */
package top.sylanor.english;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.sylanor.english.GameLauncher.FOLDER;

import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** The app's answers to the game's messages, handed in through the engine as GameLauncher does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh directory per test; ApiServer serves its files, so any file written here, such as
     * update.zip, can be downloaded from the server.
     */
    @Rule
    public final TemporaryFolder served = new TemporaryFolder();
    private final GameLauncher game = new GameLauncher();
    /**
     * The folder an update from host game.example is unpacked into, laid out as FOLDER/http/host,
     * as the update tests assert.
     */
    private final File updateDir = new File(FOLDER, "http/game.example");

    @Before
    public void start() throws Exception {
        // FOLDER has a fixed path, so files left by an earlier test, such as gameVoice1.mp3 or a
        // saved lesson list, would change what this test sees.
        if (FOLDER.exists()) {
            try (Stream<Path> paths = Files.walk(FOLDER.toPath())) {
                // Reverse path order puts each file before its parent directory, so every
                // directory is already empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        game.start(served.getRoot());
    }

    @After
    public void stop() {
        game.stopApi();
    }

    /**
     * Copies the list, because answers keeps changing with later sends and with replies that
     * arrive asynchronously.
     */
    private List<String> send(String... messages) {
        game.answers.clear();
        for (String message : messages) {
            game.send(message);
        }
        return new ArrayList<>(game.answers);
    }

    /**
     * Gives the condition up to 200 rounds of 50 ms of real-time looper work, about ten seconds,
     * then asserts it, so a condition that never comes true fails the test.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            game.run(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Matches by substring against every log line captured so far in this test.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void startMakesFolderAsksPermissionsAndShowsTheGame() throws Exception {
        // FOLDER was wiped before start, so this file and its value come from the app's own
        // startup.
        assertEquals("101", Files.readString(new File(FOLDER, "lesson.txt").toPath()));
        assertEquals(List.of(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE),
                List.of(shadowOf(game.controller.get()).getLastRequestedPermission().requestedPermissions));
        assertEquals("/mnt/sdcard/sylaNor/english/", game.engine.config.preloadPath);
        assertEquals("http://game.example/index.html", game.engine.getGameUrl());
        ViewGroup content = game.controller.get().findViewById(android.R.id.content);
        assertSame(game.engine.getRootFrameLayout(), content.getChildAt(0));
        assertTrue(logged("register app"));
    }

    /**
     * Returns null until a recording has been started, which nonNumericRecordIndexIsIgnored relies
     * on.
     */
    private MediaRecorder recorder() throws Exception {
        Field field = MainActivity.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(game.controller.get());
    }

    @Test
    public void recordTakesTheMicIntoTheVoiceFileAndStopReleases() throws Exception {
        // Second field is the action (1 starts recording, 2 stops, 3 plays, as these tests use
        // it); the third picks the file, so 2 gives gameVoice2.mp3.
        send("record|1|2");
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(new File(FOLDER, "gameVoice2.mp3").getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        send("record|2|2");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void nonNumericRecordIndexIsIgnored() throws Exception {
        send("record|1|x");
        assertNull(recorder());
    }

    @Test
    public void playPlaysTheVoiceFileUntilCompletionReleasesIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // gameVoice1.mp3 does not exist yet, so this play creates no player.
        send("record|3|1");
        assertTrue(players.isEmpty());
        assertTrue(new File(FOLDER, "gameVoice1.mp3").createNewFile());
        send("record|3|1");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // start registered each voice file as 1000 ms long with no preparation delay, so after 500
        // ms the first player is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Playing again while playing ends the first player; the replacement then starts and is
        // released once it plays to completion.
        send("record|3|1");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void recordPlayerPausesAndStops() throws Exception {
        // broken.mp3 has no media info registered, so this first run only checks that pause and
        // stop return without throwing after a play that cannot start.
        RecordPlayer player = new RecordPlayer(game.controller.get());
        File broken = new File(FOLDER, "broken.mp3");
        assertTrue(broken.createNewFile());
        player.playRecordFile(broken);
        player.pausePlayer();
        player.stopPlayer();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Set after the broken run, so players.get(0) is the player for the voice file.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        File voice = new File(FOLDER, "gameVoice3.mp3");
        assertTrue(voice.createNewFile());
        player.playRecordFile(voice);
        player.pausePlayer();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        player.stopPlayer();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void screenOrientationRequestsPortraitOrLandscape() {
        send("screenOrientation|1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.controller.get().getRequestedOrientation());
        send("screenOrientation|0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.controller.get().getRequestedOrientation());
    }

    @Test
    public void lessonInfoIsSavedAndOpenedLessonsAppended() {
        // addOpenLesson|0 adds nothing while 103 is appended; only requestLessonInfo answers, with
        // the list joined by commas.
        assertEquals(List.of("lessonInfo|101,102,103"), send("setLessonInfo|101,102", "addOpenLesson|103",
                "addOpenLesson|0", "requestLessonInfo|1"));
    }

    @Test
    public void agreementPopsUpUntilClosedAcrossRestarts() {
        assertEquals(List.of("popXy|1"), send("showXy|1"));
        assertEquals(List.of(), send("closeXy|1", "showXy|1"));
        // launch builds a new MainActivity, so a closed agreement must be stored outside the
        // activity to stay closed.
        game.launch();
        assertEquals(List.of(), send("showXy|1"));
    }

    @Test
    public void userInfoAnswersOnlyWhenAllIsSetAndLogOutClearsIt() {
        // An empty fourth field keeps getUserInfo silent; once all five fields are set, the answer
        // joins them with commas in the order they were sent.
        assertEquals(List.of(), send("updateUserInfo|7|13800000000|tok||2", "getUserInfo|1"));
        assertEquals(List.of("getUserInfoRes|7,13800000000,tok,0,2"),
                send("updateUserInfo|7|13800000000|tok|0|2", "getUserInfo|1"));
        // logOut also clears the lesson list, so requestLessonInfo answers with it empty.
        assertEquals(List.of("lessonInfo|"), send("setLessonInfo|101", "logOut|1", "getUserInfo|1",
                "requestLessonInfo|1"));
    }

    @Test
    public void loginSendsPasswordOrCodeUrlEncodedAndAnswersTheServersReply() throws Exception {
        // Type 0 sends pwd and type 1 sends code; the space becomes + while & and = are
        // percent-encoded. The server always replies 0, hence loginRes|0.
        send("login|0|138 0000|p&w=1");
        await(() -> game.answers.contains("loginRes|0"));
        assertEquals("/login.php?type=0&mobile=138+0000&pwd=p%26w%3D1", game.api.requests.get(0));
        // send clears answers first, so this await waits for the second reply rather than the
        // first.
        send("login|1|138|123456");
        await(() -> game.answers.contains("loginRes|0"));
        assertEquals("/login.php?type=1&mobile=138&code=123456", game.api.requests.get(1));
    }

    @Test
    public void registrationAndCodeAnswer() {
        assertEquals(List.of("loginRes|0", "loginRes|1"), send("reg|1|138|123456", "sendCode|138"));
    }

    @Test
    public void payOrdersFromTheServerHandsItToWeChatAndChecksOnReturn() throws Exception {
        send("pay|3|42|tok");
        await(() -> logged("wechatPay :"));
        // Fields of the pay message map to goodsId, userId and token in that order.
        assertEquals("/wechatAppPay.php?userId=42&token=tok&goodsId=3", game.api.requests.get(0));
        assertTrue(logged("appid:YOUR_WECHAT_APP_IDpartnerid:stand-inprepayid:wx"));
        // Coming back to the activity after paying triggers the payment check, and the server's
        // order is unpaid, so the answer is 0.
        game.controller.pause().resume();
        assertEquals(List.of("checkIsPaid|0"), game.answers);
    }

    @Test
    public void deviceIdAnswersAndroidId() {
        assertEquals(List.of("deviceIdRes|" + GameLauncher.ANDROID_ID + "|Android"), send("getDeviceId"));
    }

    @Test
    public void updateGameDownloadsAndUnpacksInsideItsFolderThenMinusOneDeletesIt() throws Exception {
        // The second entry names a path above the update folder; the test asserts that it is not
        // written there.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(served.newFile("update.zip")))) {
            zip.putNextEntry(new ZipEntry("js/main.js"));
            zip.write("main".getBytes());
            zip.putNextEntry(new ZipEntry("../escape.txt"));
            zip.write("out".getBytes());
        }
        send("updateGame|2|http://game.example/update.zip");
        await(() -> game.answers.contains("updateGameScuccess|2"));
        // Progress answers arrive before the success answer.
        assertTrue(game.answers.get(0).startsWith("updateGameProgress|"));
        assertEquals("main", Files.readString(new File(updateDir, "js/main.js").toPath()));
        assertFalse(new File(FOLDER, "http/escape.txt").exists());
        assertFalse(new File(updateDir, "game.zip").exists());
        // Index -1 deletes the unpacked folder instead of downloading.
        send("updateGame|-1|http://game.example/update.zip");
        assertFalse(updateDir.exists());
    }

    @Test
    public void updateGameUnpacksNothingWhenTheDownloadFails() throws Exception {
        // The server answers 404 for a missing file; after the request arrives, another 500 ms
        // gives any late reply time to show up.
        send("updateGame|3|http://game.example/missing.zip");
        await(() -> !game.api.requests.isEmpty());
        game.run(500);
        assertEquals(List.of(), game.answers);
        // The update folder exists but stays empty.
        assertEquals(0, updateDir.list().length);
    }

    @Test
    public void unknownMessageIsOnlyLogged() {
        // A message with an unknown name gets no answer.
        assertEquals(List.of(), send("dance|1"));
        assertTrue(logged("根本读不出dance"));
    }

    @Test
    public void backTwiceLeavesAndOnceOnlyWarns() {
        // A first back press only shows the toast; a second one right after finishes the activity.
        send("@back");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(game.controller.get().isFinishing());
        send("@back");
        assertTrue(game.controller.get().isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        // Activity pause and resume are passed on to the engine without any message to the game.
        game.controller.pause();
        assertTrue(game.engine.isPaused());
        game.controller.resume();
        assertFalse(game.engine.isPaused());
        assertEquals(List.of(), game.answers);
    }
}
