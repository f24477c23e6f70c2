// Stand-in for the contact service (another service of the maker, not available): answers the
// contact routing key with the row of table contacts that has the asked code.
package contact

import java.sql.{Connection, DriverManager}

import anorm._
import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.ContactRouting
import play.api.libs.json.{JsValue, Json}

class ContactService(connection: Connection) extends RPC {

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (ContactRouting.CONTACT, RoutingStore.RPC_EXCHANGE, Seq((getContact _, ContactRouting.CONTACT_GET, None)))

  def getContact(message: JsValue): String = {
    val code = (message \ "code").as[Int]
    SQL"select codecontact, nom, email from contacts where codecontact = $code"
      .as((SqlParser.int("codecontact") ~ SqlParser.str("nom") ~ SqlParser.get[Option[String]]("email")).map {
        case code ~ name ~ email => Json.obj("code" -> code, "name" -> name, "email" -> email)
      }.singleOpt)(connection)
      .getOrElse(Json.obj()).toString()
  }
}

object ContactService {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    new ContactService(DriverManager.getConnection(config.getString("db.default.url"),
      config.getString("db.default.username"), config.getString("db.default.password")))
  }
}
