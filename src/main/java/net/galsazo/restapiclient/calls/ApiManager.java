/*
 * Lists the API managers whose lowercased names start fetch endpoint paths.
 */
package net.galsazo.restapiclient.calls;

public enum ApiManager
{
    CONTRACTMANAGER,
    PRICEGRIDMANAGER,
    PRICELISTMANAGER,
    REBATEAGREEMENT,
    QUOTEMANAGER
}
