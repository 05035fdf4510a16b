package com.honeywell.iot.sdk.mqtt;

/*
IOT连接器
 */
public interface IotConnector {
    //初始化配置（SSL模式）
    int init(String caCrtFile, String crtFile, String keyFile, String keyPassword, String broker, String clientId);

    //初始化配置（TCP模式)
    int init(String broker, String clientId);

    //初始化配置读取config.properties文件
    int init(String configPath);

    //注册
    int register(String registerMsg);

    //发送消息
    int sentMessage(String topic, String message);

    //设置接收消息回调
    void setReceiveMsgCallback(IotCallback callback);

    //订阅topic
    int subTopic(String topic);

    //取消订阅topic
    int unsubTopic(String topic);

    //关闭
    int close();
}
