package expo.modules.safetycore

/** An incident id that was rejected as malformed. */
internal class BadIncidentId(val incidentId: String) :
    IllegalArgumentException("bad_incident_id")
