/*
 * Keeps tracking events as JSON strings, written with Java object serialization to one app-private
 * file. The first write creates the file with a stream header, and later writes use
 * AppendingObjectOutputStream, so the whole file reads back as a single stream.
 * readTrackingJsonEvents reads strings until end of file, and resetTrackingDataManager deletes the
 * file to start over.
 */
package net.belteria.tracking.io

import android.content.Context
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import net.belteria.tracking.Event

class TrackingDataManager(val context: Context) {

    private lateinit var oos: ObjectOutputStream

    fun appendTrackingEventToFile(event: Event) {

        try {
            // Only a new file gets a stream header. A second header in the middle of the file
            // would break reading back past it.
            if (fileExistance(TRACKING_EVENTS_JSON_FILENAME)) { // Append
                oos = AppendingObjectOutputStream(context.openFileOutput(TRACKING_EVENTS_JSON_FILENAME, Context.MODE_APPEND))
            } else { // Create new
                oos = ObjectOutputStream(context.openFileOutput(TRACKING_EVENTS_JSON_FILENAME, Context.MODE_APPEND))
            }
            oos.writeObject(event.toJson())
            oos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (::oos.isInitialized) {
                try {
                    oos.close()
                } catch (ignored: Exception) {
                }
            }
        }

    }

    private fun fileExistance(fname: String): Boolean {
        val file = context.getFileStreamPath(fname)
        return file.exists()
    }

    fun readTrackingJsonEvents(): List<String> {
        val ois: ObjectInputStream
        val objectList = ArrayList<String>()
        try {
            // A missing file throws FileNotFoundException, which is caught as IOException below,
            // so an empty list is returned.
            ois = ObjectInputStream(context.openFileInput(TRACKING_EVENTS_JSON_FILENAME))
            // Read stored strings until the end of the file
            while (true) {
                try {
                    val obj = ois.readObject() as String
                    objectList.add(obj)
                } catch (err: EOFException) {
                    // End of file is the normal way out of the loop, keeping every string read so
                    // far.
                    break
                }

            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        return objectList
    }

    fun resetTrackingDataManager() {
        deleteTrackingJsonFile()
    }

    private fun deleteTrackingJsonFile(): Boolean {
        // Returns false when there was no file to delete.
        return context.deleteFile(TRACKING_EVENTS_JSON_FILENAME)
    }
}
