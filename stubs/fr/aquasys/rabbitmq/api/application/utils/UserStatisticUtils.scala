// Stand-in for the maker's messaging library (not available): the user statistic messages.
package fr.aquasys.rabbitmq.api.application.utils

import play.api.libs.json.Json

object UserStatisticUtils {
  def login(login: String, module: String): String =
    Json.obj("type" -> "LOGIN", "login" -> login, "module" -> module).toString()

  def platform(login: String, platform: String, module: String): String =
    Json.obj("type" -> "PLATFORM", "login" -> login, "platform" -> platform, "module" -> module).toString()

  def logout(login: String): String =
    Json.obj("type" -> "LOGOUT", "login" -> login).toString()
}
