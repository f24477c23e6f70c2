/*
 * Decodes a JSON body with a login, a password and a reset code, all required, into a case class.
 */
package domain
import play.api.libs.json.Reads
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class PasswordInputMobile(login:String, password:String, resetCode:String)

object PasswordInputMobile{
  /**
   * Fields are combined in declaration order, so apply receives login, password and resetCode
   * positionally, and any missing field yields a JsError.
   */
  implicit val reads: Reads[PasswordInputMobile] = (
    (JsPath \ "login").read[String] and
    (JsPath \ "password").read[String] and
      (JsPath \ "resetCode").read[String]
    )(PasswordInputMobile.apply _)
}
