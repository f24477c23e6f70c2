// Stand-in for the maker's messaging library (not available): the routing keys this service uses.
package fr.aquasys.rabbitmq.api.constant

object AuthorizationRouting {
  val AUTHORIZATION_SQL = "authorization.sql"
  val AUTHORIZATION_SQL_EXEC = "authorization.sql.exec"
  val AUTHORIZATION_SQL_GET = "authorization.sql.get"
  val AUTHORIZATION_SQL_SELECT = "authorization.sql.select"
  val AUTHORIZATION_SQL_SELECT_LIST = "authorization.sql.select.list"
}

object ApplicationStatisticRouting {
  val STATISTIC_USER_CREATE = "statistic.user.create"
}

object MailRouting {
  val MAIL_SEND = "mail.send"
}

object ContactRouting {
  val CONTACT = "contact"
  val CONTACT_GET = "contact.get"
}
