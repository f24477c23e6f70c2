/*
 * Reads a JSON body whose login and resetCode are both required strings into
 * LoginAndResetCodeInput; if either is missing, the read fails.
 */
package domain
import play.api.libs.json.Reads
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class LoginAndResetCodeInput(login:String, resetCode:String)

object LoginAndResetCodeInput{
  implicit val reads: Reads[LoginAndResetCodeInput] = (
  (JsPath \ "login").read[String] and
    (JsPath \ "resetCode").read[String]
  )(LoginAndResetCodeInput.apply _)
}
