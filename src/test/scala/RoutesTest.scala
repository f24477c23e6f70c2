/*
 * Checks that the generated API docs list exactly the user paths, and that reverse routes build
 * the right method and URL from a prefix.
 */
import ServiceFixture._
import akka.stream.Materializer
import controllers.{ReverseApiHelpController, ReverseUserController}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsObject
import play.api.mvc.Call
import play.api.test.Helpers._

class RoutesTest {

  /**
   * Lazy, so the shared app starts only when a test first reads it.
   */
  private implicit lazy val materializer: Materializer = app.materializer

  @Test def apiDocsListTheUserPaths(): Unit = {
    val docs = request(GET, "/api-docs")
    assertEquals(OK, status(docs))
    val paths = (contentAsJson(docs) \ "paths").as[JsObject].keys
    assertEquals(Set("/login", "/logout", "/check", "/reset", "/resetByEmail", "/verifyResetCode", "/initPassword", "/resetMobile"), paths)
    assertEquals(OK, status(request(GET, "/api-docs/user")))
  }

  @Test def reverseRoutesAddASlashOnlyWhenThePrefixLacksOne(): Unit = {
    // The prefix "/app" has no trailing slash, so one is inserted before login. With "/" nothing
    // is added, giving "/resetMobile".
    assertEquals(Call("POST", "/app/login"), new ReverseUserController("/app").login())
    assertEquals(Call("PUT", "/resetMobile"), new ReverseUserController("/").updatePasswordMobile())
    assertEquals(Call("GET", "/api-docs/user"), new ReverseApiHelpController("/").getResource())
  }
}
