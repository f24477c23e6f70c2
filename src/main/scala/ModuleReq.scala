/*
 * Registers four SQL handlers from the injected SqlController as RPC endpoints. initRPC returns a
 * queue name, the RPC exchange, and a list of triples. Each triple holds a handler from JsValue to
 * String, the routing key for that operation, and SqlInput.getClass as its input class.
 */
import controllers.SqlController
import domain.SqlInput
import fr.aquasys.rabbitmq.api.constant.AuthorizationRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import play.api.libs.json.JsValue

import javax.inject.{Inject, Singleton}
import scala.concurrent.ExecutionContext
@Singleton
class ModuleReq @Inject()(implicit sqlcontroler: SqlController) extends RPC {

  /**
   * Supplies Play's default execution context as the implicit ExecutionContext for this class.
   */
  implicit val context: ExecutionContext = play.api.libs.concurrent.Execution.Implicits.defaultContext

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = {
    (AuthorizationRouting.AUTHORIZATION_SQL, RoutingStore.RPC_EXCHANGE, Seq[(JsValue => String, String, Option[Class[_]])](
      (sqlcontroler.executeReq, AuthorizationRouting.AUTHORIZATION_SQL_EXEC, Some(SqlInput.getClass)),
      (sqlcontroler.getRequest, AuthorizationRouting.AUTHORIZATION_SQL_GET, Some(SqlInput.getClass)),
      (sqlcontroler.select, AuthorizationRouting.AUTHORIZATION_SQL_SELECT, Some(SqlInput.getClass)),
      (sqlcontroler.selectReq, AuthorizationRouting.AUTHORIZATION_SQL_SELECT_LIST, Some(SqlInput.getClass))
    ))
  }
}
