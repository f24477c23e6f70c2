/*
 * Runs SQL on Play's database for recorded executions, their journal lines and raw SQL strings,
 * and turns selected rows into JSON objects. Each method opens its own connection through
 * withConnection, so separate calls share no transaction.
 */
package dao

import javax.inject.Inject

import anorm._
import play.api.db.Database
import play.api.libs.json._

class AnormReqDao @Inject()(database: Database) extends ReqDao {

  /**
    * A row as a JSON object keyed by column label
    */
  private val jsonRow: RowParser[JsObject] = SqlParser.folder(Json.obj()) { (row, value, meta) =>
    // Each column is added under its alias, or under its qualified name when it has none, so
    // "select login, codecontact" gives {"login":"bob","codecontact":1}.
    Right(row + (meta.column.alias.getOrElse(meta.column.qualified) -> toJson(value)))
  }

  /**
   * Options are unwrapped, and None or SQL null gives JsNull. Numbers go through their text into
   * BigDecimal, so an Int 1 becomes JsNumber(1). Any other type becomes its toString text.
   */
  private def toJson(value: Any): JsValue = value match {
    case None | null => JsNull
    case Some(v) => toJson(v)
    case b: java.lang.Boolean => JsBoolean(b)
    case n: java.lang.Number => JsNumber(BigDecimal(n.toString))
    case v => JsString(v.toString)
  }

  override def createExecution(user: String, jeton: String): Int = {
    database.withConnection { implicit connection =>
      // The new row starts at statut 1, and its generated id is returned so that updateExecution
      // and addInJournal can refer to it.
      SQL"insert into executions(utilisateur, jeton, statut, datedebut) values ($user, $jeton, 1, now()) returning id"
        .as(SqlParser.scalar[Int].single)
    }
  }

  override def updateExecution(id: Int, result: Option[String], status: Int): Unit = {
    database.withConnection { implicit connection =>
      // A result of None is written as SQL null.
      SQL"update executions set statut=$status, resultat=$result, datefin=now() where id=$id"
        .executeUpdate()
    }
  }

  override def addInJournal(id: Int, message: String): Unit = {
    database.withConnection { implicit connection =>
      SQL"insert into journal(idexecution, message, date) values ($id, $message, now())"
        .executeUpdate()
    }
  }

  override def insertOrUpdate(request: String): Int = {
    database.withConnection { implicit connection =>
      // The string is run as SQL unchanged, and the count of changed rows is returned.
      SQL(request).executeUpdate()
    }
  }

  override def select(request: String): List[JsObject] = {
    database.withConnection { implicit connection =>
      SQL(request).as(jsonRow.*)
    }
  }

  override def selectPlay(): List[JsObject] = {
    database.withConnection { implicit connection =>
      // Uses the same column-keyed JSON rows as select.
      SQL"select * from play_evolutions".as(jsonRow.*)
    }
  }
}
