package com.ralrevik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrevik.shaowu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ShaoWu";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "V.20221206";
  public static final boolean MODIFY_IMAGE = false;
  public static final boolean CLOCK_IN = true;
  public static final boolean TEST = false;
  public static final String ICON_RES_ID = "@mipmap/shaowu";
  public static final String QR_RES_ID = "shaowu_qr";
  public static final String MINI_PROGRAM_NAME = "邵武智慧停车";
  public static final String PUBLIC_QR_NAME = "邵武智慧停车";
  public static final String FILES_AUTHORITY = "com.ralrevik.shaowu.fileProvider";
  public static final String PATROL_BRANCH = "";
  public static final String CONSTRUCTION_BRANCH = "app";
  public static final String MERCHANT_BRANCH = "merchant-app";
  public static final String BASE_DOMAIN = "https://parking.example/api";
  public static final boolean MQ_ENABLE = true;
  public static final String MQ_HOST = "203.0.113.88";
  public static final int MQ_PORT = 5672;
  public static final String MQ_USERNAME = "admin";
  public static final String MQ_PASSWORD = "YOUR_MQ_PASSWORD";
  public static final String MQ_EXCHANGE = "APP_MSG_TOPIC_EXCHANGE";
  public static final String MQ_QUEUE_NAME = "app.topic.";
  public static final String MQ_ROUTING_KEY = "app.topic.";
  public static final String CHANNEL_ID = "com.ralrevik.shaowu.notification_channel_id";
  public static final String CHANNEL_NAME = "com.ralrevik.shaowu.notification_name";
  public static final String CHANNEL_DESC = "com.ralrevik.shaowu.notification_describtion";
}
