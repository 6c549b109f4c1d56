/*
 * Service addresses and the topic tags attached to published events.
 */
package dorlelin.portal

/** Portal API adresi. */
const val PORTAL_API = "https://portal.example"

/** Nostr röle adresi. */
const val RELAY_ADRESI = "wss://relay.example"

const val ETIKET_DORLELIN = "dorlelin"
const val ETIKET_GENEL = "dorlelin-genel"
