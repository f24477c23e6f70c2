// Stand-in for the maker's messaging library (not available): the exchange names.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "rpc"
  val TOPIC_EXCHANGE = "topic"
}
