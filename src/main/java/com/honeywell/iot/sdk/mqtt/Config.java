/*
 * Holds the broker URL, client id and optional CA certificate, client certificate, key file and
 * key password paths for an MQTT connection. Values come from a constructor, from the setters, or
 * from a properties file read once when the path constructor runs. Reading never throws: errors
 * are printed and the affected fields stay null.
 */
package com.honeywell.iot.sdk.mqtt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * MQTT配置相关的信息
 */
public class Config {
    /**
     * Only stored and returned; readConfig uses its own argument, not this field.
     */
    private String configPath;
    private String broker;
    private String clientId;
    private String caCrtFile;
    private String crtFile;
    private String keyFile;
    private String keyPassword;

    /**
     * Every field starts null until the setters fill it.
     */
    public Config()
    {

    }

    /**
     * Reads the file at once. If the file is missing or unreadable, the constructor still returns,
     * with broker and the other fields left null.
     */
    public Config(String configPath)
    {
        this.configPath = configPath;
        readConfig(configPath);
    }

    /**
     * The certificate, key and password fields stay null.
     */
    public Config(String broker, String clientId)
    {
        this.broker = broker;
        this.clientId = clientId;
    }

    /**
     * The certificate paths come first here, while broker and clientId come last, the reverse of
     * the two-argument constructor.
     */
    public Config(String caCrtFile, String crtFile, String keyFile, String password, String broker, String clientId)
    {
        this.caCrtFile = caCrtFile;
        this.crtFile = crtFile;
        this.keyFile = keyFile;
        this.keyPassword = password;
        this.broker = broker;
        this.clientId = clientId;
    }

    ///读取配置信息
    private void readConfig(String configPath)
    {
        Properties configPro = new Properties();
        try
        {
            InputStream in = new FileInputStream(configPath);
            configPro.load(in);

            // Iteration order is unspecified, so each key is matched on its own. A key repeated in
            // the file keeps only its last value.
            Enumeration ert = configPro.propertyNames();

            while (ert.hasMoreElements())
            {
                String key = (String)ert.nextElement();
                String value = configPro.getProperty(key);
                // Matching is exact and case-sensitive. For example, "BrokerUrl" misses every
                // branch and lands in the else branch.
                if (key.compareTo("brokerurl") == 0) {
                    broker = value;
                } else if (key.compareTo("clientid") == 0) {
                    clientId = value;
                } else if (key.compareTo("cacertpath") == 0) {
                    caCrtFile = value;
                } else if (key.compareTo("certpath") == 0) {
                    crtFile = value;
                } else if (key.compareTo("keypath") == 0) {
                    keyFile = value;
                } else if (key.compareTo("keypassword") == 0) {
                    keyPassword = value;
                } else {
                    // An unknown key is only reported; the loop goes on to the remaining keys.
                    System.out.println("error key");
                }
            }
            in.close();
        } catch (Exception e) {
            // Any failure, such as a missing file or a malformed escape, ends up here. Because
            // load runs before any assignment, no field is set in that case.
            System.out.println(e);
        }
    }

    public String getConfigPath() {
        return configPath;
    }

    /**
     * Changing the path does not re-read the file.
     */
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getBroker() {
        return broker;
    }

    public void setBroker(String broker) {
        this.broker = broker;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCaCrtFile() {
        return caCrtFile;
    }

    public void setCaCrtFile(String caCrtFile) {
        this.caCrtFile = caCrtFile;
    }

    public String getCrtFile() {
        return crtFile;
    }

    public void setCrtFile(String crtFile) {
        this.crtFile = crtFile;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
