// 替身后台（stand-in backend）的一部分：启动时在本机 RabbitMQ 上声明应用消费的交换机与每个账号的队列（连不上就记一行日志，照常启动）。
package standin;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONObject;

class MqSetup {
    static final String EXCHANGE = "APP_MSG_TOPIC_EXCHANGE";

    /** 主题交换机 APP_MSG_TOPIC_EXCHANGE（持久），每个账号一个持久队列 app.topic.<id>，以同名路由键绑定 */
    static void declareQueues(Store db) {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        factory.setUsername("admin");
        factory.setPassword("<RABBITMQ_PASSWORD>");   // 应用发送的就是这个字面值
        factory.setConnectionTimeout(3000);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(EXCHANGE, "topic", true);
            for (JSONObject u : db.users) {
                String name = "app.topic." + u.optString("id");
                channel.queueDeclare(name, true, false, false, null);
                channel.queueBind(name, EXCHANGE, name);
            }
            System.out.println("RabbitMQ: 已声明 " + EXCHANGE + " 与 " + db.users.size() + " 个队列");
        } catch (Exception e) {
            System.out.println("RabbitMQ 不可用，跳过队列声明：" + e);
        }
    }
}
