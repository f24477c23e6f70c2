// Stand-in for the maker's messaging library (not available): logs to Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)
  def error(message: String): Unit = logger.error(message)
  def debug(message: String): Unit = logger.debug(message)
}
