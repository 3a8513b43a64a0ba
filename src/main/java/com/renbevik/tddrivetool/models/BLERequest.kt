/*
 * Mutable holder for a string key and a byte array; both backing fields are lateinit, so reading
 * either before it is set throws UninitializedPropertyAccessException.
 */
package com.renbevik.tddrivetool.models

class BLERequest {
    private lateinit var privatebyteArray: ByteArray
    private lateinit var privatekey: String

    var keyData: String
        get() = privatekey
        set(value) {
            privatekey = value
        }

    var byteArrayData: ByteArray
        get() = privatebyteArray
        set(value) {
            privatebyteArray = value
        }
}
