/*
 * Declares SQL access for recorded executions and their journal, raw update and select strings,
 * and the Play evolutions table.
 */
package dao

import play.api.libs.json.JsObject

trait ReqDao {
  def createExecution(user: String, jeton: String): Int
  def updateExecution(id: Int, result: Option[String], status: Int): Unit
  def addInJournal(id: Int, message: String): Unit
  def insertOrUpdate(request: String): Int
  def select(request: String): List[JsObject]
  def selectPlay(): List[JsObject]
}
