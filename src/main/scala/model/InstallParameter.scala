package model

import anorm.{RowParser, ~}
import anorm.SqlParser.get

/**
 * nbLicence is read from the "licences" column as a plain Int, so a NULL there fails the row
 * instead of giving a default.
 */
case class InstallParameter(module:String,nbLicence:Int)
object InstallParameter {

  //Parser Anorm qui permet de faire la conversion entre une ligne de résultat SQL et notre objet scala
  implicit val parser: RowParser[InstallParameter] = {
    //Les parser des types simple sont disponible dans le package anorm.SQLParser
    (get[String]("module") ~
      get[Int]("licences")
      ) map {
      //Le résultat du parser est un "~" qu'on va ensuite mapper vers notre objet Scala InstallParameter
      case module ~ nbLicence => InstallParameter(module,nbLicence)
    }
  }
}
