/*
 * Orders byte-array keys by handing every pair to Cbor.a along with one shared context reference.
 */
package app.cbor

import androidx.credentials.webauthn.Cbor
import kotlin.jvm.internal.Ref

class CborKeyComparator(@JvmField val sortContext: Ref.ObjectRef<Any?>) : Comparator<ByteArray> {
    override fun compare(key1: ByteArray, key2: ByteArray): Int {
        // The same sortContext object is passed with each pair.
        return Cbor.a(
            sortContext,
            key1,
            key2
        )
    }
}
