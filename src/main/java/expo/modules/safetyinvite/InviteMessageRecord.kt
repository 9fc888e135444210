package expo.modules.safetyinvite

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** One invite as it arrives from JS: the id plus the recipient's number and body. */
class InviteMessageRecord : Record {
  /**
   * InviteAddress.accept refuses an empty phone as empty_address.
   */
  @Field var id: String = ""
  @Field var phone: String = ""
  @Field var body: String = ""
}
