// Stand-in for the maker's messaging library (not available): statistic module names.
package fr.aquasys.rabbitmq.api.application.constants

object StatisticModuleConstants {
  val SIEAU = "SIEAU"
}
