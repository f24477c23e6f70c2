/*
 * Reads every row of table parametres_installation, its module and licences columns, into
 * InstallParameter values through the model's row parser.
 */
package dao

import javax.inject.Inject

import anorm._
import model.InstallParameter
import play.api.db.Database

class AnormInstallParameterDao @Inject()(database: Database) extends InstallParameterDao {

  override def find(): List[InstallParameter] = {
    database.withConnection { implicit connection =>
      SQL"select module, licences from parametres_installation"
        .as(InstallParameter.parser.*)
    }
  }
}
