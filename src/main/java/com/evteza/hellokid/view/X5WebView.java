/*
 * A WebView subclass that turns on JavaScript and DOM storage, serves requests under the
 * /unisc/h5/ path from bundled assets, passes tel: links to a listener and loads every other link
 * inside itself. Picking files spans several calls. The chrome client stores the page's pending
 * callback and either lets the listener take over or opens the system picker. The hosting activity
 * must forward results to onActivityResult, which, like a listener that took over, ends in
 * callbackFiles delivering the URIs and clearing the callback. Back navigation first asks a
 * registered backHandler and otherwise uses WebView history.
 */
package com.evteza.hellokid.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.baidu.idl.face.main.utils.ContextUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.evteza.hellokid.utils.Cat;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class X5WebView extends WebView {
    /**
     * Receives tel: links and may take over custom file choosers; while null, tel: links are
     * dropped and the system picker is always used.
     */
    public X5WebViewListener mListener;
    private static final String TAG = "X5WebView";
    //选择文件类型
    private static final String CHOOSE_VIDEO = "custom_choose_video";
    /**
     * These three strings are the only fileChooseType values that let the listener take over the
     * chooser.
     */
    private static final String CHOOSE_IMAGE = "custom_choose_image";
    private static final String CHOOSE_DOCUMENT = "custom_choose_document";

    /**
     * maxVideoCount is reset to 0 after every chooser request, so a value from setMaxVideoCount
     * lasts for one request.
     */
    private int maxImgCount = 1;
    private int maxVideoCount = 0;
    private boolean isImgCrop = false;
    /**
     * Volatile so a handler set from any thread is seen by hasBackHandler and runBackHandler; null
     * means WebView history is used instead.
     */
    private volatile ValueCallback<String> backHandler;

    private Context mContext;
    /**
     * Cleared by callbackFiles, so a custom type set through setFileChooseType lasts only until
     * the next file result is delivered.
     */
    private String fileChooseType = "";
    /**
     * Passed unchanged to the listener; this class never parses it.
     */
    private String singleFileMaxSize = "";

    private WebViewClient client = new MyWebViewClient();
    /**
     * Pending page callback for the open chooser, set in onShowFileChooser and cleared by
     * callbackFiles. WebView expects exactly one onReceiveValue per chooser, and it will not open
     * a new one until it gets it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that onActivityResult matches to recognise results started by openFile.
     */
    private static final int REQ_PICK_FILE = 0x31e;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            boolean multipleChoose = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            Log.i(TAG, "onShowFileChooser: " + Arrays.toString(fileChooserParams.getAcceptTypes()) + "|" + multipleChoose);
            // Overwrites any earlier pending callback, so only the latest chooser request can
            // receive files.
            uploadMessageAboveL = filePathCallback;
            // A custom chooser type is first offered to the listener; the system picker opens unless it was handled
            if (!(CHOOSE_DOCUMENT.equals(fileChooseType) || CHOOSE_IMAGE.equals(fileChooseType) || CHOOSE_VIDEO.equals(fileChooseType)) ||
                    mListener == null ||
                    !mListener.onWebShowFileChooser(fileChooseType, fileChooserParams.getAcceptTypes(), fileChooserParams.getMode(), singleFileMaxSize)) {
                // With fileChooseType "" the first test is already true, so the listener is
                // skipped and the system picker opens. With "custom_choose_image" and a listener
                // returning true, openFile is skipped and the listener must end the request
                // through callbackFiles.
                openFile(fileChooserParams.getAcceptTypes(), fileChooserParams);
            }
            // Runs on both branches, after the listener or picker has been started.
            maxVideoCount = 0;
            // Returning true tells WebView the request is being handled and the stored callback
            // will be invoked later.
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A newly created ARGB_8888 bitmap is fully transparent, so videos show no poster
            // image before they play.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Cat.i(TAG, consoleMessage.message() +
                    "/" +
                    consoleMessage.lineNumber() +
                    "/" +
                    consoleMessage.sourceId());
            // Returning true marks the message as handled, so it is logged only through Cat.
            return true;
        }
    };

    public void setFileChooseType(String fileChooseType) {
        this.fileChooseType = fileChooseType;
    }


    public void setSingleFileMaxSize(String singleFileMaxSize) {
        this.singleFileMaxSize = singleFileMaxSize;
    }

    /**
     * Passing an empty array tells the page the choice was cancelled. A second call finds the
     * callback null and delivers nothing, but still clears fileChooseType.
     */
    public void callbackFiles(Uri[] files) {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(files);
            uploadMessageAboveL = null;
        }
        fileChooseType = "";
    }

    /**
     * Does nothing if the context is not backed by an activity; the result arrives with a request
     * code other than REQ_PICK_FILE, so onActivityResult here ignores it.
     */
    public void openDirectory(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initialUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        final FragmentActivity activity = ContextUtils.getActivity(getContext());
        if (activity != null) {
            activity.startActivityForResult(intent, 0xe9);
        }
    }

    private void openFile(String[] accept, WebChromeClient.FileChooserParams fileChooserParams) {
        // createIntent builds the picker intent from the page's accept types; ACTION_OPEN_DOCUMENT
        // is only a fallback if it returns null.
        Intent intent = fileChooserParams.createIntent();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        boolean multipleChoose = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        if (multipleChoose) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setType replaces any type createIntent set, so only the first accept type decides the
        // picker filter.
        intent.setType(getFileMimeType(accept));
        final FragmentActivity activity = ContextUtils.getActivity(getContext());
        if (activity != null) {
            try {
                // The result goes to the activity, which must pass it to onActivityResult so the
                // page callback is answered.
                activity.startActivityForResult(intent, REQ_PICK_FILE);
            } catch (ActivityNotFoundException e) {
                // Shows a short toast when no installed app can handle the intent.
                ToastUtils.showShort("请安装文件管理器");
            }
        }
    }

    private String getFileMimeType(String[] types) {
        String mimeExt = "*/*";
        if (types != null && types.length > 0) {
            String ext = types[0];
            if (ext != null) {
                switch (ext.toLowerCase()) {
                    case ".doc":
                        mimeExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
                        break;
                    case ".docx":
                        mimeExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
                        break;
                    case ".xls":
                        mimeExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
                        break;
                    case ".xlsx":
                        mimeExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
                        break;
                    case ".pdf":
                        mimeExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
                        break;
                }
            }
        }
        return mimeExt;
    }

    private static String getMimeType(String url) {
        String suffix = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }

    /**
     * Checks the part before the first slash of the first type: "image/png" gives true, while
     * ".jpg" has no slash and gives false.
     */
    private boolean isImageMimeType(String[] types) {
        if (types != null && types.length > 0) {
            String type = types[0];
            if (type != null) {
                final int index = type.indexOf("/");
                if (index >= 0) {
                    final String mime = type.substring(0, index);
                    return "image".equalsIgnoreCase(mime);
                }
            }
        }
        return false;
    }

    /**
     * Only sets a background colour; the clients, settings and download listener are installed by
     * the two-argument constructor, which layout inflation calls.
     */
    public X5WebView(Context context) {
        super(context);
        setBackgroundColor(85621);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // This is a static setting, so it applies to every WebView in the process, not just this
        // one.
        setWebContentsDebuggingEnabled(false);
        mContext = context;
        setWebViewClient(client);
        setWebChromeClient(chromeClient);
        initWebViewSettings();
        // Downloads are only logged; nothing is saved or opened.
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("-----------", url);
            }
        });
    }

    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Ignores the HTTP cache, so every request goes to the network unless interceptRequest
        // serves it from assets.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setSavePassword(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // Strictly greater than LOLLIPOP, so API 21 keeps the default; on later APIs HTTPS pages
        // may load HTTP subresources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        }
        webSetting.setBlockNetworkImage(false);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    public void setMaxImageCount(int maxImgCount) {
        this.maxImgCount = maxImgCount;
    }

    public void setMaxVideoCount(int maxVideoCount) {
        this.maxVideoCount = maxVideoCount;
    }

    public void setIsImageCrop(boolean imgCrop) {
        this.isImgCrop = imgCrop;
    }

    /**
     * The host activity must call this from its own onActivityResult. A single pick gives [uri];
     * several picks arrive as ClipData with getData() null, e.g. three items give a three-element
     * array; a cancel or null data gives an empty array. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + data);
        if (requestCode == REQ_PICK_FILE) {
            if (data != null && resultCode == Activity.RESULT_OK) {

                final Uri uri = data.getData();
                final ClipData clipData = data.getClipData();

                // A single result comes back in getData(), so ClipData is read only when that is
                // null.
                if (uri != null || clipData == null) {
                    callbackFiles(new Uri[]{uri});
                } else {
                    final int count = clipData.getItemCount();
                    final Uri[] uris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    callbackFiles(uris);
                    return;
                }
            } else {
                callbackFiles(new Uri[]{});
            }
        }
    }

    public void setListener(X5WebViewListener listener) {
        this.mListener = listener;
    }

    /**
     * True exactly when runBackHandler would act: a handler is set or history has an earlier
     * entry.
     */
    public boolean hasBackHandler() {
        return backHandler != null || canGoBack();
    }

    public void runBackHandler() {
        // Read once into a local so a concurrent setBackHandler(null) between the check and the
        // call cannot cause a NullPointerException.
        ValueCallback<String> handler = this.backHandler;
        if (handler != null) {
            // The handler is not cleared after use, so it keeps taking back presses until
            // setBackHandler(null) is called.
            handler.onReceiveValue("back");
        } else {
            goBack();
        }
    }

    public void setBackHandler(ValueCallback<String> callback) {
        this.backHandler = callback;
    }

    public interface X5WebViewListener {

        void webViewTel(Uri uri);

        /**
         * Returning true takes charge of the pending callback, which the listener must end through
         * callbackFiles; the default false keeps the system picker.
         */
        default boolean onWebShowFileChooser(String fileChooseType, String[] acceptTypes, int fileChooseModel, String singleFileMaxSize) {
            return false;
        }
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        /**
         * Older-API overload; both overloads share the same logic. Every URL other than tel: is
         * reloaded into this view, and returning true stops WebView's own handling, so no link
         * leaves this view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            if (url.startsWith(WebView.SCHEME_TEL)) {
                if (mListener != null) {
                    mListener.webViewTel(Uri.parse(url));
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            if (url.startsWith(WebView.SCHEME_TEL)) {
                if (mListener != null) {
                    mListener.webViewTel(Uri.parse(url));
                }
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Cat.e(TAG, "onReceivedHttpError: " + request.getUrl());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Cat.e(TAG, "onReceivedError: " + request.getUrl() + "/" + error.getDescription());
            super.onReceivedError(view, request, error);
        }

        /**
         * WebView calls this on a background thread, so interceptRequest must not touch views.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return interceptRequest(request);
        }
    }

    /**
     * Asset folder prefix, without a leading slash because AssetManager paths are relative.
     */
    static String MAP_FOLDER = "unisc/h5/";

    protected WebResourceResponse interceptRequest(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        if (path != null) {
            Log.i(TAG, "interceptRequest: " + path);
            String folder = "/unisc/h5/";
            if (path.startsWith(folder)) {
                return getWebRespFromLocalFile(path.substring(folder.length()));
            }
        }
        return null;
    }

    /**
     * The path "/unisc/h5/" leaves url "", so fileName "unisc/h5/" gains "index.html". The empty
     * url then has no extension and is served as text/html.
     */
    private WebResourceResponse getWebRespFromLocalFile(String url) {
        try {
            String fileName = MAP_FOLDER + url;
            if (fileName.endsWith("/")) {
                fileName = fileName + "index.html";
            }
            Log.i(TAG, "getWebRespFromLocalFile: " + fileName);
            // The open stream is handed to the response for WebView to read.
            InputStream is = getContext().getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
            String mimeType = null;
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!TextUtils.isEmpty(fileExt)) {
                // Set by hand so scripts and WebAssembly always get these types, whatever
                // MimeTypeMap's table holds.
                if (url.endsWith(".js") || url.endsWith(".mjs")) {
                    mimeType = "application/javascript";
                } else if (url.endsWith(".wasm")) {
                    mimeType = "application/wasm";
                } else {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                }
            } else {
                // Paths without an extension, such as "about", are treated as HTML pages.
                mimeType = "text/html";
            }
            Map<String, String> headers = new HashMap<String, String>();
            // Lets pages from any origin read these asset responses.
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse(mimeType, null, 200, "OK", headers, is);
        } catch (Exception e) {
            Log.e(TAG, "handle: ", e);
        }
        return null;
    }
}
