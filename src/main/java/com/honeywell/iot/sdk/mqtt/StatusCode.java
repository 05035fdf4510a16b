package com.honeywell.iot.sdk.mqtt;

/**
 * SDK状态码
 */

public class StatusCode {

    ///成功
    public static final short REASON_CODE_OK                                              = 0;

    //读取配置文件失败
    public static final short REASON_CODE_READ_CONFIG_FAILED                            = 11000;
}
