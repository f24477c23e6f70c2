/*
 * Declares the read of every stored installation parameter.
 */
package dao

import model.InstallParameter

trait InstallParameterDao {
  def find(): List[InstallParameter]
}
