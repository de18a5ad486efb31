// Stand-in for the Egret engine's player interface, which can't be had here: only the callback
// type that the app registers for the game's messages.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
