package com.bravonex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.NetworkInterface

/**
 * Reads the device's MAC address. Tries eth0, eth1 and then wlan0, each
 * first through NetworkInterface and otherwise straight from sysfs.
 */
class AddressModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "SmartXAddress"

  @ReactMethod
  fun macAddress(promise: Promise) {
    // Always resolves and never rejects; an empty string means no interface gave a usable address.
    promise.resolve(firstUsable())
  }

  private fun firstUsable(): String {
    for (name in WIRED_FIRST) {
      val fromApi = viaNetworkInterface(name)
      // Both sources are tried for one interface before moving on, so eth0 read from sysfs wins
      // over wlan0 read through the API.
      if (usable(fromApi)) return fromApi
      val fromDisk = viaSysfs(name)
      if (usable(fromDisk)) return fromDisk
    }
    return ""
  }

  private fun viaNetworkInterface(name: String): String {
    return runCatching {
      val nif = NetworkInterface.getByName(name) ?: return ""
      val raw = nif.hardwareAddress ?: return ""
      // Six bytes become six lowercase hex pairs, e.g. "00:1a:2b:3c:4d:5e", the form usable()
      // checks.
      raw.joinToString(":") { "%02x".format(it) }
    }.getOrDefault("")
  }

  private fun viaSysfs(name: String): String {
    return runCatching {
      val file = File("/sys/class/net/$name/address")
      if (!file.canRead()) return ""
      file.readText().trim()
    }.getOrDefault("")
  }

  /**
   * Refuses malformed addresses, the placeholders Android hands out,
   * all-zero and broadcast addresses, and locally administered ones.
   */
  private fun usable(address: String): Boolean {
    val clean = address.trim().lowercase()
    if (!Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$").matches(clean)) return false
    if (clean == "02:00:00:00:00:00") return false
    if (clean == "00:00:00:00:00:00" || clean == "ff:ff:ff:ff:ff:ff") return false

    // A random address is locally administered; real hardware is not.
    val firstByte = clean.substring(0, 2).toIntOrNull(16) ?: 0xff
    // Bit 0x02 of the first byte marks local administration: "0a" is refused, "00" passes.
    if (firstByte and 0x02 != 0) return false
    return true
  }

  private companion object {
    val WIRED_FIRST = listOf("eth0", "eth1", "wlan0")
  }
}
