package model

import anorm.{RowParser, ~}
import org.joda.time.DateTime
import anorm.SqlParser.get

/**
 * Column names differ from field names, e.g. contactCode comes from "codecontact". The None
 * defaults only apply to direct construction, since the parser always passes all nine values.
 */
case class User(login:String, password:String, token:Option[String], contactCode:Option[Double] , startDate:Option[DateTime] = None, endDate:Option[DateTime] = None, resetPassword:Option[String] = None,connexionAttempts:Option[Int]= None,isAdmin:Option[String]= None)
/**
 * Only login and password are required, and a NULL in either fails the row; NULL elsewhere becomes
 * None.
 */
object User {

  //Parser Anorm qui permet de faire la conversion entre une ligne de résultat SQL et notre objet scala
  implicit val parser: RowParser[User] = {
    //Les parser des types simple sont disponible dans le package anorm.SQLParser
    (get[String]("login") ~
        get[String]("password") ~
        get[Option[String]]("token") ~
        get[Option[Double]]("codecontact") ~
        get[Option[DateTime]]("datedebut") ~
        get[Option[DateTime]]("datefin") ~
        get[Option[String]]("resetpassword") ~
        get[Option[Int]]("nbessaisconnexion") ~
        get[Option[String]]("isadmin")
        ) map {
      //Le résultat du parser est un "~" qu'on va ensuite mapper vers notre objet Scala User
      case login~password~token~contactCode~startDate~endDate~resetPassword~connexionAttempts~isAdmin => User(login, password, token, contactCode, startDate, endDate,resetPassword,connexionAttempts,isAdmin)
    }
  }


}
