// Stand-in for the maker's messaging library (not available): publishes through RabbitMQ.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit, TimeoutException}

import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory

/**
  * The one connection to the broker named by the setting rabbitmq.host
  */
object Broker {
  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(ConfigFactory.load().getString("rabbitmq.host"))
    factory.newConnection()
  }
}

trait Producer {

  /**
    * Publishes a message on the topic exchange
    */
  def sendTopic(routingKey: String, message: String): Unit = {
    val channel = Broker.connection.createChannel()
    try {
      channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC, true)
      channel.basicPublish(RoutingStore.TOPIC_EXCHANGE, routingKey, null, message.getBytes(UTF_8))
    } finally channel.close()
  }

  /**
    * Sends a request on the RPC exchange and waits for its reply
    */
  def sendRPC(routingKey: String, message: String): String = {
    val channel = Broker.connection.createChannel()
    try {
      channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT, true)
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      val reply = new ArrayBlockingQueue[String](1)
      channel.basicConsume(replyQueue, true, (_: String, delivery: Delivery) =>
        if (correlationId == delivery.getProperties.getCorrelationId) reply.offer(new String(delivery.getBody, UTF_8)),
        (_: String) => ())
      val properties = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build()
      channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, properties, message.getBytes(UTF_8))
      Option(reply.poll(10, TimeUnit.SECONDS)).getOrElse(throw new TimeoutException(s"No reply on $routingKey"))
    } finally channel.close()
  }
}
