// Stand-in for the Boxing image picker (com.bilibili.boxing, a device picker): a picked file.
package com.bilibili.boxing.model.entity;

public abstract class BaseMedia {
    protected final String path;

    protected BaseMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
