// Stand-in for the Baidu face SDK's Callback (not served anywhere): the result of a licence call,
// 0 for success.
package com.baidu.idl.main.facesdk.callback;

public interface Callback {
    void onResponse(int errorCode, String msg);
}
