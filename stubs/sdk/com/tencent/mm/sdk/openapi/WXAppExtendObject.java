/*
 * Stand-in for the WeChat SDK's app content object: the shared data, in memory or in a file.
 */
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements IMediaObject {
    public byte[] fileData;
    public String filePath;
}
