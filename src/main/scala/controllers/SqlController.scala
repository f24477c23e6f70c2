/*
 * Handles JSON messages that carry SQL. Each message is parsed into SqlInput, an execution is
 * recorded through reqDao, the statement is run, and a JSON string is returned. Progress is
 * written to the journal, and a finished execution is closed with updateExecution, using status 2
 * on success and 3 on rejection or a zero result. executeReq hands writes to execReqLibre, and
 * selectReq hands work to execReqPlay.
 */
package controllers

import javax.inject.Inject

import dao.ReqDao
import domain._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

class SqlController @Inject() ()(
    implicit logUtil: LogUtil,
    reqDao: ReqDao
) {

  /**
    * execute a sql request
    */
  def executeReq(message: JsValue): String = {
    // On a parse failure no execution is created and the caller gets {"error":400}; otherwise an
    // execution is created before the request is examined.
    message.validate[SqlInput].fold(
      error => {
        logUtil.error("Can't get sql ");
        Json.obj("error" -> 400).toString()
      },
      params => {
        val executionId = reqDao.createExecution(params.user, params.jeton)
        // A missing request still leaves a created execution, so it is closed with status 3 before
        // answering 402.
        params.request.fold {
          reqDao.updateExecution(executionId, None, 3)
          Json.obj("error" -> 402, "message" -> "no request").toString()
        }(execReqLibre(executionId, _))
      })
  }

  def selectReq(message: JsValue): String = {
    message.validate[SqlInput].fold(
      error => {
        logUtil.error("Can't get sql ");
        Json.obj("error" -> 400).toString()
      },
      params => {
        val executionId = reqDao.createExecution(params.user, params.jeton)
        // Only numberOfRequest "1" runs a query; any other value, or none, returns a single space
        // and leaves the created execution without an updateExecution call.
        if (params.numberOfRequest.isDefined) {
          reqDao.addInJournal(executionId, "Start requete number " + params.numberOfRequest.get)
          logUtil.debug("Start requete number " + params.numberOfRequest.get)
          if ("1".equals(params.numberOfRequest.get))
            this.execReqPlay(executionId)
          else
            " "
        }
        else
          " "
      })
  }

  def select(message: JsValue): String = {
    message.validate[SqlInput].fold(
      error => {
        logUtil.error("Can't get sql " + error.toString());
        Json.obj("error" -> 400, "message" -> error.toString()).toString()
      },
      params => {
        // Unlike executeReq, a missing request answers 402 before any execution is created.
        if (params.request.isDefined) {
          val executionId = reqDao.createExecution(params.user, params.jeton)
          logUtil.debug("Start requete");
          reqDao.addInJournal(executionId, "Start requete " + params.request.get)
          // requests containing "drop", in any case, are rejected
          if (params.request.get.toLowerCase.indexOf("drop") >= 0) {
            logUtil.debug("Drop is forbiden");
            reqDao.addInJournal(executionId, "Drop is forbiden")
            reqDao.updateExecution(executionId, None, 3)
            Json.obj("error" -> 401, "message" -> "drop is forbiden").toString()
          } else {
            val result = reqDao.select(params.request.get)
            reqDao.addInJournal(executionId, "End requete select")
            reqDao.updateExecution(executionId, None, 2)
            Json.obj("resultat" -> result).toString()
          }
        } else {
          Json.obj("error" -> 402, "message" -> "no request").toString()
        }
      })
  }

  def getRequest(message: JsValue): String = {
    // The answer is fixed and ignores the message.
    Json.obj("id" -> 1, "name" -> "play_evolutions", "who" -> "SuperAdmin").toString()
  }

  def execReqPlay(executionId: Int): String = {
    // Runs the fixed query from selectPlay rather than any text from the message.
    val result = reqDao.selectPlay()
    reqDao.addInJournal(executionId, "End requete number 1")
    reqDao.updateExecution(executionId, None, 2)
    Json.obj("resultat" -> result).toString()
  }

  def execReqLibre(executionId: Int, param: String): String = {
    logUtil.debug("Start requete");
    reqDao.addInJournal(executionId, "Start requete " + param)
    // requests containing "drop", in any case, are rejected
    if (param.toLowerCase.indexOf("drop") >= 0) {
      logUtil.debug("Drop is forbiden");
      reqDao.addInJournal(executionId, "Drop is forbiden")
      reqDao.updateExecution(executionId, None, 3)
      Json.obj("error" -> 401, "message" -> "drop is forbiden").toString()
    } else {
      val result = reqDao.insertOrUpdate(param)
      reqDao.addInJournal(executionId, "End requete")
      // The result is read as a count: 3 gives {"result":3} and status 2, while 0 or a negative
      // value gives error 400 and status 3.
      if (result > 0) {
        reqDao.updateExecution(executionId, None, 2)
        Json.obj("result" -> result).toString()
      } else {
        reqDao.updateExecution(executionId, None, 3)
        Json.obj("error" -> 400, "message" -> "result =0 ").toString()

      }
    }
  }

}
