package com.ralrevik.utils;

/**
 * 服务器推送消息的监听者
 */
public interface IServerMessageListener {
}
