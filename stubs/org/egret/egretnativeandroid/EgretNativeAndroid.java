// Stand-in for the Egret native engine, which can't be had here. It renders nothing and loads no
// game; it carries the ExternalInterface messages both ways as the engine does, and the game's
// side of them is played through running(), addGameCallback and callFromGame.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public String preloadPath;
    }

    private static volatile EgretNativeAndroid running;

    public final Config config = new Config();
    private final FrameLayout rootFrameLayout;
    private final Map<String, INativePlayer.INativeInterface> nativeInterfaces = new ConcurrentHashMap<>();
    private final Map<String, INativePlayer.INativeInterface> gameCallbacks = new ConcurrentHashMap<>();
    private String gameUrl;
    private boolean paused;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    /** The engine that initialize() started last: the one the game's scripts run in. */
    public static EgretNativeAndroid running() {
        return running;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        gameUrl = url;
        running = this;
        return true;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        nativeInterfaces.put(name, nativeInterface);
    }

    /** The app's call to the game: reaches what the game added under that name. */
    public void callExternalInterface(String name, String value) {
        deliver(gameCallbacks, name, value);
    }

    /** The game's egret.ExternalInterface.addCallback. */
    public void addGameCallback(String name, INativePlayer.INativeInterface callback) {
        gameCallbacks.put(name, callback);
    }

    /** The game's egret.ExternalInterface.call: reaches what the app set under that name. */
    public void callFromGame(String name, String value) {
        deliver(nativeInterfaces, name, value);
    }

    private static void deliver(Map<String, INativePlayer.INativeInterface> to, String name, String value) {
        INativePlayer.INativeInterface target = to.get(name);
        if (target == null) {
            Log.w("EgretNativeAndroid", "no interface named " + name);
        } else {
            target.callback(value);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
