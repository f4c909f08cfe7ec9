/*
 * A tree of data classes that Gson turns into one Xray JSON config: the root holds a log block,
 * inbounds and outbounds. Each outbound holds protocol settings, stream settings and mux. The
 * stream settings pick a transport through network, and security through security; their matching
 * *Settings object carries the details. Non-null properties with defaults always reach the JSON,
 * so those defaults are what the core reads unless a caller changes them.
 */
package com.belvetec.ang.dto

/**
 * The Xray core config. Property names are Xray's JSON field names, so Gson writes a config the
 * core reads; null properties are left out of the JSON.
 */
data class V2rayConfig(
    var remarks: String? = null,
    val log: LogBean = LogBean(),
    var inbounds: ArrayList<InboundBean> = ArrayList(),
    var outbounds: ArrayList<OutboundBean> = ArrayList()
) {

    /**
     * All three properties default to null, so an untouched log writes as an empty object.
     */
    data class LogBean(
        var access: String? = null,
        var error: String? = null,
        var loglevel: String? = null
    )

    /**
     * settings is untyped; V2rayConfigManager passes a map, which Gson writes as an object with
     * the map's keys.
     */
    data class InboundBean(
        var tag: String,
        var protocol: String,
        var settings: Any? = null
    )

    /**
     * tag and protocol have no defaults and are always written; the other blocks appear only when
     * set.
     */
    data class OutboundBean(
        var tag: String,
        var protocol: String,
        var settings: OutSettingsBean? = null,
        var streamSettings: StreamSettingsBean? = null,
        var proxySettings: Any? = null,
        var sendThrough: String? = null,
        var mux: MuxBean? = null
    ) {

        /**
         * One shape serves every outbound protocol; each outbound fills only the fields its
         * protocol reads, and the rest stay null.
         */
        data class OutSettingsBean(
            var vnext: List<VnextBean>? = null,
            var fragment: Any? = null,
            var noises: List<Any>? = null,
            var servers: List<Any>? = null,
            var response: Response? = null,
            var network: String? = null,
            var address: String? = null,
            var port: Int? = null,
            var domainStrategy: String? = null,
            var redirect: String? = null,
            var userLevel: Int? = null,
            var inboundTag: String? = null,
            var secretKey: String? = null,
            var peers: List<Any>? = null,
            var reserved: List<Int>? = null,
            var mtu: Int? = null,
            var obfsPassword: String? = null,
            var version: Int? = null
        ) {

            /**
             * type has no default, so a response block always names one.
             */
            data class Response(var type: String)

            /**
             * port is a non-null Int, so every server entry writes a port, while address may be
             * dropped.
             */
            data class VnextBean(
                var address: String?,
                var port: Int,
                var users: List<UsersBean>
            ) {

                /**
                 * level defaults to 8 and, being non-null, is always written; alterId and the
                 * other fields appear only when set.
                 */
                data class UsersBean(
                    var id: String?,
                    var alterId: Int? = null,
                    var security: String? = null,
                    var level: Int = 8,
                    var encryption: String? = null,
                    var flow: String? = null
                )
            }
        }

        /**
         * concurrency is non-null with default 8, so it is written even when enabled is false.
         */
        data class MuxBean(
            var enabled: Boolean,
            var concurrency: Int = 8,
            var xudpConcurrency: Int? = null,
            var xudpProxyUDP443: String? = null
        )

        /**
         * realitySettings reuses TlsSettingsBean, so REALITY and TLS blocks share one type.
         */
        data class StreamSettingsBean(
            var network: String,
            var security: String? = null,
            var tcpSettings: TcpSettingsBean? = null,
            var kcpSettings: Any? = null,
            var wsSettings: WsSettingsBean? = null,
            var httpupgradeSettings: Any? = null,
            var xhttpSettings: XhttpSettingsBean? = null,
            var httpSettings: Any? = null,
            var tlsSettings: TlsSettingsBean? = null,
            var quicSettings: Any? = null,
            var realitySettings: TlsSettingsBean? = null,
            var grpcSettings: GrpcSettingsBean? = null,
            var hysteriaSettings: HysteriaSettingsBean? = null,
            var finalmask: FinalMaskBean? = null,
            var dsSettings: Any? = null,
            var sockopt: SockoptBean? = null
        ) {

            /**
             * A tcpSettings block always carries a header, whose type is "none" unless changed.
             */
            data class TcpSettingsBean(
                var header: HeaderBean = HeaderBean()
            ) {
                data class HeaderBean(
                    var type: String = "none",
                    var request: Any? = null,
                    var response: Any? = null
                )
            }

            /**
             * headers is left out unless a HeadersBean is set.
             */
            data class WsSettingsBean(
                var path: String? = null,
                var headers: HeadersBean? = null
            ) {
                /**
                 * The property keeps its capital letter, so the JSON key is "Host".
                 */
                data class HeadersBean(var Host: String? = null)
            }

            data class XhttpSettingsBean(
                var path: String? = null,
                var host: String? = null,
                var mode: String? = null
            )

            /**
             * serviceName is non-null, so a gRPC block always writes it.
             */
            data class GrpcSettingsBean(
                var serviceName: String = "",
                var multiMode: Boolean? = null
            )

            /**
             * allowInsecure and show are non-null with default false, so both appear in every TLS
             * or REALITY block.
             */
            data class TlsSettingsBean(
                var allowInsecure: Boolean = false,
                var serverName: String? = null,
                var alpn: List<String>? = null,
                var minVersion: String? = null,
                var maxVersion: String? = null,
                var preferServerCipherSuites: Boolean? = null,
                var cipherSuites: String? = null,
                var fingerprint: String? = null,
                var certificates: List<Any>? = null,
                var disableSystemRoot: Boolean? = null,
                var enableSessionResumption: Boolean? = null,
                var pinnedPeerCertificateChainSha256: List<String>? = null,
                var echConfigList: String? = null,
                var show: Boolean = false,
                var publicKey: String? = null,
                var shortId: String? = null,
                var spiderX: String? = null,
                var mldsa65Verify: String? = null
            )

            /**
             * version has no default; auth, up and down must be passed even when null.
             */
            data class HysteriaSettingsBean(
                var version: Int,
                var auth: String?,
                var up: String?,
                var down: String?,
                var udphop: Any? = null
            )

            /**
             * QuicParamsBean has no properties and writes as an empty object.
             */
            data class FinalMaskBean(
                var quicParams: QuicParamsBean? = null,
                var udp: List<UdpMasksBean>? = null
            ) {
                /** QUIC parameters; the core's defaults apply when none are set. */
                class QuicParamsBean
            }

            /**
             * type has no default; settings, holding a password, is optional.
             */
            data class UdpMasksBean(
                var type: String,
                var settings: UdpMasksSettingsBean? = null
            ) {
                data class UdpMasksSettingsBean(var password: String?)
            }

            data class SockoptBean(
                var domainStrategy: String? = null,
                var happyEyeballs: HappyEyeballsBean? = null
            )

            /**
             * Every field is optional, so an empty happyEyeballs writes as an empty object.
             */
            data class HappyEyeballsBean(
                var interleave: Int? = null,
                var maxConcurrentTry: Int? = null,
                var prioritizeIPv6: Boolean? = null,
                var tryDelayMs: Int? = null
            )
        }
    }
}
