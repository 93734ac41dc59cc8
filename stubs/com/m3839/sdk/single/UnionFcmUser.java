// Stand-in for the real-name SDK's signed-in user (see UnionFcmSDK).
package com.m3839.sdk.single;

public class UnionFcmUser {}
