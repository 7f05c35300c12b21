package com.bravonex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

/**
 * Plain files in the app's own storage, read and written whole, each call
 * on a thread of its own rather than the one the bridge calls in on.
 */
class FilesModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName() = "SmartXFiles"

  /** One folder, made when first needed, and swept once per run of
   * unfinished writes older than an hour. */
  @Volatile private var swept = false

  private fun folder(): File {
    val base = File(reactApplicationContext.filesDir, "kept")
    if (!base.exists()) base.mkdirs()

    if (!swept) {
      // Set before sweeping, so a sweep that throws is not tried again in this run.
      swept = true
      // One hour is 60 * 60 * 1000 = 3,600,000 ms.
      val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
      base
        .listFiles()
        ?.forEach {
          // Only old .part files go, so a write still running on another thread keeps its file.
          if (it.name.endsWith(".part") && it.lastModified() < cutoff) it.delete()
        }
    }

    return base
  }

  private fun fileFor(name: String): File? {
    // Only a bare name inside this folder, never a path.
    if (name.isEmpty() || name.contains('/') || name.contains('\\')
        || name.contains("..")) return null
    return File(folder(), name)
  }

  @ReactMethod
  fun read(name: String, promise: Promise) {
    Thread {
      try {
        val file = fileFor(name)
        // A refused name and a missing file both resolve null, as a failed read does.
        promise.resolve(if (file?.exists() == true) file.readText() else null)
      } catch (_: Throwable) {
        promise.resolve(null)
      }
    }.start()
  }

  // Written to a .part file first and renamed into place, so a file is
  // either whole or not there.
  @ReactMethod
  fun write(name: String, text: String, promise: Promise) {
    Thread {
      try {
        val file = fileFor(name)
        if (file == null) {
          promise.reject("name", "Not a file name: $name")
          return@Thread
        }

        // The nanoTime suffix gives each write its own .part file when two writes to one name
        // overlap.
        val part = File(file.parentFile, "${file.name}.${System.nanoTime()}.part")
        part.writeText(text)

        // renameTo reports failure by returning false, not by throwing.
        if (!part.renameTo(file)) {
          part.delete()
          promise.reject("write", "Could not put ${file.name} in place")
          return@Thread
        }
        promise.resolve(null)
      } catch (caught: Throwable) {
        promise.reject("write", caught.message ?: "Could not write $name")
      }
    }.start()
  }

  @ReactMethod
  fun list(promise: Promise) {
    Thread {
      try {
        val names = Arguments.createArray()
        folder().listFiles()?.forEach {
          // .part files are unfinished writes and are left out of the list.
          if (!it.name.endsWith(".part")) names.pushString(it.name)
        }
        promise.resolve(names)
      } catch (_: Throwable) {
        promise.resolve(Arguments.createArray())
      }
    }.start()
  }

  @ReactMethod
  fun remove(name: String, promise: Promise) {
    Thread {
      try {
        // A refused name or missing file still resolves; remove never rejects.
        fileFor(name)?.delete()
        promise.resolve(null)
      } catch (_: Throwable) {
        promise.resolve(null)
      }
    }.start()
  }

  /** Deletes every file in the folder. */
  @ReactMethod
  fun removeAll(promise: Promise) {
    Thread {
      try {
        // This also deletes .part files.
        folder().listFiles()?.forEach { it.delete() }
        promise.resolve(null)
      } catch (_: Throwable) {
        promise.resolve(null)
      }
    }.start()
  }
}
