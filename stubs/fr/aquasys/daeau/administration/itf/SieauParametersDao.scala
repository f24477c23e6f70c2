// Stand-in for the maker's data library (not available): reads table parametres_sieau.
package fr.aquasys.daeau.administration.itf

import javax.inject.Inject

import anorm._
import play.api.db.Database

case class SieauParameter(value: Option[String])

trait SieauParametersDao {
  def get(parameter: String, module: String): Option[SieauParameter]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def get(parameter: String, module: String): Option[SieauParameter] = {
    database.withConnection { implicit connection =>
      SQL"select valeur from parametres_sieau where parametre = $parameter and module = $module"
        .as(SqlParser.get[Option[String]]("valeur").map(SieauParameter).singleOpt)
    }
  }
}
