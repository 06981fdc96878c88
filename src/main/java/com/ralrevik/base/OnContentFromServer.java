/*
 * A single method fills an object's fields from a JSON object returned by the server.
 */
package com.ralrevik.base;

import org.json.JSONObject;

/**
 * 由服务器返回的 JSON 填充内容的数据对象
 */
public interface OnContentFromServer {
    void getFromJSON(JSONObject object);
}
