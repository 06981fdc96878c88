#!/usr/bin/env bash
# 启动本机的 RabbitMQ，并建立 RabbitMQService 使用的账号 admin（密码即代码里发送的那个）
set -euo pipefail
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  (rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
  for i in $(seq 1 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
fi
rabbitmqctl -q await_startup
rabbitmqctl -q add_user admin '<RABBITMQ_PASSWORD>' 2>/dev/null || rabbitmqctl -q change_password admin '<RABBITMQ_PASSWORD>'
rabbitmqctl -q set_permissions -p / admin '.*' '.*' '.*'
