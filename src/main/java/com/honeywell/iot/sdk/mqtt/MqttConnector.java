/*
 * Connects to an MQTT broker through Eclipse Paho and reports the results of publish, subscribe,
 * unsubscribe and close as int status codes instead of exceptions. Each init overload builds a
 * Config and hands it to connect. Connect creates the client field that all other public methods
 * share, so an init must run first. When the config has a CA file, connect adds a TLS socket
 * factory built from the CA, the client certificate and an encrypted PKCS#8 PEM key. Caught Paho
 * failures go through failed to become the returned code.
 */
package com.honeywell.iot.sdk.mqtt;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * IOT连接器的MQTT实现(Eclipse Paho)
 */
public class MqttConnector implements IotConnector {

    //注册消息的topic
    public static final String REGISTER_TOPIC = "/register";

    /**
     * Replaced by each connect call; it is null until an init overload has run, so any other
     * method called first throws NullPointerException.
     */
    private MqttClient client;

    public int init(String caCrtFile, String crtFile, String keyFile, String keyPassword, String broker, String clientId) {
        return connect(new Config(caCrtFile, crtFile, keyFile, keyPassword, broker, clientId));
    }

    public int init(String broker, String clientId) {
        return connect(new Config(broker, clientId));
    }

    public int init(String configPath) {
        Config config = new Config(configPath);
        // Without a broker the config counts as unread and no connection is tried.
        if (config.getBroker() == null) {
            return StatusCode.REASON_CODE_READ_CONFIG_FAILED;
        }
        return connect(config);
    }

    public int register(String registerMsg) {
        return sentMessage(REGISTER_TOPIC, registerMsg);
    }

    public int sentMessage(String topic, String message) {
        try {
            // A null message throws NullPointerException here, which is not caught.
            client.publish(topic, new MqttMessage(message.getBytes(StandardCharsets.UTF_8)));
            return StatusCode.REASON_CODE_OK;
        } catch (MqttException e) {
            return failed(e);
        }
    }

    public void setReceiveMsgCallback(IotCallback callback) {
        client.setCallback(callback);
    }

    public int subTopic(String topic) {
        try {
            client.subscribe(topic);
            return StatusCode.REASON_CODE_OK;
        } catch (MqttException e) {
            return failed(e);
        }
    }

    public int unsubTopic(String topic) {
        try {
            client.unsubscribe(topic);
            return StatusCode.REASON_CODE_OK;
        } catch (MqttException e) {
            return failed(e);
        }
    }

    public int close() {
        try {
            // If disconnect throws, close is skipped and the failure code is returned.
            client.disconnect();
            client.close();
            return StatusCode.REASON_CODE_OK;
        } catch (MqttException e) {
            return failed(e);
        }
    }

    ///连接broker,配置了证书时使用SSL
    private int connect(Config config) {
        try {
            client = new MqttClient(config.getBroker(), config.getClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // The CA path alone turns on TLS; the certificate, key file and password are then
            // required, and a missing one ends as CONNECT_FAILED.
            if (config.getCaCrtFile() != null) {
                options.setSocketFactory(sslSocketFactory(config));
            }
            client.connect(options);
            return StatusCode.REASON_CODE_OK;
        } catch (MqttException e) {
            // This catch must precede the general one so Paho reason codes survive; file, parsing
            // and decryption errors reach the next catch instead.
            return failed(e);
        } catch (Exception e) {
            System.out.println(e);
            return StatusCode.REASON_CODE_CONNECT_FAILED;
        }
    }

    ///Paho的原因码,为0(与成功相同)时返回SDK的连接失败
    private static int failed(MqttException e) {
        System.out.println(e);
        // A Paho code equal to REASON_CODE_OK becomes REASON_CODE_CONNECT_FAILED, so a caught
        // exception never reads as success; other codes pass through unchanged.
        return e.getReasonCode() == StatusCode.REASON_CODE_OK ? StatusCode.REASON_CODE_CONNECT_FAILED : e.getReasonCode();
    }

    ///信任caCrtFile中的CA,并用crtFile和加密的PEM私钥keyFile做客户端认证
    private static SSLSocketFactory sslSocketFactory(Config config) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, which is required before entries can be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", readCertificate(config.getCaCrtFile()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        // One password decrypts the PEM key, protects its keystore entry and is passed to kmf.init
        // to read that entry back; a null password throws here.
        char[] password = config.getKeyPassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", readPrivateKey(config.getKeyFile(), password), password,
                new Certificate[]{readCertificate(config.getCrtFile())});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static Certificate readCertificate(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    ///读取"BEGIN ENCRYPTED PRIVATE KEY"格式的PEM私钥
    private static PrivateKey readPrivateKey(String file, char[] password) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            // The cast accepts only an encrypted PKCS#8 block; any other PEM object, or an empty
            // file, throws, as does a wrong password in the next step.
            PKCS8EncryptedPrivateKeyInfo info = (PKCS8EncryptedPrivateKeyInfo) parser.readObject();
            return new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password)));
        }
    }
}
