/*
 * Decodes a JSON login request into a case class, with the module field optional.
 */
package domain
import play.api.libs.json.Reads
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class LoginInput(login:String, module:Option[String])

object LoginInput{
  /**
   * A missing or null "module" becomes None, while a missing "login" fails the whole read.
   */
  implicit val reads: Reads[LoginInput] = (
  (JsPath \ "login").read[String] and
    (JsPath \ "module").readNullable[String]
  )(LoginInput.apply _)
}
