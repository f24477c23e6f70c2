/*
 * Tests sign-in through the running service. A login with basic credentials gives a JWT that is
 * also stored on the user, check accepts only that stored token, logout clears it, and wrong
 * passwords are counted up to the maximum. Each test starts from reset(), with user bob and
 * password pw.
 */
import java.util.Base64

import ServiceFixture._
import fr.aquasys.rabbitmq.api.constant.ApplicationStatisticRouting
import org.junit.Assert._
import org.junit.{Before, Test}
import pdi.jwt.{Jwt, JwtAlgorithm}
import play.api.libs.json.Json
import play.api.test.Helpers._

class SignInTest {

  /**
   * Logs bob in with the right password and returns the token that the body holds as a JSON
   * string.
   */
  private def login(): String = contentAsJson(request(POST, "/login", basic("bob", "pw"))).as[String]

  @Before def clean(): Unit = reset()

  @Test def loginGivesAStoredTokenWithTheLicensedModules(): Unit = {
    // PIEZO has 3 licences and QUALITO has 0, and only PIEZO is expected in the token's license
    // claim.
    sql("insert into parametres_installation values ('PIEZO', 3), ('QUALITO', 0)")
    // The listener must exist before the login, since the statistics are published during it.
    val statistics = listen(ApplicationStatisticRouting.STATISTIC_USER_CREATE)
    val result = request(POST, "/login", basic("bob", "pw"), "Module" -> "WEB")
    assertEquals(OK, status(result))
    val token = contentAsJson(result).as[String]
    assertEquals(token, query("select token from utilisateurs where login = 'bob'"))
    // The token must verify with HS256 and the key "test secret".
    assertTrue(Jwt.isValid(token, "test secret", Seq(JwtAlgorithm.HS256)))
    // A JWT is three base64url parts split by dots. The second part is the JSON payload, decoded
    // here without checking the signature.
    val payload = Json.parse(Base64.getUrlDecoder.decode(token.split("\\.")(1)))
    assertEquals(Seq("PIEZO"), (payload \ "license").as[Seq[String]])
    // Each statistics() call takes the next message, so the first must have type LOGIN and the
    // second must have module SIEAU.
    assertEquals("LOGIN", (Json.parse(statistics()) \ "type").as[String])
    assertEquals("SIEAU", (Json.parse(statistics()) \ "module").as[String])
  }

  @Test def checkAcceptsOnlyTheStoredToken(): Unit = {
    val token = login()
    // The token goes in a header named token, with a Bearer prefix. A forged value gives 401, and
    // a missing header gives 400.
    assertEquals(OK, status(request(GET, "/check", "token" -> s"Bearer $token")))
    assertEquals(UNAUTHORIZED, status(request(GET, "/check", "token" -> "Bearer forged.token.value")))
    assertEquals(BAD_REQUEST, status(request(GET, "/check")))
  }

  @Test def logoutClearsTheToken(): Unit = {
    val token = login()
    val payload = new String(Base64.getUrlDecoder.decode(token.split("\\.")(1)))
    // A logout with bob's payload signed by another key is expected to change nothing, so the
    // check that follows still accepts the real token.
    request(POST, "/logout", "Authorization" -> s"Bearer ${Jwt.encode(payload, "another key", JwtAlgorithm.HS256)}")
    assertEquals(OK, status(request(GET, "/check", "token" -> s"Bearer $token")))
    assertEquals(OK, status(request(POST, "/logout", "Authorization" -> s"Bearer $token")))
    // Logout sets the stored token to null. After that the same token fails check with 401, and a
    // second logout gives 400. A logout without any header gives 401.
    assertNull(query("select token from utilisateurs where login = 'bob'"))
    assertEquals(UNAUTHORIZED, status(request(GET, "/check", "token" -> s"Bearer $token")))
    assertEquals(BAD_REQUEST, status(request(POST, "/logout", "Authorization" -> s"Bearer $token")))
    assertEquals(UNAUTHORIZED, status(request(POST, "/logout")))
  }

  @Test def wrongPasswordsCountUntilTooManyRequests(): Unit = {
    // With a maximum of 2, a wrong password counts 1 and a right one resets the count to 0. The
    // next wrong one counts 1, and the one after gives 429. From then on even the right password
    // gets 429.
    sql("insert into parametres values ('maximumNumberTry', '2')")
    assertEquals(UNAUTHORIZED, status(request(POST, "/login", basic("bob", "bad"))))
    assertEquals("1", query("select nbessaisconnexion from utilisateurs where login = 'bob'"))
    assertEquals(OK, status(request(POST, "/login", basic("bob", "pw"))))
    assertEquals("0", query("select nbessaisconnexion from utilisateurs where login = 'bob'"))
    assertEquals(UNAUTHORIZED, status(request(POST, "/login", basic("bob", "bad"))))
    assertEquals(TOO_MANY_REQUESTS, status(request(POST, "/login", basic("bob", "bad"))))
    assertEquals(TOO_MANY_REQUESTS, status(request(POST, "/login", basic("bob", "pw"))))
  }

  @Test def loginRefusesUnknownExpiredOrMissingCredentials(): Unit = {
    // A missing Authorization header, an unknown login and a datefin two days past each give 401.
    assertEquals(UNAUTHORIZED, status(request(POST, "/login")))
    assertEquals(UNAUTHORIZED, status(request(POST, "/login", basic("alice", "pw"))))
    sql("update utilisateurs set datefin = now() - interval '2 days'")
    assertEquals(UNAUTHORIZED, status(request(POST, "/login", basic("bob", "pw"))))
  }
}
