// Stand-in for the Boxing image picker (com.bilibili.boxing, a device picker): tells whether a
// raw image was shown.
package com.bilibili.boxing.loader;

public interface IBoxingCallback {
    void onSuccess();

    void onFail(Throwable t);
}
