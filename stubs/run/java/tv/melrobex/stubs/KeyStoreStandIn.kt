/*
 * STAND-IN, JVM runs only. The Android Keystore is a device service (the keystore daemon, often
 * hardware backed); it does not exist on the JVM or under Robolectric. This plain java.security
 * provider is registered as "AndroidKeyStore" for the runs here only (it lives under stubs/run,
 * never in the app; the harness calls install(), which replaces one that another Robolectric
 * sandbox registered, so each sandbox's app gets its own). It serves exactly what the app calls:
 *   - KeyStore "AndroidKeyStore": load(null), getKey / getEntry, containsAlias, deleteEntry;
 *   - KeyGenerator "AES" from "AndroidKeyStore": init(KeyGenParameterSpec) for GCM without padding;
 *     generateKey() makes a random AES key and keeps it under the spec's alias;
 *   - Cipher "AES/GCM/NoPadding" for those keys only.
 * As on a device, the keys it hands out are handles (getEncoded() is null), encryption picks its
 * own random IV, and the cipher work is done by the JDK's own "AES/GCM/NoPadding" (SunJCE) with
 * the key bytes kept here. Keys live in this JVM's memory only: not hardware, not persisted.
 */
package tv.melrobex.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object KeyStoreStandIn {
    const val NAME = "AndroidKeyStore"
    private const val GCM = "AES/GCM/NoPadding"

    /**
     * Registers the provider for the calling sandbox. Each Robolectric sandbox has its own copy of
     * this class and of KeyGenParameterSpec, so one registered by another sandbox is replaced.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) is StandInProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    /** A key handle as the Keystore gives it: the bytes stay inside this provider. */
    private class DeviceKey(val raw: ByteArray) : SecretKey {
        override fun getAlgorithm() = KeyProperties.KEY_ALGORITHM_AES
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private class StandInProvider : Provider(NAME, "1.0", "JVM stand-in for the Android Keystore") {
        /** alias -> key, shared by every engine this provider hands out. */
        val stored = ConcurrentHashMap<String, DeviceKey>()

        init {
            putService(Made(this, "KeyStore", NAME) { Store(stored) })
            putService(Made(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { Generator(stored) })
            putService(Made(this, "Cipher", GCM, onlyDeviceKeys = true) { GcmCipher() })
        }
    }

    /** Builds its engine directly, not by reflection on a class name. */
    private class Made(
        p: Provider, type: String, algorithm: String,
        val onlyDeviceKeys: Boolean = false, val make: () -> Any,
    ) : Provider.Service(p, type, algorithm, Made::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
        override fun supportsParameter(parameter: Any?) = !onlyDeviceKeys || parameter is DeviceKey
    }

    private class Store(val keys: MutableMap<String, DeviceKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads from no stream" }
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>) =
            alias in keys && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry::class.java)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
    }

    private class Generator(val keys: MutableMap<String, DeviceKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // A KeyGenParameterSpec naming the alias is required, as on a device; only the GCM,
            // no-padding AES key this app uses is served.
            if (params !is KeyGenParameterSpec ||
                KeyProperties.BLOCK_MODE_GCM !in params.blockModes ||
                KeyProperties.ENCRYPTION_PADDING_NONE !in params.encryptionPaddings ||
                params.keySize !in listOf(-1, 128, 192, 256)) {
                throw InvalidAlgorithmParameterException("stand-in serves AES GCM/NoPadding specs only")
            }
            spec = params
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize == -1) 128 else s.keySize
            return DeviceKey(ByteArray(bits / 8).also(random::nextBytes)).also { keys[s.keystoreAlias] = it }
        }
    }

    /** AES-GCM for [DeviceKey]s, done by the JDK's own cipher. */
    private class GcmCipher : CipherSpi() {
        private val jdk: Cipher = Cipher.getInstance(GCM, "SunJCE")

        override fun engineSetMode(mode: String) {
            if (!mode.equals("GCM", true)) throw NoSuchAlgorithmException(mode)
        }
        override fun engineSetPadding(padding: String) {
            if (!padding.equals("NoPadding", true)) throw NoSuchPaddingException(padding)
        }
        private fun raw(key: Key?) =
            SecretKeySpec((key as? DeviceKey ?: throw InvalidKeyException("not a Keystore key")).raw, "AES")

        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) {
            // Decryption needs the IV; encryption picks a random one.
            if (opmode != Cipher.ENCRYPT_MODE) throw InvalidKeyException("GCM decryption needs an IV")
            jdk.init(opmode, raw(key), random ?: SecureRandom())
        }
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null) return engineInit(opmode, key, random)
            // As on a device (randomized encryption): the caller may not choose the IV.
            if (opmode == Cipher.ENCRYPT_MODE) throw InvalidAlgorithmParameterException("caller-provided IV not permitted")
            jdk.init(opmode, raw(key), params as? GCMParameterSpec ?: throw InvalidAlgorithmParameterException("GCMParameterSpec required"))
        }
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = jdk.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int): ByteArray? = jdk.update(input, offset, len)
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int, out: ByteArray?, outOffset: Int) =
            jdk.update(input, offset, len, out, outOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray =
            jdk.doFinal(input ?: ByteArray(0), offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, out: ByteArray?, outOffset: Int) =
            jdk.doFinal(input ?: ByteArray(0), offset, len, out, outOffset)
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = jdk.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = jdk.iv
        override fun engineGetParameters(): AlgorithmParameters? = jdk.parameters
    }
}
