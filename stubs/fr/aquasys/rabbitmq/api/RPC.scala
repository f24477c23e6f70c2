// Stand-in for the maker's messaging library (not available): serves RPC requests through RabbitMQ.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

import scala.util.control.NonFatal

/**
  * On construction, consumes the queue named by initRPC() on its direct exchange, bound to each
  * handler's routing key; each request's JSON body goes to the handler of its routing key, and
  * the handler's answer goes to the request's reply-to queue with its correlation id.
  */
trait RPC {

  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  {
    val (queue, exchange, handlers) = initRPC()
    val handlerByKey = handlers.map { case (handler, routingKey, _) => routingKey -> handler }.toMap
    val channel = Broker.connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, true)
    channel.queueDeclare(queue, true, false, false, null)
    handlerByKey.keys.foreach(channel.queueBind(queue, exchange, _))
    channel.basicConsume(queue, true, (_: String, delivery: Delivery) => {
      val request = delivery.getProperties
      try {
        val answer = handlerByKey(delivery.getEnvelope.getRoutingKey)(Json.parse(delivery.getBody))
        val properties = new AMQP.BasicProperties.Builder().correlationId(request.getCorrelationId).build()
        channel.basicPublish("", request.getReplyTo, properties, answer.getBytes(UTF_8))
      } catch {
        case NonFatal(e) => new LogUtil().error(s"RPC ${delivery.getEnvelope.getRoutingKey} failed: $e")
      }
    }, (_: String) => ())
  }
}
