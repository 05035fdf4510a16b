#!/bin/bash
# 启动测试用的MQTT broker(Debian的mosquitto),只监听127.0.0.1:
# 1883 TCP(匿名), 8883 SSL(需要客户端证书)。证书生成在target/certs
set -e
cd "$(dirname "$0")"
command -v mosquitto >/dev/null || { apt-get update -qq && apt-get install -y -qq mosquitto >/dev/null; }

d=$PWD/target/certs
if [ ! -f "$d/client.crt" ]; then
    mkdir -p "$d"
    sign="openssl x509 -req -days 365 -CA $d/ca.crt -CAkey $d/ca.key -CAcreateserial"
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=iot-test-ca -keyout "$d/ca.key" -out "$d/ca.crt"
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout "$d/server.key" -out "$d/server.csr"
    $sign -in "$d/server.csr" -out "$d/server.crt" -extfile <(echo subjectAltName=DNS:localhost,IP:127.0.0.1)
    # 客户端私钥用密码加密(与config.properties的keypassword一致)
    openssl genrsa -quiet -aes256 -passout pass:123456 -out "$d/client.key" 2048
    openssl req -new -subj /CN=iot-client -key "$d/client.key" -passin pass:123456 -out "$d/client.csr"
    $sign -in "$d/client.csr" -out "$d/client.crt"
fi

cat > target/mosquitto.conf <<CONF
user root
allow_anonymous true
log_dest file $PWD/target/mosquitto.log
listener 1883 127.0.0.1
listener 8883 127.0.0.1
cafile $d/ca.crt
certfile $d/server.crt
keyfile $d/server.key
require_certificate true
CONF

# 已在运行时不再启动
(echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null || mosquitto -c target/mosquitto.conf -d
for i in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0
    sleep 0.1
done
echo "mosquitto did not start, see target/mosquitto.log" >&2
exit 1
