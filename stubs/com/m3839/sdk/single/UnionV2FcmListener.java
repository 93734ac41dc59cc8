// Stand-in for the real-name SDK's verdict callback (see UnionFcmSDK).
package com.m3839.sdk.single;

public interface UnionV2FcmListener {
    void onSucceed(UnionFcmUser user);
    void onFailed(int code, String msg);
}
