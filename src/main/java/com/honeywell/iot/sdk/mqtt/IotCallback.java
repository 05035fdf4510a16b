/*
 * Adapts the Paho MqttCallback so subclasses implement only messageArrived. The empty defaults
 * silently ignore connection loss and delivery completion.
 */
package com.honeywell.iot.sdk.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class IotCallback implements MqttCallback
{
    public void connectionLost(Throwable cause) {
    }

    public abstract void messageArrived(String topic, MqttMessage message) throws Exception;

    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
