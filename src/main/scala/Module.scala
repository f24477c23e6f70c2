import com.google.inject.AbstractModule
import dao._
import fr.aquasys.daeau.administration.itf.{AnormSieauParametersDao, SieauParametersDao}
import fr.aquasys.daeau.user.itf.{UserStationDao, UserStationDaoStandIn}

/**
  * Guice bindings of the service, loaded by Play at start
  */
class Module extends AbstractModule {

  override def configure(): Unit = {
    bind(classOf[UserDao]).to(classOf[AnormUserDao])
    bind(classOf[InstallParameterDao]).to(classOf[AnormInstallParameterDao])
    bind(classOf[ReqDao]).to(classOf[AnormReqDao])
    bind(classOf[SieauParametersDao]).to(classOf[AnormSieauParametersDao])
    bind(classOf[UserStationDao]).to(classOf[UserStationDaoStandIn])
    // registers the SQL RPC handlers at start
    bind(classOf[ModuleReq]).asEagerSingleton()
  }
}
