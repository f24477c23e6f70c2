package dao

import javax.inject.Inject

import anorm._
import model.User
import play.api.db.Database

class AnormUserDao @Inject()(database: Database) extends UserDao {

  override def find(login: String): Option[User] = {
    database.withConnection { implicit connection =>
        SQL"select * from utilisateurs where login = $login"
          .as(User.parser.singleOpt)
      }
  }

  override def getToken(login: String): String = {
    database.withConnection { implicit connection =>
      SQL"select token from utilisateurs where login = $login"
        .as(SqlParser.str("token").?.singleOpt).flatten.getOrElse("")
    }
  }

  override def auth(login: String, password: String): Option[User] = {
    database.withConnection { implicit connection =>
      SQL"select * from utilisateurs where login = $login and password=$password"
        .as(User.parser.singleOpt)
    }
  }

  override def getLoginByEmail(email: String): String = {
    database.withConnection { implicit connection =>
      val codesContact =
        SQL"select codecontact from contacts where email = $email and codecontact in (select codecontact from utilisateurs)"
          .as(SqlParser.scalar[Double].*)
      if (codesContact.isEmpty) {
        "ErrorNotFound"
      } else if (codesContact.length > 1){
        "ErrorMultiple"
      } else {
        val logins =
          SQL"select login from utilisateurs where codecontact = ${codesContact.head}"
            .as(SqlParser.scalar[String].*)
        if (logins.isEmpty) {
          "ErrorNotFound"
        } else if (logins.length > 1){
          "ErrorMultiple"
        } else {
          logins.head
        }
      }
    }
  }

  override def update(token: String, login: String): Unit = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs set token=$token where login=$login"
        .executeUpdate()
    }
  }

  //déconnexion
  /**
    * supprimer un token suite à une déconnexion
    * @param token token à supprimer
    */
  override def logout(token: String): Int = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs set token=null where token=$token"
        .executeUpdate()
    }
  }

  override def logoutByLogin(login: String): Int = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs set token=null where login=$login"
        .executeUpdate()
    }
  }

  //perte mot de passe
  /**
    * permet de mémoriser un code de remise à zéro de mot de passe
    */
  override def resetPassword(login: String, token: Option[String]): Unit = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs set resetpassword=$token where login=$login"
        .executeUpdate()
    }
  }

  /**
    * récupérer un utilisateur à partir de son login et de son code de remise à zéro du mot de passse
    * @param login login de l'utilisateur
    * @param resetCode code de réinitiaisation
    * @return une option d'utilsiateur
    */
  override def findByLoginAndReset(login: String, resetCode: String): Option[User] = {
    database.withConnection { implicit connection =>
      SQL"select * from utilisateurs where login=$login and resetpassword=$resetCode"
        .as(User.parser.singleOpt)
    }
  }

  /**
    * récupérer un utilisateur à partir son code de remise à zéro du mot de passse
    * @param token code de réinitialisation
    * @return une option d'utilsiateur
    */
  override def findByReset(token: String): Option[User] = {
    database.withConnection { implicit connection =>
      SQL"select * from utilisateurs where resetpassword=$token"
        .as(User.parser.singleOpt)
    }
  }

  override def updatePassword(login: String, password: String): Unit = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs SET password=$password, resetpassword=null, datemaj=now() WHERE login=$login;"
        .executeUpdate()
    }
  }

  override def incrementConnexionAttempt(login: String): Unit = {
    database.withConnection { implicit connection =>
      val connexionAttempts = SQL"select nbessaisconnexion from utilisateurs where login = $login"
        .as(SqlParser.scalar[Int].singleOpt).getOrElse(0) + 1
      SQL"UPDATE utilisateurs set nbessaisconnexion=$connexionAttempts where login=$login"
        .executeUpdate()
    }
  }

  override def resetConnexionAttempts(login: String): Unit = {
    database.withConnection { implicit connection =>
      SQL"UPDATE utilisateurs set nbessaisconnexion=0 where login=$login"
        .executeUpdate()
    }
  }

  override def getMaximumConnexionAttempts(): Int = {
    database.withConnection { implicit connection =>
      SQL"select valeur from parametres where identifiant = 'maximumNumberTry'".as(SqlParser.scalar[String].singleOpt).getOrElse("5").toInt
    }
  }
}
