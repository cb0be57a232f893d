/*
 * Static filter: decorated statuses pass, any status passes in VOICE_CALL mode, and other modes
 * accept only a fixed set of state names.
 */
package com.lornevex.android.apps.lifering.voicecall;

/**
 * 通話状態の文字列を受理するか判定する。
 */
public final class CallStatusValidator {

    private CallStatusValidator() {
    }

    /**
     * 通話状態の文字列の受理条件を判定する。
     *
     * @param hasDecoration true なら常に受理する
     * @param activeMode 現在の activeMode。VOICE_CALL 以外では既知の状態名だけを受理する
     * @param status 受信した status
     * @return 受理する場合 true
     */
    public static boolean isAllowed(boolean hasDecoration,
                                    VoiceCallController.ActiveMode activeMode,
                                    String status) {
        if (hasDecoration) {
            return true;
        }
        // A null activeMode also takes this branch. Names are trimmed and compared ignoring case,
        // so " Active " passes while null, empty, "ended" or "busy" are rejected here.
        if (activeMode != VoiceCallController.ActiveMode.VOICE_CALL) {
            String s = status == null ? "" : status.trim();
            if (!"ringing".equalsIgnoreCase(s)
                    && !"connecting".equalsIgnoreCase(s)
                    && !"active".equalsIgnoreCase(s)
                    && !"reconnecting".equalsIgnoreCase(s)
                    && !"canceling".equalsIgnoreCase(s)
                    && !"declining".equalsIgnoreCase(s)
                    && !"ending".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return true;
    }
}
