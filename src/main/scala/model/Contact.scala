/*
 * A contact's name and optional email, read from JSON, where a missing email gives None.
 */
package model

import play.api.libs.json.{Json, Reads}

case class Contact(name: String, email: Option[String])

object Contact {
  implicit val reads: Reads[Contact] = Json.reads[Contact]
}
