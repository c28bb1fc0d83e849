/*
 * File names for tracking events kept in app-private storage.
 */
package net.belteria.tracking.io

const val TRACKING_EVENTS_FILENAME = "tracking.txt"
const val TRACKING_EVENTS_JSON_FILENAME = "tracking_json.txt"
