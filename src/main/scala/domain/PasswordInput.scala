/*
 * Decodes a JSON body carrying a password and a token into a case class.
 */
package domain
import play.api.libs.json.Reads
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class PasswordInput(password:String, token:String)

object PasswordInput{
  /**
   * Both fields are required strings, so an absent or non-string field yields a JsError.
   */
  implicit val reads: Reads[PasswordInput] = (
    (JsPath \ "password").read[String] and
      (JsPath \ "token").read[String]
    )(PasswordInput.apply _)
}
