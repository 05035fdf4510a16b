/*
 * Exercises two MqttConnector instances at once, each on its own thread. One is set up from a
 * properties file, subscribes to "/hi", unsubscribes, resubscribes and then waits. The other is
 * set up from a broker URL and client id, registers, publishes to "/hi" and finally sends "stop".
 * The isStop flag is set by MyCallback when "stop" arrives, and this ends the first thread's wait.
 * Every step compares its return code with REASON_CODE_OK and ends its thread on failure.
 */
package com.honeywell.iot.sdk.mqtt;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Test {

    public static void main(String[] args) {
        // Only starts the threads, so main returns while they keep running.
        new Test();
    }

    public Test() {
        // Timing lets the first thread catch "stop": it is resubscribed about 4 s after start,
        // while "stop" is sent after about 1 s plus 50 × 0.5 s, so about 26 s in.
        new Thread(new TestSsl()).start();
        new Thread(new TestTcp()).start();
    }

    /**
     * Written by MyCallback on the message-delivery thread and polled by TestSsl.
     */
    boolean isStop = false;

    public class TestSsl implements Runnable {
        public void run() {
            MqttConnector sslConnector = new MqttConnector();
            // The system property iot.config overrides the default file path.
            int code = sslConnector.init(System.getProperty("iot.config", "C:\\Work\\Go\\src\\cloudpaas\\iotsdk\\src\\main\\resources\\config.properties"));
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "SSL init success");
            } else {
                log(code, "SSL init failed");
                return;
            }

            Gson gson = new Gson();
            // Gson takes the JSON keys from the DeviceInfo field names deviceId, deviceName and
            // deviceLoginTime.
            String deviceInfo = gson.toJson(new DeviceInfo("1001", "device1", "2017-4-19"));
            code = sslConnector.register(deviceInfo);
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "SSL register success");
            } else {
                log(code, "SSL register failed");
                return;
            }

            // The callback is set before subscribing, so a handler is already in place when
            // messages for the topic start to arrive.
            sslConnector.setReceiveMsgCallback(new MyCallback());
            String topic = "/hi";
            code = sslConnector.subTopic(topic);
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "SSL subTopic:" + topic + " success");
            } else {
                log(code, "SSL subTopic:" + topic + " failed");
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            code = sslConnector.unsubTopic(topic);
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "SSL unsubTopic:" + topic + " success");
            } else {
                log(code, "SSL unsubTopic:" + topic + " failed");
                return;
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            code = sslConnector.subTopic(topic);
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "SSL subTopic:" + topic + " success");
            } else {
                log(code, "SSL subTopic:" + topic + " failed");
                return;
            }

            // Apart from an early failure, the only way out is isStop turning true, which is
            // checked every 50 ms before close is called.
            while (true) {
                if (isStop) {
                    code = sslConnector.close();
                    if (code == StatusCode.REASON_CODE_OK) {
                        log(code, "SSL close success");
                    } else {
                        log(code, "SSL close failed");
                    }
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class TestTcp implements Runnable {
        public void run() {
            MqttConnector tcpConnector = new MqttConnector();
            // The system property iot.broker overrides the default broker URL; the client id is
            // fixed.
            int code = tcpConnector.init(System.getProperty("iot.broker", "tcp://10.78.116.161:1883"), "0002");
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "TCP init success");
            } else {
                log(code, "TCP init failed");
                return;
            }

            Gson gson = new Gson();
            String deviceInfo = gson.toJson(new DeviceInfo("1002", "device1", "2017-4-19"));
            code = tcpConnector.register(deviceInfo);
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "TCP register success");
            } else {
                log(code, "TCP register failed");
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The post-decrement test runs exactly 50 times, with i going from 49 down to 0, so
            // the payloads are "Hello 49" through "Hello 0".
            for (int i = 50; i-- > 0; ) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                code = tcpConnector.sentMessage("/hi", "Hello " + i);
                if (code == StatusCode.REASON_CODE_OK) {
                    log(code, "TCP sent msg success");
                } else {
                    log(code, "TCP sent msg failed");
                    return;
                }
            }

            // The return code is ignored. This payload is the one MyCallback checks for to end the
            // other thread.
            tcpConnector.sentMessage("/hi", "stop");

            code = tcpConnector.close();
            if (code == StatusCode.REASON_CODE_OK) {
                log(code, "TCP close success");
            } else {
                log(code, "TCP close failed");
            }
        }
    }

    private void log(int code, String msg) {
        System.out.println("code:" + code + "," + msg);
    }

    class MyCallback extends IotCallback {
        /**
         * message.toString() gives the payload as text, so only a payload that is exactly "stop"
         * sets the flag.
         */
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            System.out.println("SSL receive:" + message.toString());
            if (message.toString().equals("stop")) {
                isStop = true;
            }
        }
    }

    /**
     * Used only for serialisation: the field names become the JSON keys of the registration
     * message.
     */
    class DeviceInfo {
        String deviceId;
        String deviceName;
        String deviceLoginTime;

        public DeviceInfo(String _deviceId, String _deviceName, String _deviceLoginTime) {
            deviceId = _deviceId;
            deviceName = _deviceName;
            deviceLoginTime = _deviceLoginTime;
        }
    }
}
