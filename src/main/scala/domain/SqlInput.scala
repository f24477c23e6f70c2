/*
 * Holds an optional request and request count plus a jeton and user, read from and written to JSON
 * with Play JSON.
 */
package domain

import ai.x.play.json.Jsonx
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.Reads._

case class SqlInput(request: Option[String], numberOfRequest: Option[String], jeton: String, user: String)

object SqlInput {
  /**
   * Jsonx reads the Option fields as None when they are absent, but a missing jeton or user makes
   * reading fail.
   */
  implicit val readSql: Reads[SqlInput] = Jsonx.formatCaseClass[SqlInput]
  implicit val writes: OWrites[SqlInput] = Json.writes[SqlInput]

}
