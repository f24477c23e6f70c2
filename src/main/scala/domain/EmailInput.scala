/*
 * Reads a JSON body with a required string email and an optional module into EmailInput; a missing
 * email fails the read.
 */
package domain
import play.api.libs.json.Reads
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class EmailInput(email:String, module:Option[String])

object EmailInput{
  implicit val reads: Reads[EmailInput] = (
  (JsPath \ "email").read[String] and
    (JsPath \ "module").readNullable[String]
  )(EmailInput.apply _)
}
