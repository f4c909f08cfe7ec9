/*
 * Splits and rejoins byte secrets using Shamir secret sharing over GF(2^8), with the reduction
 * polynomial 0x11B, one byte position at a time. A share is a byte array: its x coordinate is at
 * index 0, followed by one y byte per secret byte. split evaluates a random polynomial for each
 * byte, and combine interpolates those polynomials back at x = 0. splitWithKnownShare builds a
 * line through a given share instead of choosing random coefficients. gmul and gdiv rely on the
 * exp/log tables that the object's init block fills first.
 */
package com.fenrivel.halovpnpro.totp

import java.security.SecureRandom

object TotpShamir {
    private val exp = IntArray(256)
    private val log = IntArray(256)
    private val random = SecureRandom()

    /**
     * Generator 3 runs through all 255 nonzero elements, so each log[x] is set. exp[255] = exp[0]
     * = 1 closes the cycle. log[0] stays 0, which is why gmul and gdiv handle zero before using
     * the tables.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            exp[i] = x
            log[x] = i
            x = gmulSlow(x, 3)
        }
        exp[255] = exp[0]
    }

    /**
     * Shift-and-add multiplication that XORs in 0x1B whenever the top bit shifts out. For example,
     * gmulSlow(0x80, 2) shifts 0x80 to 0x00, XORs to 0x1B, and returns 0x1B.
     */
    private fun gmulSlow(a0: Int, b0: Int): Int {
        var a = a0
        var b = b0
        var r = 0
        var i = 0
        while (i < 8 && a != 0 && b != 0) {
            if ((b and 1) != 0) r = r xor a
            val hi = a and 0x80
            a = (a shl 1) and 0xFF
            if (hi != 0) a = a xor 0x1B
            b = b shr 1
            i++
        }
        return r and 0xFF
    }

    private fun gmul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return exp[(log[a and 0xFF] + log[b and 0xFF]) % 255]
    }

    private fun gdiv(a: Int, b: Int): Int {
        if (a == 0) return 0
        if (b == 0) throw IllegalArgumentException("GF(2^8) divide by zero")
        // Adding 255 keeps the log difference non-negative before the modulo.
        return exp[(log[a and 0xFF] - log[b and 0xFF] + 255) % 255]
    }

    /**
     * Horner's rule runs from the highest coefficient down, so x = 0 returns coeffs[0], the secret
     * byte.
     */
    private fun evalPoly(coeffs: ByteArray, x: Int): Int {
        var y = 0
        for (i in coeffs.size - 1 downTo 0) {
            y = gmul(y, x) xor (coeffs[i].toInt() and 0xFF)
        }
        return y and 0xFF
    }

    /**
     * Subtraction is XOR in this field, so each basis factor (0 - xj)/(xi - xj) becomes xj/(xi xor
     * xj). Distinct nonzero xs keep den from being zero.
     */
    private fun lagrangeAt0(xs: List<Int>, ys: IntArray): Int {
        var result = 0
        for (i in xs.indices) {
            var num = 1
            var den = 1
            for (j in xs.indices) {
                if (i == j) continue
                num = gmul(num, xs[j])
                den = gmul(den, xs[i] xor xs[j])
            }
            val term = gmul(ys[i], gdiv(num, den))
            result = result xor term
        }
        return result and 0xFF
    }

    /**
     * No threshold is stored, so passing fewer shares than the split threshold returns an
     * unrelated value without an error.
     */
    fun combine(shares: List<ByteArray>): ByteArray {
        if (shares.size < 2) throw IllegalArgumentException("need >= 2 shares")
        val m = shares[0].size
        if (m < 2) throw IllegalArgumentException("share too short")
        for (s in shares) {
            if (s.size != m) throw IllegalArgumentException("share length mismatch")
            if ((s[0].toInt() and 0xFF) == 0) throw IllegalArgumentException("invalid share x=0")
        }

        val xs = shares.map { it[0].toInt() and 0xFF }
        if (xs.distinct().size != xs.size) throw IllegalArgumentException("duplicate share x")

        val out = ByteArray(m - 1)
        val ys = IntArray(shares.size)
        for (byteIndex in 0 until m - 1) {
            for (i in shares.indices) ys[i] = shares[i][byteIndex + 1].toInt() and 0xFF
            val secretByte = lagrangeAt0(xs, ys)
            out[byteIndex] = secretByte.toByte()
        }
        return out
    }

    fun split(secret: ByteArray, threshold: Int, total: Int): List<ByteArray> {
        if (secret.isEmpty()) throw IllegalArgumentException("empty secret")
        if (threshold < 2) throw IllegalArgumentException("threshold must be >= 2")
        if (total < threshold) throw IllegalArgumentException("total < threshold")
        if (total > 255) throw IllegalArgumentException("total > 255")

        val shares = ArrayList<ByteArray>(total)
        // x coordinates run from 1 to total. Since total is at most 255, the byte masks back to
        // the same value.
        for (i in 0 until total) shares.add(ByteArray(secret.size + 1).apply { this[0] = (i + 1).toByte() })

        val coeffs = ByteArray(threshold)
        for (byteIndex in secret.indices) {
            coeffs[0] = secret[byteIndex]
            if (threshold > 1) {
                val random = ByteArray(threshold - 1)
                this.random.nextBytes(random)
                for (i in random.indices) coeffs[i + 1] = random[i]
                random.fill(0)
            }
            for (share in shares) {
                val x = share[0].toInt() and 0xFF
                val y = evalPoly(coeffs, x)
                share[byteIndex + 1] = y.toByte()
            }
        }
        coeffs.fill(0)
        return shares
    }

    /**
     * Generate [otherXs] shares that, together with [knownShare] (x, y immutable),
     * reconstruct [secret]. Degree-1 polynomial determined by knownShare: y = r*x + s.
     */
    fun splitWithKnownShare(
        secret: ByteArray,
        knownShare: ByteArray,
        otherXs: List<Int>
    ): List<ByteArray> {
        if (secret.isEmpty()) throw IllegalArgumentException("empty secret")
        if (knownShare.size != secret.size + 1) {
            throw IllegalArgumentException("knownShare length must be secret.length + 1")
        }
        val kx = knownShare[0].toInt() and 0xFF
        if (kx == 0) throw IllegalArgumentException("knownShare x cannot be 0")
        if (otherXs.isEmpty()) throw IllegalArgumentException("otherXs is empty")
        if (otherXs.distinct().size != otherXs.size) {
            throw IllegalArgumentException("duplicate other x")
        }
        for (x in otherXs) {
            if (x !in 1..255) throw IllegalArgumentException("share x must be 1..255")
            if (x == kx) throw IllegalArgumentException("other x duplicates known share x")
        }

        val shares = ArrayList<ByteArray>(otherXs.size)
        for (sx in otherXs) {
            shares.add(ByteArray(secret.size + 1).apply { this[0] = sx.toByte() })
        }

        for (byteIndex in secret.indices) {
            val ky = knownShare[byteIndex + 1].toInt() and 0xFF
            val sByte = secret[byteIndex].toInt() and 0xFF
            // r * x0 + s = y0  with x0 != 0
            val r = gdiv(ky xor sByte, kx)
            for (j in otherXs.indices) {
                val x = otherXs[j]
                // Continuing the example, x = 2 gives gmul(6, 2) = 12, and 12 xor 3 = 15. Any two
                // of these points interpolate back to 3 at x = 0.
                val y = (gmul(r, x) xor sByte) and 0xFF
                shares[j][byteIndex + 1] = y.toByte()
            }
        }
        return shares
    }
}
