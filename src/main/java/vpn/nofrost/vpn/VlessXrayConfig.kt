/*
 * Produces the Xray client configuration as one JSON string and splices in the bypass lists from
 * RuBypassDomains. Traffic enters through a single SOCKS inbound on loopback and leaves through
 * one of four outbounds: a VLESS proxy over gRPC with TLS, a freedom outbound for direct traffic,
 * a DNS outbound or a blackhole. Routing sends resolver, provider, node, private, Russian and
 * Belarusian traffic direct. SOCKS traffic on port 53 goes to the DNS outbound, and all other
 * SOCKS traffic goes to the proxy.
 */
package vpn.nofrost.vpn

object VlessXrayConfig {
  /**
   * Used as the VLESS server address, the gRPC authority and the TLS server name, so these three
   * change together. The same name also appears as separate literals in a direct rule and in the
   * bypass list.
   */
  private const val PROXY_HOST = "api.tunnel-provider.example"
  private const val PROXY_PORT = 443
  /**
   * Loopback port of the only inbound, which is SOCKS with no auth and UDP enabled.
   */
  private const val SOCKS_PORT = 10808

  /** VPN node addresses, routed to the direct outbound. */
  private val DIRECT_NODE_IPS = listOf(
    "203.0.113.1",
    "203.0.113.2",
    "203.0.113.3",
  )

  fun productionConfig(): String {
    // Routing gets the geosite tags plus the explicit domains, while the DNS server entry and the
    // dns-module rule get only the explicit domains.
    val ruDomains = RuBypassDomains.toRoutingJsonArray()
    val dnsDomains = RuBypassDomains.toDnsJsonArray()

    return """
      {
        "env": {
          "xray.buf.readv": "true",
          "xray.buf.splice": "true",
          "xray.ray.buffer.size": "8"
        },
        "log": {
          "loglevel": "error"
        },
        "dns": {
          "tag": "dns-module",
          "servers": [
            {
              "address": "https://1.1.1.1/dns-query",
              "domains": [$dnsDomains]
            },
            "https://8.8.8.8/dns-query"
          ],
          "queryStrategy": "UseIP"
        },
        "inbounds": [
          {
            "tag": "socks",
            "protocol": "socks",
            "listen": "127.0.0.1",
            "port": $SOCKS_PORT,
            "settings": {
              "auth": "noauth",
              "udp": true
            },
            "sniffing": {
              "enabled": false
            }
          }
        ],
        "outbounds": [
          {
            "tag": "proxy",
            "protocol": "vless",
            "settings": {
              "vnext": [
                {
                  "address": "$PROXY_HOST",
                  "port": $PROXY_PORT,
                  "users": [
                    {
                      "id": "00000000-0000-0000-0000-000000000000",
                      "encryption": "none"
                    }
                  ]
                }
              ]
            },
            "streamSettings": {
              "network": "grpc",
              "security": "tls",
              "sockopt": {
                "tcpNoDelay": true,
                "tcpKeepAliveInterval": 30,
                "tcpFastOpen": true
              },
              "grpcSettings": {
                "serviceName": "vlessgrpc-paris",
                "multiMode": false,
                "authority": "$PROXY_HOST",
                "permit_without_stream": true,
                "initial_windows_size": 0,
                "idle_timeout": 7200,
                "health_check_timeout": 120
              },
              "tlsSettings": {
                "serverName": "$PROXY_HOST",
                "allowInsecure": false,
                "fingerprint": "firefox",
                "alpn": ["h2"]
              }
            }
          },
          {
            "tag": "direct",
            "protocol": "freedom",
            "settings": {
              "domainStrategy": "UseIP"
            }
          },
          {
            "tag": "dns-out",
            "protocol": "dns"
          },
          {
            "tag": "block",
            "protocol": "blackhole",
            "settings": {
              "response": {
                "type": "none"
              }
            }
          }
        ],
        "routing": {
          "domainStrategy": "IPIfNonMatch",
          "rules": [
            {
              "type": "field",
              "ip": ["1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4"],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "domain": ["domain:api.tunnel-provider.example", "domain:provider-site.example"],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "ip": [${DIRECT_NODE_IPS.joinToString("\",\"", "\"", "\"")}],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "ip": ["geoip:private"],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "domain": [$ruDomains],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "ip": ["geoip:ru", "geoip:by"],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "inboundTag": ["dns-module"],
              "domain": [$dnsDomains],
              "outboundTag": "direct"
            },
            {
              "type": "field",
              "inboundTag": ["dns-module"],
              "outboundTag": "proxy"
            },
            {
              "type": "field",
              "inboundTag": ["socks"],
              "port": "53",
              "network": "udp,tcp",
              "outboundTag": "dns-out"
            },
            {
              "type": "field",
              "inboundTag": ["socks"],
              "outboundTag": "proxy"
            }
          ]
        },
        "policy": {
          "levels": {
            "0": {
              "handshake": 4,
              "connIdle": 86400,
              "uplinkOnly": 0,
              "downlinkOnly": 0,
              "bufferSize": 8192
            }
          },
          "system": {
            "statsInboundUplink": false,
            "statsInboundDownlink": false
          }
        }
      }
      """.trimIndent()
  }

  /**
   * Returns exactly the same string as productionConfig.
   */
  @Deprecated("Use productionConfig()", ReplaceWith("productionConfig()"))
  fun swissServer(): String = productionConfig()
}
