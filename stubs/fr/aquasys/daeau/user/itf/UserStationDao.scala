// Stand-in for the maker's data library (not available): the station-rights logic lives there,
// this class only logs the call.
package fr.aquasys.daeau.user.itf

import javax.inject.Inject

import fr.aquasys.rabbitmq.util.LogUtil

trait UserStationDao {
  def updateContributorsAndNetworkshabilitations(login: String, module: String, isAdmin: String): Unit
}

class UserStationDaoStandIn @Inject()(logUtil: LogUtil) extends UserStationDao {
  override def updateContributorsAndNetworkshabilitations(login: String, module: String, isAdmin: String): Unit =
    logUtil.info(s"Stand-in: station rights of $login for $module (admin $isAdmin) are not updated")
}
