/*
 * Callback contract that receives a hostname together with its resolved address string.
 */
package com.dalvolor.mfp;

/**
 * Listener for DNS resolve operations
 */
interface DnsListener {

    void onDNSResolved(String address, String hostname);
}
