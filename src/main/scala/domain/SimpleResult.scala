/*
 * Converts optional counts of inserted, updated and deleted rows to and from JSON.
 */
package domain
import play.api.libs.json.{Reads, Writes}
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class SimpleResult(
  insert:Option[Int],
  update:Option[Int],
  delete:Option[Int]
                       )

object SimpleResult{
  /**
   * None fields are left out of the written object, so SimpleResult(Some(2), None, None) writes
   * {"insert":2}.
   */
  implicit val resultWrites:Writes[SimpleResult] = (
    (JsPath \ "insert").writeNullable[Int] and
      (JsPath \ "update").writeNullable[Int] and
      (JsPath \ "delete").writeNullable[Int]
    )(unlift(SimpleResult.unapply))

  /**
   * Absent or null keys read as None, so {"insert":2} reads back as SimpleResult(Some(2), None,
   * None).
   */
  implicit val resultReads: Reads[SimpleResult] = (
    (JsPath \ "insert").readNullable[Int] and
      (JsPath \ "update").readNullable[Int] and
      (JsPath \ "delete").readNullable[Int]
    )(SimpleResult.apply _)
}
