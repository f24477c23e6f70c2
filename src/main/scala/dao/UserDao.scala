/*
 * Declares the user lookups and changes behind sign-in: finding users by login, email or reset
 * code, storing and clearing tokens, reset codes and passwords, and counting failed connexion
 * attempts against a maximum.
 */
package dao

import model.User

trait UserDao {
  def find(login: String): Option[User]
  def getToken(login: String): String
  def auth(login: String, password: String): Option[User]
  def getLoginByEmail(email: String): String
  def update(token: String, login: String): Unit
  def logout(token: String): Int
  def logoutByLogin(login: String): Int
  def resetPassword(login: String, token: Option[String]): Unit
  def findByLoginAndReset(login: String, resetCode: String): Option[User]
  def findByReset(token: String): Option[User]
  def updatePassword(login: String, password: String): Unit
  def incrementConnexionAttempt(login: String): Unit
  def resetConnexionAttempts(login: String): Unit
  def getMaximumConnexionAttempts(): Int
}
