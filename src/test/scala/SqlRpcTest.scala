/*
 * Each test sends a JSON request on an AuthorizationRouting key and checks the reply. It also
 * reads the executions and journal tables to see the status and lines recorded for the call.
 */
import ServiceFixture._
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.AuthorizationRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

/**
  * The SQL requests, sent over RabbitMQ to the handlers that ModuleReq registers at start
  */
class SqlRpcTest {

  /**
   * Fails on a reply that is not JSON. The stubbed sendRPC throws after ten seconds without an
   * answer.
   */
  private def send(routingKey: String, body: JsValue): JsValue = {
    Json.parse(new Producer {}.sendRPC(routingKey, body.toString()))
  }

  /**
   * Every request carries jeton "t" and user "u", and the given fields are added after them.
   */
  private def sqlInput(fields: (String, Json.JsValueWrapper)*) = Json.obj("jeton" -> "t", "user" -> "u") ++ Json.obj(fields: _*)

  /**
   * The statut of the execution with the highest id.
   */
  private def lastStatus = query("select statut from executions order by id desc limit 1")

  @Before def clean(): Unit = reset()

  @Test def execRunsTheRequestAndKeepsItsJournal(): Unit = {
    sql("insert into parametres values ('maximumNumberTry', '5')")
    val request = "update parametres set valeur='6' where identifiant='maximumNumberTry'"
    // A successful exec answers {"result": 1}, the count of changed rows. The execution ends at
    // statut 2 with two journal lines.
    assertEquals(Json.obj("result" -> 1), send(AUTHORIZATION_SQL_EXEC, sqlInput("request" -> request)))
    assertEquals("6", query("select valeur from parametres"))
    assertEquals("2", lastStatus)
    assertEquals("2", query("select count(*) from journal"))
  }

  @Test def execRefusesDropAndRequestsChangingNothing(): Unit = {
    // drop is refused in lower and upper case alike with error 401, and the execution is marked 3.
    // The table keeps its row.
    assertEquals(401, (send(AUTHORIZATION_SQL_EXEC, sqlInput("request" -> "drop table contacts")) \ "error").as[Int])
    assertEquals("3", lastStatus)
    assertEquals(401, (send(AUTHORIZATION_SQL_EXEC, sqlInput("request" -> "DROP TABLE contacts")) \ "error").as[Int])
    assertEquals("1", query("select count(*) from contacts"))
    // A delete on the empty parametres table changes 0 rows, which gives error 400 and statut 3.
    assertEquals(400, (send(AUTHORIZATION_SQL_EXEC, sqlInput("request" -> "delete from parametres")) \ "error").as[Int])
    assertEquals("3", lastStatus)
  }

  @Test def selectAnswersTheRowsAsObjects(): Unit = {
    val rows = send(AUTHORIZATION_SQL_SELECT, sqlInput("request" -> "select login, codecontact from utilisateurs"))
    // Rows come back under "resultat" as objects keyed by column, with codecontact as a number.
    assertEquals(Json.obj("resultat" -> Json.arr(Json.obj("login" -> "bob", "codecontact" -> 1))), rows)
    assertEquals(401, (send(AUTHORIZATION_SQL_SELECT, sqlInput("request" -> "DROP TABLE contacts")) \ "error").as[Int])
    // A missing request gives 402, and a missing jeton gives 400.
    assertEquals(402, (send(AUTHORIZATION_SQL_SELECT, sqlInput()) \ "error").as[Int])
    assertEquals(400, (send(AUTHORIZATION_SQL_SELECT, Json.obj("user" -> "u")) \ "error").as[Int])
  }

  @Test def selectListAnswersThePlayEvolutionsForRequestOne(): Unit = {
    // numberOfRequest "1" answers the play_evolutions rows, the first with id 1. Request "2"
    // answers a single space, which is not JSON, so the raw sendRPC is used there.
    val rows = (send(AUTHORIZATION_SQL_SELECT_LIST, sqlInput("numberOfRequest" -> "1")) \ "resultat").as[Seq[JsValue]]
    assertEquals(1, (rows.head \ "id").as[Int])
    assertEquals(" ", new Producer {}.sendRPC(AUTHORIZATION_SQL_SELECT_LIST, sqlInput("numberOfRequest" -> "2").toString()))
  }

  @Test def getDescribesRequestOne(): Unit =
    // Request 1 is described by its id, its table name and the role "SuperAdmin".
    assertEquals(Json.obj("id" -> 1, "name" -> "play_evolutions", "who" -> "SuperAdmin"), send(AUTHORIZATION_SQL_GET, sqlInput()))
}
