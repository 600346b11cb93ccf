/*
 * Builds and sends the ZipLine payment requests for the user token, the payment auth token and the
 * transaction token. Each request method writes its fields into the action's loadData under
 * postParams, then calls the inherited fetchData with a request name and a fresh
 * ZipLineDataHandler. It returns that same loadData. The transaction token request reads a user
 * token and a public key through parseAttribute under the ZipLineUserTokenData keys, RSA-encrypts
 * the token, and sends nothing when either value is missing. isUserTokenValid separately reads the
 * expiry from the DataStore entry of that name.
 */
package app.zipline2

import android.util.Base64
import app.action2.Data
import app.action2.DataStore
import app.data.TemplateUtils
import app.loader.ActionFileLoader
import app.rewards.BaseRequest
import app.zipline.ZipLineDataHandler
import com.quaridor.ccmd.ui.ActionHandler
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher

class ZipLinePaymentHandler : BaseRequest() {
    private var paymentTokenKey = "ZipLinePaymentAuthTokenData.Token"
    private var paymentSessionKey = "ZipLinePaymentAuthTokenData.SessionID"
    private var keyIdKey = "ZipLineUserTokenData.KeyID"
    private var publicKeyKey = "ZipLineUserTokenData.PublicKey"
    private var publicKeyXmlKey = "ZipLineUserTokenData.PublicKeyXML"
    private var userTokenKey = "ZipLineUserTokenData.UserToken"
    private var tokenExpirationKey = "ZipLineUserTokenData.TokenExpiration"

    // Strips the PEM armour from the key, RSA-encrypts the token and returns it Base64 encoded.
    private fun encryptUserToken(token: String, publicKeyPem: String): String {
        // Only the Base64 body of the DER key may remain, because X509EncodedKeySpec expects
        // SubjectPublicKeyInfo bytes and the armour text would not decode as Base64.
        var keyContent = publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "")
        keyContent = keyContent.replace("-----END PUBLIC KEY-----", "")
        keyContent = keyContent.replace("\r", "")
        keyContent = keyContent.replace("\n", "")

        val keyBytes = Base64.decode(keyContent, Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val factory = KeyFactory.getInstance("RSA")
        val publicKey = factory.generatePublic(keySpec)

        // PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11, so a 2048-bit
        // key allows at most 245 UTF-8 bytes of token; a longer token makes doFinal throw.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encrypted = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Sends the email plus a nested CustomerLocation object holding the resolved current time and
     * the device IP.
     */
    fun getPaymentAuthToken(action: ActionHandler): Data {
        ActionFileLoader.putParam(action.loadData, "postParams", "Email", ZiplineCardActions().getEmail())
        val customerLocation = Data()
        customerLocation.putString("GPSTimestamp", TemplateUtils.resolveAll("|~ System.now ~|"))
        customerLocation.putString("IP", ActionFileLoader.getIpAddress(true))
        ActionFileLoader.putParam(action.loadData, "postParams", "CustomerLocation", customerLocation)
        fetchData(action.activity, "ZipLineGetPaymentAuthToken", action.loadData, ZipLineDataHandler())
        return action.loadData
    }

    fun getTransactionToken(action: ActionHandler): Data {
        val userToken = getUserTokenValue()
        val pubKey = getPublicKey()
        // Without both values no request is made and loadData is returned untouched.
        if (userToken.isNullOrEmpty() || pubKey.isNullOrEmpty()) return action.loadData

        val encryptedToken = encryptUserToken(userToken, pubKey)
        ActionFileLoader.putParam(action.loadData, "postParams", "EncryptedUserToken", encryptedToken)
        ActionFileLoader.putParam(action.loadData, "postParams", "KeyID", getKeyId())
        fetchData(action.activity, "ZipLineGetTransactionToken", action.loadData, ZipLineDataHandler())
        return action.loadData
    }

    /**
     * These getters turn a LayoutHolder thrown by parseAttribute into null, so callers check for
     * null instead of catching.
     */
    fun getKeyId(): String? {
        return try {
            parseAttribute(keyIdKey)
        } catch (e: LayoutHolder) {
            null
        }
    }

    fun getPublicKey(): String? {
        return try {
            parseAttribute(publicKeyKey)
        } catch (e: LayoutHolder) {
            null
        }
    }

    fun getUserToken(action: ActionHandler): Data {
        ActionFileLoader.putParam(action.loadData, "postParams", "Email", ZiplineCardActions().getEmail())
        // Unlike the getters, this parseAttribute call is unguarded, so a LayoutHolder here
        // reaches the caller before any request is sent.
        ActionFileLoader.putParam(action.loadData, "postParams", "PIN", parseAttribute(ZiplineCardActions().getPinKey()))
        fetchData(action.activity, "ZipLineGetUserToken", action.loadData, ZipLineDataHandler())
        return action.loadData
    }

    fun getUserTokenValue(): String? {
        return try {
            parseAttribute(userTokenKey)
        } catch (e: LayoutHolder) {
            null
        }
    }

    // Treated as valid when no token data is stored.
    fun isUserTokenValid(): Boolean {
        val tokenData = DataStore.getInstance().getData("ZipLineUserTokenData")
        if (tokenData == null || tokenData.isEmpty) return true
        val tokenExpiration = tokenData.getString("TokenExpiration")
        // yyyyMMdd parses to 00:00 of that day in the device's default time zone, so the token
        // counts as expired from the first moment of its TokenExpiration day.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
        val date = sdf.parse(tokenExpiration)
        return System.currentTimeMillis() <= date.time
    }
}
