import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import com.rabbitmq.client.BuiltinExchangeType
import contact.ContactService
import fr.aquasys.rabbitmq.api.{Broker, RoutingStore}
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.JsValue
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._
import play.api.{Application, Play}

import scala.concurrent.Future

/**
  * The service as Play starts it (application.conf, Module, the database and RabbitMQ), shared by
  * every test class of the run, and the contact service stand-in beside it.
  */
object ServiceFixture {

  lazy val app: Application = {
    val application = new GuiceApplicationBuilder().build()
    Play.start(application)
    new ContactService(application.injector.instanceOf[Database].getConnection())
    application
  }

  def sql(statements: String*): Unit = app.injector.instanceOf[Database].withConnection { connection =>
    statements.foreach(connection.createStatement().execute)
  }

  def query(request: String): String = app.injector.instanceOf[Database].withConnection { connection =>
    val result = connection.createStatement().executeQuery(request)
    if (result.next()) result.getString(1) else null
  }

  /**
    * Empties the tables, then adds the user bob (password "pw") of contact 1
    */
  def reset(): Unit = sql(
    "delete from journal", "delete from executions", "delete from utilisateurs", "delete from contacts",
    "delete from parametres", "delete from parametres_installation", "delete from parametres_sieau",
    "insert into contacts values (1, 'Bob', 'bob@example.org')",
    "insert into utilisateurs(login, password, codecontact) values ('bob', 'pw', 1)")

  def request(method: String, path: String, headers: (String, String)*): Future[Result] =
    route(app, FakeRequest(method, path).withHeaders(headers: _*)).get

  def basic(login: String, password: String): (String, String) =
    "Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$login:$password".getBytes))

  def requestJson(method: String, path: String, body: JsValue): Future[Result] =
    route(app, FakeRequest(method, path).withJsonBody(body)).get

  private lazy val channel = {
    val channel = Broker.connection.createChannel()
    channel.exchangeDeclare(RoutingStore.TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC, true)
    channel
  }

  /**
    * Keeps what is published on the topic exchange with this routing key; each call of the
    * answer gives the next message, waiting for it up to two seconds
    */
  def listen(routingKey: String): () => String = {
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, RoutingStore.TOPIC_EXCHANGE, routingKey)
    () => Iterator.continually { Thread.sleep(50); channel.basicGet(queue, true) }.take(40)
      .collectFirst { case response if response != null => new String(response.getBody, UTF_8) }.orNull
  }
}
