// Stand-in for the Boxing image picker (com.bilibili.boxing, a device picker): a picked image.
package com.bilibili.boxing.model.entity.impl;

import com.bilibili.boxing.model.entity.BaseMedia;

public class ImageMedia extends BaseMedia {
    public ImageMedia(String path) {
        super(path);
    }
}
