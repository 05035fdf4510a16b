/*
 * Runs MqttConnector against a live local broker, over plain TCP on port 1883 and over TLS on 8883
 * with certificate files under target/certs. Subscribers' callbacks feed one queue per test
 * instance, and tests poll it with a timeout, so a null poll means nothing arrived. Failure cases
 * require only a non-OK code, except a missing config file, which must give READ_CONFIG_FAILED.
 * The last test starts the program class with stdout captured and checks that every thread it
 * starts has ended.
 */
package com.honeywell.iot.sdk.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * 连接broker.sh启动的mosquitto
 */
public class MqttConnectorTest {
    private static final int OK = StatusCode.REASON_CODE_OK;
    private static final String TCP = "tcp://127.0.0.1:1883";
    private static final String CONFIG = "src/main/resources/config.properties";
    private static final String CERTS = "target/certs/";

    //收到的消息,记为"topic:message"
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * Connects over plain TCP and sets the callback before subscribing, so every message on the
     * topic goes to the shared queue.
     */
    private MqttConnector receiver(String clientId, String topic) {
        MqttConnector connector = new MqttConnector();
        assertEquals(OK, connector.init(TCP, clientId));
        connector.setReceiveMsgCallback(new IotCallback() {
            public void messageArrived(String topic, MqttMessage message) {
                // MqttMessage.toString gives the payload as text, which the expected strings rely
                // on.
                received.add(topic + ":" + message);
            }
        });
        assertEquals(OK, connector.subTopic(topic));
        return connector;
    }

    private static int sslInit(MqttConnector connector, String keyPassword, String broker) {
        return connector.init(CERTS + "ca.crt", CERTS + "client.crt", CERTS + "client.key", keyPassword, broker, "test-ssl");
    }

    @Test
    public void tcpRegisterAndReceive() throws Exception {
        // The device also subscribes to its own test topic, so its later publish comes back
        // through the same queue.
        MqttConnector server = receiver("test-server", MqttConnector.REGISTER_TOPIC);
        MqttConnector device = receiver("test-device", "/test/tcp");
        assertEquals(OK, device.register("{\"deviceId\":\"1002\"}"));
        // The register message must be taken from the queue before hello is sent, so the order of
        // the two checks is fixed.
        assertEquals("/register:{\"deviceId\":\"1002\"}", received.poll(5, TimeUnit.SECONDS));
        assertEquals(OK, device.sentMessage("/test/tcp", "hello"));
        assertEquals("/test/tcp:hello", received.poll(5, TimeUnit.SECONDS));
        device.close();
        server.close();
    }

    @Test
    public void sslFromConfigFile() throws Exception {
        MqttConnector receiver = receiver("test-receiver", "/test/ssl");
        MqttConnector ssl = new MqttConnector();
        // The properties file must name the TLS listener and certificate files; the message then
        // reaches the TCP receiver, so both listeners must belong to one broker.
        assertEquals(OK, ssl.init(CONFIG));
        assertEquals(OK, ssl.sentMessage("/test/ssl", "over ssl"));
        assertEquals("/test/ssl:over ssl", received.poll(5, TimeUnit.SECONDS));
        ssl.close();
        receiver.close();
    }

    @Test
    public void sslFromCertificateFiles() {
        MqttConnector ssl = new MqttConnector();
        // The password must be the one that encrypts client.key.
        assertEquals(OK, sslInit(ssl, "123456", "ssl://localhost:8883"));
        ssl.close();
    }

    @Test
    public void nothingArrivesAfterUnsubTopic() throws Exception {
        MqttConnector connector = receiver("test-unsub", "/test/unsub");
        assertEquals(OK, connector.unsubTopic("/test/unsub"));
        assertEquals(OK, connector.sentMessage("/test/unsub", "lost"));
        // One second with nothing polled counts as proof that no message arrived.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        connector.close();
    }

    @Test
    public void nothingIsSentAfterClose() {
        MqttConnector connector = new MqttConnector();
        assertEquals(OK, connector.init(TCP, "test-close"));
        assertEquals(OK, connector.close());
        // Publishing on a closed client throws an MqttException, which failed maps to a non-OK
        // code.
        assertNotEquals(OK, connector.sentMessage("/test/close", "late"));
    }

    @Test
    public void failedInitNeverReturnsOk() {
        assertEquals(StatusCode.REASON_CODE_READ_CONFIG_FAILED, new MqttConnector().init("target/missing.properties"));
        // A wrong key password fails while decrypting the key; the next line tries TLS against the
        // plain TCP port.
        assertNotEquals(OK, sslInit(new MqttConnector(), "wrong", "ssl://localhost:8883"));
        assertNotEquals(OK, sslInit(new MqttConnector(), "123456", "ssl://127.0.0.1:1883"));
    }

    //程序Test:SSL客户端收到TCP客户端发的消息,两个客户端关闭后程序的线程都结束
    @Test
    public void programRunsBothClientsAndEnds() throws Exception {
        System.setProperty("iot.config", CONFIG);
        System.setProperty("iot.broker", TCP);
        // Threads alive now are recorded, so only threads started by the program are waited for
        // and checked.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The final check reads what the program prints, so stdout is captured, and it is restored
        // in finally even if the program throws.
        System.setOut(new PrintStream(log, true));
        try {
            new com.honeywell.iot.sdk.mqtt.Test();
            long deadline = System.currentTimeMillis() + 60000;
            // Each new non-daemon thread is joined for up to a second at a time until none remain
            // or 60 seconds pass, so a thread that never ends fails the assertion below instead of
            // hanging the test.
            for (Thread t; (t = startedThread(before)) != null && System.currentTimeMillis() < deadline; ) {
                t.join(1000);
            }
        } finally {
            System.setOut(out);
        }
        assertNull(startedThread(before));
        String text = log.toString();
        // The captured text is the failure message, so a failed run shows what the program
        // printed.
        assertTrue(text, text.contains("SSL receive:stop") && text.contains("code:0,SSL close success")
                && text.contains("code:0,TCP close success"));
    }

    private static Thread startedThread(Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped because they do not keep the JVM running.
            if (!t.isDaemon() && !before.contains(t)) {
                return t;
            }
        }
        return null;
    }
}
