package com.honeywell.iot.sdk.mqtt;

/**
 * SDK状态码
 */

public class StatusCode {

    ///成功
    public static final short REASON_CODE_OK                                              = 0;

    //读取配置文件失败
    public static final short REASON_CODE_READ_CONFIG_FAILED                            = 11000;

    //连接失败(证书或私钥读取失败,或Paho没有给出原因码的连接错误)
    public static final short REASON_CODE_CONNECT_FAILED                                = 11001;
}
