/*
 * Runs the message service against a RabbitMQ broker on this machine and checks what a pushed
 * message does on the device. setUp points the app at the StandIn server, opens a separate broker
 * channel and empties the queue. startService signs in, rebuilds the service from the Intent the
 * sign-in recorded, and waits until it consumes. publish then sends JSON bodies through the
 * exchange, and the checks read notifications, the vibrator and text-to-speech through Robolectric
 * shadows. The service must be destroyed before the connection is closed and the StandIn server
 * stopped.
 */
package com.ralrevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.ralrevik.utils.RabbitMQService;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Q1：RabbitMQ 推送消息（本机的真实 RabbitMQ）
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Used both as the routing key for publishing and as the queue whose consumers and message
     * count are read back.
     */
    private static final String QUEUE = "app.topic.1001";
    private Connection mConnection;
    private Channel mChannel;
    /**
     * Stays null until a test builds the service, so tearDown only destroys a service that was
     * really built and is still owned here.
     */
    private ServiceController<RabbitMQService> mService;

    @Before
    public void setUp() throws Exception {
        Ui.useServer(StandIn.start());
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername("admin");
        factory.setPassword("<RABBITMQ_PASSWORD>");
        mConnection = factory.newConnection();
        mChannel = mConnection.createChannel();
        // Messages left over from earlier runs would otherwise be delivered first and add
        // notifications that the exact size checks do not expect.
        mChannel.queuePurge(QUEUE);
    }

    @After
    public void tearDown() throws Exception {
        if (mService != null) {
            // The service is destroyed while the broker is still reachable, and only then is the
            // test's own connection closed.
            mService.destroy();
        }
        mConnection.close();
        StandIn.stop();
    }

    @Test
    public void messageToSignedInOfficerVibratesSpeaksAndNotifies() throws Exception {
        startService();

        publish("A002 欠费车辆，请及时处理");

        Ui.waitUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("com.ralrevik.shaowu.notification_channel_id", notification.getChannelId());
        assertEquals("A002 欠费车辆，请及时处理", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PatrolActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1000, shadowOf(vibrator()).getMilliseconds());
        assertEquals(Arrays.asList("A002 欠费车辆，请及时处理"), spoken());
    }

    @Test
    public void withinThreeSecondsOnlyNotifiesAndEmptyDataIsAckedAndIgnored() throws Exception {
        startService();
        publish("第一条");
        Ui.waitUntil(() -> notifications().size() == 1);
        // Stops the first message's vibration so the later isVibrating check shows only what the
        // second and third messages did.
        vibrator().cancel();

        // 空消息被确认后忽略：每次只投递一条未确认的消息，下一条能到说明它已确认
        publish("");
        publish("第二条");
        awaitNotifications(2);
        assertEquals("第二条", notifications().get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second message arrives inside the three-second window after the first, so it is only
        // shown as a notification.
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals(Arrays.asList("第一条"), spoken());

        // 3 秒后的消息再振动、播报。应用里的 System.currentTimeMillis() 未被换成 Robolectric 的假时钟（实测），
        // 所以真的等待；假时钟也同样推进，以免换了配置后测试失效
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        publish("第三条");
        awaitNotifications(3);
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(Arrays.asList("第一条", "第三条"), spoken());
        // No message is left waiting in the queue, which includes the empty one.
        assertEquals(0, mChannel.queueDeclarePassive(QUEUE).getMessageCount());
    }

    @Test
    public void failedBindingClosesItsConnectionAndRetryingEndsWithTheService() throws Exception {
        // 队列不存在：绑定失败，5 秒后重试
        mChannel.queueDelete(QUEUE);
        Ui.signIn("xj001", "123456");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built by hand with start flags 0 and start id 1 because Robolectric only records
        // startService calls.
        mService = Robolectric.buildService(RabbitMQService.class, intent).create().startCommand(0, 1);
        // The service logs "Connection broken" when binding to the missing queue fails, and after
        // that its own connection must be closed.
        Ui.waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Connection broken")));
        assertFalse(((Connection) field("mConnection")).isOpen());

        // The thread is fetched before destroy because the controller is dropped right after, and
        // field() needs a live mService.
        Thread retrying = (Thread) field("subscribeThread");
        mService.destroy();
        mService = null;
        // Waits at most two seconds, so a retry loop that ignores the destroy leaves the thread
        // alive and the assertion fails.
        retrying.join(2000);
        assertFalse(retrying.isAlive());
    }

    /**
     * Reads a private field of the service instance the controller currently holds, so mService
     * must already be built.
     */
    private Object field(String name) throws Exception {
        Field field = RabbitMQService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mService.get());
    }

    /** 巡检员登录；巡检界面启动消息服务（Robolectric 只记录 startService），按记录的 Intent 建立服务，等它在队列上消费 */
    private void startService() {
        Ui.signIn("xj001", "123456");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RabbitMQService.class.getName(), intent.getComponent().getClassName());
        mService = Robolectric.buildService(RabbitMQService.class, intent).create().startCommand(0, 1);
        Ui.waitUntil(() -> consumers() > 0);
    }

    /** 通知在消费线程上直接发出：只等真实时间，不推进主线程，所以振动不会在检查前按时结束 */
    private static void awaitNotifications(int count) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, then asserts the exact count, so a timeout fails
        // with the number actually posted.
        long end = System.currentTimeMillis() + 15000;
        while (notifications().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, notifications().size());
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Gives the live consumer count on the queue, and startService waits until it is above zero.
     */
    private int consumers() {
        try {
            return (int) mChannel.consumerCount(QUEUE);
        } catch (Exception e) {
            // Any broker failure while asking becomes a test failure instead of a silent zero.
            throw new AssertionError(e);
        }
    }

    private void publish(String data) throws Exception {
        // Each body gets a fresh nanoTime message id, so repeated publishes in one test never
        // share an id.
        JSONObject body = new JSONObject().put("messageType", 1).put("createTime", "2022-12-06 10:00:00")
                .put("messageId", String.valueOf(System.nanoTime())).put("messageData", data);
        mChannel.basicPublish("APP_MSG_TOPIC_EXCHANGE", QUEUE, null, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
