/*
 * Exposes a shared KeyHandler instance; loading the class first registers the device name "mobile"
 * and the platform name "android" with Platform.
 */
package app.platform.input.keys;

import android.view.KeyEvent;
import app.platform.core.Platform;

/**
 * 键盘事件的处理
 */
public final class KeyHandler {

    static {
        Platform.registerDevice("mobile");
        Platform.registerPlatform("android");
    }

    /**
     * 单例
     */
    private static KeyHandler instance;

    public static KeyHandler getInstance() {
        return instance;
    }

    public final void setEnabled(boolean enabled) {
        throw null;
    }

    /**
     * 事件处理
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        throw null;
    }
}
