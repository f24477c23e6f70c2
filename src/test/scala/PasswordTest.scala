/*
 * Tests the password endpoints through the running service: asking for a reset by login or email,
 * checking a reset code, the first password mail, and changing the password with a token or a
 * code. Each test starts from reset(), which leaves bob on contact 1 and no parameters. Stored
 * codes and attempt counts are read straight from the database. Mails are caught by listening on
 * the mail routing key before the request, since a queue bound later would miss the message.
 */
import java.util.UUID

import ServiceFixture._
import fr.aquasys.rabbitmq.api.constant.MailRouting
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import play.api.test.Helpers._

class PasswordTest {

  /**
   * Gives null when bob has no reset code stored.
   */
  private def resetCode = query("select resetpassword from utilisateurs where login = 'bob'")

  private def attempts = query("select nbessaisconnexion from utilisateurs where login = 'bob'")

  @Before def clean(): Unit = reset()

  @Test def resetStoresATokenAndMailsIt(): Unit = {
    // Stores the application name that the test expects as the "[Sieau]" prefix of the mail
    // subject.
    sql("insert into parametres_sieau values ('applicationName', 'SIEAU', 'Sieau')")
    val mails = listen(MailRouting.MAIL_SEND)
    assertEquals(OK, status(requestJson(POST, "/reset", Json.obj("login" -> "bob"))))
    // UUID.fromString throws on text that is not a UUID, so this asserts that a web reset stores a
    // UUID token.
    UUID.fromString(resetCode)
    val mail = Json.parse(mails())
    assertEquals("[Sieau] Mot de passe oublié ?", (mail \ "subject").as[String])
    assertEquals("bob@example.org", (mail \ "to").as[String])
    val message = (mail \ "message").as[String]
    Seq("bob", resetCode, "http://localhost:3000").foreach(text => assertTrue(message.contains(text)))
  }

  @Test def mobileResetMailsACodeWithTheModelOfTheModelsDirectory(): Unit = {
    val mails = listen(MailRouting.MAIL_SEND)
    assertEquals(OK, status(requestJson(POST, "/reset", Json.obj("login" -> "bob", "module" -> "MOBILE"))))
    // For module MOBILE the whole message must equal the code sentence, while the web mail is only
    // checked for the texts it contains.
    assertEquals(s"Code $resetCode pour bob", (Json.parse(mails()) \ "message").as[String])
  }

  @Test def resetRefusesUnknownUsersAndContactsWithoutEmail(): Unit = {
    // An unknown login gives 404, and a body without login gives 400. Once the contact has no
    // email, even bob gives 404.
    assertEquals(NOT_FOUND, status(requestJson(POST, "/reset", Json.obj("login" -> "alice"))))
    assertEquals(BAD_REQUEST, status(requestJson(POST, "/reset", Json.obj("module" -> "WEB"))))
    sql("update contacts set email = null")
    assertEquals(NOT_FOUND, status(requestJson(POST, "/reset", Json.obj("login" -> "bob"))))
  }

  @Test def resetByEmailFindsTheOnlyUserOfTheEmail(): Unit = {
    assertEquals(OK, status(requestJson(POST, "/resetByEmail", Json.obj("email" -> "bob@example.org"))))
    UUID.fromString(resetCode)
    assertEquals(NOT_FOUND, status(requestJson(POST, "/resetByEmail", Json.obj("email" -> "x@example.org"))))
    sql("insert into utilisateurs(login, password, codecontact) values ('alice', 'pw', 1)")
    // A second user on contact 1 makes the email match two logins, which is answered with 413
    // instead of picking one.
    assertEquals(REQUEST_ENTITY_TOO_LARGE, status(requestJson(POST, "/resetByEmail", Json.obj("email" -> "bob@example.org"))))
  }

  @Test def verifyResetCodeCountsWrongCodes(): Unit = {
    // With code 1234 and a maximum of 2, a right code gives 200. A wrong one gives 404 and counts
    // 1 attempt. The next wrong one gives 429, and after that so does the right code.
    sql("update utilisateurs set resetpassword = '1234'", "insert into parametres values ('maximumNumberTry', '2')")
    def verify(code: String) = status(requestJson(POST, "/verifyResetCode", Json.obj("login" -> "bob", "resetCode" -> code)))
    assertEquals(OK, verify("1234"))
    assertEquals(NOT_FOUND, verify("0000"))
    // attempts is read as text, so the count is compared with "1".
    assertEquals("1", attempts)
    assertEquals(TOO_MANY_REQUESTS, verify("0000"))
    assertEquals(TOO_MANY_REQUESTS, verify("1234"))
  }

  @Test def initPasswordMailsATokenOnceUntilItIsUsed(): Unit = {
    val mails = listen(MailRouting.MAIL_SEND)
    assertEquals(OK, status(requestJson(POST, "/initPassword", Json.obj("login" -> "bob"))))
    val message = (Json.parse(mails()) \ "message").as[String]
    Seq("Bob", "bob", resetCode, "http://localhost:3000").foreach(text => assertTrue(message.contains(text)))
    // While bob's token is still stored, a second init gives 409.
    assertEquals(CONFLICT, status(requestJson(POST, "/initPassword", Json.obj("login" -> "bob"))))
  }

  @Test def updatePasswordWithTheResetToken(): Unit = {
    sql("update utilisateurs set resetpassword = 'token'")
    val update = Json.obj("password" -> "new", "token" -> "token")
    assertEquals(OK, status(requestJson(PUT, "/reset", update)))
    // A successful update clears resetpassword, so reusing the same token below gives 400.
    assertNull(resetCode)
    // Logging in with the new password proves that it was stored.
    assertEquals(OK, status(request(POST, "/login", basic("bob", "new"))))
    assertEquals(BAD_REQUEST, status(requestJson(PUT, "/reset", update)))
  }

  @Test def updatePasswordMobileWithTheResetCode(): Unit = {
    sql("update utilisateurs set resetpassword = '1234'", "insert into parametres values ('maximumNumberTry', '2')")
    def update(code: String) = status(requestJson(PUT, "/resetMobile", Json.obj("login" -> "bob", "password" -> "new", "resetCode" -> code)))
    // Unlike verifyResetCode, a wrong code gives 400 here, but it still counts one attempt. The
    // right code brings the count back to 0.
    assertEquals(BAD_REQUEST, update("0000"))
    assertEquals("1", attempts)
    assertEquals(OK, update("1234"))
    assertEquals("0", attempts)
    assertEquals("new", query("select password from utilisateurs where login = 'bob'"))
    // With the count already at the maximum of 2, even the right code is refused with 429.
    sql("update utilisateurs set resetpassword = '1234', nbessaisconnexion = 2")
    assertEquals(TOO_MANY_REQUESTS, update("1234"))
  }
}
