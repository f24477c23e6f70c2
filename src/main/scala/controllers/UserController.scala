/*
 * Authenticates users over HTTP and runs their password flows. Login decodes Basic credentials and
 * returns a signed HS256 JWT, which it also stores through userDao.update; check compares a
 * presented Bearer token with userDao.getToken, and logout clears it. Login, reset-code
 * verification and the mobile password update all use one per-user failed-attempt counter in
 * userDao, checked against userDao.getMaximumConnexionAttempts. Reset and init requests store a
 * UUID or a short numeric code through userDao.resetPassword and publish an HTML mail on the mail
 * topic. updatePassword and updatePasswordMobile then look that value up and set it back to None.
 */
package controllers

import java.io.File
import java.security.SecureRandom
import java.util
import java.util.UUID
import javax.inject.Inject

import dao.rpc.ContactDaoRPC
import dao.{InstallParameterDao, UserDao}
import domain._
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.application.constants.StatisticModuleConstants
import fr.aquasys.rabbitmq.api.application.utils.UserStatisticUtils
import fr.aquasys.rabbitmq.api.constant.{ApplicationStatisticRouting, MailRouting}
import fr.aquasys.rabbitmq.util.LogUtil
import io.swagger.annotations.{Api, ApiOperation, ApiResponse, ApiResponses}
import model.User
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.io.Source
import pdi.jwt.{Jwt, JwtAlgorithm, JwtOptions}
import play.api.libs.json.{JsError, Json}
import play.api.mvc.{Action, Controller}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Properties, Success}

/**
  * Controller used to user authentification
  * @param userDao Dao to access to user data
  * @param userStationDao Dao to access to user_station table
  * @param installParameterDao Dao to access to license data
  * @param contactDaoRPC Dao to access to contact data
  */
@Api("/user")
class UserController @Inject()(userDao: UserDao, userStationDao: UserStationDao, installParameterDao: InstallParameterDao,
                               contactDaoRPC: ContactDaoRPC, sieauParametersDao: SieauParametersDao, logUtil: LogUtil)
	extends Controller with Producer {

	/**
	 * Get is end date later now
	 * @param endDate End date
	 * @return true if the end date is today or later
	 */
	def endDateIsLater(endDate: DateTime): Boolean = {
		// Printing with the yyyy-MM-dd pattern and parsing the result back drops the time of day,
		// so only calendar days are compared. An end date at 08:00 today is still "later" than now
		// at 17:00, because both become midnight of the same day.
		val endDateFormatString = dateSimpleFormatter.print(endDate)
		val nowFormatString = dateSimpleFormatter.print(DateTime.now)
		val endDateFormatted: DateTime = DateTime.parse(endDateFormatString)
		val nowDateFormatted: DateTime = DateTime.parse(nowFormatString)
		// Equality is accepted, so an account stays usable through the whole of its end day.
		endDateFormatted.isEqual(nowDateFormatted) || endDateFormatted.isAfter(nowDateFormatted)
	}

	/**
	  * JWT Header
	  */
	private val header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}"

	/**
	  * JWT Secret key, from JWT_SECRET when it is set
	  */
	private val secret = Properties.envOrElse("JWT_SECRET", "JWT_SECRET_PLACEHOLDER")

	/**
	  * Date formatter
	  */
	private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

	/**
	 * Simple date formatter
	 */
	private val dateSimpleFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

	/**
	  * Controller for login action
	  * @return A token if user exist
	  */
	@ApiOperation(nickname = "login", value = "Check if user exist with login and password", response = classOf[User], httpMethod = "GET")
	@ApiResponses(Array(
		new ApiResponse(code = 200, message = "The user is found"),
		new ApiResponse(code = 403, message = "The user is not found in database"),
		new ApiResponse(code = 401, message = "No Authorization header found")
	))
	/**
	 * Wraps blocking DAO calls in a Future on the global execution context. The checks run in
	 * order: Basic scheme, known login, attempt limit, end date, password. Only the password check
	 * changes the attempt counter.
	 */
	def login = Action.async { implicit request =>
    Future {
      request.headers.get("Authorization") match {
        case Some(auth) => {
					// The header is expected as "Basic <base64 of login:password>".
					if(auth.split(" ")(0) == "Basic") {
						// A limit of 2 on split keeps any later colons in the password: "u1:pa:ss"
						// gives login "u1" and password "pa:ss".
						val userAuth = new String(util.Base64.getDecoder.decode(auth.split(" ")(1))).split(":", 2)
						val userLogin = userAuth(0)
						val password = userAuth(1)
						userDao.find(userLogin) match {
							case Some(user) => {
								val maxAttempts = userDao.getMaximumConnexionAttempts()
								// A missing counter counts as 0. The limit is tested before the
								// password, so a locked account gets TooManyRequests even when the
								// password is right.
								if(user.connexionAttempts.getOrElse(0) < maxAttempts) {
									// An account whose end date is before today is refused before
									// authentication, and the attempt counter is left unchanged.
									if (!user.endDate.isEmpty && !endDateIsLater(user.endDate.get)) {
                    logUtil.info("Unauthorized access for : " + userLogin)
										Unauthorized
									} else {
										userDao.auth(userLogin, password) match {
											case Some(user) => {
                        logUtil.info("User : " + user.login +  " is logged")
												// Claims: exp is twelve hours ahead in epoch
												// milliseconds, connection is the login time as
												// "yyyy-MM-dd HH:mm:ss", and license lists the
												// modules whose licence count is not 0.
												val payload = Json.obj(
													"exp" -> new DateTime().plusHours(12).getMillis,
													"login" -> user.login,
													"connection" -> dateFormatter.print(new DateTime()),
													"license" -> Json.toJson(installParameterDao.find().filter(_.nbLicence != 0).map(_.module))
												)
												val token = Jwt.encode(header, payload.toString(), secret, JwtAlgorithm.HS256)
												// Storing the token on the user lets check and
												// logout match it later.
												userDao.update(token, user.login)
												val module:String = request.headers.get("Module").getOrElse("")

												this.sendTopic(ApplicationStatisticRouting.STATISTIC_USER_CREATE, UserStatisticUtils.login(user.login, module))

												// A Module header of "WEB" is reported under a
												// statistics constant; any other value, including
												// the "" default, is passed through unchanged. A
												// missing Platform header is reported as "WEB".
												val modulePlatform = if (module.equals("WEB")) StatisticModuleConstants.SIEAU else module
												this.sendTopic(ApplicationStatisticRouting.STATISTIC_USER_CREATE, UserStatisticUtils.platform(
													user.login, request.headers.get("Platform").getOrElse("WEB"), modulePlatform)
												)

												// The write is skipped when the counter is already 0
												// or unset.
												if(user.connexionAttempts.getOrElse(0) > 0) {
													userDao.resetConnexionAttempts(userLogin)
												}

												userStationDao.updateContributorsAndNetworkshabilitations(user.login, "PIEZO", user.isAdmin.getOrElse("0"))

												// The token is returned as a JSON string, so the
												// body is quoted.
												Ok(Json.toJson(token))
											}

											case None => {
                        logUtil.info("Unauthorized access for : " + userLogin)
												userDao.incrementConnexionAttempt(userLogin)
												// The comparison uses the count read before the
												// increment. With a maximum of 5 and 4 earlier
												// failures, this failure brings the count to 5 and
												// returns TooManyRequests; with fewer earlier
												// failures the result is Unauthorized.
												if(user.connexionAttempts.getOrElse(0) == maxAttempts - 1) {
													TooManyRequests
												} else {
													Unauthorized
												}
											}
										}
									}
								} else {
                  logUtil.info("Too many access requests for user " + userLogin)
									TooManyRequests
								}
							}
							// An unknown login returns the same Unauthorized as a bad password and
							// touches no counter.
							case None => {
                logUtil.info("Unauthorized access for : " + userLogin)
								Unauthorized
							}
						}
					} else {
            // Only the authorization scheme is logged, never the credentials
            logUtil.info("Unauthorized access for : " + auth.split(" ")(0))
            Unauthorized
          }
				}
        case None => {
          logUtil.info("Unauthorized access")
          Unauthorized
        }
      }

    }

	}

	/**
	  * Controller to check if a token is valid
	  * @return Ok if valid otherwise Unauthorized
	  */
	def check = Action { implicit request: play.api.mvc.Request[Any] =>
		// Reads the "token" header, not Authorization. A missing header is answered with
		// BadRequest rather than Unauthorized.
		request.headers.get("token") match {
			case Some(tok) => {
				val tokenSplit: Array[String] = tok.split(" ")
				// isValid checks the signature and the expiry before decoding. Any failure leaves
				// login as "", which leads to Unauthorized below.
				val login = if (tokenSplit.head == "Bearer" && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256))) {
					Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map { payload =>
						(Json.parse(payload) \ "login").as[String]
					}.getOrElse("")
				} else {
					""
				}
				// A validly signed token is still refused unless it equals the token stored for
				// its login, so only the token saved by that user's latest login passes.
				if(login.isEmpty || !userDao.getToken(login).equals(tokenSplit(1))) {
          logUtil.error("Unauthorized access for : " + login)
					Unauthorized
				} else {
					Ok
				}
			}
			case None => BadRequest
		}
	}

	/**
	  * Controller to logout an user
	  * @return Ok if user is correctly logout otherwise Unauthorized
	  */
	def logout = Action.async { implicit request =>
    Future {
      request.headers.get("Authorization") match {
        case Some(auth) => {
					if(auth.split(" ")(0) == "Bearer") {
						val token = auth.split(" ")(1)
						// Base64url-decodes the payload segment without checking the signature.
						// Only the Failure branch below uses it.
						val payload: String = new String(util.Base64.getUrlDecoder.decode(token.split("\\.")(1)))
						// decode checks both the signature and the expiry; an expired token falls
						// through to Failure.
						Jwt.decode(token, secret, Seq(JwtAlgorithm.HS256)) match {
							case Success(v) => {
								val username = (Json.parse(v) \ "login").as[String]

								// userDao.logout returns a count matched against 0 and 1. Zero
								// means no user held this token.
								userDao.logout(token) match {
								// Case no match user
								case 0 => {
                  logUtil.error("Bad request for user : " + username)
                  BadRequest
                }
							// Case one user match
								case 1 =>
									logUtil.info(username +  " is logout")
									sendTopic(ApplicationStatisticRouting.STATISTIC_USER_CREATE, UserStatisticUtils.logout(username))
									Ok
                }
							}
							case Failure(s) => {
								// For an expired token, validity is checked again with the expiry
								// ignored. If the signature holds, the session is cleared by the
								// login read from the unverified payload. Ok is returned whether
								// or not that check passes.
								if (Jwt.isValid(token, secret, Seq(JwtAlgorithm.HS256), JwtOptions(expiration = false)))
									userDao.logoutByLogin((Json.parse(payload) \ "login").as[String])
								Ok
							}
						}
					} else {
            // Only the authorization scheme is logged, never the credentials
            logUtil.error("Unauthorized access for : " + auth.split(" ")(0))
            Unauthorized
          }
				}
        case None => {
          logUtil.error("Unauthorized access")
          Unauthorized
        }
      }
    }
	}

	/**
	 * Reset password and send mail
	 * @param login Login user
	 * @param email Mail user
	 * @param module Application for reset
	 * @return Status
	 */
	private def sendMailAndResetPassword(login: String, email: String, module: Option[String]): Status = {
		// Yields param.value when the parameter exists, otherwise None; the match below treats the
		// result as an option.
		val applicationName = sieauParametersDao.get("applicationName", "SIEAU") match {
			case Some(param) => param.value
			case _ => None
		}

		// The application name, when present, is prefixed in brackets to the subject.
		val mailTitle = applicationName match {
			case Some(name) => s"[$name] Mot de passe oublié ?"
			case _ => "Mot de passe oublié ?"
		}

		// A module of "MOBILE" gets a typed numeric code; any other module, or none, gets a UUID
		// link.
		if(module.isDefined && module.get.equals("MOBILE")) {
			// The code is the first four characters of a truncated random number. 0.123456 gives
			// 12345 and then "1234". Values under 0.01 give fewer digits: 0.005 gives "500".
			val code = (new SecureRandom().nextDouble() * 100000).toInt.toString.take(4)

			// The code is stored as the reset value that findByLoginAndReset later matches.
			userDao.resetPassword(login, Some(code))

			val defaultResource = getClass.getResource("/reset-password-with-code.html").toURI
			// Uses <MODELS_DIRECTORY>/MAIL/<template> when that file exists, and the classpath
			// template otherwise.
			val resource : java.net.URI = sys.env.get(modelDirectory) match {
				case Some(directory) =>
					val path: String = directory + File.separator + "MAIL" + File.separator + "reset-password-with-code.html"
					val file: File = new File(path)
					if(file.exists()) file.toURI else defaultResource
				case None => defaultResource
			}
			val source = Source.fromFile(resource)
			// Lines are joined with no separator before the placeholders are replaced. The finally
			// closes the source even if a replace throws.
			val message = try source.getLines().mkString("").replace("{login}", login).replace("{code}", code) finally source.close()
			val body = Json.obj(
				"message" -> message,
				"subject" -> mailTitle,
				"from" -> Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
				"to" -> email,
				"isHtml" -> true
			)
			this.sendTopic(MailRouting.MAIL_SEND, body.toString())
			// Resetting the counter means that asking for a reset unlocks an account blocked by
			// failed attempts.
			userDao.resetConnexionAttempts(login)
			Ok
		} else {
			val uuid = UUID.randomUUID().toString

			userDao.resetPassword(login, Some(uuid))

			val defaultResource = getClass.getResource("/reset-password.html").toURI
			val resource : java.net.URI = sys.env.get(modelDirectory) match {
				case Some(directory) =>
					val path: String = directory + File.separator + "MAIL" + File.separator + "reset-password.html"
					val file: File = new File(path)
					if(file.exists()) file.toURI else defaultResource
				case None => defaultResource
			}
			val source = Source.fromFile(resource)
			// {url} takes SECOND_APPLICATION_URL, then APPLICATION_URL, then "" when neither is
			// set.
			val message = try source.getLines().mkString("")
				.replace("{url}", Properties.envOrElse("SECOND_APPLICATION_URL", Properties.envOrElse("APPLICATION_URL", "")))
				.replace("{login}", login).replace("{token}", uuid) finally source.close()
			val body = Json.obj(
				"message" -> message,
				"subject" -> mailTitle,
				"from" -> Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
				"to" -> email,
				"isHtml" -> true
			)

			this.sendTopic(MailRouting.MAIL_SEND, body.toString())
			userDao.resetConnexionAttempts(login)

			Ok
		}
	}

	/**
	 * Controller to reset the password
	 * @return Status
	 */
	def reset = Action.async(parse.json) {implicit request =>
    Future{
      request.body.validate[LoginInput].fold(
        errors => {
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
          BadRequest
        },
        loginInput => {
          // An unknown login, a missing contact code and a contact without an email each end as
          // NotFound.
          userDao.find(loginInput.login).map{ user =>
            user.contactCode match {
              case Some(contactCode) =>
                contactDaoRPC.getContact(contactCode.toInt).email match {
                  case Some(email) => sendMailAndResetPassword(loginInput.login, email, loginInput.module)
                  case _ => NotFound
                }
              case _ => NotFound
            }
          }.getOrElse(NotFound)
        }
      )
    }
  }

	/**
	 * Controller to reset password
	 * @return Status
	 */
	def resetByEmail = Action.async(parse.json) {implicit request =>
		Future{
			request.body.validate[EmailInput].fold(
				errors => {
					logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
					BadRequest
				},
				emailInput => {
					// getLoginByEmail reports failures as sentinel strings. "ErrorMultiple" means
					// several accounts share the address and is answered with 413; any other
					// string is taken as the login.
					userDao.getLoginByEmail(emailInput.email) match {
						case "ErrorNotFound" => NotFound
						case "ErrorMultiple" => EntityTooLarge
						case login =>
							sendMailAndResetPassword(login, emailInput.email, emailInput.module)
					}
				}
			)
		}
	}

	/**
	 * Controller to verify the reset code
	 * @return Status (OK, TOO_MANY_REQUEST, NOT_FOUND)
	 */
	def verifyResetCode = Action.async(parse.json) {implicit request =>
		Future{
			request.body.validate[LoginAndResetCodeInput].fold(
				errors => {
					logUtil.info("Error to parse login input :\n" + JsError.toJson(errors).toString())
					BadRequest
				},
				loginAndResetCodeInput => {
					val maxAttempts:Int = userDao.getMaximumConnexionAttempts()
					userDao.find(loginAndResetCodeInput.login) match {
						case Some(user) =>
							// Uses the same counter and limit rules as login. A correct code
							// neither clears the counter nor consumes the code, so
							// updatePasswordMobile can still use it.
							if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
								if(userDao.findByLoginAndReset(loginAndResetCodeInput.login, loginAndResetCodeInput.resetCode).isDefined){
									Ok
								} else {
									userDao.incrementConnexionAttempt(loginAndResetCodeInput.login)
									// As in login, the pre-increment count is compared, so the
									// failure that reaches the maximum returns TooManyRequests.
									if (user.connexionAttempts.getOrElse(0) == maxAttempts - 1) {
										TooManyRequests
									} else {
										NotFound
									}
								}
							} else {
								TooManyRequests
							}
						case _ => NotFound
					}

				}
			)
		}
	}

	/**
	 * Controller to init password
	 * @return Status OK if init password by mail has correctly send
	 */
	def initPassword = Action.async(parse.json) {implicit request =>
		Future{
			request.body.validate[LoginInput].fold(
				errors => {
					logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString())
					BadRequest
				},
				loginInput => {
					userDao.find(loginInput.login).map{ user =>
						user.contactCode match {
							case Some(contactCode) =>
								val contact = contactDaoRPC.getContact(contactCode.toInt)

								contact.email match {
									case Some(email) =>
										// A pending reset value gives Conflict, so an outstanding
										// link or code is never overwritten by an invitation.
										user.resetPassword match {
											case Some(reset) => Conflict
											case None =>
												val uuid = UUID.randomUUID().toString

												userDao.resetPassword(loginInput.login, Some(uuid))

												val defaultResource = getClass.getResource("/init-password.html").toURI
												val resource : java.net.URI = sys.env.get(modelDirectory) match {
													case Some(directory) =>
														val path: String = directory + File.separator + "MAIL" + File.separator + "init-password.html"
														val file: File = new File(path)
														if(file.exists()) file.toURI else defaultResource
													case None => defaultResource
												}
												val source = Source.fromFile(resource)
												val message = try source.getLines().mkString("")
													.replace("{url}", Properties.envOrElse("SECOND_APPLICATION_URL", Properties.envOrElse("APPLICATION_URL", "")))
													.replace("{token}", uuid).replace("{login}", loginInput.login).replace("{name}", contact.name) finally source.close()

												val body = Json.obj(
													"message" -> message,
													"subject" -> "Initialiser votre mot de passe",
													"from" -> Properties.envOrElse("MAIL_FROM", "contact@mailer.example"),
													"to" -> email,
													"isHtml" -> true
												)
												// Unlike the reset flows, the attempt counter is not
												// touched here.
												this.sendTopic(MailRouting.MAIL_SEND, body.toString())
												Ok
										}
									case _ => NotFound
								}
							case _ => NotFound
						}
					}.getOrElse(NotFound)
				}
			)
		}
	}

	/**
	 * Controller to update password
	 * @return Ok if password has updated, Bad_request otherwise
	 */
	def updatePassword = Action.async(parse.json) {implicit request =>
    Future{
      request.body.validate[PasswordInput].fold(
        errors => {
          logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString())
          BadRequest
        },
        passwordInput => {
          // The reset token alone identifies the user; no login or attempt counter is involved.
          userDao.findByReset(passwordInput.token).map {
            user => {
              userDao.updatePassword(user.login, passwordInput.password)
              // Clearing the reset value makes the token single-use, so a second call with it gets
              // BadRequest.
              userDao.resetPassword(user.login, None)
              Ok
            }
          }.getOrElse(BadRequest)
        }
      )
    }
  }

	/**
	 * Controller to update password for mobile application
	 * @return Ok if password has updated, Bad_request otherwise
	 */
	def updatePasswordMobile = Action.async(parse.json) {implicit request =>
		Future{
			request.body.validate[PasswordInputMobile].fold(
				errors => {
					logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString())
					BadRequest
				},
				passwordInput => {
					val maxAttempts: Int = userDao.getMaximumConnexionAttempts()
					userDao.find(passwordInput.login) match {
						// The guard on the limit runs before the code is checked, so a locked
						// account cannot change its password even with a correct code.
						case Some(account) if account.connexionAttempts.getOrElse(0) >= maxAttempts =>
							TooManyRequests
						case Some(account) =>
							userDao.findByLoginAndReset(passwordInput.login, passwordInput.resetCode).map {
								user => {
									userDao.updatePassword(user.login, passwordInput.password)
									userDao.resetPassword(user.login, None)
									// A successful change unlocks the account, skipping the write
									// when the counter is already 0.
									if (account.connexionAttempts.getOrElse(0) > 0) {
										userDao.resetConnexionAttempts(user.login)
									}
									Ok
								}
							}.getOrElse {
								// A wrong code counts as a failed attempt but returns BadRequest,
								// not TooManyRequests, even when it reaches the limit.
								userDao.incrementConnexionAttempt(passwordInput.login)
								BadRequest
							}
						case None => BadRequest
					}
				}
			)
		}
	}

	/**
	 * Holds the name of the environment variable, not a directory path. The handlers read it only
	 * while serving requests, after construction has set it.
	 */
	val modelDirectory : String = "MODELS_DIRECTORY"
}
