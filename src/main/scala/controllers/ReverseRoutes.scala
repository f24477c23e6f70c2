// @GENERATOR:play-routes-compiler
// @SOURCE:conf/routes

import play.api.mvc.Call
import play.core.routing.ReverseRouteContext

// @LINE:8
package controllers {

  // @LINE:8
  class ReverseApiHelpController(_prefix: => String) {
    /**
     * Picks the separator between prefix and path: empty if the prefix already ends with a slash,
     * otherwise "/". So prefix "/" gives "/api-docs" and prefix "/app" gives "/app/api-docs".
     * _prefix is by-name, so it is re-evaluated on each call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    // @LINE:8
    def getResources(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "api-docs")
    }
  
    // @LINE:9
    def getResource(): Call = {
      implicit val _rrc = new ReverseRouteContext(Map(("path", "/user")))
      Call("GET", _prefix + { _defaultPrefix } + "api-docs/user")
    }
  
  }

  // @LINE:11
  class ReverseUserController(_prefix: => String) {
    /**
     * Same separator rule as the API help controller, kept separately for this controller's own
     * prefix.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    // @LINE:14
    def verifyResetCode(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "verifyResetCode")
    }
  
    // @LINE:15
    def check(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "check")
    }
  
    // @LINE:17
    def resetByEmail(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "resetByEmail")
    }
  
    // @LINE:18
    def initPassword(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "initPassword")
    }
  
    // @LINE:12
    def logout(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "logout")
    }
  
    // @LINE:13
    def updatePasswordMobile(): Call = {
      
      // Mobile password updates use the distinct "resetMobile" path with PUT.
      Call("PUT", _prefix + { _defaultPrefix } + "resetMobile")
    }
  
    // @LINE:19
    def updatePassword(): Call = {
      
      // The "reset" path is shared with reset() below; only the HTTP method, PUT here and POST
      // there, separates the two routes.
      Call("PUT", _prefix + { _defaultPrefix } + "reset")
    }
  
    // @LINE:20
    def reset(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "reset")
    }
  
    // @LINE:11
    def login(): Call = {
      
      // With prefix "/api" this yields POST "/api/login".
      Call("POST", _prefix + { _defaultPrefix } + "login")
    }
  
  }


}
