/*
 * Android Service that subscribes to a per-account RabbitMQ queue and turns each incoming message
 * into vibration, speech and a system notification. onStartCommand lazily builds the connection
 * factory and the TextToSpeech engine, then starts a background thread. That thread opens the
 * connection and channel, binds the queue and registers a consumer; if setup fails, it aborts the
 * connection and retries on a fresh thread after 5 seconds. Each delivery is parsed from JSON and
 * acknowledged. When messageData is non-empty, the service vibrates and speaks at most once per 3
 * seconds and posts a notification. onDestroy releases speech, interrupts the thread and closes
 * the connection and channel.
 */
package com.ralrevik.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.patrol.PatrolActivity;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RabbitMQService extends Service implements TextToSpeech.OnInitListener {
    public final static String TAG = "RabbitMQService";

    /**
     * Set through setMessageListener, for example by a client that obtained the service from
     * CustomBinder.
     */
    private IServerMessageListener messageListener;
    /**
     * Built once; the null check in onStartCommand keeps later start commands from rebuilding it.
     */
    private ConnectionFactory mConnFactory;
    /**
     * Assigned on the subscribe thread; the consumer uses it to ack and onDestroy closes it.
     */
    Channel mChannel;
    Handler handler;
    /**
     * Created in initTextToSpeech and set to null in onDestroy; the consumer checks for null
     * before speaking.
     */
    private TextToSpeech mTTS;
    /**
     * Time in ms of the last vibrate-and-speak. It starts at 0, so the first message always passes
     * the 3-second gate.
     */
    private long lastMsgTime;
    /**
     * Incremented after each notification, so every message gets its own id and does not replace
     * an earlier one.
     */
    int notifyID;
    Connection mConnection;
    Vibrator vibrator;
    /**
     * Replaced on each retry, so it refers to the latest connection attempt.
     */
    Thread subscribeThread;
    @Override
    public void onCreate() {
        super.onCreate();
        Tools.print(TAG, "onCreate");
        notifyID = 0;
        vibrator =(Vibrator) getSystemService(VIBRATOR_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Can run many times for one instance. The null checks make a repeat call while connected
        // do nothing new.
        Tools.print(TAG, "onStartCommand");
        if(mConnFactory == null)
            initConnectionFactory();

        if (mTTS == null)
            initTextToSpeech();

        // Connecting runs off the main thread because newConnection blocks on network I/O, which
        // Android forbids on the main thread.
        if(mConnection == null || mChannel == null)
            startConnectionThread();

        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void initConnectionFactory() {
        Tools.print(TAG, "initConnectionFactory");
        mConnFactory = new ConnectionFactory();
        // The host is read only when the factory is built, so a later change to the server
        // override does not reach this instance.
        mConnFactory.setHost (Constants.MQ_HOST());
        mConnFactory.setPort(BuildConfig.MQ_PORT);
        mConnFactory.setUsername(BuildConfig.MQ_USERNAME);
        mConnFactory.setPassword("<RABBITMQ_PASSWORD>");
        // Recovery reconnects an established connection after a network failure. The retry in
        // createMQConsumer handles only exceptions thrown during the initial setup.
        mConnFactory.setAutomaticRecoveryEnabled(true); //断线重连
    }

    private void initTextToSpeech() {
        // Engine start-up is asynchronous; the status arrives later in onInit on this object.
        mTTS = new TextToSpeech(this, this);
        mTTS.setPitch(1);//方法可以用来调节语调，取值1为正常，小于1则音调较低，大于1则音调较高，取值越大，音调越高。
        mTTS.setSpeechRate(1);//合成语音的语速，取值1为正常速度，小于1语速变慢，大于1语速变快，取值越大，语速越快。
    }

    @Override
    public void onInit(int i) {
        Tools.print(TAG, "TTS OnInit = "+i);
        if(i == TextToSpeech.SUCCESS){
            // Only the missing-data and not-supported results lead to the toast; other results are
            // silent.
            int result = mTTS.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // The toast is posted to the main looper with a 1.5 s delay so it runs on the UI
                // thread.
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.showShortToast(getApplicationContext(), "语音数据丢失或不支持");
                    }
                }, 1500);
            }
        }
    }

    private void startConnectionThread() {
        // Each call creates a new thread; the older reference is simply overwritten.
        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                createMQConsumer();
            }
        });
        subscribeThread.start();
    }


    private void createMQConsumer(){
        try {
            mConnection = mConnFactory.newConnection();
            mChannel = mConnection.createChannel();
            // Prefetch of 1: the broker sends the next message only after the current one is
            // acked.
            mChannel.basicQos(1);
            mChannel.addShutdownListener(new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException e) {
                    Tools.print(TAG, "ShutDownSignalException = "+e.getMessage());
                }
            });
            // Queue and routing key are a build-config prefix plus the account ID; for example
            // prefix "q_" and ID 42 give "q_42". A null account throws here, is caught and retried
            // every 5 s.
            String rountingKey = BuildConfig.MQ_ROUTING_KEY + AppBase.getInstance().getAccount().ID;
            String queue_key = BuildConfig.MQ_QUEUE_NAME + AppBase.getInstance().getAccount().ID;
            Tools.print("xyDebug", "rountingKey = " + rountingKey + " queue_key = " + queue_key);
            // Binds an existing queue without declaring it; a bind failure throws and goes to the
            // retry path.
            mChannel.queueBind(queue_key, BuildConfig.MQ_EXCHANGE, rountingKey);

            // autoAck is false, so each delivery is acked by hand in handleDelivery.
            mChannel.basicConsume(queue_key, false, new DefaultConsumer(mChannel) {
                @Override
                public void handleDelivery(String consumerTag,
                                           Envelope envelope,
                                           AMQP.BasicProperties properties,
                                           byte[] body)
                        throws IOException {
                    super.handleDelivery(consumerTag, envelope, properties, body);
                    if (body == null)
                        return;
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String jsonMsg = new String(body);

                    Map<String, Object> msg = new HashMap<>();
                    // On a parse error the map stays empty, so msgDesc is null and the message is
                    // acked but not shown.
                    try {
                        JSONObject json = new JSONObject(jsonMsg);
                        // Four fields are collected, but only messageData is read below. optString
                        // returns "" for a missing key, so the length check also skips that case.
                        msg.put("messageType", json.optInt("messageType"));
                        msg.put("createTime", json.optString("createTime"));
                        msg.put("messageId", json.optString("messageId"));
                        msg.put("messageData", json.optString("messageData"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Tools.print(TAG, "handleDelivery = " + jsonMsg);
                    long deliveryTag = envelope.getDeliveryTag();
                    // The ack happens before vibration, speech and notification, so a failure in
                    // those steps does not cause redelivery.
                    mChannel.basicAck(deliveryTag, false);  //确认消息已收到
                    String msgDesc = (String) msg.get("messageData");
                    if(msgDesc != null && msgDesc.length() > 0) {
                        // Messages at 0 ms and 2000 ms: the second skips vibration and speech but
                        // still notifies. A message at 3500 ms passes, since 3500 > 3000.
                        // lastMsgTime moves only when the gate passes.
                        if(System.currentTimeMillis() - lastMsgTime > 3000) {
                            // 振动并语音播报
                            vibrator.cancel();
                            // cancel first, so a 1000 ms vibration restarts instead of
                            // overlapping.
                            vibrator.vibrate(1000);

                            if(mTTS != null) {
                                // QUEUE_ADD appends to any speech already playing instead of
                                // cutting it off.
                                mTTS.speak(msgDesc, TextToSpeech.QUEUE_ADD, null, "");
                            }
                            lastMsgTime = System.currentTimeMillis();
                        }
                        //提示
                        toCreateNotification(msgDesc);
                    }
                }

                @Override
                public void handleConsumeOk(String consumerTag) {
                    super.handleConsumeOk(consumerTag);
                    Tools.print(TAG, "handleConsumeOk = " + consumerTag);
                }
            });
        } catch(Exception e) {
            // Any setup failure reaches this point, including a failed connect, a failed bind or a
            // missing account.
            Tools.print(TAG, "Connection broken: " + e.getMessage());
            e.printStackTrace();
            if (mConnection != null) mConnection.abort(); // 关掉这次打开的连接再重试
            try {
                Thread.sleep(5000); // 暂停 5 秒后重试
            } catch (InterruptedException e1) {
                return; // 服务销毁时中断，不再重试
            }
            startConnectionThread(); // 在新线程上重试，栈不随重试加深
        }
    }

    /**
     * Callable from a bound client through CustomBinder.getService.
     */
    public void setMessageListener(IServerMessageListener listener) {
        this.messageListener = listener;
    }

    @Override
    public void onDestroy() {
        Tools.print(TAG, "onDestroy");
        if(mTTS != null){
            mTTS.stop(); //停止播报语音
            mTTS.shutdown(); //通过这个方法释放所有语音资源。
            mTTS = null;
        }

        // The interrupt matters during the 5-second retry sleep, where it makes the thread return
        // instead of retrying.
        if(subscribeThread != null && !subscribeThread.isInterrupted()){
            subscribeThread.interrupt();
            subscribeThread = null;
        }

        // isOpen checks skip a connection or channel that is already closed; close on the
        // connection also ends its channels.
        if(mConnection != null && mConnection.isOpen()) {
            try {
                mConnection.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(mChannel != null && mChannel.isOpen()){
            try {
                mChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Tools.print(TAG, "onBind");
        // A new binder is returned on each bind; getService hands back this instance for calls in
        // the same process.
        return new CustomBinder();
    }

    public class CustomBinder extends Binder{
        public RabbitMQService getService() {
            return RabbitMQService.this;
        }
    }

    private void toCreateNotification(String msg) {
        // 定义点击通知跳转页面
        Intent intent = new Intent(RabbitMQService.this, PatrolActivity.class);
        // SINGLE_TOP: if PatrolActivity is already on top, it receives the intent instead of a new
        // instance starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // which is updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,1,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);//获取通知管理器对象
        Notification.Builder builder=new Notification.Builder(this);
        // Icon resource looked up by name at runtime; getIdentifier returns 0 when the name does
        // not exist.
        int iconResId = getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        Notification notification;
        // From Android 8.0, a notification needs a channel. Creating an existing channel id again
        // keeps that channel's settings, so repeating this on every message does no harm.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String id = BuildConfig.CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(id, BuildConfig.CHANNEL_NAME, importance);
            notificationChannel.setDescription(BuildConfig.CHANNEL_DESC);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            // Create a notification and set the notification channel.
//          新版本通知适配8.0
            notification = builder
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setSmallIcon(iconResId)
                    .setContentTitle("巡检通知")
                    .setChannelId(id)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
            // Posts with the current id and then increments it.
            notificationManager.notify(notifyID++,notification);
        }
        else{
//          老版本类型
            notification=builder.setCategory(Notification.CATEGORY_ALARM)
                    .setContentTitle("巡检通知")
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(iconResId)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(notifyID++,notification);
        }
    }

}
