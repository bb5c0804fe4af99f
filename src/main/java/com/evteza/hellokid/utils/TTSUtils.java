/*
 * Lazily created singleton wrapping one Android TextToSpeech engine set to Chinese. init creates
 * the engine, and the engine later calls onInit. On success onInit marks the engine ready, applies
 * the stored rate and pitch and attaches the progress listener; otherwise it releases the engine
 * and reports failure. speak needs a successful init first. If it is called earlier and a context
 * was stored, it runs init again and speaks once that succeeds. The progress callbacks keep
 * isSpeaking current, which stop relies on, and release clears all state so a later init builds a
 * fresh engine.
 */
package com.evteza.hellokid.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * TTS语音播报工具类
 */
public class TTSUtils implements TextToSpeech.OnInitListener {
    private static final String TAG = "TTSUtils";

    private TextToSpeech textToSpeech;
    private Context context;
    private OnInitListener onInitListener;
    private OnSpeakListener onSpeakListener;
    private boolean isInitialized = false;
    private boolean isSpeaking = false;

    // 双重检查锁定，保证单例模式的线程安全
    private static volatile TTSUtils instance;

    private TTSUtils() {
    }

    public static TTSUtils getInstance() {
        if (instance == null) {
            synchronized (TTSUtils.class) {
                if (instance == null) {
                    instance = new TTSUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化TTS，并设置初始化监听器
     */
    public void init(Context context, OnInitListener listener) {

        // Once initialized, repeat calls do nothing at all, and the new listener is ignored.
        if (isInitialized) return;
        // Only the application context is stored, so the long-lived singleton keeps no activity
        // reference. speak reuses it to run init again.
        this.context = context.getApplicationContext();
        this.onInitListener = listener;

        if (textToSpeech == null) {
            // Engine creation is asynchronous, and isInitialized stays false until onInit reports
            // success. A second init while this is pending only replaces the listener.
            textToSpeech = new TextToSpeech(this.context, this);
        } else if (isInitialized) {
            if (listener != null) {
                listener.onInitSuccess();
            }
        }
    }


    /**
     * 初始化TTS
     */
    public void init(Context context) {
        init(context, null);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.CHINA);
            // Missing language data and an unsupported language are both treated as failure.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "中文语音数据丢失或不支持");
                release(); // so that the next init starts a new engine
                if (onInitListener != null) {
                    onInitListener.onInitFailed("中文语音数据丢失或不支持");
                }
            } else {
                isInitialized = true;
                // Rate and pitch set before the engine existed were only stored in fields, so they
                // are pushed to the engine here.
                textToSpeech.setSpeechRate(speechRate);
                textToSpeech.setPitch(pitch);
                setUtteranceProgressListener();
                Log.d(TAG, "TTS初始化成功");
                if (onInitListener != null) {
                    onInitListener.onInitSuccess();
                }
            }
        } else {
            release(); // so that the next init starts a new engine
            Log.e(TAG, "TTS初始化失败，状态码: " + status);
            if (onInitListener != null) {
                onInitListener.onInitFailed("TTS初始化失败，状态码: " + status);
            }
        }
    }

    private void setUtteranceProgressListener() {
        if (textToSpeech != null) {
            // isSpeaking is driven by these engine callbacks, not by speak calls, so it turns true
            // only once an utterance actually starts.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    isSpeaking = true;
                    Log.d(TAG, "开始播报: " + utteranceId);
                    if (onSpeakListener != null) {
                        onSpeakListener.onSpeakStart();
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    isSpeaking = false;
                    Log.d(TAG, "播报完成: " + utteranceId);
                    if (onSpeakListener != null) {
                        onSpeakListener.onSpeakComplete();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    isSpeaking = false;
                    Log.e(TAG, "播报出错: " + utteranceId);
                    if (onSpeakListener != null) {
                        onSpeakListener.onSpeakError("播报出错");
                    }
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    isSpeaking = false;
                    Log.e(TAG, "播报出错，错误码: " + errorCode);
                    if (onSpeakListener != null) {
                        onSpeakListener.onSpeakError("播报出错，错误码: " + errorCode);
                    }
                }
            });
        }
    }

    public boolean speak(String text) {
        return speak(text, false);
    }

    /**
     * Returns false both for empty text and when not initialized. In the second case the text may
     * still be spoken later from the re-init callback, which does not apply the empty-text check.
     */
    public boolean speak(String text, boolean clearQueue) {
        if (!isInitialized) {
            Log.e(TAG, "TTS未初始化，请先调用init()方法");
            if (context != null) {
                Log.d(TAG, "尝试重新初始化TTS");
                init(context, new OnInitListener() {
                    @Override
                    public void onInitSuccess() {
                        speakInternal(text, clearQueue);
                    }

                    @Override
                    public void onInitFailed(String errorMsg) {
                        Log.e(TAG, "重新初始化失败: " + errorMsg);
                    }
                });
            }
            return false;
        }

        if (text == null || text.trim().isEmpty()) {
            Log.w(TAG, "播报文本为空");
            return false;
        }

        return speakInternal(text, clearQueue);
    }

    private boolean speakInternal(String text, boolean clearQueue) {
        // Every utterance is queued with QUEUE_ADD. Without clearQueue the text waits behind
        // anything already queued.
        if (clearQueue) {
            stop();
        }

        Map<String, String> params = new HashMap<>();
        // The current time in milliseconds is used as the utterance id.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + System.currentTimeMillis());

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the map's string form is passed as the utterance id.
            result = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, params.toString());
        } else {
            result = textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, (HashMap<String, String>) params);
        }

        if (result == TextToSpeech.SUCCESS) {
            Log.d(TAG, "开始播报文本: " + text);
            return true;
        } else {
            Log.e(TAG, "播报失败，返回码: " + result);
            return false;
        }
    }


    public void stop() {
        // Acts only while isSpeaking is true, so text that is queued but whose onStart has not
        // fired yet is not stopped.
        if (textToSpeech != null && isSpeaking) {
            textToSpeech.stop();
            isSpeaking = false;
            Log.d(TAG, "停止播报");
        }
    }

    private float speechRate = 1.0f; // 语速，默认1.0
    private float pitch = 1.0f; // 音调，默认1.0

    public void setSpeechRate(float rate) {
        // Clamped to 0.5–2.0; for example, 3.0 becomes 2.0 and 0.1 becomes 0.5. The value is kept
        // even when there is no engine yet.
        this.speechRate = Math.max(0.5f, Math.min(2.0f, rate));
        if (textToSpeech != null) {
            textToSpeech.setSpeechRate(speechRate);
        }
    }

    /**
     * 设置音调
     */
    public void setPitch(float pitch) {
        // Uses the same 0.5–2.0 clamp as the speech rate, and the value is likewise kept for
        // onInit.
        this.pitch = Math.max(0.5f, Math.min(2.0f, pitch));
        if (textToSpeech != null) {
            textToSpeech.setPitch(this.pitch);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * 是否正在播报
     */
    public boolean isSpeaking() {
        return isSpeaking;
    }

    /**
     * 设置播报监听器
     */
    public void setOnSpeakListener(OnSpeakListener listener) {
        this.onSpeakListener = listener;
    }

    /**
     * onInit also calls this on failure, after which isInitialized is false so the next init
     * creates a new engine. It does nothing when no engine exists, and listeners and rate settings
     * survive it.
     */
    public void release() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            isInitialized = false;
            isSpeaking = false;
            Log.d(TAG, "TTS资源已释放");
        }
    }

    /**
     * TTS初始化监听器
     */
    public interface OnInitListener {
        void onInitSuccess();

        void onInitFailed(String errorMsg);
    }

    /**
     * TTS播报监听器
     */
    public interface OnSpeakListener {
        void onSpeakStart();

        void onSpeakComplete();

        void onSpeakError(String errorMsg);
    }
}
