package dev.selvadex.network.security

import java.net.Socket
import java.security.PrivateKey
import java.security.Principal
import java.security.cert.X509Certificate
import javax.net.ssl.X509ExtendedKeyManager

/**
 * Key manager with a single entry: the [privateKey] and certificate [chain] of an
 * [EphemeralIdentity], served under [alias] to both ends of the mutual TLS.
 *
 * The alias is offered only for the key type of [privateKey] (EC for the session identities).
 * Issuers are not looked at: the certificates are self-signed and the peers ask for none.
 */
class X509ExtendedKeyManagerAdapter(
    private val alias: String,
    private val privateKey: PrivateKey,
    private val chain: Array<X509Certificate>,
) : X509ExtendedKeyManager() {

    /** The alias if [keyType] is the one of [privateKey]; otherwise none. */
    private fun aliasFor(keyType: String?): String? =
        alias.takeIf { keyType != null && keyType.equals(privateKey.algorithm, ignoreCase = true) }

    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        aliasFor(keyType)?.let { arrayOf(it) }

    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? =
        keyType?.firstNotNullOfOrNull { aliasFor(it) }

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        aliasFor(keyType)?.let { arrayOf(it) }

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
        aliasFor(keyType)

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == this.alias) chain.clone() else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == this.alias) privateKey else null
}
