package dao.rpc

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ContactRouting
import model.Contact
import play.api.libs.json.Json

/**
  * Dao to access to contact data, asked to the contact service over RabbitMQ RPC
  */
class ContactDaoRPC @Inject()() extends Producer {

  def getContact(code: Int): Contact = {
    Json.parse(sendRPC(ContactRouting.CONTACT_GET, Json.obj("code" -> code).toString())).as[Contact]
  }
}
