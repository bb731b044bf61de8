/*
 * Decodes a binary BLE reply into a BleResult by moving a byte cursor, dataIdx, forward from an
 * optional prefix as each field is read. A reply holds a message id, a result code and a flag
 * byte. Bits 0, 1 and 2 of that byte switch on a device block, a WLAN MAC and an access-point
 * block, which are read in that order. The cursor is never reset, so each call on an instance
 * starts where the last one stopped.
 */
package com.Renrivo.android.slitte.Ble

import com.Renrivo.android.chayns.calls.data.BleAccessPoint
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleResult
import com.google.gson.Gson
import com.tobit.utilities.logger.Log
import java.math.BigInteger

class BleBinaryDecrypter(prefixLength: Int = 0) {
    companion object {
        private val TAG = "${BleServerService.TAG}, ${BleBinaryDecrypter::class.java.simpleName}"
        var macSeparator = ":"
            private set

        val gson = Gson()

        /**
         * Reads the length byte at lengthPos, then that many bytes as chars; a negative signed
         * length gives an empty range and an empty string. Callers advance by the returned length
         * plus one, which stays right because replaceSpecialChar swaps one char for one char.
         */
        private fun extractString(data: ByteArray, lengthPos: Int): String {
            val length = data[lengthPos]
            val stringBuilder = StringBuilder()
            for (idx in lengthPos + 1..lengthPos + length) {
                stringBuilder.append(data[idx].toChar())
            }
            return replaceSpecialChar(stringBuilder.toString())
        }

        fun setBit(b: Byte, bitPos: Int): Byte {
            return (b.toInt() or setBit(bitPos).toInt()).toByte()
        }

        fun setBit(bitPos: Int): Byte {
            return (1 shl bitPos).toByte()
        }

        // Bytes are sign-extended to chars, so 0xAE arrives as U+FFAE; map it back to "®"
        fun replaceSpecialChar(str: String): String {
            return str.replace("\uffae", "®")
        }

        fun toUByte(v: Byte): Int {
            return 0xFF and v.toInt()
        }

        /**
         * The formatter treats a negative byte as unsigned, so -1 becomes "ff"; output is
         * lowercase, unlike getMacString.
         */
        fun convertMacAddress(mac: ByteArray): String {
            val sb = StringBuilder(18)
            for (b in mac) {
                if (sb.isNotEmpty()) sb.append(':')
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

        fun getMacString(b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte): String {
            return "${convertToHex(b1)}:${convertToHex(b2)}:${convertToHex(b3)}:${convertToHex(b4)}:${convertToHex(b5)}:${convertToHex(b6)}"
        }

        /**
         * Each hex part is parsed as a non-negative BigInteger and only its last byte is kept, so
         * "ff" gives [0x00, 0xFF] and keeps 0xFF (-1 as a Byte).
         */
        fun parseMacAddress(macAddress: String): ByteArray {
            return macAddress.split(macSeparator.toRegex()).map {
                BigInteger(it, 16).toByteArray().last().toByte()
            }.toByteArray()
        }

        fun convertToHex(b: Byte): String {
            return String.format("%02x", b).uppercase()
        }

        fun isBitSet(b: Byte, bitPos: Int): Boolean {
            return b.toInt() and (1 shl bitPos) != 0
        }

        /**
         * Null gives an empty string; otherwise each byte gets a leading space, e.g. [0x0a, 0xff]
         * gives " 0A FF".
         */
        fun byteArrayToHex(a: ByteArray?): String {
            if (a == null) return ""
            val sb = StringBuilder(a.size * 2)
            for (b in a)
                sb.append(String.format(" %02x", b).uppercase())
            return sb.toString()
        }

        /**
         * Writes the length-prefixed form that extractString reads; a null string becomes a single
         * zero length byte.
         */
        fun addStringWithLength(res: ArrayList<Byte>, strToAdd: String?) {
            if (strToAdd != null) {
                res.add(strToAdd.length.toByte())
                for (c in strToAdd) {
                    res.add(c.toByte())
                }
            } else {
                res.add(0)
            }
        }
    }

    var dataIdx: Int = prefixLength

    fun decryptBinaryToBleResult(data: ByteArray): BleResult? {
        try {
            // Fewer than three bytes past the cursor cannot hold the id, result and flags; short
            // optional blocks instead throw index errors, which the catch turns into null.
            if (data.size < dataIdx + 3)
                return null

            val messageId: Byte = data[dataIdx++]
            val result: Byte = data[dataIdx++]
            val hasBleDevice = isBitSet(data[dataIdx], 0)
            val hasWlanMacAddress = isBitSet(data[dataIdx], 1)
            val hasAccessPoint = isBitSet(data[dataIdx], 2)


            val ble: BleResult = BleResult(messageId)

            ble.setResult(result)

            dataIdx++

            if (hasBleDevice) {
                val bluetoothOn = isBitSet(data[dataIdx], 0)
                val wlanOn = isBitSet(data[dataIdx], 1)
                dataIdx++

                val macAddress = getMacString(data[dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx])
                dataIdx++
                val medpluginId = extractString(data, dataIdx)
                dataIdx += medpluginId.length + 1 //ID-Length
                val locationName = extractString(data, dataIdx)
                dataIdx += locationName.length + 1 //locationName-Length
                val serverName = extractString(data, dataIdx)
                dataIdx += serverName.length + 1//serverName-Length
                ble.setBleDevice(BleDevice(locationName, macAddress, medpluginId, serverName, bluetoothOn, wlanOn))
            }

            if (hasWlanMacAddress) {
                val wlanMacAddress = getMacString(data[dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx])
                dataIdx++
                ble.setWlanMacAddress(wlanMacAddress)
            }

            // The access-point block is a flag byte (bit 0 is Bluetooth on), a trust byte, a
            // signal byte, then a length-prefixed SSID.
            if (hasAccessPoint) {
                val accessPointBluetoothOn = isBitSet(data[dataIdx], 0)
                dataIdx++
                val accessPointTrust: Byte = data[dataIdx++]
                val signal: Byte = data[dataIdx++]
                val ssid = extractString(data, dataIdx)
                dataIdx += ssid.length + 1 //SSID-Length

                ble.setAccessPoint(BleAccessPoint(ssid, accessPointTrust, signal, accessPointBluetoothOn))
            }

            Log.v(TAG, "decrypted OK, dataIdx: $dataIdx, binary data: ${byteArrayToHex(data)}\nresult: ${gson.toJson(ble)}")
            return ble
        } catch (ex: Exception) {
            Log.w(TAG, ex, "failed to decrypt, binary data: ${byteArrayToHex(data)}")
            return null
        }
    }
}
